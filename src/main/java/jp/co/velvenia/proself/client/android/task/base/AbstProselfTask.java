/*
 * Runs repository work in the background as an abstract AsyncTask base: a subclass's process runs
 * on a worker thread after getDefaultResult, and onPostExecute then hands the result to the
 * registered listener. Before doing WebDAV work, subclasses call one of the login helpers. Each
 * helper fills the shared fields repositoryLogin, fm and wdr, either by reusing a RepositoryLogin
 * cached in ProselfApp under a key built from the connection parameters, or by creating and
 * logging in a new one. Login failures are recorded on the RepositoryLogin and can be read back
 * through the getters. setContext must come before any helper, since new logins and preference
 * reads use the stored context.
 */
package jp.co.velvenia.proself.client.android.task.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.util.consts.HeaderConstants;
import jp.co.velvenia.proself.client.android.util.consts.PropResourceConstants;
import jp.co.velvenia.proself.client.android.util.consts.PropWebpubConstants;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;
import jp.co.velvenia.proself.synctool.webdav.constants.CollectionConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.NameSpaceConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropBaseConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropFileConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.ShareConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;

/**
 * 抽象タスク
 *
 */
public abstract class AbstProselfTask<Params, Progress, Result> extends AsyncTask<Params , Progress, Result> implements
        NameSpaceConstants, PropBaseConstants, PropFileConstants, CollectionConstants,
        AppConstants, HeaderConstants, PropResourceConstants, PropWebpubConstants,
        ShareConstants {

    /**
     * File manager of the current login. It stays null when the login failed, and login() checks
     * it to decide whether to persist the connection info.
     */
    protected FileManager fm;
    protected WebDavRepository wdr;
    /**
     * Login state that may be shared with other tasks, because every helper stores it in the
     * ProselfApp cache under its key string.
     */
    protected RepositoryLogin repositoryLogin;
    /**
     * Always holds the application context, so it may outlive any single Activity.
     */
    protected Context context;
    /**
     * Invoked from onPostExecute on the UI thread; when it is null, completion goes unreported.
     */
    protected OnTaskExecutedListener<Result> listener;
    /**
     * Extends the dialog listener type, so one object can serve both as a dialog callback and as a
     * task-completion callback.
     */
    public interface OnTaskExecutedListener<Result>
        extends AbstDialogFragment.DialogListener<Void> {
        void onTaskExecuted(AbstProselfTask task, Result result);
    }
    protected boolean downloadFailureFlag = false;
    /**
     * Owner of the error dialog in onProgressUpdate, which also finishes this Activity; it must be
     * set before progress is published.
     */
    protected Activity taskActivity = null;
    /**
     * Copied from the WebDAV repository after a successful login() and used to build the public
     * URL prefix.
     */
    protected String fqdn;
    /**
     * Read from outside the task. It is false while a task runs, except for GetResourceTask, and
     * becomes true in onPostExecute.
     */
    public boolean finishTaskFlag = false;
    /**
     * Held while process runs. Because it is an instance field, it only orders calls made on this
     * one task object.
     */
    protected Object objLock = new Object();
    /**
     * Error status codes reported by the subclass; null means no status was set.
     */
    protected int[] errorStatuses;

    public void setDownloadFailureFlag(Boolean result){
        downloadFailureFlag = result;
    }

    public void setTaskActivity(Activity activity){
        taskActivity = activity;
    }


    public Context getContext() {
        return context;
    }


    public void setContext(Context context) {
        // Storing the application context, not the given one, means a finished Activity is not
        // kept reachable through the task.
        this.context = context.getApplicationContext();
    }

    public String getDomain() {
        return repositoryLogin.getDomain();
    }

    public FailedProselfLoginException getFailedProselfLoginException() {
        // No login has been attempted on this task yet, so no failure can have been recorded.
        if (repositoryLogin == null) {
            return null;
        }
        return repositoryLogin.getFailedProselfLoginException();
    }

    public void setFailedProselfLoginException(FailedProselfLoginException e) {
        repositoryLogin.setFailedProselfLoginException(e);
    }

    public int getLoginResponseCode() {
        // Reads the recorded failure. Call this only after a login helper has returned false
        // through the exception path.
        return repositoryLogin.getFailedProselfLoginException().getResponseCode();
    }

    public String getResponseXML() {
        return repositoryLogin.getFailedProselfLoginException().getResponseXML();
    }

    /**
     * エラーステータス配列を取得する。
     * @return エラーのステータスコードが含まれた配列。
     * 最初の要素のみを考慮すればよい場合はgetErrorStatus()を使用する。
     */
    public int[] getErrorStatuses() {
        return this.errorStatuses;
    }

    public void setErrorStatuses(int[] errorStatuses) {
        this.errorStatuses = errorStatuses;
    }

    /**
     * エラーステータスの最初の要素を取得する。
     * エラーステータスを使う場合、できればこの最初の要素のみでチェックする。
     *
     * @return エラーステータスがない場合は-1、ある場合は最初のエラーコード
     */
    public int getErrorStatus() {
        // Null and empty arrays are treated alike. For example, null or {} gives -1, while {404,
        // 500} gives 404.
        if (this.errorStatuses == null || this.errorStatuses.length <= 0) {
            return -1;
        }

        return this.errorStatuses[0];
    }

    /**
     * 再ログイン・再マウントを行う。
     *
     * @param params 配列
     * 0 : サーバーインデックス<br />
     * 1 : ユーザー名<br />
     * 2 : パスワード<br />
     * 3 : FQDN<br />
     * 4 : ポート番号<br />
     * 5 : リポジトリパス<br />
     * 6 : リクエストURI<br />
     * 7 : パスワード変更後の再ログインフラグ か パスワード変更エラー<br />
     * @return
     */
    protected boolean passwordUpdateLogin(String[] params) {
        // Unlike the other helpers, this one does not look in the cache first; it only reuses a
        // login this task already holds. Entry 6 is never read, and entry 7 is passed as the
        // request URI of the login.
        try {
            // With fewer than eight entries it returns false and leaves all fields untouched.
            if (params.length < 8) {
                return false;
            }
            // A non-numeric server index throws NumberFormatException, which the catch below does
            // not handle.
            int serverIdx = Integer.parseInt(params[0]);
            String userName = params[1];
            String password = params[2];
            String fqdn = params[3];
            String port = params[4];
            String repositoryPath = PathUtils.getNormalizedPath(params[5]);
            // Built even when a held login is reused, because new logins are stored in the cache
            // under this key.
            final String keyString = ProselfApp.createKeyString(
                    serverIdx, userName, password, fqdn, port, repositoryPath);
            boolean ret = true;
            String requestUri = params[7];
            // There is no login on this task, so a fresh one is made with the request URI. A
            // return value of 0 means success, and the instance is cached whether or not the login
            // succeeded.
            if (repositoryLogin == null) {
                repositoryLogin = new RepositoryLogin(context, serverIdx, userName, password, fqdn, port, repositoryPath);
                if (repositoryLogin.login(requestUri) == 0) {
                    fm = repositoryLogin.getFileManager();
                    wdr = repositoryLogin.getWebDavRepository();
                    ret = true;
                } else {
                    ret = false;
                }
                ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
            } else {
                // A held login with no file manager never completed, so it is replaced by a new
                // login.
                fm = repositoryLogin.getFileManager();
                if (fm == null) {
                    if (context != null) {
                        repositoryLogin = new RepositoryLogin(context, serverIdx, userName, password, fqdn, port, repositoryPath);
                        if (repositoryLogin.login(requestUri) == 0) {
                            fm = repositoryLogin.getFileManager();
                            wdr = repositoryLogin.getWebDavRepository();
                            ret = true;
                        } else {
                            ret = false;
                        }
                        ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                    } else {
                        // A new RepositoryLogin needs the context, so without one the helper can
                        // only report failure.
                        ret = false;
                    }
                } else {
                    wdr = repositoryLogin.getWebDavRepository();
                }
            }
            return ret;
        } catch (FailedProselfLoginException e) {
            setFailedProselfLoginException(e);
            return false;
        }
    }

    /**
     * 初期化のためにマウントを行う。
     *
     * @param params 配列
     * 0 : サーバーインデックス<br />
     * 1 : ユーザー名 (未使用)<br />
     * 2 : パスワード (未使用)<br />
     * 3 : FQDN<br />
     * 4 : ポート番号<br />
     * 5 : リポジトリパス<br />
     * @return
     */
    protected boolean remoteWipeLogin(String[] params) {
        // Always logs in as the fixed "systemoperator" account with an empty password, so entries
        // 1 and 2 are ignored. The cache key is built from those same fixed values.
        try {
            if (params.length < 6) {
                return false;
            }
            int serverIdx = Integer.parseInt(params[0]);
            String fqdn = params[3];
            String port = params[4];
            String repositoryPath = PathUtils.getNormalizedPath(params[5]);
            String keyString = ProselfApp.createKeyString(
                    serverIdx, "systemoperator", "", fqdn, port, repositoryPath);
            // A cached system-operator login for the same server, port and path is reused when its
            // file manager exists.
            repositoryLogin = ProselfApp.getRepositoryLogin(keyString);
            boolean ret = true;
            if (repositoryLogin == null) {
                repositoryLogin = new RepositoryLogin(context, serverIdx, "systemoperator", "",
                        fqdn, port, repositoryPath);
                if (repositoryLogin.login() == 0) {
                    fm = repositoryLogin.getFileManager();
                    wdr = repositoryLogin.getWebDavRepository();
                    ret = true;
                } else {
                    ret = false;
                }
                ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
            } else {
                fm = repositoryLogin.getFileManager();
                // The cached login never completed, so it is replaced and the new instance is
                // written back under the same key.
                if (fm == null) {
                    if (context != null) {
                        repositoryLogin = new RepositoryLogin(context, serverIdx, "systemoperator", "",
                                fqdn, port, repositoryPath);
                        if (repositoryLogin.login() == 0) {
                            fm = repositoryLogin.getFileManager();
                            wdr = repositoryLogin.getWebDavRepository();
                            ret = true;
                        } else {
                            ret = false;
                        }
                        ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                    } else {
                        ret = false;
                    }
                } else {
                    wdr = repositoryLogin.getWebDavRepository();
                }
            }
            return ret;
        } catch (FailedProselfLoginException e) {
            setFailedProselfLoginException(e);
            return false;
        }
    }

    /**
     * 自動ログインをチェックし必要な場合はログインしマウントを行う。
     *
     * @param params 配列
     * 0 : サーバーインデックス<br />
     * 1 : ユーザー名<br />
     * 2 : パスワード<br />
     * 3 : FQDN<br />
     * 4 : ポート番号<br />
     * 5 : 自動ログインフラグ<br />
     * 6 : id_token
     * @return
     */
    protected boolean autoLogin(String[] params) {
        // Takes one of three paths: an ID-token login when single sign-on is enabled, reuse of the
        // per-server auto-login session, or a plain password login. Entry 6, the ID token, is
        // optional.
        try {
            if (params.length < 6) {
                return false;
            }
            int serverIdx = Integer.parseInt(params[0]);
            String userName = params[1];
            String password = params[2];
            String fqdn = params[3];
            String port = params[4];
            String autoLoginPref = params[5];
            String id_token = null;
            if (params.length > 6) {
                id_token = params[6];
            }
            String keyString = ProselfApp.createKeyString(
                    serverIdx, userName, password, fqdn, port, "");
            boolean ret = true;
            // The single sign-on path runs only when this task holds no login yet, and it returns
            // right away without persisting anything.
            if (repositoryLogin == null
                    && RepositoryPreferences.getPrefs(getContext(), serverIdx).getBoolean("single_sign_on", false)) {
                // IDトークン基本のログイン処理
                repositoryLogin = new RepositoryLogin(context, serverIdx, userName, password, fqdn, port, "");
                if (repositoryLogin.ssoLogin(id_token, userName) == 0) {
                    fm = repositoryLogin.getFileManager();
                    wdr = repositoryLogin.getWebDavRepository();
                    ret = true;
                } else {
                    ret = false;
                }
                ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                return ret;
            }
            // Drops any login held by this task, so the branches below always set it anew.
            repositoryLogin = null;
            // Only the exact string "true" enables auto-login; any other value, including "false",
            // takes the plain login path.
            if (autoLoginPref.equals("true")) {
                // 自動ログイン
                AutoLoginServerInfo autoLoginServerInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(serverIdx);


                repositoryLogin = autoLoginServerInfo.repositoryLogin;
                fm = repositoryLogin.getFileManager();
                // The auto-login session has not completed, so a plain password login is done
                // instead and cached under the key.
                if (fm == null) {
                    if (context != null) {
                        repositoryLogin = new RepositoryLogin(context, serverIdx, userName, password, fqdn, port, "");
                        if (repositoryLogin.login() == 0) {
                            fm = repositoryLogin.getFileManager();
                            wdr = repositoryLogin.getWebDavRepository();
                            ret = true;
                        } else {
                            ret = false;
                        }
                        ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                    } else {
                        ret = false;
                    }
                } else {
                    wdr = repositoryLogin.getWebDavRepository();
                    fm = repositoryLogin.getFileManager();
                    // Sends the auto-login OPTIONS request with the device ID header. HTTP and I/O
                    // errors are only printed, so ret stays true; only a login failure ends the
                    // method with false.
                    HashMap hm = RepositoryLogin.createHeaders();
                    hm.put("X-NG-Device-ID", AppPreferences.getDeviceId(context));
                    try {
                        fm.autoLoginOptionsMethod(hm);
                    } catch (FailedProselfLoginException e) {
                        setFailedProselfLoginException(e);
                        return false;
                    } catch (HttpClientException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A future expiry time from the server is always copied into the server info.
                    // It is persisted to preferences only when the given user and password match
                    // those stored for this server index.
                    if (fm.autoLoginTime > System.currentTimeMillis()) {
                        String storeUser = RepositoryPreferences.getUser(context, serverIdx);
                        String storePassword = RepositoryPreferences.getPassword(context, serverIdx);
                        if (userName.equals(storeUser) && password.equals(storePassword)) {
                            RepositoryPreferences.setAutoLoginTime(context, serverIdx, fm.autoLoginTime);
                        }
                        autoLoginServerInfo.autoLoginTime = fm.autoLoginTime;
                    }
                    ret = true;
                }
            } else {
                repositoryLogin = new RepositoryLogin(context, serverIdx, userName, password, fqdn, port, "");
                if (repositoryLogin.login() == 0) {
                    fm = repositoryLogin.getFileManager();
                    wdr = repositoryLogin.getWebDavRepository();
                    ret = true;
                } else {
                    ret = false;
                }
                ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
            }
            return ret;
        } catch (FailedProselfLoginException e) {
            setFailedProselfLoginException(e);
            return false;
        }
    }

    /**
     * 通常のログインを行う。
     *
     * @param params 配列
     * 0 : サーバーインデックス<br />
     * 1 : ユーザー名<br />
     * 2 : パスワード<br />
     * 3 : FQDN<br />
     * 4 : ポート番号<br />
     * 5 : リポジトリパス<br />
     * @return
     */
    protected boolean simpleLogin(String[] params) {
        // Reuses a cached login for the exact server, user, password, port and repository path. A
        // new login is made only when none is cached or the cached one has no file manager.
        try {
            if (params.length < 6) {
                return false;
            }
            int serverIdx = Integer.parseInt(params[0]);
            String userName = params[1];
            String password = params[2];
            String fqdn = params[3];
            String port = params[4];
            String repositoryPath = PathUtils.getNormalizedPath(params[5]);
            String keyString = ProselfApp.createKeyString(
                    serverIdx, userName, password, fqdn, port, repositoryPath);
            // Replaces whatever login this task held before with the cached entry, or with null
            // when nothing is cached.
            repositoryLogin = ProselfApp.getRepositoryLogin(keyString);
            boolean ret = true;
            if (repositoryLogin == null) {
                repositoryLogin = new RepositoryLogin(context, serverIdx, userName, password, fqdn, port, repositoryPath);
                if (repositoryLogin.login() == 0) {
                    fm = repositoryLogin.getFileManager();
                    wdr = repositoryLogin.getWebDavRepository();
                    ret = true;
                } else {
                    ret = false;
                }
                ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
            } else {
                fm = repositoryLogin.getFileManager();
                // A cached login without a file manager is treated as not logged in and is
                // replaced by a fresh attempt.
                if(fm == null){
                    if(context != null){
                        repositoryLogin = new RepositoryLogin(context, serverIdx, userName,
                                password, fqdn, port, repositoryPath);
                        if (repositoryLogin.login() == 0) {
                            fm = repositoryLogin.getFileManager();
                            wdr = repositoryLogin.getWebDavRepository();
                            ret = true;
                        } else {
                            ret = false;
                        }
                        ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                    }else
                        ret = false;
                } else
                    wdr = repositoryLogin.getWebDavRepository();
            }
            return ret;
        } catch (FailedProselfLoginException e) {
            setFailedProselfLoginException(e);
            return false;
        }
    }

    /**
     * 各タスクから共通して使われるログイン処理。
     *
     * @param params 配列
     * 0 : サーバーインデックス<br />
     * 1 : ユーザー名<br />
     * 2 : パスワード<br />
     * 3 : FQDN<br />
     * 4 : ポート番号<br />
     * 5 : リポジトリパス<br />
     * 6 : id_token
     * @return true: 有効なrepositoryLoginが作成された。
     *         またはキャッシュからrepositoryLoginを再利用した。
     *         false:エラーが発生した場合
     */
    protected boolean login(String[] params) {
        // This is the shared login used by most tasks. On success it also records the server URL
        // and user in the "login-info" preferences.
        try {
            if (params.length < 6) {
                return false;
            }

            int serverIdx = Integer.parseInt(params[0]);
            String userName = params[1];
            String password = params[2];
            String fqdn = params[3];
            String port = params[4];
            String repositoryPath = PathUtils.getNormalizedPath(params[5]);
            // The ID token is optional; without it, single sign-on logins receive null.
            String id_token = null;

            if (params.length > 6) {
                id_token = params[6];
            }

            // リポジトリログイン状態のキーを生成
            String keyString = ProselfApp.createKeyString(
                    serverIdx, userName, password, fqdn, port, repositoryPath);
            // キャッシュから以前使ったRepositoryLoginを取得する
            repositoryLogin = ProselfApp.getRepositoryLogin(keyString);
            boolean ret = true;
            // The cache is skipped when the global selectNotCacheFlag is set, even if an entry
            // exists.
            if (repositoryLogin != null && !ProselfApp.selectNotCacheFlag) {
                // 不要なログインを避けるため、一旦キャッシュのRepositoryLoginを使う
                fm = repositoryLogin.getFileManager();
                if(fm == null){
                    // 未ログイン
                    if(context != null){
                        repositoryLogin = new RepositoryLogin(context, serverIdx, userName,
                                password, fqdn, port, repositoryPath);

                        // SSO(シングルサインオン)が有効な場合はIDトークンでログインする
                        SharedPreferences sp = RepositoryPreferences.getPrefs(getContext(), serverIdx);
                        boolean singleSignOn = sp.getBoolean("single_sign_on", false);
                        // Whether single sign-on is used is decided from the per-server preference
                        // each time a login is rebuilt.
                        if (singleSignOn) {
                            // IDトークン基本のログイン処理
                            if (repositoryLogin.ssoLogin(id_token, userName) == 0) {
                                fm = repositoryLogin.getFileManager();
                                wdr = repositoryLogin.getWebDavRepository();
                                ret = true;
                            } else {
                                ret = false;
                            }
                        } else {
                            // IDトークンなし。（パスワード基本）ログイン処理
                            if (repositoryLogin.login() == 0) {
                                fm = repositoryLogin.getFileManager();
                                wdr = repositoryLogin.getWebDavRepository();
                                ret = true;
                            } else {
                                ret = false;
                            }
                        }
                        ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                    }else
                        ret = false;
                } else
                    wdr = repositoryLogin.getWebDavRepository();
            }else{
                // キャッシュを使わずにログインする
                ProselfApp.selectNotCacheFlag = false;
                // SSO(シングルサインオン)が有効な場合はIDトークンでログインする
                SharedPreferences sp = RepositoryPreferences.getPrefs(getContext(), serverIdx);
                boolean singleSignOn = sp.getBoolean("single_sign_on", false);

                if (singleSignOn) {
                    // IDトークン基本のログイン処理
                    repositoryLogin = new RepositoryLogin(context, serverIdx, userName,
                            password, fqdn, port, repositoryPath);

                    if (repositoryLogin.ssoLogin(id_token, userName) == 0) {
                        fm = repositoryLogin.getFileManager();
                        wdr = repositoryLogin.getWebDavRepository();
                        ret = true;
                    } else {
                        ret = false;
                    }
                    ProselfApp.setRepositoryLogin(keyString, repositoryLogin);

                } else {
                    // ログイン処理
                    repositoryLogin = new RepositoryLogin(context, serverIdx, userName,
                            password, fqdn, port, repositoryPath);
                    if (repositoryLogin.login() == 0) {
                        fm = repositoryLogin.getFileManager();
                        wdr = repositoryLogin.getWebDavRepository();
                        ret = true;
                    } else {
                        ret = false;
                    }
                    ProselfApp.setRepositoryLogin(keyString, repositoryLogin);
                }
            }
            // Stores whatever instance this call ended with, including a failed login, so later
            // lookups under the key return it.
            ProselfApp.setRepositoryLogin(keyString, repositoryLogin);

            // ログイン成功時
            if(fm != null){
                // Keeps the previous fqdn when the repository reports none.
                if(wdr.fqdn != null){
                    this.fqdn = wdr.fqdn;
                }
                HashMap loginBaseProperties =
                    repositoryLogin.getAbstPropertyMap().getPropertyMap();
                SharedPreferences prefs =
                    context.getSharedPreferences("login-info", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("url", loginBaseProperties.get("hiqzen.server.protocol")
                        + "://"
                        + loginBaseProperties.get("hiqzen.server.host")
                        + ":"
                        + loginBaseProperties.get("hiqzen.server.port"));
                editor.putString("username", userName);
                // The plain "password" entry is removed and the change committed synchronously
                // before savePassword writes to the same preferences.
                editor.remove("password");
                editor.commit();
                RepositoryPreferences.savePassword(prefs, password);
            }
            return ret;
        } catch (FailedProselfLoginException e) {
            setFailedProselfLoginException(e);
            return false;
        }
    }

    @Override
    protected Result doInBackground(Params... paramsList) {
        // GetResourceTask is treated as finished from the start; every other task reads as
        // unfinished until onPostExecute.
        if(!(this instanceof GetResourceTask)){
            finishTaskFlag = false;
        }else{
            finishTaskFlag = true;
        }
        // Called before process runs; its return value is discarded here.
        getDefaultResult();

        synchronized (objLock) {
            // Holding objLock keeps two process calls on the same task object from overlapping.
            return process(paramsList);
        }

    }

    @Override
    public void onProgressUpdate(Progress... values) {
        // Runs on the UI thread after publishProgress, and always shows an error dialog whatever
        // progress values are passed. taskActivity must not be null.
        AlertDialog.Builder builder = new AlertDialog.Builder(taskActivity);
        builder.setTitle(R.string.error);
        // A recorded login failure caused by a socket timeout selects the timeout message; any
        // other case, including no recorded failure, shows the download-failure message.
        if (getFailedProselfLoginException() != null
                   && getFailedProselfLoginException().getCause() instanceof SocketTimeoutException) {
               builder.setMessage(R.string.timeout_task);
        } else {
            builder.setMessage(R.string.download_failure);
        }
        // Captures the current Activity, so the button finishes this one even if setTaskActivity
        // is called again later.
        final Activity tmpActivity = taskActivity;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tmpActivity.finish();
            }
        });
        // The dialog cannot be cancelled, so the only way out is OK, which also finishes the
        // Activity.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onPostExecute(Result result) {
        // The flag is set before the listener runs, so the listener already sees the task as
        // finished.
        finishTaskFlag = true;
        if (listener != null) {
            listener.onTaskExecuted(this, result);
        }
        super.onPostExecute(result);
    }

    /**
     * タスク完了時のリスナーを設定する。
     *
     * @param listener タスクリスナー
     */
    public void setOnTaskExecutedListener(OnTaskExecutedListener<Result> listener) {
        this.listener = listener;
    }

    protected HashMap createHeaders() {
        return RepositoryLogin.createHeaders();
    }

    protected HashMap createOptionsHeaders() {
        // Uses the plain request headers by default. A subclass can override this to give OPTIONS
        // requests different headers.
        return createHeaders();
    }

    protected Vector createFileProperties(Hashtable retHt) {
        // Copies only the values of the table into a new Vector and drops the keys. The order
        // follows the Hashtable's enumeration, not insertion order, and an empty table gives an
        // empty Vector.
        Vector files = new Vector<>();

        Enumeration ltxsts = retHt.elements();
        while (ltxsts.hasMoreElements()) {
            files.addElement(ltxsts.nextElement());
        }

        return files;
    }

    protected String getPublicUrlPrefix() {
        // Needs a completed login, because it reads the current login's property map together with
        // the fqdn stored by login().
        return PathUtils.getPublicUrlPrefix(repositoryLogin.getAbstPropertyMap(), fqdn);
    }
    /**
     * デフォルトのResultを取得する。
     * 各Taskで実装する。
     * @return Resultの初期値
     */
    protected abstract Result getDefaultResult();
    /**
     * タスク処理。
     * Taskごとに実装する。
     *
     * @param paramsList パラメータ
     * @return タスク結果
     */
    protected abstract Result process(Params... paramsList);
}

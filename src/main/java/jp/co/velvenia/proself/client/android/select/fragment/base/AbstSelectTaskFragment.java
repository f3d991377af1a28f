/*
 * Shared base for the selection dialogs, holding the repository index, the credentials, the proxy
 * credentials, the path and the display name. These values come from the arguments on first
 * creation and from the saved state after recreation. It runs one asynchronous task at a time:
 * startTask() stops any earlier task, attaches the listener, gives the task the context and
 * executes it. If the task is still running 500 ms later, a progress dialog is shown. It also
 * routes authentication: single sign-on opens an SSO fragment, otherwise credential dialogs are
 * shown whose handlers call back into the onAuthInfoInput and onProxyAuthInfoInput hooks.
 */
package jp.co.velvenia.proself.client.android.select.fragment.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belladati.httpclientandroidlib.impl.client.CloseableHttpClient;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.ProgressDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.SelectSingleSignOnFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.SelectAuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.SelectProxyAuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectAuthInfoInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectProxyAuthInfoInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.task.event.SelectInformRemoteWipeToServerTaskHandler;
import jp.co.velvenia.proself.client.android.task.InformRemoteWipeToServerTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public abstract class AbstSelectTaskFragment extends AbstSelectListFragment {
    /** 実行終了確認フラグ */
    private boolean executeCompFlag = false;
    /** ProgressDialog タグ */
    private static final String TAG_SELECT_PROGRESS_DIALOG = "select_progress_dialog";
    /** 非同期タスク */
    private AbstProselfTask task;
    /** プログレスダイアログ */
    private ProgressDialogFragment progressDialog;

    /** リポジトリインデックス */
    private int index;
    /** ログインユーザ */
    private String user;
    /** ログインパスワード */
    private String password;
    /** プロキシユーザ */
    private String proxyUser;
    /** プロキシパスワード */
    private String proxyPassword;
    /** 操作対象パス */
    private String path;
    /** 表示パス */
    private String displayName;
    /** ssotoken */
    private String ssotoken;
    /** ProSelf ユーザ削除/端末復元フラグ */
    private boolean remoteWipeFlag;

    /**
     * 非同期タスクの取得<br>
     * @return タスク
     */
    public AbstProselfTask getTask() {
        return task;
    }

    /**
     * 非同期タスクの設定<br>
     * @param task 設定するタスク
     */
    public void setTask(AbstProselfTask task) {
        this.task = task;
    }

    /**
     * インデックスの取得<br>
     * @return インデックス
     */
    public int getIndex() {
        return index;
    }

    /**
     * インデックスの設定<br>
     * @param index リポジトリインデックス
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * ログインユーザの取得<br>
     * @return ログインユーザ
     */
    public String getUser() {
        return user;
    }

    /**
     * ログインユーザの設定<br>
     * @param user 設定するログインユーザ
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * パスワードの取得<br>
     * @return パスワード
     */
    public String getPassword() {
        return password;
    }

    /**
     * パスワードの設定<br>
     * @param password 設定するパスワード
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * プロキシユーザの取得<br>
     * @return プロキシユーザ
     */
    public String getProxyUser() {
        return proxyUser;
    }

    /**
     * プロキシユーザの設定<br>
     * @param proxyUser 設定するプロキシユーザ
     */
    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    /**
     * プロキシパスワードの取得<br>
     * @return プロキシパスワード
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * プロキシパスワードの設定<br>
     * @param proxyPassword 設定するプロキシパスワード
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * 操作対象パスの取得<br>
     * @return 操作対象パス
     */
    public String getPath() {
        return path;
    }

    /**
     * 操作対象パスの設定<br>
     * @param path 設定する操作対象パス
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 表示パス名の取得<br>
     * @return 表示パス名
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 表示パス名の設定<br>
     * @param displayName 設定する表示パス名
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * ssotokenの取得<br>
     * @return ssotoken
     */
    public String getSsotoken() {
        return ssotoken;
    }

    /**
     * ssotokenの設定<br>
     * @param ssotoken 設定するssotoken
     */
    public void setSsotoken(String ssotoken) {
        this.ssotoken = ssotoken;
    }

    /**
     * ProSelf ユーザ削除/端末復元フラグの取得<br>
     * @return ProSelf ユーザ削除/端末復元フラグ
     */
    public boolean isRemoteWipeFlag() {
        return remoteWipeFlag;
    }

    /**
     * ProSelf ユーザ削除/端末復元フラグの設定<br>
     *
     * @param remoteWipeFlag 設定するProSelf ユーザ削除/端末復元フラグ
     */
    public void setRemoteWipeFlag(boolean remoteWipeFlag) {
        this.remoteWipeFlag = remoteWipeFlag;
    }

    /**
     * ハンドラの取得<br>
     * @return ハンドラ
     */
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * ハンドラの設定<br>
     * @param handler 設定するハンドラ
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * タスク停止処理<br>
     *
     */
    public synchronized void stopTask() {
        if(task != null){
            // The listener is detached before cancelling, so the cancelled task no longer carries
            // this fragment's listener.
            task.setOnTaskExecutedListener(null);
            task.cancel(true);
            task = null;
        }
    }

    /**
     * タスクの実行<br>
     * @param task
     * @param listener
     */
    public synchronized void startTask(final AbstProselfTask task,
                                       final AbstProselfTask.OnTaskExecutedListener listener,
                                       Object[] params) {

        // Any earlier task is stopped first, so only the newest task is tracked.
        stopTask();
        this.setTask(task);
        task.setOnTaskExecutedListener(listener);
        initContext();
        // In this case the task stays stored with its listener but is never executed, and no
        // progress check is scheduled.
        if (context == null) { // コンテキストがnullの場合はここで処理を終了する
            return;
        }
        task.setContext(context);
        task.execute(params);

        if(!this.executeCompFlag) {
            this.executeCompFlag = true;
            // Created on the calling thread, so that thread must have a Looper and the delayed
            // check runs on it.
            Handler handler = new Handler();
            // 一定時間後もタスクが終わっていなければプログレスダイアログを表示する
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(AbstSelectTaskFragment.this.task != null) {
                        // If the task has finished and no dialog is showing, the gate reopens. If
                        // the task is still running after 500 ms, the dialog is shown and the gate
                        // reopens. If the task field was cleared in the meantime, nothing happens.
                        if(AbstSelectTaskFragment.this.task.finishTaskFlag) {
                            if(!isProgressDialogShown()) executeCompFlag = false;
                        }else{
                            showProgressDialog(listener);
                            executeCompFlag = false;
                        }
                    }
                }
            };
            handler.postDelayed(r, 500);
        }
    }

    /**
     * プログレスダイアログ表示中判定<br>
     * @return ture：表示中，false：未表示
     */
    public boolean isProgressDialogShown() {
        // True only when a dialog is tracked and it is currently visible.
        return (this.progressDialog != null) && (this.progressDialog.isVisible());
    }

    /**
     * プログレスダイアログ表示処理<br>
     * @param listener 表示時のリスナー
     */
    public synchronized void showProgressDialog(AbstDialogFragment.DialogListener<Void> listener) {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        dialog.setDialogListener(listener);
        this.progressDialog = dialog;
        showDialog(dialog, TAG_SELECT_PROGRESS_DIALOG);
    }

    /**
     * プログレスダイアログ非表示処理<br>
     *
     */
    public synchronized void dismissProgressDialog() {
        if (this.progressDialog != null) {
            if (this.progressDialog.getShowsDialog()) {
                try {
                    this.progressDialog.setDialogListener(null);
                    // The listener is cleared first so that closing the dialog here does not
                    // trigger its callback. Both exception branches only log.
                    this.progressDialog.onDismiss(this.progressDialog.getDialog());
                } catch (IllegalStateException e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (Throwable e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }
        }
        // Cleared on every path, even when closing the dialog threw.
        this.progressDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null && savedInstanceState == null) {
            // Saved state takes priority over arguments. Arguments are read only when there is
            // no saved state. A missing index becomes -1.
            index = bundle.getInt("index", -1);
            // A missing string becomes null.
            user = bundle.getString("user", null);
            password = bundle.getString("password", null);
            proxyUser = bundle.getString("proxy_user", null);
            proxyPassword = bundle.getString("proxy_password", null);
            path = bundle.getString("path", null);
            displayName = bundle.getString("displayname", null);
        } else if (savedInstanceState != null) {
            // 引数情報の取得
            index = savedInstanceState.getInt("index", -1);
            user = savedInstanceState.getString("user", null);
            password = savedInstanceState.getString("password", null);
            proxyUser = savedInstanceState.getString("proxy_user", null);
            proxyPassword = savedInstanceState.getString("proxy_password", null);
            path = savedInstanceState.getString("path", null);
            displayName = savedInstanceState.getString("displayname", null);
        }
        // The fields are filled before super.onCreate runs, so they are already set when it
        // executes.
        super.onCreate(savedInstanceState);
    }

    /**
     * 保持情報の保存<br>
     *
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the same keys that onCreate reads. The SSO token and the wipe flag are not saved
        // and are not restored.
        savedInstanceState.putInt("index", index);
        savedInstanceState.putString("user", user);
        savedInstanceState.putString("password", password);
        savedInstanceState.putString("proxy_user", proxyUser);
        savedInstanceState.putString("proxy_password", proxyPassword);
        savedInstanceState.putString("path", path);
        savedInstanceState.putString("displayname", displayName);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * 処理中断<br>
     *
     */
    @Override
    public void onDestroy() {
        stopTask();
        task = null;
        super.onDestroy();
    }

    /**
     * 端末リモートワイプ情報通知<br>
     * @param client クライアント
     */
    public void informAllDeleteInfo(CloseableHttpClient client) {
        String id = Integer.toString(getIndex());
        String user = getUser();
        String password = getPassword();
        String proxyUser = getProxyUser();
        String proxyPassword = getProxyPassword();
        String path = getPath();
        // The task receives the values in this order: index as a string (for example 3 becomes
        // "3"), user, password, proxy user, proxy password, path.
        String[] params = {id, user, password, proxyUser, proxyPassword, path};
        SelectInformRemoteWipeToServerTaskHandler taskExecutedListener = new SelectInformRemoteWipeToServerTaskHandler(this);
        startTask(new InformRemoteWipeToServerTask(client), taskExecutedListener, params);
    }

    /**
     * 認証処理<br>
     * シングルサインオンの場合はSSO画面、それ以外は認証情報入力ダイアログを表示する
     */
    public void execAuth() {
        SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), index);
        // Without preferences for this index, no authentication UI is shown at all.
        if (prefs == null) {
            return;
        }
        if (prefs.getBoolean("single_sign_on", false)) {
            Bundle bundle = new Bundle();
            bundle.putInt("index", getIndex());
            bundle.putString("url", prefs.getString("url", ""));
            // The SSO screen gets the index and the stored URL, with an empty string when no URL
            // is stored.
            SelectSingleSignOnFragment.newInstance(bundle).show(getManager(), "select_sso_container_tag");
        } else {
            showAuthInfoInputDialog();
        }
    }

    /**
     * 認証情報入力ダイアログの表示<br>
     *
     */
    public void showAuthInfoInputDialog() {
        SelectAuthInfoInputDialogFragment dialog = SelectAuthInfoInputDialogFragment.newInstance();
        dialog.setIndex(index);
        // The handler refers back to this fragment and reaches onAuthInfoInput() or
        // onAuthInfoInputCancel().
        dialog.setDialogListener(new SelectAuthInfoInputDialogHandler(this));
        showDialog(dialog, "auth_info_input_dialog");
    }

    /**
     * 認証情報入力キャンセル時処理<br>
     *
     */
    public void onAuthInfoInputCancel() {
        // Cancelling credential entry closes the whole selection dialog rather than only the input
        // dialog.
        dismiss();
    }

    /**
     * プロキシ認証情報入力ダイアログの表示<br>
     *
     */
    public void showProxyAuthInfoInputDialog() {
        SelectProxyAuthInfoInputDialogFragment dialog = SelectProxyAuthInfoInputDialogFragment.newInstance();
        dialog.setIndex(index);
        dialog.setDialogListener(new SelectProxyAuthInfoInputDialogHandler(this));
        showDialog(dialog, "proxy_auth_info_input_dialog");
    }

    /**
     * プロキシ認証情報入力キャンセル時処理<br>
     *
     */
    public void onProxyAuthInfoInputCancel() {
        dismiss();
    }

    /**
     * サーバ接続不可トーストの表示<br>
     * @param context コンテキスト
     */
    public void showCanNotConnectToServerToast(Context context) {
        Toast.makeText(context, R.string.can_not_connect_to_server, Toast.LENGTH_LONG).show();
    }

    /**
     * サーバ接続不可トーストの表示<br>
     *
     */
    public void showCanNotConnectToServerToast() {
        // Does nothing when there is no context, so it can be called after the fragment has lost
        // its context.
        if (context != null) {
            showCanNotConnectToServerToast(context);
        }
    }

    /**
     * ReloadButtonの初期化<br>
     *
     */
    public abstract void initReloadButton();

    /**
     * 認証情報入力時処理<br>
     *
     */
    public void onAuthInfoInput() {}

    /**
     * プロキシ認証情報入力時処理<br>
     *
     */
    public void onProxyAuthInfoInput() {}
}

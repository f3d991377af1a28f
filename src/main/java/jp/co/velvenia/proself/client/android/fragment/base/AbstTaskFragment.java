/*
 * Base for screens that work on a repository connection. On first creation, onCreate fills index,
 * user, passwords, path and display name from the arguments; after recreation it reads them from
 * the saved state, where onSaveInstanceState writes them under the same keys. startTask keeps
 * exactly one task: it stops the previous one and runs the new one with the application context.
 * Half a second later it shows a progress dialog if that task has not finished, and
 * dismissProgressDialog closes the dialog. Task and dialog handlers call back into this fragment
 * for auth prompts, toasts and closing the screen through finishFragment.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.belladati.httpclientandroidlib.impl.client.CloseableHttpClient;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.dialog.AuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ProgressDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ProxyAuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.AuthInfoInputDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.event.ProxyAuthInfoInputDialogHandler;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.InformRemoteWipeToServerTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.InformRemoteWipeToServerTaskHandler;

/**
 * Base for fragments that talk to a repository. It holds the connection arguments, runs at most
 * one task at a time and shows a progress dialog only for slow tasks. Auto-login tasks run beside
 * that task.
 */
public abstract class AbstTaskFragment extends AbstListFragment {
    /**
     * 画面終了フラグ。戻る操作で画面を閉じたときに立つ。
     * Read and cleared in the onPause of the sub-activities, so the passcode screen is skipped
     * after an intentional return.
     */
    public static boolean finishFragmentFlag = false;
    /** 実行終了確認フラグ */
    private boolean executeCompFlag = false;
    /** ProgressDialog タグ */
    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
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

    /**
     * 非同期タスクの取得<br>
     * @return タスク
     */
    public AbstProselfTask getTask() {
        // The current task, or null after stopTask or onDestroy.
        return task;
    }

    /**
     * インデックスの取得<br>
     * @return インデックス
     */
    public int getIndex() {
        // -1 when neither the arguments nor the saved state held "index".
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
     * The value comes from the "displayname" argument.
     * @return 表示パス名
     */
    public String getDisplayName() {
        return displayName;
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
     * ハンドラの取得<br>
     * @return ハンドラ
     */
    public Handler getHandler() {
        // The base-class Handler, which is null after onDestroy.
        return this.handler;
    }

    /**
     * タスク停止処理<br>
     *
     */
    public synchronized void stopTask() {
        // Synchronized together with startTask, so a stop cannot interleave with storing a new
        // task.
        if(task != null){
            // The listener is cleared before cancelling, so any later callback from the old task
            // reaches no listener.
            task.setOnTaskExecutedListener(null);
            task.cancel(true);
            // With the field null, a pending delayed check finds no task and shows no dialog.
            task = null;
        }
    }

    /**
     * タスクの実行<br>
     * @param task
     * @param listener
     * @param params
     */
    public synchronized void startTask(final AbstProselfTask task,
                                       final AbstProselfTask.OnTaskExecutedListener listener,
                                       String[] params) {

        // Any running task is stopped first, so only one task is ever held.
        stopTask();
        this.task = task;
        // The listener is attached before execute, so even a fast result reaches it.
        task.setOnTaskExecutedListener(listener);
        initContext();
        // With no context the task stays stored with its listener but is never executed.
        if (context == null) { // コンテキストがnullの場合はここで処理を終了する
            return;
        }
        // This is the application context from initContext, not the activity.
        task.setContext(context);
        // Parameters are passed as given; each task reads them by position.
        task.execute(params);

        // The flag keeps a second delayed check from being scheduled while one is still pending.
        if(!this.executeCompFlag) {
            // Example: task A starts at 0 ms and sets the flag, scheduling a check at 500 ms; task
            // B starts at 100 ms, finds the flag set and schedules none. The check at 500 ms
            // therefore judges B.
            this.executeCompFlag = true;
            // This Handler binds to the calling thread's Looper, so startTask() must be called
            // from a thread that has one.
            Handler handler = new Handler();
            // 一定時間後もタスクが終わっていなければプログレスダイアログを表示する
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // This reads the field rather than the parameter, so it checks whichever task
                    // is current after the delay, possibly a newer one.
                    if(AbstTaskFragment.this.task != null) {
                        // For a finished task the flag is cleared only when no progress dialog is
                        // visible.
                        if(AbstTaskFragment.this.task.finishTaskFlag) {
                            if(!isProgressDialogShown()) executeCompFlag = false;
                        }else{
                            // The task listener also serves as the dialog listener, so the
                            // progress dialog reports to the same handler as the task.
                            showProgressDialog(listener);
                            executeCompFlag = false;
                        }
                    }
                }
            };
            // Tasks that finish within 500 ms never show the progress dialog.
            handler.postDelayed(r, 500);
        }
    }

    /**
     * 自動ログインタスクの実行<br>
     * The task runs beside the current task: it neither stops nor replaces it, so a loop can start
     * one per repository. Only the auto-login listener is set, because AutoLoginTask calls it and
     * then the ordinary listener, which would run the handler twice. No progress dialog is shown.
     * @param task 自動ログインタスク
     * @param handler 結果を受け取るハンドラ
     * @param params index, user, password, proxy user, proxy password, auto-login flag[, ssotoken]
     */
    public void startAutoLoginTask(AutoLoginTask task, AutoLoginTaskHandler handler, String[] params) {
        initContext();
        if (context == null) { // コンテキストがnullの場合は実行しない
            return;
        }
        task.setAutoLoginOnTaskExecutedListener(handler);
        task.setContext(context);
        task.execute(params);
    }

    /**
     * プログレスダイアログ表示中判定<br>
     * @return ture：表示中，false：未表示
     */
    public boolean isProgressDialogShown() {
        // isVisible is false until the dialog is actually shown, so a dialog that was just
        // requested can still report as not shown.
        return (this.progressDialog != null) && (this.progressDialog.isVisible());
    }

    /**
     * プログレスダイアログ表示処理<br>
     * @param listener 表示時のリスナー
     */
    public synchronized void showProgressDialog(AbstDialogFragment.DialogListener<Void> listener) {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        dialog.setDialogListener(listener);
        // Stored before showing, so dismissProgressDialog finds it even if showDialog swallowed an
        // error. showDialog also removes any earlier dialog with the same tag.
        this.progressDialog = dialog;
        showDialog(dialog, TAG_PROGRESS_DIALOG);
    }

    /**
     * プログレスダイアログ非表示処理<br>
     *
     */
    public synchronized void dismissProgressDialog() {
        if (this.progressDialog != null) {
            // Acts only when the fragment is in dialog mode.
            if (this.progressDialog.getShowsDialog()) {
                try {
                    // The listener is removed before dismissing, so the dismissal does not call
                    // back into it.
                    this.progressDialog.setDialogListener(null);
                    this.progressDialog.onDismiss(this.progressDialog.getDialog());
                } catch (IllegalStateException e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (Throwable e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }
        }
        // The reference is cleared even when dismissing threw.
        this.progressDialog = null;
    }

    /**
     * プログレスダイアログを即時に表示する。失敗しても例外を投げない。<br>
     *
     */
    public void withoutFailShowProgressDialog() {
        try {
            // A null listener means the dialog reports to no handler.
            showProgressDialog(null);
        } catch (Throwable e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * プログレスダイアログを閉じる。失敗しても例外を投げない。<br>
     * It may be called from a worker thread; the dialog is then closed on the main thread.
     */
    public void withoutFailDismissProgressDialog() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgressDialog();
                } catch (Throwable e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }
        };
        // On the main thread it runs at once; from any other thread it is posted to the main
        // looper, since dialogs are changed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * 画面を閉じる<br>
     * A child back stack of this fragment is popped first; otherwise the back stack that holds
     * this fragment is popped; otherwise, at the root of an activity other than ScrollActivity,
     * the activity finishes.
     * @param finishFlag 戻る操作で閉じる場合はtrue。finishFragmentFlagに設定する。
     */
    public void finishFragment(boolean finishFlag) {
        // Set before the detached check, so the flag changes even when nothing is closed.
        finishFragmentFlag = finishFlag;
        Activity activity = getActivity();
        // A detached fragment has nothing left to close.
        if (activity == null) {
            return;
        }
        // The own child stack is popped at once, so a loop on hasBackStack() ends.
        if (hasBackStack()) {
            popBackStack();
            return;
        }
        // The pop of the holding stack is queued, so this fragment stays attached and repeated
        // calls close one level each.
        FragmentManager parentManager = getFragmentManager();
        if (parentManager != null && parentManager.getBackStackEntryCount() > 0) {
            parentManager.popBackStack();
            return;
        }
        // Inside a parent fragment or in ScrollActivity, a root-level call closes nothing.
        if (getParentFragment() == null && !(activity instanceof ScrollActivity)) {
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null && savedInstanceState == null) {
            // Saved state takes priority over arguments. Arguments are read only when there is
            // no saved state. A missing index becomes -1.
            index = bundle.getInt("index", -1);
            user = bundle.getString("user", null);
            password = bundle.getString("password", null);
            proxyUser = bundle.getString("proxy_user", null);
            proxyPassword = bundle.getString("proxy_password", null);
            path = bundle.getString("path", null);
            // Example: arguments without "path" leave path null. After recreation the saved state
            // holds the same values, and the branch below restores them.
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
        // Fields are read before super.onCreate() so subclasses see them during their own
        // creation.
        super.onCreate(savedInstanceState);
    }

    /**
     * 保持情報の保存<br>
     *
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The ssotoken is not saved; subclasses set it again from their arguments.
        savedInstanceState.putInt("index", index);
        savedInstanceState.putString("user", user);
        savedInstanceState.putString("password", password);
        savedInstanceState.putString("proxy_user", proxyUser);
        savedInstanceState.putString("proxy_password", proxyPassword);
        savedInstanceState.putString("path", path);
        savedInstanceState.putString("displayname", displayName);
        // The base class then adds the parent container id to the same bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * 処理中断<br>
     *
     */
    @Override
    public void onDestroy() {
        // The task is stopped before the base class clears the handler and listener, so no task
        // callback reaches a destroyed fragment.
        stopTask();
        super.onDestroy();
    }

    /**
     * 端末リモートワイプ情報通知<br>
     * Uses this fragment's connection state.
     * @param client クライアント
     * @param contextPath コンテキストパス
     */
    public void informAllDeleteInfo(CloseableHttpClient client, String contextPath) {
        // index is passed as its decimal string, in the positions the two-argument overload
        // expects.
        String[] params = {Integer.toString(getIndex()), getUser(), getPassword(), getProxyUser(), getProxyPassword()};
        informAllDeleteInfo(client, params, contextPath);
    }

    /**
     * 端末リモートワイプ情報通知<br>
     * @param client クライアント
     * @param params 接続情報。先頭から index, user, password, proxy user, proxy password の順
     * @param contextPath コンテキストパス
     */
    public void informAllDeleteInfo(CloseableHttpClient client, String[] params, String contextPath) {
        // The task receives values by array position; the context path goes at position 5, where
        // the remote wipe login reads the repository path.
        String[] taskParams = {params[0], params[1], params[2], params[3], params[4], contextPath};
        InformRemoteWipeToServerTaskHandler taskExecutedListener = new InformRemoteWipeToServerTaskHandler(this);
        // startTask stops any task already running, so a remote wipe report replaces the current
        // task.
        startTask(new InformRemoteWipeToServerTask(client), taskExecutedListener, taskParams);
    }

    /**
     * 認証情報入力ダイアログの表示<br>
     *
     */
    public void showAuthInfoInputDialog() {
        AuthInfoInputDialogFragment dialog = AuthInfoInputDialogFragment.newInstance();
        // The dialog is given the repository index this fragment works on.
        dialog.setIndex(index);
        dialog.setDialogListener(new AuthInfoInputDialogHandler(this));
        showDialog(dialog, "auth_info_input_dialog");
    }

    /**
     * 認証情報入力キャンセル時処理<br>
     * Nothing is done by default.
     */
    public void onAuthInfoInputCancel() {
    }

    /**
     * プロキシ認証情報入力ダイアログの表示<br>
     *
     */
    public void showProxyAuthInfoInputDialog() {
        ProxyAuthInfoInputDialogFragment dialog = ProxyAuthInfoInputDialogFragment.newInstance();
        dialog.setIndex(index);
        // Same steps as the auth dialog, with a proxy handler and its own tag, so both dialogs can
        // be open at once.
        dialog.setDialogListener(new ProxyAuthInfoInputDialogHandler(this));
        showDialog(dialog, "proxy_auth_info_input_dialog");
    }

    /**
     * プロキシ認証情報入力キャンセル時処理<br>
     * Nothing is done by default.
     */
    public void onProxyAuthInfoInputCancel() {
    }

    /**
     * サーバ接続不可トーストの表示<br>
     *
     */
    public void showCanNotConnectToServerToast() {
        // No toast is shown when no context has been set.
        if (context != null) {
            // Uses the application context stored by initContext.
            Toast.makeText(context, R.string.can_not_connect_to_server, Toast.LENGTH_LONG).show();
        }
    }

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

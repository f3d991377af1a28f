/*
 * Drives a four-digit keypad screen. Its mode is fixed at creation through the argument bundle,
 * and it decides whether the entered code is handed on unchecked in a FragmentEvent (the three
 * activate modes) or first checked against AppPreferences (release and auth). Digits flow from
 * NumberInputHandler through onNumberInput into the passcode array, and the fourth digit triggers
 * onPasscodeInput. Failed checks raise failedCount until AppPreferences reports the limit. The
 * limit either wipes the app's data and sets the static deleteAllFlag, or writes a ten-minute lock
 * time into the "application_lock" preferences, which onResume reads back. Each resume also
 * dismisses the authentication dialog and restarts expired auto-logins for the repositories.
 */
package jp.co.velvenia.proself.client.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * パスコード入力画面Fragment
 */
public class PasscodeInputFragment extends AbstTaskFragment {

    /** パスコード設定 */
    public final static int MODE_ACTIVATE = 0x01;

    /** パスコード確認設定 */
    public final static int MODE_ACTIVATE_CONFIRM = 0x02;

    /** パスコード解除 */
    public final static int MODE_RELEASE = 0x04;

    /** パスコード認証 */
    public final static int MODE_AUTH = 0x08;

    /** パスコード設定エラー */
    public final static int MODE_ACTIVATE_MISMATCH = 0x10;

    /** 設定画面からのパスコード表示の判断変数 */
    public static boolean isPasscodeShown = false;

    /** 全情報削除フラグ */
    public static boolean deleteAllFlag = false;

    /** NumberのviewResId */
    private final static int[] dialViewResIds = new int[] {
            R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9, R.id.backspace
    };

    /** パスコード表示エリアのviewResId */
    private final static int[] dispViewResIds = new int[] {
            R.id.passcode_number1, R.id.passcode_number2, R.id.passcode_number3, R.id.passcode_number4
    };

    /**
     * 機能説明：Activityからの戻り値(終了)
     */
    private static final int RESULT_EXIT_APP = 0;

    /** 機能説明：データあり削除ダイアログ識別タグ */
    private static final String TAG_CONFIRM_DELETE_INFO_DIALOG = null;
    /** 機能説明：削除成功ダイアログ識別タグ */
    protected static final String TAG_SUCCESS_TO_DELETE_DIALOG = null;
    /** 機能説明：パスコードロック失敗ダイアログ */
    private static final String TAG_FORCE_DELEETE_INFO_DIALOG = null;
    /** アプリケーションロックダイアログ */
    private static final String TAG_APPLICATION_LOCK_INFO_DIALOG = null;

    /** フラグメント表示モード */
    private int mode;

    /**
     * Bundle key for actionBarVisible, written both into the creation arguments and into saved
     * state so onCreate can read it from either.
     */
    private static final String KEY_VISIBLE = "visible";
    /** ActionBar表示モード*/
    private boolean actionBarVisible;

    /** タイトルID(値) */
    private int titleId = -1;

    /** メッセージID（値）*/
    private int messageId = -1;

    /** 表示インデックス */
    private int index = 0;
    /** パスコード */
    private int[] passcode = new int[] {
            -1, -1, -1, -1
    };
    /** パスワード入力失敗回数　*/
    private int failedCount = 0;

    /** 数字ボタンクリック */
    private final View.OnClickListener listener = new NumberInputHandler();

    /**
     * Fragmentインスタンスを生成します。
     * @param mode モード
     * @return Fragmentインスタンス
     */
    public static PasscodeInputFragment newInstance(int mode) {

        // Defaults used by any mode the switch doesn't name, including MODE_ACTIVATE: the
        // enable-passcode title, the enter-passcode message and a visible action bar.
        int titleId = R.string.enable_passcode;
        int messageId = R.string.enter_your_passcode;
        boolean visible = true;
        // Each case changes only what differs from the defaults; MODE_RELEASE, for example, keeps
        // the enter-passcode message and the visible bar and swaps only the title.
        switch (mode) {
        case MODE_RELEASE: {
            titleId = R.string.turn_off_passcode;
            break;
        }
        case MODE_ACTIVATE_CONFIRM: {
            messageId = R.string.re_enter_your_passcode;
            break;
        }
        case MODE_AUTH: {
            // Auth mode hides the action bar and sets titleId to -1, which initView treats as no
            // title because it applies a title only for ids of zero or more.
            visible = false;
            titleId = -1;
            break;
        }
        case MODE_ACTIVATE_MISMATCH: {
            // Same message as the default; what marks mismatch mode on screen is the warning that
            // initView makes visible for it.
            messageId = R.string.enter_your_passcode;
            break;
        }
        }

        return newInstance(mode, visible, titleId, messageId);
    }

    /**
     * Fragmentインスタンスを生成します。
     *
     * @param mode ログインモード
     * @param visible ActionBar表示モード
     * @param titleId タイトルID
     * @param messageId メッセージID
     * @return Fragmentインスタンス
     */
    protected static PasscodeInputFragment newInstance(int mode, boolean visible, int titleId, int messageId) {
        PasscodeInputFragment fragment = new PasscodeInputFragment();

        // These keys must match those onCreate reads from getArguments; arguments take priority
        // there over saved state.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putBoolean(KEY_VISIBLE, visible);
        bundle.putInt("title_id", titleId);
        bundle.putInt("message_id", messageId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initView runs on every resume, so the title, message, mismatch warning and keypad
        // listeners are reapplied each time the fragment comes back.
        initView();
        View menu = findViewById(R.id.menu);
        menu.setBackgroundColor(Color.BLACK);

        // 認証ダイアログを閉じる
        RepositoryManageFragment.isAuthDialogShown = false;
        // Sent with context.sendBroadcast rather than LocalBroadcastManager, so a receiver for
        // this action must be registered with a context, not with the local manager.
        Intent intent = new Intent();
        intent.setAction("dismiss_auth_info_input_dialog");
        context.sendBroadcast(intent);
        // SharedPreferencesインスタンスを取得する
        SharedPreferences prefs = getActivity().getSharedPreferences("application_lock", Context.MODE_PRIVATE);
        // 有効な残り時間をDate型で取得
        Date leftTime = new Date();
        // A stored lock time later than now means the lock set by onOverAuthLimit is still
        // running; the -1 default for a missing key is never above the current time, so no lock
        // dialog shows then.
        if (prefs.getLong("left_lock_time", -1) > leftTime.getTime()) {
            // Whole minutes left, rounded down, plus one for the dialog: with 90,000 ms left,
            // 90000 / 60 / 1000 = 1, so the dialog shows 2 minutes.
            long interval = (prefs.getLong("left_lock_time", -1) - leftTime.getTime()) / 60 / 1000;
            showApplicationLockInfoDialog((int) interval + 1);
        }
        // Called whether or not the lock dialog was just shown.
        execAutoLogin();
    }

    /**
     * 自動ログイン/認証を行う
     */
    public void execAutoLogin() {
        // Walks every repository index from 0 to the stored count minus one; each one whose
        // auto-login time has already passed gets its own AutoLoginTask with a fresh handler bound
        // to this fragment.
        int count = AppPreferences.getRepositoryCount(context);
        for (int i = 0; i < count; i++) {
            String[] tokens = null;
            AutoLoginServerInfo info = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);
            // Without an in-memory entry, the expiry time and credentials come from that
            // repository's preferences and the sixth token is "false". With an entry, they come
            // from it, the sixth token is "true" and its ssotoken is appended as a seventh.
            if (info == null) {
                // 自動ログイン結果クラスが存在しない場合、SPが有効かどうかチェック
                long time = RepositoryPreferences.getAutoLoginTime(context, i);
                if (time < System.currentTimeMillis()) {
                    String user = RepositoryPreferences.getUser(context, i);
                    String password = RepositoryPreferences.getPassword(context, i);
                    String proxyUser = RepositoryPreferences.getProxyUser(context, i);
                    String pw = RepositoryPreferences.getProxyPassword(context, i);
                    // 有効期限が切れている場合、自動ログインスレッドを立てる
                    tokens = new String[] {
                            String.valueOf(i), user, password, proxyUser, pw, "false"
                    };

                    AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), handler, tokens);
                }
            }
            else {
                long time = info.autoLoginTime;
                if (time < System.currentTimeMillis()) {
                    // The index sent here is the entry's own index field, not the loop counter i,
                    // and this local shadows the fragment's index field.
                    int index = info.index;
                    String user = info.user;
                    String password = info.password;
                    String proxyUser = info.proxyUser;
                    String pw = info.proxyPassword;
                    String ssotoken = info.ssotoken;
                    tokens = new String[] {
                            String.valueOf(index), user, password, proxyUser, pw, "true", ssotoken
                    };
                    // 自動ログイン結果クラスが存在して、自動ログイン失効時間が過ぎていた場合、再度自動ログインのリクエストを飛ばす
                    AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), handler, tokens);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // deleteAllFlag is static and set by onOverAuthLimit after a wipe, so the first pause
        // after that finishes the hosting activity; clearing it afterwards stops later pauses from
        // doing the same.
        if (deleteAllFlag) {
            getActivity().finish();
            deleteAllFlag = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();
        setMenuItemVisible(R.id.action_cancel, true);
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
        boolean ret = false;
        // Only action_cancel is handled here, by sending CANCEL_INPUT_PASSCODE; any other item
        // falls back to the superclass handler.
        switch (view.getId()) {
        case R.id.action_cancel: {
            sendFragmentEvent(FragmentEvent.CANCEL_INPUT_PASSCODE);
            ret = true;
            break;
        }
        default: {
            break;
        }
        }
        if (!ret) {
            ret = super.onFragmentMenuItemSelected(menu, view);
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Creation arguments win: when they exist, mode and display settings come from them and
        // the half-typed digits in saved state are not restored, so entry restarts at the first
        // slot.
        if (args != null) {
            this.mode = args.getInt("mode");
            this.actionBarVisible = args.getBoolean(KEY_VISIBLE);
            this.titleId = args.getInt("title_id");
            this.messageId = args.getInt("message_id");
        }
        else {
            if (savedInstanceState != null) {
                this.index = savedInstanceState.getInt("index");
                this.passcode = savedInstanceState.getIntArray("passcode");
                this.mode = savedInstanceState.getInt("mode");
                this.actionBarVisible = savedInstanceState.getBoolean(KEY_VISIBLE);
                this.titleId = savedInstanceState.getInt("title_id");
                this.messageId = savedInstanceState.getInt("message_id");
            }
        }
        if (savedInstanceState != null) {
            this.failedCount = savedInstanceState.getInt("failed_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match those read back in onCreate. failedCount is read back whether or not
        // arguments exist, so it carries over when the fragment is recreated.
        outState.putInt("index", this.index);
        outState.putInt("failed_count", this.failedCount);
        outState.putIntArray("passcode", this.passcode);
        outState.putInt("mode", this.mode);
        outState.putBoolean(KEY_VISIBLE, this.actionBarVisible);
        outState.putInt("title_id", this.titleId);
        outState.putInt("message_id", this.messageId);
    }

    /**
     * 画面を初期化します。
     */
    public void initView() {
        // ActionBarの表示/非表示設定
        setFragmentMenuVisible(this.actionBarVisible);
        // タイトル設定
        if (titleId >= 0) {
            // A titleId or messageId of -1 means none; any id of zero or more is applied.
            setFragmentMenuTitle(titleId);
        }
        // メッセージ設定
        if (messageId >= 0) {
            TextView text = (TextView) findViewById(R.id.message);
            text.setText(messageId);
        }

        // 設定したパスコードが一致しない場合
        if (mode == MODE_ACTIVATE_MISMATCH) {
            // The mismatch warning is only turned on here, never off, so other modes rely on the
            // layout's own visibility.
            View warn = findViewById(R.id.passcode_mismatch);
            warn.setVisibility(View.VISIBLE);
        }

        // All eleven keys, ten digits plus backspace, share one NumberInputHandler, which tells
        // them apart by view id.
        for (int i = 0; i < dialViewResIds.length; i++) {
            // 数字クリックリスナー設定
            View view = findViewById(dialViewResIds[i]);
            view.setOnClickListener(listener);
        }
    }

    /**
     * 認証失敗時の処理を行います。
     */
    private void onFailed() {
        // 認証失敗回数インクリメント
        failedCount++;
        // エラーメッセージ表示
        TextView text = (TextView) findViewById(R.id.passcode_error);
        // The first failure uses the singular message; from the second on, the count is formatted
        // into the plural message, e.g. 3 failures give the text for 3 attempts.
        if (failedCount == 1) {
            text.setText(context.getString(R.string.passcode_failed_attempt));
        }
        else {
            text.setText(context.getString(R.string.passcode_failed_attempts, failedCount));
        }
        text.setVisibility(View.VISIBLE);

        // 認証失敗回数を超えたかチェック
        if (AppPreferences.isOverAuthLimit(context, failedCount)) {
            onOverAuthLimit();
        }
        else {
            // 表示クリア
            setDispViewText(0, R.string.hyphen);
            setDispViewText(1, R.string.hyphen);
            setDispViewText(2, R.string.hyphen);
            setDispViewText(3, R.string.hyphen);
            this.index = 0;
        }
    }

    /**
     * 数字入力
     */
    protected void onNumberInput(int number) {
        // index counts the digits entered so far, from 0 to 4; once it is 4, further digits are
        // dropped without effect.
        if (index < 4) {
            passcode[index] = number;
            // パスコード表示
            setDispViewText(index, R.string.circle);
            index++;
        }
        else {
            return;
        }
        // onPasscodeInput fires exactly once per complete code: with index 3, the digit goes to
        // passcode[3], index becomes 4 and the check runs.
        if (index > 3) {
            onPasscodeInput();
        }
    }

    /**
     * パスコード入力時の処理を行います。
     */
    protected void onPasscodeInput() {
        // Activate modes hand the code on unchecked for the receiver of the event to store or
        // compare; release and auth modes verify it against the stored passcode first.
        switch (mode) {
        case MODE_ACTIVATE:
        case MODE_ACTIVATE_CONFIRM:
        case MODE_ACTIVATE_MISMATCH: {
            sendStrFragmentEvent(FragmentEvent.INPUT_PASSCODE,
                    "passcode", getPasscodeStr());
            break;
        }
        case MODE_RELEASE:
        case MODE_AUTH: {
            // 正否チェック
            if (AppPreferences.isValidPasscode(context, getPasscodeStr())) {
                isPasscodeShown = false;
                sendStrFragmentEvent(FragmentEvent.INPUT_PASSCODE,
                        "passcode", getPasscodeStr());
                // パスコード解除成功の場合のみ認証ダイアログを出す
                Intent intent = new Intent();
                intent.setAction("after_input_pasword_broadcast");
                getActivity().sendBroadcast(intent);
            }
            else {
                onFailed();
            }
            break;
        }
        }
    }

    /**
     * パスコード入力失敗回数を超えた場合
     */
    private void onOverAuthLimit() {
        // Which path runs depends only on the info-deletion setting. With it on, cookies, local
        // files, repository settings and app preferences are wiped, and the dialog then exits.
        // With it off, the app is locked for ten minutes instead.
        if (AppPreferences.isInfoDeletionActive(context)) {
            isPasscodeShown = false;
            // CookieManagerのメモリ削除
            CookieManager.getInstance().removeAllCookie();
            // データを削除
            deleteAllInfo();
            // フラグをオン
            deleteAllFlag = true;
            // パスコードロックダイアログ
            showForceDeleteInfoDialog();
        } else {
            // 残り時間を入れる
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("application_lock", Context.MODE_PRIVATE);
            // Stores now plus 600,000 ms under the same "application_lock" file and
            // "left_lock_time" key that onResume compares with the clock; commit writes
            // synchronously, so the lock is saved before the dialog shows.
            SharedPreferences.Editor edit = prefs.edit();
            // 10分後の時刻で取得
            Date leftTime = new Date();
            // 10m = 600000
            long tenMinute = 600000;
            leftTime.setTime(leftTime.getTime() + tenMinute);
            edit.putLong("left_lock_time", leftTime.getTime());
            edit.commit();
            // The literal 10 matches the ten minutes just stored, whereas onResume computes its
            // figure from the stored time.
            showApplicationLockInfoDialog(10);
        }
    }

    /**
     * データ削除ダイアログ（強制）
     */
    private void showForceDeleteInfoDialog() {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                R.string.unlock_failed, R.string.exceeded_the_limit_of_number_of_failed_unlock_of_keycode_delete_all_information_of_this_application);
        dialog.setButtonOk();
        dialog.setDialogListener(new ExitAppHandler());
        // 最終選択サーバを無にする
        AppPreferences.setLastSelectedRepositoryIndex(context, -1);
        this.showDialog(dialog, TAG_FORCE_DELEETE_INFO_DIALOG);
    }

    /**
     * アプリケーションロック画面
     * @param interval 有効な残り時間
     */
    private void showApplicationLockInfoDialog(int interval) {
        // interval is inserted as the format argument of the lock message; every outcome of the
        // dialog (OK, cancel or dismissing it) runs ExitAppHandler and ends the activity.
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                R.string.unlock_failed_application_lock
                , this.getActivity().getResources().getString(R.string.exceeded_the_limit_of_number_of_failed_unlock_application_lock, interval));
        dialog.setButtonOk();
        dialog.setDialogListener(new ExitAppHandler());
        this.showDialog(dialog, TAG_APPLICATION_LOCK_INFO_DIALOG);
    }

    /**
     * 全情報を削除します。
     */
    private void deleteAllInfo() {
        // 一覧をクリア
        Intent intent = new Intent();
        // Sent on the local broadcast manager, so only receivers registered there hear it; it goes
        // out before any data is removed.
        intent.setAction("jp.co.velvenia.proself.client.android.action.SELECT_FINISH");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // ローカルリソースを削除
        deleteAllLocalFiles();

        // リポジトリ設定情報をすべて削除
        RepositoryPreferences.deleteAllPrefs(context);
        // 全情報を削除
        AppPreferences.deleteAllInfo(context);
        // 自動ログイン情報を削除
        ProselfApp.autoLoginServerInfos = new AutoLoginServerInfoList();
    }

    /**
     * ローカルファイルを全削除する
     */
    private void deleteAllLocalFiles() {
        // ローカルリソースをリスト化する
        List<IRowItem> localResources = new ArrayList<IRowItem>();
        // Entries are listed from the ".File Storage" folder at the root of external storage,
        // normalized by PathUtils; the names "." and ".." are skipped, so they never become
        // LocalResource entries.
        String rootPath = PathUtils.getNormalizedPath(Environment
                .getExternalStorageDirectory().getPath()
                + "/.File Storage");
        String[] names = SDCardUtils.getLocalResourceList(rootPath);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (".".equals(name)) {
                continue;
            }
            if ("..".equals(name)) {
                continue;
            }
            localResources.add(new LocalResource(name));
        }
        // Each deletion has its own try, so a failed deletion is logged and the remaining
        // entries are still deleted.
        for (IRowItem rowItem : localResources) {
            try {
                // The cast expects each LocalResource added above to also be an IResource; a
                // ClassCastException would be caught and logged like any other failure.
                IResource localResource = (IResource) rowItem;
                File file = new File(localResource.getPath());
                FileUtils.deleteRecursive(file);
            }
            catch (Exception ex) {
                Log.w(getClass().getCanonicalName(), ex.getClass().getSimpleName() + ":"
                        + ex.getMessage());
            }
        }
    }

    /**
     * 4桁の入力されたパスコードを返します。
     * @return 4桁のパスコード
     */
    protected String getPasscodeStr() {
        // Concatenates the four digits in entry order, e.g. 1, 0, 9, 5 gives "1095"; within this
        // file it is only reached once all four slots are filled, so no -1 placeholder is
        // appended.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < passcode.length; i++) {
            sb.append(passcode[i]);
        }
        return sb.toString();
    }

    /**
     * Backspaceを押下された時の処理を行います。
     */
    protected void onBackspacePressed() {
        // Backspace does nothing once all four digits are in; at index 0 it resets slot 0 without
        // moving. Example: with two digits typed, index drops from 2 to 1, passcode[1] becomes -1
        // and the second slot shows a hyphen again.
        if (this.index < 4) {
            if (this.index > 0) {
                this.index--; // 配列カウンタを1つ減らす
            }

            this.passcode[this.index] = -1; // 現在のカウンタの配列に初期値を設定
            setDispViewText(this.index, R.string.hyphen);
        }
    }

    /**
     * 表示エリアを変更します。
     *
     * @param dispIndex 表示位置
     * @param resId 文字列リソースID
     */
    public void setDispViewText(int dispIndex, int resId) {
        // dispIndex must be 0 to 3, matching the four passcode slots in dispViewResIds.
        TextView viewText = (TextView) findViewById(dispViewResIds[dispIndex]);
        viewText.setText(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_passcode_input;
    }

    @Override
    public boolean canDestroy() {
        // Returns false only in auth mode; every other mode allows destruction.
        return mode != MODE_AUTH;
    }

    // -------------------------------------------------------------------------
    // Inner Class
    // -------------------------------------------------------------------------
    /**
     * 数字ボタンクリックハンドラークラス
     */
    public class NumberInputHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Maps each digit key id to its digit; the backspace id goes to onBackspacePressed and
            // any other id is ignored.
            int id = view.getId();
            if (id == R.id.number0) {
                onNumberInput(0);
            }
            else if (id == R.id.number1) {
                onNumberInput(1);
            }
            else if (id == R.id.number2) {
                onNumberInput(2);
            }
            else if (id == R.id.number3) {
                onNumberInput(3);
            }
            else if (id == R.id.number4) {
                onNumberInput(4);
            }
            else if (id == R.id.number5) {
                onNumberInput(5);
            }
            else if (id == R.id.number6) {
                onNumberInput(6);
            }
            else if (id == R.id.number7) {
                onNumberInput(7);
            }
            else if (id == R.id.number8) {
                onNumberInput(8);
            }
            else if (id == R.id.number9) {
                onNumberInput(9);
            }
            else if (id == R.id.backspace) {
                onBackspacePressed();
            }
        }
    }

    /**
     * アプリ終了ハンドラークラス
     */
    public class ExitAppHandler implements AbstDialogFragment.DialogListener<Void> {
        /**
         * All three outcomes (OK, cancel and dismissing) end in exitApp, so closing either dialog
         * always finishes the activity.
         */
        @Override
        public void onPositiveClick(Void param) {
            // ダイアログの「OK」ボタンがタップされた時の処理
            exitApp();
        }

        @Override
        public void onNegativeClick(Void param) {
            // ダイアログの「キャンセル」ボタンがタップされた時の処理
            exitApp();
        }

        @Override
        public void onCancel() {
            // ダイアログの外側やダイアログの外にタッチした時の処理
            exitApp();
        }
    }

    /**
     * 機能説明：アプリを終了します
     */
    public void exitApp() {
        // 終了フラグをオン
        ScrollActivity.deleteAllInfoFlag = true;
        // 全情報削除フラグ
        if (deleteAllFlag) {
            // Clearing the static flag here as well means the onPause that follows finishing
            // doesn't call finish a second time.
            deleteAllFlag = false;
        }
        // The activity gets result RESULT_EXIT_APP with the extra "exit_prosess" set to 1;
        // setResult has to come before finish for the caller to receive it.
        Intent intent = new Intent();
        intent.putExtra("exit_prosess", 1);
        // アプリケーションを終了する
        Activity activity = getActivity();
        activity.setResult(RESULT_EXIT_APP, intent);
        activity.finish();
    }
}

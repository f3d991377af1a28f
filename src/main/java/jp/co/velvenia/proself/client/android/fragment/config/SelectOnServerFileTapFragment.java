/*
 * Builds the settings screen that chooses what tapping a server file does, browsing or downloading
 * it, and starts auto-login for due repositories when shown. newInstance marks the stored choice
 * among two options whose values are constants inherited from the base classes. A pick goes
 * through sendFragmentEvent, which saves it to AppPreferences and then lets the base class handle
 * it. onResume calls execAutoLogin, which reads cached or preference credentials per repository
 * and starts an AutoLoginTask for each one whose time has passed.
 */
package jp.co.velvenia.proself.client.android.fragment.config;

import android.content.Context;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.fragment.base.AbstSelectPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;

public class SelectOnServerFileTapFragment extends AbstSelectPreferenceFragment {

    public static SelectOnServerFileTapFragment newInstance(Context context) {
        SelectOnServerFileTapFragment fragment = new SelectOnServerFileTapFragment();

        // ON_FILE_TAP_BROWSE and ON_FILE_TAP_DOWNLOAD are not declared in this class, so both the
        // option values and the selection test depend on those inherited constants. A stored value
        // matching neither leaves no option selected.
        int defalutValue = AppPreferences.getOnServerFileTap(context);
        String browse = context.getString(R.string.browse);
        String downloadFile = context.getString(R.string.download);

        // 0: 閲覧, 1: ダウンロード
        PreferenceContent[] contents = new PreferenceContent[]{new PreferenceContent(browse, ON_FILE_TAP_BROWSE, defalutValue == ON_FILE_TAP_BROWSE), new PreferenceContent(downloadFile, ON_FILE_TAP_DOWNLOAD, defalutValue == ON_FILE_TAP_DOWNLOAD)};

        // The title resource travels with the options, so the base class receives the whole screen
        // setup in one call.
        fragment.setArguments(R.string.app_setting_tap_on_file_server, contents);

        return fragment;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The reset applies to the static flag on AbstTaskFragment, which is shared with every
        // other task fragment.
        AbstTaskFragment.finishFragmentFlag = false;
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        // SharedPreferences更新
        int prefId = content.getValue();
        // The setting is written before the base class gets the event, so anything that handling
        // does sees the new value already stored.
        AppPreferences.setOnServerFileTap(context, prefId);

        super.sendFragmentEvent(content);
    }

    @Override
    public void onResume() {
        // Every resume reaches execAutoLogin, so a repository still past its auto-login time gets
        // a new task each time the screen returns.
        super.onResume();

        // メニューの色を黒にする
        findViewById(R.id.menu).setBackgroundColor(-16777216);

        // 自動ログイン
        execAutoLogin();
    }

    /**
     * For each index below the stored repository count, the cached entry is tried first and
     * preferences are used only when it is null. A repository whose time is 3000 ms while the
     * clock reads 4000 ms starts a task, while a time equal to or later than the clock does not.
     */
    public void execAutoLogin() {
        int repositoryCount = AppPreferences.getRepositoryCount(context);
        for (int index = 0; index < repositoryCount; index++) {
            AutoLoginServerInfo serverInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(index);
            if (serverInfo == null) {
                // prefより取得
                long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, index);
                if (autoLoginTime < System.currentTimeMillis()) {
                    String user = RepositoryPreferences.getUser(context, index);
                    String pw = RepositoryPreferences.getPassword(context, index);
                    String proxyUser = RepositoryPreferences.getProxyUser(context, index);
                    String proxyPw = RepositoryPreferences.getProxyPassword(context, index);
                    // Six entries in fixed order: index, user, password, proxy user, proxy
                    // password and "false", marking values read from preferences.
                    String[] params = new String[]{String.valueOf(index), user, pw, proxyUser, proxyPw, String.valueOf(false)};
                    AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), taskHandler, params);
                }
            } else {
                // メモリより取得
                if (serverInfo.autoLoginTime < System.currentTimeMillis()) {
                    int serverIndex = serverInfo.index;
                    String user = serverInfo.user;
                    String pw = serverInfo.password;
                    String proxyUser = serverInfo.proxyUser;
                    String proxyPw = serverInfo.proxyPassword;
                    String ssotokenForHyperText = serverInfo.ssotoken;
                    // The cached path adds "true" and the ssotoken as the sixth and seventh
                    // entries, and uses the cached entry's own index.
                    String[] params = new String[]{String.valueOf(serverIndex), user, pw, proxyUser, proxyPw, String.valueOf(true), ssotokenForHyperText};
                    AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), taskHandler, params);
                }
            }
        }
    }
}

/*
 * Builds the settings screen that chooses what tapping a local file does, browsing or opening it
 * in an app, and starts auto-login for repositories that are due. newInstance marks the stored
 * choice and passes both options to the base class. sendFragmentEvent saves the picked value to
 * AppPreferences before delegating. Every onResume runs execAutoLogin, which starts an
 * AutoLoginTask per due repository. Credentials come from the in-memory cache when it has an entry
 * and from repository preferences otherwise.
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

public class SelectOnLocalFileTapFragment extends AbstSelectPreferenceFragment {

    public static SelectOnLocalFileTapFragment newInstance(Context context) {
        SelectOnLocalFileTapFragment fragment = new SelectOnLocalFileTapFragment();

        // Only the option whose value equals the stored setting is flagged. A stored 1 selects the
        // open-on-app option, and an unexpected value such as 5 selects neither.
        int defalutValue = AppPreferences.getOnLocalFileTap(context);
        String browse = context.getString(R.string.browse);
        String downloadFile = context.getString(R.string.open_on_app);

        // 0: 閲覧, 1: アプリで開く
        PreferenceContent[] contents = new PreferenceContent[]{new PreferenceContent(browse, 0, defalutValue == 0), new PreferenceContent(downloadFile, 1, defalutValue == 1)};

        // The title and the options are handed over together; the values 0 and 1 set here are
        // exactly what sendFragmentEvent writes back.
        fragment.setArguments(R.string.app_setting_tap_on_file_local, contents);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is a static field of AbstTaskFragment, so pausing this screen resets it for all
        // task fragments.
        AbstTaskFragment.finishFragmentFlag = false;
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        // SharedPreferences更新
        int prefId = content.getValue();
        // The preference is written first, so it is already saved when the base class receives the
        // selection.
        AppPreferences.setOnLocalFileTap(context, prefId);

        super.sendFragmentEvent(content);
    }

    @Override
    public void onResume() {
        // Auto-login is triggered on every resume, not only the first, after the base class and
        // the menu colour are set up.
        super.onResume();

        // メニューの色を黒にする
        findViewById(R.id.menu).setBackgroundColor(-16777216);

        // 自動ログイン
        execAutoLogin();
    }

    /**
     * Loops over indexes 0 up to the repository count; with a count of 0 no task starts. An index
     * is due only when its auto-login time is strictly before the current clock. The cached path
     * sends seven parameters ending in "true" and the ssotoken, while the preference path sends
     * six ending in "false".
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
                    // The positions are fixed: index, user, password, proxy user, proxy password,
                    // then the flag telling which source supplied the values.
                    String[] params = new String[]{String.valueOf(index), user, pw, proxyUser, proxyPw, String.valueOf(false)};
                    AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), taskHandler, params);
                }
            } else {
                // メモリより取得
                if (serverInfo.autoLoginTime < System.currentTimeMillis()) {
                    // The cached branch takes the index from the cached entry rather than from the
                    // loop variable.
                    int serverIndex = serverInfo.index;
                    String user = serverInfo.user;
                    String pw = serverInfo.password;
                    String proxyUser = serverInfo.proxyUser;
                    String proxyPw = serverInfo.proxyPassword;
                    String ssotokenForHyperText = serverInfo.ssotoken;
                    String[] params = new String[]{String.valueOf(serverIndex), user, pw, proxyUser, proxyPw, String.valueOf(true), ssotokenForHyperText};
                    AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), taskHandler, params);
                }
            }
        }
    }
}

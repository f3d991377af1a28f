/*
 * Builds the settings screen where the user picks horizontal or vertical scrolling for the
 * portrait layout, and starts auto-login for repositories that are due. newInstance reads the
 * stored portrait layout and hands the options and a title to the base class. sendFragmentEvent
 * saves the picked layout in AppPreferences before the base class handles it. Each onResume calls
 * execAutoLogin, which walks all configured repositories. onPause resets a static flag that all
 * AbstTaskFragment instances share.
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

public class SelectPortraitLayoutFragment extends AbstSelectPreferenceFragment {

    /**
     * 縦向きレイアウト選択画面Fragment
     * 引数の設定をして返します。
     *
     * @return 構築したFragment
     */
    public static SelectPortraitLayoutFragment newInstance(Context context) {
        SelectPortraitLayoutFragment fragment = new SelectPortraitLayoutFragment();

        // The stored value picks the initially flagged option: a stored 1 flags horizontal only. A
        // value other than 1 or 2 flags neither option.
        int defalutValue = AppPreferences.getPortraitLayout(context);
        String horizontal = context.getString(R.string.scroll_layout_horizontal);
        String vertical = context.getString(R.string.scroll_layout_vertical);

        // 1: 横スクロール, 2: 縦スクロール
        PreferenceContent[] contents = new PreferenceContent[]{
                new PreferenceContent(horizontal, 1, defalutValue == 1),
                new PreferenceContent(vertical, 2, defalutValue == 2)
        };

        // The values 1 and 2 in these options are the numbers that sendFragmentEvent later
        // persists as the portrait layout.
        fragment.setArguments(R.string.app_setting_portrait_layout, contents);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // finishFragmentFlag lives on AbstTaskFragment as a static field, so this reset reaches
        // every task fragment each time this screen pauses.
        AbstTaskFragment.finishFragmentFlag = false;
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        // SharedPreferences更新
        int layoutType = content.getValue();
        // Storing before the super call means the base class handles the event with the new layout
        // already saved.
        AppPreferences.setPortraitLayout(context, layoutType);

        super.sendFragmentEvent(content);
    }

    @Override
    public void onResume() {
        // Auto-login is started again on every resume, after the base class and the menu colour,
        // so repeat visits retry any repository that is still due.
        super.onResume();

        // メニューの色を黒にする
        findViewById(R.id.menu).setBackgroundColor(-16777216);

        // 自動ログイン
        execAutoLogin();
    }

    /**
     * Checks each repository index below the stored count; a count of 0 does nothing. A repository
     * is due when its auto-login time is strictly earlier than now: 2000 ms against a clock of
     * 9000 ms starts a task. Each task gets a fresh AutoLoginTaskHandler bound to this fragment.
     */
    public void execAutoLogin() {
        int repositoryCount = AppPreferences.getRepositoryCount(context);
        for (int index = 0; index < repositoryCount; index++) {
            AutoLoginServerInfo serverInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(index);
            // A null cache entry sends the preference credentials with a sixth parameter of
            // "false". A cached entry sends its own index and credentials, a sixth parameter of
            // "true", and the ssotoken as a seventh.
            if (serverInfo == null) {
                // prefより取得
                long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, index);
                if (autoLoginTime < System.currentTimeMillis()) {
                    String user = RepositoryPreferences.getUser(context, index);
                    String pw = RepositoryPreferences.getPassword(context, index);
                    String proxyUser = RepositoryPreferences.getProxyUser(context, index);
                    String proxyPw = RepositoryPreferences.getProxyPassword(context, index);
                    // The array order is fixed: index, user, password, proxy user, proxy password,
                    // then the source flag.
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
                    String[] params = new String[]{String.valueOf(serverIndex), user, pw, proxyUser, proxyPw, String.valueOf(true), ssotokenForHyperText};
                    AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), taskHandler, params);
                }
            }
        }
    }
}

/*
 * Builds the settings screen where the user picks horizontal or vertical scrolling for the
 * landscape layout, and starts auto-login for repositories that are due. newInstance reads the
 * stored landscape layout and hands two options and a title to the base class through
 * setArguments. When an option is picked, sendFragmentEvent stores its value in AppPreferences and
 * then passes the event on. Each onResume calls execAutoLogin, which checks every configured
 * repository. onPause clears a static flag that every AbstTaskFragment shares.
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

public class SelectLandscapeLayoutFragment extends AbstSelectPreferenceFragment {

    /**
     * initialize SelectLandscapeLayoutFragment
     */
    public static SelectLandscapeLayoutFragment newInstance(Context context) {
        SelectLandscapeLayoutFragment fragment = new SelectLandscapeLayoutFragment();

        // The stored value decides which option starts selected: a stored 2 flags only the
        // vertical option. A value other than 1 or 2 leaves neither option selected.
        int defalutValue = AppPreferences.getLandscapeLayout(context);
        String horizontal = context.getString(R.string.scroll_layout_horizontal);
        String vertical = context.getString(R.string.scroll_layout_vertical);

        // 1: 横スクロール, 2: 縦スクロール
        PreferenceContent[] contents = new PreferenceContent[]{
                new PreferenceContent(horizontal, 1, defalutValue == 1),
                new PreferenceContent(vertical, 2, defalutValue == 2)
        };

        // The title resource and both options go to the base class together; the option values 1
        // and 2 are the numbers sendFragmentEvent later stores.
        fragment.setArguments(R.string.app_setting_landscape_layout, contents);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // finishFragmentFlag is static on AbstTaskFragment, so setting it to false here affects
        // every task fragment, not only this one, each time this screen pauses.
        AbstTaskFragment.finishFragmentFlag = false;
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        // SharedPreferences更新
        int layoutType = content.getValue();
        // Saving happens before the base-class call, so the new layout is already stored when the
        // base class handles the event.
        AppPreferences.setLandscapeLayout(context, layoutType);

        super.sendFragmentEvent(content);
    }

    @Override
    public void onResume() {
        // execAutoLogin runs after the base onResume on every resume, so returning to this screen
        // starts tasks again for any repository whose time is still in the past.
        super.onResume();

        // メニューの色を黒にする
        findViewById(R.id.menu).setBackgroundColor(-16777216);

        // 自動ログイン
        execAutoLogin();
    }

    /**
     * Walks repository indexes from 0 to the stored count minus one; a count of 0 starts nothing.
     * A repository is due when its auto-login time is earlier than the clock: a time of 1000 ms
     * with the clock at 5000 ms starts a task, and a future time skips it. Each task gets its own
     * AutoLoginTaskHandler bound to this fragment.
     */
    public void execAutoLogin() {
        int repositoryCount = AppPreferences.getRepositoryCount(context);
        for (int index = 0; index < repositoryCount; index++) {
            AutoLoginServerInfo serverInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(index);
            // Without a cached entry, the credentials and time come from repository preferences
            // and the sixth parameter is "false". With an entry, the sixth parameter is "true" and
            // a seventh carries the cached ssotoken.
            if (serverInfo == null) {
                // prefより取得
                long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, index);
                if (autoLoginTime < System.currentTimeMillis()) {
                    String user = RepositoryPreferences.getUser(context, index);
                    String pw = RepositoryPreferences.getPassword(context, index);
                    String proxyUser = RepositoryPreferences.getProxyUser(context, index);
                    String proxyPw = RepositoryPreferences.getProxyPassword(context, index);
                    String[] params = new String[]{String.valueOf(index), user, pw, proxyUser, proxyPw, String.valueOf(false)};
                    AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), taskHandler, params);
                }
            } else {
                // メモリより取得
                if (serverInfo.autoLoginTime < System.currentTimeMillis()) {
                    // The index sent to the task comes from the cached entry itself rather than
                    // from the loop counter.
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

package jp.co.velvenia.proself.client.android.fragment.config;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.SelectPreferenceInfoDeletionAdapter;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemFooter;
import jp.co.velvenia.proself.client.android.fragment.base.AbstSelectPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;

/**
 * Shows a two-option picker for the info-deletion setting and checks whichever option matches the
 * stored value. Choosing an option writes it to AppPreferences before the base class forwards the
 * selection, which the manage fragment answers by popping this screen. Like the settings screen,
 * it also starts auto-login tasks on each resume for repositories that are due. Its list adapter
 * puts a footer item after the options.
 */
public class SelectInfoDeletionFragment  extends AbstSelectPreferenceFragment {
    public static SelectInfoDeletionFragment newInstance(Context context) {
        SelectInfoDeletionFragment fragment = new SelectInfoDeletionFragment();
        // Options are in a fixed order, inactive first; a stored value matching neither constant
        // leaves both unchecked.
        PreferenceContent[] contents = new PreferenceContent[2];

        int selectedValue = AppPreferences.getInfoDeletion(context);
        String name0 = context.getString(R.string.unavailable);
        String name1 = context.getString(R.string.available);
        contents[0] = new PreferenceContent(name0, INFO_DELETION_DISACTIVE, selectedValue == INFO_DELETION_DISACTIVE);
        contents[1] = new PreferenceContent(name1, INFO_DELETION_ACTIVE, selectedValue == INFO_DELETION_ACTIVE);
        // The base class receives the title resource together with the options array.
        fragment.setArguments(R.string.app_setting_delete_information, contents);
        return fragment;
    }
    public void onPause(){
        super.onPause();
        // The shared static finishFragmentFlag is reset to false on every pause of this picker.
        AbstTaskFragment.finishFragmentFlag = false;
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        int value = content.getValue();
        // The value is stored before the event goes out, so the settings screen reads the new
        // value when it resumes after the pop.
        AppPreferences.setInfoDeletion(context,value);
        super.sendFragmentEvent(content);
    }

    public void onResume(){
        super.onResume();
        View v = findViewById(R.id.menu);
        v.setBackgroundColor(Color.BLACK);
        // Auto-login runs after the menu background is set, on every resume of the picker.
        execAutoLogin();
    }

    /**
     * Same rule as the settings screen: a task starts only when the auto-login time is before now.
     * It gets six arguments from stored credentials with "false" when there is no in-memory info,
     * or seven with "true" and the SSO token otherwise. Each handler is bound to this fragment.
     */
    public void execAutoLogin(){
        int count = AppPreferences.getRepositoryCount(context);
        for(int i=0; i < count; i++){
            AutoLoginServerInfo autoLoginServerInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);

            if(autoLoginServerInfo == null){ //nullを取得した場合は自動ログインしたことが無い
                //保存済みのAutoLoginTimeを確認
                long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, i);
                if(autoLoginTime < System.currentTimeMillis()) {
                    String[] args = new String[6];
                    args[0] = String.valueOf(i);
                    args[1] = RepositoryPreferences.getUser(context, i);
                    args[2] = RepositoryPreferences.getPassword(context, i);
                    args[3] = RepositoryPreferences.getProxyUser(context, i);
                    args[4] = RepositoryPreferences.getProxyPassword(context, i);
                    args[5] = "false";
                    //Handlerインスタンス作成
                    AutoLoginTaskHandler autoLoginTaskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(),autoLoginTaskHandler, args);
                }
            }else {
                // The first argument takes the index stored in the info object, not the loop
                // counter.
                if (autoLoginServerInfo.autoLoginTime < System.currentTimeMillis()) {
                    String[] args = new String[7];
                    args[0] = String.valueOf(autoLoginServerInfo.index);
                    args[1] = autoLoginServerInfo.user;
                    args[2] = autoLoginServerInfo.password;
                    args[3] = autoLoginServerInfo.proxyUser;
                    args[4] = autoLoginServerInfo.proxyPassword;
                    args[5] = "true";
                    //SSOトークン
                    args[6] = autoLoginServerInfo.ssotoken;

                    //Handlerインスタンス作成
                    AutoLoginTaskHandler autoLoginTaskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), autoLoginTaskHandler, args);
                }
            }
        }
    }
    protected void initAdapter(){
        // Releases the previous adapter before building a new one, so repeated calls do not leave
        // an old adapter attached.
        releaseAdapter();
        adapter = new SelectPreferenceInfoDeletionAdapter(context);
        for(int i = 0; i < contents.length; i++){
            PreferenceContent content = contents[i];
            adapter.addItem(content);
        }
        // The footer is appended after all options, so it always ends the list.
        adapter.addItem(new RepositoryListItemFooter());
        setListAdapter(adapter);
    }

}

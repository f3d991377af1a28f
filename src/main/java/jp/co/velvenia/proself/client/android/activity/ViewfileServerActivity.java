/*
 * Shows one file inside a single fragment container, choosing the viewer fragment from the file's
 * MIME type and extension, and wraps it in the passcode lock cycle of AbstActivity. onCreate
 * collects the login index, credentials and path from the launching intent or saved state.
 * onResume builds the viewer only when the container is empty, and touch dispatch pushes the
 * shared LogoutThread deadline forward. onPause and the startPasscodeInputFragment override use
 * the passcodeFlag field, so the passcode screen is skipped on the first resume and requested
 * after any later pause.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.AudioViewFragment;
import jp.co.velvenia.proself.client.android.fragment.ImageViewFragment;
import jp.co.velvenia.proself.client.android.fragment.MediaViewFragment;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

/**
 * ファイル参照の Activity
 */
public class ViewfileServerActivity extends AbstActivity {

    // ---------------------------------------------------------------------------------------------
    // members/
    // ---------------------------------------------------------------------------------------------

    // ---------------------------- variables/
    /**
     * ログイン情報 index
     */
    private int index = -1;
    /**
     * ユーザID
     */
    private String user = null;
    /**
     * パスワード
     */
    private String password = null;
    /**
     * プロキシーユーザID
     */
    private String proxyUser = null;
    /**
     * プロキシーパスワード
     */
    private String proxyPassword = null;
    /**
     * 表示対象のパス
     */
    private String path = null;
    /**
     * パスコード画面表示フラグ
     */
    private boolean passcodeFlag = false;

    // ---------------------------------------------------------------------------------------------
    // methods/
    // ---------------------------------------------------------------------------------------------

    // ---------------------------- system event methods/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.passcodeFlag = false;
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            // Only the NO_LOCK action carries credentials, and it also reports RESULT_OK to the
            // caller at once. A VIEW intent supplies just the path as its data string, leaving
            // index at -1 and the credentials null.
            if ("jp.co.velvenia.proself.client.android.action.NO_LOCK".equals(action)) {
                setResult(RESULT_OK);
                this.index = i.getIntExtra("index", -1);
                this.user = i.getStringExtra("user");
                this.password = i.getStringExtra("password");
                this.proxyUser = i.getStringExtra("proxy_user");
                this.proxyPassword = i.getStringExtra("proxy_password");
                this.path = i.getStringExtra("path");
            } else if (Intent.ACTION_VIEW.equals(action)) {
                this.path = i.getDataString();
            }
        }

        // A restored path replaces the one from the intent, so a recreated activity reopens the
        // same file.
        if (savedInstanceState != null) {
            this.path = savedInstanceState.getString("path");
        }
       this.passcodeFlag = false;
    }

    @Override
    protected void onResume() {
        // Clearing noLock before super.onResume lets AbstActivity.onResume mark the app as locking
        // on the first resume after a stop.
        setNoLock(false);
        super.onResume();
        synchronized (this) {
            Fragment viewFragment;
            // The viewer is created only when the container is empty, so a resume after a pause,
            // or a recreation where the fragment manager restored the fragment, keeps the existing
            // viewer.
            if((viewFragment = findFragmentById(R.id.fragment_container)) == null){
                // The extension is the text after the last dot, e.g. "/docs/clip.MP4" gives "MP4"
                // and later "mp4". With no dot, lastIndexOf returns -1 and the whole path becomes
                // the extension.
                String extension = this.path.substring(this.path.lastIndexOf(".")+1, this.path.length());
                String mimeType = FileUtils.getMimeType(this.path);
                String fileUrl = path;
                // The loop below rebuilds the path with one leading slash and no trailing slash,
                // because split drops trailing empty strings, e.g. "a/b.mp4" and "/a/b.mp4/" both
                // become "/a/b.mp4". Only the video and audio branches use this rebuilt path; the
                // image and default branches pass path unchanged.
                if(this.path.startsWith("/")){
                    fileUrl = this.path.substring(1, this.path.length());
                }
                String[] fileUrlSplit = fileUrl.split("/");
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < fileUrlSplit.length; i++){
                    sb.append("/");
                    try {
                        sb.append(fileUrlSplit[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                /* 拡張子チェック */
                extension = extension.toLowerCase();
                /* mimeType チェック */
                if(mimeType != null && mimeType.indexOf("video") != -1 && (extension.equals("mp4") || extension.equals("m4v"))){
                    // MediaPlyer Fragment
                    SharedPreferences preferences = getSharedPreferences("login-info", MODE_PRIVATE);
                    String server = preferences.getString("url", "");
                    // Video plays here only when the MIME type contains "video" and the extension
                    // is mp4 or m4v; other video files fall through to the web viewer.
                    viewFragment =
                            MediaViewFragment.newInstance(this.index, this.user, this.password, this.proxyUser, this.proxyPassword,
                                    sb.toString());
                    // The one-argument startFragment passes isAdd true, but the container is empty
                    // here, so the fragment is simply added and no back stack entry is made.
                    startFragment((AbstFragment) viewFragment);
                }
                else
                if(mimeType != null && mimeType.indexOf("audio") != -1 && (extension.equals("mp3") || extension.equals("wav"))){
                    // MediaPlyer Fragment
                    SharedPreferences preferences = getSharedPreferences("login-info", MODE_PRIVATE);
                    String server = preferences.getString("url", "");
                    // Audio plays here only when the MIME type contains "audio" and the extension
                    // is mp3 or wav.
                    viewFragment =
                            AudioViewFragment.newInstance(this.index, this.user, this.password, this.proxyUser, this.proxyPassword,
                                    sb.toString());
                    startFragment((AbstFragment) viewFragment);
                }
                else
                if(mimeType != null && mimeType.indexOf("image") != -1){
                    // Image Fragment
                    viewFragment =
                            WebViewFragment.newInstance(this.index, this.user, this.password, this.proxyUser, this.proxyPassword,
                                    this.path);
                    // Images also go to WebViewFragment with the raw path, so the image and
                    // default branches build the same fragment.
                    startFragment((AbstFragment) viewFragment, false);
                }else{
                    // Web Fragment
                    viewFragment =
                            WebViewFragment.newInstance(this.index, this.user, this.password, this.proxyUser, this.proxyPassword,
                                    this.path);
                    startFragment((AbstFragment) viewFragment, false);
                }
            }
        }
        // ログアウトタイマーまたはみ足の設定
        Fragment viewFragment = this.findFragmentById(R.id.fragment_container);
        // Only a WebViewFragment is stored in the static LogoutThread.fragment field, so the
        // logout timer acts on this viewer; with a media viewer the field keeps whatever value it
        // had.
        if(viewFragment instanceof WebViewFragment){
            LogoutThread.fragment = (AbstFragment) viewFragment;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /*パスコード判定*/
        if(AbstTaskFragment.finishFragmentFlag){
            // AbstActivity.onKeyDown sets AbstTaskFragment.finishFragmentFlag on a back key press.
            // When it is set, this pause is a back navigation, so ScrollActivity is told not to
            // ask for the passcode and the flag is consumed. Any other pause makes ScrollActivity
            // ask for it.
            ScrollActivity.passcodeFlag = false;
            AbstTaskFragment.finishFragmentFlag = false;
        }else{
            ScrollActivity.passcodeFlag = true;
        }
        // After the first pause, startPasscodeInputFragment in this activity shows the passcode
        // screen on the next resume.
        this.passcodeFlag = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is written, under the key that onCreate reads back.
        outState.putString("path", this.path);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment fragment = findFragmentById(R.id.fragment_container);
        // Media and audio viewers resize their video surface for the new configuration; other
        // fragments need nothing here.
        if (fragment instanceof MediaViewFragment) {
            ((MediaViewFragment) fragment).setVideoSizeOnConfigurationChange();
        } else if (fragment instanceof AudioViewFragment) {
            ((AudioViewFragment) fragment).setVideoSizeOnConfigurationChange();
        }
    }

    /**
     * AbstActivity.onResume calls this. While passcodeFlag is false, which is the first resume
     * after onCreate, nothing happens even if a passcode is set, so the file opens without a
     * prompt. Later, the viewer container is hidden before the base class handles the passcode, so
     * file content is not shown behind the passcode screen.
     */
    @Override
    public void startPasscodeInputFragment() {
        // パスコード要否判定
        if(AppPreferences.isPasscodeInputNeeded(this)){
            // パスコード有り
            if(this.passcodeFlag ){
                // パスコード画面未表示
                View view = findViewById(R.id.fragment_container);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
                super.startPasscodeInputFragment();
            }
        }
    }

    @Override
    protected void onInputPasscode() {
        // The base class clears locking and removes the passcode fragment. The viewer container is
        // shown again only when the preferences no longer require a passcode.
        super.onInputPasscode();
        // パスコード要否判定
        if(!AppPreferences.isPasscodeInputNeeded(this)){
            // パスコード無し
            View view = findViewById(R.id.fragment_container);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // ---------------------------- widget event methods/

    /**
     * 戻るボタン処理をオーバーライド
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ---------------------------- ui methods/

    @Override
    public int getLayoutId() {
        // AbstActivity.onCreate inflates this layout, which provides the fragment_container used
        // for the viewer.
        return R.layout.activity_viewfile;
    }

    /*
    * 表示画面操作後画面ロックを延長する
    *
    * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // A touch on a web viewer moves the logout deadline to 30 minutes (1800000 ms) from now.
        // That viewer receives every event except ACTION_DOWN directly, while an ImageViewFragment
        // receives every event. In both cases the event then continues through the normal
        // dispatch.
        Fragment viewFragment = this.findFragmentById(R.id.fragment_container);
        // ログアウトタイマーまたはみ足の設定
        if(viewFragment instanceof WebViewFragment){
            // ログアウトタイマー
            LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
            if(ev.getAction() != MotionEvent.ACTION_DOWN){
                ((WebViewFragment) viewFragment).onTouch(((AbstFragment) viewFragment).getRootView(), ev);
            }
        }else if(viewFragment instanceof ImageViewFragment){
            // み足対応
            ((ImageViewFragment)viewFragment).onTouch(((AbstFragment) viewFragment).getRootView(), ev);
            // ログアウトタイマー
            LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
        }
        return super.dispatchTouchEvent(ev);
    }

}

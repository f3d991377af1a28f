/*
 * Hosts the WebpubPreferenceFragment in one fragment container and applies the same passcode lock
 * cycle as the file viewer activity. onCreate records the login index, user, path and SSO token
 * from the intent, and saved state then overrides them. onResume creates the fragment from the
 * launching intent only when the container is empty and registers it with LogoutThread. Touches
 * extend the shared logout deadline only when a stored logout preference is enabled, and onPause
 * sets passcodeFlag so the passcode screen is requested on resumes after the first.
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
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.server.WebpubPreferenceFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

/**
 * WEBPUB画面のActivity
 */
public class WebpubActivity extends AbstActivity {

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
     *シングルサインオントークン
     */
    private String ssotoken = null;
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
        Intent intent = this.getIntent();
        if(intent != null){
            String action = intent.getAction();
            // Extras are read from any intent whatever its action; a missing extra leaves index at
            // -1 or the string null.
            this.index = intent.getIntExtra("index", -1);
            this.user = intent.getStringExtra("user");
            this.path = intent.getStringExtra("path");
            this.ssotoken = intent.getStringExtra("sso_token");
        }
        // Saved state replaces all four values; keys absent from the bundle give -1 or null.
        if(savedInstanceState != null){
            this.index = savedInstanceState.getInt("index", -1);
            this.user = savedInstanceState.getString("user");
            this.path = savedInstanceState.getString("path");
            this.ssotoken = savedInstanceState.getString("sso_token");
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
            Fragment viewFragment = null;
            // The fragment is built from the launching intent itself, not from the fields above,
            // and only when the container is empty, so a restored fragment is reused.
            if((viewFragment = findFragmentById(R.id.fragment_container)) == null){
                // Webpub Fragment
                viewFragment =
                        WebpubPreferenceFragment.newInstance(getIntent());
                startFragment((AbstFragment) viewFragment, false);
            }
        }
        // ログアウトタイマーの設定
        Fragment viewFragment = this.findFragmentById(R.id.fragment_container);
        // Registering the fragment in the static LogoutThread.fragment field points the logout
        // timer at this screen.
        if(viewFragment instanceof WebpubPreferenceFragment){
            LogoutThread.fragment = (AbstFragment) viewFragment;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /*パスコード判定*/
        if(AbstTaskFragment.finishFragmentFlag){
            // A back key press, flagged by AbstActivity.onKeyDown, is consumed and stops
            // ScrollActivity from asking for the passcode; any other pause makes it ask.
            ScrollActivity.passcodeFlag = false;
            AbstTaskFragment.finishFragmentFlag = false;
        }else{
            ScrollActivity.passcodeFlag = true;
        }
        // From now on, the startPasscodeInputFragment override hides the container and shows the
        // passcode screen on resume.
        this.passcodeFlag = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is written here.
        outState.putString("path", this.path);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void startPasscodeInputFragment() {
        // パスコード要否判定
        if(AppPreferences.isPasscodeInputNeeded(this)){
            // パスコード有り
            if(this.passcodeFlag ){
                // パスコード画面未表示
                View view = findViewById(R.id.fragment_container);
                // The container is hidden before the base class handles the passcode, so the
                // webpub screen is not visible behind it; on the first resume passcodeFlag is
                // false and nothing happens.
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
                super.startPasscodeInputFragment();
            }
        }
    }

    @Override
    protected void onInputPasscode() {
        // The container is shown again only when the preferences no longer require a passcode.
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
        // Uses the same layout as the file viewer activity, which provides fragment_container.
        return R.layout.activity_viewfile;
    }

    /*
     * 表示画面操作後画面ロックを延長する
     *
     * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        SharedPreferences preferences;
        preferences =
                getSharedPreferences("key_logout", MODE_PRIVATE);
        // With key_logout_flag off, which is its default, touches pass straight through and the
        // logout deadline is left alone.
        if(!preferences.getBoolean("key_logout_flag", false)){
            return super.dispatchTouchEvent(ev);
        }
        Fragment viewFragment = this.findFragmentById(R.id.fragment_container);
        // ログアウトタイマーの設定
        if(viewFragment instanceof WebpubPreferenceFragment){
            // Each touch while the webpub fragment is shown moves the shared deadline to 30
            // minutes (1800000 ms) from now.
            LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
        }

        return super.dispatchTouchEvent(ev);
    }

}

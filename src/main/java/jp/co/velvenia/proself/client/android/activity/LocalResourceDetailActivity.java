/*
 * Shows the details of a local file identified by a path. The path is read from the "path" extra
 * and replaced by saved state when one exists. On a resume with an empty container it is handed to
 * a new LocalResourceDetailFragment, which is then registered with LogoutThread. While the logout
 * preference flag is on, each touch extends the logout deadline by 30 minutes. The passcode screen
 * is gated on a prior pause, and onPause sets ScrollActivity's passcode flag unless a task
 * fragment reported finishing.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceDetailFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

/**
 * ローカルファイルの詳細を表示するアクティビティ
 *
 */
public class LocalResourceDetailActivity extends AbstActivity {
    private int index = -1;
    private String user = null;
    private String password = null;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String path = null;

    private boolean passcodeFlag = false;
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null){
			intent.getAction();

			path = intent.getStringExtra("path");
		}
        // A saved path takes precedence over the intent's path.
        if(savedInstanceState !=null){
            path = savedInstanceState.getString("path");
        }

        // Passcode prompts stay off until the first onPause.
        passcodeFlag = false;
	}


    /*
     * Activity#onResume
     *
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
	protected void onResume() {
    	// Every resume resets the no-lock state before the base class resumes.
    	setNoLock(false);
		super.onResume();
		synchronized(this) {
            // The fragment is created only when the container is empty, so a restored fragment is
            // kept.
            if(findFragmentById(R.id.fragment_container) == null) {
                startFragment(LocalResourceDetailFragment.newInstance(path), false);
            }
		}

        AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
        // Only a LocalResourceDetailFragment becomes LogoutThread's target fragment.
        if(fragment instanceof LocalResourceDetailFragment){
        	LogoutThread.fragment = fragment;
        }
	}

    /*
     * Activity#onPause
     *
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	// A finished task fragment clears ScrollActivity's passcode flag and consumes the finish
    	// flag; any other pause makes ScrollActivity ask for the passcode.
    	if(AbstTaskFragment.finishFragmentFlag){
    		ScrollActivity.passcodeFlag = false;
    		AbstTaskFragment.finishFragmentFlag = false;
    	}else{
    		ScrollActivity.passcodeFlag = true;
    	}
        passcodeFlag = true;
    }

    @Override
   protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // The path is the only value kept across recreation.
       outState.putString("path", path);
   }

    @Override
    public void onConfigurationChanged(Configuration newconfig){
        super.onConfigurationChanged(newconfig);
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#startPasscodeInputFragment()
     */
    @Override
    public void startPasscodeInputFragment() {
        // Requires both the preference and a prior pause; the container is hidden behind the
        // passcode screen.
        if(AppPreferences.isPasscodeInputNeeded(this) && passcodeFlag) {
            View view = findViewById(R.id.fragment_container);
            if(view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            super.startPasscodeInputFragment();
        }
    }

    @Override
    protected void onInputPasscode() {
        super.onInputPasscode();
        // The container is shown again only once no passcode input is needed.
        if(!AppPreferences.isPasscodeInputNeeded(this)) {
            View view = findViewById(R.id.fragment_container);
            if(view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

    	SharedPreferences logoutPref = getSharedPreferences("key_logout", Context.MODE_PRIVATE);
			if(!logoutPref.getBoolean("key_logout_flag", false)){
			return super.dispatchTouchEvent(event);
			}

    	AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
    	// Only while the logout flag is on and this fragment is shown does each touch set
    	// logoutTime to now plus 1,800,000 ms.
    	if(fragment instanceof LocalResourceDetailFragment){
    		// 最後のタッチ操作から30分後をログアウト時刻とする
    		LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
    	}
		return super.dispatchTouchEvent(event);
    }

	@Override
	public int getLayoutId() {
		return R.layout.activity_viewfile;
	}
}

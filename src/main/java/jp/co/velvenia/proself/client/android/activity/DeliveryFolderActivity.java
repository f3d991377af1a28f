/*
 * Shows the delivery folder settings through a DeliveryPreferenceFragment built from the launching
 * intent. Each resume registers that fragment with LogoutThread. While the logout preference flag
 * is on and the fragment is shown, each touch pushes the logout deadline 30 minutes ahead. The
 * passcode screen is requested only after the first pause, and onPause also decides, using
 * AbstTaskFragment.finishFragmentFlag, whether ScrollActivity asks for the passcode.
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
import jp.co.velvenia.proself.client.android.fragment.server.DeliveryPreferenceFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

/**
 *
 * 配信フォルダに関するActivity
 *
 */

public class DeliveryFolderActivity extends AbstActivity {
    private int index = -1;
    private String user = null;
    private String password = null;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String path = null;
    private String ssotoken = null;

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

		    // A missing index extra defaults to -1.
		    index = intent.getIntExtra("index", -1);
			user = intent.getStringExtra("user");
			path = intent.getStringExtra("path");
			ssotoken = intent.getStringExtra("sso_token");
		}
        // Saved state replaces the intent values, but the fragment itself is built from
        // getIntent() in onResume, not from these fields.
        if(savedInstanceState !=null){
		    index = savedInstanceState.getInt("index", -1);
		    user = savedInstanceState.getString("user");
            path = savedInstanceState.getString("path");
            ssotoken = savedInstanceState.getString("sso_token");
        }

        // Passcode prompts stay off until onPause sets this flag.
        passcodeFlag = false;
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
	        if(findFragmentById(R.id.fragment_container) == null) {
	            // Passing the original intent hands all of its extras to the fragment; it is
	            // created only when the container is empty.
	            startFragment(DeliveryPreferenceFragment.newInstance(getIntent()), false);
	        }
		}
        AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
        // Only a DeliveryPreferenceFragment becomes LogoutThread's target fragment.
        if(fragment instanceof DeliveryPreferenceFragment){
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
       // Only the path is saved; the other fields are not written to the saved state.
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

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onInputPasscode()
     */
    @Override
    protected void onInputPasscode() {
        super.onInputPasscode();
        // The container is shown again only when no passcode input is needed.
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
    	// Only while the logout flag is on and this fragment is shown does a touch set the
    	// deadline to now plus 1,800,000 ms (30 minutes).
    	if(fragment instanceof DeliveryPreferenceFragment){
    		// 最後のタッチ操作から30分後をログアウト時刻とする
    		LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
		return super.dispatchTouchEvent(event);
    	}
    	return super.dispatchTouchEvent(event);
}

	@Override
	public int getLayoutId() {
		return R.layout.activity_viewfile;
	}
}

/*
 * Shows details of a server repository resource. Path, SSO token, user and index are copied from
 * the launch intent and replaced by saved state when one exists. On resume they are packed into a
 * Bundle for a new RepositoryResourceDetailFragment when the container is empty. The fragment is
 * registered with LogoutThread, and while the logout preference flag is on, each touch extends
 * logoutTime by 30 minutes. The passcode screen is gated on a prior pause: passcodeFlag starts
 * false and only onPause sets it.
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
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceDetailFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

public class GetRepositoryResourceDetailActivity  extends AbstActivity {
    private int index = -1;
    private String user = null;
    private String password = null;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String path = null;
    protected String ssotoken = null;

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

			// A missing index extra defaults to -1; missing strings read as null.
			path = intent.getStringExtra("path");
            ssotoken = intent.getStringExtra("sso_token");
            user = intent.getStringExtra("user");
		    index = intent.getIntExtra("index", -1);
		}
        // When saved state is present, it replaces all four values.
        if(savedInstanceState !=null){
            path = savedInstanceState.getString("path");
            ssotoken = savedInstanceState.getString("sso_token");
            user = savedInstanceState.getString("user");
		    index = savedInstanceState.getInt("index", -1);
        }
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
    	setNoLock(false);
		super.onResume();
		synchronized(this) {
            if(findFragmentById(R.id.fragment_container) == null) {
                // The Bundle uses the same key names as the intent extras, and it is built only
                // when the container is empty, so a restored fragment keeps its own arguments.
                Bundle b = new Bundle();
                b.putString("path",path);
                b.putString("sso_token", ssotoken);
                b.putString("user", user);
		        b.putInt("index", index);
                startFragment(RepositoryResourceDetailFragment.newInstance(b), false);
            }
		}
        AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
        // Only a RepositoryResourceDetailFragment becomes LogoutThread's target fragment.
        if(fragment instanceof RepositoryResourceDetailFragment){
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
    	// flag; otherwise ScrollActivity will ask for the passcode.
    	if(AbstTaskFragment.finishFragmentFlag){
    		ScrollActivity.passcodeFlag = false;
    		AbstTaskFragment.finishFragmentFlag = false;
    	}else{
    		ScrollActivity.passcodeFlag = true;
    	}
        // From this pause on, this activity's own passcode check is enabled.
        passcodeFlag = true;
    }

    @Override
   protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // Only the path is written to the saved state.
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
        // Both the preference and a prior pause are required; the container is hidden while the
        // passcode screen is up.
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
        // The container reappears only when the preference reports that no passcode input is
        // needed.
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
    	// With the logout flag on and this fragment shown, a touch at time t sets the deadline to
    	// t + 1800000 ms.
    	if(fragment instanceof RepositoryResourceDetailFragment){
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

/*
 * Hosts the app settings screen by placing an AppPreferenceManageFragment in the fragment
 * container. It registers that fragment's nested AppPreferenceFragment with LogoutThread and,
 * while the logout preference flag is on, pushes LogoutThread.logoutTime forward on each touch. A
 * local ALL_FINISH broadcast closes the screen, and a time-logout result from a child activity is
 * passed up to the caller before finishing. The passcode screen can only appear after the activity
 * has paused once, because passcodeFlag starts false in onCreate and only onPause sets it.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.config.AppPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.config.AppPreferenceManageFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.util.consts.CustomizeConstants;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

/**
 *
 * 各種設定キーに関するActivity
 *
 */
public class AppConfigActivity extends AbstActivity implements View.OnClickListener {
	/**
	 * Stays false until the first onPause; startPasscodeInputFragment requires it, so the passcode
	 * screen is not shown on the initial launch, only after the activity has been paused.
	 */
	private boolean passcodeFlag = false;
	/**
	 * Kept in a field so that both onReceive and onDestroy can unregister the same receiver
	 * instance.
	 */
	BroadcastReceiver mReceiver;

	/**
	 * Set by startTourActivity and consumed by the next onResume, which sets the resume flag only
	 * for that pass through super.onResume.
	 */
	protected boolean viewTour  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null){
        	String action = intent.getAction();
        	// A NO_LOCK launch sets the no-lock state here, but every onResume resets it to false
        	// before the base class resumes.
        	if("jp.co.velvenia.proself.client.android.action.NO_LOCK".equals(action)){
        		setNoLock(true);
        	}
        }

        // Set up front so that a normal finish reports RESULT_APP_CONFIG; onActivityResult
        // replaces it with the time-logout result when needed.
        setResult( RESULT_APP_CONFIG );

         //ぱすコードをかけるかかけないかのフラグ
        passcodeFlag = false;

        //全画面終了Broadcastreceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velvenia.proself.client.android.action.ALL_FINISH");
        mReceiver = new BroadcastReceiver(){

			// The receiver unregisters itself before finishing; onDestroy unregisters it again
			// whenever mReceiver is non-null.
			@Override
			public void onReceive(Context context, Intent intent) {
				// Brodcastを解除する
		        LocalBroadcastManager.getInstance(AppConfigActivity.this).unregisterReceiver(mReceiver);

		        finish();
			}
        	};

        //Broadcastを登録する
        LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
    	setNoLock(false);
    	if(viewTour){
    		setResumeFlg(true);
    		viewTour = false;
    	}
        super.onResume();

        // The management fragment is created only when the container is empty, so a fragment the
        // system restored after recreation is reused rather than stacked.
        if(findFragmentById(R.id.fragment_container) == null) {
            startFragment(AppPreferenceManageFragment.newInstance(), false);
        }

        // Cleared after the base resume whether or not viewTour was set, so the flag is true only
        // during the super.onResume that follows a return from the tour.
        setResumeFlg(false);
        AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
        if(fragment instanceof AppPreferenceManageFragment){
            // The management fragment hosts its own child in a container with the same id; only an
            // AppPreferenceFragment child becomes LogoutThread's target.
            AbstFragment fragmentPre = (AbstFragment)fragment.findFragmentById(R.id.fragment_container);
        	if(fragmentPre instanceof AppPreferenceFragment){
        		LogoutThread.fragment = fragmentPre;
        	}
        }
    }

    /*
     * Activity#onStop
     *
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected  void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Brodcastを解除する
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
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
    	// If a task fragment reported finishing, the ScrollActivity passcode flag is cleared and
    	// the finish flag is consumed; otherwise ScrollActivity is told to ask for the passcode.
    	if(AbstTaskFragment.finishFragmentFlag){
    		ScrollActivity.passcodeFlag = false;
    		AbstTaskFragment.finishFragmentFlag = false;
    	}else{
    		ScrollActivity.passcodeFlag = true;
    	}
        passcodeFlag = true;
    }

    /*
   * (非 Javadoc)
   * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
   */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

    	// For the back key while the management fragment is shown, each static passcode flag that
    	// is set is cleared and pops one back-stack entry, so with both set two entries are
    	// popped; the key still goes to the base class.
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:
        	AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
	    	if(fragment instanceof AppPreferenceManageFragment){
		    	AppPreferenceManageFragment fragmentManage = (AppPreferenceManageFragment) fragment;
                 if(AppPreferenceManageFragment.firstPasscodeFlag){
                     AppPreferenceManageFragment.firstPasscodeFlag = false;
                     fragmentManage.popBackStack();
                 }

                 if(AppPreferenceManageFragment.mismatchPasscodeFlag){
                     AppPreferenceManageFragment.mismatchPasscodeFlag = false;
                     fragmentManage.popBackStack();
                 }
	    	}

    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig){
        super.onConfigurationChanged(newconfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The settings action is hidden on this screen after the base class has built the menu.
        setMenuItemVisible(R.id.action_settings, false);
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_app_setting;
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#startPasscodeInputFragment()
     */
    @Override
    public void startPasscodeInputFragment() {
        // Both the preference and a prior pause are required; the container is hidden so the
        // settings are not visible behind the passcode screen.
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
        // The container is shown again only once the preference reports that no passcode input is
        // needed.
        if(!AppPreferences.isPasscodeInputNeeded(this)) {
            View view = findViewById(R.id.fragment_container);
            if(view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
	public void onClick(View v) {
		startTourActivity();
	}

    /**
     * Starts the tour with the NO_LOCK action and marks viewTour so that the resume after the tour
     * sets the resume flag.
     */
    public void startTourActivity(){
		viewTour = true;
		Intent intent = new Intent( getApplicationContext(), TourActivity.class);
		intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
		startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }



	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The time-logout result is copied into this activity's result before finishing, so the
		// caller also sees the logout.
		if(resultCode == CustomizeConstants.RESULT_TIME_LOGOUT){
			setResult(CustomizeConstants.RESULT_TIME_LOGOUT);
			finish();
		}

	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

    	// When key_logout_flag is false or absent, touches pass straight through. Otherwise, while
    	// the management fragment is shown, each touch sets logoutTime to now plus 1,800,000 ms;
    	// for example, a touch at time t gives t + 1800000.
    	SharedPreferences logoutPref = getSharedPreferences("key_logout", Context.MODE_PRIVATE);
			if(!logoutPref.getBoolean("key_logout_flag", false)){
			return super.dispatchTouchEvent(event);
			}

    	AbstFragment fragment = (AbstFragment)findFragmentById(R.id.fragment_container);
    	if(!(fragment instanceof AppPreferenceManageFragment)){
			return super.dispatchTouchEvent(event);
    	}
		AbstFragment fragment01 = (AbstFragment) fragment.findFragmentById(R.id.fragment_container);
		// 最後のタッチ操作から30分後をログアウト時刻とする
		LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
    	return super.dispatchTouchEvent(event);
}
}

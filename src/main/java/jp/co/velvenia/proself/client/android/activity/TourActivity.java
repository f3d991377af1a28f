/*
 * Hosts the app tour inside TourManageFragment and keeps passcode, logout and system bar state in
 * step with it. onResume adds the manage fragment once and, when its inner fragment is a
 * TourFragment, hands that fragment to LogoutThread. Touches push the logout time forward while
 * the logout preference is set. onPause decides whether ScrollActivity asks for a passcode and
 * stores whether a system bar exists. The local passcodeFlag stays false until the first pause, so
 * the passcode screen appears only after the activity has been paused.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.tour.TourFragment;
import jp.co.velvenia.proself.client.android.fragment.tour.TourManageFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

public class TourActivity extends AbstActivity{

	private boolean passcodeFlag = false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Intent intent= getIntent();
		if ( intent != null ) {
			String action = intent.getAction();
            if ( "jp.co.velvenia.proself.client.android.action.NO_LOCK".equals(action) ) {
                setNoLock( true );
            }
        }
		setResult( RESULT_OK );
		passcodeFlag = false;
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // The fragment is added only when the container is empty, so a later resume keeps the page
        // already shown.
        if ( findFragmentById( R.id.fragment_container ) == null ) {
        	startFragment( TourManageFragment.newInstance(), false );
        }
		AbstFragment fragment = (AbstFragment)findFragmentById( R.id.fragment_container );
		// The tour page sits one level down, inside the manage fragment's own container.
		if ( fragment instanceof AbstManageFragment )
		{
			fragment = (AbstFragment)fragment.findFragmentById( R.id.fragment_container );
			if ( fragment instanceof TourFragment )
			{
				LogoutThread.fragment = fragment;
			}
		}
    }

    /**
	 * 表示領域の高さとディスプレイの高さを比較し、システムバーの有無をプリファレンスに保存する。
	 */
	public void checkSystembar()
	{
		// Called from onPause, after the container has been laid out. Example: a display height of
		// 1920 and a container height of 1920 give 0 and store true, while a container of 1776
		// gives 144 and stores false.
		Display display = getWindowManager().getDefaultDisplay();

		Point display_size  = new Point();
		display.getSize( display_size );

		FrameLayout baseLayout = (FrameLayout)findViewById( R.id.fragment_container );

		int frame_height = baseLayout.getHeight();
		int toolBar_height = display_size.y - frame_height;
		SharedPreferences pref = this.getSharedPreferences( "shared_preference_name", MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();
		if( toolBar_height == 0 )
		{
			editor.putBoolean( "exists_system_bar", true );
		}
		else
		{
			editor.putBoolean( "exists_system_bar", false );
		}
		editor.commit();
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();
		// Consumes finishFragmentFlag: when it is set, ScrollActivity skips its passcode and the
		// flag is reset; any other pause makes ScrollActivity ask.
		if( AbstTaskFragment.finishFragmentFlag == true )
		{
			ScrollActivity.passcodeFlag = false;
			AbstTaskFragment.finishFragmentFlag = false;
		}
		else
		{
			ScrollActivity.passcodeFlag = true;
		}
		passcodeFlag = true;
		checkSystembar();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged( newConfig );
	}

	public boolean dispatchKeyEvent( KeyEvent event )
	{
		return super.dispatchKeyEvent( event );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean ret = super.onCreateOptionsMenu(menu);
		setMenuItemVisible( R.id.action_settings, false );
		return ret;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_tour;
	}

	public void startPasscodeInputFragment()
	{
		// Does nothing before the first pause; otherwise it makes the container invisible but
		// keeps its layout space before the base class shows the passcode screen.
		if ( AppPreferences.isPasscodeInputNeeded( this ) && ( passcodeFlag == true ) )
		{
			//パスコード入力画面を表示する前に画面を非表示にする。
			View v = findViewById( R.id.fragment_container );
			if ( v != null )
				v.setVisibility( View.INVISIBLE );
			super.startPasscodeInputFragment();
		}
	}

	protected void onInputPasscode()
	{
		super.onInputPasscode();
		// Shows the tour again once no passcode input is needed.
		if ( !AppPreferences.isPasscodeInputNeeded(this) )
		{
			View v = findViewById( R.id.fragment_container );
			if ( v != null )
				v.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaving with back records the tour as viewed, with value 1, before the activity closes.
		AppPreferences.setTourViewed( getApplicationContext() , 1 );
		super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		SharedPreferences pref1 = getSharedPreferences( "key_logout", MODE_PRIVATE );
		boolean logoutFlag = pref1.getBoolean( "key_logout_flag", false);
		// The deadline moves only while key_logout_flag is true and a TourFragment is showing; the
		// event is always passed on.
		if( logoutFlag )
		{
			AbstFragment fragment = (AbstFragment)findFragmentById( R.id.fragment_container );
			if ( fragment instanceof AbstManageFragment )
			{
				fragment = (AbstFragment)fragment.findFragmentById(R.id.fragment_container);
				if ( fragment instanceof TourFragment )
				{
					LogoutThread.logoutTime = System.currentTimeMillis() + 1800000;	//30分
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}

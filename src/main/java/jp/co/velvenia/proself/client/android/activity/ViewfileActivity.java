/*
 * Shows a local file in a fragment chosen from its extension and MIME type. The path comes from
 * the extras of a NO_LOCK intent or from the data of a VIEW intent. After recreation, a path saved
 * in onSaveInstanceState replaces both. onResume builds the viewer once, onConfigurationChanged
 * resizes the media viewers, and every touch pushes the logout time forward before the viewer
 * receives it.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
 * <p>
 * ファイルを表示するActivity。
 *
 */
public class ViewfileActivity extends AbstActivity
{

	private int index = -1;
	private String user = null;
	private String password = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	private String path = null;
	private boolean passcodeFlag = false;

	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent intent= getIntent();
		if ( intent != null ) {
			String action = intent.getAction();
			if ( "jp.co.velvenia.proself.client.android.action.NO_LOCK".equals(action) ) {
				// Only the NO_LOCK action sets RESULT_OK and reads the index, credential and path
				// extras.
				setResult( RESULT_OK );
				index = intent.getIntExtra( "index", -1 );
				user = intent.getStringExtra( "user" );
				password = intent.getStringExtra( "password" );
				proxyUser = intent.getStringExtra("proxy_user");
				proxyPassword = intent.getStringExtra("proxy_password");
				path = intent.getStringExtra( "path" );
			} else if ( "android.intent.action.VIEW".equals(action) ) {
				// A VIEW intent with no data leaves path null.
				path = intent.getData() != null ? intent.getData().getPath() : null;
			}
		}
		if ( savedInstanceState != null ) {
			// After recreation the saved path replaces the one from the intent.
			path = savedInstanceState.getString( "path" );
		}

		// Stays false until the first pause, so startPasscodeInputFragment shows nothing on first
		// launch.
		passcodeFlag = false;
	}


	protected void onResume() {
		setNoLock( false );
		super.onResume();
		synchronized ( this )
		{
				// A fragment already in the container, for example after a pause, is kept and not
				// rebuilt.
				if ( findFragmentById( R.id.fragment_container ) == null )
				{
					// The extension is the text after the last dot; a path with no dot, such as
					// /data/readme, yields the whole path and so falls through to the web viewer.
					String ext = path.substring( path.lastIndexOf( "." ) + 1, path.length() );
					String mimeType = FileUtils.getMimeType( path );
					ext = ext.toLowerCase();

					// Only mp4 and m4v video and mp3 and wav audio get media players; anything
					// else, images included, opens in WebViewFragment without a back stack entry.
					// Example: clip.MOV with a video MIME type gives ext mov and opens in the web
					// viewer.
					if ( mimeType != null && mimeType.indexOf( "video" ) != -1 &&
							( ext.equals( "mp4" ) || ext.equals( "m4v" ) ) )
					{
						startFragment( MediaViewFragment.newInstance( "file://" + path ) );
					}
					else if ( mimeType != null && mimeType.indexOf( "audio" ) != -1 &&
							( ext.equals( "mp3" ) || ext.equals( "wav" ) ) )
					{
						startFragment( AudioViewFragment.newInstance( "file://" + path ) );
					}
					else if ( mimeType != null && mimeType.indexOf( "image" ) != -1 )
					{
						startFragment( WebViewFragment.newInstance( "file://" + path ), false );
					}
					else
					{
						startFragment( WebViewFragment.newInstance( "file://" + path ), false );
					}
				}
		}
		AbstFragment fragment = (AbstFragment)findFragmentById( R.id.fragment_container );
		// Only the web viewer is handed to LogoutThread.
		if ( fragment instanceof WebViewFragment )
		{
			LogoutThread.fragment = fragment;
		}

	}

	@Override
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
	}

	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saved so that onCreate can restore the same file after recreation.
		outState.putString( "path", path );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		AbstFragment fragment = (AbstFragment) findFragmentById( R.id.fragment_container );
		// Media viewers recompute their size for the new configuration; other fragments are left
		// as they are.
		if ( fragment instanceof MediaViewFragment )
		{
			MediaViewFragment mediaViewFragment = (MediaViewFragment) fragment;
			mediaViewFragment.setVideoSizeOnConfigurationChange();
		}
		else if ( fragment instanceof AudioViewFragment )
		{
			AudioViewFragment audioViewFragment = ( AudioViewFragment )fragment;
			audioViewFragment.setVideoSizeOnConfigurationChange();
		}
	}

	public int getLayoutId()
	{
		return R.layout.activity_viewfile;
	}

	public void startPasscodeInputFragment()
	{
		// The passcode screen appears only after a pause; the container is made invisible first so
		// the file is not visible behind it.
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
		// Shows the viewer again once no passcode input is needed.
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
		super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		AbstFragment fragment = (AbstFragment) findFragmentById( R.id.fragment_container );
		// Every touch resets the logout deadline, whatever the fragment. Web and image viewers
		// then get the event through their own onTouch before normal dispatch.
		LogoutThread.logoutTime = System.currentTimeMillis() + 1800000;	//30分
		if( fragment instanceof WebViewFragment )
		{
			( (WebViewFragment) fragment ).onTouch( fragment.getRootView() , ev );
		}
		else if( fragment instanceof ImageViewFragment )
		{
			( (ImageViewFragment) fragment ).onTouch( fragment.getRootView() , ev );
		}
		return super.dispatchTouchEvent(ev);
	}

}

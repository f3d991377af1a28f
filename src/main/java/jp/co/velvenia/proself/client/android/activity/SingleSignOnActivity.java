/*
 * Signs in through a server login page shown in a WebView, but takes the SAML response out of the
 * page's form through a JavaScript bridge and posts it with its own HTTP client instead of letting
 * the page submit it. onCreate cuts the passed URL down to its server root and loads the login
 * page. onResume configures the WebView and installs CustomWebViewClient, whose request hook
 * triggers viewSource. viewSource reads the user id and token from the XML reply and hands them
 * back as the activity result, and every failure path sets the SSO failure result instead. A local
 * broadcast can close the activity from elsewhere.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.NameValuePair;
import com.belladati.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import com.belladati.httpclientandroidlib.client.methods.HttpPost;
import com.belladati.httpclientandroidlib.conn.scheme.Scheme;
import com.belladati.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import com.belladati.httpclientandroidlib.impl.client.DefaultHttpClient;
import com.belladati.httpclientandroidlib.message.BasicNameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

import org.w3c.dom.Element;

/**
 * <p>
 * SSOログイン画面Activityクラス。
 *
 */
public class SingleSignOnActivity extends AbstActivity
{
	/**
	 * Path segment added to the server root for both the login page and the SAML post.
	 */
	public static final String CONTEXT_PATH = "kfs";
	protected WebView ssoView;
	protected FragmentMenu menu;
	protected String ssoid = null;	// ユーザID
	protected String ssotoken = null;	// アクセストークン
	/**
	 * Server URL from the launching intent, replaced in onCreate by its root; viewSource builds
	 * the cookie lookup URL and the post URL from it.
	 */
	protected String url = null;
	/**
	 * Server index from the intent, -1 if absent, returned unchanged in the result bundle.
	 */
	protected int index;
	DefaultHttpClient httpClient = null;
	HttpPost post = null;
	HttpEntity entity = null;
	BroadcastReceiver mReceiver;
	/**
	 * Shared static that is cleared in onCreate and set in onPause, so startPasscodeInputFragment
	 * asks for a passcode only after a pause, unless deepSSOLoginFlag is set.
	 */
	static public boolean passcodeFlag = false;
	protected ProgressBar progressBar;
	/**
	 * Set by the request hook on a WebView background thread and cleared by the UI-thread
	 * runnable; the hook spins on it until the bridge call has been issued.
	 */
	protected boolean wait = false;
	/**
	 * Set by onReceivedError and checked in onPageFinished, which then closes the activity with
	 * the failure result.
	 */
	private boolean isFailure = false;
	
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Intent intent = getIntent();
		if ( intent != null )
		{
			String action = intent.getAction();
			// Default result, kept when the activity closes without a login outcome, for example
			// through the back item.
			setResult( RESULT_OK );
			index = intent.getIntExtra( "index", -1 );
			url = intent.getStringExtra( "url" );

			if ( "jp.co.velvenia.proself.client.android.action.NO_LOCK".equals( action ) )
			{
				setNoLock( true );
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction( "jp.co.velvenia.proself.client.android.action.ALL_FINISH" );

		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent)
			{
				LocalBroadcastManager.getInstance( SingleSignOnActivity.this ).unregisterReceiver( mReceiver );
				finish();
			}
		};
		// Any ALL_FINISH broadcast closes this screen; the receiver is also unregistered in
		// onDestroy in case no broadcast arrives.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver( mReceiver,filter );

		url = getServerRootUrl( url );
		passcodeFlag = false;
		initFragmentMenu();
		ssoView = (WebView)findViewById( R.id.sso_view );
		// This first page ends in &loginplace=client, so shouldInterceptRequest lets it through
		// and intercepts only the later request that ends in =init&sso=true.
		ssoView.loadUrl( url + "/" + CONTEXT_PATH + "/login/login.go?ad=init&sso=true&loginplace=client" );
	}

	public void onPause()
	{
		super.onPause();
		ScrollActivity.passcodeFlag = false;
		passcodeFlag = true;
	}

	@Override
	public void onDestroy()
	{
		// Brodcastを解除する
		if(mReceiver != null){
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		}
		super.onDestroy();
		CookieManager cookieManager = CookieManager.getInstance();
		// Session cookies are dropped so that the next launch starts the exchange without the
		// earlier web session.
		cookieManager.removeSessionCookie();
	}
	
	private String getServerRootUrl( String url )
	{
		int count = 0;
		int pathIndex = 0;
		String subUrl = url;
		if( url.lastIndexOf( "/" ) != -1 )
		{
			int subStringCount = url.lastIndexOf( "/" ) - url.substring( 0 , url.lastIndexOf( "/" ) ).lastIndexOf( "/" );
			if( subStringCount != 1 )
			{
				count = 1;
			}
			// The loop ends only at two adjacent slashes, so the URL is expected to contain a
			// scheme separator such as //.
			while ( count != 0 )
			{
				int sub = subUrl.lastIndexOf( "/" );
				subUrl = subUrl.substring( 0 , subUrl.lastIndexOf( "/" ) );
				int subStringCountSub = sub - subUrl.lastIndexOf( "/" );
				if( subStringCountSub == 1 )
				{
					break;
				}
				pathIndex = sub;
			}
		}
		else
		{
			count = 0;
		}
		if( count != 0 )
		{
			url = url.substring( 0 , pathIndex );
			return url;
		}
		else
		{
			return url;
		}

	}

	/**
	 * Called from onResume, so the settings, the Bridge interface used by viewSource and both web
	 * clients are applied again on every resume.
	 */
	private void initViews()
	{
		ssoView.getSettings().setLoadWithOverviewMode( true );
		ssoView.getSettings().setUseWideViewPort( true );
		ssoView.getSettings().setBuiltInZoomControls( true );
		ssoView.getSettings().setDisplayZoomControls( false );
		ssoView.getSettings().setJavaScriptEnabled(true);

		ssoView.addJavascriptInterface(this, "Bridge");
		ssoView.setWebViewClient( new CustomWebViewClient() );
		ssoView.setWebChromeClient(new WebChromeClient());
	}

	@Override
	public boolean onFragmentMenuItemSelected( FragmentMenu menu, View view )
	{
		boolean ret = false;

		if ( view.getId() == R.id.action_back )
		{
			ret = true;
			finish();
		}
		// Items other than back go to the base class.
		return ret == false ? super.onFragmentMenuItemSelected( menu, view ) : ret;
	}

	/**
	 * Looks up the menu view only once, then shows only the back item with an empty title.
	 */
	public void initFragmentMenu()
	{
		if ( menu == null )
		{
			View _menu = findViewById( R.id.menu );
			if ( _menu != null )
			{
				if ( _menu instanceof FragmentMenu )
				{
					menu = (FragmentMenu)_menu;
					menu.init();
					menu.setListener( this );
				}
			}
		}
		if ( menu != null )
			menu.hideAllMenuItem();
		setMenuItem( R.id.action_back, true );

		setFragmentMenuTitle( "" );
	}

	public void setMenuItem( int menuItemId, Boolean isDispMenuTitle )
	{
		if ( menu != null )
			menu.setMenuItem( menuItemId, isDispMenuTitle, true, R.string.back, -1 );
	}

	public void setFragmentMenuTitle( String title )
	{
		if ( menu != null )
			menu.setTitle( title );
	}

	class CustomWebViewClient extends WebViewClient {
		/**
		 * Returning false lets the WebView follow every navigation itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String loadedUrl) {

			boolean overrideFlag = false;

			return overrideFlag;
		}

		/**
		 * Runs on a WebView background thread, not the UI thread.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String loadedUrl) {
			//SAMLレスポンスの送信はWebViewで読み込まず、フォームの値をBridge経由で受け取る。

			if( loadedUrl.endsWith( "=init&sso=true" ) )
			{
				// The JavaScript call must run on the UI thread, so it is posted there and this
				// thread polls every 10 ms until the runnable has issued it.
				wait = true;
				runOnUiThread( new Runnable() {
					public void run()
					{
						progressBar.setVisibility( View.VISIBLE );
						// Reads the SAMLResponse field of the first form and passes its value to
						// viewSource under the Bridge name.
						view.loadUrl( "javascript:window.Bridge.viewSource(document.forms[0].SAMLResponse.value);" );
						wait = false;
					}
				} );

				while( wait == true )
				{
					try
					{
						Thread.sleep( 10 );
					}
					catch ( InterruptedException e )
					{
						e.printStackTrace();
					}
				}
				// An empty response replaces the form post, so the WebView never sends that post
				// itself; returning null for other URLs lets them load normally.
				return new WebResourceResponse( null, null,  null );
			}
			else
			{
				return null;
			}
		};

		@Override
		public void onReceivedError(WebView view , int errorCode, String description, String failingUrl)
		{
			// Only error code -2 marks the load as failed; other errors leave isFailure unchanged.
			if( errorCode == -2 )
			{
				isFailure = true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if( isFailure == true )
			{
				AppPreferences.setFirstBootLocalPath( SingleSignOnActivity.this , null );
				ProselfApp.deepSSOLoginFlag = false;
				setResult( RESULT_SSO_LOGIN_FAILED );
				finish();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			System.out.println( url );
			// Hides the progress bar from the SAML hand-off again whenever the first login page
			// starts loading.
			if( url.endsWith( "=init&sso=true&loginplace=client" ) )
			{
				runOnUiThread( new Runnable() {
					public void run()
					{
						progressBar.setVisibility( View.GONE );
					}
				} );
			}
		}

		/**
		 * Asks the user about each SSL error: OK calls proceed, while Cancel or releasing the back
		 * key cancels the load and closes the activity.
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		    Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder( SingleSignOnActivity.this );
			builder.setMessage( res.getString( R.string.ssl_certificate_for_the_server_is_valid_may_i_connect_the_server ) );
			builder.setPositiveButton( res.getString( R.string.ok ), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton( res.getString( R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					finish();
				}
			});
			builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ( (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
						handler.cancel();
						dialog.dismiss();
						finish();
						return true;
					} else {
						return false;
					}
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Called from page JavaScript on a bridge thread with the SAMLResponse value, not with page
	 * HTML. Posts that value as a UTF-8 form to the login URL with the WebView's cookies and
	 * device headers, then reads ssotoken and ssoid from the XML reply.
	 */
	@JavascriptInterface
	public void viewSource(String html)
	{
		try
		{
			CookieManager cookieManager = CookieManager.getInstance();
			// The cookie string is split on semicolons and each piece becomes its own Cookie
			// header; later pieces keep their leading space, so "a=1; b=2" gives "a=1" and " b=2".
			String cookies[] = cookieManager.getCookie( url + "/" + CONTEXT_PATH ).split( ";" );

			httpClient = new DefaultHttpClient();
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			Scheme sch = new Scheme("https", sslSocketFactory, 443);
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			post = new HttpPost( url + "/" + CONTEXT_PATH + "/login/login.go?AD=init&sso=true");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair( "SAMLResponse" , html );
			params.add( nameValuePair );
			post.setEntity( new UrlEncodedFormEntity(params,"UTF-8") );
			post.addHeader( "X-NG-Original-UserAgent", "KFS-Client-for-Android/" + ProselfApp.getVersionName() );
			post.addHeader( "X-NG-Device-ID", AppPreferences.getDeviceId(this) );
			post.addHeader( "X-NG-Device-Config","" );
			for ( String _cookie : cookies )
			{
				post.addHeader( "Cookie", _cookie );
			}
			HttpResponse resp = httpClient.execute(post);
			entity = resp.getEntity();
			// If the reply has no body, no result is set here and the activity stays open.
			if ( entity != null )
			{
				InputStream inputStream = entity.getContent();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// 外部エンティティを読み込まない
				try
				{
					dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				}
				catch ( ParserConfigurationException e )
				{
					// 未対応のパーサではそのまま使用する
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Element root = db.parse( inputStream ).getDocumentElement();
				// Only the first element of each name is read; a missing element leaves the field
				// as it was.
				if( root.getElementsByTagName( "ssotoken" ).item( 0 ) != null )
				{
					ssotoken = root.getElementsByTagName( "ssotoken" ).item( 0 ).getTextContent();
				}
				if( root.getElementsByTagName( "ssoid" ).item( 0 ) != null )
				{
					ssoid = root.getElementsByTagName( "ssoid" ).item( 0 ).getTextContent();
				}
				Header[] headers = resp.getAllHeaders();
				boolean wipeFlag = false;
				// The X-NG-Device-Config reply header holds comma-separated codes, and only a code
				// of exactly w sets the wipe flag: "a,w" sets it and "a, w" does not.
				for ( int i = 0; i < headers.length; i++ )
				{
					if( headers[i].getName().equals( "X-NG-Device-Config" ) )
					{
						String[] hData = headers[i].getValue().split( "," );
						for ( int j = 0; j < hData.length; j++ )
						{
							if( hData[j].equals( "w" ) )
							{
								wipeFlag = true;
							}
						}
					}
				}
				// Without the wipe flag, an id with no token throws into the failure path. A reply
				// with neither element still returns RESULT_SSO_LOGIN, with null user and token.
				if( wipeFlag == false )
				{
					if ( ssotoken == null && ssoid != null )
					{
						throw new Exception( );
					}
				}
				Intent retIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt( "index" , index );
				bundle.putString( "user" , ssoid );
				bundle.putString( "sso_token" , ssotoken );
				bundle.putBoolean( "sso_remote_wipe_flag" , wipeFlag );
				retIntent.putExtras( bundle );
				setResult( RESULT_SSO_LOGIN , retIntent );

				ProselfApp.SSOLoginFlag = true;
				finish();
			}
		}
		catch ( Exception e )
		{
			// Any exception, including the one thrown for a missing token, clears deepSSOLoginFlag
			// and closes the activity with RESULT_SSO_LOGIN_FAILED.
			e.printStackTrace();
			AppPreferences.setFirstBootLocalPath( SingleSignOnActivity.this , null );
			ProselfApp.deepSSOLoginFlag = false;
			setResult( RESULT_SSO_LOGIN_FAILED );
			finish();
		}
		finally
		{
			if ( httpClient != null )
			{
				// The client is created on each call, so its connections are released whether the
				// post succeeded or failed.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Passing 0 for both animations closes the screen with no transition.
		overridePendingTransition( 0, 0 );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		findViewById( R.id.menu ).setBackgroundColor( Color.BLACK );
		// The WebView callbacks use this progress bar, and it is assigned only here.
		progressBar = (ProgressBar)this.findViewById( R.id.sso_progressbar );
		initViews();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_sso;
	}

	/**
	 * Asks for the passcode only when one is required, the activity has been paused before or
	 * deepSSOLoginFlag is set, and no-lock mode is off. The SSO frame is hidden first. In every
	 * other case consumeNoLock is called instead.
	 */
	public void startPasscodeInputFragment()
	{
		if ( AppPreferences.isPasscodeInputNeeded( this ) && ( passcodeFlag == true || ProselfApp.deepSSOLoginFlag == true ) && !isNoLock() )
		{
			//パスコード入力画面を表示する前に画面を非表示にする。
			View v = findViewById( R.id.sso_frame_layout );
			if ( v != null )
				v.setVisibility( View.GONE );
			super.startPasscodeInputFragment();
		} else {
			consumeNoLock();
		}
	}

	/**
	 * Shows the SSO frame again once no passcode input is needed.
	 */
	protected void onInputPasscode()
	{
		super.onInputPasscode();
		if ( !AppPreferences.isPasscodeInputNeeded(this) )
		{
			View v = findViewById( R.id.sso_frame_layout );
			if ( v != null )
				v.setVisibility( View.VISIBLE );
		}
	}

}

/*
 * Runs single sign-on login in a dialog WebView and hands the result to the file selection
 * screens. onCreateDialog cuts the given URL down to the server root and loads the SSO login page.
 * When the WebView later requests the post-login address, CustomWebViewClient holds that request
 * and has the page's script pass the SAMLResponse form value to viewSource through "Bridge".
 * viewSource posts it with the WebView's cookies, reads ssotoken, ssoid and a wipe mark from the
 * reply, and sends them on. Errors, a cancelled SSL prompt and the back button all close this
 * dialog.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.activity.SelectActivity;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SelectSingleSignOnFragment extends AbstSelectTaskFragment {

	/**
	 * WebView showing the login pages; its script calls back into viewSource.
	 */
	protected WebView ssoView;

	/**
	 * Position passed in the arguments and sent back unchanged with the login result; newInstance
	 * stores -1 when the caller gave none.
	 */
	protected int index;

	protected String url;

	/**
	 * Values read from the login reply's "ssotoken" and "ssoid" elements; they stay null when the
	 * reply lacks them.
	 */
	protected String ssotoken;

	protected String ssoid;

	protected ProgressBar progressBar;

	protected FragmentMenu menu;

	public static final String CONTEXT_PATH = "kfs";

	/**
	 * Reset to false each time the dialog is created and set to true on pause.
	 */
	public static boolean passcodeFlag = false;

	DefaultHttpClient httpClient = null;

	HttpPost post = null;
	
	HttpEntity entity = null;

	/**
	 * Busy-wait flag shared between the WebView's request thread in shouldInterceptRequest and the
	 * UI thread that runs the bridge script.
	 */
	protected boolean wait = false;

	/**
	 * Set only for a host lookup error, so that onPageFinished can close the dialog.
	 */
	private boolean isFailure = false;

	/**
	 * コンストラクタ.
	 */
	public SelectSingleSignOnFragment() {
		super();
	}

	/**
	 * SelectSingleSignOnFragmentを取得.
	 * @param args Bundle
	 * @return SelectSingleSignOnFragment
	 */
	public static SelectSingleSignOnFragment newInstance(Bundle args) {
		// Copies only "index" and "url" into a fresh Bundle, so other keys in args are not passed
		// on.
		final SelectSingleSignOnFragment fragment = new SelectSingleSignOnFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt("index", args.getInt("index", -1));
		bundle.putString("url", args.getString("url"));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_select_sso_login;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns no view of its own; the widgets are looked up with findViewById in
		// onCreateDialog and onResume.
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
	    setFragmentEventListener(this);

	    setMenuItemVisible(R.id.action_reload, true);
		// キャンセル不可にする
		setCancelable(false);
		// "url" must be present: getServerRootUrl throws on a null string.
		final Bundle args = getArguments();
		this.index = args.getInt("index");
		this.url = args.getString("url");
		url = getServerRootUrl(url);
		passcodeFlag = false;
		initFragmentMenu();

		ssoView = (WebView) findViewById(R.id.select_sso_view);
		// The trailing "&loginplace=client" keeps this first load from matching the
		// "=init&sso=true" ending that shouldInterceptRequest waits for.
		ssoView.loadUrl(this.url + "/" + CONTEXT_PATH + "/login/login.go?ad=init&sso=true&loginplace=client");
		
		initViews();		
		
		initViewSize();
		return dialog;
	}

	public void initViewSize(){
		Display disp = getActivity().getWindowManager().getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		ViewGroup.LayoutParams params = ssoView.getLayoutParams();
		int drawer_height = rootView.findViewById(R.id.select_menu).getLayoutParams().height;
		// Leaves room for the menu bar plus a 100 px margin, e.g. a 1920 px screen with a 150 px
		// menu gives 1670 px.
		params.height = point.y - drawer_height- 100;
		ssoView.setLayoutParams(params);
	}

	public void onPause(){
		super.onPause();
		ScrollActivity.passcodeFlag = false;
		// Also clears ScrollActivity's flag of the same name.
		passcodeFlag = true;
	}

	public void onDestroy(){
		super.onDestroy();
		// Removes session cookies from the process-wide CookieManager, including the login cookies
		// viewSource forwarded, not only this WebView's.
		removeSessionCookie();
	}

    @SuppressWarnings("deprecation")
    private void removeSessionCookie() {
        CookieManager cm = CookieManager.getInstance();
        cm.removeSessionCookie();
    }

	private String getServerRootUrl(String url) {
		boolean flag = true;
		String temp = url;
		int pathIndex = 0;
		if(temp.lastIndexOf("/") != -1)
		{
			// Two adjacent slashes at the end mean the last "/" belongs to "//", so no path
			// follows the host.
			if (temp.lastIndexOf("/") - temp.substring(0, temp.lastIndexOf("/")).lastIndexOf("/") == 1) {
				// コンテキストパスが指定されていない
				flag = false;
			}
		}
		else
		{
			flag = false;
		}
		
		// "//" の直後にある区切り位置まで遡る
		while (flag) {
			int last = temp.lastIndexOf("/");
			temp = temp.substring(0, temp.lastIndexOf("/"));
			if (last - temp.lastIndexOf("/") == 1) {
				break;
			}
			pathIndex = last;
		}
		return (flag) ? url.substring(0, pathIndex) : url;
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		
		ssoView.getSettings().setLoadWithOverviewMode(true);
		ssoView.getSettings().setUseWideViewPort(true);
		ssoView.getSettings().setBuiltInZoomControls(true);
		ssoView.getSettings().setDisplayZoomControls(false);
		ssoView.getSettings().setJavaScriptEnabled(true);
		// Exposes this fragment's @JavascriptInterface methods, viewSource among them, to page
		// script as window.Bridge.
		ssoView.addJavascriptInterface(this, "Bridge");
		ssoView.setWebViewClient(new CustomWebViewClient());
		ssoView.setWebChromeClient(new WebChromeClient());
	}

	class CustomWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
		{
			Resources res = getResources();
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(res.getString(R.string.ssl_certificate_for_the_server_is_valid_may_i_connect_the_server));
			alert.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			alert.setNegativeButton(res.getString(R.string.cancel),new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					// ログインを要求したFragment
					dismiss();
					dismissSelectResourceListFragment();
				}
			});
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if(event.getAction() == KeyEvent.ACTION_UP) {
						switch(keyCode){
							case KeyEvent.KEYCODE_BACK:
								handler.cancel();
								dialog.dismiss();
								// ログインを要求したFragment
								dismiss();
								dismissSelectResourceListFragment();
								ret = true;
								break;
							default:
								ret = false;
								break;
						}
					}
					return ret;
				}
			});

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
				String url) {
			if (url.endsWith("=init&sso=true")) {
				wait = true;
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
						view.loadUrl("javascript:window.Bridge.viewSource(document.forms[0].SAMLResponse.value);");
						// Cleared once the script has been handed to loadUrl, which releases the
						// spinning request thread.
						wait = false;
					}
				});
			} else {
				return null;
			}
			while (wait) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return new WebResourceResponse(null, null, null);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After a host lookup failure, resets the first-boot local path and closes the dialog.
			if (isFailure) {
				AppPreferences.setFirstBootLocalPath(getActivity(), null);
				dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println(url);
			// Hides the progress bar again when the initial login page starts loading.
			if (url.endsWith("=init&sso=true&loginplace=client")) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (errorCode != WebViewClient.ERROR_HOST_LOOKUP) {
				// ホストが存在しない場合(主にURLが間違った場合)にサーバー接続でエラーになる（ERROR_HOST_LOOKUP）
				// それ以外のエラーは無視
				return;
			}
			isFailure = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link and redirect inside this WebView, so the SSO pages
			// stay in the dialog.
			return false;
		}
	}

	/**
	 * Walks SelectActivity, then SelectManageFragment, then the "select_top_container_tag"
	 * UploadSelectTopFragment, then its "select_container_tag" child, and dismisses that child
	 * only if it is a resource list fragment. Any other type at any step ends the walk without
	 * doing anything.
	 */
	private void dismissSelectResourceListFragment() {
		if(getActivity() instanceof SelectActivity) {
			AbstSelectFragment containerFragment = (AbstSelectFragment) ((SelectActivity) getActivity()).findFragmentById(R.id.contents);
			if(containerFragment instanceof SelectManageFragment) {
				containerFragment = (AbstSelectFragment) ((SelectManageFragment) containerFragment).findFragmentByTag("select_top_container_tag");

				if(containerFragment instanceof UploadSelectTopFragment) {
					containerFragment = (AbstSelectFragment) ((UploadSelectTopFragment) containerFragment).findFragmentByTag("select_container_tag");
					if(containerFragment instanceof AbstSelectResourceListFragment) {
						containerFragment.dismiss();
					}
				}
			}
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu layout, View view){
		boolean isMenuSelected = false;

		if (view.getId() == R.id.action_back) {
			isMenuSelected = true;
			// The back button closes the list fragment and clears the app's selection info before
			// this dialog; other items go to the base class.
			dismissSelectResourceListFragment();
			((ProselfApp)getActivity().getApplication()).clearSelectInfos();
			dismiss();
		}
		if (!isMenuSelected) {
			isMenuSelected = super.onFragmentMenuItemSelected(layout, view);
		}
		return isMenuSelected;
	}

	@Override
	public void initFragmentMenu(){
		View menuView;

		//すでに生成済みはゴール
		if (this.menu == null) {
			menuView = findViewById(R.id.select_menu);
			if (menuView != null) {
				if (menuView instanceof FragmentMenu) {
					this.menu = (FragmentMenu)menuView;
					this.menu.init();
					this.menu.setListener(this);
				}
			}
		}

		//初期メニュー状態と、フラグメントそれぞれのメニュー有効化を行う
		if(this.menu != null) {
			//一度全てを無効化しておく
			this.menu.hideAllMenuItem();
		}
		setMenuItemVisible(R.id.action_back, true);
		setMenuItemVisible(R.id.menu_title, true);
		// 戻るボタンだけ活性化
		setMenuItem(R.id.action_back, true);
		setFragmentMenuTitle(getResources().getString(R.string.select_single_sign_on));
	}

	public void setMenuItem(int iconType, Boolean visible){
		if(this.menu != null) {
			this.menu.setMenuItem(iconType, visible, true, 0, -1);
		}
	}

	@Override
	public void setFragmentMenuTitle(String title){
		if(this.menu != null) {
			this.menu.setTitle(title);
		}
	}

	@JavascriptInterface
	@SuppressWarnings("deprecation")
	public void viewSource(String content) {
		try {
			String cookieStr = CookieManager.getInstance().getCookie(
					url + "/kfs");
			String[] cookie = cookieStr.split(";");

			httpClient = new DefaultHttpClient();


			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			Scheme sch = new Scheme("https", socketFactory, 443);

			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			post = new HttpPost(url+"/" + CONTEXT_PATH + "/login/login.go?AD=init&sso=true");

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("SAMLResponse", content));
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			post.addHeader("X-NG-Original-UserAgent", "KFS-Client-for-Android/" + ProselfApp.getVersionName());
			post.addHeader("X-NG-Device-ID", AppPreferences.getDeviceId(getActivity()));
			post.addHeader("X-NG-Device-Config", "");
			for (String index : cookie) {
				post.addHeader("Cookie", index);
			}
			HttpResponse response;
			response = httpClient.execute(post);
			entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				Element element = null;

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(is);
				element = document.getDocumentElement();
				if (element.getElementsByTagName("ssotoken").item(0) != null) {
					ssotoken = element.getElementsByTagName("ssotoken").item(0)
							.getTextContent();
				}
				if (element.getElementsByTagName("ssoid").item(0) != null) {
					ssoid = element.getElementsByTagName("ssoid").item(0)
							.getTextContent();
				}
				boolean wipe = false;

				Header[] headers = response.getAllHeaders();
				for (int n = 0; n < headers.length; n++) {
					if (headers[n].getName().equals("X-NG-Device-Config")) {
						// Wipe is set when the comma-separated X-NG-Device-Config value holds an
						// exact "w" entry, e.g. "a,w".
						String[] str = headers[n].getValue().split(",");
						for (int m = 0; m < str.length; m++) {
							if (str[m].equals("w")) {
								wipe = true;
							}
						}
					}
				}
				
				if (!wipe) {
					if (ssotoken == null) {
						if (ssoid != null) {
							throw new Exception();
						}
					}
				}

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Uses the index field: the loop variable named index above is scoped to that
				// loop.
				bundle.putInt("index", index);
				bundle.putString("user", ssoid);
				bundle.putString("sso_token", ssotoken);
				bundle.putBoolean("sso_remote_wipe_flag", wipe);
				intent.putExtras(bundle);
				ProselfApp.SSOLoginFlag = true;
				// ログイン結果をリスト画面へ通知
				sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_AUTH_INFO, intent);
				// 選択画面
				if(getActivity() instanceof SelectActivity) {
					AbstSelectFragment containerFragment = (AbstSelectFragment) ((SelectActivity) getActivity()).findFragmentById(R.id.contents);
					if(containerFragment instanceof SelectManageFragment) {
						containerFragment = (AbstSelectFragment) ((SelectManageFragment) containerFragment).findFragmentByTag("select_top_container_tag");

						if(containerFragment instanceof UploadSelectTopFragment) {
							containerFragment = (AbstSelectFragment) ((UploadSelectTopFragment) containerFragment).findFragmentByTag("select_container_tag");
							// 取得済みの場合リストデータを更新する
							if (containerFragment instanceof UploadSelectResourceListFragment) {
								((UploadSelectResourceListFragment) containerFragment).setIndex(index);
								((UploadSelectResourceListFragment) containerFragment).setUser(ssoid);
								((UploadSelectResourceListFragment) containerFragment).setSsotoken(ssotoken);
								((UploadSelectResourceListFragment) containerFragment).setRemoteWipeFlag(wipe);
								((UploadSelectResourceListFragment) containerFragment).updateList();
							} else {
								// When no list fragment exists yet, marks the cache as unused and
								// has the top fragment fetch the resource list again.
								ProselfApp.selectNotCacheFlag = true;
								((UploadSelectTopFragment) ((SelectManageFragment) ((SelectActivity) getActivity()).findFragmentById(R.id.contents)).findFragmentByTag("select_top_container_tag")).getResourceList();
							}
						}
					}
				}
				((ProselfApp)getActivity().getApplication()).clearSelectInfos();
				dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppPreferences.setFirstBootLocalPath(getActivity(), null);
			ProselfApp.deepSSOLoginFlag = false;
			dismiss();
		} finally {
			if (httpClient != null) {
				// Runs on every path, including failures, so the client made for this one request
				// is released.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Looked up here, so the progress bar is only available to shouldInterceptRequest after
		// the fragment has resumed.
		progressBar = (ProgressBar) findViewById(R.id.select_sso_progressbar);
	}

	@Override
	public void initReloadButton() {

	}

}

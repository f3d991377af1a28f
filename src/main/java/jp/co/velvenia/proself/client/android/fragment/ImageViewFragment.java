/*
 * Shows one repository image in a fragment, using a local cached copy when one matches. On its
 * first resume it starts a detail task for the path. loadFromCache takes a
 * RepositoryResourceDetail and compares its MD5 with each file in the external cache's
 * .filestorage folder. On a match it shows that file; otherwise load fetches the file with a
 * GetResourceTask. setWebViewResource records the URI behind the Open menu item, draws images in
 * the CustomImageView and hands TIF files to an external viewer, while short taps toggle full
 * screen and the system UI listener shows or hides the menu to match.
 */
package jp.co.velvenia.proself.client.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.task.GetResourceDetailTask;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.task.event.GetCacheDetailTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.GetResourceTaskHandler;
import jp.co.velvenia.proself.client.android.util.ApplicationUtils;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.view.CustomImageView;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ImageViewFragment extends AbstTaskFragment implements View.OnSystemUiVisibilityChangeListener {
	private String path = null;
	private String uriStr = null;
	/**
	 * Status bar height in pixels, or 0 when the platform dimension is not found; used as the
	 * menu's top margin.
	 */
	private int statusbarHeight;
	private Window window;
	private View menu;
	private View mainView;
	/**
	 * Tracks which state the next tap requests on KitKat and later; only onTouch flips it, not the
	 * visibility listener.
	 */
	private boolean fullScreenFlag = false;
	/**
	 * Makes the detail load run only on the first resume, so returning to this fragment does not
	 * start the tasks again.
	 */
	private boolean resumed = false;
	public GetResourceTask task;

	public static ImageViewFragment newInstance(String path) {
		ImageViewFragment fragment = new ImageViewFragment();

		Bundle arguments = new Bundle();
		arguments.putString("path", path);
		fragment.setArguments(arguments);

		return fragment;
	}

	public static ImageViewFragment newInstance(int position, String user, String password, String proxyUser, String proxyPassword, String path) {
		ImageViewFragment fragment = new ImageViewFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("index", position);
		arguments.putString("user", user);
		arguments.putString("password", password);
		arguments.putString("proxy_user", proxyUser);
		arguments.putString("proxy_password", proxyPassword);
		arguments.putString("path", path);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if(arguments != null){
			// The index defaults to -1 when the path-only factory built the arguments.
			setIndex(arguments.getInt("index", -1));
			setUser(arguments.getString("user"));
			setPassword(arguments.getString("password"));
			setProxyUser(arguments.getString("proxy_user"));
			setProxyPassword(arguments.getString("proxy_password"));

			path = arguments.getString("path");
		}else if(savedInstanceState != null){
			// Reached only when there are no arguments; fragments made by either factory always
			// take the branch above.
			path = savedInstanceState.getString("path");
		}

		// ステータスバーの高さ
		statusbarHeight = getStatusBarHeight();
	}

	/**
	 * ステータスバーの高さを返す
	 * @return ステータスバーの高さ(px)
	 */
	public int getStatusBarHeight() {
		int height = 0;
		// getIdentifier returns 0 when the resource is missing, which leaves the height at 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			height = getResources().getDimensionPixelSize(resourceId);
		}
		return height;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 呼び出し元がアクティブかチェック
		if(getActivity() == null){
			// Without an activity there is nothing to draw into, so the fragment closes itself.
			finishFragment(false);
			return;
		}

		if(!resumed){
			resumed = true;
			loadServerFileDetail(path);
		}
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		setMenuItemVisible(R.id.action_open, true);
		// Open becomes usable only after a resource has been resolved to a URI.
		if(uriStr != null){
			setMenuItemEnabled(R.id.action_open, true);
		}else{
			setMenuItemEnabled(R.id.action_open, false);
		}

		// 戻る
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View view) {
		boolean callBase = true;

		requestFocus();
		switch (view.getId()) {
			case R.id.action_go_parent:
				finishFragment(true);
				callBase = false;
				break;
			case R.id.action_open:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri openUri = Uri.parse(uriStr);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "file".equals(openUri.getScheme())) {
					openUri = FileProvider.getUriForFile(
							context,
							ApplicationUtils.getAppId() + ".fileprovider",
							new File(openUri.getPath()));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.setDataAndType(openUri, FileUtils.getMimeType(uriStr));
				try {
					// If no app can open the type, the exception is printed and the fragment stays
					// as it is.
					startActivity(intent);
				} catch (Exception e) {
					// 開けるアプリがない場合
					System.out.println(e);
				}
				callBase = false;
				break;
		}

		if(callBase){
			return super.onFragmentMenuItemSelected(fragmentMenu,view);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
		// The display name is saved too, though onCreate restores only the path.
		outState.putString("displayname", getDisplayName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,	savedInstanceState);

		initView();

		return rootView;
	}

	private void load(String path) {
		// A path starting with "/" is treated as a server path and downloaded; any other value is
		// passed straight to setWebViewResource as a URI.
		if(path != null && path.startsWith("/")){
			String[] params = {Integer.toString(getIndex()),getUser(),getPassword(),getProxyUser(),getProxyPassword(),path};
			task = new GetResourceTask(getActivity());
			GetResourceTaskHandler handler = new GetResourceTaskHandler(this,task);
			startTask(task, handler, params);
		}else{
			setWebViewResource(path);
		}

	}
	private void loadServerFileDetail(String path) {
		// Parameters follow the same order as load: index, user, password, proxy user, proxy
		// password, path.
		String[] params = { Integer.toString(getIndex()),
				getUser(), getPassword(), getProxyUser(), getProxyPassword(),
				getPath() };
		GetCacheDetailTaskHandler handler = new GetCacheDetailTaskHandler(this);
		startTask(new GetResourceDetailTask(), handler, params);
	}
	/**
	 * ローカルキャッシュより読込みを行う
	 * @param detail サーバ保存中ファイルのデータ
	 */
	public void loadFromCache(RepositoryResourceDetail detail) {
		try {
			String md5 = detail.getMd5();

			File cacheDir = context.getExternalCacheDir();
			File rootDirFile = new File(cacheDir.getAbsolutePath()+"/.filestorage");

			if(!rootDirFile.exists()){
				rootDirFile.mkdirs();
			}
			File[] children = rootDirFile.listFiles();
			// Every cached file is hashed in full, and the first one whose digest matches wins.
			for (int i = 0; i < children.length; i++) {
				File cacheFile = children[i];
				FileInputStream fis = new FileInputStream(cacheFile);
				// encodeHex yields lowercase hex, and equalsIgnoreCase lets an uppercase server
				// MD5 still match.
				String hash = new String(Hex.encodeHex(DigestUtils.md5(fis)));
				fis.close();
				if (md5.equalsIgnoreCase(hash)) {
					// キャッシュファイルのオープン
					String filePath = cacheFile.getAbsolutePath();
					setWebViewResource(filePath);
					return;
				}
			}

			// キャッシュがない場合はサーバから取得する
			load(path);
		} catch (Exception e) {
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	protected void initView(){
		window = getActivity().getWindow();
		menu = findViewById(R.id.menu);
		menu.setBackgroundColor(Color.BLACK);
		mainView = findViewById(R.id.main_view);


		mainView.setOnTouchListener(this);
		mainView.setOnSystemUiVisibilityChangeListener(this);
		// With these flags the content is laid out under the status bar, which is why the menu may
		// need a top margin below.
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) menu.getLayoutParams();

		SharedPreferences sp = getActivity().getSharedPreferences("shared_preference_name",Context.MODE_PRIVATE);
		boolean exitsSystemBar = sp.getBoolean("exists_system_bar",false);
		// When the stored flag is false, the menu is pushed down by the status bar height; for
		// example, a 63 px status bar gives a 63 px top margin.
		if(!exitsSystemBar){
			lp.setMargins(lp.leftMargin,statusbarHeight,lp.rightMargin,lp.bottomMargin);
		}
		menu.setLayoutParams(lp);
	}
	// システムUIの表示・非表示が切り替わった場合のリスナー
	@Override
	public void onSystemUiVisibilityChange(int currentVisibility) {
		// Only the exact value SYSTEM_UI_FLAG_VISIBLE (0) shows the menu; any other combination
		// hides it and sets FLAG_FULLSCREEN.
		if (currentVisibility == View.SYSTEM_UI_FLAG_VISIBLE) {

			menu.setVisibility(View.VISIBLE);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			menu.setVisibility(View.GONE);
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
			// A tap counts only if it is released within 200 ms of the press; for example, down at
			// 1000 and up at 1150 gives 150, a tap. The event is passed on to the view either way.
			if(event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 200){
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// Before KitKat, plain HIDE_NAVIGATION is cleared by the system on the next
					// user interaction, so no toggle state is kept.
					mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				} else {
					if (fullScreenFlag){
						mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						fullScreenFlag = false;
					}else{
						// Immersive mode keeps the navigation bar hidden through touches until the
						// user swipes it back or taps again.
						mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						fullScreenFlag = true;
					}
				}
			}
			return view.onTouchEvent(event);
	}

	/**
	 * リソースを表示する(TIFは外部アプリで開く)
	 * @param uri 表示するリソースのパスまたはURI
	 */
	public void setWebViewResource(String uri){
		String mimeType = FileUtils.getMimeType(uri);
		// Takes the text after the last dot, for example "TIF" from "/a/photo.TIF"; with no dot,
		// the whole string is taken.
		String filename = uri.substring(uri.lastIndexOf(".") + 1, uri.length());
		String uriStr = uri;

		if (uri.startsWith("/")) {
			uriStr = "file://" + uri;
		}
		this.uriStr = uriStr;
		setFragmentMenuTitle(PathUtils.getResourceName(uri));

		// Rebuilds the menu so the Open item is enabled now that uriStr is set.
		initFragmentMenu();

		boolean mime = false;
		// Only "tif" or "TIF" exactly goes to an external app; "Tif" or "tiff" are drawn in the
		// image view.
		if(filename.equals("tif") || filename.equals("TIF")){
			mime = true;
		}
		if(!mime){
			CustomImageView imageView = (CustomImageView) getActivity().findViewById(R.id.image_view);
			imageView.setImage(uri);
		}else{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri contentUri = FileProvider.getUriForFile(
						context,
						ApplicationUtils.getAppId() + ".fileprovider",
						new File(Uri.parse(uriStr).getPath()));
				intent.setDataAndType(contentUri, mimeType);
				// Here the grant covers both read and write, unlike the read-only grant on the
				// Open path.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				intent.setDataAndType(Uri.parse(uriStr), mimeType);
			}
			try {
				startActivity(intent);

				// The fragment closes only after the viewer starts; if no viewer exists, a toast
				// is shown and the fragment stays.
				finishFragment(true);

			} catch (Exception e) {
				// 開けるアプリがない場合
				Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG).show();// 失敗
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_imageview;
	}
}

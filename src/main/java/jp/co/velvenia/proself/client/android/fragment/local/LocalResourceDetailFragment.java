/*
 * Shows the properties of one local file or folder. On resume it copies the repository credentials
 * for this pane from the application object into the fragment and blanks the name and path rows.
 * It then posts a refresh to the handler and starts auto-login tasks for repositories whose
 * scheduled time has passed. The posted refresh builds a LocalResource from the normalized path,
 * fills the rows, hides every row that does not apply to local files, and then reveals the
 * contents view. The reload menu item reruns the same refresh, and the separator items move the
 * scroll layout between the local, server and split pages.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceDetailTextView;

/**
 * ローカルファイルのプロパティ表示フラグメント
 *
 */
public class LocalResourceDetailFragment extends AbstTaskFragment {

	/**
	 * The resource most recently shown by setResourceDetail; it is replaced on each refresh.
	 */
	LocalResource resourceDetail;

	/** インスタンスを生成する */
	public static LocalResourceDetailFragment newInstance(String path) {
		LocalResourceDetailFragment fragment = new LocalResourceDetailFragment();
		Bundle args = new Bundle();
		// The path is kept in the argument bundle under "path", so it survives when the framework
		// re-creates the fragment.
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		// getActivity() is null when the fragment is detached, so the fragment is closed instead
		// of touching views or the application object.
		if(activity != null) {
			context = getActivity().getApplicationContext();
			ProselfApp app = (ProselfApp)activity.getApplication();
			// Credentials are looked up by the id of the container that holds this fragment, so
			// each pane reads its own stored settings.
			setIndex(app.getRepositoryIndex(getParentContainerId()));
			setUser(app.getRepositoryUser(getParentContainerId()));
			setPassword(app.getRepositoryPassword(getParentContainerId()));
			setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
			setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));
			// Blanking and hiding come first, so stale values are not shown before the posted
			// refresh runs.
			resetView();
			updateView();
			findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
			execAutoLogin();
		} else {
			finishFragment(false);
		}
	}

	/**
	 * Loops over repository indexes 0 to count-1 and starts one AutoLoginTask for each repository
	 * whose auto-login time is earlier than now, so one call may start several tasks and a count
	 * of zero starts none. Without cached server info, the credentials come from preferences and
	 * the sixth value is "false". With cached info, the values come from the cache, the sixth
	 * value is "true" and the SSO token is added as a seventh.
	 */
	public void execAutoLogin() {

		int count = AppPreferences.getRepositoryCount(context);

		for(int i=0;i<count;i++) {

			AutoLoginServerInfo sinfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);

			if(sinfo == null) {//認証情報未取得
				//自動ログイン情報の取得時刻を取得
				long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, i);

				if(autoLoginTime < System.currentTimeMillis()) {//自動ログイン時刻を過ぎている場合

					String user = RepositoryPreferences.getUser(context, i);
					String password = RepositoryPreferences.getPassword(context, i);
					String proxyUser = RepositoryPreferences.getProxyUser(context, i);
					String proxyPassword = RepositoryPreferences.getProxyPassword(context, i);

					//ログイン処理
					String[] values = new String[]{String.valueOf(i), user, password, proxyUser, proxyPassword, "false"};
					AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
					// The values are in this order: index, user, password, proxy user, proxy
					// password, and the flag. There are six entries and no token.
					startAutoLoginTask(new AutoLoginTask(), taskHandler, values);
				}

			} else {

				if(sinfo.autoLoginTime < System.currentTimeMillis()) {//自動ログイン時刻を過ぎている場合

					// The index comes from the cached info rather than the loop counter i.
					int index = sinfo.index;
					String user = sinfo.user;
					String password = sinfo.password;
					String proxyUser = sinfo.proxyUser;
					String proxyPassword = sinfo.proxyPassword;
					String ssotoken = sinfo.ssotoken;

					//ログイン処理
					String[] values = new String[]{String.valueOf(index), user, password, proxyUser, proxyPassword, "true", ssotoken};
					AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
					// The array has seven entries here; the task gets the cached SSO token last.
					startAutoLoginTask(new AutoLoginTask(), taskHandler, values);
				}
			}
		}
	}


	/**
	 * Called after the user enters credentials. They are stored in the application under this
	 * pane's container id so later resumes pick them up, and then the view is refreshed.
	 */
	@Override
	public void onAuthInfoInput() {
		ProselfApp app = (ProselfApp)getActivity().getApplication();
		app.setRepositoryUser(getParentContainerId(), getUser());
		app.setRepositoryPassword(getParentContainerId(), getPassword());
		updateView();
	}

	@Override
	public void onProxyAuthInfoInput() {
		ProselfApp app = (ProselfApp)getActivity().getApplication();
		app.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
		app.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());
		updateView();
	}

	/**
	 * Runs on the handler's thread inside the posted refresh. The progress dialog is shown and
	 * dismissed around a synchronous build of the LocalResource from the normalized path.
	 */
	public void getResourceDetail() {

		showProgressDialog(null);

		String path = PathUtils.getNormalizedPath(getPath());
		LocalResource resource = new LocalResource(path);

		setResourceDetail(resource);

		dismissProgressDialog();
	}

	/**
	 * プロパティ表示を更新する
	 */
	private void updateView() {
		// Disabling the reload item, refreshing and re-enabling it all happen inside one posted
		// message, so a second reload cannot start in between.
		getHandler().post(new Runnable() {
			public void run() {
				setMenuItemEnabled(R.id.action_reload, false);
				setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh_disable);
				getResourceDetail();
				setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
				setMenuItemEnabled(R.id.action_reload, true);
			}
		});
	}

	/**プロパティ表示をリセットする */
	private void resetView() {
		//プロパティ表示用のViewを一時非表示にする
		findViewById(R.id.contents).setVisibility(View.INVISIBLE);
		// These rows use the same background kinds that setResourceDetail later applies, so only
		// the values change on refresh.
		setPreferenceDetail(R.id.name_row, 2, R.string.name, "");
		setPreferenceDetail(R.id.path_row, 4, R.string.path, "");
	}

	/**
	 * A row missing from the layout is ignored. Hidden rows use GONE, so they take no space.
	 */
	protected void setPreferenceDetailVisibility(int resId, boolean visible) {
		PreferenceDetailTextView view = (PreferenceDetailTextView)findViewById(resId);
		if(view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * PreferenceDetailTextViewの各項目を設定する
	 *
	 * @param resId
	 * @param titleResId   項目名のResId
	 * @param value        値
	 */
	protected PreferenceDetailTextView setPreferenceDetail(int resId, int titleResId, String value) {
		// Background kind 3 is the default when none is given.
		return setPreferenceDetail(resId, 3, titleResId, value);
	}

	/**
	 * PreferenceDetailTextViewの各項目を設定する
	 *
	 * @param resId
	 * @param contentBg    背景の種類
	 * @param titleResId   項目名のResId
	 * @param value        値
	 */
	protected PreferenceDetailTextView setPreferenceDetail(int resId, int contentBg, int titleResId, String value) {
		// Resolves the title from a string resource, then delegates to the String-title overload.
		return setPreferenceDetail(resId, contentBg, getString(titleResId), value);
	}

	/**
	 * PreferenceDetailTextViewの各項目を設定する
	 *
	 * @param resId
	 * @param title        項目名
	 * @param value        値
	 */
	protected PreferenceDetailTextView setPreferenceDetail(int resId, String title, String value) {
		return setPreferenceDetail(resId, 3, title, value);
	}

	/**
	 * PreferenceDetailTextViewの各項目を設定する
	 *
	 * @param resId
	 * @param contentBg    背景の種類
	 * @param title        項目名
	 * @param value        値
	 */
	protected PreferenceDetailTextView setPreferenceDetail(int resId, int contentBg, String title, String value) {
		// Returns null when the layout has no such row. The callers in this class do not use the
		// return value.
		PreferenceDetailTextView view = (PreferenceDetailTextView)findViewById(resId);
		if(view != null) {
			view.setTitle(title);
			view.setValue(value);
			view.setContentBg(contentBg);
		}
		return view;
	}

	/**
	 * プロパティの表示項目を設定する
	 *
	 */
	public void setResourceDetail(LocalResource resource) {

		this.resourceDetail = resource;

		//名前の設定
		setPreferenceDetail(R.id.name_row, 2, R.string.name, resource.getName());
		//パスの設定
		setPreferenceDetail(R.id.path_row, 4, R.string.path, resource.getPath());

		//作成者
		setPreferenceDetailVisibility(R.id.creator_row, false);

		//更新者
		setPreferenceDetailVisibility(R.id.modification_user_row, false);

		//サイズの設定
		setPreferenceDetail(R.id.file_size_row, 2, R.string.file_size, StringUtils.sizeFormat(resource.getSize())+getString(R.string.file_size_format, StringUtils.numberFormat(resource.getSize()), getString(R.string.bytes)));

		// For a folder, the size row filled just above is hidden again, and the modification time
		// row gets background kind 1 instead of the 4 used for files.
		if(resource.isDirectory()) {

			//サイズの設定
			setPreferenceDetailVisibility(R.id.file_size_row, false);

			//更新日時の設定
			setPreferenceDetail(R.id.modification_time_row, 1, R.string.modified_date, StringUtils.dateFormat(resource.getModTime()));

		} else {

			//更新日時の設定
			setPreferenceDetail(R.id.modification_time_row, 4, R.string.modified_date, StringUtils.dateFormat(resource.getModTime()));

		}

		//作成日時
		setPreferenceDetailVisibility(R.id.creation_time_row, false);

		//公開期限
		setPreferenceDetailVisibility(R.id.expire_date_row, false);

		//更新時刻
		setPreferenceDetailVisibility(R.id.update_time_row, false);

		//属性の設定
		setPreferenceDetailVisibility(R.id.attribute_row, false);

		//MD5
		setPreferenceDetailVisibility(R.id.md5_row, false);

		//コメント
		setPreferenceDetailVisibility(R.id.comment_row, false);

		//Webpubの設定
		setPreferenceDetailVisibility(R.id.webpub_row, false);

		//共有アドレス
		setPreferenceDetailVisibility(R.id.public_address_row, false);

		//プロパティ表示用のViewを表示する
		findViewById(R.id.contents).setVisibility(View.VISIBLE);
		// The title is set only after the contents view becomes visible.
		setActionBarTitle();

	}

	public void setActionBarTitle() {
		setFragmentMenuTitle(R.string.detail);
	}

	/**
	 * The reload item is shown enabled with its normal icon, and the go-parent item is relabelled
	 * as back.
	 */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
		setMenuItemEnabled(R.id.action_reload, true);
		setMenuItemVisible(R.id.action_reload, true);
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {

		// Focus is requested before any item is handled.
		requestFocus();

		boolean processed = true;
		int id = view.getId();
		if(id == R.id.action_reload) {
			updateView();
		} else if(id == R.id.action_go_parent) {
			finishFragment(true);
		} else if(id == R.id.action_up_separator) {
			// Up from the split page goes to the local page, and up from the server page goes to
			// the split page. Other pages do not move.
			if(getActivity() instanceof ScrollActivity) {
				ScrollActivity activity = (ScrollActivity)getActivity();
				if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
				else if(activity.getLastPage() == ScrollLayout.PAGE_SERVER) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
			}
		} else if(id == R.id.action_down_separator) {
			if(getActivity() instanceof ScrollActivity) {
				// Down from the split page goes to the server page, and down from the local page
				// goes to the split page.
				ScrollActivity activity = (ScrollActivity)getActivity();
				if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
				else if(activity.getLastPage() == ScrollLayout.PAGE_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
			}
		} else processed = false;
		// Returns true when the item was handled here; otherwise the base class decides.
		return processed ? processed : super.onFragmentMenuItemSelected(menu, view);
	}

	@Override
	public int getLayoutId() {
		// Uses the repository detail layout, which is why the server-only rows exist and must be
		// hidden above.
		return R.layout.view_fragment_repository_resource_detail;
	}

}

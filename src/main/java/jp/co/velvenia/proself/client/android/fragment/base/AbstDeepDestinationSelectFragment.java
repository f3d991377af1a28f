/*
 * Lets the user pick a repository and then hands off to folder browsing for the destination.
 * Tapping a repository row reads that repository's saved preferences. If single sign-on is set, it
 * opens the sign-on activity for a result. Otherwise it derives a starting path from the
 * repository URL and sends a SELECT_DESTINATION event built from the argument bundle. Menu choices
 * end the selection by sending END_SELECT_DESTINATION to the fragment event listener. The argument
 * bundle in extra is shared state: the click handler writes the chosen index into it, and
 * startSelectDestination reads it back from there.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.SingleSignOnActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public abstract class AbstDeepDestinationSelectFragment extends AbstRepositoryListFragment {

	/**
	 * Read from the new_task_flag argument and passed on unchanged to the next step; it is not put
	 * in the saved instance state, so it stays false after a restore without arguments.
	 */
	private boolean intentNewTaskFlag = false;
	
	/**
	 * Holds the argument bundle itself and stays null when the fragment is created without
	 * arguments.
	 */
	protected Bundle extra;

	private int mode;
	private String srcPath;
	private String backPath;

	private String srcName;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}

	/**
	 * Derives the source name from srcPath through PathUtils; onCreate calls it last, so it sees
	 * the path from either the arguments or the saved state.
	 */
	private void setSrcName() {
		srcName = PathUtils.getResourceName(srcPath);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments take priority over saved state; backPath and the new-task flag are read only
		// from arguments.
		if (args != null) {
			extra = args;
			mode = args.getInt("mode");
			srcPath = args.getString("src_path");
			backPath = args.getString("back_path");
			intentNewTaskFlag = args.getBoolean("new_task_flag");
		} else if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("mode");
			srcPath = savedInstanceState.getString("src_path");
		}
		setSrcName();
	}

	/**
	 * Instance Stateへ保存<br/>
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only mode and source path survive recreation, matching what onCreate reads back from
		// savedInstanceState.
		outState.putInt("mode", mode);
		outState.putString("src_path", srcPath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * オプションメニュー項目を初期化
	 */
	public void initFragmentMenu() {
		super.initFragmentMenu();
		int titleId;

		// Everything is hidden first, so only the three items below end up configured.
		hideAllMenuItem();

		// 上の階層へボタン
		titleId = R.string.go_parent;
		setMenuItemText(R.id.action_go_parent, titleId);
		// Go-parent gets its text but stays hidden at the repository-list level.
		setMenuItemVisible(R.id.action_go_parent, false);

		// 決定ボタン
		setMenuItemText(R.id.action_exec, getExecMenuTitle());
		// The decide button is shown but disabled, so a choice here is made by tapping a
		// repository row.
		setMenuItemEnabled(R.id.action_exec, false);
		setMenuItemVisible(R.id.action_exec, true);

		// 戻るボタン
		setMenuItemEnabled(R.id.action_back, true);
		setMenuItemVisible(R.id.action_back, true);
	}

	private int getExecMenuTitle() {
		return R.string.decision;
	}

	/**
	 * リスとアイテムをクリックしたときの処理
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The static credentials on RepositoryManageFragment are cleared on every tap, before the
		// enabled check, so even a tap on a disabled row drops them.
		RepositoryManageFragment.rUsername = null;
		RepositoryManageFragment.rPassword = null;
		if (!view.isEnabled()) {
			return;
		}

		IRowItem rowItem = (IRowItem) adapter.getItem(position);
		// Only content rows are treated as repositories; other rows are ignored.
		if (rowItem.isContent()) {
			// The list position is used directly as the repository preference index, so rows must
			// appear in repository order.
			int repoIndex = position;
			
			SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), repoIndex);
			boolean ssoFlag = prefs.getBoolean("single_sign_on", false);
			// With single sign-on the flow stops here; the result comes back under
			// REQUEST_SINGLE_SIGN_ON and nothing below runs.
			if (ssoFlag) {
				// シングルサインオンのログイン画面を起動
				Intent intent = new Intent(getActivity(), SingleSignOnActivity.class);
				String repository = prefs.getString("url", "");
				intent.putExtra("url", repository);
				intent.putExtra("index", repoIndex);
				intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
				startActivityForResult(intent, REQUEST_SINGLE_SIGN_ON);
				return;
			}

			final String url = prefs.getString("url", "");
			boolean lastPathFlag = false;
			int pos = url.lastIndexOf("/");
			int fromToPos = 0;
			if (pos != - 1) {
				String url_temp = url.substring(0, url.lastIndexOf("/"));
				if (pos - url_temp.lastIndexOf("/") != 1) {
					lastPathFlag = true;
				}
			}
			// "//"の位置まで遡り、その直前の"/"の位置をパスの開始位置とする
			String url_temp = url;
			while(lastPathFlag) {
				int slashPos = url_temp.lastIndexOf("/");
				url_temp = url_temp.substring(0, url_temp.lastIndexOf("/"));
				if (slashPos - url_temp.lastIndexOf("/") == 1) {
					break;
				}
				fromToPos = slashPos;
			}
			
			emptyFlag = false;
			Intent intent = new Intent();
			intent.putExtra("index", repoIndex);
			// Stored in extra because startSelectDestination reads the index from there, not from
			// a field.
			extra.putInt("index", repoIndex);
			RepositoryManageFragment.index = repoIndex;
			AppPreferences.setLastSelectedRepositoryIndex(context, repoIndex);
			intent.putExtra("path", (String)null);
			intent.putExtra("top", true);
			if (lastPathFlag && fromToPos + 1 < url.length()) {
				String url_result = url.substring(fromToPos + 1, url.length());
				// The last segment of the derived path, "b" in that example, becomes the display
				// name.
				String tmpPath = url_result.split("/")[url_result.split("/").length - 1];
				intent.putExtra("displayname", tmpPath);
				intent.putExtra("path", url_result);
				intent.putExtra("last_path_flag", lastPathFlag);
				// 保持していたリポジトリ関連情報をクリア
				ProselfApp application = (ProselfApp)getActivity().getApplication();
				// Repository info held by the application for this container is dropped before the
				// new index is set, so the next step starts without data from a previously chosen
				// repository.
				application.clearRepositoryInfo(getParentContainerId());
				application.setRepositoryIndex(getParentContainerId(), repoIndex);
				// 選択フラグメントを起動
				startSelectDestination(url_result);
			} else {
				// 保持していたリポジトリ関連情報をクリア
				ProselfApp application = (ProselfApp)getActivity().getApplication();
				application.clearRepositoryInfo(getParentContainerId());
				application.setRepositoryIndex(getParentContainerId(), repoIndex);

				// 選択フラグメントを起動
				startSelectDestination("/");
			}
		}
	}

	/**
	 * 上の階層へ移動する
	 */
	public void moveParentDir() {
		// Trims one trailing slash so that PathUtils.getResourcePath works on the folder itself,
		// then opens the result as the new destination.
		String path = getPath();
		// 最後に"/"を含んでいる場合削除
		if (path != null && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String base = PathUtils.getResourcePath(path);
		startSelectDestination(base);
	}

	/**
	 * Builds the request for the next step: index, user, token and resource names come from the
	 * argument bundle, mode and source path from this fragment, and top is always true.
	 */
	public void startSelectDestination(String base) {
		Intent data = new Intent();
		data.putExtra("index", extra.getInt("index"));
		data.putExtra("user", extra.getString("user"));
		data.putExtra("sso_token", extra.getString("sso_token"));
		data.putExtra("path", base);
		data.putExtra("src_path", getSrcPath());
		data.putExtra("mode", getMode());
		data.putExtra("resource_names", extra.getStringArray("resource_names"));
		data.putExtra("top", true);
		data.putExtra("back_path", backPath);
		data.putExtra("new_task_flag", intentNewTaskFlag);
		sendFragmentEvent(FragmentEvent.SELECT_DESTINATION, data);
	}

	/**
	 * フラグメントのタイトルを設定
	 */
	public void setFragmentMenuTitle() {
		// タイトルを設定
		String title = null;
		// Only upload mode gets a title; in other modes the current title is left as it is.
		if (mode == MODE_UPLOAD) {
			title = getString(R.string.destination_select,
					getString(R.string.upload));
		}

		// 設定
		if (title != null) {
			setFragmentMenuTitle(title);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View item) {
		requestFocus();

		boolean handled = false;
		int id = item.getId();
		if (id == R.id.action_go_parent) {
			handled = true;
			moveParentDir();

		} else if (id == R.id.action_exec) {
			handled = true;
			// Mode is read from the argument bundle, not the mode field, so setMode does not
			// affect this choice; in upload mode the finishing path is the path given in the
			// arguments, and in other modes it is getPath().
			if (extra.getInt("mode") == MODE_UPLOAD) {
				uploadNotifyEnd(extra);
			} else {
				notifyEnd(getPath());
			}

		} else if (id == R.id.action_back) {
			handled = true;
			// Back ends with a null path in every mode and flag setting, since both inner branches
			// make the same call.
			if (extra.getInt("mode") == MODE_UPLOAD) {
				if (intentNewTaskFlag) notifyEnd(null);
				else notifyEnd(null);
			} else {
				notifyEnd(null);
			}
		}

		if (!handled) {
			return super.onFragmentMenuItemSelected(menu, item);
		}
		return handled;
	}

	public void notifyEnd(String path) {
		// Without a listener nothing happens, not even stopTask; with one, running work is stopped
		// before the end event goes out.
		if (getFragmentEventListener() != null) {
			stopTask();
			FragmentEvent event = new FragmentEvent(
					this,
					FragmentEvent.END_SELECT_DESTINATION);
			Intent data = new Intent();
			data.putExtra("path", path);
			data.putExtra("src_path", getSrcPath());
			data.putExtra("mode", getMode());
			event.setData(data);
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	public void uploadNotifyEnd(Bundle extra) {
		if (getFragmentEventListener() != null) {
			stopTask();
			FragmentEvent event = new FragmentEvent(
					this,
					FragmentEvent.END_SELECT_DESTINATION);
			Intent data = new Intent();
			// Path and resource names come from the bundle passed in, which is the arguments, not
			// from the current listing.
			data.putExtra("path", extra.getString("path"));
			data.putExtra("src_path", getSrcPath());
			data.putExtra("mode", getMode());
			data.putExtra("resource_names", extra.getStringArray("resource_names"));
			event.setData(data);
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		boolean handled = false;
		// Both drop events are consumed and reported as handled; any other event goes to the
		// superclass and false is returned.
		switch(event.getEventType()) {
		case FragmentEvent.FIRST_ITEM_DROPPED:
			handled = true;
			break; 
		case FragmentEvent.SECOND_ITEM_DROPPED:
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			super.onFragmentEvent(event);
		}
		return handled;
	}

	@Override
	protected int getEditMenuItemId() {
		// 0 is not a menu id; AbstEditModeFragment.initFragmentMenu shows an edit item only for
		// ids above 0.
		return 0;
	}

}

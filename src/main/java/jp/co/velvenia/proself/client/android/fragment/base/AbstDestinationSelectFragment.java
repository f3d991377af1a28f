/*
 * Lets the user browse folders in a repository or in local storage and pick the destination for a
 * copy, move or upload. Mode, source path and back path arrive as arguments in onCreate. onResume
 * refreshes the list and passes source path and mode to the adapter, and checkExecutable uses the
 * adapter's names to decide whether the decide button is enabled. Tapping a folder or going up
 * sends SELECT_DESTINATION with a fresh request so the next level opens. Decide and back send
 * END_SELECT_DESTINATION to the fragment event listener. Edit mode, the drawer and file operations
 * are turned into no-ops.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.DestinationListAdapter;
import jp.co.velvenia.proself.client.android.adapter.LocalDestinationListAdapter;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowServerSettingsHeader;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.local.LocalDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public abstract class AbstDestinationSelectFragment extends AbstResourceListFragment {

	/**
	 * Read from arguments and forwarded by startSelectDestination; it is not kept in the saved
	 * state.
	 */
	private boolean intentNewTaskFlag = false;
	
	/**
	 * The argument bundle; resource_names and the upload path are read from it, and it is null
	 * when the fragment is created without arguments.
	 */
	private Bundle extra;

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
	 * Derives the source name from srcPath through PathUtils; onCreate calls it last, after
	 * srcPath is set from arguments or saved state.
	 */
	private void setSrcName() {
		srcName = PathUtils.getResourceName(srcPath);
	}

	@Override
	public void onResume() {
		// This test holds for every instance, because this class extends AbstResourceListFragment,
		// so updateFlag is always set before the superclass resumes.
		if (this instanceof AbstResourceListFragment) {
			updateFlag = true;
		}
		super.onResume();
		updateList();

		// The local adapter receives only the source path; the repository adapter also receives
		// the mode.
		if (adapter != null) {
			if (adapter instanceof LocalDestinationListAdapter) {
				((LocalDestinationListAdapter)adapter).setSrcPath(srcPath);
			} else if (adapter instanceof DestinationListAdapter) {
				((DestinationListAdapter)adapter).setSrcPath(srcPath);
				((DestinationListAdapter)adapter).setMode(mode);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			extra = args;
			// The index is taken only from arguments; saved state restores just mode and source
			// path.
			setIndex(args.getInt("index"));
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

	@Override
	public AbstResourceListAdapter createAdapter() {
		AbstResourceListAdapter adapter = null;
		// Any fragment that is not a LocalDestinationSelectFragment gets a DestinationListAdapter.
		if (this instanceof RepositoryDestinationSelectFragment) {
			adapter = new DestinationListAdapter(context);
		} else if (this instanceof LocalDestinationSelectFragment) {
			adapter = new LocalDestinationListAdapter(context);
		} else {
			adapter = new DestinationListAdapter(context);
		}
		return adapter;
	}

	/**
	 * Instance Stateへ保存<br/>
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mode", mode);
		outState.putString("src_path", srcPath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * オプションメニュー項目を初期化
	 */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		int titleId;

		hideAllMenuItem();

		// 上の階層へボタン
		titleId = R.string.go_parent;
		setMenuItemText(R.id.action_go_parent, titleId);
		setMenuItemVisible(R.id.action_go_parent, false);

		// In upload mode go-parent is always enabled because it leads back to the server list; in
		// other modes it is disabled at the top folder.
		if (mode == MODE_UPLOAD) {
			setMenuItemEnabled(R.id.action_go_parent, true);
		} else {
			if (isTop()) {
				setMenuItemEnabled(R.id.action_go_parent, false);
			} else {
				setMenuItemEnabled(R.id.action_go_parent, true);
			}
		}

		// 決定ボタン
		setMenuItemEnabled(R.id.action_exec, checkExecutable());
		setMenuItemText(R.id.action_exec, getExecMenuTitle());
		setMenuItemVisible(R.id.action_exec, true);

		// 戻るボタン
		setMenuItemEnabled(R.id.action_back, true);
		setMenuItemVisible(R.id.action_back, true);
	}

	private int getExecMenuTitle() {
		int titleId;
		switch (mode) {
		// Copy and move label the button with their action; upload and any other mode show the
		// generic decide label.
		case MODE_COPY:
			titleId = R.string.copy;
			break;
		case MODE_MOVE:
			titleId = R.string.move;
			break;
		default:
			titleId = R.string.decision;
			break;
		}
		return titleId;
	}

	/**
	 * Edit mode is fixed off here. setEditMode and toggleEditMode do nothing, so an edit state
	 * restored by AbstEditModeFragment.onCreateView has no effect in this class.
	 */
	@Override
	public boolean isEditMode() {
		return false;
	}

	@Override
	public boolean isEditMenuVisible() {
		return false;
	}

	@Override
	public void setEditMode(boolean edit) {
	}

	@Override
	public void toggleEditMode() {
	}

	/**
	 * 実行可能かチェック（書き込み可否、同一パス、同名リソースの有無）
	 */
	public boolean checkExecutable() {
		boolean exec = false;
		// Enabled only when the folder is writable. With no source path, or in upload mode, that
		// is enough. Otherwise the folder must differ from the source after normalization and must
		// not already hold an entry with the source's name.
		if (isWritable()) {
			exec = true;
			if (srcPath != null && mode != MODE_UPLOAD) {
				// 実行ボタンの制御
				// 最初選択時と同じパスは実行ボタンを押さないものとする
				if (PathUtils.getNormalizedPath(getPath()).equals(PathUtils.getNormalizedPath(srcPath))) {
					exec = false;
				} else {
					// 同名ファイルがいないかチェック
					exec = false;
					// A missing or empty source name, or no adapter yet, keeps the button
					// disabled. Example: a writable folder in copy mode, a different path, but the
					// name already listed, gives false. Case handling of the match comes from
					// sameNameWithIgnoreCase().
					if (srcName != null && !"".equals(srcName) && adapter != null) {
						ArrayList<String> resourceNames = adapter.getResourceNameList();
						if (!PathUtils.existsSameName(srcName, resourceNames, sameNameWithIgnoreCase())) {
							exec = true;
						}
					}
				}
			}
		}
		return exec;
	}

	@Override
	public void openDrawer(ArrayList<IRowItem> checkedRowItems) {
		return;
	}

	@Override
	public void closeDrawer() {
		return;
	}

	@Override
	public void showNewFolderNameInputDialog() {
		return;
	}

	@Override
	public void onDrawerMenuItemClick(ArrayList<IRowItem> checkedRowItems,
			DrawerMenuType menuType) {
		return;
	}

	@Override
	public void delete(ArrayList<IRowItem> checkedRowItems) {
		return;
	}

	@Override
	public void rename(IResource srcResource, String dstName) {
		return;
	}

	@Override
	public void makeDirectory(String path) {
		return;
	}

	/**
	 * リスとアイテムをクリックしたときの処理
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Base click handling runs first, even for disabled rows.
		super.onListItemClick(listView, view, position, id);
		if (!view.isEnabled()) {
			return;
		}

		IRowItem rowItem = (IRowItem) listAdapter.getItem(position);
		if (rowItem.isContent()) {
			// Tapping a folder opens it as the next destination level rather than selecting it.
			startSelectDestination(((IResource) rowItem).getPath());
		} else if (rowItem instanceof MakeDirHeader) {
			// Header rows close this fragment instead of navigating.
			finishFragment(true);
		} else if (rowItem instanceof ShowServerSettingsHeader) {
			finishFragment(true);
		} else if (rowItem instanceof ShowLocalTopHeader) {
			finishFragment(true);
		}
	}

	/**
	 * 上の階層へ移動する
	 */
	public void moveParentDir() {
		// Trims one trailing slash so that PathUtils.getResourcePath works on the folder itself,
		// then opens the result as the next destination.
		String path = getPath();
		// 最後に"/"を含んでいる場合削除
		if (path != null && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String base = PathUtils.getResourcePath(path);
		startSelectDestination(base);
	}

	public void startSelectDestination(String base) {
		Intent data = new Intent();
		// Unlike AbstDeepDestinationSelectFragment, index, user and token come from this
		// fragment's getters rather than the argument bundle, and top is not set.
		data.putExtra("index", getIndex());
		data.putExtra("user", getUser());
		data.putExtra("sso_token", getSsotoken());
		data.putExtra("path", base);
		data.putExtra("src_path", getSrcPath());
		data.putExtra("mode", getMode());
		data.putExtra("resource_names", extra.getStringArray("resource_names"));
		data.putExtra("back_path", backPath);
		data.putExtra("new_task_flag", intentNewTaskFlag);
		// Only the local variant passes its application-folder flag on.
		if (this instanceof LocalDestinationSelectFragment) {
			data.putExtra("move_to_application_folder_flag", ((LocalDestinationSelectFragment)this).moveToApplicationFolderFlag);
		}
		sendFragmentEvent(FragmentEvent.SELECT_DESTINATION, data);
	}

	/**
	 * フラグメントのタイトルを設定
	 */
	@Override
	public void setFragmentMenuTitle() {
		// タイトルを設定
		String title = null;
		// Copy, move and upload each get a title; any other mode leaves the title unchanged.
		if (mode == MODE_COPY) {
			title = getString(R.string.destination_select,
					getString(R.string.copy));
		} else if (mode == MODE_MOVE) {
			title = getString(R.string.destination_select,
					getString(R.string.move));
		} else if (mode == MODE_UPLOAD) {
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

		// Cleared on every menu tap, before the item is even identified, including items passed to
		// the superclass.
		RepositoryManageFragment.copyOrMoveFlag = false;

		boolean handled = false;
		int id = item.getId();

		if (id == R.id.action_go_parent) {
			handled = true;
			// In upload mode, going up from here requests the server list instead of a parent
			// folder.
			if (mode != MODE_UPLOAD) {
				moveParentDir();
			} else {
				sendFragmentEvent(FragmentEvent.GET_SERVER_LIST);
			}

		} else if (id == R.id.action_exec) {
			handled = true;
			if (extra.getInt("mode") == MODE_UPLOAD) {
				uploadNotifyEnd(extra);
			} else {
				notifyEnd(getPath());
			}

		} else if (id == R.id.action_back) {
			handled = true;
			if (extra.getInt("mode") == MODE_UPLOAD) {
				// Back ends with a null path in every mode and flag setting.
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
		if (getFragmentEventListener() != null) {
			stopTask();
			FragmentEvent event = new FragmentEvent(
					this,
					FragmentEvent.END_SELECT_DESTINATION);
			Intent data = new Intent();
			data.putExtra("index", getIndex());
			data.putExtra("user", getUser());
			data.putExtra("sso_token", getSsotoken());
			data.putExtra("path", path);
			data.putExtra("src_path", getSrcPath());
			data.putExtra("mode", getMode());
			// In upload mode back_path is the folder shown now, so a later step can return here;
			// other modes pass on the back path from the arguments.
			if (extra.getInt("mode") == MODE_UPLOAD) {
				data.putExtra("back_path", getPath());
			} else {
				data.putExtra("back_path", backPath);
			}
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
			data.putExtra("index", getIndex());
			data.putExtra("user", getUser());
			data.putExtra("sso_token", getSsotoken());
			// The path is taken from the bundle passed in, which is the arguments, not from
			// getPath().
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
		return 0;
	}

}

/*
 * Base class for fragments that show a list of resources, with sorting, edit and select modes, a
 * drawer menu, and actions for deleting, renaming, exporting and picking a copy, move or upload
 * destination. onCreateView builds the drawer and the lists, lets the subclass set its parameters
 * through initParams, and then builds the adapter in resetList. onResume sets those parameters
 * again, sets the title and asks for a reload through updateList or resumeUpdateList. Both post
 * the subclass's getResourceList to the handler. Static flags, some of them held by other classes,
 * are shared by all instances and decide when reloads, the logout timer and destination pickers
 * happen.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.DrawerMenuAdapter;
import jp.co.velvenia.proself.client.android.adapter.LocalDrawerMenuAdapter;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.event.MenuIconClickListener;
import jp.co.velvenia.proself.client.android.adapter.row.event.SortItemClickListener;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ResourceNameInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.DeleteConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.NewResourceNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.SelectLocalResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.SelectResourceListFragment;
import jp.co.velvenia.proself.client.android.util.ApplicationUtils;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.client.android.widget.event.DrawerMenu;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * リソース一覧を表示するFragmentの基底クラスです。
 */
public abstract class AbstResourceListFragment extends AbstEditModeFragment implements
		SortItemClickListener, MenuIconClickListener, DrawerMenu.OnDrawerMenuItemClickListener {

	/**
	 * Shared by every instance: updateList starts the logout timer only while this is true and the
	 * stored logout flag is on, then clears it, so the timer starts once until something sets it
	 * again.
	 */
	public static boolean onceFlag;

	/** はじめてのリソース一覧を表示するときtrue */
	private boolean top = false;
	/** onResumeで一覧を更新済みのときtrue。resumeUpdateListを抑制する。 */
	protected boolean updateFlag = false;

	/** リソース一覧アダプタ */
	protected AbstResourceListAdapter adapter;

	/**
	 * Created in onCreateView and cleared and nulled in onDestroyView; handed to the adapter in
	 * resetList and to the subclass through setResourceList.
	 */
	protected ArrayList<IResource> resourceList;

	/**
	 * Filled by saveSelectInfo and read back by startRestoreCopyOrMove to reopen the destination
	 * picker with the same path, source and mode.
	 */
	protected String selectPath;
	protected String selectSrcPath;
	protected int selectIntMode;

	/**
	 * Turned off when edit mode is switched on, made equal to edit mode by toggleEditMode, and
	 * cleared by back press and by the complete-select menu item.
	 */
	private boolean selectMode;

	/**
	 * Passed to the adapter in resetList; onSortItemClick updates it and also stores it in the
	 * application for this container.
	 */
	private SortUtils.SortOrder sortOrder;

	protected ArrayList<IRowItem> selectedItemList;

	/**
	 * Static, so the copy or move mode written by startDestinationSelect is visible to every
	 * instance and to other classes.
	 */
	public static int mode;

	/**
	 * Exists only between onCreateView and onDestroyView, which is why most drawer helpers check
	 * it for null.
	 */
	protected DrawerMenu drawerMenu;

	public String getSelectPath() {
		return selectPath;
	}

	public String getSelectSrcPath() {
		return selectSrcPath;
	}

	public int getSelectIntMode() {
		return selectIntMode;
	}

	public boolean isSelectMode() {
		return this.selectMode;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	private boolean writable;

	public SortUtils.SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortUtils.SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	/**
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 引数、なければ保存状態からトップフラグを取得する
		Bundle args = getArguments();
		// Arguments take precedence; the saved state is read only when there are no arguments, and
		// with neither, top keeps its default of false.
		if (args != null) {
			top = args.getBoolean("top");
		} else {
			if (savedInstanceState != null) {
				top = savedInstanceState.getBoolean("top");
			}
		}
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The superclass inflates the root view, and the drawer is built on that view, so the
		// drawer must be created after this call.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		drawerMenu = new DrawerMenu(rootView, getActivity(), getActivity());
		drawerMenu.setListener(this);

		// New lists are made each time the view is created, because onDestroyView sets them to
		// null.
		resourceList = new ArrayList<IResource>();
		selectedItemList = new ArrayList<IRowItem>();

		findViewById(android.R.id.list);

		FragmentActivity activity = getActivity();
		// A detached fragment still returns its view, but initParams is skipped and no adapter is
		// built.
		if (activity == null) {
			return rootView;
		}

		// The subclass sets its parameters before resetList builds and configures the adapter.
		initParams(activity);

		// リスト表示アダプタ作成
		resetList();
		// Counted once for each view that gets an adapter; onResume compares this count with
		// RepositoryManageFragment.lastAuthCout to decide whether to call updateList.
		RepositoryManageFragment.authCount += 1;
		return rootView;

	}

	/**
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		// Lists are emptied before being dropped, and the adapter and drawer are released before
		// the superclass tears down the view.
		if (resourceList != null) {
			resourceList.clear();
		}
		resourceList = null;
		if (selectedItemList != null) {
			selectedItemList.clear();
		}
		selectedItemList = null;
		releaseAdapter();
		if (drawerMenu != null) {
			drawerMenu.onDestroy();
		}
		drawerMenu = null;
		super.onDestroyView();
	}

	/**
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// トップフラグを保存
		outState.putBoolean("top", top);
		super.onSaveInstanceState(outState);
	}

	/**
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Records the resumed fragment in a static field of LogoutThread, so the last fragment to
		// resume is the one it holds.
		LogoutThread.fragment = this;

		FragmentActivity activity = getActivity();
		if (activity == null) {
			// Without an activity the fragment is finished and no reload is attempted.
			finishFragment(false);
			return;
		}
		// The context is set up before initParams and the reload, because resetList, export and
		// getNewFolderName read it.
		initContext();

		initParams(activity);

		// メニュータイトルを設定する
		if(this instanceof LocalResourceListFragment){
			((LocalResourceListFragment)this).setFragmentMenuTitle();
		}else{
			setFragmentMenuTitle();
		}
		// When the counts match and emptyFlag is false, updateList runs and updateFlag is set so
		// the resumeUpdateList step below is skipped. For example, with authCount 3, lastAuthCout
		// 3 and emptyFlag false, only updateList fetches; with authCount 4, resumeUpdateList is
		// used instead.
		if(RepositoryManageFragment.authCount == RepositoryManageFragment.lastAuthCout){
			if(!AbstRepositoryListFragment.emptyFlag) {
				updateList();
				updateFlag = true;
			} else {
				handler.postDelayed(new Runnable() {
					public void run() {
					}
				}, 500);
			}
		}

		// 二重にデータを取得しないよう一時的フラグで抑制する。
		if(!updateFlag) {
			resumeUpdateList();
		}
		// Cleared so that the next resume makes the choice again.
		updateFlag = false;

		// Passes the current list to the subclass after the reload has been requested.
		setResourceList(resourceList);
	}

	/**
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The list view lets go of the adapter before the adapter is destroyed.
		setListAdapter(null);
		// 生成したアダプタを破棄する
		releaseAdapter();
		context = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAuthInfoInput() {
		// 基本認証ダイアログの入力情報を記録してからリスト更新
		ProselfApp app = (ProselfApp) getActivity().getApplication();
		// The entered credentials are stored for this container id in the application before the
		// list is reloaded with them.
		app.setRepositoryUser(getParentContainerId(), this.getUser());
		app.setRepositoryPassword(getParentContainerId(), this.getPassword());
		updateList();
	}

	@Override
	public void onProxyAuthInfoInput() {
		// プロキシ認証ダイアログの入力情報を記録してからリスト更新
		ProselfApp app = (ProselfApp) getActivity().getApplication();
		app.setRepositoryProxyUser(getParentContainerId(),
				this.getProxyUser());
		app.setRepositoryProxyPassword(getParentContainerId(),
				this.getProxyPassword());
		updateList();
	}

	/**
	 * 一覧更新のためのメソッド
	 */
	public void updateList() {
		// The return value is not used here; resumeUpdateList makes the same call and skips its
		// reload when it returns true.
		if (this instanceof RepositoryResourceListFragment) {
			StorageUtils.skipResumeServerReload();
		}
		// The logout timer is started only when the private "key_logout" preferences have
		// key_logout_flag set, which defaults to false.
		SharedPreferences sp = getActivity().getSharedPreferences("key_logout", Activity.MODE_PRIVATE);
		boolean logoutFlg = sp.getBoolean("key_logout_flag", false);
		if (logoutFlg && onceFlag) {
			onceFlag = false;
			this.startLogoutTimer();
		}
		// ハンドラ経由で一覧を取得する
		Handler handler = getHandler();
		// Without a handler nothing is posted, so no reload happens.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The drawer is closed inside the posted task, right before the subclass
					// fetches the list.
					if (drawerMenu != null) {
						drawerMenu.close();
					}
					getResourceList();
				}
			});
		}
	}

	/**
	 * 一覧更新のためのメソッド
	 */
	public void resumeUpdateList() {
		// Repository lists may skip this reload when StorageUtils says so; every subclass skips it
		// while the global delete-all or logout flags are set.
		if (this instanceof RepositoryResourceListFragment) {
			// 復帰時の再読み込みをスキップ
			if (StorageUtils.skipResumeServerReload()) {
				return;
			}
		}
		if (PasscodeInputFragment.deleteAllFlag || ProselfApp.duringLogoutFlag) {
			return;
		}
		// ハンドラ経由で一覧を取得する
		Handler handler = getHandler();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (drawerMenu != null) {
						drawerMenu.close();
					}
					getResourceList();
				}
			});
		}
	}

	/**
	 * アダプタを破棄する
	 */
	public void releaseAdapter() {
		// Safe to call repeatedly: the adapter is destroyed once and the field is left null.
		if (adapter != null) {
			adapter.onDestroy();
		}
		adapter = null;
	}

	protected void resetList() {
		// Without a context no new adapter is built, and whatever adapter the field still holds is
		// attached to the list again.
		if (context != null) {
			// 生成したアダプタを破棄する
			releaseAdapter();

			// A fresh adapter gets its top flag, path, modes and listeners before the list is
			// handed over, so the items arrive already in sortOrder.
			adapter = createAdapter();
			adapter.setTop(top);
			adapter.setPath(getPath());
			adapter.setEditMode(isEditMode());
			adapter.setSelectMode(isSelectMode());
			adapter.setSortListener(this);
			adapter.setMenuListener(this);
			adapter.setResourceList(resourceList, sortOrder);
		}
		setListAdapter(adapter);
	}

	/**
	 * Called by resetList each time the list is rebuilt, including after a back press in select
	 * mode.
	 */
	public abstract AbstResourceListAdapter createAdapter();

	public abstract void initParams(Activity activity);

	/**
	 * Run on the handler by updateList and resumeUpdateList after the drawer is closed.
	 */
	public abstract void getResourceList();

	public void clearSelectedResourceList() {
		if (selectedItemList != null) {
			selectedItemList.clear();
		}
	}

	/**
	 * Called from onResume, onMenuIconClick and the complete-select and complete-edit menu actions
	 * to show the current resourceList.
	 */
	public abstract void setResourceList(ArrayList<IResource> resourceList);

	@Override
	public boolean isEditMenuVisible() {
		return true;
	}

	/**
	 * The title is the display name. Without one, the last part of the path is used, and "(TOP)"
	 * when nothing is left or the name is "/". For example, "/docs/report" splits into "", "docs"
	 * and "report", so the title is "report". "/".split("/") gives an empty array, so the name
	 * becomes "" and then "(TOP)".
	 */
	public void setFragmentMenuTitle() {
		String path = getPath();
		String name = getDisplayName();
		if(path != null && !"".equals(path)   && (name == null || name.length()==0)){
			String[] paths = path.split("/");
			if(paths.length > 0) {
				// 表示名がない場合はパスの末尾を使う
				name = paths[paths.length-1];
			}else{
				name = "";
			}
		}

		if(name == null || name.length()==0 ||name.equals("/")){
			name = "(TOP)";
		}
		setFragmentMenuTitle(name);
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_resource_list;
	}

	@Override
	protected int getEditMenuItemId() {
		return R.id.action_edit_right;
	}

	@Override
	public void onSortItemClick(SortUtils.SortOrder sortOrder) {
		// Ignored while no adapter exists; otherwise the order is stored for this container, kept
		// in the field and applied to the adapter.
		if (adapter != null) {
			// ソート順を保持
			ProselfApp app = (ProselfApp) getActivity().getApplication();
			app.setRepositorySortOrder(getParentContainerId(), sortOrder);
			setSortOrder(sortOrder);
			adapter.sort(sortOrder);
		}
	}

	@Override
	public void onMenuIconClick(ArrayList<IRowItem> checkedItemList) {
		// フォーカスを一旦クリアし、選択状態をリセットする
		requestFocus();
		// The drawer gets a fresh adapter matching the subclass type, with flags taken from the
		// static server state; the list is then pushed again and the drawer toggled for the
		// checked rows.
		if (drawerMenu != null) {
			if (this instanceof RepositoryResourceListFragment) {
				// ドロワーアダプタのセットしなおし ドロアーのmenuListのリセット
				drawerMenu.drawerAdapter.setServerListPage(false);
				drawerMenu.setDrawerAdapter(new DrawerMenuAdapter(getActivity()));
				drawerMenu.drawerAdapter.setConnectableServer(!RepositoryResourceListFragment.cannotConnectServerFlag);
				drawerMenu.drawerAdapter.setSpecialDirectory(RepositoryManageFragment.isSpecialDirectory);
				drawerMenu.drawerAdapter.initMenuList();
				this.setResourceList(resourceList);
			} else if (this instanceof LocalResourceListFragment) {
				// ドロワーアダプタのセットしなおし ドロアーのmenuListのリセット
				drawerMenu.setDrawerAdapter(new LocalDrawerMenuAdapter(getActivity()));
				drawerMenu.drawerAdapter.setConnectableServer(!RepositoryResourceListFragment.cannotConnectServerFlag);
				this.setResourceList(resourceList);
			}
			drawerMenu.toggle(checkedItemList);
		}
	}

	public void export(String newPath) {
		File file = new File(newPath);
		if (newPath.startsWith("/")) {
			newPath = "file://" + newPath;
		}
	    String mimeType = FileUtils.getMimeType(newPath);
		// Falls back to the text after the last dot; only exact lower-case or upper-case suffixes
		// match. For example, "/x/a.pages" matches its entry, "/x/a.Pages" gets text/plain, and a
		// path with no dot uses the whole path as the suffix and gets text/plain.
		if(mimeType == null) {
			// MimeTypeが取得できない場合　ファイルサフィックスからチェック
			String suffix = newPath.substring(newPath.lastIndexOf(".") + 1, newPath.length());
			if (suffix.equals("xdw") || suffix.equals("XDW")) {
				mimeType = "application/vnd.fujixerox.docuworks";
			} else if(suffix.equals("numbers") || suffix.equals("NUMBERS")){
				mimeType = "application/vnd.apple.numbers";
			} else if(suffix.equals("pages") || suffix.equals("PAGES")){
				mimeType = "application/vnd.apple.pages";
			} else {
				mimeType = "text/plain";
			}
		}
	    // MimeTypeを設定
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType(mimeType);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			Uri fileUri = FileProvider.getUriForFile(
					context,
					ApplicationUtils.getAppId() + ".fileprovider",
					new File(Uri.parse(newPath).getPath()));
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		}else {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}

		// Each activity that can receive the share becomes its own explicit intent, except
		// activities of this app.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		List<Intent> targetedIntents = new ArrayList<Intent>();
		List<String> intentPackageList = new ArrayList<String>();
		for (ResolveInfo info : resInfo) {
			String packageName = info.activityInfo.packageName;

			if( packageName.equals(ApplicationUtils.getAppId())){
				// このパッケージは対象にしない
				continue;
			}
			for( String name : intentPackageList ){
				name.equals(packageName);
			}
			// The copy keeps the type and stream extra of the base intent, and setClassName pins
			// it to that one activity.
			Intent targeted = new Intent(intent);
			targeted.setPackage(packageName);
			targeted.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			targetedIntents.add(targeted);
			intentPackageList.add(packageName);

		}

		String title = getResources().getString(R.string.choose_application);
		// The first filtered intent becomes the chooser's main target and the rest go in as
		// initial intents. With no matching activity the list is empty, and the catch below
		// tells the user the file could not be exported.
		try {
			// The first explicit intent is the chooser's main target, and the rest are added as
			// initial intents.
			Intent chooser = Intent.createChooser(targetedIntents.remove(0), title);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[]{}));
			startActivity(chooser);
		}catch(Exception e)	{
			// When no chooser could be started, the user is told the export failed and the list is
			// reloaded.
			Toast.makeText(context, R.string.cannot_export, Toast.LENGTH_LONG).show();
			this.updateList();
		}
	}
	public void closeDrawer() {
		if (drawerMenu != null) {
			drawerMenu.close();
		}
	}
	public void openDrawer(ArrayList<IRowItem> items) {
		if (drawerMenu != null) {
			drawerMenu.open(items);
		}
	}

	/**
	 * Reports false when there is no drawer.
	 */
	public boolean isOpenDrawer() {
		if (drawerMenu != null) {
			return drawerMenu.isOpen();
		}
		return false;
	}

	public void toggleDrawer(ArrayList<IRowItem> items) {
		if (drawerMenu != null) {
			drawerMenu.toggle(items);
		}
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		setMenuItemEnabled(R.id.action_edit_right, true);
		if (isTop()) {
			setMenuItemVisible(R.id.action_go_parent, false);
		} else {
			setMenuItemVisible(R.id.action_go_parent, false);
		}
		if (adapter != null && adapter.getCheckedItemList().size() > 0) {
			setMenuItemIcon(R.id.action_menu, R.drawable.ic_action_overflow);
			setMenuItemEnabled(R.id.action_menu, true);
		} else {
			setMenuItemIcon(R.id.action_menu, R.drawable.ic_action_overflow);
			setMenuItemEnabled(R.id.action_menu, true);
		}
		// In edit mode, reload is hidden and complete-edit shown; with nothing checked, the menu
		// item is disabled and the edit button hidden.
		if (isEditMode()) {
			setMenuItemVisible(R.id.action_reload, false);
			if (adapter != null && adapter.getCheckedItemList().size() > 0) {
				setMenuItemVisible(R.id.action_menu, true);
			} else {
				setMenuItemVisible(R.id.action_menu, true);
				setMenuItemEnabled(R.id.action_menu, false);
				setMenuItemVisible(R.id.action_edit_right, false);
			}
			setMenuItemVisible(R.id.action_complete_edit, true);
		} else {
			// Outside edit mode, reload is shown with the refresh icon, while the menu and
			// complete-edit items are hidden.
			setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
			setMenuItemEnabled(R.id.action_reload, true);
			setMenuItemVisible(R.id.action_reload, true);
			setMenuItemVisible(R.id.action_menu, false);
			setMenuItemVisible(R.id.action_complete_edit, false);
		}

		if (!isEditMode()) {
			setMenuItemVisible(R.id.action_edit_right, true);
			setMenuItemVisible(R.id.action_complete_select, false);
		}

	}

	@Override
	public boolean isEditMode() {
		return super.isEditMode();
	}

	@Override
	public void setEditMode(boolean editMode) {
		super.setEditMode(editMode);
		// Turning edit mode on also ends select mode; the adapter is updated and redrawn, and the
		// menu is rebuilt for the new mode.
		if (editMode) {
			this.setSelectMode(false);
		}
		if (adapter != null) {
			adapter.setEditMode(isEditMode());
			adapter.notifyDataSetChanged();
		}
		initFragmentMenu();
	}

	@Override
	public void toggleEditMode() {
		super.toggleEditMode();
		// After the toggle, select mode follows edit mode, so entering edit mode turns select mode
		// on and leaving it turns select mode off.
		this.setSelectMode(isEditMode());
	}

	@Override
	public void onBackPressed() {
		// Back closes the drawer first, then ends select mode, then pops the back stack; when none
		// applies, nothing happens.
		if (isOpenDrawer()) {
			closeDrawer();
		}else if (isSelectMode()) {
			setSelectMode(false);
			// Adapterのチェックを外すためにリストリセットする。
			resetList();
		} else if (hasBackStack()) {
			getManager().popBackStack();
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View v) {
		// フォーカスを一旦クリアし、選択状態をリセットする
		requestFocus();
		// Returns true for the four items handled here; any other id goes to the superclass.
		boolean proced = true;
		switch (v.getId()) {
		case R.id.action_menu:
			// The adapter handles the click first, and the drawer is then toggled with the rows
			// checked at that point.
			adapter.onClick(v);
			toggleDrawer(adapter.getCheckedItemList());
			break;
		case R.id.action_complete_select:
			setSelectMode(false);
			clearSelectedResourceList();
			initFragmentMenu();
			setResourceList(resourceList);
			break;
		case R.id.action_edit_right:
			// In edit mode this button closes the drawer and leaves edit mode; otherwise the
			// adapter handles the click.
			if (isEditMode()) {
				drawerMenu.close();
				toggleEditMode();
			} else {
				adapter.onClick(v);
			}
			break;
		case R.id.action_complete_edit:
			drawerMenu.close();
			// Leaves edit mode, clears the selection and shows the list again.
			toggleEditMode();
			setSelectMode(false);
			clearSelectedResourceList();
			setResourceList(resourceList);
			break;
		default:
			proced = false;
		}
		return !proced ? super.onFragmentMenuItemSelected(fragmentMenu, v)
				: proced;
	}

	@Override
	public boolean canDestroy() {
		return super.canDestroy();
	}

	/**
	 * リソース削除の確認ダイアログの表示
	 *
	 * @param checkedItemList 削除対象のリソース
	 */
	public void showDeleteConfirmDialog(ArrayList<IRowItem> checkedItemList) {
		SimpleDialogFragment dialog;
		// Callers pass at least one item. The message depends on how many items there are and, for
		// a single item, whether it is a folder; the single item is cast to IResource.
		if (checkedItemList.size() > 1) {
			// 複数選択時
			dialog = SimpleDialogFragment.newInstance(R.string.confirm,
					R.string.do_you_really_want_to_delete_items);
		} else {
			// 単一選択時
			if (((IResource) checkedItemList.get(0)).isDirectory()) {
				// ディレクトリ選択時
				dialog = SimpleDialogFragment.newInstance(R.string.confirm,
						R.string.do_you_really_want_to_delete_folder);
			} else {
				// ファイル選択時
				dialog = SimpleDialogFragment.newInstance(R.string.confirm,
						R.string.do_you_really_want_to_delete_file);
			}
		}
		// The handler gets this fragment and the same list, so the dialog's answer can act on
		// exactly these items.
		dialog.setDialogListener(new DeleteConfirmDialogHandler(this, checkedItemList));
		showDialog(dialog, "delete_confirm_dialog");
	}

	public void showNewResourceNameInputDialog(IResource resource) {
		ResourceNameInputDialogFragment dialog;

		// The dialog is pre-filled with the current name, using the folder or the file variant.
		String defResourceName = resource.getName();
		if (resource.isDirectory()) {
			dialog = ResourceNameInputDialogFragment
					.newRenameFolderInstance(defResourceName);
		} else {
			dialog = ResourceNameInputDialogFragment
					.newRenameFileInstance(defResourceName);
		}
		dialog.setDialogListener(new NewResourceNameInputDialogHandler(this,
				resource));
		showDialog(dialog, "new_resource_name_input_dialog");
	}

	public abstract void delete(ArrayList<IRowItem> checkedItemList);

	public abstract void makeDirectory(String name);

	public abstract void rename(IResource resource, String newName);

	/**
	 * Null when no adapter exists, which getNewFolderName passes on to PathUtils.
	 */
	public ArrayList<String> getResourceNameList() {
		if (adapter != null) {
			return adapter.getResourceNameList();
		}
		return null;
	}

	public abstract boolean sameNameWithIgnoreCase();

	public abstract void showNewFolderNameInputDialog();

	/**
	 * 移動、コピー、アップロードの移動先として選択可能かどうか？
	 */
	public boolean checkDroppable() {
		FragmentActivity activity = getActivity();
		// Only a ScrollActivity can answer. The event names the container holding this fragment:
		// first_content maps to FIRST_ITEM_LONG_TAPPED, anything else to SECOND_ITEM_LONG_TAPPED,
		// and the activity decides whether the other side can accept the drop.
		if (activity instanceof ScrollActivity) {
			int move_other_destination_select_event = (getParentContainerId() == R.id.first_content ? FragmentEvent.FIRST_ITEM_LONG_TAPPED
					: FragmentEvent.SECOND_ITEM_LONG_TAPPED);
			FragmentEvent e = new FragmentEvent(this,
					move_other_destination_select_event);
			return ((ScrollActivity) activity).checkDroppableOtherSide(e);
		}
		return false;
	}

	/**
	 * リポジトリのコピー保存先選択
	 *
	 * @param resource コピー対象のリソース
	 */
	public void startCopyDestinationSelect(IResource resource) {

		startDestinationSelect(resource, MODE_COPY);
	}

	/**
	 * リポジトリの移動先選択
	 *
	 * @param resource 移動対象のリソース
	 */
	public void startMoveDestinationSelect(IResource resource) {
		startDestinationSelect(resource, MODE_MOVE);
	}


	/**
	 * リソース移動先選択画面の表示
	 *
	 * @param resource
	 * @param mode
	 */
	public void startDestinationSelect(final IResource resource, final int mode) {
		// The extras carry the current path as both path and back_path, along with the source
		// path, the copy or move mode, the credentials and the index, so the picker can act and
		// return here.
		final Intent data = new Intent();
		String path = getPath();
		data.putExtra("index", getIndex());
		data.putExtra("path", path);
		data.putExtra("src_path", resource.getPath());
		data.putExtra("mode", mode);
		data.putExtra("user", getUser());
		data.putExtra("sso_token", getSsotoken());
		data.putExtra("user", getUser());
		data.putExtra("password", getPassword());
		data.putExtra("proxy_user", getProxyUser());
		data.putExtra("proxy_password", getProxyPassword());
		data.putExtra("index", getIndex());
		// path を返却用として取得
		data.putExtra("back_path", path);
		// The mode is also stored in the shared static field.
		AbstResourceListFragment.mode = mode;

		// 選択画面は遅延させて表示する。
		if (this instanceof RepositoryResourceListFragment) {
			handler.postDelayed(new Runnable() {
				public void run() {
					SelectResourceListFragment.newInstance(data.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		} else if (this instanceof LocalResourceListFragment) {
			handler.postDelayed(new Runnable() {
				public void run() {
					// アプリケーションフォルダに移動チェック値をローカルストレージ移動先選択画面に渡す
					SharedPreferences sp = context.getSharedPreferences("local", Activity.MODE_PRIVATE);
					data.putExtra("move_to_application_folder_flag",
							sp.getBoolean("moveToApplicationFolderFlag", true));
					SelectLocalResourceListFragment.newInstance(data.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		}
	}
	/**
	 * コピーもしくはムーブした先で選択キャンセルボタンを押したときの戻り先制御。編集モードを維持するため。
	 *
	 */
	public void startRestoreCopyOrMove() {
		final Intent data = new Intent();
		// Needs saveSelectInfo to have run first, since selectPath is used as is. Repeated slashes
		// are collapsed in a loop: "/a//b///c" becomes "/a/b//c" and then "/a/b/c".
		String path = selectPath;
		while (path.indexOf("//") != -1) {
			path = path.replace("//", "/");
		}
		data.putExtra("path", path);
		data.putExtra("src_path", selectSrcPath);
		data.putExtra("mode", selectIntMode);
		data.putExtra("user", getUser());
		data.putExtra("password", getPassword());
		data.putExtra("proxy_user", getProxyUser());
		data.putExtra("proxy_password", getProxyPassword());
		data.putExtra("index", getIndex());
		// path を返却用として取得
		data.putExtra("back_path", path);
		mode = mode;

		// 選択画面は遅延させて表示する。
		if (this instanceof RepositoryResourceListFragment) {
			handler.postDelayed(new Runnable() {
				public void run() {
					SelectResourceListFragment.newInstance(data.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		} else if (this instanceof LocalResourceListFragment) {
			handler.postDelayed(new Runnable() {
				public void run() {
					SelectLocalResourceListFragment.newInstance(data.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		}
	}

	/**
	 * 選択情報を保存する
	 *
	 * @param path
	 * @param srcPath
	 * @param intMode
	 */
	public void saveSelectInfo(String path, String srcPath, int intMode) {
		// Keeps the last destination choice so startRestoreCopyOrMove can reopen the picker with
		// it.
		this.selectPath = path;
		this.selectSrcPath = srcPath;
		this.selectIntMode = intMode;

	}

	/**
	 * アップロード先選択の要求を送る
	 *
	 * @param uploadData
	 * @param index
	 */
	public void uploadStartDestinationSelect(Intent uploadData, int index) {

		// Unlike copy and move, no picker is opened here: the current path, the upload's source
		// path and resource names, and the index as the mode go out in a SELECT_DESTINATION event.
		final Intent data = new Intent();
		Bundle bundle = uploadData.getExtras();

		data.putExtra("path", getPath());
		data.putExtra("src_path", bundle.getString("path"));
		data.putExtra("mode", index);
		data.putExtra("resource_names",
				bundle.getStringArray("resource_names"));

		sendFragmentEvent(
				FragmentEvent.SELECT_DESTINATION, data);
	}

	protected String getNewFolderName() {
		// The base name comes from the string resource, and the list of existing names is passed
		// along with it.
		return PathUtils.getNewFolderName(context.getString(R.string.newfolder), getResourceNameList());
	}
}

/*
 * Shows a non-cancelable dialog for browsing one repository's folders and choosing where a
 * resource at srcPath should be copied or moved. initParams fills the repository index, path,
 * credentials, source and mode, and every navigation step changes the path and calls
 * getResourceList, which starts a GetResourceListTask with a handler bound to this fragment. When
 * setResourceList receives a listing, it takes the writable flag from that task's permission map
 * and rebuilds the menu. The footer's copy or move button is active only when checkExecutable
 * passes. Both footer buttons clear isSaveSelectInfo, refresh the RepositoryResourceListFragment
 * in the activity's first pane and dismiss; the confirm button also reports the chosen destination
 * to it.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ResourceNameInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.adapter.SelectRepositoryResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.SelectNewFolderNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.task.event.GetSelectResourceListTaskHandler;
import jp.co.velvenia.proself.client.android.select.task.event.SelectMakeDirectoryTaskHandler;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.MakeDirectoryTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class SelectResourceListFragment extends AbstSelectResourceListFragment{

	/**
	 * Last name segment of srcPath, set by setSrcName; checkExecutable refuses when it is null,
	 * empty or already listed in the current folder.
	 */
	private String srcName;
	/**
	 * Compared with MODE_COPY and MODE_MOVE to label the footer button, and passed on unchanged to
	 * onDestinationSelected.
	 */
	private int mode;
	// コピー・移動先を選択中かどうかのフラグ
	private boolean isSaveSelectInfo = true;

	/**
	 * Needs srcPath to be set first, so initParams calls it only after reading src_path.
	 */
	private void setSrcName(){
		srcName = PathUtils.getResourceName(srcPath);
	}

	/**
	 * Only the listed keys are copied into a fresh Bundle, so any other argument is dropped;
	 * initParams later recomputes top and takes the index from preferences instead.
	 */
	public static SelectResourceListFragment newInstance(Bundle args){
		SelectResourceListFragment f = new SelectResourceListFragment();
		Bundle b = new Bundle();
		b.putString("path", args.getString("path"));
		b.putBoolean("top", args.getBoolean("top"));
		b.putInt("position", args.getInt("position"));
		b.putString("user", args.getString("user"));
		b.putString("password", args.getString("password"));
		b.putString("proxy_user", args.getString("proxy_user"));
		b.putString("proxy_password", args.getString("proxy_password"));
		b.putString("src_path", args.getString("src_path"));
		b.putInt("mode", args.getInt("mode"));
		f.setArguments(b);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog d = super.onCreateDialog(savedInstanceState);
		setFragmentEventListener(this);
		setMenuItemVisible(R.id.action_reload, true);
		initViewSize();
		// With back and outside taps disabled, the dialog closes only through the footer buttons,
		// the reload-free dismiss paths below, or onPause.
		setCancelable(false);
	    return d;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Casts assume a ScrollActivity; the dialog dismisses itself on pause only while a
		// passcode is set, selection is still in progress, and the first pane is a
		// RepositoryManageFragment showing a RepositoryResourceListFragment.
		ScrollActivity activity = (ScrollActivity) getActivity();
		AbstFragment left = (AbstFragment)activity.findFragmentById(R.id.first_content);
		if(left instanceof RepositoryManageFragment) {
			AbstFragment center = (AbstFragment)((RepositoryManageFragment)left).findFragmentById(R.id.fragment_container);
			if(center instanceof RepositoryResourceListFragment) {
				if(AppPreferences.getPasscode(activity) != null && isSaveSelectInfo ) {
					dismiss();
				}
			}
		}
	}

	@Override
	public void initViewSize() {
		// The list height becomes screen height minus the select menu, the footer menu and a 100
		// px margin; for example 1920 - 150 - 120 - 100 = 1550.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
        View v = rootView.findViewById(R.id.list);
        ViewGroup.LayoutParams lp = v.getLayoutParams();

        v = findViewById(R.id.select_menu);
        lp.height = size.y;
        lp.height -= v.getLayoutParams().height;
        v = findViewById(R.id.footer_menu);
        lp.height -= v.getLayoutParams().height;
        lp.height -= 100;
        // v was reused for the two menus, so it is pointed back at the list; lp is the list's own
        // params object, changed in place.
        v = rootView.findViewById(R.id.list);
        v.setLayoutParams(lp);
	}

	@Override
	public void initParams() {
		Bundle args = getArguments();
		// The repository comes from the last-selected preference, not from the arguments.
		int index = AppPreferences.getLastSelectedRepositoryIndex(context);
		setIndex(index);
		setPath(args.getString("path"));
		setTop(isTop(index, getPath()));
		if(RepositoryPreferences.isSaveAuthInfo(context, getIndex())) {
			setUser(RepositoryPreferences.getUser(context, getIndex()));
			setPassword(RepositoryPreferences.getPassword(context, getIndex()));
		}
		// These run after the saved values, so argument credentials always replace them, even when
		// the argument is null.
		setUser(args.getString("user"));
		setPassword(args.getString("password"));
		if(RepositoryPreferences.isSaveProxyAuthInfo(context, getIndex())) {
			setProxyUser(RepositoryPreferences.getProxyUser(context, getIndex()));
			setProxyPassword(RepositoryPreferences.getProxyPassword(context, getIndex()));
		}
		setProxyUser(args.getString("proxy_user"));
		setProxyPassword(args.getString("proxy_password"));
		// srcPath must be assigned before setSrcName derives the name from it.
		srcPath = args.getString("src_path");
		setSrcName();
		mode = args.getInt("mode");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		// Disabled rows are ignored, and only directory content rows navigate; going into a folder
		// always clears top.
		if(v.isEnabled()) {
			IRowItem rowItem = (IRowItem)listAdapter.getItem(position);
			if(rowItem.isContent() && ((IResource)rowItem).isDirectory()) {
				setPath(((IResource)rowItem).getPath());
				setTop(false);
				getResourceList();
			}
		}
	}

	@Override
	public void getResourceList() {
		// The array order is index, user, password, proxy user, proxy password, path;
		// makeDirectory sends the same values followed by the new folder name.
		String[] params = new String[]{
				Integer.toString(getIndex()),
				getUser(),
				getPassword(),
				getProxyUser(),
				getProxyPassword(),
				getPath(),
			};
		GetSelectResourceListTaskHandler handler = new GetSelectResourceListTaskHandler(this);
		startTask(new GetResourceListTask()
			, handler
			, params
		);
	}

	@Override
	public void makeDirectory(String name){
		String[] params = new String[]{
				Integer.toString(getIndex()),
				getUser(),
				getPassword(),
				getProxyUser(),
				getProxyPassword(),
				getPath(),
				name,
		};
		SelectMakeDirectoryTaskHandler taskHandler = new SelectMakeDirectoryTaskHandler(this);
		startTask(new MakeDirectoryTask(), taskHandler, params);
	}

	@Override
	public void showNewFolderNameInputDialog(){
		// The dialog opens with an empty name, and its handler is bound to this fragment.
		ResourceNameInputDialogFragment dialogFragment = ResourceNameInputDialogFragment.newCreateFolderInstance("");
		dialogFragment.setDialogListener(new SelectNewFolderNameInputDialogHandler(this));
		showDialog(dialogFragment, "new_folder_name_input_dialog");
	}

	@Override
	public boolean nameIgnoreCase(){
		return false;
	}

	@Override
	public AbstSelectResourceListAdapter createAdapter(){
		return new SelectRepositoryResourceListAdapter(context);
	}

	@Override
	public void setResourceList(ArrayList<IResource> resourceList){
		// writable changes only when the current task is a GetResourceListTask with a permission
		// map: "1" under X-NG-CHECK-WRITABLE means writable, and any other value or a missing key
		// means not writable; a null map keeps the previous state.
		AbstProselfTask task = getTask();
		if(task != null && task instanceof GetResourceListTask) {
			HashMap<String, String> map = ((GetResourceListTask)task).getPermissionMap();
			if(map != null) {
				boolean writable = "1".equals(map.get("X-NG-CHECK-WRITABLE"));
				setWritable(writable);
			}
		}

		// The field is replaced only when an adapter exists, so the adapter and field stay in
		// step.
		if(adapter != null){
			adapter.setResourceList(resourceList);
			this.resourceList = resourceList;
		}

		// The menu is rebuilt after writable is updated, so the new-folder item follows the latest
		// permission.
		initFragmentMenu();
	}

	@Override
	public void initFragmentMenu() {
		// Back is shown only below top, and new folder only when writable; reload is always hidden
		// and disabled here, and initReloadButton turns it back on.
		super.initFragmentMenu();

		if(isTop()) {
			setMenuItemVisible(R.id.action_back, false);
		} else {
			setMenuItemVisible(R.id.action_back, true);
		}
		if(isWritable()) {
			setMenuItemVisible(R.id.newfolder, true);
		} else {
			setMenuItemVisible(R.id.newfolder, false);
		}
		setMenuItemVisible(R.id.action_reload, false);
		setMenuItemEnabled(R.id.action_reload, false);
	}

	@Override
	public void initReloadButton() {
		initFragmentMenu();
		setMenuItemVisible(R.id.action_reload, true);
		setMenuItemEnabled(R.id.action_reload, true);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
		// Handled items return true, except the title, which returns the back-path dialog's
		// result; unknown ids return false.
		boolean ret = true;
		switch(v.getId()) {
		case R.id.action_reload:
			updateList();
			break;
		case R.id.action_back:
			backToUpperDirectory();
			break;
		case R.id.newfolder:
			showNewFolderNameInputDialog();
			break;
		case R.id.menu_title:
			ret = showSelectBackPathDialog(menu,v);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Drops one trailing slash, asks PathUtils.getResourcePath for the containing path, recomputes
	 * top and reloads the list.
	 */
	private void backToUpperDirectory() {
		String path = getPath();
		if(path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		path = PathUtils.getResourcePath(path);
		setPath(path);
		setTop(isTop(getIndex(), path));
		getResourceList();
	}

	@Override
	public void initCancelButton() {
		View view = findViewById(R.id.select_cancel);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}


	@Override
	public void initFooterMenu() {
		// コピーor移動フォルダ選択画面でキャンセルが押されたらサーバフラグメント画面を再取得
		findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag first keeps onPause from acting while the dialog is being
				// closed here.
				isSaveSelectInfo = false;
				AbstFragment left = (AbstFragment)((ScrollActivity)getActivity()).findFragmentById(R.id.first_content);
				if(left instanceof AbstManageFragment) {
					AbstFragment center = (AbstFragment)((AbstManageFragment)left).findFragmentById(R.id.fragment_container);
					if(center instanceof RepositoryResourceListFragment) {
						RepositoryResourceListFragment repositoryResourceListFragment = ((RepositoryResourceListFragment)center);
						repositoryResourceListFragment.updateList();
					}
				}
				dismiss();
			}
		});

		TextView folder = (TextView) findViewById(R.id.select_folder);
		// Any other mode leaves the label as laid out.
		if(mode == MODE_COPY) {
			folder.setText(R.string.copy);
		} else if(mode == MODE_MOVE) {
			folder.setText(R.string.move);
		}

		// The enabled state is decided once, from checkExecutable at the time this method runs.
		if(checkExecutable()) {
			folder.setEnabled(true);
			folder.setTextColor(getResources().getColor(R.color.holo_blue));
			folder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSaveSelectInfo = false;
					AbstFragment left = (AbstFragment)((ScrollActivity)getActivity()).findFragmentById(R.id.first_content);
					if(left instanceof AbstManageFragment) {
						AbstFragment center = (AbstFragment)((AbstManageFragment)left).findFragmentById(R.id.fragment_container);
						if(center instanceof RepositoryResourceListFragment) {
							RepositoryResourceListFragment repositoryResourceListFragment = ((RepositoryResourceListFragment)center);
							repositoryResourceListFragment.updateList();
							// The source list is refreshed, then told the source path, the current
							// folder and the mode.
							repositoryResourceListFragment.onDestinationSelected(srcPath, getPath(), mode);
						}
					}
					dismiss();
				}
			});
		} else {
			folder.setEnabled(false);
		    folder.setTextColor(getResources().getColor(R.color.button_text_shadow));
		}
	}

	/**
	 * Refuses when the folder is not writable, there is no source, the current folder equals the
	 * source path after normalization, the source name is empty, there is no adapter, or the name
	 * already exists here; for example, srcPath "/docs/a.txt" while viewing "/docs" is refused
	 * because a.txt is listed.
	 */
	public boolean checkExecutable() {
		if(!isWritable() || srcPath == null) {
			return false;
		}
		if(PathUtils.getNormalizedPath(getPath()).equals(PathUtils.getNormalizedPath(srcPath))) {
			return false;
		}
		if(srcName == null || "".equals(srcName) ||
			adapter == null || PathUtils.existsSameName(srcName, adapter.getResourceNameList(), nameIgnoreCase())) {
			return false;
		}
		return true;
	}

	/**
	 * Strips one leading and one trailing slash from both the repository domain and the path
	 * before an exact compare, so a domain "/home/" and a path "home" count as top.
	 */
	private boolean isTop(int index, String path) {
		String domain = RepositoryPreferences.getDomain(context, index);
		if(domain.endsWith("/")) {
			domain = domain.substring(0, domain.length() - 1);
		}
		if(domain.startsWith("/")) {
			domain = domain.substring(1, domain.length());
		}
		if(path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if(path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		return path.equals(domain);
	}

	/**
	 * Builds a list of the folders above the current one and lets the user jump back several
	 * levels. The loop walks back through the repository URL one '/' at a time until two slashes
	 * are adjacent, which is the "//" after the scheme; prevEnd then marks where the URL's own
	 * path begins. With no URL path, the current path "/a/b" yields "(TOP)", "a", "b".
	 */
	public boolean showSelectBackPathDialog(FragmentMenu menu, View v) {
		synchronized (this) {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle(getActivity().getResources().getString(R.string.back_path));
			int start = 0;
			int end = 0;
			int prevEnd = 0;
			boolean first = true;
			String path = getPath();
			SharedPreferences pref = RepositoryPreferences.getPrefs(getActivity(), getIndex());
			String domain = pref.getString("url", "");
			while(domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}
			if(path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if(!path.startsWith("/")) {
				path = "/" + path;
			}

			// 何階層上まで戻れるかチェックして AlertDialogのlistに入れる準備をする
			String[] strArray = new String[]{};
			String rest = domain;
			while(true) {
				end = rest.lastIndexOf("/");
				rest = rest.substring(0, rest.lastIndexOf("/"));
				start = rest.lastIndexOf("/");
				if(end - start == 1) {
					String[] tmpArray = null;
					// TOPに戻るまでを表す
					if(first) {
						String[] pathDirArray = path.split("/");
						// Splitting "/" gives an empty array, so a single slot is made for
						// "(TOP)".
						if(pathDirArray.length == 0) {
							pathDirArray = new String[1];
						}
						tmpArray = new String[pathDirArray.length];
						pathDirArray[0] = "(TOP)";
						for(int i = 1;i <= pathDirArray.length;i++) {
							tmpArray[i - 1] = pathDirArray[i - 1];
						}
					} else {
						if(path.startsWith("/")) {
							path = path.substring(1, path.length());
						}
						if(path.endsWith("/")) {
							path = path.substring(0, path.length() - 1);
						}
						String[] pathDirArray = path.split("/");
						// The URL's path segments are counted against the current path's segments
						// to decide how many leading entries to skip.
						String[] domainDirArray = domain.substring(prevEnd + 1, domain.length()).split("/");
						if(pathDirArray.length != domainDirArray.length) {
							tmpArray = new String[pathDirArray.length + 1 - domainDirArray.length];
							pathDirArray[0] = "(TOP)";
							for(int i = 1;i < pathDirArray.length - domainDirArray.length + 1;i++) {
								tmpArray[i - 1] = pathDirArray[i - 2 + domainDirArray.length];
							}
						} else {
							tmpArray = new String[1];
							pathDirArray[0] = "(TOP)";
							tmpArray[0] = pathDirArray[pathDirArray.length - 1];
						}
					}
					strArray = tmpArray;
					break;
				}
				prevEnd = end;
				first = false;
			}
			final String[] backList = strArray;
			adb.setItems(backList, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Log.d("TEST", backList[which]);
					// Tapping entry which moves up length - which - 1 levels, for example "(TOP)"
					// in a three-entry list moves up 2; each step calls backToUpperDirectory,
					// which reloads the list.
					int backTimes = backList.length - which - 1;
					Log.d("backTimes", String.valueOf(backTimes));
					for(int i = 0;i < backTimes;i++) {
						backToUpperDirectory();
					}
				}
				});
			adb.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
			adb.create().show();
			// Always returns false, so a title tap is reported as not handled.
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return null;
	}
}

/*
 * Shows a dialog that the back key and outside taps cannot close, where the user browses a saved
 * repository's folders and picks one as the upload destination. Login and proxy credentials come
 * from the fragment arguments, or from stored preferences when the passed password is blank.
 * Opening a folder, going up or jumping back through the title sets the path, and getResourceList
 * then starts a GetResourceListTask. setResourceList takes the writable flag from the current
 * task, and that flag decides whether the new-folder item and the select button are active.
 * Choosing the folder sends a SELECT_FOLDER event carrying the current path and closes the dialog.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.dialog.ResourceNameInputDialogFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.adapter.SelectUploadRepositoryResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.SelectNewFolderNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.select.task.event.GetSelectResourceListTaskHandler;
import jp.co.velvenia.proself.client.android.select.task.event.SelectMakeDirectoryTaskHandler;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.MakeDirectoryTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class UploadSelectResourceListFragment extends AbstSelectResourceListFragment{

	/**
	 * Copies only the listed keys into a fresh Bundle, so other entries in params are dropped;
	 * missing keys come back as null, false or 0 from the Bundle getters.
	 */
	public static UploadSelectResourceListFragment newInstance(Bundle params) {
		UploadSelectResourceListFragment fragment = new UploadSelectResourceListFragment();
		Bundle args = new Bundle();
		args.putString("path", params.getString("path"));
		args.putBoolean("top", params.getBoolean("top"));
		args.putInt("position", params.getInt("position"));
		args.putString("user", params.getString("user"));
		args.putString("password", params.getString("password"));
    	args.putString("proxy_user", params.getString("proxy_user"));
    	args.putString("proxy_password", params.getString("proxy_password"));
    	args.putString("sso_token", params.getString("sso_token"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setFragmentEventListener(this);

        // Reload starts visible here; initFragmentMenu hides it again and initReloadButton turns
        // it back on.
        setMenuItemVisible(R.id.action_reload, true);

        initViewSize();
        // Within this class the dialog closes only through the cancel and select buttons.
        this.setCancelable(false);

        return dialog;
    }

	@Override
	public void initViewSize() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
    	Point point = new Point();
    	display.getSize(point);
    	View layout = findViewById(R.id.list);
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		int menuHeight = findViewById(R.id.select_menu).getLayoutParams().height;
		int footerMenuHeight = findViewById(R.id.footer_menu).getLayoutParams().height;
		// 余白分として100を差し引く
		params.height = point.y - menuHeight - footerMenuHeight - 50*2;
		layout.setLayoutParams(params);
	}

	@Override
	public void initParams() {
		Bundle bundle = this.getArguments();

        setIndex(bundle.getInt("position"));
        setPath(bundle.getString("path"));
        setTop(bundle.getBoolean("top"));
        setUser(bundle.getString("user"));
        setPassword(bundle.getString("password"));
        // Stored credentials replace the passed ones only when saving is enabled for this
        // repository index and the passed password is null or empty; the user name is replaced
        // too, even if one was passed.
        if(RepositoryPreferences.isSaveAuthInfo(context, getIndex())) {
        	if(getPassword() == null || getPassword().equals("")) {
        		setUser(RepositoryPreferences.getUser(context, getIndex()));
        		setPassword(RepositoryPreferences.getPassword(context, getIndex()));
        	}
        }
        setSsotoken(bundle.getString("sso_token"));
    	setProxyUser(bundle.getString("proxy_user"));
    	setProxyPassword(bundle.getString("proxy_password"));
    	// Proxy credentials follow the same rule, keyed on the proxy password.
    	if(RepositoryPreferences.isSaveProxyAuthInfo(context, getIndex())) {
    		if(getProxyPassword() == null || getProxyPassword().equals("")) {
    			setProxyUser(RepositoryPreferences.getProxyUser(context, getIndex()));
    			setProxyPassword(RepositoryPreferences.getProxyPassword(context, getIndex()));
        	}
    	}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		IRowItem row = (IRowItem) listAdapter.getItem(position);
		// Only content rows that are directories navigate. Top is cleared directly rather than
		// recomputed with isTop.
		if (row.isContent()) {
			IResource resource = (IResource) row;
			if (resource.isDirectory()) {
				setPath(resource.getPath());
				setTop(false);
				getResourceList();
			}
		}
	}

	@Override
	public void updateList() {
		super.updateList();
	}

	@Override
	public void getResourceList() {
		// Parameters are positional: index, user, password, proxy user, proxy password, path, then
		// the SSO token. makeDirectory fills the same first six slots and puts the folder name
		// last.
		String[] params = {Integer.toString(getIndex()), getUser(), getPassword(),
				getProxyUser(), getProxyPassword(), getPath(), getSsotoken()};
		GetSelectResourceListTaskHandler handler = new GetSelectResourceListTaskHandler(this);
		startTask(new GetResourceListTask(), handler, params);
	}

	@Override
	public void makeDirectory(String name) {
		String[] params = {Integer.toString(getIndex()), getUser(), getPassword(),
				getProxyUser(), getProxyPassword(), getPath(), name};
		SelectMakeDirectoryTaskHandler handler = new SelectMakeDirectoryTaskHandler(this);
		startTask(new MakeDirectoryTask(), handler, params);
	}

	@Override
	public boolean nameIgnoreCase() {
		return false;
	}

	@Override
	public void showNewFolderNameInputDialog() {
		ResourceNameInputDialogFragment dialog = ResourceNameInputDialogFragment.newCreateFolderInstance("");
		dialog.setDialogListener(new SelectNewFolderNameInputDialogHandler(this));
		showDialog(dialog, "new_folder_name_input_dialog");
	}

	@Override
	public AbstSelectResourceListAdapter createAdapter() {
		return new SelectUploadRepositoryResourceListAdapter(context);
	}

	@Override
	public void setResourceList(ArrayList<IResource> resourceList) {
		// The writable flag is taken only when the current task is a GetResourceListTask with a
		// permission map; it is true only for the exact value "1", and stays unchanged when there
		// is no task or no map.
		AbstProselfTask task = getTask();
		if(task != null) {
			if(task instanceof GetResourceListTask) {
				HashMap<String, String> map = ((GetResourceListTask) task).getPermissionMap();
				if(map != null) {
					setWritable("1".equals(map.get("X-NG-CHECK-WRITABLE")));
				}
			}
		}
		// Without an adapter the list is neither shown nor stored, but the menu is still refreshed
		// so back and new folder follow the current top and writable state.
		if(adapter != null) {
        	adapter.setResourceList(resourceList);
        	this.resourceList = resourceList;
        }
        initFragmentMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns null, so the fragment builds no view here and what it shows is the dialog from
		// onCreateDialog.
		return null;
	}

	@Override
	public void initFragmentMenu() {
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
    	// Every menu refresh hides and disables reload; initReloadButton is the path that restores
    	// it.
    	setMenuItemVisible(R.id.action_reload, false);
    	setMenuItemEnabled(R.id.action_reload, false);
	}

	@Override
	public void initReloadButton() {
		// initFragmentMenu must run first because it hides and disables reload; the next two lines
		// undo that.
		initFragmentMenu();
    	setMenuItemVisible(R.id.action_reload, true);
    	setMenuItemEnabled(R.id.action_reload, true);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		// Back, reload and new folder count as handled. A title tap returns what
		// showSelectBackPathDialog returns, which is false, and any other view is left unhandled.
		boolean consumed = true;
		if(view.getId() == R.id.action_back) {
			backToUpperDirectory();
    	} else if(view.getId() == R.id.action_reload) {
    		updateList();
    	} else if(view.getId() == R.id.newfolder) {
    		showNewFolderNameInputDialog();
    	} else if(view.getId() == R.id.menu_title) {
    		consumed = showSelectBackPathDialog(menu, view);
    	} else {
    		consumed = false;
    	}
		return consumed;
	}

	private void backToUpperDirectory() {
		String path = getPath();
		// One trailing slash is removed before PathUtils.getResourcePath runs, and its result
		// becomes the new path.
		path = PathUtils.getResourcePath(
				path.endsWith("/") ? path.substring(0, path.length()-1) : path);
		setPath(path);
		// Top is recomputed against the repository domain, and the reload means each call starts
		// its own GetResourceListTask.
		setTop(isTop(getIndex(), path));
		getResourceList();
	}

	@Override
	public void initCancelButton() {
		findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dismiss();
        	}
		});
	}

	@Override
	public void initFooterMenu() {
		findViewById(R.id.select_cancel).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dismiss();
        	}
		});

		TextView select = (TextView)findViewById(R.id.select_folder);
		select.setText(R.string.upload_select_folder);
    	// The select button is enabled only when the last listing reported the folder writable;
    	// otherwise it is disabled and greyed.
    	if(isWritable()) {
    		select.setEnabled(true);
    		select.setTextColor(getResources().getColor(R.color.holo_blue));
    		select.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent();
    				intent.putExtra("path", getPath());
    				// The current path travels in the Intent under "path", and the event is sent
    				// before the dialog is dismissed.
    				sendFragmentEvent(SelectFragmentEvent.SELECT_FOLDER, intent);
    				dismiss();
    			}
    		});
    	} else {
    		select.setEnabled(false);
    		select.setTextColor(getResources().getColor(R.color.button_text_shadow));
    	}
	}

	private boolean isTop(int index, String path) {
		String url = RepositoryPreferences.getDomain(context, index);
		// Exactly one leading and one trailing slash are removed from each side, so domain
		// "/docs/" matches path "docs", but path "docs//" does not.
		url = url.endsWith("/") ? url.substring(0, url.length()-1) : url;
		url = url.startsWith("/") ? url.substring(1, url.length()) : url;
		path = path.endsWith("/") ? path.substring(0, path.length()-1) : path;
		path = path.startsWith("/") ? path.substring(1, path.length()) : path;
		return path.equals(url);
	}

	/**
	 * Lists folder names from the top down to the current folder and, when one is tapped, goes up
	 * once for each entry below it. The result stays false on every path.
	 */
	public boolean showSelectBackPathDialog(FragmentMenu menu, View view) {
		boolean consumed = false;
		synchronized (this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getActivity().getResources().getString(R.string.back_path));

			String currentPath = getPath();
			String url = RepositoryPreferences.getPrefs(getActivity(), getIndex()).getString("url", "");
			// All trailing slashes are stripped from the stored URL, while the current path loses
			// only one and gains a leading slash if it lacks one.
			while(url.endsWith("/")) {
				url = url.substring(0, url.length()-1);
			}
			currentPath = currentPath.endsWith("/") ? currentPath.substring(0, currentPath.length()-1) : currentPath;
			currentPath = currentPath.startsWith("/") ? currentPath : "/" + currentPath;
			// URLの末尾から"//"の位置まで遡る
			String s = url;
			int backCount = 0;
			int startIndex = 0;
			while(true) {
				int nextIndex = s.lastIndexOf("/");
				s = s.substring(0, s.lastIndexOf("/"));
				if(nextIndex - s.lastIndexOf("/") == 1){
					break;
				}
				backCount++;
				startIndex = nextIndex;
			}

			String[] backList;
			// With no path in the URL, the list is every segment of the current path with the
			// empty first piece renamed "(TOP)": "/x/y" gives (TOP), x, y, and "/" splits to
			// nothing and gives only (TOP).
			if(backCount == 0) {
				String[] tmp = currentPath.split("/");
				if(tmp.length == 0) {
					tmp = new String[1];
				}
				backList = new String[tmp.length];
				tmp[0] = "(TOP)";
				for(int i = 0; i < tmp.length; i++) {
					backList[i] = tmp[i];
				}
			} else {
				currentPath = currentPath.startsWith("/") ? currentPath.substring(1, currentPath.length()) : currentPath;
				currentPath = currentPath.endsWith("/") ? currentPath.substring(0, currentPath.length()-1) : currentPath;
				String[] pathSegments = currentPath.split("/");
				// These are the URL's path parts after the host, such as a and b in the trace
				// above.
				String[] urlSegments = url.substring(startIndex+1, url.length()).split("/");
				if(pathSegments.length != urlSegments.length) {
					// Trace: URL path "a" and current path "a/c/d" give 3 + 1 - 1 = 3 entries,
					// read from pathSegments[0..2] as (TOP), c, d. The first entry is
					// pathSegments[urlSegments.length - 1], so it reads "(TOP)" only when the URL
					// has one path part.
					backList = new String[pathSegments.length+1-urlSegments.length];
					pathSegments[0] = "(TOP)";
					for (int i = 1; i - 1 < (pathSegments.length + 1 - urlSegments.length); i++) {
						backList[i-1] = pathSegments[i - 2 + urlSegments.length];
					}
				} else {
					// Equal lengths give a single entry, the last path segment, which is "(TOP)"
					// when there is only one segment.
					pathSegments[0] = "(TOP)";
					backList = new String[] { pathSegments[pathSegments.length-1] };
				}
			}
			builder.setItems(backList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("TEST", backList[which]);
					// Tapping the last entry, the current folder, goes up zero times; tapping
					// entry 0 of three goes up twice.
					int backTimes = backList.length-which-1;
					Log.d("backTimes", String.valueOf(backTimes));
					for(int i = 0; i < backTimes; i++) {
						backToUpperDirectory();
					}
				}
			});
			builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
			AlertDialog alert = builder.create();
	        alert.show();
		}
		return consumed;
	}

}

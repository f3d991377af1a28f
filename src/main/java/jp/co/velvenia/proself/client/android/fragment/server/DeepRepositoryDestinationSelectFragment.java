/*
 * A repository destination picker that cannot edit: its delete and drawer callbacks are empty. The
 * factories pack path, source path, top flag and mode into arguments, and uploadNewInstance also
 * copies resource names and a new-task flag from a bundle. An intent handed to setSavedIntent is
 * processed on the next onResume by execSSOLogin. That method reads the repository URL for the
 * intent's index, works out the path below the host, records the repository and SSO details, and
 * starts selecting a destination at that path or at "/".
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.base.AbstDeepDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class DeepRepositoryDestinationSelectFragment extends AbstDeepDestinationSelectFragment {

	private Intent savedIntent;
	public DeepRepositoryDestinationSelectFragment() {
		super();
	}

	public static DeepRepositoryDestinationSelectFragment newInstance(String pathString, int mode) {
		return newInstance(pathString, pathString, mode);
	}

	public static DeepRepositoryDestinationSelectFragment newInstance(String pathString, String srcPathString, int mode) {
		DeepRepositoryDestinationSelectFragment fragment = new DeepRepositoryDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", pathString);
		args.putString("src_path", srcPathString);
		//---- Whether this fragment is the top layer
		boolean isRoot = "".equals(PathUtils.getNormalizedPath(pathString));
		args.putBoolean("top", isRoot);
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

	public static DeepRepositoryDestinationSelectFragment uploadNewInstance(Bundle bundle) {
		DeepRepositoryDestinationSelectFragment fragment = new DeepRepositoryDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", bundle.getString("path"));
		args.putString("src_path", bundle.getString("src_path"));
		//---- Whether this fragment is the top layer
		boolean isRoot = "".equals(PathUtils.getNormalizedPath(bundle.getString("path")));
		args.putBoolean("top", isRoot);
		args.putInt("mode", bundle.getInt("mode"));
		args.putStringArray("resource_names", bundle.getStringArray("resource_names"));
		args.putBoolean("new_task_flag", bundle.getBoolean("new_task_flag"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;//Never used because edit is not possible
	}

	@Override
	public void onDeleteButtonClick(int position, IRowItem rowItem) {
		//Never used because edit is not possible
	}

	@Override
	public void onDrawerMenuItemClick(ArrayList<IRowItem> rowItemList, DrawerMenuType drawerMenuType) {
		//Never used because edit is not possible
	}

	@Override
	public void onResume() {
		super.onResume();
		View v = findViewById(R.id.menu);
		v.setBackgroundColor(0xff000000);
		// A saved intent is consumed once: it is cleared after execSSOLogin, so a later resume
		// does not repeat the login handling.
		if( savedIntent != null ) {
			execSSOLogin(savedIntent);
			savedIntent = null;
		}
	}

	public void setSavedIntent(Intent intent){
		this.savedIntent = intent;
	}

	private void execSSOLogin(Intent data) {
		int ret = data.getIntExtra("index", -1);

		SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), ret);
		String url = prefs.getString("url", "");
		int idx = 0;
		int pos = 0;
		boolean flag = false;

		int pathIndex = 0;
		// flag becomes true when the repository URL has a path after the host, that is, when the
		// last slash is not directly preceded by another slash. A URL with no slash, such as the
		// empty default, leaves flag false.
		idx = url.lastIndexOf("/");
		if(idx != -1){
			pos = url.substring(0, url.lastIndexOf("/")).lastIndexOf("/");
			if(idx - pos == 1){
				//---- top view url
				flag = false;
			}else{
				//---- after top view url
				flag = true;
			}
		}

		String str = url;
		while(flag){
			idx = str.lastIndexOf("/");
			str = str.substring(0, str.lastIndexOf("/"));
			pos = str.lastIndexOf("/");
			if(idx - pos == 1){
				break;
			}else{
				pathIndex = idx;
			}
		}

		emptyFlag = false;
		Intent intent = new Intent();
		intent.putExtra("index", ret);
		// The index, user and SSO token go into the inherited extra bundle, and the index is also
		// recorded as the manager's and the preferences' last selected repository.
		extra.putInt("index", ret);
		extra.putString("user", data.getStringExtra("user"));
		extra.putString("sso_token", data.getStringExtra("sso_token"));
		RepositoryManageFragment.index = ret;
		AppPreferences.setLastSelectedRepositoryIndex(context, ret);
		intent.putExtra("path", (String)null);
		intent.putExtra("top", true);

		if(flag && url.lastIndexOf("/") + 1 <= url.length()){
			String newPath = url.substring(pathIndex + 1, url.length());
			String [] array = newPath.split("/");
			String displayname = array[array.length - 1];
			intent.putExtra("displayname", displayname);
			intent.putExtra("path", newPath);
			intent.putExtra("last_path_flag",flag);
			ProselfApp app = (ProselfApp)getActivity().getApplication();
			// In both branches the repository info for this container is cleared and reset to the
			// new index before browsing starts.
			app.clearRepositoryInfo(getParentContainerId());
			app.setRepositoryIndex(getParentContainerId(), ret);

			startSelectDestination(newPath);
			return;
		} else {
			ProselfApp app = (ProselfApp)getActivity().getApplication();
			app.clearRepositoryInfo(getParentContainerId());
			app.setRepositoryIndex(getParentContainerId(), ret);
		}

		startSelectDestination("/");
	}

}

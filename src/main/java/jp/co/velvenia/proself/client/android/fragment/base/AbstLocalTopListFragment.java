/*
 * Provides a base for the top list of local storages. On view creation it reads the last local
 * path from preferences. While the static localDeepFlag is still set, it asks the listener to open
 * that path unless the path is the "local_top_folder_name" marker, and clears the flag in either
 * case. Each onResume sets the title, rebuilds the LocalTopListAdapter while keeping the scroll
 * position, and then stores the top marker as the saved path. The deep jump therefore uses a path
 * only if something stored it after the last resume.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.LocalTopListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public abstract class AbstLocalTopListFragment extends AbstEditModeFragment {

	private LocalTopListAdapter adapter;
	/**
	 * Static, so it is shared by all instances; after the first onCreateView it stays false until
	 * something sets it true again.
	 */
	public static boolean localDeepFlag = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Local装置のパスを引き継ぐIntent
		Intent intent = new Intent();
		ProselfApp app = (ProselfApp) getActivity().getApplication();

		// 前回選択したLocalのパス 最上位だった場合は送らない
		String path = AppPreferences.getSecondBootLocalPath(context);
		intent.putExtra("path", path);

		// 起動時のみ、下階層の読み込み指示を実行
		if(localDeepFlag
			&& !path.equals("local_top_folder_name")){
			sendFragmentEvent(FragmentEvent.GET_LOCAL_DEEP_RESOURCE_LIST, intent);
			localDeepFlag = false;
		}else if(localDeepFlag && path.equals("local_top_folder_name")){
			localDeepFlag = false;
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setFragmentMenuTitle(R.string.local_top_title);
		resetList();
		// Runs after resetList and overwrites the saved local path with the top marker.
		initParams(getActivity());
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_list;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView listView, View vew, int position, long id) {
		super.onListItemClick(listView, vew, position, id);
		IRowItem row = (IRowItem) adapter.getItem(position);
	}

	public void initParams(Activity activity) {

		ProselfApp app = (ProselfApp)(this.getActivity().getApplication());

		AppPreferences.setSecondBootLocalPath(activity, "local_top_folder_name");
	}

	/**
	 * Saves the first visible position, detaches and destroys the old adapter, builds and composes
	 * a new one, then restores the position; for example, a list scrolled to row 5 is shown again
	 * from row 5.
	 */
	protected void resetList() {
		ListView listView = getListView();
		int index = 0;
		if(listView != null) {
			index = listView.getFirstVisiblePosition();
		}
		if(context != null) {
			// Called for its effect only; its return value is not used.
			AppPreferences.getRepositoryList(context);
			if(adapter != null){
				this.setListAdapter(null);
				adapter.onDestroy();
				adapter = null;
			}
			adapter = new LocalTopListAdapter(context);
			adapter.composeList();
		}
		// When context is null, no new adapter is built and the existing adapter, if any, is
		// attached again.
		this.setListAdapter(adapter);
		if(listView != null) {
			listView.setSelection(index);

		}
	}

	@Override
	protected int getEditMenuItemId() {
		return R.id.action_edit_left;
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View vew) {

		requestFocus();
		boolean handled = false;
		int viewId = vew.getId();
		if(viewId == R.id.action_menu){
			handled = true;
			// The action_menu item is handed to the adapter's onClick and counted as handled.
			adapter.onClick(vew);
		}else{
			handled = super.onFragmentMenuItemSelected(fragmentMenu, vew);
		}
		return handled;
	}

	@Override
	public boolean isEditMenuVisible() {
			return true;
	}
}

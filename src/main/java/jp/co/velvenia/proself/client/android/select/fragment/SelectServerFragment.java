/*
 * Shows a cancelable dialog listing the repositories stored in AppPreferences so the user can pick
 * a server. onCreateDialog inflates the simple list layout, wires the list listeners, builds the
 * adapter through resetList, and shows a notice when no server is configured. Tapping a
 * RepositoryListItemContent row sends a SELECT_SERVER fragment event carrying its name, URL and
 * row position, then closes the dialog.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemContent;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.adapter.SelectRepositoryListAdapter;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;

public class SelectServerFragment extends AbstSelectListFragment{

	/**
	 * This fragment owns the adapter: resetList replaces it and onDestroy releases it.
	 */
	protected SelectRepositoryListAdapter adapter;

	public static SelectServerFragment newInstance(){
		SelectServerFragment instance = new SelectServerFragment();
		Bundle args = new Bundle();
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
		// context must be set here, before onCreateDialog runs resetList, which builds an adapter
		// only when context is non-null.
		initContext();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.view_fragment_simple_list, null);
		View v = rootView.findViewById(android.R.id.list);
		if(v != null) {
			if(v instanceof ListView){
				listView = (ListView) v;
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);
				listView.setOnItemSelectedListener(this);
				// The touch listener is attached only on API level 15.
				if(Build.VERSION.SDK_INT == 15){
					listView.setOnTouchListener(this);
				}
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}});
			}
		}
		// Must precede initView, which reads the adapter's count.
		resetList();
		setFragmentEventListener(this);
		setCancelable(true);
		initView();
		builder.setView(rootView);
		return builder.create();
	}

	private void initView() {
		TextView tv = (TextView)rootView.findViewById(R.id.no_server_settings);
		// An empty repository list shows the no_server_settings text instead of leaving a blank
		// list.
		if(adapter.getCount() == 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return null;
	}

	@Override
	public int getLayoutId(){
		return R.layout.view_fragment_simple_list;
	}

	@Override
	public void onDestroy(){
		// The adapter is released, then the reference is cleared so it cannot be used after
		// destroy.
		if(adapter != null){
			adapter.onDestroy();
		}
		adapter = null;
	    super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Other row types are ignored and leave the dialog open.
		IRowItem rowItem = (IRowItem)adapter.getItem(position);
		if(rowItem instanceof RepositoryListItemContent) {
			RepositoryListItemContent c = (RepositoryListItemContent)rowItem;
			String name = c.getName();
			String url = c.getUrl();
			Intent data = new Intent();
			data.putExtra("name",name);
			data.putExtra("url",url);
			// The position of the row in the adapter is sent along with its name and URL.
			data.putExtra("position",position);
			sendFragmentEvent(SelectFragmentEvent.SELECT_SERVER
				, data);
			dismiss();
		}
	}

	/**
	 * Remembers the first visible row, rebuilds the adapter from the stored repository list, and
	 * restores that scroll position. Without a context, the existing adapter is reattached
	 * unchanged.
	 */
	protected void resetList() {
		ListView list = getListView();
		int firstVisiblePosition = 0;
		if(list != null){
			firstVisiblePosition = list.getFirstVisiblePosition();
		}

		if(context != null){
			ArrayList<IRowItem> repositoryList = AppPreferences.getRepositoryList(context);
			if(adapter != null){
				// The list is detached before the old adapter is destroyed, so it never holds a
				// released adapter.
				setListAdapter(null);
				adapter.onDestroy();
				adapter = null;
			}
			adapter = new SelectRepositoryListAdapter(context, repositoryList);
		}
		setListAdapter(adapter);
		if(list != null){
			list.setSelection(firstVisiblePosition);
		}
	}

	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event){
		event.getSource();
		event.getEventType();
		event.getEventData();
		return super.onFragmentEvent(event);
	}
}

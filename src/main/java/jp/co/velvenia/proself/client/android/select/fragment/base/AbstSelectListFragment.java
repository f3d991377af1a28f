/*
 * Adds a ListView to the selection dialog. onCreateDialog finds R.id.list, wires item click, long
 * click and selection events to overridable onListItem hooks, and onDestroyView detaches the
 * adapter and every listener. On API 15 only, lifting a finger from the list schedules an adapter
 * re-sort 100 ms later, and an item click cancels it through the shared resortPending flag. The
 * re-sort hops from the Timer thread to a new thread and then through myHandler onto the handler's
 * thread, where the adapter is changed.
 */
package jp.co.velvenia.proself.client.android.select.fragment.base;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;

/**
 * リストを使った選択ダイアログの親
 *
 */
public abstract class AbstSelectListFragment extends AbstSelectFragment implements
	AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener ,AdapterView.OnItemSelectedListener {

	/**
	 * Created in onCreate, so the re-sort Runnable runs on the thread that created the fragment
	 * rather than on the Timer thread.
	 */
	private Handler myHandler;

	/**
	 * 自分が持つリストビュー
	 */
	protected ListView listView;

	/**
	 * リストビューが利用するアダプタ
	 */
	protected AbstListAdapter listAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// リストビューに関するリソースの破棄
		synchronized(this) {
			// The adapter is released before the list is detached, and listAdapter is set to null
			// so the adapter is not released twice.
			if (listAdapter!=null){
				listAdapter.onDestroy();
				listAdapter.notifyDataSetChanged();
				listAdapter = null;
			}
			if (listView!=null) {
				// Assumes rootView is a ViewGroup; removeView does nothing when listView is not a
				// direct child.
				if (rootView!=null) {
					((ViewGroup)rootView).removeView(listView);
				}
				listView.requestLayout();
				listView.setAdapter(null);
				listView.setOnScrollListener(null);
				listView.setOnItemClickListener(null);
				listView.setOnItemLongClickListener(null);
			    // The touch listener is only set on API 15 in onCreateDialog, so only then is it
			    // cleared.
			    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { //15
			    	listView.setOnTouchListener(null);
			    }
				listView.setOnItemSelectedListener(null);
				listView = null;
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myHandler = new Handler();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// rootView is assigned by super.onCreateDialog, so this lookup must come after that call.
		View v = rootView.findViewById(R.id.list);
		if (v!=null) {
			if (v instanceof ListView) {
				listView = (ListView)v;
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);
				listView.setOnItemSelectedListener(this);
			    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { //15
			    	listView.setOnTouchListener(this);
			    }
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});
			}
		}
		return d;
	}

	/**
	 * リストが利用可能な状態か否か
	 *
	 * @return
	 */
	public boolean isListViewEnabled() {
		return listView != null;
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * When the list does not exist yet, the adapter is only stored, and onDestroyView still
	 * releases it.
	 */
	public void setListAdapter(AbstListAdapter adapter) {
		this.listAdapter = adapter;
		if (listView!=null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A click clears any re-sort scheduled by the preceding ACTION_UP, so tapping an item does
		// not reorder the list under it.
		resortPending = false;
		onListItemClick((ListView)parent, v, position, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		return onListItemLongClick((ListView)parent, v, position, id);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		onListItemSelected((ListView)parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		onListNothingSelected((ListView)parent);
	}

	private void onListNothingSelected(ListView parent) {

	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public boolean onListItemLongClick(ListView l, View v, int position, long id) {
		return false;
	}

	public void onListItemSelected(ListView l, View v, int position, long id) {
	}

	/**
	 * リストビューの選択モードを設定する
	 *
	 * @param mode
	 */
	public void setListChoiceMode(int mode) {
		if (listView!=null) {
			listView.setChoiceMode(mode);
		}
	}

	/**
	 * リストビューの選択モードを複数選択にする
	 */
	public void setMultipleChoiceMode() {
		setListChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * リストビューの選択モードを選択なしにする
	 */
	public void setNoneChoiceMode() {
		setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
	}
	/**
	 * タッチ終了後の再ソート要求フラグ
	 */
	private boolean resortPending = false;
	// タッチ終了の100ミリ秒後に再ソートするためのタイマー
	Timer ReSortTimer = new Timer();
	private class ReSortTimerTask extends TimerTask {
		public void run() {
			// Runs on the Timer's thread and does nothing if a click has cleared the flag in the
			// meantime.
			if( resortPending )
				new ReSortThread().start();
		}
	}
	private class ReSortThread extends Thread {
		public void run() {
			myHandler.post( new Runnable () {
				public void run()
				{
					// Checked again because a click can clear the flag between the timer firing
					// and this Runnable running.
					if( resortPending )
					{
						// listView is null after onDestroyView, so a late re-sort finds no adapter
						// and only clears the flag.
						ListAdapter adapter = listView != null ? listView.getAdapter() : null;
						if(adapter instanceof AbstResourceListAdapter ) {
							((AbstResourceListAdapter)adapter).ReSort();
						}
						resortPending = false;
					}
				}
			});
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // On every other API level the touch is just passed to the view's own handling.
	    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { //15
			if( v instanceof ListView )
			{
				// The mask strips the pointer index, so an up from any single pointer matches
				// ACTION_UP.
				switch( event.getAction()&MotionEvent.ACTION_MASK )
				{
				case MotionEvent.ACTION_UP:
					resortPending = true;
					// The Timer runs tasks on its own background thread; the 100 ms delay gives a
					// following click time to cancel the re-sort.
					ReSortTimer.schedule( new ReSortTimerTask(), 100 );
					break;
				}
				// Returns the view's own touch result, so scrolling and item clicks keep working
				// while this listener is attached.
				return v.onTouchEvent(event);
			}
			return v.onTouchEvent(event);
	    }
		return v.onTouchEvent(event);
	}

}

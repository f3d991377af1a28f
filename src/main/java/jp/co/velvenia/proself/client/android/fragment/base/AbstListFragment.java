/*
 * Provides a base list screen that finds the ListView with id android.R.id.list in the view the
 * superclass builds and registers itself as that list's click, long-click and selection listener.
 * Each callback requests focus and then forwards to an onListItem… hook, which subclasses
 * override. On API 15 only, it also listens to touches. A finger lift sets resortPending and
 * schedules a timer task 100 ms later. That task starts a thread that posts to myHandler, which
 * calls ReSort on the list's adapter if the flag is still set. A click in between clears the flag
 * and so cancels the re-sort. onDestroyView releases the adapter and every listener.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;

public abstract class AbstListFragment extends AbstFragment
	implements AdapterView.OnItemClickListener, 
		AdapterView.OnItemLongClickListener, 
		AdapterView.OnItemSelectedListener 
{
	
	/**
	 * Null until onCreateView finds a ListView under android.R.id.list, and null again after
	 * onDestroyView, so callers test it or isListViewEnabled first.
	 */
	protected ListView listView;
	protected AbstListAdapter listAdapter;
	
	// タッチ終了後の再ソート待ちフラグ
	private boolean resortPending = false;
	/**
	 * One timer is shared by every re-sort task of this fragment, and each finger lift on API 15
	 * schedules another task on it.
	 */
	Timer ReSortTimer = new Timer();
	/**
	 * Created together with the fragment, so Runnables posted by ReSortThread run on this
	 * handler's thread rather than on the timer or worker thread.
	 */
	private Handler myHandler = new Handler();
	
	
	public AbstListFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		
		synchronized(this) {
			if(listAdapter != null) {
				// The adapter releases its resources first and is then notified, so the list
				// redraws against the released adapter before the reference is dropped.
				listAdapter.onDestroy();
				listAdapter.notifyDataSetChanged();				
				listAdapter = null;
			};
			
			// ListViewの参照を取り除く
			if(listView != null) {
				// rootView comes from the superclass, and the list is detached from it before its
				// references are cleared.
				if(rootView != null) {
					((ViewGroup) rootView).removeView(listView);
				}
				listView.requestLayout();
				// Clearing the adapter and each listener removes the list's references back to
				// this fragment; the touch listener is only set on API 15, so it is only cleared
				// there.
				listView.setAdapter(null);
				listView.setOnScrollListener(null);
				listView.setOnItemClickListener(null);
				listView.setOnItemLongClickListener(null);
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					listView.setOnTouchListener(null);
				}
				listView.setOnItemSelectedListener(null);
				listView = null;
			}
		}
		
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// A view with this id that is not a ListView is ignored, which leaves listView null and
		// attaches no listeners.
		View listView = rootView.findViewById(android.R.id.list);
		if(listView != null && listView instanceof ListView) {
			this.listView = (ListView) listView;
			this.listView.setOnItemClickListener(this);
			this.listView.setOnItemLongClickListener(this);
			this.listView.setOnItemSelectedListener(this);
			// API 15 のみタッチイベントを受け取る
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) this.listView.setOnTouchListener(this);
			// Only scroll-state changes matter: each start or stop of scrolling requests focus,
			// while onScroll does nothing.
			this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					requestFocus();
				}
			});
		}
		return rootView;
	}
	
    public ListView getListView() {
    	return listView;
    }

    public boolean isListViewEnabled() {
    	return listView != null;
    }
	
	/**
	 * The adapter is stored even when no ListView exists; it only reaches a ListView that exists
	 * at the time of this call.
	 */
	public void setListAdapter(AbstListAdapter listAdapter) {
		this.listAdapter = listAdapter;
		if(listView != null) {
			listView.setAdapter(listAdapter);
		}
	}
	
    /**
     * Clearing resortPending here means a re-sort scheduled by the touch that produced this click
     * finds the flag false and does nothing.
     */
    public void onItemClick(AdapterView<?> parent, View vew, int position, long id) {
		resortPending = false;
		requestFocus();
    	onListItemClick((ListView) parent, vew, position, id);
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View vew, int position, long id) {

		requestFocus();
    	return onListItemLongClick((ListView) parent, vew, position, id);
	}
	
    public void onItemSelected(AdapterView<?> parent, View vew, int position, long id) {
		requestFocus();
    	onListItemSelected((ListView) parent, vew, position, id);
	}
	
    public void onNothingSelected(AdapterView<?> parent) {

		requestFocus();
    	onListNothingSelected((ListView) parent);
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
    
	public void setListChoiceMode(int listChoiceMode) {
		if(listView != null) {
			listView.setChoiceMode(listChoiceMode);
		}
	}
	
	public void setMultipleChoiceMode() {
		setListChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	public void setNoneChoiceMode() {
		setListChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Every branch passes the event to the view's own onTouchEvent and returns its result, so the
	 * view's normal handling still runs; only the API 15 branch arms the delayed re-sort.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

			if(v instanceof ListView) {
				
		    	requestFocus();
		    	
		    	// Masking with ACTION_MASK drops the pointer-index bits before the comparison with
		    	// ACTION_UP.
		    	if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
		    		resortPending = true;
		    		//一定時間後（100ミリ秒後）にソートを実行する
		    		ReSortTimer.schedule(new ReSortTimerTask(), 100);
		    	}
		        
				return v.onTouchEvent(event);
			}
			return v.onTouchEvent(event);
		}
		
		requestFocus();
		return v.onTouchEvent(event);
	}
	
    /**
     * The thread's only work is to post a Runnable to myHandler; the Runnable checks the flag and
     * the list view again, because either may change between the timer firing and the handler
     * running.
     */
    private class ReSortThread extends Thread {
    	public void run() {
    	  	myHandler.post(new Runnable() {
        	  public void run() {
        		  
					if(resortPending && getListView() != null) {
						final ListView listView = getListView();
						// The adapter is read from the ListView itself, and ReSort is called only
						// when it is an AbstResourceListAdapter.
						ListAdapter listAdapter = listView.getAdapter();
						if(listAdapter instanceof AbstResourceListAdapter) {
							((AbstResourceListAdapter) listAdapter).ReSort();
						}
						resortPending = false;
					}        
        	  }
          });
    	}
	}
    
    /**
     * Runs on the timer's thread 100 ms after a finger lift, and starts the re-sort thread only if
     * no click has cleared the flag in the meantime.
     */
    private class ReSortTimerTask extends TimerTask {
		@Override
		public void run() {
			// 指定時間経過後フラッグが立っていれば再実行
			if(resortPending) {
				new ReSortThread().start();
			}
		}
    }

}

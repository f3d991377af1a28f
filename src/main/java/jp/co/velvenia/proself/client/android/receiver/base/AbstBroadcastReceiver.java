/*
 * Base receiver that keeps a list of listeners and ties its own platform registration to that
 * list: adding to an empty list registers for the subclass's getActions, and emptying it
 * unregisters. onReceive drops intents whose action is not in that array, then lets the subclass
 * handle the rest, for example by calling notifyListeners. onDestroy clears the list and
 * unregisters for good.
 */
package jp.co.velvenia.proself.client.android.receiver.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;

public abstract class AbstBroadcastReceiver extends BroadcastReceiver {

	protected Context context = null;
	protected ArrayList<BroadcastListener> broadcastListenerList = null;

	public AbstBroadcastReceiver(Context context) {
		this.context = context;
		broadcastListenerList = new ArrayList<BroadcastListener>();
	}

	public void register() {
		register(getActions());
	}

	public void register(String[] actions) {
		IntentFilter intentFilters = new IntentFilter();
		for (int i = 0; i < actions.length; i ++) {
			intentFilters.addAction(actions[i]);
		}
		if (context != null) {
			// From Android 13 a receiver registered at runtime must state whether it is exported;
			// RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(this, intentFilters, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, intentFilters);
			}
		}
	}

	public void unregister() {
		if (context != null) {
			context.unregisterReceiver(this);
		}
	}

	public void onDestroy() {
		synchronized (broadcastListenerList) {
			if (broadcastListenerList != null) {
				broadcastListenerList.clear();
			}
			broadcastListenerList = null;
		}
		// The receiver is not registered when the last listener was already removed.
		try {
			unregister();
		} catch (Exception ex) {
			Log.w(getClass().getCanonicalName(), ex.getClass().getSimpleName() + ":" + ex.getMessage());
		}
		context = null;
	}

	public void addBroadcastListener(BroadcastListener listener) {
		synchronized (broadcastListenerList) {
			// the receiver is registered only while at least one listener exists
			if (broadcastListenerList.size() <= 0) {
				try {
					register();
				} catch (Exception ex) {
					Log.w(getClass().getCanonicalName(), ex.getClass().getSimpleName() + ":" + ex.getMessage());
				}
			}
			// Adding the same listener twice leaves one entry, so a single remove detaches it.
			if (broadcastListenerList.contains(listener) == false) {
				broadcastListenerList.add(listener);
			}
		}
	}

	public void removeBroadcastListener(BroadcastListener listener) {
		synchronized (broadcastListenerList) {
			broadcastListenerList.remove(listener);
			// Unregistering a receiver that is not registered throws, which the catch absorbs, for
			// example when a listener is removed from an already empty list.
			if (broadcastListenerList.size() <= 0) {
				try {
					unregister();
				} catch (Exception ex) {
					Log.w(getClass().getCanonicalName(), ex.getClass().getSimpleName() + ":" + ex.getMessage());
				}
			}
		}
	}

	public void notifyListeners(Intent intent, String action) {
		synchronized (broadcastListenerList) {
			// Listeners are called in the order they were added, while the list lock is held.
			for (BroadcastListener listener : broadcastListenerList) {
				if (listener != null) {
					listener.onBroadcast(intent, action);
				}
			}
		}
	}

	public abstract String[] getActions();

	protected abstract void onReceiveIntent(Context context, Intent intent, String action);

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (isReceivableAction(action)) {
				onReceiveIntent(context, intent, action);
			}
		}
	}

	protected boolean isReceivableAction(String action) {
		if (action != null) {
			String[] actions = getActions();
			for (int i = 0; i < actions.length; i ++) {
				if (action.equals(actions[i])) {
					return true;
				}
			}
		}
		return false;
	}
}

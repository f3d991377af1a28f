/*
 * Callback through which a receiver hands each accepted intent and its action to registered code.
 */
package jp.co.velvenia.proself.client.android.receiver.event;

import android.content.Intent;

public interface BroadcastListener {
	public void onBroadcast(Intent intent, String action);
}

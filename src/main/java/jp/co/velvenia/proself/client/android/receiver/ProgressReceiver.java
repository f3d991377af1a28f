/*
 * Single process-wide receiver for transfer progress, completion and failure broadcasts, storage
 * and permission errors, and a few dialog and connection-limit events. Listeners are attached
 * through the static helpers, which go through the lazily created instance. The base class
 * registers it with the platform when the first listener arrives and unregisters it when the last
 * one leaves. Each matching intent is forwarded unchanged to every listener.
 */
package jp.co.velvenia.proself.client.android.receiver;

import android.content.Context;
import android.content.Intent;

import jp.co.velvenia.proself.client.android.receiver.base.AbstBroadcastReceiver;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;

public class ProgressReceiver extends AbstBroadcastReceiver {

	private static ProgressReceiver instance = null;

	/**
	 * Both the registration filter and the action check in onReceive read this array, so a new
	 * action must be added here to reach listeners.
	 */
	final static private String[] ACTIONS = new String[] {
		"jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS",
		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
		"jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_END",
		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_END",
		"jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_FAILURE",
		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_FAILURE",
		"jp.co.velvenia.proself.client.android.action.NOTIFY_GET_FILE_END",
		"jp.co.velvenia.proself.client.android.download.NOT_WRITABLE",
		"jp.co.velvenia.proself.client.android.download.NO_SPACE_IN_STORAGE",
		"jp.co.velvenia.proself.client.android.download.NO_PERMISSION_WRITE_TO_SDCARD",
		"jp.co.velvenia.proself.client.android.upload.NO_SPACE_IN_SERVER",
		"jp.co.velvenia.proself.client.android.upload.OVER_UPLOAD_SIZE_LIMIT",
		"jp.co.velvenia.proself.client.android.upload.READONLY",
		"jp.co.velvenia.proself.client.android.upload.PERMISSION_DENIED",
		"jp.co.velvenia.proself.client.android.upload.FORBIDDEN",
		"dismiss_auth_info_input_dialog",
		"after_input_pasword_broadcast",
		"jp.co.velvenia.proself.client.android.communication.OVER_ACTIVE_COMMUNICATION_MAX",
	};

	private ProgressReceiver(Context context) {
		super(context);
	}

	/**
	 * Created on the first call and reused afterwards; the context passed on any later call is
	 * ignored.
	 */
	public static ProgressReceiver getInstance(Context context) {
		if (instance == null) {
			instance = new ProgressReceiver(context);
		}
		return instance;
	}

	@Override
	protected void onReceiveIntent(Context context, Intent intent, String action) {
		notifyListeners(intent, action);
	}

	@Override
	public String[] getActions() {
		return ACTIONS;
	}

	public static void addBroadcastListener(Context context, BroadcastListener listener) {
		getInstance(context).addBroadcastListener(listener);
	}

	public static void removeBroadcastListener(Context context, BroadcastListener listener) {
		getInstance(context).removeBroadcastListener(listener);
	}
}

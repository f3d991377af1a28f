/*
 * Shows a dialog that asks for a proxy user name and password and returns them as {user,
 * password}, or {null, null} on a negative answer. It pre-fills the user field through
 * setProxyStringToEditText. Its own static isShowing flag is raised in onCreate and lowered in
 * onDestroy. A "dismiss_auth_info_input_dialog" broadcast closes it. Unlike
 * AuthInfoInputDialogFragment, it does no logout handling on resume.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;

/**
 * プロクシ認証情報入力用ダイアログフラグメントクラス.
 */
public class ProxyAuthInfoInputDialogFragment extends AbstDialogFragment<String[]> implements BroadcastListener {
	/**
	 * ダイアログ表示フラグ.
	 */
	public static boolean isShowing = false;
	
	/**
	 * インスタンスの取得.
	 * 
	 * @return インスタンス
	 */
	public static ProxyAuthInfoInputDialogFragment newInstance() {
		ProxyAuthInfoInputDialogFragment instance = new ProxyAuthInfoInputDialogFragment();
		instance.setArguments(R.string.proxy_authorization, R.string.input_proxy_authorization_info, R.layout.view_fragment_dialog_auth_info_input);
		return instance;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Registration here is paired with removal in onDestroy, so the listener lives exactly as
		// long as the fragment.
		ProgressReceiver.addBroadcastListener(getActivity(), this);
		// This flag is separate from AuthInfoInputDialogFragment.isShowing, but is equally shared
		// by every instance of this class.
		isShowing = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ProgressReceiver.removeBroadcastListener(getActivity(), this);
		isShowing = false;
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState, LayoutInflater inflater) {
		// The proxy variant of the pre-fill is used, rather than the one the server credential
		// dialog calls.
		setProxyStringToEditText(R.id.user);
	}

	@Override
	protected String[] getResult(boolean isPositive) {
		// Index 0 is the user field and index 1 is the password field; both stay null unless the
		// answer is positive.
		String[] result = {null, null};
		if (isPositive) {
			result[0] = getStringFromEditText(R.id.user);
			result[1] = getStringFromEditText(R.id.password);
		}
		return result;
	}

	@Override
	public void onBroadcast(Intent intent, String event) {
		// It reacts to the same event name as the server credential dialog; any other event is
		// ignored.
		if (event.equals("dismiss_auth_info_input_dialog")) {
			dismiss();
		}
	}
}

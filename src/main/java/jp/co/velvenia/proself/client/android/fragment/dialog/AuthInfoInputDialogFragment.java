/*
 * Shows a dialog that asks for a user name and password and returns them as a two-element array,
 * with the user field pre-filled through the base class. The static isShowing flag is raised in
 * onCreate and lowered in onDestroy. In between, the fragment is registered with ProgressReceiver
 * so that a "dismiss_auth_info_input_dialog" broadcast closes it. Each resume also clears a stored
 * logout flag and moves LogoutThread.logoutTime to Long.MAX_VALUE.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;

/**
 * 認証情報入力用ダイアログフラグメントクラス.
 */
public class AuthInfoInputDialogFragment extends AbstDialogFragment<String[]> implements BroadcastListener {
	/**
	 * ダイアログ表示フラグ.
	 */
	public static boolean isShowing = false;
	
	/**
	 * インスタンスの取得.
	 * 
	 * @return インスタンス
	 */
	public static AuthInfoInputDialogFragment newInstance() {
		final AuthInfoInputDialogFragment instance = new AuthInfoInputDialogFragment();
		instance.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_auth_info_input);
		return instance;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On each resume this writes false under "key_logout_flag" in the private "key_logout"
		// preferences; commit() writes synchronously before the next step runs.
		final SharedPreferences preferenceSet = getActivity().getSharedPreferences("key_logout", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = preferenceSet.edit();
		edit.putBoolean("key_logout_flag", false);
		edit.commit();
		
		// The logout time is a static shared with LogoutThread, and it is reset to the largest
		// long on every resume, not just the first.
		LogoutThread.logoutTime = Long.MAX_VALUE;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Registration here is paired with removal in onDestroy, so the listener lives exactly as
		// long as the fragment.
		ProgressReceiver.addBroadcastListener(getActivity(), this);
		// The flag is static, so it is shared by every instance of this class rather than tracking
		// one dialog.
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
		setStringToEditText(R.id.user);
	}

	@Override
	protected String[] getResult(boolean isPositive) {
		// A negative answer yields {null, null}; a positive one yields {user, password} in that
		// order.
		String[] result = {null, null};
		if (isPositive) {
			result[0] = getStringFromEditText(R.id.user);
			result[1] = getStringFromEditText(R.id.password);
		}
		return result;
	}

	@Override
	public void onBroadcast(Intent intent, String event) {
		// Any other event is ignored; event must be non-null because equals is called on it.
		if (event.equals("dismiss_auth_info_input_dialog")) {
			dismiss();
		}
	}
}

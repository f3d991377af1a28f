/*
 * Delivery folder settings screen built on the webpub preference base, which it fills with
 * upload-specific strings, the "upload" mode and a DeliveryFolderTaskHandler. It listens for
 * progress broadcasts from onCreate to onDestroy and uses two actions to dismiss its webpub dialog
 * or show a success dialog. On every resume, execAutoLogin scans all repositories and starts an
 * AutoLoginTask for each whose auto-login time has passed. It takes credentials from in-memory
 * session info when present and from stored preferences otherwise.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstWebpubPreferenceFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.DeliveryFolderTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.base.AbstWebpubTaskHandler;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

public class DeliveryPreferenceFragment extends AbstWebpubPreferenceFragment implements AppConstants, BroadcastListener {

	/**
	 * インスタンス新規生成
	 * @param pathString path
	 * @return DeliveryPreferenceFragment
	 */
	public static DeliveryPreferenceFragment newInstance(String pathString) {
		DeliveryPreferenceFragment fragment = new DeliveryPreferenceFragment();
		Bundle args = new Bundle();
		args.putString("path", pathString);
		fragment.setArguments(args);
		return fragment;
	}

	public static DeliveryPreferenceFragment newInstance(Intent _intent) {
		DeliveryPreferenceFragment fragment = new DeliveryPreferenceFragment();
		Bundle args = new Bundle();
		// Arguments come from the intent: index (-1 when absent), user, path and SSO token.
		args.putInt("index", _intent.getIntExtra("index", -1));
		args.putString("user", _intent.getStringExtra("user"));
		args.putString("path", _intent.getStringExtra("path"));
		args.putString("sso_token", _intent.getStringExtra("sso_token"));
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * {@inheritDoc}
	 * @param savedInstanceState
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with removal in onDestroy, so broadcasts reach this fragment
		// for its whole created lifetime.
		ProgressReceiver.addBroadcastListener(getActivity(), this);
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ProgressReceiver.removeBroadcastListener(getActivity(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		View v = findViewById(R.id.menu);
		v.setBackgroundColor(0xff000000);
		// Auto login is re-checked on every resume, so returning to this screen can start new
		// tasks for expired sessions.
		execAutoLogin();
	}

	/**
	 * Execute auto login
	 *
	 */
	public void execAutoLogin(){
		//Repository数取得
		int max = AppPreferences.getRepositoryCount(context);
		//---- Check if there is valid session information
		AutoLoginServerInfo info;
		String[] param = null;
		AutoLoginTask autoLoginTask;
		AutoLoginTaskHandler handler;
		for(int index = 0;index < max; index++){
			//---- Check if information for session retention exists in memory
			info = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(index);
			if( null == info ){
				//---- No information for session retention in memory
				if(RepositoryPreferences.getAutoLoginTime(context, index) < System.currentTimeMillis()){
					//---- Request re-login
					String user = RepositoryPreferences.getUser(context, index);
					String password = RepositoryPreferences.getPassword(context, index);
					String proxyUser = RepositoryPreferences.getProxyUser(context, index);
					String proxyPassword = RepositoryPreferences.getProxyPassword(context, index);
					//Sixth value indicates whether SSO is used
					param = new String[]{String.valueOf(index),user,password,proxyUser,proxyPassword,"false"};
					autoLoginTask = new AutoLoginTask();
					// Each task gets its own new handler bound to this fragment.
					handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(autoLoginTask, handler, param);
				}
			}else{
				if(info.autoLoginTime < System.currentTimeMillis()){
					//---- Request re-login
					int tmpIndex = info.index;
					String user = info.user;
					String password = info.password;
					String proxyUser = info.proxyUser;
					String proxyPassword = info.proxyPassword;
					String ssotoken = info.ssotoken;
					//Sixth value indicates whether SSO is used
					param = new String[]{String.valueOf(tmpIndex),user,password,proxyUser,proxyPassword,"true", ssotoken};
					autoLoginTask = new AutoLoginTask();
					handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(autoLoginTask, handler, param);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * @param intent
	 * @param action
	 * @see jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener#onBroadcast(android.content.Intent, java.lang.String)
	 */
	@Override
	public void onBroadcast(Intent intent, String action) {
		// The first action dismisses the open webpub dialog; the second shows the success dialog
		// with the inherited public address and resource id, and only does so if a dialog exists.
		if (action.equals("dismiss_auth_info_input_dialog")) {
			if (this.webpubDialog != null) {
				this.webpubDialog.dismiss();
			}
		} else if (action.equals("after_input_pasword_broadcast")) {
			if (this.webpubDialog != null) {
				showSuccessDialog(this.publicAddress, this.resId);
			}
		}
	}

	@Override
	protected void showErrorDialog(String message) {
		// Errors use the delivery-folder error string and the "invalid_input_dialog" tag.
		super.showErrorDialog(R.string.delivery_folder_error, message, "invalid_input_dialog");
	}

	//---- OVERRIDE
	@Override
	protected AbstWebpubTaskHandler getWebpubTaskHandler() {
		// These hooks supply the delivery-specific handler, the strings and the "upload" public
		// mode that the base preference screen uses.
		return new DeliveryFolderTaskHandler(this);
	}

	@Override
	protected int getInvisiblePrefix() {
		return R.string.upload_file;
	}
	@Override
	protected int getLimitPrefix() {
		return R.string.upload;
	}
	@Override
	protected String getPublicMode() {
		return "upload";
	}
	@Override
	protected int getPublicationTitle() {
		return R.string.delivery_folder;
	}
	@Override
	protected int getTitle() {
		return R.string.delivery_folder_conf;
	}

}

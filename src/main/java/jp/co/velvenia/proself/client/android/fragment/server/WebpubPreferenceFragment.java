/*
 * Configures web publication for a folder on top of AbstWebpubPreferenceFragment, supplying the
 * string resources, error dialog and task handler that the base class asks for through its
 * overrides. Arguments come from one of two factories: a bare folder path, or the index, user,
 * path and SSO token copied from an Intent. While the fragment exists it is registered with
 * ProgressReceiver, and those broadcasts either dismiss the base class's dialog or show its
 * success dialog. Each resume starts auto-login tasks for every repository whose auto-login time
 * has passed.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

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
import jp.co.velvenia.proself.client.android.task.event.WebpubTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.base.AbstWebpubTaskHandler;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

/**
 * Fragment display Web publication settings.
 */
public class WebpubPreferenceFragment extends AbstWebpubPreferenceFragment implements AppConstants, BroadcastListener {
	/**
	 * Get a new instance by the path.
	 * @param path Path of the target folder
	 * @return a new instance
	 */
	public static WebpubPreferenceFragment newInstance(String path) {
		WebpubPreferenceFragment f = new WebpubPreferenceFragment();

		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	/**
	 * Get a new instance by the selected information.
	 * @param intent Selected information
	 * @return a new instance
	 */
	public static WebpubPreferenceFragment newInstance(Intent intent) {
		WebpubPreferenceFragment f = new WebpubPreferenceFragment();

		Bundle args = new Bundle();
		// An Intent without an index extra yields -1 here; the other three extras are stored as
		// returned, which is null when they are absent.
		args.putInt("index", intent.getIntExtra("index", -1));
		args.putString("user", intent.getStringExtra("user"));
		args.putString("path", intent.getStringExtra("path"));
		args.putString("sso_token", intent.getStringExtra("sso_token"));
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration in onCreate is paired with removal in onDestroy, so broadcasts reach this
		// fragment for its whole created lifetime, even while it is paused.
		ProgressReceiver.addBroadcastListener(getActivity(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ProgressReceiver.removeBroadcastListener(getActivity(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
		// This runs on every resume, so returning to this screen can start new login tasks for
		// repositories whose time has expired in the meantime.
		execAutoLogin();
	}

	/**
	 * Execute auto login.
	 */
	public void execAutoLogin() {
		// Auto login
		int repositoryCount = AppPreferences.getRepositoryCount(context);
		for (int index=0;index<repositoryCount;index++) {
			// A cached entry for this index takes precedence; the stored preferences are read only
			// when the cache has no entry for it.
			AutoLoginServerInfo autoLoginServerInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(index);
			if (autoLoginServerInfo == null) {
				// A login is due only when the saved time is strictly earlier than now; a saved
				// time equal to or later than the clock skips this repository until a later
				// resume.
				if (RepositoryPreferences.getAutoLoginTime(context, index) < System.currentTimeMillis()) {
					// Get user infomation
					String user = RepositoryPreferences.getUser(context, index);
					String password = RepositoryPreferences.getPassword(context, index);
					String proxyUser = RepositoryPreferences.getProxyUser(context, index);
					String proxyPassword = RepositoryPreferences.getProxyPassword(context, index);

					// Proself login
					String[] params = {String.valueOf(index), user, password, proxyUser, proxyPassword, "false"};
					AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(),
									handler,
									params);
				}
			}
			else {
				if (autoLoginServerInfo.autoLoginTime < System.currentTimeMillis()) {
					int postIndex = autoLoginServerInfo.index;
					String postUser = autoLoginServerInfo.user;
					String postPassword = autoLoginServerInfo.password;
					String postProxyUser = autoLoginServerInfo.proxyUser;
					String postProxyPassword = autoLoginServerInfo.proxyPassword;
					String postSsoToken = autoLoginServerInfo.ssotoken;

					// Log in
					String[] params = {String.valueOf(postIndex), postUser, postPassword, postProxyUser, postProxyPassword, "true", postSsoToken};
					AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(), handler, params);
				}
			}
		}
	}

	@Override
	protected void showErrorDialog(String msg) {
		showErrorDialog(R.string.web_publication_error, msg, "invalid_input_dialog");
	}

	@Override
	protected int getInvisiblePrefix() {
		return R.string.subfolder;
	}

	@Override
	protected int getLimitPrefix() {
		return R.string.download;
	}

	@Override
	protected int getPublicationTitle() {
		return R.string.web_publication;
	}

	@Override
	protected String getPublicMode() {
		return null;
	}

	@Override
	protected int getTitle() {
		return R.string.webpublic_conf;
	}

	@Override
	public void onBroadcast(Intent intent, String action) {
		// webpubDialog, publicAddress and resId are fields of the base class. Both branches act
		// only while a dialog object exists, and any other action is ignored.
		if (action.equals("dismiss_auth_info_input_dialog")) {
			if (webpubDialog != null) {
				webpubDialog.dismiss();
			}
		}
		else if (action.equals("after_input_pasword_broadcast")) {
			if (webpubDialog != null) {
				showSuccessDialog(publicAddress, resId);
			}
		}
	}

	@Override
	protected AbstWebpubTaskHandler getWebpubTaskHandler() {
		return new WebpubTaskHandler(this);
	}
}

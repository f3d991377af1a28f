/*
 * Shows the list of configured server repositories and starts logins against them. Each resume
 * clears a stored logout flag unless a copy, move or upload is in progress, runs auto-login for
 * every repository, then handles any intent saved by setSavedIntent as a deep or plain SSO login.
 * Menu, drawer and fragment events are handled here first; anything unhandled goes to the
 * superclass. Static flags on ProselfApp, RepositoryManageFragment and AbstResourceListFragment
 * are read and set here, so they carry state between fragments.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemContent;
import jp.co.velvenia.proself.client.android.fragment.base.AbstRepositoryListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.NewCreateServerDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;

public class RepositoryListFragment extends AbstRepositoryListFragment {

	/**
	 * Static, so it stays true only until the first execAutoLogin call in the process; after that
	 * every call takes the time-based branch.
	 */
	public static boolean applicationStartFlag = true;
	/**
	 * Set by setSavedIntent and used on the next onResume, which nulls it so the same SSO login is
	 * not replayed on later resumes.
	 */
	private Intent intent;

	/**
	 * The arguments bundle is empty; the fragment takes no startup parameters.
	 */
	public static RepositoryListFragment newInstance() {

		RepositoryListFragment fragment = new RepositoryListFragment();

		// set arguments
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
		// The SSO login methods below set key_logout_flag to true; this resets it to false on
		// resume unless a copy, move or upload is in progress.
		if (RepositoryManageFragment.copyMoveUploadFlag == false) {
			SharedPreferences logoutSp = getActivity().getSharedPreferences("key_logout", Context.MODE_PRIVATE);
			SharedPreferences.Editor logoutEditor = logoutSp.edit();
			logoutEditor.putBoolean("key_logout_flag", false);
			logoutEditor.commit();
		}
		// Auto-login runs before the saved intent is handled, on every resume.
		execAutoLogin();

		if (intent != null) {
			// The deep SSO flag is reset after use, so a later saved intent takes the plain
			// execSSOLogin path unless the flag is set again.
			if (ProselfApp.deepSSOLoginFlag == true) {
				execDeepSSOLogin(intent);
				ProselfApp.deepSSOLoginFlag = false;
			}
			else {
				execSSOLogin(intent);
			}
			intent = null;
		}
	}

	public void execAutoLogin() {

		// First run in the process: credentials come from preferences, and the last array element
		// is an empty string. Every repository is skipped while ProselfApp.SSOLoginFlag is set.
		if (applicationStartFlag) {
			int count = AppPreferences.getRepositoryCount(context);
			for (int i = 0; i < count; i++) {
				// A long cannot exceed Long.MAX_VALUE, so only a stored time equal to that value
				// skips the repository here.
				if (RepositoryPreferences.getAutoLoginTime(context, i) >= Long.MAX_VALUE) {
					continue;
				}
				if (ProselfApp.SSOLoginFlag) {
					continue;
				}
				String user = RepositoryPreferences.getUser(context, i);
				String password = RepositoryPreferences.getPassword(context, i);
				String proxyUser = RepositoryPreferences.getProxyUser(context, i);
				String proxyPassword = RepositoryPreferences.getProxyPassword(context, i);

				// The task receives the values in this order: repository index, user, password,
				// proxy user, proxy password, marker.
				String[] stringList = new String[] {String.valueOf(i), user, password, proxyUser, proxyPassword, ""};
				AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
				startAutoLoginTask(new AutoLoginTask(), taskHandler, stringList);
			}
			applicationStartFlag = false;
		}

		else {
			// Later runs skip a repository whose auto-login time is still in the future; for
			// example, a time of now plus 60000 ms is skipped and a past time logs in. With no
			// cached server info the values come from preferences and the marker is "false".
			int count = AppPreferences.getRepositoryCount(context);
			for (int i = 0; i < count; i++) {
				AutoLoginServerInfo serverInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);
				if (serverInfo == null) {
					if (RepositoryPreferences.getAutoLoginTime(context, i) >= System.currentTimeMillis()) {
						continue;
					}
					if (ProselfApp.SSOLoginFlag) {
						continue;
					}
					String user = RepositoryPreferences.getUser(context, i);
					String password = RepositoryPreferences.getPassword(context, i);
					String proxyUser = RepositoryPreferences.getProxyUser(context, i);
					String proxyPassword = RepositoryPreferences.getProxyPassword(context, i);
					String[] stringList = new String[] {String.valueOf(i), user, password, proxyUser, proxyPassword, "false"};
					AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(), taskHandler, stringList);
				}

				else {
					// With cached server info, the in-memory values are used, the marker is "true"
					// and the SSO token is passed as a seventh element.
					if (serverInfo.autoLoginTime >= System.currentTimeMillis()) {
						continue;
					}
					if (ProselfApp.SSOLoginFlag) {
						continue;
					}
					String index = String.valueOf(serverInfo.index);
					String user = serverInfo.user;
					String password = serverInfo.password;
					String proxyUser = serverInfo.proxyUser;
					String proxyPassword = serverInfo.proxyPassword;
					String ssoToken = serverInfo.ssotoken;
					String[] stringList = new String[] {index, user, password, proxyUser, proxyPassword, "true", ssoToken};
					AutoLoginTaskHandler taskHandler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(), taskHandler, stringList);
				}
			}
		}
	}

	@Override
	public void onDeleteButtonClick(int position, IRowItem item) {
		// The cast requires every row in this list to be a RepositoryListItemContent.
		RepositoryListItemContent rc = (RepositoryListItemContent) item;
		SimpleDialogFragment sdf = SimpleDialogFragment.newInstance(
				getString(R.string.delete_server_config),
				getString(R.string.do_you_want_to_delete_server_config, rc.getName()));
		// The listener captures the row position; only a positive click deletes the preferences at
		// that index and reloads the list, while negative and cancel do nothing.
		sdf.setDialogListener(new RepositoryPreferenceDeleteDialogListener(position));
		showDialog(sdf, "repository_pref_delete_confirm_dialog");
	}

	@Override
	public void initFragmentMenu() {

		super.initFragmentMenu();

		// Only the action_menu visibility call is guarded by the null check; the calls below run
		// even when menu is null.
		if (menu != null) {
			setMenuItemVisible(R.id.action_menu, true);
		}
		// レポジトリ設定一覧の編集モードか
		if (isEditMode()) {
			// レポジトリ設定一覧の編集モードの場合
			setMenuItemVisible(R.id.action_complete_edit, true);
			// In edit mode the complete-edit item is shown and the drawer menu item is disabled
			// until editing ends.
			setMenuItemEnabled(R.id.action_menu, false);
		} else {
			setMenuItemVisible(R.id.action_complete_edit, false);
			setMenuItemEnabled(R.id.action_menu, true);
		}
		setMenuItemVisible(R.id.action_settings, true);
	}

	@Override
	public void setMenuItemVisible(int iconId, boolean visibleFag) {

		// Both overrides pass the parent container id to setMenuItem; the visibility override
		// passes a Boolean, and setMenuItemEnabled passes null in that slot followed by the
		// enabled flag.
		setMenuItem(getParentContainerId(), iconId, visibleFag, -1, -1);
	}

	@Override
	public void setMenuItemEnabled(int iconId, boolean enableFlag) {

		setMenuItem(getParentContainerId(), iconId, null, enableFlag, -1, -1);
	}

	@Override
	public void onDrawerMenuItemClick(ArrayList<IRowItem> items, DrawerMenuType type) {
		switch (type) {
		case SETTINGS:
			startAppConfigActivity();
			break;

		case SERVER_NEW:
			// With zero repositories the choice dialog is skipped and a create-repository event is
			// sent directly.
			if (AppPreferences.getRepositoryCount(context) < 1) {
				sendFragmentEvent(FragmentEvent.CREATE_REPOSITORY_PREFERENCE);
				break;
			}

			Dialog dialog = NewCreateServerDialogFragment.newInstance(getActivity(), this);
			// Not cancelable, so the back key does not dismiss it.
			dialog.setCancelable(false);
			dialog.show();
			break;

		case SERVER_EDIT:
			toggleEditMode();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View itemView) {

		// Focus is requested before the item id is dispatched.
		requestFocus();
		int itemId = itemView.getId();

		boolean handled = true;

		if (itemId == R.id.action_settings) {
			startAppConfigActivity();

		} else if (itemId == R.id.action_up_separator) {
			// The up separator only acts inside a ScrollActivity whose last page is PAGE_SERVER,
			// switching to PAGE_SERVER_LOCAL; otherwise it is still reported as handled.
			if (getActivity() instanceof ScrollActivity) {
				ScrollActivity scrollActivity = (ScrollActivity) getActivity();
				if (scrollActivity.getLastPage() == ScrollLayout.PAGE_SERVER) {
					scrollActivity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
				}
			}

		} else if (itemId == R.id.action_complete_edit) {
			toggleEditMode();
			// Leaving edit mode also clears the server copy flag.
			setServerCopyFlag(false);

		// 設定
		} else if (itemId == R.id.action_settings) {
			startAppConfigActivity();

		} else {
			handled = false;
		}

		// Ids not matched above go to the superclass, whose result is returned.
		if (!handled) {
			handled = super.onFragmentMenuItemSelected(fragmentMenu, itemView);
		}

		return handled;
	}

	/**
	 * Reloads the list so changes made in the preference dialog are shown.
	 */
	public void onNotifyPreferenceDialogClosed() {
		resetList();
	}

	class RepositoryPreferenceDeleteDialogListener implements AbstDialogFragment.DialogListener<Void> {

		private final int position;
		public RepositoryPreferenceDeleteDialogListener(int position) {
			this.position = position;
		}
		@Override
		public void onPositiveClick(Void v) {
			RepositoryPreferences.deletePrefs(context, position);
			resetList();
		}
		@Override
		public void onNegativeClick(Void v) {
		}
		@Override
		public void onCancel() {
		}
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		boolean handled = false;
		int eventId = event.getEventType();

		switch (eventId) {
		case FragmentEvent.INTENT_LOCAL_RESOURCE_NAMES_SENT:
			// Incoming local resource names start upload destination selection; every other event
			// goes to the superclass.
			uploadStartDestinationSelect(event.getEventData(), MODE_UPLOAD);
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			handled = super.onFragmentEvent(event);
		}

		return handled;
	}

	/**
	 * The incoming intent must carry extras. The current path becomes the destination, while the
	 * source path, resource names and new_task_flag are copied from the extras; top is always
	 * true.
	 */
	public void uploadStartDestinationSelect(Intent intent, int uploadMode) {

		Intent cpIntent = new Intent();
		Bundle extras = intent.getExtras();
		cpIntent.putExtra("path", getPath());
		cpIntent.putExtra("src_path", extras.getString("path"));
		cpIntent.putExtra("mode", uploadMode);
		cpIntent.putExtra("resource_names", extras.getStringArray("resource_names"));
		cpIntent.putExtra("top", true);
		cpIntent.putExtra("new_task_flag", extras.getBoolean("new_task_flag"));
		sendFragmentEvent(FragmentEvent.UPLOAD_SELECT_DESTINATION, cpIntent);
	}

	public void setSavedIntent(Intent intent) {
		this.intent = intent;
	}

	private void execDeepSSOLogin(Intent intent) {
		// Defaults to -1 when the intent has no index.
		int index = intent.getIntExtra("index", -1);

		String path = AppPreferences.getFirstBootLocalPath(getActivity());
		intent.putExtra("index", index);
		intent.putExtra("path", path);
		intent.putExtra("top", true);
		ProselfApp application = (ProselfApp) getActivity().getApplication();
		// Stored repository info for this container is cleared before the new index and SSO values
		// are set.
		application.clearRepositoryInfo(getParentContainerId());
		application.setRepositoryIndex(getParentContainerId(), index);
		application.setSsotoken(intent.getStringExtra("sso_token"));
		application.setSsoUser(intent.getStringExtra("user"));
		AppPreferences.setLastSelectedRepositoryIndex(context, index);
		SharedPreferences logoutSp = getActivity().getSharedPreferences("key_logout", Context.MODE_PRIVATE);
		SharedPreferences.Editor logoutEditor = logoutSp.edit();
		logoutEditor.putBoolean("key_logout_flag", true);
		logoutEditor.putBoolean("key_show_logout_dialog_flag", false);
		AbstResourceListFragment.onceFlag = true;
		RepositoryManageFragment.updateServerCheckBoxFlag = true;
		logoutEditor.commit();
		// Replacing the login map with an empty one drops all recorded repository logins.
		ProselfApp.setRepositoryLoginMap(new HashMap<>());
		// The list is flagged empty when the adapter has no rows.
		if (adapter.getCount() == 0) {
			emptyFlag = true;
		}
		// The deep resource list event is sent only when at least one repository is configured.
		if (AppPreferences.getRepositoryCount(context) > 0) {
			sendFragmentEvent(FragmentEvent.GET_REPOSITORY_DEEP_RESOURCE_LIST, intent);
		}
	}

	private void execSSOLogin(Intent intent) {
		LogoutThread.cancelFlag = true;
		int index = intent.getExtras().getInt("index");
		SharedPreferences preferences = RepositoryPreferences.getPrefs(getActivity(), index);
		String url = preferences.getString("url", "");
		boolean lastPathFlag = false;
		if (url.lastIndexOf("/") != -1) {
			String url_sub = url.substring(0, url.lastIndexOf("/"));
			lastPathFlag = true;
			if ((url.lastIndexOf("/") - url_sub.lastIndexOf("/")) == 1) {
				lastPathFlag = false;
			}
		}

		String tempUrl = url;
		String tempUrl2 = url;
		int pathIndex = 0;
		// Walk back through the path segments until the "//" after the scheme
		while (lastPathFlag) {
			int lastSlash = tempUrl2.lastIndexOf("/");
			tempUrl2 = tempUrl2.substring(0, tempUrl2.lastIndexOf("/"));
			if ((lastSlash - tempUrl2.lastIndexOf("/")) == 1) {
				break;
			}
			pathIndex = lastSlash;
		}

		emptyFlag = false;
		Intent loginIntent = new Intent();
		loginIntent.putExtra("index", index);
		RepositoryManageFragment.index = index;
		AppPreferences.setLastSelectedRepositoryIndex(context, index);
		// Path stays null unless a path is derived from the URL below, so the login opens the top
		// level.
		loginIntent.putExtra("path", (String) null);
		loginIntent.putExtra("top", true);
		loginIntent.putExtra("sso_token", intent.getStringExtra("sso_token"));
		loginIntent.putExtra("sso_remote_wipe_flag", intent.getBooleanExtra("sso_remote_wipe_flag", false));
		loginIntent.putExtra("user", intent.getStringExtra("user"));

		if (lastPathFlag && tempUrl.lastIndexOf("/") + 1 <= tempUrl.length()) {
			// With pathIndex 12 this gives "a/b": that string is sent as the path and "b" as the
			// display name.
			String tempStr = tempUrl.substring(pathIndex + 1, tempUrl.length());
			String[] temp = tempStr.split("/");
			loginIntent.putExtra("displayname", temp[temp.length - 1]);
			loginIntent.putExtra("path", tempStr);
			loginIntent.putExtra("last_path_flag", lastPathFlag);
		}

		ProselfApp application = (ProselfApp) getActivity().getApplication();
		application.setSsotoken(intent.getStringExtra("sso_token"));
		application.setSsoUser(intent.getStringExtra("user"));
		application.setRepositoryIndex(getParentContainerId(), index);
		SharedPreferences logoutSp = getActivity().getSharedPreferences("key_logout", Context.MODE_PRIVATE);
		SharedPreferences.Editor logoutEditor = logoutSp.edit();
		logoutEditor.putBoolean("key_logout_flag", true);
		logoutEditor.putBoolean("key_show_logout_dialog_flag", false);
		AbstResourceListFragment.onceFlag = true;
		RepositoryManageFragment.updateServerCheckBoxFlag = true;
		logoutEditor.commit();
		ProselfApp.setRepositoryLoginMap(new HashMap<>());
		// Unlike the deep login, the checkbox update flag is set back to false before the event is
		// sent.
		RepositoryManageFragment.updateServerCheckBoxFlag = false;

		// The login intent carries the SSO token, user, wipe flag and any derived path to the
		// resource list request.
		sendFragmentEvent(FragmentEvent.GET_REPOSITORY_RESOURCE_LIST, loginIntent);
	}
}

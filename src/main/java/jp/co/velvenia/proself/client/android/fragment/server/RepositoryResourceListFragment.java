package jp.co.velvenia.proself.client.android.fragment.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.ViewfileServerActivity;
import jp.co.velvenia.proself.client.android.adapter.RepositoryResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowServerSettingsHeader;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.exception.ListUpFailedException;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ResourceNameInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SelectBackPathDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.CancelDeliveryConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.CancelWebpubConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.NewFolderNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.OverwriteConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.local.LocalManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.service.DragUploadService;
import jp.co.velvenia.proself.client.android.service.TransferFile;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.CancelWebpubTask;
import jp.co.velvenia.proself.client.android.task.CopyTask;
import jp.co.velvenia.proself.client.android.task.DeleteTask;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.task.LockTask;
import jp.co.velvenia.proself.client.android.task.MakeDirectoryTask;
import jp.co.velvenia.proself.client.android.task.MoveTask;
import jp.co.velvenia.proself.client.android.task.ReadonlyTask;
import jp.co.velvenia.proself.client.android.task.RenameTask;
import jp.co.velvenia.proself.client.android.task.UnlockTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.CancelDeliveryTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.CancelReadonlyTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.CancelWebpubTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.CopyTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.DeleteTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.GetRepositoryResourceHandler;
import jp.co.velvenia.proself.client.android.task.event.GetResourceListTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.LockTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.MakeDirectoryTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.MoveTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.ReadonlyTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.RenameTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.UnlockTaskHandler;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.consts.PropResourceConstants;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;

/**
 * 
 * ProselfとのHTTP通信を行うフラグメント
 *
 */
public class RepositoryResourceListFragment extends AbstResourceListFragment implements PropResourceConstants {
	/** アプリ終了要求結果 */
	private static final int RESULT_EXIT_APP = 0;

	private int selectMode = 0;

	private String selectPath;
	private String selectSrcPath;
	
	public static boolean cannotConnectServerFlag = false;
	
	SelectBackPathDialogFragment backPathDialog = null;
	
	@Override
	public String getSelectPath(){
		return this.selectPath;
	}

	@Override
	public String getSelectSrcPath(){
		return this.selectSrcPath;
	}
	
	public int getSelectMode(){
		return this.selectMode;
	}
	
	/**
	 * Server domain resolved by RepositoryLogin.getDomain during the most recent upload.
	 * onBroadcast strips it from the current path to decide whether an upload-progress broadcast
	 * belongs to this folder. It stays null until an upload has run in this instance.
	 */
	String domain;
	
	/**
	 * 引数を指定してインスタンスを生成する
	 * @param path パス
	 * 			（絶対パス指定、"アクセスURL"に対する相対パスを指定）
	 * @param displayName ヘッダに表示する名前
	 * @return フラグメントインスタンス
	 */
	public static RepositoryResourceListFragment newInstance(String path, String displayName) {
		// Delegates with top = true, marking the new instance as the repository's base path rather
		// than a subfolder.
		return RepositoryResourceListFragment.newInstance(path, true, displayName);
	}
	
	/**
	 * 引数を指定してインスタンスを生成する
	 * @param path パス
	 * 			（絶対パス指定、"アクセスURL"に対する相対パスを指定）
	 * @param top リポジトリ設定情報の基底パスか
	 * @param displayName ヘッダに表示する名前
	 * @return フラグメントインスタンス
	 */
	public static RepositoryResourceListFragment newInstance(String path, boolean top, String displayName) {
		RepositoryResourceListFragment fragment = new RepositoryResourceListFragment();
		Bundle args = new Bundle();
		// initParams later reads "path" from these arguments, but only as the last fallback after
		// a path already set and the repository's saved path.
		args.putString("path", path);
		args.putString("displayname", displayName);
		args.putBoolean("top", top);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * 引数を指定してインスタンスを生成する
	 * @param args 引数
	 * @return フラグメントインスタンス
	 */
	public static RepositoryResourceListFragment newInstance(Bundle args) {
		// Copies only the listed keys into a fresh Bundle, so any other entries of args are not
		// passed on. A missing sso_remote_wipe_flag becomes false, which keeps initParams from
		// opening the remote-wipe dialog.
		RepositoryResourceListFragment fragment = new RepositoryResourceListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("path", args.getString("path"));
		bundle.putString("displayname", args.getString("displayname"));
		bundle.putBoolean("top", args.getBoolean("top"));
		bundle.putString("user", args.getString("user"));
		bundle.putString("password", args.getString("password"));
		bundle.putString("sso_token", args.getString("sso_token"));
		bundle.putBoolean("sso_remote_wipe_flag", args.getBoolean("sso_remote_wipe_flag", false));
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * アップロード用の引数を指定してインスタンスを生成する
	 * @param args 引数
	 * @return フラグメントインスタンス
	 */
	public static RepositoryResourceListFragment uploadNewInstance(Bundle args) {
		// Like newInstance(Bundle) but also copies "index" and leaves out sso_remote_wipe_flag, so
		// an instance made here never takes the remote-wipe branch of initParams.
		RepositoryResourceListFragment fragment = new RepositoryResourceListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", args.getInt("index"));
		bundle.putString("sso_token", args.getString("sso_token"));
		bundle.putString("path", args.getString("path"));
		bundle.putString("displayname", args.getString("displayname"));
		bundle.putBoolean("top", args.getBoolean("top"));
		bundle.putString("user", args.getString("user"));
		bundle.putString("password", args.getString("password"));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the special-directory flag shared through RepositoryManageFragment. While that
		// flag is true, taps in edit mode and long clicks do not check items.
		RepositoryManageFragment.isSpecialDirectory = false;
	}

	private void exitApp() {
		// Marks all stored info for deletion, then finishes the activity with RESULT_EXIT_APP and
		// the extra exit_prosess = 1 for the activity that started it.
		ScrollActivity.deleteAllInfoFlag = true;

		Intent intent = new Intent();
		intent.putExtra("exit_prosess", 1);
		Activity activity = getActivity();
		activity.setResult(RESULT_EXIT_APP, intent);
		activity.finish();
	}
	
	@Override
	public void initParams(Activity activity) {
		Bundle args = getArguments();
		// Remote wipe: the dialog is shown but initParams keeps running afterwards. Each of the
		// dialog's three callbacks ends in exitApp, so OK, the negative button and cancelling all
		// close the app.
		if (args.getBoolean("sso_remote_wipe_flag")) {
			PasscodeInputFragment.isPasscodeShown	= false;
			informAllDeleteInfo(null, "");
			// With deleteAllFlag set, getResourceList returns at once from then on, so no listing
			// is fetched while the wipe is pending.
			PasscodeInputFragment.deleteAllFlag = true;
			SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.remote_wipe_dialog_title, R.string.remote_wipe_dialog_message);
			dialog.setButtonOk();
			dialog.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {

				@Override
				public void onPositiveClick(Void t) {
					exitApp();
				}

				@Override
				public void onNegativeClick(Void t) {
					exitApp();
				}

				@Override
				public void onCancel() {
					exitApp();
				}
				
			});
			dialog.show(getManager(), null);
		}
		ProselfApp app = (ProselfApp) activity.getApplication();
		
		// A negative index means no repository is registered for this container. The fragment ends
		// without clearing data and the rest of the initialisation is skipped.
		if (app.getRepositoryIndex(this.getParentContainerId()) < 0) {
			this.finishFragment(false);
			return;
		}
		this.setIndex(app.getRepositoryIndex(this.getParentContainerId()));
		
		// Saved credentials fill the app-wide store only when one of the two values is missing
		// there, so credentials already held for this session are kept.
		if (RepositoryPreferences.isSaveAuthInfo(this.context, this.getIndex())) {
			if (app.getRepositoryUser(this.getParentContainerId()) == null
					|| app.getRepositoryPassword(this.getParentContainerId()) == null) {
				app.setRepositoryUser(this.getParentContainerId(), RepositoryPreferences.getUser(this.context, this.getIndex()));
				app.setRepositoryPassword(this.getParentContainerId(), RepositoryPreferences.getPassword(this.context, this.getIndex()));
			}
		}
		
		if (RepositoryPreferences.isSaveProxyAuthInfo(this.context, this.getIndex())) {
			if (app.getRepositoryProxyUser(this.getParentContainerId()) == null
					|| app.getRepositoryProxyPassword(this.getParentContainerId()) == null) {
				app.setRepositoryProxyUser(this.getParentContainerId(), RepositoryPreferences.getProxyUser(this.context, this.getIndex()));
				app.setRepositoryProxyPassword(this.getParentContainerId(), RepositoryPreferences.getProxyPassword(this.context, this.getIndex()));
			}
		}
		
		// Folder resolution order: a path already set on the fragment, then the repository's saved
		// path, then the "path" argument.
		if (this.getPath() == null) {
			this.setPath(RepositoryPreferences.getPath(this.context, this.getIndex()));
			if (this.getPath() == null) {
				this.setPath(args.getString("path"));
			}
		}
		// Credential precedence, later steps winning. First a non-null password argument, then the
		// app-wide store if the password is still null or empty. For single sign-on, the app's SSO
		// token and SSO user come next, and an explicit sso_token argument with its user comes
		// last.
		if (args.getString("password") != null) {
			this.setUser(args.getString("user"));
			this.setPassword(args.getString("password"));
		}
		if (this.getPassword() == null || this.getPassword().equals("")) {
			this.setUser(app.getRepositoryUser(this.getParentContainerId()));
			this.setPassword(app.getRepositoryPassword(this.getParentContainerId()));
		}

		if (RepositoryPreferences.getPrefs(context,this.getIndex()).getBoolean("single_sign_on", false)) {
			this.setSsotoken(app.getSsotoken());
			this.setUser(app.getSsoUser());
		}
		if (args.getString("sso_token") != null) {
			this.setSsotoken(args.getString("sso_token"));
			this.setUser(args.getString("user"));
		}
		// Proxy credentials and the sort order always come from the app-wide per-container store,
		// never from the arguments.
		this.setProxyUser(app.getRepositoryProxyUser(this.getParentContainerId()));
		this.setProxyPassword(app.getRepositoryProxyPassword(this.getParentContainerId()));
		
		this.setSortOrder(app.getRepositorySortOrder(this.getParentContainerId()));
		
		// Skipped while ProselfApp.duringLogoutFlag is set, so a logout in progress leaves the
		// stored first-boot path unchanged.
		if (!ProselfApp.duringLogoutFlag) AppPreferences.setFirstBootLocalPath(activity, this.getPath());
	}
	
	/**
	 * @return isSSOLogin
	 */
	public boolean isSSOLogin(){
		// Reads the repository's "single_sign_on" preference on each call, defaulting to false.
		// initParams and updateList use the same check to pick their SSO handling.
		if (RepositoryPreferences.getPrefs(context,this.getIndex()).getBoolean("single_sign_on", false)) {
			return true;
		} else {
			return false;
		}
	}


	
	@Override
	public AbstResourceListAdapter createAdapter() {
		// The adapter keeps a back reference to this fragment.
		RepositoryResourceListAdapter adapter = new RepositoryResourceListAdapter(context);
		adapter.setFragment(this);
		return adapter;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shared flags are reset on every resume and the progress broadcast listener is
		// registered; onPause removes it again. Auto-login is then run, so it is reconsidered each
		// time the screen returns.
		AbstTaskFragment.finishFragmentFlag = false;
		ProselfApp.SSOLoginFlag = false;
		ProgressReceiver.addBroadcastListener(context, this);
		View view = findViewById(R.id.menu);
		view.setBackgroundColor(Color.BLACK);

		this.execAutoLogin();
	}
	
	/**
	 * 自動ログインを実行する
	 */
	public void execAutoLogin() {
		// First call after the application starts: every repository whose saved auto-login time is
		// below Long.MAX_VALUE gets an AutoLoginTask with an empty SSO marker. The start flag is
		// then cleared, so later calls take the other branch.
		if(RepositoryListFragment.applicationStartFlag) {
			int count = AppPreferences.getRepositoryCount(context);
			String user, password;
			String proxyUser, proxyPassword;
			String useSSO;
			for (int i = 0; i < count; i++) {
				// A saved time of Long.MAX_VALUE is the only value that skips the login on this
				// first pass.
				if (RepositoryPreferences.getAutoLoginTime(context, i) < Long.MAX_VALUE) {
					user = RepositoryPreferences.getUser(context, i);
					password = RepositoryPreferences.getPassword(context, i);
					proxyUser = RepositoryPreferences.getProxyUser(context, i);
					proxyPassword = RepositoryPreferences.getProxyPassword(context, i);
					useSSO = "";
					// Argument order for AutoLoginTask: index, user, password, proxy user, proxy
					// password and SSO marker. In the SSO branch below, the token is added as a
					// seventh entry.
					String args[] = {String.valueOf(i), user, password, proxyUser,
							proxyPassword, useSSO};
					AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(), handler, args);
				}
			}
			RepositoryListFragment.applicationStartFlag = false;
		} else {
			int count = AppPreferences.getRepositoryCount(context);
			String user, password;
			String proxyUser, proxyPassword;
			String useSSO;
			String ssotoken;
			for (int i = 0; i < count; i++) {
				// Later calls prefer an in-memory AutoLoginServerInfo for the index over the
				// preferences. Either way, a login starts only once its time is earlier than now:
				// a saved time 1000 ms in the past starts one, while a time in the future waits
				// for a later resume.
				AutoLoginServerInfo autoLoginServerInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);
				if (autoLoginServerInfo == null) {
					if (RepositoryPreferences.getAutoLoginTime(context, i) < System.currentTimeMillis()) {
						user = RepositoryPreferences.getUser(context, i);
						password = RepositoryPreferences.getPassword(context, i);
						proxyUser = RepositoryPreferences.getProxyUser(context, i);
						proxyPassword = RepositoryPreferences.getProxyPassword(context, i);
						useSSO = "false";
						String args[] = {String.valueOf(i), user, password, proxyUser,
								proxyPassword, useSSO};
						AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
						startAutoLoginTask(new AutoLoginTask(), handler, args);
					}
				} else {
					if (autoLoginServerInfo.autoLoginTime < System.currentTimeMillis()) {
						// The task gets the index recorded in the server info, not the loop
						// counter.
						int index = autoLoginServerInfo.index;
						user = autoLoginServerInfo.user;
						password = autoLoginServerInfo.password;
						proxyUser = autoLoginServerInfo.proxyUser;
						proxyPassword = autoLoginServerInfo.proxyPassword;
						useSSO = "true";
						ssotoken = autoLoginServerInfo.ssotoken;
						String args[] = {String.valueOf(index), user, password, proxyUser,
								proxyPassword, useSSO, ssotoken};
						AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
						startAutoLoginTask(new AutoLoginTask(), handler, args);
					}
				}
			}
		}
	}
	
	/**
	 * サーバ設定情報を全て削除している場合、己自身を削除する
	 */
	private void checkAndBackForDeleteAllInfo() {
		// Acts only when no repository remains. View.setBackground exists only from API 16, so
		// older devices clear the list background through setBackgroundDrawable.
		int count = AppPreferences.getRepositoryCount(context);
		if(count == 0) {
			View backView = findViewById(android.R.id.list);
			if(Build.VERSION.SDK_INT < 16) {
				backView.setBackgroundDrawable(null);
			} else {
				backView.setBackground(null);
			}
			sendFragmentEvent(FragmentEvent.BACK_TO_SERVER_LIST_FOR_DELETE_ALL_INFO);
		}
	}
	
	@Override
	public void onPause() {
		// Unregistering before super.onPause mirrors the registration in onResume, so broadcasts
		// are handled only while the fragment is resumed.
		ProgressReceiver.removeBroadcastListener(context, this);
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// If the second page shows a local list, its edit mode is reset first. A list still in
		// edit mode is refreshed, then edit mode is set on and toggled, so the toggle always
		// starts from the same state whatever it was before.
		if (this.getActivity() instanceof ScrollActivity) {
			ScrollActivity act = (ScrollActivity) this.getActivity();
			AbstFragment pageFragment2 = (AbstFragment) act.findFragmentById(R.id.second_content);
			if (pageFragment2 instanceof LocalManageFragment) {
				AbstFragment subFragment = (AbstFragment) pageFragment2.findFragmentById(R.id.fragment_container);
				if (subFragment instanceof LocalResourceListFragment) {
					LocalResourceListFragment localListFragment = (LocalResourceListFragment) subFragment;
					if (localListFragment.isEditMode() == true) {
						localListFragment.updateList();
					}
					localListFragment.setEditMode(true);
					localListFragment.toggleEditMode();
				}
			}
		}

		// Rows are IRowItem. Only content rows are IResource; header rows such as MakeDirHeader
		// and ShowServerSettingsHeader are handled separately below.
		IRowItem item = (IRowItem) this.listAdapter.getItem(position);

		if (this.isEditMode() == false) {
			if (item.isContent()) {
				IResource resource = (IResource) item;
				// Opening a folder does not navigate here. The activity receives
				// GET_REPOSITORY_RESOURCE_LIST with the row position, the credentials, the SSO
				// token and top = false, which marks the new level as below the base path.
				if (resource.isDirectory()) {
					Intent intent = new Intent();
					intent.putExtra("index", position);
					intent.putExtra("path", resource.getPath());
					intent.putExtra("displayname", resource.getName());
					intent.putExtra("user", this.getUser());
					intent.putExtra("password", this.getPassword());
					intent.putExtra("top", false);
					//シングルサインオン用の引数
					intent.putExtra("sso_token", this.getSsotoken());
					sendFragmentEvent(FragmentEvent.GET_REPOSITORY_RESOURCE_LIST, intent);
				} else {
					// A tap on a file opens it in ViewfileServerActivity, downloads it, or does
					// nothing, depending on two preferences checked in that order. Rows whose icon
					// id is 0 are never opened or downloaded.
					if (AppPreferences.isOnServerFileTapBrowse(context)) {
						if (resource.getIconId() == 0) {
							return;
						}
						Intent intent = new Intent(context, ViewfileServerActivity.class);
						intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
						intent.putExtra("index", this.getIndex());
						intent.putExtra("user", this.getUser());
						intent.putExtra("password", this.getPassword());
						intent.putExtra("proxy_user", this.getProxyUser());
						intent.putExtra("proxy_password", this.getProxyPassword());
						intent.putExtra("path", resource.getPath());
						this.startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
					} else if (AppPreferences.isOnServerFileTapDownload(context)) {
						if (resource.getIconId() == 0) {
							return;
						}
						// A single download reuses the multi-item path with a one-element list.
						ArrayList<IRowItem> itemList = new ArrayList<IRowItem>();
						itemList.add(resource);
						this.startDownload(itemList);
					}
				}
			} else if (item instanceof MakeDirHeader) {
				this.finishFragment(true);
			} else if (item instanceof ShowServerSettingsHeader){
				this.retrunServerList();
			}
		} else {
			// In edit mode a tap only toggles the check of a content row with a positive icon id,
			// and only outside a special directory. The menu is then rebuilt to match the new
			// selection.
			if (item.isContent() && RepositoryManageFragment.isSpecialDirectory == false) {
				if (((IResource) item).getIconId() > 0) {
					this.adapter.toggleItemChecked(position);
					this.initFragmentMenu();
				}
			}
		}
	}

	@Override
	public boolean onListItemLongClick(ListView l, View v, int position, long id) {
		boolean retValue = true;
		// Same reset of the local list's edit mode as in onListItemClick.
		if (this.getActivity() instanceof ScrollActivity) {
			ScrollActivity act = (ScrollActivity) this.getActivity();
			AbstFragment pageFragment2 = (AbstFragment) act.findFragmentById(R.id.second_content);
			if (pageFragment2 instanceof LocalManageFragment) {
				AbstFragment subFragment = (AbstFragment) pageFragment2.findFragmentById(R.id.fragment_container);
				if (subFragment instanceof LocalResourceListFragment) {
					LocalResourceListFragment localListFragment = (LocalResourceListFragment) subFragment;
					if (localListFragment.isEditMode() == true) {
						localListFragment.updateList();
					}
					localListFragment.setEditMode(true);
					localListFragment.toggleEditMode();
				}
			}
		}
		// Dragging is offered only when checkDroppable allows it. Select mode is switched on just
		// long enough to mark the row and build views for the selection, and switched off again
		// before the event is sent.
		if (this.checkDroppable()) {
			this.setSelectMode(true);
			this.adapter.setSelectMode(true);

			IRowItem item = (IRowItem) this.listAdapter.getItem(position);
			if(item instanceof IResource) {
				// A row with icon id 0 cannot be dragged; false is returned here without calling
				// the base handler.
				if(((IResource) item).getIconId() == 0) {
					return false;
				}
			}
			if (RepositoryManageFragment.isSpecialDirectory == false) {
				item.setSelected(true);
				if (item.isChecked() == false) {
					adapter.toggleItemChecked(position);
				}
			}

			this.initFragmentMenu();
			this.selectedItemList = this.adapter.getSelectedItemList();

			if (item.isContent()) {
				int width = v.getWidth();
				int height = v.getHeight();
	
				int[] xy = new int[2];
				v.getLocationOnScreen(xy);
	
				// The drag origin is the row's screen position with the status-bar height taken
				// off y. For example, a row at screen y 300 with a 25-pixel status bar gives top =
				// 275.
				int windowOffY = (int) context.getResources().getDimension(R.dimen.status_bar_height);
				int left = xy[0];
				int top = xy[1] - windowOffY;
	
				v.clearFocus();
				l.clearFocus();
	
				Intent data = new Intent();
				data.putExtra("left", left);
				data.putExtra("top", top);
				data.putExtra("width", width);
				data.putExtra("height", height);
	
				int eventType;
				// The event type tells the activity which pane, first or second content, the drag
				// started in.
				if (this.getParentContainerId() == R.id.first_content) {
					eventType = FragmentEvent.FIRST_ITEM_LONG_TAPPED;
				} else {
					eventType = FragmentEvent.SECOND_ITEM_LONG_TAPPED;
				}
				FragmentEvent event = new FragmentEvent(this, eventType, data);
				ArrayList<View> viewList = new ArrayList<View>();
	
				int size = this.selectedItemList.size();
				for (int i = 0; i < size; i++) {
					IRowItem ri = this.selectedItemList.get(i);
					// Fresh views are built from each selected item's position, so the drag shows
					// every checked row, not only the pressed one.
					viewList.add(this.adapter.getView(ri.getPosition(), null, l));
				}
	
				this.setSelectMode(false);
				this.adapter.setSelectMode(false);
	
	
				event.setExtra(viewList);
				this.notifyActivity(event);
			} else {
				retValue = false;
			}
		} else {
			retValue = false;
		}
		
		// When the click was not handled here (not droppable, or not a content row), the base
		// class gets the long click.
		if (!retValue) {
			return super.onListItemLongClick(l, v, position, id);
		} else {
			return retValue;
		}
	}
	
	@Override
	public void getResourceList() {
		// Nothing is fetched after a remote wipe has set deleteAllFlag.
		if(PasscodeInputFragment.deleteAllFlag) {
			return;
		}
		
		// Argument layout shared by the list tasks: repository index as a string, user, password,
		// proxy user, proxy password, current path, then task-specific values (here the SSO
		// token). The tasks read by position, so this order must be kept.
		String[] args = {
				Integer.toString(this.getIndex()),
				this.getUser(),
				this.getPassword(),
				this.getProxyUser(),
				this.getProxyPassword(),
				this.getPath(),
				this.getSsotoken()
			};
		GetResourceListTaskHandler handler = new GetResourceListTaskHandler(this);
		this.startTask(new GetResourceListTask(), handler, args);
	}

	@Override
	public void makeDirectory(String folderName) {
		// The folder is created under the current path; folderName is the seventh argument.
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath(),
			folderName
		};
		MakeDirectoryTaskHandler handler = new MakeDirectoryTaskHandler(this);
		this.startTask(new MakeDirectoryTask(), handler, args);
	}

	@Override
	public void rename(IResource resource, String resourceName) {
		// The resource is named by its current name within the current path, followed by the new
		// name.
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath(),
			resource.getName(),
			resourceName};
		RenameTaskHandler handler = new RenameTaskHandler(this);
		this.startTask(new RenameTask(), handler, args);
}

	@Override
	public void delete(ArrayList<IRowItem> itemList) {
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath()
		};
		DeleteTaskHandler handler = new DeleteTaskHandler(this);
		// The items to delete go to the task's constructor; the string arguments only identify the
		// repository and folder.
		this.startTask(new DeleteTask(itemList), handler, args);
	}

	/**
	 * Web公開を解除する
	 * @param path 対象パス
	 * @param expirationTime 有効期限
	 */
	public void cancelWebpub(String path, String expirationTime) {
		// Unlike the per-item operations below, the path comes complete from the caller instead of
		// being built from the current folder.
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			path,
			expirationTime
			};
		CancelWebpubTaskHandler handler = new CancelWebpubTaskHandler(this);
		this.startTask(new CancelWebpubTask(), handler, args);
	}

	/**
	 * 配信フォルダを解除する
	 * @param path 対象パス
	 * @param expirationTime 有効期限
	 */
	public void cancelDelivery(String path, String expirationTime) {
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			path,
			expirationTime
			};
		CancelDeliveryTaskHandler handler = new CancelDeliveryTaskHandler(this);
		this.startTask(new CancelWebpubTask(), handler, args);
	}

	public void setReadonly(IResource resource) {
		// The target is the current folder + "/" + name. The seventh argument "true" goes to
		// ReadonlyTask; cancelReadonly sends "false" to the same task class but uses a different
		// handler.
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath() + "/" + resource.getName(),
			Boolean.TRUE.toString()
		};
		ReadonlyTaskHandler handler = new ReadonlyTaskHandler(this);
		this.startTask(new ReadonlyTask(), handler, args);
	}

	public void cancelReadonly(IResource resource) {
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath() + "/" + resource.getName(),
			Boolean.FALSE.toString()
		};
		CancelReadonlyTaskHandler handler = new CancelReadonlyTaskHandler(this);
		this.startTask(new ReadonlyTask(), handler, args);
	}

	public void lock(IResource resource) {
		// Lock and unlock share this six-entry layout, ending with the item's path in the current
		// folder.
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath() + "/" + resource.getName()
		};
		LockTaskHandler handler = new LockTaskHandler(this);
		this.startTask(new LockTask(), handler, args);
	}

	public void unlock(IResource resource) {
		String[] args = {
			Integer.toString(this.getIndex()),
			this.getUser(),
			this.getPassword(),
			this.getProxyUser(),
			this.getProxyPassword(),
			this.getPath() + "/" + resource.getName()
		};
		UnlockTaskHandler handler = new UnlockTaskHandler(this);
		this.startTask(new UnlockTask(), handler, args);
	}

	public void startDownload(ArrayList<IRowItem> itemList) {
		// Builds one intent with the connection details and starts it as a service in the app's
		// own package. It then adds per-item arrays to the same intent and sends it to the
		// activity as a RESOURCE_NAMES_SENT event for this pane.
		Intent intent = new Intent();
		intent.putExtra("index", this.getIndex());
		intent.putExtra("user", this.getUser());
		intent.putExtra("password", this.getPassword());
		intent.putExtra("proxy_user", this.getProxyUser());
		intent.putExtra("proxy_password", this.getProxyPassword());
		intent.putExtra("path", this.getPath());
		intent.putExtra("displayname", this.getDisplayName());
		//シングルサインオン用の引数
		intent.putExtra("sso_token", this.getSsotoken());
		RepositoryPreferences.getDomain(context, this.getIndex());
		String packageName = ProselfApp.class.getPackage().getName();
		intent.setPackage(packageName);
		this.context.startService(intent);
		String[] resourceNames = new String[itemList.size()];
		String[] shareFlgs = new String[itemList.size()];
		String[] shareNames = new String[itemList.size()];
		// The three arrays are parallel: entry i describes item i of itemList.
		for(int i = 0; i < resourceNames.length; i++) {
			IRowItem item = itemList.get(i);
			IResource r = (IResource) item;
			//共有フォルダの時だけ特別な処理をする
			if(r instanceof RepositoryResource) {
				// A share folder is named by the last path segment with flag "1", and its share
				// name is kept only near the top. For example, "/a/b" splits into ["", "a", "b"]
				// (3 parts) and keeps the name, while "/a/b/c" gives 4 parts and null.
				if(((RepositoryResource) r).isShareFolder()) {
					//共有フォルダ名を求める
					String[] parts = r.getPath().split("/");
					resourceNames[i] = parts[parts.length-1];
					shareFlgs[i] = "1";
					//pathに最上位共有フォルダが含まれている場合はnullを代入
					if(parts.length > 3) {
						shareNames[i] = null;
					} else {
						shareNames[i] = ((RepositoryResource) r).getName();
					}
				} else {
					// Every other item uses its own name, flag "0" and no share name.
					resourceNames[i] = r.getName();
					shareFlgs[i] = "0";
					shareNames[i] = null;
				}
			} else {
				resourceNames[i] = r.getName();
				shareFlgs[i] = "0";
				shareNames[i] = null;
			}
		}
		intent.putExtra("resource_names", resourceNames);
		intent.putExtra("share_flgs", shareFlgs);
		intent.putExtra("share_names", shareNames);
		// The event type tells the activity which pane the names came from.
		int eventType = this.getParentContainerId() == R.id.first_content ?
				FragmentEvent.FIRST_REPOSITORY_RESOURCE_NAMES_SENT : FragmentEvent.SECOND_REPOSITORY_RESOURCE_NAMES_SENT;
		this.notifyActivity(new FragmentEvent(this, eventType, intent));
	}
	
	public void startDetail(IResource resource) {
		// Only path, SSO token, user and index are sent; the activity handles
		// GET_REPOSITORY_RESOURCE_DETAIL.
		Intent intent = new Intent();
		intent.putExtra("path", resource.getPath());
		intent.putExtra("sso_token", this.getSsotoken());
		intent.putExtra("user", this.getUser());
		intent.putExtra("index", this.getIndex());
		sendFragmentEvent(FragmentEvent.GET_REPOSITORY_RESOURCE_DETAIL, intent);
	}
	
	/**
	 * アップロードを行う
	 * @param data Intent Bundle
	*/
	public void onUploadDestinationSelected(Intent data) {
		Bundle bundle = data.getExtras();
		
		// Uploads only in MODE_UPLOAD with a non-empty destination path; any other result is
		// dropped without a message.
		if (bundle.getInt("mode") == MODE_UPLOAD &&
				bundle.getString("path") != null && !bundle.getString("path").equals("")) {
			uploadData(data);
		}
	}

	/**
	 * 指定したモードにより、パス選択後の処理を呼び出す
	 * @param srcPath 選択前パス
	 * @param dstPath 選択後パス
	 * @param mode モード（1:コピー、2:移動）
	 */
	public void onDestinationSelected(final String srcPath, final String dstPath, final int mode) {
		// Posting with zero delay runs the copy or move on the handler's thread after the current
		// callback returns. A null or empty destination, or a mode other than MODE_COPY or
		// MODE_MOVE, does nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				switch (mode) {
				case MODE_COPY:
					if (dstPath != null && !"".equals(dstPath)) copy(srcPath, dstPath);
					break;
				case MODE_MOVE:
					if (dstPath != null && !"".equals(dstPath)) move(srcPath, dstPath);
					break;
				default:
					break;
				}
			}
		}, 0);
	
	}

	/**
	 * コピーを行う
	 */
	private void copy(String srcPath, String dstPath) {
		// Copy and move share this layout. After the common five entries come the current path and
		// the SSO token, then the destination before the source.
		String[] args = {
				Integer.toString(this.getIndex()),
				this.getUser(),
				this.getPassword(),
				this.getProxyUser(),
				this.getProxyPassword(),
				this.getPath(),
				this.getSsotoken(),
				dstPath,
				srcPath,
			};
		CopyTaskHandler handler = new CopyTaskHandler(this);
		this.startTask(new CopyTask(), handler, args);
	}

	/**
	 * 移動を行う
	 */
	private void move(String srcPath, String dstPath) {
		String[] args = {
				Integer.toString(this.getIndex()),
				this.getUser(),
				this.getPassword(),
				this.getProxyUser(),
				this.getProxyPassword(),
				this.getPath(),
				this.getSsotoken(),
				dstPath,
				srcPath,
			};
		MoveTaskHandler handler = new MoveTaskHandler(this);
		this.startTask(new MoveTask(), handler, args);
	}

	/**
	 * 公開フラグメントを起動する
	 * @param resource リソース
	 */
	public void startWebpubPreference(IResource resource) {

		Intent intent = new Intent();
		intent.putExtra("index", this.getIndex());
		intent.putExtra("sso_token", this.getSsotoken());
		intent.putExtra("user", this.getUser());
		intent.putExtra("path", resource.getPath());
		sendFragmentEvent(FragmentEvent.EDIT_WEBPUB_PREFERENCE, intent);
	}

	/**
	 * 配信フラグメントを起動する
	 * @param resource リソース
	 */
	public void startDeliveryPreference(IResource resource) {

		Intent intent = new Intent();
		intent.putExtra("index", this.getIndex());
		intent.putExtra("sso_token", this.getSsotoken());
		intent.putExtra("user", this.getUser());
		intent.putExtra("path", resource.getPath());
		sendFragmentEvent(FragmentEvent.EDIT_DELIVERY_PREFERENCE, intent);
	}

	/**
	 * リソースリストを設定する
	 * @param resourceList
	 *            リソースリスト
	 */
	@Override
	public void setResourceList(ArrayList<IResource> resourceList) {
		// Permission headers are read only from a GetResourceListTask held as the current task.
		// X-NG-CHECK-WRITABLE equal to "1" makes the folder writable; any other value, or a
		// missing header, makes it read-only.
		AbstProselfTask task = this.getTask();
		if (task != null && task instanceof GetResourceListTask) {
			HashMap<String, String> map= ((GetResourceListTask) task).getPermissionMap();
			if(map != null) {
				this.setWritable("1".equals((map.get("X-NG-CHECK-WRITABLE"))));
				
				// The local pane's writability is added to the same map as "1" or "0", so the
				// drawer menu receives server and local writability together.
				if (LocalResourceListFragment.localWritableFlag == false) {
					map.put("X-NG-LOCAL-CHECK-WRITABLE",  "0");
				} else {
					map.put("X-NG-LOCAL-CHECK-WRITABLE",  "1");
				}
			}
			if (drawerMenu != null && map != null) {
				drawerMenu.setPermissionMap(map);
			}
		}
		// Without an adapter nothing is stored, not even the resourceList field. The new-folder
		// row follows the writable flag, and the list is sorted with the current sort order.
		if (this.adapter != null) {
			this.adapter.setMakeDirEnabled(this.isWritable());
			this.adapter.setSelectMode(this.isSelectMode());
			this.adapter.setResourceList(resourceList, this.getSortOrder());
			this.resourceList = resourceList;
		}
		
	}

	@Override
	public void showNewFolderNameInputDialog() {
		// The dialog starts with an empty name, and NewFolderNameInputDialogHandler receives what
		// the user enters.
		ResourceNameInputDialogFragment dialog =
				ResourceNameInputDialogFragment.newCreateFolderInstance("");
		dialog.setDialogListener(new NewFolderNameInputDialogHandler(this));
		this.showDialog(dialog, "new_folder_name_input_dialog");
	}

	/**
	 * Web公開取消確認ダイアログを表示する
	 * @param resource リソース
	 */
	public void showCancelWebpubConfirmDialog(IResource resource) {
		// The message inserts the web-publication label into the shared suspend-confirmation
		// string. The handler keeps the resource for the confirmed action.
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
				R.string.confirm, this.getString(R.string.may_i_suspend_item, this.getString(R.string.web_publication)));
		dialog.setDialogListener(new CancelWebpubConfirmDialogHandler(this, resource));
		this.showDialog(dialog, "cancel_webpub_confirm_dialog");
	}

	/**
	 * 配信取消確認ダイアログを表示する
	 * @param resource リソース
	 */
	public void showCancelDeliveryConfirmDialog(IResource resource) {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
				R.string.confirm, this.getString(R.string.may_i_suspend_item, this.getString(R.string.delivery_folder)));
		dialog.setDialogListener(new CancelDeliveryConfirmDialogHandler(this, resource));
		this.showDialog(dialog, "cancel_webpub_confirm_dialog");
	}

	@Override
	public void onDrawerMenuItemClick(ArrayList<IRowItem> selectedItemList, DrawerMenuType type) {
		// An empty selection does nothing. Single-item actions use the first selected item, while
		// DOWNLOAD and DELETE take the whole list.
		if (selectedItemList.size() == 0) {
			return;
		}
		IResource item = (IResource) selectedItemList.get(0);
		switch (type) {
		case DOWNLOAD:
			startDownload(selectedItemList);
			break;
		case DETAIL:
			startDetail(item);
			break;
		case COPY:
			// Select mode is left, and the shared copy/move flags on RepositoryManageFragment are
			// set before the destination picker opens.
			if (isSelectMode()) {
				setSelectMode(false);
			}
			RepositoryManageFragment.copyOrMoveFlag = true;	//コピーまたは移動を実行中
			RepositoryManageFragment.copyMoveUploadFlag = true;	//コピーまたは移動のアップロード時 true:リモートからのコピー、移動のアップロード
			startCopyDestinationSelect(item);
			break;
		case MOVE:
			if (isSelectMode()) {
				setSelectMode(false);
			}
			RepositoryManageFragment.copyOrMoveFlag = true;	//コピーまたは移動を実行中
			RepositoryManageFragment.copyMoveUploadFlag = true;	//コピーまたは移動のアップロード時 true:リモートからのコピー、移動のアップロード
			startMoveDestinationSelect(item);
			break;
		case RENAME:
			showNewResourceNameInputDialog(item);
			break;
		case WEBPUB:
			startWebpubPreference(item);
			break;
		case DELIVERY:
			startDeliveryPreference(item);
			break;
		case CANCEL_WEBPUB:
			showCancelWebpubConfirmDialog(item);
			break;
		case CANCEL_DELIVERY:
			showCancelDeliveryConfirmDialog(item);
			break;
		case READONLY:
			setReadonly(item);
			break;
		case CANCEL_READONLY:
			cancelReadonly(item);
			break;
		case LOCK:
			lock(item);
			break;
		case UNLOCK:
			unlock(item);
			break;
		case DELETE:
			showDeleteConfirmDialog(selectedItemList);	//削除確認ダイアログ
			break;
		case CREATE_NEW_FOLDER:
			showNewFolderNameInputDialog();
			break;
		case SETTINGS:
			startAppConfigActivity();
			break;
			
		case SELECT:
			// Same reset of the local list's edit mode as in onListItemClick, followed by toggling
			// this list's own edit mode.
			if (this.getActivity() instanceof ScrollActivity) {
				ScrollActivity act = (ScrollActivity) this.getActivity();
				AbstFragment pageFragment2 = (AbstFragment) act.findFragmentById(R.id.second_content);
				if (pageFragment2 instanceof LocalManageFragment) {
					AbstFragment subFragment = (AbstFragment) pageFragment2.findFragmentById(R.id.fragment_container);
					if (subFragment instanceof LocalResourceListFragment) {
						LocalResourceListFragment localListFragment = (LocalResourceListFragment) subFragment;
						if (localListFragment.isEditMode() == true) {
							localListFragment.updateList();
						}
						localListFragment.setEditMode(true);
						localListFragment.toggleEditMode();
					}
				}
			}
			toggleEditMode();
			break;
		case EXPORT:
			// Export fetches the single resource through load.
			load(item);
			break;
		case GALLERY_UPLOAD:
			galleryUpload();
			break;
		default:
			break;
		}
	}

	    	/**
	    	 * These three authority checks identify the system media, external-storage and
	    	 * downloads document providers that galleryMultiSelect resolves.
	    	 */
	    	private static boolean isMediaDocument(Uri uri) {
	    		return "com.android.providers.media.documents".equals(uri.getAuthority());
	    	}

	    	private static boolean isExternalStorageDocument(Uri uri) {
	    		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	    	}

	    	private static boolean isDownloadsDocument(Uri uri) {
	    		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	    	}
	    	
			/**
			 * Queries the "_data" column of the first row matching the selection and returns it.
			 * It returns null when the cursor is null or has no row, and the cursor is closed in
			 * every case, including when reading throws.
			 */
			public static String getDataColumn(Context context, Uri uri, String selection,
			        String[] selectionArgs) {
			    Cursor cursor = null;
			    final String column = "_data";
			    final String[] projection = {
			            column
			    };

			    try {
			        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
			                null);
			        if (cursor != null && cursor.moveToFirst()) {
			            final int index = cursor.getColumnIndexOrThrow(column);
			            return cursor.getString(index);
			        }
			    } finally {
			        if (cursor != null)
			            cursor.close();
			    }
			    return null;
			}
		
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	// The file chooser uses REQUEST_CHOOSE_MULTI_FILE; when that code comes back,
	    	// ScrollActivity.passcodeFlag is cleared.
	    	if (requestCode == REQUEST_CHOOSE_MULTI_FILE) {
	    		ScrollActivity.passcodeFlag = false;
	    	}
	    }

	/**
	 * ファイル選択画面（複数選択可）を起動する
	 */
	private void galleryUpload() {
		// Opens a chooser for any MIME type with multiple selection allowed. It is started from
		// the activity, so the result goes to the activity's onActivityResult under
		// REQUEST_CHOOSE_MULTI_FILE.
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		String title = this.getResources().getString(R.string.select_files);
		this.getActivity().startActivityForResult(Intent.createChooser(intent, title), REQUEST_CHOOSE_MULTI_FILE);
	}

	/**
	 * ファイル選択画面で選択されたファイルをアップロードする
	 * @param data 選択結果
	 */
	public void galleryMultiSelect(Intent data) {
		// From API 16 the result may carry ClipData: null ClipData means one file in getData(),
		// otherwise every clip item is a chosen file. Below API 16 only getData() is read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ClipData clipData = data.getClipData();
			if (clipData == null) {
				// 単一選択の場合
				Uri uri = data.getData();
				// FileUtils.getPath is tried first. The document URI is resolved by provider only
				// when that yields no parent path.
				String filePath = FileUtils.getPath(context, uri);
				String resourcePath = PathUtils.getResourcePath(filePath);
				if (resourcePath != null && !resourcePath.equals("")) {
					String resourceName = PathUtils.getResourceName(filePath);
					this.startMultiUpload(new String[]{resourcePath}, new String[]{resourceName});
				} else if (isMediaDocument(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// Media document ids have the form type:id. The type picks the MediaStore
					// table and the id is matched against _id, so "image:42" queries the images
					// table with _id = 42.
					String[] split = DocumentsContract.getDocumentId(uri).split(":");
					String type = split[0];
					Uri contentUri = null;
					if ("image".equals(type)) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(type)) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(type)) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					String[] selectionArgs = {split[1]};
					String dataPath = getDataColumn(context, contentUri, "_id=?", selectionArgs);
					String dataResourcePath = PathUtils.getResourcePath(dataPath);
					String resourceName = PathUtils.getResourceName(dataPath);
					this.startMultiUpload(new String[]{dataResourcePath}, new String[]{resourceName});
				} else if (isExternalStorageDocument(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					String[] split = DocumentsContract.getDocumentId(uri).split(":");
					if ("primary".equalsIgnoreCase(split[0])) {
						// Only the primary volume is resolved, as the external storage directory
						// plus the relative part; "primary:dir/a.txt" becomes that directory +
						// "/dir/a.txt". Other volumes show the failure dialog.
						String storagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
						String storageResourcePath = PathUtils.getResourcePath(storagePath);
						String resourceName = PathUtils.getResourceName(storagePath);
						this.startMultiUpload(new String[]{storageResourcePath}, new String[]{resourceName});
					} else {
						showUploadFailedDialog();
					}
				} else if (isDownloadsDocument(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// Downloads ids are parsed as a long, so a non-numeric id shows an error.
					String id = DocumentsContract.getDocumentId(uri);
					Uri contentUri;
					try {
						// The numeric id is appended to the public downloads content URI, and that
						// row's _data path is queried.
						contentUri = ContentUris.withAppendedId(
								Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					} catch (NumberFormatException e) {
						showUploadFailedDialog();
						return;
					}
					String dataPath = getDataColumn(context, contentUri, null, null);
					String dataResourcePath = PathUtils.getResourcePath(dataPath);
					String resourceName = PathUtils.getResourceName(dataPath);
					this.startMultiUpload(new String[]{dataResourcePath}, new String[]{resourceName});
				} else {
					// A URI from any other provider cannot be turned into a file path, so nothing
					// is uploaded.
					showUploadFailedDialog();
				}
			} else {
				// 複数選択の場合
				String[] resourcePaths = new String[clipData.getItemCount()];
				// Multiple selection fills two parallel arrays by index. An item from an unknown
				// provider, a non-primary volume or a non-numeric download id shows the failure
				// dialog and abandons the whole batch, so nothing is uploaded.
				String[] resourceNames = new String[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++) {
					Uri uri = clipData.getItemAt(i).getUri();
					String filePath = FileUtils.getPath(context, uri);
					String resourcePath = PathUtils.getResourcePath(filePath);
					if (resourcePath != null && !resourcePath.equals("")) {
						resourcePaths[i] = resourcePath;
						resourceNames[i] = PathUtils.getResourceName(filePath);
					} else if (isMediaDocument(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String[] split = DocumentsContract.getDocumentId(uri).split(":");
						String type = split[0];
						Uri contentUri = null;
						if ("image".equals(type)) {
							contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						} else if ("video".equals(type)) {
							contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						} else if ("audio".equals(type)) {
							contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						}
						String[] selectionArgs = {split[1]};
						String dataPath = getDataColumn(context, contentUri, "_id=?", selectionArgs);
						resourcePaths[i] = PathUtils.getResourcePath(dataPath);
						resourceNames[i] = PathUtils.getResourceName(dataPath);
					} else if (isExternalStorageDocument(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String[] split = DocumentsContract.getDocumentId(uri).split(":");
						if (!"primary".equalsIgnoreCase(split[0])) {
							showUploadFailedDialog();
							return;
						}
						String storagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
						resourcePaths[i] = PathUtils.getResourcePath(storagePath);
						resourceNames[i] = PathUtils.getResourceName(storagePath);
					} else if (isDownloadsDocument(uri) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String id = DocumentsContract.getDocumentId(uri);
						Uri contentUri;
						try {
							contentUri = ContentUris.withAppendedId(
									Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
						} catch (NumberFormatException e) {
							showUploadFailedDialog();
							return;
						}
						String dataPath = getDataColumn(context, contentUri, null, null);
						resourcePaths[i] = PathUtils.getResourcePath(dataPath);
						resourceNames[i] = PathUtils.getResourceName(dataPath);
					} else {
						showUploadFailedDialog();
						return;
					}
				}
				// All resolved files go to one upload run.
				this.startMultiUpload(resourcePaths, resourceNames);
			}
		} else {
			Uri uri = data.getData();
			String filePath = FileUtils.getPath(context, uri);
			String resourcePath = PathUtils.getResourcePath(filePath);
			// Before API 16 a null parent path uploads nothing and shows no dialog.
			if (resourcePath != null) {
				String resourceName = PathUtils.getResourceName(filePath);
				this.startMultiUpload(new String[]{resourcePath}, new String[]{resourceName});
			}
		}
	}

	/**
	 * 選択されたファイルをアップロードできないことをダイアログで伝える
	 */
	private void showUploadFailedDialog() {
		// Error dialog for chosen files whose path cannot be resolved; OK only dismisses it.
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(R.string.error);
		ab.setMessage(R.string.gallery_multi_upload_failed);
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.show();
	}

	/**
	 * Empty arrays upload nothing. The destination is the current folder; src_path holds one
	 * parent directory per file, and resource_names holds the matching file names.
	 */
	private void startMultiUpload(String[] filePaths, String[] names) {
		Intent i = new Intent();
		if (filePaths.length > 0) {
			i.putExtra("path", this.getPath());
			i.putExtra("src_path", filePaths);
			i.putExtra("resource_names", names);
			this.uploadMultiData(i);
		}
	}
	
	public void load(IResource resource) {
		String path = resource.getPath();
		// Fetches the single resource at its full path with GetResourceTask;
		// GetRepositoryResourceHandler receives the result.
		String[] args = {
				Integer.toString(this.getIndex()),
				this.getUser(),
				this.getPassword(),
				this.getProxyUser(),
				this.getProxyPassword(),
				path
			};
		AbstProselfTask task = new GetResourceTask(this.getActivity());
		GetRepositoryResourceHandler handler = new GetRepositoryResourceHandler(this);
		this.startTask(task, handler, args);
	}

	@Override
	public void updateList(){
		// Without single sign-on, the user and password are first copied into the
		// RepositoryManageFragment in the first pane so it holds the same credentials as this
		// list. Both branches then refresh through the base class.
		if (RepositoryPreferences.getPrefs(context,this.getIndex()).getBoolean("single_sign_on", false)) {
			super.updateList();
		} else {
			if (this.getActivity() instanceof ScrollActivity) {
				ScrollActivity act = (ScrollActivity) this.getActivity();
				AbstFragment pageFragment = (AbstFragment) act.findFragmentById(R.id.first_content);
				if (pageFragment instanceof RepositoryManageFragment){
					RepositoryManageFragment repositoryManageFragment = (RepositoryManageFragment) pageFragment;
					repositoryManageFragment.setUser(this.getUser());
					repositoryManageFragment.setPassword(this.getPassword());
				}
			}
			super.updateList();
		}
		
	}
	
	public void updateListResume(){
		// Refreshes only when both user and password are known, and unlike updateList it copies no
		// credentials.
		if(this.getUser() != null && this.getPassword() != null) {
			super.updateList();
		}
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		// The settings action is shown in addition to whatever the base menu enables.
		setMenuItemVisible(R.id.action_settings, true);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fm, View v) {
		// Handled ids return true without calling the base class. menu_title returns the result of
		// showSelectBackPathDialog, which is false, so the base class also sees that click;
		// unknown ids go to the base class too.
		this.requestFocus();

		boolean retValue = true;
		int id = v.getId();
		switch(id) {
		case R.id.action_reload:
			this.updateList();
			break;
		case R.id.action_go_parent:
			this.retrunServerList();
			break;
		case R.id.action_up_separator:
			if (this.getActivity() instanceof ScrollActivity) {
				ScrollActivity act = (ScrollActivity) this.getActivity();
				// Moves to the combined server/local page only when the last page shown was the
				// server page.
				if (act.getLastPage() == ScrollLayout.PAGE_SERVER) {
					act.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
				}
			}
			break;
		case R.id.action_down_separator:
			break;
		case R.id.menu_title:
			retValue = this.showSelectBackPathDialog(fm, v);
			break;
		case R.id.action_settings:
			this.startAppConfigActivity();
			break;
		default:
			retValue = false;
			break;
		}
		if (retValue == false) {
			return super.onFragmentMenuItemSelected(fm, v);
		} else {
			return retValue;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first. Otherwise, when isTop is false, this fragment ends; at
		// the base path, control returns to the server list.
		if (this.isOpenDrawer()) {
			this.closeDrawer();
		} else {
			if (!this.isTop()) {
				this.finishFragment(true);
			} else {
				this.retrunServerList();
			}
		}
	}

	public void retrunServerList() {
		this.retrunServerList(true);
	}

	@Override
	public void showCanNotConnectToServerToast() {
		super.showCanNotConnectToServerToast();
	}

	public void retrunServerList(boolean clearData) {
		// Clears the remembered repository selection by storing -1. With clearData true the
		// fragment ends; with false only the running task stops and the fragment stays.
		AppPreferences.setLastSelectedRepositoryIndex(context, -1);

		if (clearData) {
			this.finishFragment(true);
		} else {
			this.stopTask();
		}
	}
	
	public void backToServerListForSSOLoginFailed(){
			// Ends the fragment with false, the same value initParams uses when no repository
			// index exists.
			this.finishFragment(false);
	}
	
	@Override
	public boolean onFragmentEvent(final FragmentEvent event) {
		// Dropped items, repository names and local names are handled for either pane's variant.
		// INTENT_LOCAL_RESOURCE_NAMES_SENT keeps a progress dialog up for 2000 ms before acting,
		// and other events go to the base class.
		int eventType = event.getEventType();

		boolean retValue = true;

		switch (eventType) {
		case FragmentEvent.FIRST_ITEM_DROPPED:
		case FragmentEvent.SECOND_ITEM_DROPPED:
			this.onItemDropped(event);
			break;
		case FragmentEvent.FIRST_REPOSITORY_RESOURCE_NAMES_SENT:
		case FragmentEvent.SECOND_REPOSITORY_RESOURCE_NAMES_SENT:
			this.copyData(event.getEventData());
			break;
		case FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT:
		case FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT:
			this.uploadData(event.getEventData());
			break;
		case FragmentEvent.INTENT_LOCAL_RESOURCE_NAMES_SENT:
			withoutFailShowProgressDialog();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					RepositoryResourceListFragment.this.withoutFailDismissProgressDialog();
					if (RepositoryResourceListFragment.this.isWritable()
							&& !RepositoryResourceListFragment.this.isWritable()) {
						Intent data = event.getEventData();
						data.putExtra("src_path", data.getStringExtra("path"));
						data.putExtra("path", RepositoryResourceListFragment.this.getPath());
						data.putExtra("mode", MODE_UPLOAD);
						RepositoryResourceListFragment.this.uploadData(data);

					} else {
						// The incoming path becomes src_path, the local source, and this
						// fragment's path becomes the destination. The activity then receives
						// GET_UPLOAD_REPOSITORY_DEEP_RESOURCE_LIST with index, user and SSO token
						// in MODE_UPLOAD.
						Intent data = event.getEventData();
						data.putExtra("index", RepositoryResourceListFragment.this.getIndex());
						data.putExtra("user", RepositoryResourceListFragment.this.getUser());
						data.putExtra("src_path", data.getStringExtra("path")); // ローカルデータ
						data.putExtra("path", RepositoryResourceListFragment.this.getPath());
						//シングルサインオン対応
						data.putExtra("sso_token", RepositoryResourceListFragment.this.getSsotoken());
						data.putExtra("mode", MODE_UPLOAD);
						RepositoryResourceListFragment.this.sendFragmentEvent(FragmentEvent.GET_UPLOAD_REPOSITORY_DEEP_RESOURCE_LIST,
								data);
					}
				}
			}, 2000);
			break;
		default:
			retValue = false;
			break;
		}

		if (retValue == false) {
			return super.onFragmentEvent(event);
		} else {
			return retValue;
		}
	}

	/**
	 * アップロードを行う
	 * 
	 * @param data
	 *            Intent Bundle
	 */
	private void uploadMultiData(final Intent data) {
		// Progress is shown on the calling thread. The upload list is built through FileManager on
		// a new thread, so the caller returns at once.
		this.showProgressDialog(null);

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				Bundle bundle = data.getExtras();
				// This DragUploadService intent carries the credentials, destination, local source
				// and names. It is not started here; it is handed to the overwrite dialog.
				Intent i = new Intent(context, DragUploadService.class);

				i.putExtra("index", RepositoryResourceListFragment.this.getIndex());
				i.putExtra("user", RepositoryResourceListFragment.this.getUser());
				i.putExtra("password", RepositoryResourceListFragment.this.getPassword());
				i.putExtra("proxy_user", RepositoryResourceListFragment.this.getProxyUser());
				i.putExtra("proxy_password", RepositoryResourceListFragment.this.getProxyPassword());
				i.putExtra("path", bundle.getString("path"));
				//シングルサインオン対応
				i.putExtra("sso_token", RepositoryResourceListFragment.this.getSsotoken());
				i.putExtra("displayname", RepositoryResourceListFragment.this.getDisplayName());
				i.putExtra("local_path", bundle.getString("src_path"));
				i.putExtra("resource_names", bundle.getStringArray("resource_names"));

				FileManager fm = RepositoryLogin.getFileManager(i, context);
				ArrayList<TransferFile> list = new ArrayList<TransferFile>();
				// The domain is saved in the field for onBroadcast and given to DragUploadService.
				// dir is the current path, normalised, with that domain removed.
				String stringDomain = RepositoryLogin.getDomain(i.getExtras(), context);
				domain = stringDomain;

				DragUploadService.setDomain(stringDomain);
				//アップロード先のパスからドメインを取り除く
				String dir = PathUtils.removeDomain(stringDomain, PathUtils.getNormalizedPath(RepositoryResourceListFragment.this.getPath()));
				String[] fileNames = data.getStringArrayExtra("resource_names");
				String[] srcParts = data.getStringArrayExtra("src_path");
				for (int k = 0; k < fileNames.length; k++) {
					String f = fileNames[k];
					if (fm != null) {
						// Each source is parent directory + "/" + name, so "/d" and "a.jpg" give
						// "/d/a.jpg". A source equal to "/" is skipped.
						String src = srcParts[k] + "/" + fileNames[k];
						if(!"/".equals(src)) {
							try {
								DragUploadService.createUploadList(fm, list, src, dir);
							} catch (ListUpFailedException e) {
								AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

									@Override
									public void onPositiveClick(Void data) {
										RepositoryResourceListFragment.this.updateList();
									}

									@Override
									public void onNegativeClick(Void data) {
										RepositoryResourceListFragment.this.updateList();
									}

									@Override
									public void onCancel() {
										RepositoryResourceListFragment.this.updateList();
									}
								};
								RepositoryResourceListFragment.this.dismissProgressDialog();
								RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failed_for_too_many_files, listener);
								return;
							} catch (MethodException e) {
								e.printStackTrace();
								AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

									@Override
									public void onPositiveClick(Void data) {
										RepositoryResourceListFragment.this.updateList();
									}

									@Override
									public void onNegativeClick(Void data) {
										RepositoryResourceListFragment.this.updateList();
									}

									@Override
									public void onCancel() {
										RepositoryResourceListFragment.this.updateList();
									}
								};
								RepositoryResourceListFragment.this.dismissProgressDialog();
								RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
							} catch (Exception e) {
								e.printStackTrace();
								AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

									@Override
									public void onPositiveClick(Void data) {
										RepositoryResourceListFragment.this.updateList();
									}

									@Override
									public void onNegativeClick(Void data) {
										RepositoryResourceListFragment.this.updateList();
									}

									@Override
									public void onCancel() {
										RepositoryResourceListFragment.this.updateList();
									}
								};
								RepositoryResourceListFragment.this.dismissProgressDialog();
								RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
							}
						}
					}
				}

				// The collected list goes unsorted to the overwrite dialog, together with the
				// service intent and the current path.
				RepositoryResourceListFragment.this.showOverwriteConfirmDialog(list, i, getPath());
			}
		};
		new Thread(runnable).start();
	}
	private void uploadData(final Intent data) {
		// Any shown dialog is dismissed first; the new thread reopens progress only when
		// isProgressDialogShown reports none.
		this.dismissProgressDialog();

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					boolean progress = isProgressDialogShown();
					String src = null; //提供元の場所情報

					if (progress == false) {
						RepositoryResourceListFragment.this.showProgressDialog(null);
					}

					Bundle bundle = data.getExtras();
					Intent i = new Intent(context, DragUploadService.class);

					i.putExtra("index", RepositoryResourceListFragment.this.getIndex());
					i.putExtra("user", RepositoryResourceListFragment.this.getUser());
					i.putExtra("password", RepositoryResourceListFragment.this.getPassword());
					i.putExtra("proxy_user", RepositoryResourceListFragment.this.getProxyUser());
					i.putExtra("proxy_password", RepositoryResourceListFragment.this.getProxyPassword());
					i.putExtra("path", bundle.getString("path"));
					i.putExtra("displayname", RepositoryResourceListFragment.this.getDisplayName());
					i.putExtra("local_path", bundle.getString("src_path"));
					i.putExtra("resource_names", bundle.getStringArray("resource_names"));
					//シングルサインオン対応
					i.putExtra("sso_token", RepositoryResourceListFragment.this.getSsotoken());

					FileManager fm = RepositoryLogin.getFileManager(i, context);
					ArrayList<TransferFile> list = new ArrayList<TransferFile>();
					String stringDomain = RepositoryLogin.getDomain(i.getExtras(), context);
					domain = stringDomain;

					DragUploadService.setDomain(stringDomain);
					//アップロード先のパスからドメインを取り除く
					String Path;
					// In MODE_UPLOAD the destination is the bundle's path and the source is
					// src_path. Otherwise the destination is the current folder and the bundle's
					// path is the source.
					if(bundle.getInt("mode") == MODE_UPLOAD) {
						Path = PathUtils.getNormalizedPath(bundle
								.getString("path"));
					} else {
						Path = PathUtils.getNormalizedPath(RepositoryResourceListFragment.this.getPath());
					}
					String dir = PathUtils.removeDomain(stringDomain, Path);
					String[] fileNames = data.getStringArrayExtra("resource_names");
					for (int k = 0; k < fileNames.length; k++) {
						String f = fileNames[k];
						
						// Without a FileManager the throw lands in the outer catch, which shows
						// the general failure dialog.
						if (fm == null) {
							throw new Exception();
						}
						if (fm != null) {
							String srcFile;
							if(bundle.getInt("mode") == MODE_UPLOAD) {
								// src keeps the last source directory, and sortUploadFileList uses
								// it to find the files lying directly under it.
								src = bundle.getString("src_path");
								srcFile = bundle.getString("src_path") + "/" + fileNames[k];
							} else {
								src = bundle.getString("path");
								srcFile = bundle.getString("path") + "/" + fileNames[k];
							}
							if(!"/".equals(srcFile)) {
								try {
									DragUploadService.createUploadList(fm, list, srcFile, dir);
								} catch (ListUpFailedException e) {
									AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

										@Override
										public void onPositiveClick(Void data) {
											RepositoryResourceListFragment.this.updateList();
										}

										@Override
										public void onNegativeClick(Void data) {
											RepositoryResourceListFragment.this.updateList();
										}

										@Override
										public void onCancel() {
											RepositoryResourceListFragment.this.updateList();
										}
									};
									RepositoryResourceListFragment.this.dismissProgressDialog();
									RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failed_for_too_many_files, listener);
									return;
								} catch (MethodException e) {
									e.printStackTrace();
									AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

										@Override
										public void onPositiveClick(Void data) {
											RepositoryResourceListFragment.this.updateList();
										}

										@Override
										public void onNegativeClick(Void data) {
											RepositoryResourceListFragment.this.updateList();
										}

										@Override
										public void onCancel() {
											RepositoryResourceListFragment.this.updateList();
										}
									};
									RepositoryResourceListFragment.this.dismissProgressDialog();
									RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
								} catch (Exception e) {
									e.printStackTrace();
									AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

										@Override
										public void onPositiveClick(Void data) {
											RepositoryResourceListFragment.this.updateList();
										}

										@Override
										public void onNegativeClick(Void data) {
											RepositoryResourceListFragment.this.updateList();
										}

										@Override
										public void onCancel() {
											RepositoryResourceListFragment.this.updateList();
										}
									};
									RepositoryResourceListFragment.this.dismissProgressDialog();
									RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
								}
							}
						}
					}
					// The list is reordered so each folder is followed by its own files, and the
					// files directly under src come last.
					list = sortUploadFileList(list, src);
					RepositoryResourceListFragment.this.showOverwriteConfirmDialog(list, i, getPath());
				} catch (Exception e) {
					// Any failure outside createUploadList's own catches ends here with the
					// general upload failure dialog, each button refreshing the list.
					e.printStackTrace();
					AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {
						@Override
						public void onPositiveClick(Void data) {
							RepositoryResourceListFragment.this.updateList();
						}

						@Override
						public void onNegativeClick(Void data) {
							RepositoryResourceListFragment.this.updateList();
						}

						@Override
						public void onCancel() {
							RepositoryResourceListFragment.this.updateList();
						}
					};

					RepositoryResourceListFragment.this.dismissProgressDialog();
					RepositoryResourceListFragment.this.showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 複合アップロードの場合は、アップロードリストをソートする
	 * @param list リスト
	 * @param src アップロード元パス
	 * @return 処理対象のリスト
	 */
	private ArrayList<TransferFile> sortUploadFileList(ArrayList<TransferFile> list, String src) {
		/**
		 * ソート比較クラス
		 *
		 */
		class Comp implements Comparator<TransferFile> {
			/**
			 * Orders by serverPath + name in reverse string order, so a key ending in "b" comes
			 * before one ending in "a" under the same prefix.
			 */
			public int compare(TransferFile a, TransferFile b) {
				return (b.getServerPath() + b.getName()).compareTo(a.getServerPath() + a.getName());
			}
		}
		// A null src, meaning no file was processed, returns null instead of a list.
		if (src != null) {
			ArrayList<TransferFile> sortList = new ArrayList<TransferFile>();
			ArrayList<TransferFile> dirList = new ArrayList<TransferFile>();
			Collections.sort(list, new Comp());
			//フォルダを別リストに
			for (TransferFile t : list) {
				if (t.isCollection()) {
					dirList.add(t);
				}
			}
			//各フォルダの直後に、そのフォルダに属するファイルを加える
			for (TransferFile t : dirList) {
				sortList.add(t);
				for (TransferFile tf : list) {
					if ((t.getLocalPath() + "/" + t.getName()).equals(tf.getLocalPath()) && tf.isCollection() == false) {
						sortList.add(tf);
					}
				}
			}
			//アップロード元直下のファイルをリストの後ろに加える
			for (TransferFile t : list) {
				// Finally come the files whose local path is src itself. A file enters sortList
				// only through one of these two rules.
				if (t.getLocalPath().equals(src) && t.isCollection() == false) {
					sortList.add(t);
				}
			}
			return sortList;
		} else {
			return null;
		}
	}

	/**
	 * 上書き確認ダイアログを表示し、アップロード実施
	 *
	 * @param list
	 *            リスト
	 * @param i
	 *            Intent
	 * @param path serverpath
	 */
	public void showOverwriteConfirmDialog(ArrayList<TransferFile> list,
			Intent i, String path) {
		// The handler receives the list, the service intent and the server path, with false as its
		// last flag, and shows the dialog itself.
		OverwriteConfirmDialogHandler handler = new OverwriteConfirmDialogHandler(
				this, list, i, path, false);
		handler.showDialog();
	}

	/**
	 * リソースアイテムドロップ時の処理を行う
	 *
	 * @param event
	 *            イベント
	 */
	protected void onItemDropped(FragmentEvent event) {
		// Describes the items selected by the last long click to the activity as a
		// RESOURCE_NAMES_SENT event for this pane, together with this list's connection details.
		Intent data = new Intent();
		data.putExtra("index", this.getIndex());
		data.putExtra("user", this.getUser());
		data.putExtra("password", this.getPassword());
		data.putExtra("proxy_user", this.getProxyUser());
		data.putExtra("proxy_password", this.getProxyPassword());
		data.putExtra("path", this.getPath());
		//シングルサインオン対応
		data.putExtra("sso_token", this.getSsotoken());

		String[] resourceNames = new String[selectedItemList.size()];
		String[] shareFlgs = new String[selectedItemList.size()];
		String[] shareNames = new String[selectedItemList.size()];
		for (int i = 0; i < resourceNames.length; i++) {
			IRowItem item = selectedItemList.get(i);
			IResource r = (IResource) item;
			// Items with a non-empty folder type are skipped, leaving null at their index in all
			// three arrays. The others get their name, flag "0" and no share name.
			if (r instanceof RepositoryResource) {
				if(!((RepositoryResource) r).getFolderType().equals("")) {
					continue;
				} else {
					resourceNames[i] = r.getName();
					shareFlgs[i] = "0";
					shareNames[i] = null;
				}
			}
		}
		data.putExtra("resource_names", resourceNames);
		data.putExtra("share_flgs", shareFlgs);
		data.putExtra("share_names", shareNames);
		int eventType;
		if (this.getParentContainerId() == R.id.first_content) {
			eventType = FragmentEvent.FIRST_REPOSITORY_RESOURCE_NAMES_SENT;
		} else {
			eventType = FragmentEvent.SECOND_REPOSITORY_RESOURCE_NAMES_SENT;
		}
		this.notifyActivity(new FragmentEvent(this, eventType, data));

		// Re-applies the stored list and rebuilds the menu, so the adapter and menu show the state
		// after the drag.
		this.setResourceList(this.resourceList);
		this.initFragmentMenu();
	}

	private void copyData(Intent data) {
	}

	@Override
	public void onBroadcast(final Intent intent, String action) {
		String path = intent.getStringExtra("path");
		Resources resources = null;
		if(this.getActivity() instanceof ScrollActivity) {
			resources = ((ScrollActivity)this.getActivity()).getResources();
		}
		// Upload end and download end both refresh the list and close the progress dialog;
		// download progress is ignored.
		if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_FAILURE")) {
			this.showErrorDialog(R.string.error, R.string.upload_failure_dialog, "error_dialog");
		} else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_END")) {
			this.updateList();
			this.dismissProgressDialog();
		} else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS")) {
			// 何もしない
		} else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_END")) {
			this.updateList();
			this.dismissProgressDialog();
		} else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS")) {
			this.dismissProgressDialog();
			// Progress applies only to this folder: PathUtils.getResourcePath of the broadcast
			// path, with an empty result read as "/", must equal the current path without the
			// domain. On a match, the adapter is updated on the handler's thread and resourceList
			// is re-read from it.
			String ap = PathUtils.getResourcePath(PathUtils.getNormalizedPath(path));
			ap = ap.equals("") ? "/" : ap;//対象ドメインか確認
			String dir = PathUtils.removeDomain(domain, PathUtils.getNormalizedPath(this.getPath()));
			if(ap.equals(dir)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.setUploadResourceProgress(intent);
							resourceList = adapter.getResourceList();
						}
					}
				});
			}
		} else if (action.equals("jp.co.velvenia.proself.client.android.upload.NO_SPACE_IN_SERVER")) {
			// Server-side upload refusals (quota, size limit, lock or read-only, permission,
			// forbidden extension) and too many connections each close progress and show an error
			// dialog whose buttons and cancel all refresh the list.
			this.dismissProgressDialog();
			AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

				@Override
				public void onPositiveClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onNegativeClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onCancel() {
					RepositoryResourceListFragment.this.updateList();
				}

			};
			this.showErrorDialog(R.string.error,
					resources.getString(R.string.was_failed_because_over_the_limit_of_the_server_disk_quota,resources.getString(R.string.upload)),
					listener);
		} else if (action.equals("jp.co.velvenia.proself.client.android.upload.OVER_UPLOAD_SIZE_LIMIT")) {
			this.dismissProgressDialog();
			AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {
				@Override
				public void onPositiveClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onNegativeClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onCancel() {
					RepositoryResourceListFragment.this.updateList();
				}
			};
			this.showErrorDialog(R.string.error, R.string.upload_failure_for_over_upload_size_limit, listener);
		} else if (action.equals("jp.co.velvenia.proself.client.android.upload.READONLY")) {
			this.dismissProgressDialog();
			AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

				@Override
				public void onPositiveClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onNegativeClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onCancel() {
					RepositoryResourceListFragment.this.updateList();
				}

			};
			this.showErrorDialog(R.string.error,
					resources.getString(R.string.was_failed_there_is_a_possibility_that_lock_or_readonly_file_is_included,resources.getString(R.string.upload)),
					listener);
		} else if (action.equals("jp.co.velvenia.proself.client.android.upload.PERMISSION_DENIED")) {
			this.dismissProgressDialog();
			AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {
				@Override
				public void onPositiveClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}
				@Override
				public void onNegativeClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}
				@Override
				public void onCancel() {
					RepositoryResourceListFragment.this.updateList();
				}
			};
			this.showErrorDialog(R.string.error, R.string.upload_failed_for_permission_denied, listener);
		} else if (action.equals("jp.co.velvenia.proself.client.android.upload.FORBIDDEN")) {
			this.dismissProgressDialog();
			AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {

				@Override
				public void onPositiveClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onNegativeClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onCancel() {
					RepositoryResourceListFragment.this.updateList();
				}

			};
			// The forbidden message includes the broadcast's "extension" extra.
			this.showErrorDialog(R.string.error, resources.getString(R.string.upload_failed_for_forbidden,intent.getStringExtra("extension")), listener);
		} else if (action.equals("jp.co.velvenia.proself.client.android.communication.OVER_ACTIVE_COMMUNICATION_MAX")) {
			AbstDialogFragment.DialogListener<Void> listener = new AbstDialogFragment.DialogListener<Void>() {
				@Override
				public void onPositiveClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}
				
				@Override
				public void onCancel() {
					RepositoryResourceListFragment.this.updateList();
				}

				@Override
				public void onNegativeClick(Void data) {
					RepositoryResourceListFragment.this.updateList();
				}
			};
			this.dismissProgressDialog();
			this.showErrorDialog(R.string.error, R.string.over_limit_of_communication_at_the_same_time, listener);
			
		//パスコード入力後のタイムアウト時のログアウト処理
		} else if(action.equals("after_input_pasword_broadcast")) {
			// After passcode entry, a pending passcode timeout sends the logout event once and
			// clears the flag.
			if(ProselfApp.timeoutPasscodeFlag) {
				this.sendFragmentEvent(FragmentEvent.LOGOUT_BACK_TO_SERVER_LIST);
				ProselfApp.timeoutPasscodeFlag = false;
			}
		}
		// The base class sees every action, whether it was handled here or not.
		super.onBroadcast(intent, action);
	}
	
	/**
	 * バックパス選択ダイアログを表示する
	 * @param v 表示ボタンビュー
	 * @return 処理を行ったらtrue、そうでない場合はfalse
	 */
	public boolean showSelectBackPathDialog(FragmentMenu fm, View v) {
		// Builds a list of levels from the server list down to the current folder. Choosing entry
		// which calls onBackPressed backList.length - which - 1 times, and the method always
		// returns false.
		synchronized (this) {
			if (this.getActivity() instanceof ScrollActivity) {
				ScrollActivity act = (ScrollActivity) this.getActivity();
				AbstFragment pageFragment2 = (AbstFragment) act.findFragmentById(R.id.second_content);
				if (pageFragment2 instanceof LocalManageFragment) {
					AbstFragment subFragment = (AbstFragment) pageFragment2.findFragmentById(R.id.fragment_container);
					if (subFragment instanceof LocalResourceListFragment) {
						LocalResourceListFragment localListFragment = (LocalResourceListFragment) subFragment;
						if (localListFragment.isEditMode() == true) {
							localListFragment.updateList();
						}
						localListFragment.setEditMode(true);
						localListFragment.toggleEditMode();
					}
				}
			}
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
			ad.setTitle(this.getActivity().getResources().getString(R.string.back_path));
			String path = this.getPath();
			int backTimes = 0;
			String url;
			 // The repository URL loses its trailing slashes. A URL with no slash at all gets "//"
			 // appended, so the scan below finds a double slash.
			 url = RepositoryPreferences.getPrefs(this.getActivity(), this.getIndex()).getString("url", "");
	         while(url.endsWith("/")){
	        	 url = url.substring(0, url.length() - 1);
	         }
	         if(url.indexOf("/") == -1){
	        	 url = url + "//";
	         }
			if (path == null) {
				path = "";
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			// URLの末尾から"//"の位置まで遡り、ホスト名以降の位置を求める
			String urlPart = url;
			int p1 = 0;
			while (true) {
				int p2 = urlPart.lastIndexOf("/");
				urlPart = urlPart.substring(0, urlPart.lastIndexOf("/"));
				int np = urlPart.lastIndexOf("/");
				if (p2 - np == 1) {
					break;
				}
				p1 = p2;
				backTimes = 1;
			}
			
			final String[] backList;
			// No URL path: the entries are the server list, "(TOP)" for the root, then each
			// folder. Path /d1/d2 gives [server list, (TOP), d1, d2], and choosing (TOP) calls
			// onBackPressed 2 times; an empty path gives [server list, (TOP)].
			if (backTimes == 0) {
				String[] paths = path.split("/");
				if (paths.length == 0) {
					paths = new String[1];
				}
				backList = new String[paths.length + 1];
				String serverList = this.context.getResources().getString(R.string.server_list);
				paths[0] = "(TOP)";
				backList[0] = serverList;
				int i = 1;
				while (i - 1 < paths.length) {
					backList[i] = paths[i - 1];
					i++;
				}
			} else {
				if (path.startsWith("/")) {
					path = path.substring(1, path.length());
				}
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				String[] paths = path.split("/");
				// URL path present: urls holds its segments, and folder names before the last URL
				// segment are left out. With URL path a and current path /a/b, paths is [a, b] and
				// urls is [a], so backList is [server list, (TOP), b].
				String[] urls = url.substring(p1 + 1, url.length()).split("/");
				// When the current path has as many segments as the URL path, only two entries
				// remain; URL path a with current path /a gives [server list, (TOP)].
				if (paths.length == urls.length) {
					backList = new String[2];
					String serverList = this.context.getResources().getString(R.string.server_list);
					paths[0] = "(TOP)";
					backList[0] = serverList;
					backList[1] = paths[paths.length - 1];
				} else {
					backList = new String[paths.length + 2 - urls.length];
					String serverList = this.context.getResources().getString(R.string.server_list);
					paths[0] = "(TOP)";
					backList[0] = serverList;
					int i = 1;
					while (i - 1 < paths.length - urls.length + 1) {
						backList[i] = paths[i - 2 + urls.length];
						i++;
					}
				}
			}
			ad.setItems(backList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
          	       Log.d("TEST", backList[which]);
					// Selecting the last entry, the current folder, gives 0 presses. Selecting the
					// first entry presses once more than (TOP) needs, which leaves the base path
					// for the server list.
					int backTimes = backList.length - which - 1;
                     Log.d("backTimes", String.valueOf(backTimes));
					for (int i = 0; i < backTimes; i++) {
						onBackPressed();
					}
				}
			});
			ad.setNegativeButton(this.getActivity().getResources().getString(R.string.cancel), null);
			ad.create().show();
			return false;
		}
	}
	@Override
	public boolean sameNameWithIgnoreCase() {
		// Answers false for every server listing, whatever the path.
		return false;
	}
}

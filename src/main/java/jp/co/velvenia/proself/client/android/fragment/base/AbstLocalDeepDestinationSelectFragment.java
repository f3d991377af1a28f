/*
 * Shows the local storage top list as a screen for choosing where to save. It takes mode, src_path
 * and back_path from its arguments, or mode and src_path from saved state when there are no
 * arguments, and derives srcName from src_path. Tapping primary storage or the application-area
 * row sends SELECT_DESTINATION with a path. Tapping other storage instead starts a storage-access
 * request: either the intent from StorageUtils, or a description dialog that leads to
 * requestSdcardAccessPermission. The tree URI returned is checked on Android 7.0 and later and
 * then persisted. The exec and back menu items end the selection by sending END_SELECT_DESTINATION
 * to the fragment event listener.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalApplicationTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalStorageTopHeader;
import jp.co.velvenia.proself.client.android.fragment.dialog.SdcardDescriptionDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.SdcardDescriptionDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.local.LocalDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

// ローカルの保存先選択画面
public abstract class AbstLocalDeepDestinationSelectFragment extends AbstLocalTopListFragment implements SdcardDescriptionDialogHandler.SDPermissionChecker{
	/**
	 * モード
	 */
	private int mode;

	/**
	 * Source resource path, read from "src_path"; srcName is derived from it at the end of
	 * onCreate.
	 */
	private String srcPath;
	private String srcName;
	/**
	 * The argument bundle, which stays null when the fragment has no arguments;
	 * startSelectDestination and the exec menu item both read from it.
	 */
	private Bundle extra;

	/**
	 * Read only from the "back_path" argument and not written by onSaveInstanceState, so a restore
	 * that has no arguments leaves it null.
	 */
	private String backPath;

	public AbstLocalDeepDestinationSelectFragment() {
		super();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}

	/**
	 * Runs at the end of onCreate, so it overwrites any name given earlier through
	 * setSrcName(String).
	 */
	private void setSrcName() {

		srcName = PathUtils.getResourceName(srcPath);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments take precedence, and saved state is read only when there are none;
		// Bundle.getInt returns 0 when "mode" is absent.
		Bundle bundle = getArguments();
		if (bundle != null) {
			extra = bundle;
			mode = extra.getInt("mode");
			srcPath = extra.getString("src_path");
			backPath = extra.getString("back_path");
		}else{
			if(savedInstanceState != null) {
				mode = savedInstanceState.getInt("mode");
				srcPath = savedInstanceState.getString("src_path");
			}
		}
		setSrcName();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only mode and src_path are saved; backPath and extra are not.
		outState.putInt("mode", mode);
		outState.putString("src_path", srcPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initFragmentMenu() {		
		super.initFragmentMenu();
		// Every item is hidden first and then only go-parent (still hidden), exec and back are
		// configured.
		hideAllMenuItem();

		// 上の階層
		setMenuItemText(R.id.action_go_parent, R.string.go_parent);
		setMenuItemVisible(R.id.action_go_parent, false);
		// 決定

		setMenuItemEnabled(R.id.action_exec, false);
		// Exec is shown but disabled, and nothing in this class enables it.
		setMenuItemText(R.id.action_exec, getExecMenuTitle());
		setMenuItemVisible(R.id.action_exec, true);
		// 戻る
		setMenuItemEnabled(R.id.action_back, true);
		setMenuItemVisible(R.id.action_back, true);
	}

	private int getExecMenuTitle(){
		return R.string.decision;
	}


	@Override
	public void onListItemClick(ListView listView, View vew, int position, long id) {
		// Uses the row from the adapter set through setListAdapter; rows that are neither header
		// type fall through without any action.
		IRowItem row = (IRowItem) listAdapter.getItem(position);
		// Local装置はパーミッションの設定有無
		if(row instanceof ShowLocalStorageTopHeader) {
			ShowLocalStorageTopHeader showLocalStorageTopHeader = (ShowLocalStorageTopHeader) row;
			StorageUtils.LocalStorage status = showLocalStorageTopHeader.getStorage();

			// SDカードの場合、SAFの対応プロンプトを出す（プライマリは許可不要）
			if(!status.isPrimary){
				// A null intent falls back to the description dialog; in both cases the method
				// returns without sending a destination, so the row must be tapped again once
				// access is granted.
				Intent intent = StorageUtils.getPermissionCheckIntent(status);
				if(intent != null) {
					startActivityForResult(intent, REQUEST_TREE_URI);
				}else{
					showSdcardDescriptionDialog();
				}
				return;
			} else {
				// プライマリの場合はそのままパスを取得
				String path = status.path;
				Intent intent = new Intent();
				intent.putExtra("path", path);
				// The mode comes from the static AbstResourceListFragment.mode, not from this
				// fragment's mode field.
				intent.putExtra("mode", AbstResourceListFragment.mode);
				intent.putExtra("src_path", srcPath);
				// The flag is false for a storage row and true for the application-area row below.
				intent.putExtra("move_to_application_folder_flag", false);
				intent.putExtra("back_path", backPath);
				sendFragmentEvent(FragmentEvent.SELECT_DESTINATION, intent);
				return;
			}
		// ApplicationAreaの場合はこちら/[.File Storage]
		} else if(row instanceof ShowLocalApplicationTopHeader) {
			// The application area is the external storage root plus "/.File Storage".
			String path = Environment.getExternalStorageDirectory().getPath() + "/.File Storage";
			Intent intent = new Intent();
			intent.putExtra("path", path);
			intent.putExtra("mode", AbstResourceListFragment.mode);
			intent.putExtra("src_path", srcPath);
			intent.putExtra("move_to_application_folder_flag", true);
			intent.putExtra("back_path", backPath);
			sendFragmentEvent(FragmentEvent.SELECT_DESTINATION, intent);
			return;
		}
	}

	/**
	 * One trailing slash is removed before PathUtils.getResourcePath, so "/a/b/" is handled as
	 * "/a/b".
	 */
	public void moveParentDir() {
		String oldpath = getPath();
		if(oldpath != null && oldpath.endsWith("/")) {
			oldpath = oldpath.substring(0, oldpath.length() - 1);
		}
		oldpath = PathUtils.getResourcePath(oldpath);
		startSelectDestination(oldpath);
	}

	/**
	 * 移動先を選択するイベントを発行する.
	 * @param path 選択後のカレントディレクトリパス
	 */
	public void startSelectDestination(String path) {
		// resource_names is copied from the argument bundle, while path, src_path and mode come
		// from this fragment.
		Intent i = new Intent();
		i.putExtra("path", path);
		i.putExtra("src_path", getSrcPath());
		i.putExtra("mode", getMode());
		i.putExtra("resource_names", extra.getStringArray("resource_names"));
		sendFragmentEvent(FragmentEvent.SELECT_DESTINATION, i);
	}

	@SuppressLint("StringFormatInvalid")
	public void setFragmentMenuTitle() {
		// A title is set only in MODE_UPLOAD; in other modes the existing menu title is left
		// unchanged.
		String title = null;
		// アップロード時のみタイトルを設定する
		if(mode == MODE_UPLOAD) {
			title = getString(R.string.destination_select, getString(R.string.upload));
		}
		if(title != null){
			setFragmentMenuTitle(title);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View vew) {

		requestFocus();

		boolean handled = false;
		int viewId = vew.getId();
		if(viewId == R.id.action_go_parent) {
			moveParentDir();
			handled = true;
		} else if(viewId == R.id.action_exec) {
			// The mode is read again from the arguments: upload reports the "path" argument
			// through uploadNotifyEnd, and other modes report the current getPath().
			if(extra.getInt("mode") == MODE_UPLOAD) {
				uploadNotifyEnd(extra);
			} else {
				notifyEnd(getPath());
			}
			handled = true;
		} else if (viewId == R.id.action_back) {
			// Back ends the selection with a null path.
			notifyEnd(null);
			handled = true;
		}
		if (!handled) {
			handled = super.onFragmentMenuItemSelected(fragmentMenu, vew);
		}
		return handled;
	}


	/*
	 * 決定・戻る時にPathを通知する
	 * param:path 戻る場合はnull
	 */
	public void notifyEnd(String path){
		// With no listener it returns before stopTask, so running tasks are left untouched.
		if(getFragmentEventListener() == null) return;
		this.stopTask();
		FragmentEvent fragmentEvent = new FragmentEvent(this, FragmentEvent.END_SELECT_DESTINATION);
		Intent intent = new Intent();
		intent.putExtra("path", path);
		intent.putExtra("src_path", getSrcPath());
		intent.putExtra("mode", getMode());

		intent.putExtra("back_path", backPath);

		fragmentEvent.setData(intent);
		getFragmentEventListener().onFragmentEvent(fragmentEvent);
	}

	/**
	 * Unlike notifyEnd, it sends resource_names instead of back_path and takes the path from the
	 * given bundle.
	 */
	public void uploadNotifyEnd(Bundle extra){
		if(getFragmentEventListener() == null) return;
		this.stopTask();
		FragmentEvent fragmentEvent = new FragmentEvent(this, FragmentEvent.END_SELECT_DESTINATION);
		Intent intent = new Intent();
		intent.putExtra("path", extra.getString("path"));
		intent.putExtra("src_path", getSrcPath());
		intent.putExtra("mode", getMode());
		intent.putExtra("resource_names", extra.getStringArray("resource_names"));
		fragmentEvent.setData(intent);
		getFragmentEventListener().onFragmentEvent(fragmentEvent);
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {

		// The two drop events are consumed here; the result of super is not used, so only those
		// two return true.
		boolean handled = false;
		int eventType = event.getEventType();
		switch(eventType) {
		case FragmentEvent.FIRST_ITEM_DROPPED:
		case FragmentEvent.SECOND_ITEM_DROPPED:
			handled = true;
			break;
		}
		if(!handled) {
			super.onFragmentEvent(event);
		}
		return handled;
	}

	// ローカルの一覧表示のFramentを開始
	private void startLocalResourceListFragment(Intent args) {
		AbstFragment fragment;
		// Builds the destination fragment from the Intent's extras through uploadNewInstance.
		fragment = LocalDestinationSelectFragment.uploadNewInstance(args.getExtras());
		startFragment(fragment);
	}

	public void showSdcardDescriptionDialog() {
		SdcardDescriptionDialogFragment dlg = SdcardDescriptionDialogFragment.newInstance();
		// The handler is given this fragment as its SDPermissionChecker, so the dialog can call
		// requestSdcardAccessPermission.
		dlg.setDialogListener(new SdcardDescriptionDialogHandler(this));
		this.showDialog(dlg, "sdcard_description_dialog");
	}

	@Override
	public void requestSdcardAccessPermission() {
		// Opens the system folder-tree picker, and the chosen tree returns through
		// onActivityResult under REQUEST_TREE_URI.
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE_URI);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ストレージアクセスのintentから返された先
		if(requestCode == REQUEST_TREE_URI && resultCode == Activity.RESULT_OK) {
			// 選択したディレクトリ情報をもとにアクセス権限を取得
			Uri t = data.getData();
			// 指定されたストレージのrootかどうか判別（Android7.0以上の場合でチェックに入る）
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !StorageUtils.checkTreeUri(t) ) {
				// On Android 7.0 and later, a tree that checkTreeUri rejects shows an error dialog
				// and returns before any permission is stored.
				SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(R.string.error, R.string.invalid_sdcardtop);
				dlg.setButtonOk();
				this.showDialog(dlg, "sdtop_invalid_dialog");
				return;
			}
			setPersistablePermission(t);
		}
	}

	/**
	 * On KitKat and later, takes read and write access to the tree that persists across restarts,
	 * then stores the URI through StorageUtils.setTreeUri; on older versions it does nothing.
	 */
	public void setPersistablePermission(Uri t) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// アクセス権限の設定
			getActivity().getContentResolver().takePersistableUriPermission(t,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Uriをそのまま保存した情報フォルダパスを保存
			StorageUtils.setTreeUri(context, t);
		}
	}
}

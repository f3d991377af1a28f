/*
 * Lists the top-level local storages and an application-folder entry, and turns a tap on one into
 * a fragment event that asks for its file listing. A tap on a non-primary storage first goes
 * through a storage-access step: either a permission intent from StorageUtils or a description
 * dialog that leads to the system folder picker. The result returns in onActivityResult under
 * REQUEST_TREE_URI, where a valid tree URI is persisted and, on Android 7.0 and later, the listing
 * is requested for the cached selected storage. The "moveToApplicationFolderFlag" in the "local"
 * preferences records whether the last choice was the application folder. Progress broadcasts are
 * received only between onResume and onPause.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalApplicationTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalStorageTopHeader;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstLocalTopListFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SdcardDescriptionDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.SdcardDescriptionDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;

/**
 * ローカルファイルの一覧を表示するフラグメント
 *
 */
public class LocalTopResourceListFragment extends AbstLocalTopListFragment implements SdcardDescriptionDialogHandler.SDPermissionChecker {


	public static LocalTopResourceListFragment newInstance() {
		// With no argument, top defaults to true.
		return newInstance(true);
	}

	public static LocalTopResourceListFragment newInstance(boolean top) {
		LocalTopResourceListFragment fragment = new LocalTopResourceListFragment();
		Bundle args = new Bundle();
		args.putBoolean("top", top);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View list = findViewById(android.R.id.list);
		Drawable drawable = getResources().getDrawable(R.drawable.resource_backgroung_local);
		// An alpha of 77 out of 255 draws the background at about 30% opacity.
		drawable.setAlpha(77);
		// setBackground exists only from API 16, so older versions fall back to
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			list.setBackgroundDrawable(drawable);
		} else {
			list.setBackground(drawable);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the listener is held only while the fragment
		// is resumed.
		ProgressReceiver.addBroadcastListener(context, this);
		// Showing the top list resets this static flag shared with LocalResourceListFragment.
		LocalResourceListFragment.localWritableFlag = false;
		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
	}

	@Override
	public void onPause() {
		ProgressReceiver.removeBroadcastListener(context, this);
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The repository list is touched only when the first pane holds a RepositoryManageFragment
		// whose inner container holds a RepositoryResourceListFragment; in every other case
		// nothing changes.
		if(getActivity() instanceof ScrollActivity) {
			ScrollActivity activity = (ScrollActivity)getActivity();
			//リポジトリのファイル一覧を編集モードにしてから切り替える
			AbstFragment fragment = (AbstFragment) activity.findFragmentById(R.id.first_content);
			if(fragment instanceof RepositoryManageFragment) {
				fragment = (AbstFragment) fragment.findFragmentById(R.id.fragment_container);
				if(fragment instanceof RepositoryResourceListFragment) {
					RepositoryResourceListFragment repositoryResourceListFragment = (RepositoryResourceListFragment) fragment;
					repositoryResourceListFragment.setEditMode(true);
					repositoryResourceListFragment.toggleEditMode();
				}
			}
		}



		// Row types other than the two headers do nothing beyond the step above.
		IRowItem item = (IRowItem) listAdapter.getItem(position);
		if(item instanceof ShowLocalStorageTopHeader) {

			StorageUtils.LocalStorage localStorage = ((ShowLocalStorageTopHeader)item).getStorage();
			// プライマリでないストレージは許可チェックを行う
			if (!localStorage.isPrimary) {
				// If no intent is returned, the description dialog is shown instead. Either way
				// the method returns without requesting a listing, which comes later from
				// onActivityResult.
				final Intent intent = StorageUtils.getPermissionCheckIntent(localStorage);
				if (intent != null) {
					startActivityForResult(intent, REQUEST_TREE_URI);
				} else {
					showSdcardDescriptionDialog();
				}

				return;
			}

			// SD カード以外(= 内部ストレージを使う場合)
			SharedPreferences local = context.getSharedPreferences("local", Context.MODE_PRIVATE);
			Editor editor = local.edit();
			// False marks that a storage root, not the application folder, was chosen. commit
			// writes synchronously before the listing is requested.
			editor.putBoolean("moveToApplicationFolderFlag", false);
			editor.commit();

			//ローカルのトップファイルを取得する
			startGetLocalResourceList(localStorage.path);
		} else if(item instanceof ShowLocalApplicationTopHeader) {

			// The folder path is the external storage directory followed by "/.File Storage",
			// passed as the "path" extra.
			final String path = Environment.getExternalStorageDirectory().getPath() + "/.File Storage";

			Intent intent = new Intent();
			intent.putExtra("path", path);

			SharedPreferences local = context.getSharedPreferences("local", Context.MODE_PRIVATE);
			Editor editor = local.edit();
			editor.putBoolean("moveToApplicationFolderFlag", true);
			editor.commit();

			sendFragmentEvent(FragmentEvent.GET_LOCAL_APPLICATION_FOLDER, intent);
		}


	}

	/**
	 * ローカルのファイル一覧の取得を要求する
	 */
	public void startGetLocalResourceList(String path) {
		// The path travels in the event under the "path" key.
		sendStrFragmentEvent(FragmentEvent.GET_LOCAL_RESOURCE_LIST, "path", path);
	}

	/**
	 * Sends this fragment's path and the names of the given rows to the activity. Each row must be
	 * an IResource or the cast throws. An empty list sends an empty array.
	 */
	public void startUpload(final ArrayList<IRowItem>objects) {

		ProselfApp app = (ProselfApp)getActivity().getApplication();

		//コピーされた一覧
		Intent intent = new Intent();
		intent.putExtra("path", getPath());

		//複数のResource名を配列にして渡す
		String[] names = new String[objects.size()];
		for(int i=0;i<names.length;i++) names[i] = ((IResource)objects.get(i)).getName();
		intent.putExtra("resource_names", names);

		// The event type tells the receiver which pane, first or second, sent the names.
		int eventType = getParentContainerId() == R.id.first_content ? FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT : FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT;
		notifyActivity(new FragmentEvent(this, eventType, intent));
	}


	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {

		boolean processed = true;
		int id = view.getId();
		// Up moves only from the split page to the local page. Down moves from the split page to
		// the server page and from the local page to the split page.
		if(id == R.id.action_up_separator) {
			if(getActivity() instanceof ScrollActivity) {
				ScrollActivity activity = (ScrollActivity)getActivity();
				if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
			}
		} else if(id == R.id.action_down_separator) {
			if(getActivity() instanceof ScrollActivity) {
				ScrollActivity activity = (ScrollActivity)getActivity();
				if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
				else if(activity.getLastPage() == ScrollLayout.PAGE_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
			}
		} else processed = false;
		return processed ? processed : super.onFragmentMenuItemSelected(menu, view);
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent fragmentEvent) {
		fragmentEvent.getEventType();
		// Always returns false, whatever the base class does with the event.
		super.onFragmentEvent(fragmentEvent);
		return false;
	}


	public void showSdcardDescriptionDialog() {
		final SdcardDescriptionDialogFragment dialog = SdcardDescriptionDialogFragment.newInstance();
		// The handler is given this fragment as its SDPermissionChecker.
		dialog.setDialogListener(new SdcardDescriptionDialogHandler(this));
		showDialog(dialog, "sdcard_description_dialog");
	}

	@Override
	public void requestSdcardAccessPermission() {
		// Opens the system folder picker. Its result arrives in onActivityResult with
		// REQUEST_TREE_URI.
		final Intent permissionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(permissionIntent, REQUEST_TREE_URI);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TREE_URI) {
			// The finally block ends the permission check on every path, including a cancelled
			// result or a thrown exception.
			try {
				if (resultCode != Activity.RESULT_OK)
					return;
				final Uri treeUri = data.getData();
				if (StorageUtils.checkTreeUri(treeUri)) {
					// Below Android 7.0 no listing is requested here; only the permission is kept.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// Android 7.0以降はここでリストの一覧を表示する
						final StorageUtils.LocalStorage localStorage = StorageUtils.getSelectedStorageCache();
						SharedPreferences local = context.getSharedPreferences("local", Context.MODE_PRIVATE);
						Editor editor = local.edit();
						editor.putBoolean("moveToApplicationFolderFlag", false);
						editor.commit();
						startGetLocalResourceList(localStorage.path);
					}
					// A valid URI is persisted after any listing request, whatever the SDK level.
					setPersistablePermission(treeUri);
				} else {
					final SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(R.string.error, R.string.invalid_sdcardtop);
					dialogFragment.setButtonOk();
					showDialog(dialogFragment, "sdtop_invalid_dialog");
				}
			} finally {
				StorageUtils.finishPermissionCheck();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setPersistablePermission(final Uri uri) {
		// takePersistableUriPermission keeps read and write access across restarts. Below KitKat
		// neither it nor setTreeUri runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			StorageUtils.setTreeUri(context, uri);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_resource_list;
	}

}

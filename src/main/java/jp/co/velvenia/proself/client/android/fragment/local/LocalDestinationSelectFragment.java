/*
 * Lists local folder entries as a destination picker, with a title-bar dialog that steps back up
 * the path. newInstance and uploadNewInstance store the path, mode and options as arguments, and
 * onCreate reads moveToApplicationFolderFlag back out of them. getResourceList reads the entries
 * for the normalized path, drops "." and "..", recomputes the top flag and hands the list to
 * setResourceList. That method updates the adapter only when one exists. Tapping the title builds
 * a list of ancestor levels. Choosing one finishes as many fragments as there are levels after it.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class LocalDestinationSelectFragment extends AbstDestinationSelectFragment {

	/**
	 * When true, the back-path dialog counts levels relative to the external storage directory
	 * rather than from the path root.
	 */
	public boolean moveToApplicationFolderFlag = false;

	public LocalDestinationSelectFragment() {
	}

	public static LocalDestinationSelectFragment newInstance(String xPath, int mode) {
		return newInstance(xPath, xPath, mode);
	}

	public static LocalDestinationSelectFragment newInstance(String xPath, String xSrcPath, int mode) {
		LocalDestinationSelectFragment fragment = new LocalDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", xPath);
		args.putString("src_path", xSrcPath);
		args.putBoolean("top", "".equals(PathUtils.getNormalizedPath(xPath)));
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

	public static LocalDestinationSelectFragment uploadNewInstance(Bundle bundle) {

		LocalDestinationSelectFragment fragment = new LocalDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", bundle.getString("path"));
		args.putString("src_path", bundle.getString("src_path"));
		args.putBoolean("top", "".equals(PathUtils.getNormalizedPath(bundle.getString("path"))));
		// Unlike the deep variant, a missing "mode" becomes -1 here.
		args.putInt("mode", bundle.getInt("mode", -1));
		args.putBoolean("move_to_application_folder_flag", bundle.getBoolean("move_to_application_folder_flag"));
		args.putString("back_path", bundle.getString("back_path"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initParams sets the context and forces name-ascending sort before the flag is read from
		// the arguments.
		initParams(this.getActivity());
		moveToApplicationFolderFlag = this.getArguments().getBoolean(
				"move_to_application_folder_flag");

	}

	/**
	 * 保存フォルダ選択画面はタイトルバーレイアウトの下側も黒で表示するようにする
	 */
	@Override
	public void onResume() {
		super.onResume();
		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
	}

	@Override
	public void initParams(Activity activity) {
		ProselfApp app = (ProselfApp) activity.getApplication();
		// If the application is null, context keeps whatever value it already had.
		if (app != null) {
			context = app.getApplicationContext();
		}
		setSortOrder(SortUtils.SortOrder.SORT_BY_NAME_ASC);
	}

	@Override
	public void getResourceList() {
		ArrayList<IResource> resourceList = new ArrayList<IResource>();
		String path = PathUtils.getNormalizedPath(getPath());

		setFragmentMenuTitle();
		String[] localResourceList = SDCardUtils.getLocalResourceList(path); // ローカルファイルのリストを取得する
		for (int i = 0; i < localResourceList.length; i++) {
			if (!".".equals(localResourceList[i])
					&& !"..".equals(localResourceList[i])) {
				resourceList.add(new LocalResource(localResourceList[i]));
			}
		}

		// Both "" and "/" count as top, while the factories only treat "" as top.
		if (path.equals("") || path.equals("/")) {
			setTop(true);
		} else {
			setTop(false);
		}

		setResourceList(resourceList);
		setFragmentMenuTitle();
		initFragmentMenu();
	}

	@Override
	public void setResourceList(ArrayList<IResource> resourceList) {
		// With no adapter, nothing changes, not even the stored resourceList field.
		if (adapter != null) {
			// Writability is recomputed from the current path on every list update, and folder
			// creation is always disabled here.
			setWritable(StorageUtils.canWrite(getPath()));
			adapter.setMakeDirEnabled(false);
			adapter.setTop(isTop());
			adapter.setEditMode(isEditMode());
			adapter.setSelectMode(isSelectMode());
			adapter.setResourceList(resourceList, getSortOrder());
			this.resourceList = resourceList;
		}
	}

	@Override
	public boolean sameNameWithIgnoreCase() {
		// Returning true makes name clashes compare without regard to case.
		return true;
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		boolean processed = false;
		if (view.getId() == R.id.menu_title) {
			processed = showSelectBackPathDialog(menu, view);
		}
		if (!processed) {
			// showSelectBackPathDialog always returns false, so a title tap still reaches the
			// superclass handler as well.
			processed = super.onFragmentMenuItemSelected(menu, view);
		}
		return processed;
	}

	public boolean showSelectBackPathDialog(FragmentMenu menu, View view) {
		synchronized (this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(getActivity().getResources().getString(R.string.back_path));
			String nowPath = getPath();
			nowPath = PathUtils.removeDomain(ProselfApp.getDomain(), nowPath);
			// Leading slashes are stripped so the split does not start with an empty segment.
			while (nowPath.startsWith("/"))
				nowPath = nowPath.substring(1, nowPath.length());
			String[] path = nowPath.split("/");
			if (path.length == 0)
				path = new String[] { "" };

			String lcdPath = Environment.getExternalStorageDirectory().getPath();
			while (lcdPath.startsWith("/"))
				lcdPath = lcdPath.substring(1, lcdPath.length());
			String[] lcdPathSplit = lcdPath.split("/");

			Resources res = this.getResources();
			final String applicationTopName = res
					.getString(R.string.resource_item_show_local_application_top);
			final String stoageTopName = res
					.getString(R.string.resource_item_show_local_storage_top);

			final String[] backList;

			if (moveToApplicationFolderFlag) {
				// Example: external storage "/storage/emulated/0" splits into 3 parts, so lcdSize
				// is 2. For path "storage/emulated/0/App/sub" (5 parts), the list is "(TOP)", the
				// application label, then path[4] "sub".
				int lcdSize = lcdPathSplit.length - 1;
				backList = new String[path.length - lcdSize];
				backList[0] = "(TOP)";
				for (int i = 1; i < path.length - lcdSize; i++) {
					if (i == 1)
						backList[i] = applicationTopName;
					else
						backList[i] = path[i + lcdSize];
				}
			} else {
				// A fourth segment ".File Storage" is shown using the application top label.
				if (path.length >= 4 && path[3].equals(".File Storage"))
					path[3] = applicationTopName;

				if (path.length == 1 && path[0].equals("")) {
					// An empty path offers only the TOP and storage-top entries.
					backList = new String[] { "(TOP)", stoageTopName };
				} else {
					// Example: path "a/b" gives "(TOP)", the storage label, "a", "b".
					backList = new String[2 + path.length];
					backList[0] = "(TOP)";
					backList[1] = stoageTopName;
					for (int i = 0; i < path.length; i++) {
						backList[i + 2] = path[i];
					}
				}
			}

			builder.setItems(backList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d("TEST", backList[which]);
					// undoNum counts the entries after the chosen one. In a 4-entry list, picking
					// index 1 finishes 2 fragments, while picking the last entry finishes none.
					int undoNum = backList.length - which - 1;
					for (int i = 0; i < undoNum; i++) {
						// localDeepFlag is cleared just before the final finish.
						if (i == undoNum - 1)
							LocalTopResourceListFragment.localDeepFlag = false;
						finishFragment(true);
					}
				}
			});
			builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
			builder.create().show();
		}
		return false;
	}

	/**
	 * このfragment private領域の編集ぼたんは押せないようにする。
	 */
	@Override
	protected int getEditMenuItemId() {
		return 0;
	}
}

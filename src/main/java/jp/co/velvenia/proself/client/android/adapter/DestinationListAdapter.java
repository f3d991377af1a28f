/*
 * Builds the list for choosing a copy or move destination folder on the server side. composeList
 * rebuilds itemList from one optional leading header row followed by every entry of the inherited
 * resourceList. getContentView then enables only directories whose normalised path differs from
 * the normalised srcPath, so the source folder itself and plain files cannot be chosen. The value
 * passed to setMode only decides whether the top level gets a server-settings header.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowServerSettingsHeader;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

/**
 * <p>
 * コピー先、移動先フォルダ選択用アダプタ。
 * </p>
 * 
 */
public class DestinationListAdapter extends AbstResourceListAdapter implements
		View.OnClickListener {
	private String srcPath;
	private int mode;

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public DestinationListAdapter(Context context) {
		super(context);
	}

	@Override
	public void composeList() {
		// The list is cleared first so that repeated calls replace the rows instead of appending a
		// second copy.
		itemList.clear();
		if (!isTop()) {
			itemList.add(new MakeDirHeader());
		} else {
			// At the top level only upload mode gets a leading header; in any other mode the top
			// level shows resource rows alone.
			if (mode == AppConstants.MODE_UPLOAD) {
				// サーバを表示
				itemList.add(new ShowServerSettingsHeader());
			}
		}
		for (IResource res : resourceList) {
			itemList.add(res);
		}

		notifyDataSetChanged();
	}

	@Override
	/**
	 * 1行の表示をおこなう。
	 */
	protected View getContentView(int position, View vRow, ViewGroup parent,
			IRowItem item) {
		View vContent = super.getContentView(position, vRow, parent, item);
		IResource res = (IResource) item;
		// Both paths go through the same normalisation, so the equality check below compares them
		// in one form.
		String path = PathUtils.getNormalizedPath(res.getPath());
		String srcPathNmalized = PathUtils.getNormalizedPath(srcPath);

		View menuIcon = vContent.findViewById(R.id.menu_icon);
		View row = vContent.findViewById(R.id.row);
		setViewBackground(menuIcon,
				R.drawable.ic_action_next_item);
		// Rows are recycled, so both branches must set enabled, activated and background; without
		// the else branch a reused row could stay greyed out.
		if (!res.isDirectory() || path.equals(srcPathNmalized)) {
			vContent.setEnabled(false);
			vContent.setActivated(false);
			setViewBackground(row,
					R.drawable.list_row_bg_disable);
		} else {
			vContent.setEnabled(true);
			vContent.setActivated(true);
			setViewBackground(row, R.drawable.list_row_bg);
		}

		if (menuIcon != null) {
			// Removes any listener left on a recycled row's icon, so tapping the icon does nothing
			// in this picker.
			menuIcon.setOnClickListener(null);
		}

		return vContent;
	}

	@Override
	/**
	 * クリック時のイベントハンドラ。
	 */
	public void onClick(View v) {
		v.getId();
		super.onClick(v);
	}

	/**
	 * All three progress callbacks are no-ops, so transfer progress never changes this list.
	 */
	@Override
	protected void setUploadResourceProgress(IResource rsc, float uploadProgress, long size, String path, boolean isZip) {
	}

	@Override
	protected void setUploadResourceProgress(IResource rsc, float uploadProgress, long size, String path) {
	}

	@Override
	protected void setDownloadResourceProgress(IResource rsc, float downloadProgress, long size, String path) {
	}
}

/*
 * Builds the list for choosing a copy or move destination folder on local storage. The top row is
 * a MakeDirHeader inside a folder and a ShowLocalTopHeader at the top level. Resource rows follow
 * in resourceList order. getContentView disables files and the folder whose normalised path equals
 * the normalised srcPath, so items cannot be copied or moved into their own source folder.
 * Progress callbacks do nothing here.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalTopHeader;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.util.PathUtils;

/**
 * <p>
 * ローカルの選択アクションにおける、コピー先、移動先フォルダ選択用アダプタ。
 * </p>
 * 
 */
public class LocalDestinationListAdapter extends AbstResourceListAdapter implements
		View.OnClickListener {
	private String srcPath;

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public LocalDestinationListAdapter(Context context) {
		super(context);
	}

	@Override
	public void composeList() {
		// Clearing first keeps repeated calls from adding the header and resources twice.
		itemList.clear();
		if (!isTop()) {
			itemList.add(new MakeDirHeader());
		} else {
			// Unlike the server-side picker, the top level here always gets a header, whatever the
			// mode.
			itemList.add(new ShowLocalTopHeader());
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
		String path = PathUtils.getNormalizedPath(res.getPath());
		// Both sides use the same normalisation, so the comparison below sees both paths in the
		// same form.
		String srcPathNmalized = PathUtils.getNormalizedPath(srcPath);

		View menuIcon = vContent.findViewById(R.id.menu_icon);
		View row = vContent.findViewById(R.id.row);
		setViewBackground(menuIcon,
				R.drawable.ic_action_next_item);
		// Recycled rows may carry the other state, so each branch sets enabled, activated and
		// background explicitly.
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
			// Drops any click listener left on a reused row's icon, so the icon does nothing in
			// this picker.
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
	 * Transfer progress is ignored in this picker, so rows never show upload or download state.
	 */
	@Override
	protected void setUploadResourceProgress(IResource res, float uploadProgress, long size, String path, boolean isZip) {
	}

	@Override
	protected void setUploadResourceProgress(IResource res, float uploadProgress, long size, String path) {
	}

	@Override
	protected void setDownloadResourceProgress(IResource res, float downloadProgress, long size, String path) {
	}
}

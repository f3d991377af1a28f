/*
 * Lists local files and folders and shows transfer progress on them. composeList places a sort
 * header first, then either a make-dir header or, at the top level, a local-top header. After
 * those come the resources, except names ending in ".tmp". The progress callbacks look up the
 * matching row, or create and add one when given null, and write progress onto it.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;

import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.SortHeader;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.AbstResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;

/**
 * <p>
 * ローカルにあるリソースの一覧を表すクラス。
 * </p>
 * 
 */
public class LocalResourceListAdapter extends AbstResourceListAdapter
{

	public LocalResourceListAdapter(Context context) {
		super(context);
	}

	@Override
	public void composeList() {
		itemList.clear();

		// The sort header is always the first row, at every folder level.
		itemList.add(new SortHeader());
		if (!isTop()) {
			itemList.add(new MakeDirHeader());
		} else {
			// At the top level a local-top header takes the place of the make-dir header.
			if (isTop()) {
				itemList.add(new ShowLocalTopHeader());
			}
		}
		for (IResource res : resourceList) {
			// ダウンロード途中のTMPを表示しない
			if(!res.getName().endsWith(".tmp")){
				itemList.add(res);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	protected void setDownloadResourceProgress(IResource rsc, float downloadProgress, long size, String path) {
		AbstResource res = null;

		// 一覧にあるかどうかを判断
		if (rsc == null) {
			// A transfer to a path not yet listed creates a LocalResource for it and adds it
			// through addItem.
			res = new LocalResource(path);
			addItem(res);
		} else {
			res = (AbstResource) rsc;
		}

		res.setDownloadProgress(downloadProgress);
		// Size is updated only for progress in the range 0 to 100. For example, a value of -1 or
		// 101 records progress but leaves the size unchanged.
		if(0 <= downloadProgress && downloadProgress <= 100){
			res.setSize(size);
		}
	}

	@Override
	protected void setUploadResourceProgress(IResource rsc, float uploadProgress, long size, String path, boolean isZip) {
		// The zip flag is dropped, so zipped uploads are tracked the same way as plain ones.
		setUploadResourceProgress(rsc, uploadProgress, size, path);
	}

	@Override
	protected void setUploadResourceProgress(IResource rsc, float uploadProgress, long size, String path) {
		AbstResource res = null;

		// 一覧にあるかどうかを判断
		if (rsc == null) {
			res = new LocalResource(path);
			addItem(res);
		} else {
			res = (AbstResource) rsc;
		}

		res.setUploadProgress(uploadProgress);
	}
}

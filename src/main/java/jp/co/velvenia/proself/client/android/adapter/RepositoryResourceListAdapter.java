/*
 * Keeps the repository resource list in step with upload progress. When no existing resource is
 * given, it builds a repository resource from the server path, with the name derived by PathUtils.
 * It marks directories as collections and appends the resource before recording progress. Download
 * progress is ignored by this adapter.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;

import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.AbstResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class RepositoryResourceListAdapter extends AbstResourceListAdapter {

	public RepositoryResourceListAdapter(Context context) {
		super(context);
	}

	/**
	 * Left empty, so download progress never changes rows in this list.
	 */
	protected void setDownloadResourceProgress(IResource resource, float progress, long fileSize, String cachePath) {
	}

	/**
	 * File form of the upload update: isDir is passed as false.
	 */
	protected void setUploadResourceProgress(IResource resource, float percent, long size, String serverPath) {
		setUploadResourceProgress(resource, percent, size, serverPath, false);
	}

	protected void setUploadResourceProgress(IResource resource, float percent, long size, String serverPath, boolean isDir) {

		AbstResource res;

				// リソースがnullの場合は新しい行を追加します。
		if (resource == null) {
			res = new RepositoryResource();
			res.setPath(serverPath);
			res.setName(PathUtils.getResourceName(serverPath));
			if (isDir) {
				((RepositoryResource) res).setResourceType("COLLECTION");
			}
			addItem(res);
		} else {
			// An existing resource must be an AbstResource for the progress and size setters to be
			// reachable.
			res = (AbstResource) resource;
		}
		res.setUploadProgress(percent);
		// Size is stored only while percent is between 0 and 100 inclusive. A value such as -1 or
		// 101 updates the progress but leaves the size unchanged.
		if (0f <= percent && percent <= 100f) {
			res.setSize(size);
		}
	}
}

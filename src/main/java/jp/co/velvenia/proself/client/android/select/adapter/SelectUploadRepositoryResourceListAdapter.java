/*
 * Selection adapter for repository upload targets that adds nothing to its base class apart from a
 * constructor.
 */
package jp.co.velvenia.proself.client.android.select.adapter;

import android.content.Context;

import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;

public class SelectUploadRepositoryResourceListAdapter extends AbstSelectResourceListAdapter {

	public SelectUploadRepositoryResourceListAdapter(Context context) {
		super(context);
	}
}

/*
 * Keeps the preference list's header and content rows but swaps the footer for a caution-comment
 * layout, inflated anew on each call and put in its disabled state.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;

public class SelectPreferenceInfoDeletionAdapter extends SelectPreferenceListAdapter {

	public SelectPreferenceInfoDeletionAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getFooterView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {
		View view;
		view = inflater.inflate(R.layout.view_preference_delete_caution_comment, parent, false);
		view.setEnabled(false);
		return view;
	}

}

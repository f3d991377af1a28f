/*
 * Lists selectable processes with the same rendering as the preference list. Header rows show a
 * category title and are put in their disabled state. Content rows show a title and optional check
 * mark, with backgrounds chosen from their neighbours. It also reports every position except the
 * first as enabled, so the ListView treats only row 0 as not clickable.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.data.PreferenceHeader;
import jp.co.velvenia.proself.client.android.util.ViewUtils;

public class SelectProcessListAdapter extends SelectPreferenceListAdapter {

	public SelectProcessListAdapter(Context context) {
		super(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * カテゴリータイトル
	 * {@inheritDoc}
	 */
	@Override
	protected View getHeaderView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {
		View view;
		view = inflater.inflate(R.layout.view_preference_header, parent, false);
		// Header rows are put in their disabled state, and a null title keeps the layout's own
		// text.
		view.setEnabled(false);
		TextView title = (TextView) view.findViewById(R.id.row_title);
		PreferenceHeader header = (PreferenceHeader) rowItem;
		String headerTitle = header.getTitle();
		if (headerTitle != null) {
			title.setText(headerTitle);
		}
		return view;
	}

	/**
	 * タイトルと値
	 * {@inheritDoc}
	 */
	@Override
	protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {
		View view;
		view = inflater.inflate(R.layout.view_preference_text, parent, false);
		view.setEnabled(true);
		TextView title = (TextView) view.findViewById(R.id.row_title);
		TextView value = (TextView) view.findViewById(R.id.row_value);
		TextView chk = (TextView) view.findViewById(R.id.row_check);

		// Neighbours outside the list come back null. For [A, B] with no headers, A is position 0
		// and gets Top, and B is position max - 1 and gets Bottom. A list of one item gets Normal.
		int max = getCount();
		IRowItem beforeItem = (IRowItem) getItem(position - 1);
		IRowItem afterItem = (IRowItem) getItem(position + 1);

		if (max == 1 || (beforeItem == null && afterItem == null)) {
			ViewUtils.setPreferenceContentBgNormal((LinearLayout) view);
		} else if (position == 0 || (beforeItem != null && !beforeItem.isContent())) {
			ViewUtils.setPreferenceContentBgTop((LinearLayout) view);
		} else if (position == max - 1 || (afterItem != null && !afterItem.isContent())) {
			ViewUtils.setPreferenceContentBgBottom((LinearLayout) view);
		} else {
			ViewUtils.setPreferenceContentBgMiddle((LinearLayout) view);
		}

		PreferenceContent content = (PreferenceContent) rowItem;
		String titleText = content.getTitle();
		if (titleText != null) {
			title.setText(titleText);
		}
		// The value text is always hidden here.
		value.setVisibility(View.GONE);

		// row_check is optional in the layout, so it is only shown or hidden when present.
		if (chk != null) {
			if (content.isChecked()) {
				chk.setVisibility(View.VISIBLE);
			} else {
				chk.setVisibility(View.GONE);
			}
		}
		return view;
	}

	/**
	 * Returns false only for position 0, whatever its row type. Every other position, including
	 * later headers and footers, reports enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return(position != 0) ? true : false;
	}

}

/*
 * Builds a grouped settings list from the base adapter's items. Header rows show a category title,
 * and content rows show a title and an optional check mark while the value text stays hidden. Each
 * content row's background is chosen from its neighbours, so a run of content rows between headers
 * is drawn as one block with top, middle and bottom pieces, or as a single normal piece. Views are
 * inflated anew on every call and convertView is never reused.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.data.PreferenceHeader;
import jp.co.velvenia.proself.client.android.util.ViewUtils;

public class SelectPreferenceListAdapter extends AbstListAdapter {

	public SelectPreferenceListAdapter(Context context) {
		super(context);
	}

	/**
	 * Adds nothing beyond the base teardown.
	 */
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
		// Header rows are put in their disabled state.
		view.setEnabled(false);
		TextView title = (TextView) view.findViewById(R.id.row_title);
		PreferenceHeader header = (PreferenceHeader) rowItem;
		String headerTitle = header.getTitle();
		// A null title leaves the layout's own text in place.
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

		// getItem returns null outside the list, so a missing neighbour counts like a list edge.
		// For [header, A, B, C, footer], A follows a header and gets Top, B gets Middle, and C
		// precedes a footer and gets Bottom. A content row between two headers gets Top, because
		// Top is tested before Bottom.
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
		// The value field is always hidden, so only the title and check mark show.
		value.setVisibility(View.GONE);

		// The layout may lack row_check, hence the null test before toggling its visibility.
		if (chk != null) {
			if (content.isChecked()) {
				chk.setVisibility(View.VISIBLE);
			} else {
				chk.setVisibility(View.GONE);
			}
		}
		return view;
	}
}

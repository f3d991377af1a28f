/*
 * Renders repository rows from the base adapter's item list. Content rows show a name and a URL,
 * each cut to one line with a trailing ellipsis, and footer rows inflate a fixed layout. An
 * edit-mode flag set from outside decides whether content rows show a delete icon. Each icon
 * carries its row position as a string tag, and the adapter itself handles the click by parsing
 * the tag back and passing the position and row item to the registered delete listener.
 * setEditMode only changes the field, so the flag shows only in rows built after it is set.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.event.MenuIconClickListener;
import jp.co.velvenia.proself.client.android.data.MenuResource;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemContent;

public class RepositoryListAdapter extends AbstListAdapter implements View.OnClickListener {

	/**
	 * Read on each getContentView call; false hides every delete icon.
	 */
	private boolean editMode = false;

	/**
	 * Callback for delete icon taps, where position is the row index parsed back from the icon's
	 * tag.
	 */
	public interface OnDeleteButtonClickListener {
		public void onDeleteButtonClick(int position, IRowItem rowItem);
	}

	private OnDeleteButtonClickListener listener;

	protected MenuIconClickListener menuListener;

	public RepositoryListAdapter(Context context, ArrayList<IRowItem> itemList) {
		super(context, itemList);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onDestroy() {
		// Both listeners are released before the base class clears the item list and drops the
		// inflater and context.
		listener = null;
		menuListener = null;
		super.onDestroy();
	}

	public void setMenuListener(MenuIconClickListener menuListener) {
		this.menuListener = menuListener;
	}

	/**
	 * リポジトリ:内容
	 * {@inheritDoc}
	 */
	@Override
	protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {

		View view;
		// A recycled view is reused only when it contains a mod_time child; otherwise the content
		// layout is inflated fresh, so views from other layouts are not rebound here.
		if (convertView != null && convertView.findViewById(R.id.mod_time) != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.view_repository_item_content, parent, false);
		}
		RepositoryListItemContent content = (RepositoryListItemContent) rowItem;

		View deleteButton = view.findViewById(R.id.delete_icon);
		// Views are recycled, so both branches must set the visibility. The tag is rewritten on
		// every bind so a reused icon reports its current row: a view first bound at row 2 and
		// reused at row 7 carries "7".
		if (editMode) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setTag(Integer.toString(position));
			deleteButton.setOnClickListener(this);
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		TextView name = (TextView) view.findViewById(R.id.name);
		TextView path = (TextView) view.findViewById(R.id.url);
		name.setText(content.getName());
		path.setText(content.getUrl());
		// Single-line with an end ellipsis keeps long names and URLs from wrapping and changing
		// the row height.
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setSingleLine(true);
		path.setEllipsize(TextUtils.TruncateAt.END);
		path.setSingleLine(true);

		return view;
	}

	/**
	 * リポジトリ:フッター
	 * {@inheritDoc}
	 */
	@Override
	protected View getFooterView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {

		View view;
		// convertView is ignored, so a new footer view is inflated on every call.
		view = inflater.inflate(R.layout.view_repository_item_footer, parent, false);

		return view;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * When a delete listener is set, any clicked view with a non-null tag is treated as a delete
	 * icon. Its tag string is parsed to an int, and the item is fetched by that position, which
	 * gives null if the position is now outside the list.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (listener != null) {
			Object tag = v.getTag();
			if (tag != null) {
				int position = Integer.parseInt(tag.toString());
				listener.onDeleteButtonClick(position, (IRowItem) getItem(position));
			}
		}

			// メニューボタン
		if (id == R.id.action_menu) {
			ArrayList<IRowItem> menuList = new ArrayList<IRowItem>();
			menuList.add(new MenuResource());
			menuListener.onMenuIconClick(menuList);
		}
	}

	public void setOnDeleteButtonClickListener(OnDeleteButtonClickListener listener) {
		this.listener = listener;
	}
}

/*
 * Base for the list adapters. It holds a list of row items and builds each position's view by
 * asking the item whether it is a header, content or footer, then calling the matching hook. Each
 * hook receives the full getView arguments and by default falls through to a short form taking
 * only position and item, which returns null unless a subclass overrides one of them. The same
 * list backs the count, lookups, removal by row type, and the checked and selected queries.
 * onDestroy empties it and drops the context and inflater, after which the count is zero and
 * lookups return null.
 */
package jp.co.velvenia.proself.client.android.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;

public abstract class AbstListAdapter extends BaseAdapter {

	/** コンテキスト */
	protected Context context;

	/** カスタムビューの作成クラス */
	protected LayoutInflater inflater;

	/**
	 * The list given to the constructor or to setItemList is stored as is, so changes made to it
	 * elsewhere show in the adapter.
	 */
	protected ArrayList<IRowItem> itemList;

	/**
	 * ListViewアダプター初期化
	 * @param context
	 */
	public AbstListAdapter(Context context) {
		// Starts with its own empty list so addItem works without a prior setItemList.
		this(context, new ArrayList<IRowItem>());
	}

	/**
	 * ListViewアダプター初期化
	 * @param context
	 * @param itemList
	 */
	public AbstListAdapter(Context context, ArrayList<IRowItem> itemList) {
		// The application context is kept instead of the one passed in, so the adapter holds no
		// reference to the caller's own context.
		this.context = context.getApplicationContext();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemList = itemList;
	}

	/**
	 * 終了処理
	 */
	public void onDestroy() {
		// Clears the list object itself, which also empties it for any caller still holding it.
		if (itemList != null) {
			itemList.clear();
		}
		itemList = null;
		inflater = null;
		context = null;
	}

	/**
	 * リストサイズ
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		// A list dropped by onDestroy counts as zero rows.
		if (itemList == null) {
			return 0;
		}
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// A negative or out-of-range position, or a dropped list, gives null instead of an
		// exception. Subclasses rely on this when probing neighbours at position - 1 and position
		// + 1.
		if (itemList != null && position >= 0 && itemList.size() > position) {
			return itemList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row ID is just the position, so IDs shift when rows are added or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		IRowItem rowItem = (IRowItem) getItem(position);
		rowItem.setPosition(position);
		if (rowItem != null) {
			// Header is tested first, then content, then footer. An item that is none of these
			// gets a null view.
			if (rowItem.isHeader()) {
				view = getHeaderView(position, convertView, parent, rowItem);
			} else if (rowItem.isContent()) {
				view = getContentView(position, convertView, parent, rowItem);
			} else if (rowItem.isFooter()) {
				view = getFooterView(position, convertView, parent, rowItem);
			}
		}
		return view;
	}

	/**
	 * By default the full-argument hooks delegate to the short forms, which see neither
	 * convertView nor parent.
	 */
	protected View getHeaderView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {
		return getHeaderView(position, rowItem);
	}

	protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {
		return getContentView(position, rowItem);
	}

	protected View getFooterView(int position, View convertView, ViewGroup parent, IRowItem rowItem) {
		return getFooterView(position, rowItem);
	}

	/**
	 * ヘッダー行のカスタムビュー
	 * @param position
	 * @return カスタムビュー
	 */
	protected View getHeaderView(int position, IRowItem rowItem) {
		// Default is no view; subclasses override one of the two header forms.
		return null;
	}

	/**
	 * 内容行のカスタムビュー
	 * @param position
	 * @return カスタムビュー
	 */
	protected View getContentView(int position, IRowItem rowItem) {
		return null;
	}
	/**
	 * フッター行のカスタムビュー
	 * @param position
	 * @return カスタムビュー
	 */
	protected View getFooterView(int position, IRowItem rowItem) {
		return null;
	}

	/**
	 * リストをクリア
	 */
	public void clearItemList() {
		itemList.clear();
	}

	/**
	 * リストを入れ替え
	 * @param itemList
	 */
	public void setItemList(ArrayList<IRowItem> itemList) {
		// The old list is emptied, not just replaced, before the new one is stored.
		if (this.itemList != null) {
			this.itemList.clear();
		}
		this.itemList = itemList;
	}

	/**
	 * リストに値を追加
	 * @param rowItem
	 */
	public void addItem(IRowItem rowItem) {
		itemList.add(rowItem);
	}

	public void removeHeader() {
		// Removing through the iterator lets every matching row be dropped in one pass without a
		// ConcurrentModificationException.
		for (Iterator<IRowItem> it = itemList.iterator(); it.hasNext();) {
			if (it.next().isHeader()) {
				it.remove();
			}
		}
	}

	public void removeContent() {
		for (Iterator<IRowItem> it = itemList.iterator(); it.hasNext();) {
			if (it.next().isContent()) {
				it.remove();
			}
		}
	}

	public void removeFooter() {
		for (Iterator<IRowItem> it = itemList.iterator(); it.hasNext();) {
			if (it.next().isFooter()) {
				it.remove();
			}
		}
	}

	/**
	 * 指定位置のビューを生成
	 */
	public View getView(int position) {
		// Built with no recycled view and no parent.
		return getView(position, null, null);
	}

	/**
	 * チェックステータスを反転。選択状態も合わせる。
	 * @param position
	 */
	public void toggleItemChecked(int position){
		// Checked and selected both take the new checked value, so the flags end up equal:
		// checked=false with selected=true becomes checked=true with selected=true.
		IRowItem item = (IRowItem)getItem(position);
		boolean checked = !item.isChecked();
		item.setChecked(checked);
		item.setSelected(checked);

		getView(position);
	}

	/**
	 * チェック状態が付いているItemを取得
	 * @return ItemList
	 */
	public ArrayList<IRowItem> getCheckedItemList() {
		// Returns a new list in item order, holding the same item objects.
		ArrayList<IRowItem> checkedItemList = new ArrayList<IRowItem>();
		for (IRowItem item : itemList) {
			if (item.isChecked()) {
				checkedItemList.add(item);
			}
		}
		return checkedItemList;
	}

	/**
	 * 選択ステータスを反転
	 * @param position
	 */
	public void toggleItemSelected(int position) {
		IRowItem item = (IRowItem) getItem(position);
		// Flips only the selected flag; the checked flag is left as it was.
		boolean isSelected = !item.isSelected();
		item.setSelected(isSelected);

		getView(position);
	}

	/**
	 * 選択済みのアイテムを取得
	 * @return 選択済みのアイテムリスト
	 */
	public ArrayList<IRowItem> getSelectedItemList() {
		ArrayList<IRowItem> selectedItemList = new ArrayList<IRowItem>();
		for (IRowItem item : itemList) {
			if (item.isSelected()) {
				selectedItemList.add(item);
			}
		}
		return selectedItemList;
	}

	/**
	 * 背景のチェックボックスをセット/除去する
	 * @param view Viewオブジェクト
	 * @param isOn セットならtrue, リセットならfalse
	 */
	protected void setCheckDrawable(View view, boolean isOn) {
		// Uses the platform checkbox drawables. notifyDataSetChanged asks the list to rebind its
		// rows, and invalidate redraws this view.
		view.setBackgroundResource(isOn ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		notifyDataSetChanged();
		view.invalidate();
	}

	/**
	 * 背景画像を上書きする際にパディングを退避する
	 * @param view
	 * @param drawableResource
	 */
	protected void setViewBackground(View view, int drawableResource) {
		// setBackgroundResource can replace padding with the drawable's own padding, so the four
		// values are saved first and restored after.
		int paddingLeft = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		view.setBackgroundResource(drawableResource);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
}

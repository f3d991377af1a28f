/*
 * Shows the top level of local storage: one header row per storage volume reported by
 * StorageUtils, followed by one application header. Header rows get freshly inflated layouts in
 * getHeaderView. Content rows reuse a view only if it already has the localtop layout.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalApplicationTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalStorageTopHeader;
import jp.co.velvenia.proself.client.android.data.MenuResource;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

/**
 * <p>
 * ストレージ一覧を表すクラス。
 * </p>
 */
public class LocalTopListAdapter extends AbstListAdapter implements
		View.OnClickListener {

	public LocalTopListAdapter(Context context) {
		super(context);
	}

	public void composeList() {
		// Rebuilt from scratch on each call, so storage volumes that have appeared or gone since
		// the last call are picked up.
		itemList.clear();
		
		// ストレージリストの追加
		for (StorageUtils.LocalStorage storage : StorageUtils.getStorageLists()) {
			itemList.add(new ShowLocalStorageTopHeader(storage));
		}
		// The application entry is always appended last, after every storage entry.
		itemList.add(new ShowLocalApplicationTopHeader());

		notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	/**
	 * 1行の表示をおこなう。
	 */
	protected View getContentView(int position, View vRow, ViewGroup parent,
			IRowItem item) {
		// A recycled row from another layout lacks mod_time, so it is replaced with a freshly
		// inflated content layout.
		if (vRow == null || vRow.findViewById(R.id.mod_time) == null) {
			vRow = inflater
					.inflate(R.layout.view_localtop_item_content, parent, false);

		}
		return vRow;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.row:
			break;
		case R.id.action_menu: {
			ArrayList<IRowItem> inParams = new ArrayList<IRowItem>();

			MenuResource res = new MenuResource();
			inParams.add(res);
			break;
		}
		default:
			break;
		}
	}

	@Override
	/**
	 * ヘッダーの表示をつかさどる。
	 */
	protected View getHeaderView(int position, View vRow, ViewGroup parent,
			IRowItem item) {
		// Header rows are always inflated anew and the passed-in view is ignored; the storage
		// header fills in its own view via initView. Any other item type returns null.
		if (item instanceof ShowLocalStorageTopHeader) {
			vRow = inflater.inflate(R.layout.view_local_storagetop_item_content, parent, false);
			((ShowLocalStorageTopHeader)item).initView(vRow);
		} else if (item instanceof ShowLocalApplicationTopHeader) {
			vRow = inflater.inflate(R.layout.view_local_applicationtop_item_content, parent, false);
		} else {
			vRow = null;
		}
		return vRow;
	}

	/**
	 * ListViewの削除ボタンクリック時に使用可能なリスナ定義
	 */
	public interface OnDeleteButtonClickListener {
		/**
		 * Reports the position and row item of the row whose delete button was pressed.
		 */
		public void onDeleteButtonClick(int position, IRowItem item);
	}
}

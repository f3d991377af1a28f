/*
 * Resource that reports row type MENU, is never webpub, delivery or a special directory, and
 * writes nothing when parceled.
 */
package jp.co.velvenia.proself.client.android.data;

import android.os.Parcel;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.base.AbstResource;

public class MenuResource extends AbstResource {
	@Override public boolean isWebpub() { return false; }
	@Override public boolean isDelivery() { return false; }
	@Override public boolean isSpecialDirectory() { return false; }

	/**
	 * Writes no fields to the Parcel.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {}

	@Override
	public IRowItem.RowType getRowType() {
		return IRowItem.RowType.MENU;
	}
}

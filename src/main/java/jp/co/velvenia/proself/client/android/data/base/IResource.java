package jp.co.velvenia.proself.client.android.data.base;

import android.os.Parcelable;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;

/**
 * リソースInterface
 */
public interface IResource extends Parcelable, IRowItem {
	/**
	 * Getter
	 * @return
	 */
	String getPath();
	/**
	 * Getter
	 * @return
	 */
	String getName();
	/**
	 * Getter
	 * @return
	 */
	String getKind();
	/**
	 * Getter
	 * @return
	 */
	long getSize();
	/**
	 * Getter
	 * @return
	 */
	long getModTime();
	/**
	 * Getter
	 * @return
	 */
	boolean isLocked();
	/**
	 * Getter
	 * @return
	 */
	boolean isReadonly();
	/**
	 * Getter
	 * @return
	 */
	boolean isDirectory();
	/**
	 * Getter
	 * @return
	 */
	boolean isSpecialDirectory();
	/**
	 * Getter
	 * @return
	 */
	boolean isDelivery();
	/**
	 * Getter
	 * @return
	 */
	boolean isWebpub();

	/**
	 * アイコンIDを返す
	 * @return
	 */
	int getIconId();
}

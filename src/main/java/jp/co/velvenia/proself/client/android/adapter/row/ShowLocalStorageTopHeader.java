/*
 * Header row bound to one local storage entry, never reporting itself selected or checked.
 * initView copies that storage's name and icon resource into a row view.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

public class ShowLocalStorageTopHeader extends RowHeader {

	private StorageUtils.LocalStorage storage;

	public ShowLocalStorageTopHeader(StorageUtils.LocalStorage storage) {
		super();
		this.storage = storage;
	}

	public StorageUtils.LocalStorage getStorage() {
		return storage;
	}

	/**
	 * The view must hold TextViews with ids name and type_icon, and storage must be non-null, or
	 * this throws a NullPointerException.
	 */
	public void initView(View view) {
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(storage.name);
		TextView iconView = (TextView) view.findViewById(R.id.type_icon);
		Drawable drawable = name.getResources().getDrawable(storage.iconId);
		// View.setBackground exists only from API 16, so earlier releases go through
		// setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT >= 16) {
			iconView.setBackground(drawable);
		} else {
			iconView.setBackgroundDrawable(drawable);
		}
	}

	@Override public boolean isChecked() { return false; }
	@Override public boolean isSelected() { return false; }
}

/*
 * Parcelable content row holding a preference title, an integer value and the row's checked flag
 * as its on/off state.
 */
package jp.co.velvenia.proself.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velvenia.proself.client.android.adapter.row.RowContent;

public class PreferenceContent extends RowContent implements Parcelable {

	private String title;
	private int value;

	PreferenceContent(String title, int value) {
		this(title, value, false);
	}

	/**
	 * Boolean settings get value -1; the int-value constructor above leaves them unchecked.
	 */
	PreferenceContent(String title, boolean isOn) {
		this(title, -1, isOn);
	}

	public PreferenceContent(String title, int value, boolean isOn) {
		setTitle(title);
		setValue(value);
		setChecked(isOn);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public static final Parcelable.Creator<PreferenceContent> CREATOR = new Parcelable.Creator<PreferenceContent>() {
		@Override
		public PreferenceContent createFromParcel(Parcel source) {
			return new PreferenceContent(source);
		}

		@Override
		public PreferenceContent[] newArray(int size) {
			return new PreferenceContent[size];
		}
	};

	/**
	 * Writes title, value, then checked as 1 or 0; the Parcel constructor reads them in that order
	 * because Java evaluates arguments left to right, so any new field must be added at the same
	 * point in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle());
		dest.writeInt(getValue());
		dest.writeInt(this.isChecked() ? 1 : 0);
	}

	public PreferenceContent(Parcel source) {
		this(source.readString(), source.readInt(), source.readInt() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}

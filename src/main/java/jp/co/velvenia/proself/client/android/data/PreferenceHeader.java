/*
 * Parcelable header row that carries only a title string.
 */
package jp.co.velvenia.proself.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velvenia.proself.client.android.adapter.row.RowHeader;

public class PreferenceHeader extends RowHeader implements Parcelable {

	private String title;

	public PreferenceHeader(String title) {
		this.setTitle(title);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public static final Parcelable.Creator<PreferenceHeader> CREATOR = new Parcelable.Creator<PreferenceHeader>() {
		@Override
		public PreferenceHeader createFromParcel(Parcel source) {
			return new PreferenceHeader(source);
		}

		@Override
		public PreferenceHeader[] newArray(int size) {
			return new PreferenceHeader[size];
		}
	};

	/**
	 * Only the title is written; selection, check, visibility and position are not, so a row
	 * rebuilt from the Parcel gets those from its constructor again.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle());
	}

	/**
	 * Reads the single string written above and hands it to the title constructor.
	 */
	public PreferenceHeader(Parcel source) {
		this(source.readString());
	}

	@Override public int describeContents() { return 0; }
}

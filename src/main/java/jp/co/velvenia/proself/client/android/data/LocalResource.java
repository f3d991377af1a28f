/*
 * Wraps a local file path as a resource, filling name, size, modified time, access flags,
 * directory flag and extension from java.io.File when built. A Parcel carries only the path, so
 * unparceling rereads the file at that moment.
 */
package jp.co.velvenia.proself.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.base.AbstResource;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class LocalResource extends AbstResource {

	public LocalResource(String path) {
		super();
		this.setPath(path);
		init();
	}

	protected void init() {
		File file = new File(getPath());
		setName(file.getName());
		setSize(file.length());
		setModTime(file.lastModified());

		// A file that cannot be written counts as locked; readonly also needs it readable, so a
		// missing file gives locked true and readonly false.
		setReadonly(file.canRead() && !file.canWrite());
		setLocked(!file.canWrite());

		if (file.isDirectory()) {
			setDirectory(true);
			setKind("");
		} else {
			setDirectory(false);
			setKind(PathUtils.getFileExt(file.getAbsolutePath()));
		}
	}

	@Override
	public int getIconId() {
		int iconId = super.getIconId();

		float downloadProgress = getDownloadProgress();
		float uploadProgress = getUploadProgress();

		// Download progress decides first: 0 up to below 100 gives 0, exactly 100 keeps the base
		// icon, above 100 shows download_failure, and a negative value leaves the base icon.
		// Upload progress above 100 then overrides, e.g. download 100 and upload 150 give
		// upload_failure.
		if (downloadProgress == 0) {
			iconId = 0;
		} else if (0 < downloadProgress && downloadProgress < 100) {
			// ダウンロード中
			iconId = 0;
		} else if (downloadProgress == 100) {
			// ダウンロード完了
			iconId = super.getIconId();
		} else if (100 < downloadProgress) {
			// ダウンロード失敗時
			iconId = R.drawable.download_failure;
		}

		if (uploadProgress == 0) {
			// 何もしない
		} else if (0 < uploadProgress && uploadProgress < 100) {
			// アップロード中
		} else if (uploadProgress == 100) {
			// アップロード完了
		} else if (100 < uploadProgress) {
			// アップロード失敗時
			iconId = R.drawable.upload_failure;
		}

		return iconId;
	}

	public static final Parcelable.Creator<LocalResource> CREATOR = new Parcelable.Creator<LocalResource>() {
		@Override
		public LocalResource createFromParcel(Parcel source) {
			return new LocalResource(source);
		}

		@Override
		public LocalResource[] newArray(int size) {
			return new LocalResource[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPath());
	}

	protected LocalResource(Parcel source) {
		this(source.readString());
	}

	@Override public boolean isWebpub() { return false; }
	@Override public boolean isDelivery() { return false; }
	@Override public boolean isSpecialDirectory() { return false; }
}

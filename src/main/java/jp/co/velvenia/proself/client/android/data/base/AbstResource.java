/*
 * Holds the properties that file and folder entries share when shown as list rows. Callers fill
 * the fields through the setters, and getIconId derives the row icon from the directory flag and
 * the kind. The setters store values as given, with no clamping or checking. Both progress values
 * start at -1, so a new resource reports no transfer until one is set.
 */
package jp.co.velvenia.proself.client.android.data.base;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.RowContent;
import jp.co.velvenia.proself.client.android.data.GetIconFromExtension;

/**
 * リソースの基底クラス.
 * Holds the properties common to local and repository resources. Upload and download progress
 * start at -1, meaning no transfer.
 */
public abstract class AbstResource extends RowContent implements IResource {

	private String path;			// パス
	private String name;			// 名前
	/**
	 * Read for the icon only when the entry is not a directory, so a folder's kind never affects
	 * its icon.
	 */
	private String kind;			// 種別(拡張子)
	private long size;				// サイズ
	private long modTime;			// 更新日時
	private boolean locked;			// ロック
	private boolean readonly;		// 読み取り専用
	private boolean directory;		// フォルダ
	/**
	 * -1 is below the 0 to 100 range, so under the getters' contract a new resource counts as
	 * having no transfer.
	 */
	private float uploadProgress = -1;		// アップロード進捗
	private float downloadProgress = -1;	// ダウンロード進捗

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	@Override
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public long getModTime() {
		return modTime;
	}

	public void setModTime(long modTime) {
		this.modTime = modTime;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	/**
	 * アップロード進捗を取得します.
	 *
	 * @return 0 から 100、失敗時は 100 超、転送なしは負の値
	 */
	public float getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(float uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	/**
	 * ダウンロード進捗を取得します.
	 *
	 * @return 0 から 100、失敗時は 100 超、転送なしは負の値
	 */
	public float getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(float downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	/**
	 * アイコンIDを返す.
	 * Folders get the plain folder icon, files the icon of their extension.
	 */
	@Override
	public int getIconId() {
		if (isDirectory()) {
			return R.drawable.folder;
		}
		return GetIconFromExtension.getIconType(getKind());
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcelled contents carry no special objects such as file
		// descriptors.
		return 0;
	}
}

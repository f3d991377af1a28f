package jp.co.velvenia.proself.client.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 転送ファイルオブジェクトクラス
 */
public class TransferFile implements Parcelable {
	/** 転送ステータス: 待機中 */
	public static final int PROGRESS_STATUS_STANDBY = 1;
	/** 転送ステータス: 転送中 */
	public static final int PROGRESS_STATUS_ACTIVE = 2;
	/** 転送ステータス: 完了 */
	public static final int PROGRESS_STATUS_COMPLETED = 3;
	/** 転送ステータス: 失敗 */
	public static final int PROGRESS_STATUS_FAILURE = 99;

	/** サーバ側パス */
	private String serverPath;		// サーバ側パス
	/** ローカルパス */
	private String localPath;		// ローカルパス
	/** 名前 */
	private String name;			// 名前
	/** コレクションであるか否か */
	private boolean isCollection;	// コレクションであるか否か
	/** 転送ステータス */
	private int status = PROGRESS_STATUS_STANDBY;				// ステータス
	/** ファイルが存在することを表すフラグ */
	private boolean exists = false;	// ファイルが存在することを表す
	/** 上書き許可を表すフラグ */
	private boolean allowOverwrite = false;	// 上書き許可フラグ
	/** ファイルサイズ */
	private long size;
	/** 共有フォルダであるか否か */
	private boolean isShareFolder = false;	// 共有フォルダであるか否か
	/** 抽象パスをつけるか否か */
	private boolean isAbstractPath = false;

	/**
	 * 通常ファイル用コンストラクタ
	 * @param serverPath サーバ側パス
	 * @param localPath ローカルパス
	 * @param name 名前
	 * @param isCollection コレクションであるか否か
	 */
	public TransferFile(String serverPath, String localPath, String name, boolean isCollection) {
		// This constructor leaves share folder and abstract path off. Status starts at
		// PROGRESS_STATUS_STANDBY, exists and allowOverwrite start false, and size starts at 0.
		this.serverPath = serverPath;
		this.localPath = localPath;
		this.name = name;
		this.isCollection = isCollection;
		this.isShareFolder = false;
		this.isAbstractPath = false;
	}

	/**
	 * 共有ファイルのプロセスを含んだコンストラクタ
	 * @param serverPath サーバ側パス
	 * @param localPath ローカルパス
	 * @param name 名前
	 * @param isCollection コレクションであるか否か
	 * @param isShareFolder 共有フォルダであるか否か
	 * @param isAbstractPath 抽象パスをつけるか否か
	 */
	public TransferFile(String serverPath, String localPath, String name, boolean isCollection, boolean isShareFolder, boolean isAbstractPath) {
		this.serverPath = serverPath;
		this.localPath = localPath;
		this.name = name;
		this.isCollection = isCollection;
		this.isShareFolder = isShareFolder;
		this.isAbstractPath = isAbstractPath;
	}

	/**
	 * ファイルの存在を設定
	 * @param exists 存在フラグ
	 */
	public void setExists(boolean exists){
		this.exists = exists;
	}

	/**
	 * ファイルの存在を取得
	 * @return 存在フラグ
	 */
	public boolean exists(){
		return exists;
	}

	/**
	 * 上書き許可を設定
	 * @param allow 上書き許可フラグ
	 */
	public void setAllowOverwrite(boolean allow){
		this.allowOverwrite = allow;
	}

	/**
	 * 上書き許可を取得
	 * @return 上書き許可フラグ
	 */
	public boolean isAllowOverwrite(){
		return allowOverwrite;
	}

	/**
	 * サーバ側パスを取得
	 * @return サーバ側パス
	 */
	public String getServerPath() {
		return serverPath;
	}

	/**
	 * サーバ側パスを設定
	 * @param serverPath サーバ側パス
	 */
	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	/**
	 * ローカルパスを取得
	 * @return ローカルパス
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * ローカルパスを設定
	 * @param localPath ローカルパス
	 */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * 名前を取得
	 * @return 名前
	 */
	public String getName() {
		return name;
	}

	/**
	 * 名前を設定
	 * @param name 名前
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * コレクションであるか否かを取得
	 * @return コレクションであるか否か
	 */
	public boolean isCollection() {
		return isCollection;
	}

	/**
	 * コレクションであるか否かを設定
	 * @param isCollection コレクションであるか否か
	 */
	public void setCollection(boolean isCollection) {
		this.isCollection = isCollection;
	}

	/**
	 * ステータスを取得
	 * @return ステータス
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * ステータスを設定
	 * @param status ステータス
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 完了したか否かを取得
	 * @return 完了したか否か
	 */
	public boolean isCompleted() {
		// Only status 3 counts as completed. PROGRESS_STATUS_FAILURE (99) and every other value
		// return false.
		return status == PROGRESS_STATUS_COMPLETED;
	}

	/**
	 * ファイルサイズを取得
	 * @return ファイルサイズ
	 */
	public long getSize(){
		return size;
	}

	/**
	 * ファイルサイズを設定
	 * @param size ファイルサイズ
	 */
	public void setSize(long size){
		this.size = size;
	}

	/**
	 * 文字列化
	 * @return 文字列化された情報
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuilder ret = new StringBuilder();
		ret.append("name = ").append(name).append(
				", isCollection = ").append(isCollection).append(
						", server path = ").append(serverPath).append(
								", local path = ").append(localPath).append(
										", exists = ").append(exists).append(
												", allow overwrite = ").append(allowOverwrite).append(
														", size = ").append(size);
		return ret.toString();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in the Parcel constructor. Reorder both
	 * together, or values are read into the wrong fields.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serverPath);
		dest.writeString(localPath);
		dest.writeString(name);
		// Booleans are written as the ints 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(isCollection?1:0);
		dest.writeInt(status);
		dest.writeInt(exists?1:0);
		dest.writeInt(allowOverwrite?1:0);
		dest.writeInt(isShareFolder?1:0);
		dest.writeInt(isAbstractPath?1:0);
		dest.writeLong(size);
	}

	public static final Parcelable.Creator<TransferFile> CREATOR = new Parcelable.Creator<TransferFile>(){

		public TransferFile createFromParcel(Parcel source) {
			// Delegates to the protected Parcel constructor, which reads the fields in the order
			// writeToParcel wrote them.
			return new TransferFile(source);
		}

		public TransferFile[] newArray(int size) {
			return new TransferFile[size];
		}

	};

	/**
	 * パーセルを用いた復元用コンストラクタ
	 * @param source パーセル
	 */
	protected TransferFile(Parcel source){
		// Java evaluates arguments left to right, so the three strings come back as server path,
		// local path and name. isCollection is passed as false here and then set from the next
		// int.
		this(source.readString(), source.readString(), source.readString(), false);
		setCollection(source.readInt() == 1);
		setStatus(source.readInt());
		setExists(source.readInt() == 1);
		setAllowOverwrite(source.readInt() == 1);
		setShareFolder(source.readInt() == 1);
		setAbstractPath(source.readInt() == 1);
		// Size is read last, matching the final writeLong.
		setSize(source.readLong());
	}

	/**
	 * 共有フォルダであるか否かを取得
	 * @return 共有フォルダであるか否か
	 */
	public boolean isShareFolder() {
		return isShareFolder;
	}

	/**
	 * 共有フォルダであるか否かを設定
	 * @param isShareFolder 共有フォルダであるか否か
	 */
	public void setShareFolder(boolean isShareFolder) {
		this.isShareFolder = isShareFolder;
	}

	/**
	 * 抽象パスをつけるか否かを取得
	 * @return 抽象パスをつけるか否か
	 */
	public boolean isAbstractPath() {
		return isAbstractPath;
	}

	/**
	 * 抽象パスをつけるか否かを設定
	 * @param isAbstractPath 抽象パスをつけるか否か
	 */
	public void setAbstractPath(boolean isAbstractPath) {
		this.isAbstractPath = isAbstractPath;
	}

}

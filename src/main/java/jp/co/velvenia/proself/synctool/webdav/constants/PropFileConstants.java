/*
 * Names per-file and per-folder properties as string keys, mostly lower-case run-together words.
 * Some values also appear in the admin property constants: FILEEXPIRE equals EXPIRE there,
 * VERSIONCONTROL is shared, and the four FOLDER_ keys match exactly, so the same key text names
 * the property in either context.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

/**
 * <p>Bundles ALL file property constants.
 */
public interface PropFileConstants {
	public final static String FILEEXPIRE = "expire"; // 有効期限
	public final static String DELETEAFTERDOWNLOAD = "deleteafterdownload"; // ダウンロード後削除
	public final static String FILECOMMENT = "filecomment"; // ファイルコメント
	public final static String SENDMAILADDRESS = "sendmailaddress"; // 送信先アドレス
	public final static String SENDMAILAFTERDOWNLOAD = "sendmailafterdownload"; // ダウンロード後完了メール送信
	public final static String EXPIRE_ID = "expireid"; // 有効期限設定リストId
	public final static String PUBLICEXPIRE_ID = "publicexpireid";
	public final static String PUBLICADDRESS = "publicaddress";
	public final static String PUBLICTYPE = "publictype";
	public final static String PUBLICMODE = "publicmode";
	/**
	 * Unlike its neighbours this holds a mode value, "upload", rather than a property key.
	 */
	public final static String PUBLICMODE_UPLOAD = "upload";
	public final static String VERSIONCONTROL = "versioncontrol";
	public final static String FOLDERTYPE = "foldertype";
	public final static String PUBLICEXPIRE = "publicexpire";
	public final static String UPDATEFLG = "_updateflg";
	public final static String REPORT = "report";
	public final static String PUBLICFILENOTVISIBLE = "publicfilenotvisible";
	public final static String PUBLICSUBFOLDERNOTVISIBLE = "publicsubfoldernotvisible";
	public final static String PUBLICCOMMENT = "publiccomment";
	public final static String DOWNLOADEDTIMES = "downloadedtimes"; // 落とされた回数
	/**
	 * Upper case, unlike every other key here, so a case-sensitive comparison needs "MD5" exactly.
	 */
	public final static String FILEMD5 = "MD5";
	public final static String FOLDER_DELIVERYEXPIRE_DAYS = "folder_deliveryexpiredays";
	public final static String FOLDER_FILEEXPIRE_DAYS = "folder_fileexpiredays";
	public final static String FOLDER_FILEEXPIRE_INCLUDE_FOLDER = "folder_fileexpire_include_folder";
	public final static String FOLDER_WEBPUBEXPIRE_DAYS = "folder_webpubexpiredays";
	public final static String PUBLICAPPROVAL_STATUS = "publicapproval_status";
	/**
	 * Approval statuses are the strings "1" to "3", not numbers; compare them with equals, since
	 * the int 1 or the string "01" will not match.
	 */
	public final static String PUBLICAPPROVAL_WAIT = "1";
	public final static String PUBLICAPPROVAL_APPROVED = "2";
	public final static String PUBLICAPPROVAL_REFUSED = "3";
	public final static String READONLY = "readonly";
}

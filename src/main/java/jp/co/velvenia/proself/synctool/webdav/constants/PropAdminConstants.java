/*
 * Names administrative properties of users, groups and folders as plain string keys. The values
 * are not all distinct: PRIMARY and EXPIRE_TYPE_PRIMARYGROUP are both "primary", so an equals
 * check cannot tell which was meant and the caller's context must decide. Several keys also repeat
 * values from the file property constants, and the expire-type values equal folder-type values in
 * the role constants.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

/**
 * <p>Bundles ALL Admin property constants.
 */
public interface PropAdminConstants {
	  public final static String USER_COL_ROOT = "";
	  public final static String ROLE_COL_ROOT = "";
	  public final static String SENDMAILENABLE = "sendmailenable"; // メール送信機能
	  public final static String PASSWORD = "password"; // パスワード
	  public final static String COMMENT = "comment"; // コメント
	  public final static String MAILADDRESS = "mailaddress"; // メールアドレス
	  public final static String BASICROLE = "basicrole"; // 基本ロール
	  public final static String SENDMAILAFTERUSER = "sendmailafteruser"; // User作成後に完了メールを出すか
	  public final static String SENDMAILINDIVIDUAL = "sendmailindividual"; // 一括添付か個別添付か
	  public final static String FILESEARCH = "filesearch"; // ファイル検索
	  public final static String GROUPSEARCH = "groupsearch"; // Group 検索
	  public final static String USERSEARCH = "usersearch"; // User 検索
	  public final static String DOWNLOADMAIL = "downloadmail"; // ダウンロード通知
	  public final static String UPLOADMAIL = "uploadmail"; // アップロード通知
	  public final static String VERSIONCONTROL = "versioncontrol"; // バージョン管理
	  public final static String DRAGANDDROP = "draganddrop"; // ドラッグアンドドロップ
	  public final static String HOMEDIR = "homedir"; // HOMEディレクトリ
	  public final static String ACCESSLIST = "accesslist"; // アクセスリスト
	  public final static String CURRENTDIR = "currentdir"; // カレントディレクトリ
	  /**
	   * The constant name and its value differ: the key is "mkcol", the WebDAV method name for
	   * creating a collection, not "make_folder".
	   */
	  public final static String MAKE_FOLDER = "mkcol"; // フォルダ作成
	  public final static String PUBLICWEBENABLE = "publicwebenable"; // 外部公開機能
	  public final static String FILEVIEW = "fileview"; // ファイルプレビュー
	  public final static String PASSWORDEXPIREENABLE = "passwordexpireenable";
	public final static String PASSWORDEXPIRE = "passwordexpire"; // パスワード有効期限
	public final static String PASSWORDHISTORY = "passwordhistory"; // パスワード履歴
	public final static String CHANGEPASSWORD_DISABLE = "changepassworddisable"; // パスワード変更不可設定
	public final static String PRIMARY = "primary"; // プライマリ
	public final static String LIMITSIZE = "limitsize"; // 容量制限
	public final static String FILEEXPIREENABLE = "fileexpireenable"; // ファイル有効期限
	/**
	 * Same text as FILEEXPIRE in the file property constants, so the key alone does not say
	 * whether an admin or a file property is meant.
	 */
	public final static String EXPIRE = "expire"; // 有効期限
	public final static String MAKE_LIMIT = "limit"; // 作成容量
	public final static String USEDSIZE = "usedsize"; // 利用容量
	public final static String EXPIRE_FLG = "expireflg"; // 有効期限制限有り
	public final static String EXPIRE_DAYS = "expiredays"; // 有効期限日数
	/**
	 * Unlike the other keys this one is mixed case ("expireType"), and String.equals is
	 * case-sensitive, so "expiretype" would not match it.
	 */
	public final static String EXPIRE_TYPE = "expireType"; // 有効期限種別
	/**
	 * The three values named as expire types match FOLDERTYPE_PRIMARYGROUP, FOLDERTYPE_GROUP and
	 * FOLDERTYPE_USER in the role constants character for character.
	 */
	public final static String EXPIRE_TYPE_PRIMARYGROUP = "primary"; // プライマリグループ
	public final static String EXPIRE_TYPE_GROUP = "group"; // グループ
	public final static String EXPIRE_TYPE_USER = "user"; // ユーザIDフォルダ
	public final static String USERCAPACITY = "usercapacity"; // Userの容量制限
	/**
	 * These two are prefixes rather than whole keys, so membership is a startsWith test; neither
	 * "userAddDefault" nor "groupAddDefault" is a prefix of the other, so the two groups never
	 * overlap.
	 */
	public final static String GROUP_DEFAULT_PREFIX = "groupAddDefault"; // 固定サブフォルダ自動作成（変更禁止）
	public final static String USER_DEFAULT_PREFIX = "userAddDefault"; // 固定サブフォルダ自動作成（変更禁止）
	public final static String LANGUAGE = "language";
	public final static String USERFULLNAME = "userfullname";
	public final static String DISABLE = "disable";
	public final static String READONLYENABLE = "readonlyenable";

	public final static String LDAP = "ldap";
	/**
	 * Each _WORK key is its base key plus a suffix, so STORE_CONTENT is itself a prefix of
	 * STORE_CONTENT_WORK and a startsWith test on the base key would match both.
	 */
	public final static String STORE_CONTENT = "store_content"; // ファイル・格納先設定(実体)
	public final static String STORE_CONTENT_WORK = "store_content_work";

	public final static String STORE_METADATA = "store_metadata"; // ファイル情報・格納先設定(リンク)
	public final static String STORE_METADATA_WORK = "store_metadata_work"; // ファイル情報・格納先設定(リンク)

	public final static String NESTED = "nested"; // 階層制限設定
	public final static String NESTED_PARENT = "parent"; // 階層制限設定 親ディレクトリ限界値
	public final static String NESTED_CHILD = "child"; // 階層制限設定 子ディレクトリ限界値

	public final static String SENDMAILRECEIVECOPY = "sendmailreceivecopy"; // 送信メールの控えを受け取るか

	public final static String SUBMAILADDRESS = "submailaddress";

	public final static String GROUPCREATOR_GROUPUPDATE_ENABLE = "groupcreator_groupupdate_enable";

	public final static String FUNCTION_SENDMAIL_DISABLE = "function_sendmail_disable";
	public final static String PERMISSION_SENDMAIL_DISABLE = "permission_sendmail_disable";
	public final static String PERMISSION_READONLY_DISABLE = "permission_readonly_disable";
	public final static String PERMISSION_PASSWORDPOLICY_DISABLE = "permission_passwordpolicy_disable";
	public final static String PERMISSION_PUBLICWEB_DISABLE = "permission_publicweb_disable";
	public final static String PERMISSION_PUBLICAPPROVAL_DISABLE = "permission_publicapproval_disable";
	public final static String PRIMARYFOLDER_EXPIREENABLE = "primaryfolder_expireenable";
	public final static String PUBLICAPPROVAL_ENABLE = "publicapproval_enable";
	public final static String PUBLICAPPROVAL_REQUESTEDGROUP = "publicapproval_requestedgroup";
	/**
	 * The four FOLDER_ keys have exactly the same text as the like-named constants in the file
	 * property constants, so either constant names the same property.
	 */
	public final static String FOLDER_FILEEXPIRE_DAYS = "folder_fileexpiredays";
	public final static String FOLDER_FILEEXPIRE_INCLUDE_FOLDER = "folder_fileexpire_include_folder";
	public final static String FOLDER_WEBPUBEXPIRE_DAYS = "folder_webpubexpiredays";
	public final static String FOLDER_DELIVERYEXPIRE_DAYS = "folder_deliveryexpiredays";
	/**
	 * The group mail keys follow no single pattern: the upload keys use "groupupload", while the
	 * download keys mix "groupdownloadmail" with "groupdownload" in the DOCUMENT key, so each key
	 * must be copied exactly rather than assembled from parts.
	 */
	public final static String DEFAULTMAIL_GROUPUPLOADMAIL_DESTINATION_MAILADDRESS = "defaultmail_groupupload_destination_mailaddress";
	public final static String DEFAULTMAIL_GROUPUPLOADMAIL_DESTINATION = "defaultmail_groupupload_destination";
	public final static String DEFAULTMAIL_GROUPUPLOADMAIL_DOCUMENT = "defaultmail_groupupload_document";
	public final static String DEFAULTMAIL_GROUPUPLOADMAIL_FROM_MAILADDRESS = "defaultmail_groupupload_from_mailaddress";
	public final static String DEFAULTMAIL_GROUPUPLOADMAIL_FROM = "defaultmail_groupupload_from";
	public final static String DEFAULTMAIL_GROUPDOWNLOADMAIL_DESTINATION_MAILADDRESS = "defaultmail_groupdownloadmail_destination_mailaddress";
	public final static String DEFAULTMAIL_GROUPDOWNLOADMAIL_DESTINATION = "defaultmail_groupdownloadmail_destination";
	public final static String DEFAULTMAIL_GROUPDOWNLOADMAIL_DOCUMENT = "defaultmail_groupdownload_document";
	public final static String DEFAULTMAIL_GROUPDOWNLOADMAIL_FROM_MAILADDRESS = "defaultmail_groupdownloadmail_from_mailaddress";
	public final static String DEFAULTMAIL_GROUPDOWNLOADMAIL_FROM = "defaultmail_groupdownloadmail_from";

	//所属グループ
	public final static String BELONG_GROUPS = "user-member-set";


}

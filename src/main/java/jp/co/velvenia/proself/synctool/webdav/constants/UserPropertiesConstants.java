/*
 * Lists keys for the properties file named by USER_PROPERTY_FILE, plus PROSELF_PATH and one
 * regular expression. Nearly every key is the text of PROSELF_PATH, a dot, then a dotted path
 * grouping related settings such as server, ldap, mail, ajax or thumbnail. LOG_OUTPUTCODE belongs
 * to the same key space even though its constant name lacks the USER_PROPERTY_ prefix. REGEX_PARAM
 * matches ${name} placeholders whose name uses letters, digits, underscore, dot, space or tab; for
 * "${ a.b }" group 1 is the whole token and group 2 is "a.b ", trailing space included, because
 * the character class allows spaces and matches greedily.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

public interface UserPropertiesConstants {
	/**
	 * <p>Proselfのアドレス帖のパス
	 */
	 public final static String PROSELF_PATH = "hiqzen";
	/**
	 * <p>カレントフォルダ位置
	 */
	public final static String USER_PROPERTY_CURRENT = "hiqzen.default.home.current";
	/**
	 * <p>HOMEフォルダ位置
	 */
	public final static String USER_PROPERTY_HOME = "hiqzen.default.home";
	/**
	 * <p>セッションの Expire を更新するか
	 */
	public final static String USER_PROPERTY_SESSION_RENEW = "hiqzen.session.renew";
	/**
	 * <p>プライマリグループの区切り文字
	 */
	public final static String USER_PROPERTY_DELIMITER = "hiqzen.primary.delimiter";
	/**
	 * Three keys share the primary segment: delimiter, userdelimiter and position; the first two
	 * differ only by the "user" part, so a match on the ending "delimiter" alone would catch both.
	 */
	public final static String USER_PROPERTY_USER_DELIMITER = "hiqzen.primary.userdelimiter";
	public final static String USER_PROPERTY_POSITION = "hiqzen.primary.position";

	public final static String USER_PROPERTY_SENDMAIL_MODE = "hiqzen.sendmail.mode";
	public final static String USER_PROPERTY_HOST = "hiqzen.server.host";
	public final static String USER_PROPERTY_PORT = "hiqzen.server.port";
	public final static String USER_PROPERTY_PATH = "hiqzen.server.path";
	public final static String USER_PROPERTY_INDEX = "hiqzen.server.index";
	public final static String USER_PROPERTY_PROTOCOL = "hiqzen.server.protocol";
	public final static String USER_PROPERTY_DOMAIN = "hiqzen.server.domain";
	public final static String USER_PROPERTY_SERVLET_PATH = "hiqzen.servlet.path";
	public final static String USER_PROPERTY_LANG = "hiqzen.message.lang";
	public final static String USER_PROPERTY_MESSAGE_PACKAGE = "hiqzen.message.package";
	public final static String USER_PROPERTY_SSL_ALIAS_NAME = "hiqzen.ssl.alias.name";
	public final static String USER_PROPERTY_KEYSTORE_KEYSIZE = "hiqzen.keystore.keysize";
	public final static String USER_PROPERTY_LDAP_ENABLE = "hiqzen.ldap.enable";
	public final static String USER_PROPERTY_CLIENT_DOWNLOAD_ADDRESS = "hiqzen.client.download.address";
	public final static String USER_PROPERTY_GROUPSENDMAIL_ADDRESS = "hiqzen.groupsendmail.address";
	public final static String USER_PROPERTY_ZIPDOWNLOAD_FILENAMECODE = "hiqzen.zipdownload.filenamecode";
	public final static String USER_PROPERTY_DOWNLOAD_REDUME = "hiqzen.download.resume";
	public final static String USER_PROPERTY_LDAP_USER_DELETE = "hiqzen.ldap.user.delete";
	public final static String USER_PROPERTY_LIMITSIZE_WARNING =  "hiqzen.limitsize.warning";
	public final static String USER_PROPERTY_PUBLICAPPROVALMAIL_ADDRESS =  "hiqzen.publicapprovalmail.address";
	public final static String USER_PROPERTY_LDAP_GROUP_DELETE = "hiqzen.ldap.group.delete";
	/**
	 * Import keys exist for address, group, user and primary, while export keys exist only for
	 * group, user and primary; all seven end in ".inputcode", the export ones included.
	 */
	public final static String USER_PROPERTY_ADDRESS_IMPORT_INPUTCODE = "hiqzen.address.import.inputcode";
	public final static String USER_PROPERTY_GROUP_IMPORT_INPUTCODE = "hiqzen.group.import.inputcode";
	public final static String USER_PROPERTY_USER_IMPORT_INPUTCODE = "hiqzen.user.import.inputcode";
	public final static String USER_PROPERTY_PRIMARY_IMPORT_INPUTCODE = "hiqzen.primary.import.inputcode";
	public final static String USER_PROPERTY_GROUP_EXPORT_INPUTCODE = "hiqzen.group.export.inputcode";
	public final static String USER_PROPERTY_USER_EXPORT_INPUTCODE = "hiqzen.user.export.inputcode";
	public final static String USER_PROPERTY_PRIMARY_EXPORT_INPUTCODE = "hiqzen.primary.export.inputcode";

	/**
	 * The LDAP keys sit directly under the ldap segment, except USER_PROPERTY_LDAP_GROUP_MEMBER
	 * and the user and group delete keys, which add a further user or group level.
	 */
	public final static String USER_PROPERTY_LDAP_PRIMARY = "hiqzen.ldap.primary";

	public final static String USER_PROPERTY_LDAP_USERENABLE = "hiqzen.ldap.userenable";
	public final static String USER_PROPERTY_LDAP_USERFULLNAME = "hiqzen.ldap.userfullname";
	public final static String USER_PROPERTY_LDAP_MAILADDRESS = "hiqzen.ldap.mailaddress";
	public final static String USER_PROPERTY_LDAP_COMMENT = "hiqzen.ldap.comment";
	public final static String USER_PROPERTY_LDAP_SENDMAIL = "hiqzen.ldap.sendmail";
	public final static String USER_PROPERTY_LDAP_NOFILEEXPIRE = "hiqzen.ldap.nofileexpire";
	public final static String USER_PROPERTY_LDAP_READONLY = "hiqzen.ldap.readonly";
	public final static String USER_PROPERTY_LDAP_WEBPUBLIC = "hiqzen.ldap.webpublic";

	public final static String USER_PROPERTY_LDAP_GROUP_MEMBER = "hiqzen.ldap.group.member";

	public final static String USER_PROPERTY_SERVER_WEBLINK = "hiqzen.server.weblink";

	//メール送受信の接続設定
	public final static String USER_PROPERTY_MAIL_SMTP_PORT = "hiqzen.mail.smtp.port";
	/**
	 * Each mail key is a protocol segment followed by a setting name, such as "smtp.timeout"
	 * beside "smtp.connectiontimeout"; popbeforesmtp forms its own segment rather than sitting
	 * under pop3 or smtp.
	 */
	public final static String USER_PROPERTY_MAIL_SMTP_CONNECTIONTIMEOUT = "hiqzen.mail.smtp.connectiontimeout";
	public final static String USER_PROPERTY_MAIL_SMTP_TIMEOUT = "hiqzen.mail.smtp.timeout";
	public final static String USER_PROPERTY_MAIL_POP3_PORT = "hiqzen.mail.pop3.port";
	public final static String USER_PROPERTY_MAIL_POP3_CONNECTIONTIMEOUT = "hiqzen.mail.pop3.connectiontimeout";
	public final static String USER_PROPERTY_MAIL_POP3_TIMEOUT = "hiqzen.mail.pop3.timeout";
	public final static String USER_PROPERTY_MAIL_POPBEFORESMTP_WAITBEFORESMTP = "hiqzen.mail.popbeforesmtp.waitbeforesmtp";

	//AJAX表示時の最大表示件数
	public final static String USER_PROPERTY_AJAX_FILELISTMAX = "hiqzen.ajax.filelistmax";
	/**
	 * The four ajax keys share one segment, and LIMITBOX is the only one whose name does not end
	 * in listmax.
	 */
	public final static String USER_PROPERTY_AJAX_USERLISTMAX = "hiqzen.ajax.userlistmax";
	public final static String USER_PROPERTY_AJAX_GROUPLISTMAX = "hiqzen.ajax.grouplistmax";
	public final static String USER_PROPERTY_AJAX_LIMITBOX = "hiqzen.ajax.limitbox";

	//ログのバックアップ出力
	public final static String LOG_OUTPUTCODE = "hiqzen.log.outputcode";
	public final static String USER_PROPERTY_LOG_RANKING = "hiqzen.log.ranking";

	//ProSelfのインデックスページのHOST名
	public final static String USER_PROPERTY_PUBLIC_HOST = "hiqzen.public.host";

	/**
	 * Distinct from USER_PROPERTY_AJAX_USERLISTMAX: this key sits under the user segment as
	 * "user.listmax", not under ajax.
	 */
	public final static String USER_PROPERTY_USER_LIST_MAX = "hiqzen.user.listmax";

	//企業ユーザの自動作成容量
	public final static String USER_PROPERTY_USER_CAPACITY = "hiqzen.user.capacity";

	//サムネール表示するか
	public final static String USER_PROPERTY_THUBMNAIL_VISIBLE = "hiqzen.thumbnail.visible";
	//サムネール表示するときのイメージサイズ
	public final static String USER_PROPERTY_THUBMNAIL_PIXEL = "hiqzen.thumbnail.pixel";
	//サムネール表示しない時の表示イメージ
	public final static String USER_PROPERTY_THUBMNAIL_NOIMAGE_PATH = "hiqzen.thumbnail.noimage.path";
	//サムネール表示しない時の表示イメージのコンテントタイプ
	public final static String USER_PROPERTY_THUBMNAIL_NOIMAGE_CONTENTTYPE = "hiqzen.thumbnail.noimage.contenttype";
	//サブメールアドレスの容量制限
	public final static String USER_PROPERTY_USER_SUBMAILADDRESS_CAPACITY = "hiqzen.user.submailaddress.capacity";
	//REGEX ${・・・} 記述ルール
	public final static String REGEX_PARAM = "(\\$\\{ *([A-Za-z0-9_ \\t\\.]+) *\\})";
	/**
	 * <p>ProSelfのプロパティファイル名
	 */
	public final static String USER_PROPERTY_FILE = "hiqzen.properties";

	//ブラウザキャッシュを効かせるか
	public final static String USER_PROPERTY_BROWSER_CACHE = "hiqzen.browser.cache";
}

/*
 * Holds property keys for sharing a resource: single user ids to add or remove, user sets for full
 * or read-only sharing, and values such as owner, type, address and path. SHARE_ABSTRACT_PATH's
 * value is "abstractpath", without the share prefix the other keys carry.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

public interface ShareConstants {
  /**
   * <p>共有依頼時に指定する共有ユーザ
   */
  public final static String SHARE_USERID = "share_userid";

  /**
   * <p>共有解除時に指定する共有ユーザ
   */
  public final static String SHARE_USERID_REMOVE = "share_userid_remove";

  /**
   * <p>共有依頼時に指定する共有ユーザSET 更新時用、通常差分更新
   */
  public final static String SHARE_USERID_SET = "share_userid_set";

/**
 * <p>共有依頼時に指定する読み取り専用共有ユーザSET 更新時用 通常差分更新
 */
public final static String SHARE_USERID_READONLY_SET = "share_userid_readonly_set";

  /**
	 * <p>DMSの共有を実行したユーザを返す
	 */
	public final static String SHARE_OWNER = "shareowner";

	public final static String SHARE_TYPE = "sharetype";

	public final static String SHARE_ADDRESS = "shareaddress";

	public final static String SHARE_ABSTRACT_PATH = "abstractpath";

	//フルネーム
	public final static String SHARE_OWNER_FULLNAME = "shareownerfullname";
	//読み取り専用かどうか
	public final static String SHARE_READONLY = "share_readonly";
	//共有メールを送信するかどうか
	public final static String SHARE_SENDMAIL = "share_sendmail";
}

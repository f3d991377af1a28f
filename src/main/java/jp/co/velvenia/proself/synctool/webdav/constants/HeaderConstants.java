package jp.co.velvenia.proself.synctool.webdav.constants;

/**
 * <p>Bundles ALL HTTP header constants.
 */
public interface HeaderConstants {

  /**
 * <p>ProSelf 固有 HTTPヘッダ。
 * <p>AP サーバ設定値を取得する場合、指定する
 */
public final static String HEADER_MAX_CONNECTIONS = "X-NG-MAX-CONNECTIONS";
  /**
 * <p>WebDAVServer のプロパティ情報表示のパスを指定してプロパティ
取得する。Basic 認証のユーザ判定後に、挿入する。
 */
public final static String HEADER_INDEX_PATH = "X-NG-INDEX-PATH";
  /**
 * <p>WebDAVServer の権限判定時に、これらのヘッダが設定されていた
場合処理を行う
 */
public final static String HEADER_CHECK_WRITABLE = "X-NG-CHECK-WRITABLE";
 /**
 * <p>WebDAVServer の権限判定時に、これらのヘッダが設定されていた
場合処理を行う
 */
public final static String HEADER_LOCAL_CHECK_WRITABLE = "X-NG-LOCAL-CHECK-WRITABLE";
/**
 * <p>createCollection(MKCOL) User作成時に
 */
public final static String HEADER_CREATIONUSER = "X-NG-CreationUser";
  /**
 * <p>ProSelf 固有 HTTPヘッダ。リクエストしたホストを渡す
 */
public final static String HEADER_HOST = "X-NG-Host";
/**
 * <p>ProSelf 固有 HTTPヘッダ。リモートワイプが実行された端末から返される情報
 */
public final static String HEADER_REMOTE_WIPE = "X-NG-Device-Config";
 /**
 * <p>パスワード変更前判定用
 */
public final static String HEADER_PASSWORD_UPDATE = "Password-Update";
/**
 * <p>パスワード変更前のバリデーションエラーコードが返る時
 */
public final static String HEADER_PASSWORD_UPDATE_FAILED_REASON_CODE = "X-NG-PasswordUpdate-Failed-Reason-Code";
/**
 * <p>ログイン時に、パスワード有効期限ない場合
 */
public final static String HEADER_EXPIRED_PASSWORD = "X-NG-Login-Failed-Reason";
/**
 * <p>アドレス帖情報取得時にフルネームなど人数カウントが返る時
 */
public final static String HEADER_RESULT_COUNT = "X-NG-RESULT-COUNT";

}

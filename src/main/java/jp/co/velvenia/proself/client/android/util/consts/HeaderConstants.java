/*
 * Adds HTTP header names and short mode codes to the constants inherited from the webdav
 * HeaderConstants interface it extends. The two interfaces share a simple name, so code that uses
 * both must write one of them fully qualified.
 */
package jp.co.velvenia.proself.client.android.util.consts;

/**
 * 各種ヘッダキーを定数化します
 */
public interface HeaderConstants extends jp.co.velvenia.proself.synctool.webdav.constants.HeaderConstants {
    //ヘッダのキー
    String HEADER_PROSELF_ENABLE = "X-NG-Proself-Enable";
    String HEADER_DEVICE_ID = "X-NG-Device-ID";
    String HEADER_PUBLICWEB_ENABLE = "X-NG-Publicweb-Enable";
    String HEADER_SENDMAIL_ENABLE = "X-NG-Sendmail-Enable";
    String HEADER_READONLY_ENABLE = "X-NG-Readonly-Enable";
    String HEADER_HOST = "X-NG-Host";
    String HEADER_QUERY_DEFAULT_PROP = "X-NG-QUERY-DEFAULT-PROP";

    String HEADER_REMOTE_WIPE = "X-NG-Device-Config";

    /**
     * Each WEBPUB code is the DELIVERY code with its leading u replaced by w.
     */
    String DELIVERY = "u";
    String DELIVERY_MAILAUTH = "uxu";
    String DELIVERY_MAILAUTH_ANONYMOUS = "uxa";
    String DELIVERY_MAILAUTH_FORCE = "ux";
    String DELIVERY_SENDMAIL = "um";
    String WEBPUB = "w";
    String WEBPUB_MAILAUTH = "wxu";
    String WEBPUB_MAILAUTH_ANONYMOUS = "wxa";
    String WEBPUB_MAILAUTH_FORCE = "wx";
    String WEBPUB_SENDMAIL = "wm";
}

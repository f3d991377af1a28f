/*
 * Names the http and https schemes and their default ports as strings, so numeric use needs
 * Integer.parseInt, for example "443" to 443.
 */
package jp.co.velvenia.proself.client.android.util.consts;

public interface ProtocolConstants {
    //  http://*.*.*.*:80/*
    public static final String HTTP = "http";
    //  https://*.*.*.*:443/*
    public static final String HTTPS = "https";

    //HTTPSプロトコルのデフォルトポート
    public static final String DEFAULT_HTTPS_PORT = "443";
    //HTTPのデフォルトポート
    public static final String DEFAULT_HTTP_PORT = "80";
}

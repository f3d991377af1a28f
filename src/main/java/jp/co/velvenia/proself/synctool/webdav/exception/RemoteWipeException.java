/*
 * Checked exception that carries an HTTP client and a context path to the catcher, with no message
 * number or locale, so it does not go through ResourceMessage.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import com.belladati.httpclientandroidlib.impl.client.CloseableHttpClient;

public class RemoteWipeException extends Exception {
    /**
     * The empty default is always replaced by the constructor argument, which may be null.
     */
    private String contextPath = "";
    private CloseableHttpClient httpClient;

    /**
     * コンストラクタ
     */
    public RemoteWipeException(final CloseableHttpClient httpClient, final String contextPath) {
        this.httpClient = httpClient;
        this.contextPath = contextPath;
    }

    /**
     * @return HTTPクライアント
     */
    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @return コンテキストパス
     */
    public String getContextPath() {
        return contextPath;
    }
}

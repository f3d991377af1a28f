package jp.co.velvenia.proself.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;

import org.apache.webdav.lib.methods.DepthSupport;

/**
 * WEBDAV SEARCHメソッド
 */
public class HttpSearch extends HttpEntityEnclosingRequestBase implements DepthSupport {
    public static final String METHOD_NAME = "SEARCH";

    protected String requestBody = null;

    /**
     * このクエリ
     */
    private String preloadedQuery = null;

    /**
     * 新しいHttpSearchを生成します。
     *
     * @param path 対象のリソースパス。このリソースはファイルでもコレクションでも構いません。
     * @param depth 利用しません。
     */
    public HttpSearch(String path, int depth) {
        // The depth argument is not stored, and no query is set, so build sends an empty body.
        this.setURI(URI.create(path));
    }


    /**
     * 新しいHttpSearchを生成します。
     *
     * @param path 対象のリソースパス。このリソースはファイルでもコレクションでも構いません。
     * @param preloadedQuery リクエストボディになるクエリ
     */
    public HttpSearch(String path, String preloadedQuery) {
        this.setURI(URI.create(path));
        // 受け取ったクエリを保持します。
        this.preloadedQuery = preloadedQuery;
    }

    /**
     * @return 常に0
     */
    @Override
    public int getDepth() {
        return 0;
    }

    /**
     * 何もしません。
     * @param depth 利用しません。
     */
    @Override
    public void setDepth(int depth) {
    }

    /**
     * @return Searchクエリを表す文字列
     */
    public String getRequestXML() {
        return requestBody;
    }

    /**
     * Sets the Content-Type header if not already set.
     */
    public void build() throws UnsupportedEncodingException {
        {
            // An explicitly set Content-Type is kept; the UTF-8 XML default applies only when none
            // is present.
            if (!super.containsHeader("Content-Type")) {
                super.setHeader("Content-Type", "text/xml; charset=utf-8");
            }

        }

        // getRequestXML returns null until build runs; each call regenerates the body and replaces
        // the entity.
        this.requestBody = generateRequestBody();
        StringEntity o = new StringEntity(this.requestBody);
        this.setEntity(o);
    }


    /**
     * Generates request body.
     * @return request body
     */
    protected String generateRequestBody() {
        // A null or whitespace-only query gives an empty body. A non-blank query is sent as given,
        // without trimming.
        if (this.preloadedQuery != null && this.preloadedQuery.trim().length() >= 1) {
            // 受け取ったクエリを返します。
            return this.preloadedQuery;
        } else {
            return "";
        }
    }


    /**
     * unsupported method.
     *
     * @return null
     * @param path カタログ内ファイルパス
     */
    public Enumeration getResponseProperties(String path) {
        return null;
    }

    /**
     * unsupported method.
     *
     * @return null
     */
    public String getResponseXML() {
        return null;
    }

    /**
     * unsupported method.
     *
     * @return null
     */
    public Enumeration getResponses() {
        return null;
    }


    /**
     * @return メソッド名
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

    /**
     * 何もしません。
     * @param type 利用しません。
     */
    @SuppressWarnings("EmptyMethod")
    public void setType(int type) {
    }
}

package jp.co.velvenia.proself.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import com.belladati.httpclientandroidlib.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.DepthSupport;
import org.apache.webdav.lib.util.XMLPrinter;

/**
 * WEBDAV UnLOCKメソッド
 */
public class HttpUnlock extends HttpEntityEnclosingRequestBase implements DepthSupport {
    public static final String METHOD_NAME = "UNLOCK";

    /**
     * 名前を指定したプロパティを要求する際に
     * 使われる <code>type</code> フィールド値
     */
    public static final int BY_NAME = 0;
    /**
     * 全てのプロパティを要求する際に
     * 使われる <code>type</code> フィールド値
     */
    public static final int ALL = 1;
    /**
     * プロパティの名前を要求する際に
     * 使われる <code>type</code> フィールド値
     */
    public static final int NAMES = 2;
    /**
     * このメソッドの深さ
     */
    protected int depth = 0;
    /**
     * 現在このプロパティの種類
     */
    protected int type = 1;
    protected Vector<Property> props = new Vector<Property>();
    protected String requestBody = null;
    /**
     * ACEのVector。現段階では利用しません。
     */
    protected Vector aces = new Vector();

    /**
     * 新しいUnLockを生成します。
     *
     * @param path 対象のリソースパス。このリソースはファイルでもコレクションでも構いません。
     */
    public HttpUnlock(String path) {
        this.setURI(URI.create(path));
        // Only this constructor switches to BY_NAME. The depth constructor keeps the field default
        // of 1, which is ALL.
        setType(BY_NAME);
    }

    /**
     * 新しいUnLockを生成します。
     *
     * @param path 対象のリソースパス。このリソースはファイルでもコレクションでも構いません。
     * @param depth このメソッドの深さ
     */
    public HttpUnlock(String path, int depth) {
        this.setURI(URI.create(path));
        // build reads this field directly. getDepth always reports 0 and setDepth ignores its
        // input, so neither reflects or changes this value.
        this.depth = depth;
    }

    /**
     * ロックトークンをヘッダに挿入します。
     *
     * @param token ロックトークン
     */
    public void setLockToken(String token) {
        // The token is wrapped in angle brackets, so pass it bare: "abc" is sent as "<abc>".
        super.setHeader("Lock-Token", "<" + token + ">");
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
     *
     * @param depth 利用しません。
     */

    @Override
    public void setDepth(int depth) {
    }

    /**
     * Sets the type of this propfind method.
     * @param type an <code>int</code> which must be ALL, NAMES, BY_NAME.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Gets the type of this propfind method.
     * @return type
     */
    public int getType() {
        return this.type;
    }

    /**
     * @return リクエストを表す文字列
     */
    public String getRequestXML() {
        return requestBody;
    }

    /**
     * Sets the Content-Type header if not already set.
     * Also sets the Depth header based on the depth property.
     */
    public void build() throws UnsupportedEncodingException {
        {
            if (!super.containsHeader("Content-Type")) {
                super.setHeader("Content-Type", "text/xml; charset=utf-8");
            }

        }

        // Only 0, 1 and Integer.MAX_VALUE ("infinity") produce a Depth header. Any other depth
        // sends none.
        switch (this.depth) {
            case 0:
                super.setHeader("Depth", "0");
                break;
            case 1:
                super.setHeader("Depth", "1");
                break;
            case Integer.MAX_VALUE:
                super.setHeader("Depth", "infinity");
                break;
            default:
                break;
        }

        // Each call rebuilds the body from the current type and props and replaces any earlier
        // entity.
        this.requestBody = generateRequestBody();
        StringEntity o = new StringEntity(this.requestBody);
        this.setEntity(o);
    }


    /**
     * Generates request body.
     * @return request body
     */
    protected String generateRequestBody() {
        // Create request body
        // the root element is a "propfind" element.
        XMLPrinter printer = new XMLPrinter();
        printer.writeXMLHeader();
        // The body is a propfind document whose content is chosen by type.
        printer.writeElement("D", "DAV:", "propfind", XMLPrinter.OPENING);

        switch (this.type) {
            // props starts empty in this mode, and this class never adds to it.
            // An empty list yields an empty prop element.
            case BY_NAME:  // by-name PropFind request body
                printer.writeElement("D", "prop", XMLPrinter.OPENING);
                // add properties names that this method searches.
                for (Property prop : this.props) {
                    String namespace = prop.getNamespaceURI();
                    String name = prop.getLocalName();
                    // DAV: properties use the D prefix. Other namespaces get the ZZ prefix with
                    // their URI declared. A non-DAV property's namespace must be non-null, and an
                    // empty one is written without a prefix.
                    if ("DAV:".equals(namespace)) {
                        // write std.opening element
                        printer.writeElement("D", name, XMLPrinter.NO_CONTENT);
                    } else {
                        if (namespace.length()>0) {
                            // write user-def.opening element
                            printer.writeElement("ZZ", namespace, name, XMLPrinter.NO_CONTENT);
                        } else {
                            // write no-namespace element
                            printer.writeElement(null, null,
                                    name, XMLPrinter.NO_CONTENT);
                        }
                    }
                }
                // close element
                printer.writeElement("D", "prop", XMLPrinter.CLOSING);
                break;

            case ALL:  // allprop PropFind request body
                printer.writeElement("D", "allprop", XMLPrinter.NO_CONTENT);
                break;
            case NAMES:  // propname PropFind request body
                printer.writeElement("D", "propname", XMLPrinter.NO_CONTENT);
                break;
            // An unrecognised type leaves the propfind element empty.
            default:
                break;
        }

        printer.writeElement("D", "propfind", XMLPrinter.CLOSING);
        return printer.toString();
    }


    /**
     * ACEを追加します。
     *
     * @param ace セットするACE
     * @see org.apache.webdav.lib.Ace
     */
    public void addAce(Ace ace) {
        // Collected ACEs are not read by build or generateRequestBody, so they never reach the
        // request.
        this.aces.add(ace);
    }

    /**
     * @return メソッド名
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

    /**
     * unsupported method.
     *
     * @param entityPath カタログからファイルパス
     * @return null
     */
    public Enumeration getResponseProperties(String entityPath) {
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
}

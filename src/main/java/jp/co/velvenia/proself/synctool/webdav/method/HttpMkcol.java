package jp.co.velvenia.proself.synctool.webdav.method;

import com.belladati.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.DepthSupport;
import org.apache.webdav.lib.util.XMLPrinter;

/**
 * WebDAV MKCOL request. build() sends no body and no headers, so type and props affect only
 * generateRequestBody().
 */
public class HttpMkcol extends HttpEntityEnclosingRequestBase implements DepthSupport {

	public static final String METHOD_NAME = "MKCOL";

    /**
     * Indicates that all properties from a request are to be
     * located.
     */
    public static final int BY_NAME = 0;

    /**
     * Indicates that all properties are to be found.
     */
    public static final int ALL = 1;

    /**
     * Indicates that only property names are to be returned.
     */
    public static final int NAMES = 2;

	/**
	 * The depth which will be used
	 */
	protected int depth = 0;

	/**
	 * Indicates which properties should be located.
	 */
	protected int type = ALL;

	/**
	 * The properties that will be searched, if {@link type} is
	 * {@link #BY_NAME}
	 */
	protected Vector<Property> props = null;

	/**
	 * The current request's xml body.
	 */
	protected String requestBody = null;

	public HttpMkcol(final String uri) {
		super();

		URI requestUri = URI.create(uri);
		super.setURI(requestUri);		
		// Only the single-argument constructor selects BY_NAME. The depth constructor keeps ALL.
		setType(BY_NAME);
	}

    public HttpMkcol(String uri, int depth)
    {
        URI requestUri = URI.create(uri);
        super.setURI(requestUri);
        this.depth =  depth;
    }

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	/**
	 * Defines the Type of the propfind request.
	**/
	public void setType(int type)
	{
	    this.type = type;
	}

	/**
	 * Get the type of the propfind (@see setType)
	**/
	public int getType()
	{
	    return type;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public void setDepth(int depth) {
		
	}

	/**
	 * Retrieves the request's xml body.
	 *
	 * @return This method returns <code>null</code> - unused.
	 */
	public String getRequestXML() {
		return requestBody;
	}

	/**
	 * Builds a propfind body. BY_NAME lists each entry of props, ALL asks for allprop and NAMES
	 * for propname. Any other type yields an empty propfind element.
	 */
	protected String generateRequestBody() {
		XMLPrinter req = new XMLPrinter();
		req.writeXMLHeader();
		req.writeElement("D", "DAV:", "propfind",   XMLPrinter.OPENING);

		switch (type) {
			case BY_NAME:
				req.writeElement("D", "prop", XMLPrinter.OPENING);
				// BY_NAME needs props to be assigned first, because it is null after construction.
				Iterator<Property> iter = props.iterator();
				while(iter.hasNext() ){
					Property prop = iter.next();
					String namespace = prop.getNamespaceURI();
					String name = prop.getLocalName();
	
					// DAV: properties reuse the D prefix, and other non-empty namespaces are
					// declared under the ZZ prefix. An empty namespace is written without a
					// prefix.
					if ("DAV:".equals(namespace)) {
						req.writeElement("D", name, XMLPrinter.NO_CONTENT);
					} else if (namespace.length() > 0) {
						req.writeElement("ZZ", namespace, name,
								XMLPrinter.NO_CONTENT);
					} else {
						req.writeElement(null, null, name, XMLPrinter.NO_CONTENT);
					}
				}
				req.writeElement("D", "prop", XMLPrinter.CLOSING);
				break;
	
			case ALL:
				req.writeElement("D", "allprop", XMLPrinter.NO_CONTENT);
				break;
	
			case NAMES:
				req.writeElement("D", "propname", XMLPrinter.NO_CONTENT);
				break;
		}
		req.writeElement("D", "propfind",	XMLPrinter.CLOSING);
		return req.toString();
	}

	// MKCOL is sent without a body
	public void build()throws UnsupportedEncodingException{
	}

	public Enumeration getResponseProperties(String uri) {
		return null;
	}

	public String getResponseXML() {
		return null;
	}

	public Enumeration getResponses() {
		return null;
	}
}

/*
 * Sends a WebDAV REPORT whose body asks for the DAV:version-tree of a resource. Construction,
 * depth and property selection all come from HttpPropfind. Only getMethod and generateRequestBody
 * are overridden, so the request goes out with the REPORT verb and this body.
 */
package jp.co.velvenia.proself.synctool.webdav.method;

import java.util.Enumeration;

import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.util.XMLPrinter;

/**
 * WebDAV REPORT request for the version tree. It takes its depth and property names like
 * HttpPropfind; build() sends a DAV:version-tree body instead of a propfind.
 */
public class HttpReport extends HttpPropfind {

	public static final String METHOD_NAME = "REPORT";

	/**
	 * Report with all properties.
	 */
	public HttpReport(String uri, int depth) {
		super(uri, depth);
	}

	/**
	 * Report with the given properties, given as in HttpPropfind.
	 */
	public HttpReport(String uri, int depth, Enumeration propertyNames) {
		super(uri, depth, propertyNames);
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	@Override
	protected String generateRequestBody() {
		XMLPrinter req = new XMLPrinter();
		req.writeXMLHeader();
		// This four-argument form declares the D prefix for "DAV:" on the root element; the later
		// two-argument D elements rely on it.
		req.writeElement("D", "DAV:", "version-tree", XMLPrinter.OPENING);
		// type, BY_NAME and props are inherited from HttpPropfind; any other type asks for all
		// properties.
		if (type == BY_NAME) {
			req.writeElement("D", "prop", XMLPrinter.OPENING);
			for (PropertyName prop : props) {
				// DAV: names reuse the root's D prefix, while any other namespace is written with
				// the ZZ prefix and its URI on each element.
				if ("DAV:".equals(prop.getNamespaceURI())) {
					req.writeElement("D", prop.getLocalName(), XMLPrinter.NO_CONTENT);
				} else {
					req.writeElement("ZZ", prop.getNamespaceURI(), prop.getLocalName(), XMLPrinter.NO_CONTENT);
				}
			}
			req.writeElement("D", "prop", XMLPrinter.CLOSING);
		} else {
			req.writeElement("D", "allprop", XMLPrinter.NO_CONTENT);
		}
		req.writeElement("D", "version-tree", XMLPrinter.CLOSING);
		return req.toString();
	}
}

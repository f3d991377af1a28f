/*
 * Turns the XML body of a WebDAV multistatus reply into ResponseEntity objects and keeps them per
 * thread for later lookups. parse builds a new ParsedResponse and stores it in the ThreadLocal
 * before anything else, but fills it only for status 207. It reads the body with a namespace-aware
 * DOM builder, strips blank text nodes and wraps each DAV:response child of the root in a
 * Response. parse must run before getResponse on the same thread; getResponse(String) then looks
 * up by the decoded, slash-stripped key that key() made, or returns the whole list when parse did
 * not index.
 */
package jp.co.velvenia.proself.constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.velvenia.proself.synctool.util.EncodeUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.properties.PropertyFactory;
import org.apache.webdav.lib.util.DOMUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a 207 multistatus body into ResponseEntity objects, whose properties are made by slide's
 * PropertyFactory (so resourcetype, lockdiscovery, acl and principal-collection-set come back as
 * ResourceTypeProperty, LockDiscoveryProperty, AclProperty and PrincipalCollectionSetProperty).
 * parse() stores its result for the calling thread only; getResponse() then reads it on that same
 * thread, so requests running at the same time on other threads do not see each other's result.
 */
public class XMLResponseParser {

	private static Logger logger = Logger.getLogger(XMLResponseParser.class);

	/**
	 * The result of the last parse on this thread.
	 */
	private static final ThreadLocal<ParsedResponse> current = new ThreadLocal<ParsedResponse>();

	/**
	 * One parse result; every parse call replaces it with a new one, so lookups never mix two
	 * replies.
	 */
	private static class ParsedResponse {
		/** every DAV:response, in document order */
		Vector<ResponseEntity> responses = new Vector<ResponseEntity>();
		/** by decoded href without its trailing "/"; null when the responses are not looked up by href */
		Hashtable<String, ResponseEntity> byHref;
	}

	/**
	 * Parses a multistatus body. Any other status gives an empty result.
	 *
	 * @param xml the response body
	 * @param status the response status
	 * @param byHref true for PROPFIND and REPORT: getResponse(String) then returns the properties
	 *        of the response with that href. When false (SEARCH, DELETE, COPY, MOVE) it returns
	 *        every response, whatever the key.
	 * @param debug true logs the body
	 * @return every response, as ResponseEntity
	 * @throws IOException when the body is not well-formed XML
	 */
	public static Enumeration parse(String xml, int status, boolean byHref, boolean debug) throws IOException {
		if (debug) logger.debug(xml);
		ParsedResponse result = new ParsedResponse();
		// The index exists only when asked for; getResponse(String) tests byHref for null to
		// choose between a lookup and the full list.
		if (byHref) result.byHref = new Hashtable<String, ResponseEntity>();
		// Stored before the status check, so after a non-207 reply getResponse sees an empty
		// result, not the previous request's responses.
		current.set(result);
		// Example: a 404 returns an empty enumeration without reading xml at all.
		if (status != 207) return result.responses.elements();

		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes elements carry their namespace URI, which the "DAV:" tests
			// below compare against.
			factory.setNamespaceAware(true);
			// The three setFeature calls share one try, so the first feature the factory rejects
			// skips the ones after it; the empty catch then lets parsing go on.
			try {
				// Android's own factory knows none of these features and loads no external entity;
				// the JDK's parser would.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
			}
			factory.setExpandEntityReferences(false);
			// A StringReader supplies characters, so any encoding declared in the XML header is
			// not used to decode the text.
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			// Both configuration and parse failures surface as IOException, the only checked
			// exception parse declares.
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		// The indentation of a pretty-printed body is dropped first: slide's LockDiscoveryProperty
		// gives an empty, non-null lock list for a lockdiscovery that holds only whitespace, and
		// put() reads any non-null list without the user's lock as locked by someone else.
		removeWhitespace(document.getDocumentElement());

		// Only direct children of the root are scanned, so a DAV:response nested deeper is
		// ignored.
		NodeList children = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element && "response".equals(DOMUtils.getElementLocalName((Element) node))
					&& "DAV:".equals(DOMUtils.getElementNamespaceURI((Element) node))) {
				Response response = new Response((Element) node);
				result.responses.add(response);
				// When two responses decode to the same href, the index keeps only the later one,
				// though both stay in responses.
				if (byHref) result.byHref.put(key(response.getHref()), response);
			}
		}
		return result.responses.elements();
	}

	/**
	 * @return every response of the last parse on this thread, as ResponseEntity
	 */
	public static Enumeration getResponse() {
		ParsedResponse result = current.get();
		// A thread with no parse yet gets an empty enumeration rather than null.
		if (result == null) return new Vector().elements();
		return result.responses.elements();
	}

	/**
	 * After a parse by href, the properties (org.apache.webdav.lib.Property) of the response whose
	 * decoded href equals href, a trailing "/" on either side ignored; empty when none matches.
	 * Otherwise every response, as ResponseEntity.
	 *
	 * @param href the unencoded path, e.g. "/webdav/docs"
	 */
	public static Enumeration getResponse(String href) {
		ParsedResponse result = current.get();
		if (result == null) return new Vector().elements();
		if (result.byHref == null) return result.responses.elements();
		// The argument is only slash-stripped, not decoded, so it must already be the unencoded
		// path to match the keys key() made.
		ResponseEntity response = result.byHref.get(stripSlash(href));
		if (response == null) return new Vector().elements();
		// For an href lookup the elements are the matching response's properties, not
		// ResponseEntity objects as in the other branches.
		return response.getProperties();
	}

	/**
	 * Example: "/webdav/a%20b/" gives "/webdav/a b". An href that cannot be decoded is used as it
	 * is.
	 */
	private static String key(String href) {
		try {
			href = EncodeUtil.decodePath(href);
		} catch (DecoderException e) {
			logger.error(e, e);
		}
		return stripSlash(href);
	}

	private static String stripSlash(String path) {
		// Removes one trailing slash only: "/" becomes "" and "a//" becomes "a/".
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * Depth-first walk over the tree. next is read before removal because removeChild detaches
	 * child and clears its sibling link. Only text nodes that are all whitespace go; comments and
	 * CDATA stay.
	 */
	private static void removeWhitespace(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeWhitespace(child);
			}
			child = next;
		}
	}

	/**
	 * One DAV:response. getHref returns the href as sent (still encoded).
	 */
	private static class Response implements ResponseEntity {

		/**
		 * The DAV:response element; every getter reads it again, so nothing is cached.
		 */
		private Element node;

		Response(Element node) {
			this.node = node;
		}

		public String getHref() {
			Element href = DOMUtils.getFirstElement(node, "DAV:", "href");
			// A response without an href gives "", which key() then files under "".
			return href != null ? DOMUtils.getTextValue(href) : "";
		}

		/**
		 * The status of the first propstat, or the response's own status when it has no propstat
		 * (as in the multistatus of DELETE, COPY and MOVE).
		 */
		public int getStatusCode() {
			Element propstat = DOMUtils.getFirstElement(node, "DAV:", "propstat");
			// Example: a response with no propstat whose own status reads "HTTP/1.1 404 Not Found"
			// yields 404; with no status element at all the result is -1.
			Element status = DOMUtils.getFirstElement(propstat != null ? propstat : node, "DAV:", "status");
			return status != null ? DOMUtils.parseStatus(DOMUtils.getTextValue(status)) : -1;
		}

		/**
		 * Every child of every DAV:prop, whatever its propstat status.
		 */
		public Enumeration getProperties() {
			Vector properties = new Vector();
			// The search covers all descendants, so props from every propstat are collected,
			// including those of a 404 propstat that lists missing properties.
			NodeList props = DOMUtils.getElementsByTagNameNS(node, "prop", "DAV:");
			for (int i = 0; i < props.getLength(); i++) {
				NodeList children = props.item(i).getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					if (children.item(j) instanceof Element) {
						// PropertyFactory picks the Property subclass from the element and gets
						// this Response as the owning entity.
						properties.add(PropertyFactory.create(this, (Element) children.item(j)));
					}
				}
			}
			return properties.elements();
		}

		/**
		 * Version histories and workspaces are never read from the body; both always come back
		 * empty.
		 */
		public Enumeration getHistories() {
			return new Vector().elements();
		}

		public Enumeration getWorkspaces() {
			return new Vector().elements();
		}
	}
}

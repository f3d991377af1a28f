/*
 * Builds PROPFIND and PROPPATCH requests without sending them, and compares the exact XML body,
 * headers and method name. Each request calls build() before its body or headers are read.
 */
package jp.co.velvenia.proself.synctool.webdav.method;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import com.belladati.httpclientandroidlib.util.EntityUtils;

import org.apache.webdav.lib.PropertyName;
import org.junit.Test;

public class RequestBodyTest {

	private static final String VEL = "http://www.velvenia.co.jp/proself/";

	@Test
	public void propfindAsksForTheNamedPropertiesAtTheGivenDepth() throws Exception {
		Vector names = new Vector();
		names.add(new PropertyName("DAV:", "displayname"));
		names.add(new PropertyName(VEL, "readonly"));
		// A plain string is taken as a name in the DAV: namespace.
		names.add("lockdiscovery");
		HttpPropfind propfind = new HttpPropfind("/webdav/my%20docs/", 1, names.elements());
		propfind.build();

		// A name outside DAV: gets the ZZ prefix, declared on the element itself.
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/>"
				+ "<ZZ:readonly xmlns:ZZ=\"" + VEL + "\"/><D:lockdiscovery/></D:prop></D:propfind>";
		assertEquals(body, propfind.getRequestXML());
		// The entity carries the same text as getRequestXML.
		assertEquals(body, EntityUtils.toString(propfind.getEntity()));
		assertEquals("1", propfind.getFirstHeader("Depth").getValue());
		assertEquals("text/xml; charset=utf-8", propfind.getFirstHeader("Content-Type").getValue());
		assertEquals("PROPFIND", propfind.getMethod());
	}

	@Test
	public void propfindWithoutNamesAsksForAllProperties() throws Exception {
		// With no names given, the request asks for allprop.
		HttpPropfind propfind = new HttpPropfind("/webdav/", 0);
		propfind.build();

		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>",
				propfind.getRequestXML());
		assertEquals("0", propfind.getFirstHeader("Depth").getValue());
	}

	@Test
	public void proppatchSetsValuesAsGivenAndRemovesByName() throws Exception {
		HttpPropPatch proppatch = new HttpPropPatch("/webdav/a.txt");
		// Values are written as given, so the CDATA markup passes through without escaping.
		proppatch.addPropertyToSet("filecomment", "<![CDATA[a&b]]>", "S", VEL);
		proppatch.addPropertyToSet("readonly", "1", "S", VEL);
		// A removed property becomes an empty element inside D:remove, which follows the set
		// block.
		proppatch.addPropertyToRemove("publicaddress", "S", VEL);
		proppatch.build();

		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propertyupdate xmlns:D=\"DAV:\">"
				+ "<D:set><D:prop><S:filecomment xmlns:S=\"" + VEL + "\"><![CDATA[a&b]]></S:filecomment>"
				+ "<S:readonly xmlns:S=\"" + VEL + "\">1</S:readonly></D:prop></D:set>"
				+ "<D:remove><D:prop><S:publicaddress xmlns:S=\"" + VEL + "\"/></D:prop></D:remove>"
				+ "</D:propertyupdate>", proppatch.getRequestXML());
		assertEquals("PROPPATCH", proppatch.getMethod());
	}
}

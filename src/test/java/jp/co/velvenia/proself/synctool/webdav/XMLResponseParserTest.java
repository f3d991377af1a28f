/*
 * Feeds fixed multistatus bodies to XMLResponseParser.parse and reads the results back through
 * getResponse, either every entry or the entry for one path. A lookup by path matches the decoded
 * href without its trailing slash and returns that entry's properties, typed as
 * ResourceTypeProperty, LockDiscoveryProperty or AclProperty where the element calls for it.
 * Results are kept per thread, so each test parses on its own thread before it reads.
 */
package jp.co.velvenia.proself.synctool.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jp.co.velvenia.proself.constants.XMLResponseParser;

import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.properties.AclProperty;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.apache.webdav.lib.properties.ResourceTypeProperty;
import org.junit.Test;

public class XMLResponseParserTest {

	/** A folder with an acl and a locked file in it, indented the way many servers send it. */
	private static final String LISTING = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<D:multistatus xmlns:D=\"DAV:\" xmlns:P=\"http://www.velvenia.co.jp/proself/\">\n"
			+ "  <D:response>\n"
			+ "    <D:href>/webdav/my%20docs/</D:href>\n"
			+ "    <D:propstat>\n"
			+ "      <D:prop>\n"
			+ "        <D:resourcetype>\n          <D:collection/>\n        </D:resourcetype>\n"
			+ "        <P:foldertype>share</P:foldertype>\n"
			+ "        <D:lockdiscovery>\n        </D:lockdiscovery>\n"
			+ "        <D:acl>\n"
			+ "          <D:ace>\n"
			+ "            <D:principal><D:href>/webdav/system/users/alice</D:href></D:principal>\n"
			+ "            <D:deny><D:privilege><D:write/></D:privilege></D:deny>\n"
			+ "          </D:ace>\n"
			+ "          <D:ace>\n"
			+ "            <D:principal><D:all/></D:principal>\n"
			+ "            <D:grant><D:privilege><D:read/></D:privilege></D:grant>\n"
			+ "            <D:protected/>\n"
			+ "          </D:ace>\n"
			+ "        </D:acl>\n"
			+ "      </D:prop>\n"
			+ "      <D:status>HTTP/1.1 200 OK</D:status>\n"
			+ "    </D:propstat>\n"
			+ "  </D:response>\n"
			+ "  <D:response>\n"
			+ "    <D:href>/webdav/my%20docs/%E8%B3%87%E6%96%99.txt</D:href>\n"
			+ "    <D:propstat>\n"
			+ "      <D:prop>\n"
			+ "        <D:getcontentlength>12</D:getcontentlength>\n"
			+ "        <D:resourcetype/>\n"
			+ "        <D:lockdiscovery>\n"
			+ "          <D:activelock>\n"
			+ "            <D:locktype><D:write/></D:locktype>\n"
			+ "            <D:lockscope><D:exclusive/></D:lockscope>\n"
			+ "            <D:depth>0</D:depth>\n"
			+ "            <D:owner>alice</D:owner>\n"
			+ "            <D:timeout>Second-3600</D:timeout>\n"
			+ "            <D:locktoken><D:href>opaquelocktoken:1234</D:href></D:locktoken>\n"
			+ "          </D:activelock>\n"
			+ "        </D:lockdiscovery>\n"
			+ "      </D:prop>\n"
			+ "      <D:status>HTTP/1.1 200 OK</D:status>\n"
			+ "    </D:propstat>\n"
			+ "  </D:response>\n"
			+ "</D:multistatus>\n";

	/**
	 * Keys properties by local name only, so same-named properties from two namespaces would keep
	 * only the last one; LISTING has none.
	 */
	private static Map<String, Property> byName(Enumeration properties) {
		Map<String, Property> map = new HashMap<String, Property>();
		while (properties.hasMoreElements()) {
			Property p = (Property) properties.nextElement();
			map.put(p.getLocalName(), p);
		}
		return map;
	}

	@Test
	public void folderPropertiesAreFoundByDecodedPathWithoutTrailingSlash() throws Exception {
		// Parsed with 207, the multistatus status code, matching the body.
		XMLResponseParser.parse(LISTING, 207, true, false);

		// Looked up by decoded text with no trailing slash, although the href is encoded and ends
		// in a slash.
		Map<String, Property> folder = byName(XMLResponseParser.getResponse("/webdav/my docs"));
		assertTrue(folder.get("resourcetype") instanceof ResourceTypeProperty);
		assertEquals("COLLECTION", folder.get("resourcetype").getPropertyAsString());
		assertEquals("share", folder.get("foldertype").getPropertyAsString());
		// A lockdiscovery that holds only whitespace gives null active locks, not an empty array.
		assertNull(((LockDiscoveryProperty) folder.get("lockdiscovery")).getActiveLocks());

		Ace[] aces = ((AclProperty) folder.get("acl")).getAces();
		assertEquals(2, aces.length);
		// ACEs keep document order, and an href principal comes back as its path; deny makes the
		// first ACE negative.
		assertEquals("/webdav/system/users/alice", aces[0].getPrincipal());
		assertTrue(aces[0].isNegative());
		// The D:all principal reads as "all", and D:protected marks the second ACE as protected.
		assertEquals("all", aces[1].getPrincipal());
		assertTrue(aces[1].isProtected());
	}

	@Test
	public void fileCarriesItsActiveLock() throws Exception {
		XMLResponseParser.parse(LISTING, 207, true, false);

		Map<String, Property> file = byName(XMLResponseParser.getResponse("/webdav/my docs/資料.txt"));
		assertEquals("12", file.get("getcontentlength").getPropertyAsString());
		// An empty resourcetype reads as empty text.
		assertEquals("", file.get("resourcetype").getPropertyAsString());
		Lock[] locks = ((LockDiscoveryProperty) file.get("lockdiscovery")).getActiveLocks();
		assertEquals(1, locks.length);
		assertEquals("alice", locks[0].getOwner());
		assertEquals("opaquelocktoken:1234", locks[0].getLockToken());
		// The timeout "Second-3600" is read as 3600.
		assertEquals(3600, locks[0].getTimeout());

		// A path with no response gives an empty enumeration, not null.
		assertFalse(XMLResponseParser.getResponse("/webdav/other").hasMoreElements());
	}

	@Test
	public void listingReturnsEveryResponseWithItsHrefAsSent() throws Exception {
		XMLResponseParser.parse(LISTING, 207, true, false);

		Enumeration all = XMLResponseParser.getResponse();
		// The full listing keeps each href as sent, encoded and with its trailing slash, in
		// document order.
		assertEquals("/webdav/my%20docs/", ((ResponseEntity) all.nextElement()).getHref());
		assertEquals("/webdav/my%20docs/%E8%B3%87%E6%96%99.txt", ((ResponseEntity) all.nextElement()).getHref());
		assertFalse(all.hasMoreElements());
	}

	@Test
	public void deleteMultistatusGivesEveryFailedMemberWhateverTheKey() throws Exception {
		String failed = "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/webdav/a/locked.txt</D:href>"
				+ "<D:status>HTTP/1.1 423 Locked</D:status></D:response></D:multistatus>";
		XMLResponseParser.parse(failed, 207, false, false);

		// "/a" matches no href exactly, yet the failed member is still returned.
		Enumeration en = XMLResponseParser.getResponse("/a");
		ResponseEntity response = (ResponseEntity) en.nextElement();
		assertEquals("/webdav/a/locked.txt", response.getHref());
		// 423 comes from the member's own status line.
		assertEquals(423, response.getStatusCode());
		assertFalse(en.hasMoreElements());
	}

	@Test
	public void aParseOnAnotherThreadLeavesThisThreadsResult() throws Exception {
		XMLResponseParser.parse(LISTING, 207, true, false);
		// Another thread parses an empty multistatus in between.
		Thread other = new Thread(new Runnable() {
			public void run() {
				try {
					XMLResponseParser.parse("<D:multistatus xmlns:D=\"DAV:\"/>", 207, true, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		other.start();
		// join ensures the other parse has finished before the check.
		other.join();

		// This thread still sees its own LISTING, which shows the results are kept per thread.
		assertTrue(XMLResponseParser.getResponse("/webdav/my docs").hasMoreElements());
	}
}

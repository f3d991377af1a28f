/*
 * Runs the WebDAV client layer against one StandInServer shared by the whole class.
 * startServerAndLogIn starts the server over a temporary folder, logs in once and sets up the
 * shared FileManager with default headers; stopServer shuts the server down after the last test.
 * Each test uses its own names in the shared data folder, so tests do not clash. Results are
 * checked straight on disk through file(). The tests cover login, a PROPFIND listing, PUT and GET,
 * MKCOL, copy, move, delete, lock and unlock, PROPPATCH and the read-only ACL.
 */
package jp.co.velvenia.proself.synctool.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import jp.co.velvenia.proself.synctool.util.AbstPropertyMap;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.util.RepositoryUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.AclProcessor;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;

import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.StandInServer;

/**
 * The library layer against the stand-in server on 127.0.0.1, called the way the app's tasks call it: a
 * repository from RepositoryUtil.getRepository, a FileManager over it, AclProcessor for read-only.
 */
public class WebDavLayerTest {

	private static final String USER = "alice";
	private static final String PASSWORD = "secret";
	/**
	 * Namespace of the server's own properties, used here for filecomment.
	 */
	private static final String VENDOR_NS = "http://www.velvenia.co.jp/proself/";

	/**
	 * A class rule, so one folder lives as long as the static server.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static because the server, login and FileManager are made once per class and shared.
	 */
	private static StandInServer server;
	private static int port;
	private static WebDavRepository repository;
	private static FileManager fm;

	@BeforeClass
	public static void startServerAndLogIn() throws Exception {
		server = new StandInServer(folder.getRoot().toPath(), "/dav", 600).user(USER, PASSWORD);
		port = server.start(0);
		repository = login(PASSWORD);
		// newIncetance wraps the logged-in repository; setDefaultHeader then gives it the
		// User-Agent headers as its default.
		fm = FileManager.newIncetance(repository);
		fm.setDefaultHeader(headers());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** As RepositoryLogin.login: the stored server URL http://127.0.0.1:port/dav, headers with a device id. */
	private static WebDavRepository login(String password) throws Exception {
		AbstPropertyMap settings = new AbstPropertyMap() {
			@Override
			public HashMap<String, String> getPropertyMap() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("hiqzen.server.protocol", "http");
				map.put("hiqzen.server.host", "127.0.0.1");
				map.put("hiqzen.server.port", Integer.toString(port));
				map.put("hiqzen.server.domain", "/dav");
				return map;
			}
		};
		// The device id is added for the login only; the FileManager defaults carry just the
		// User-Agent.
		HashMap headers = headers();
		headers.put("X-NG-Device-ID", "test-device");
		// A wrong password ends in FailedProselfLoginException, which
		// loginTakesTheRightPasswordOnly relies on.
		return RepositoryUtil.getRepository(USER, password, settings, "/", null, null, headers);
	}

	private static HashMap headers() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", "KFS-Client-for-Android/test");
		return headers;
	}

	private static Path file(String name) {
		// Maps a server path to its file on disk, so tests can set up and check without going
		// through the client.
		return server.dataFolder().resolve(name);
	}

	private static Path write(String name, String text) throws Exception {
		Path f = file(name);
		// Creates missing parent folders, so names like "list/a b.txt" work.
		Files.createDirectories(f.getParent());
		return Files.write(f, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loginTakesTheRightPasswordOnly() throws Exception {
		assertTrue(repository.isLogin());
		// The context path keeps a trailing slash after /dav.
		assertEquals("/dav/", repository.getContextPath());
		// autoLoginTime is compared as epoch milliseconds and must be at most ten minutes ahead.
		assertTrue(repository.autoLoginTime <= System.currentTimeMillis() + 600_000L);
		try {
			login("wrong");
			fail("logged in with a wrong password");
		} catch (FailedProselfLoginException e) {
			// The server's 401 comes back as the exception's response code.
			assertEquals(401, e.getResponseCode());
		}
	}

	@Test
	public void listsAFolder() throws Exception {
		// A name with a space checks that hrefs are decoded before comparing.
		write("list/a b.txt", "12345");
		Files.createDirectories(file("list/sub"));
		Vector<PropertyName> props = new Vector<PropertyName>();
		props.add(new PropertyName("DAV:", "getcontentlength"));
		props.add(new PropertyName("DAV:", "resourcetype"));
		HashMap<String, String> headers = headers();
		// Sent empty; the assertion at the end expects "true" in this same map afterward, so
		// propfind writes the answer back into it.
		headers.put("X-NG-CHECK-WRITABLE", "");

		// Depth 1 returns the folder itself plus its direct children.
		Enumeration entries = fm.propfind("/list", 1, props, headers);
		List<String> listed = new ArrayList<String>();
		while (entries.hasMoreElements()) {
			ResponseEntity entry = (ResponseEntity) entries.nextElement();
			// Each line is the decoded href followed by the text of each property.
			StringBuilder line = new StringBuilder(EncodeUtil.decodePath(entry.getHref()));
			for (Enumeration e = entry.getProperties(); e.hasMoreElements();) {
				line.append(' ').append(((Property) e.nextElement()).getPropertyAsString());
			}
			listed.add(line.toString());
		}
		// The folder comes first, then its children by name. Folders show 0 and COLLECTION; the
		// file shows its byte count and an empty resourcetype, which leaves a trailing space.
		assertEquals(List.of("/dav/list 0 COLLECTION", "/dav/list/a b.txt 5 ", "/dav/list/sub 0 COLLECTION"),
				listed);
		assertEquals("true", headers.get("X-NG-CHECK-WRITABLE"));
	}

	@Test
	public void putThenGetGivesTheSameBytes() throws Exception {
		// Random bytes from a fixed seed give the same content on every run.
		byte[] bytes = new byte[300_000];
		new Random(1).nextBytes(bytes);
		// The upload is checked on disk before it is read back through GET.
		fm.put("/", "up.bin", new ByteArrayInputStream(bytes), bytes.length, false);
		assertArrayEquals(bytes, Files.readAllBytes(file("up.bin")));

		HttpResponse response = fm.getMethod("/", "up.bin", null);
		// The whole response body must equal the uploaded bytes.
		assertArrayEquals(bytes, EntityUtils.toByteArray(response.getEntity()));
	}

	@Test
	public void mkcolMakesAFolder() throws Exception {
		fm.mkcol("/made");
		assertTrue(Files.isDirectory(file("made")));
	}

	@Test
	public void copyCopiesAFolderWithItsFiles() throws Exception {
		write("tocopy/c.txt", "copied");
		// Copies with Integer.MAX_VALUE as the depth, so the nested file comes along.
		fm.copyR("/tocopy", "/copied", Integer.MAX_VALUE);
		assertEquals("copied", Files.readString(file("copied/c.txt")));
		// The source stays in place, unlike after moveR.
		assertTrue(Files.exists(file("tocopy/c.txt")));
	}

	@Test
	public void moveRenames() throws Exception {
		write("old.txt", "moved");
		fm.moveR("/old.txt", "/new.txt");
		assertFalse(Files.exists(file("old.txt")));
		assertEquals("moved", Files.readString(file("new.txt")));
	}

	@Test
	public void deleteRemovesAFolder() throws Exception {
		write("gone/g.txt", "x");
		fm.deleteR("/gone");
		assertFalse(Files.exists(file("gone")));
	}

	@Test
	public void lockThenUnlock() throws Exception {
		write("locked.txt", "before");
		// Locks the file as the user; hasLock then picks that user's lock out of the active locks
		// that getLock reports.
		fm.lock("/locked.txt", USER);
		Lock lock = fm.hasLock(fm.getLock("/locked.txt").getActiveLocks(), USER);
		assertNotNull(lock);

		// put() finds the user's own lock and sends its token in the If header.
		byte[] after = "after".getBytes(StandardCharsets.UTF_8);
		// With true as the last argument, the put succeeds on the locked file.
		fm.put("/", "locked.txt", new ByteArrayInputStream(after), after.length, true);
		assertEquals("after", Files.readString(file("locked.txt")));

		fm.unlock("/locked.txt", lock.getLockToken());
		// With no lock left, getActiveLocks gives null, not an empty array.
		assertNull(fm.getLock("/locked.txt").getActiveLocks());
	}

	@Test
	public void proppatchSetsAProperty() throws Exception {
		write("p.txt", "p");
		Vector<PropertySet> sets = new Vector<PropertySet>();
		sets.add(new PropertySet("filecomment", VENDOR_NS, "noted", true));
		fm.proppatch("/p.txt", sets);

		Vector<PropertyName> names = new Vector<PropertyName>();
		names.add(new PropertyName(VENDOR_NS, "filecomment"));
		// A depth-0 propfind with one name yields Property elements directly, so the first element
		// is filecomment.
		Property comment = (Property) fm.propfind("/p.txt", 0, names).nextElement();
		assertEquals("noted", comment.getPropertyAsString());
	}

	@Test
	public void readOnlyOnAndOff() throws Exception {
		write("r.txt", "r");
		AclProcessor acl = new AclProcessor(repository, fm);
		// Sets read-only on and then off, with null for the two middle arguments, and isReadonlyR
		// confirms each state.
		acl.setReadonlyR("/r.txt", null, null, true);
		assertTrue(acl.isReadonlyR("/r.txt"));
		acl.setReadonlyR("/r.txt", null, null, false);
		assertFalse(acl.isReadonlyR("/r.txt"));
	}
}

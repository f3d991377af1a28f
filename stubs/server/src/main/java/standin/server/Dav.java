/*
 * Serves WebDAV requests on real files under a root folder. handle normalizes the path and
 * dispatches on the method. Before changing anything, each method checks that the resource exists,
 * then the read-only marks: on the path, on any folder above it, and, with members, on anything
 * below it. It also checks the locks covering the path against the tokens in the If header. Kept
 * properties and read-only marks live in the kept map, and locks in the locks map, both keyed by
 * relative path and used under the object's monitor. Delete, move and copy carry or drop those
 * entries along with the files. Expired locks are dropped whenever they are looked up.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.server.StandInServer.Request;
import standin.server.StandInServer.Response;

/**
 * The WebDAV methods of the stand-in, on the real files of the data folder. Paths handed in are relative to the
 * context path ("/" is the data folder itself). Properties are matched by local name only, because the client
 * writes some of them under more than one namespace URI; each is answered in the namespace it was asked in.
 * Collections are named without a trailing slash in hrefs, except the root, as the client's own comparisons expect.
 */
final class Dav {

	static final String VENDOR_NS = "http://www.velvenia.co.jp/proself/";

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
			.withZone(ZoneOffset.UTC);
	private static final Pattern LOCK_TOKEN = Pattern.compile("<(opaquelocktoken:[^>]+)>");

	/** Live properties, answered from the file, the locks and the kept values; PROPPATCH cannot set them. */
	private static final Set<String> LIVE = Set.of("displayname", "getcontentlength", "getcontenttype",
			"resourcetype", "getlastmodified", "creationdate", "getetag", "lockdiscovery", "supportedlock", "acl",
			"principal-collection-set", "creationuser", "modificationuser", "readonlyowner", "lockowner",
			"uploadtime", "MD5", "publicaddress");
	/** Properties answered for allprop, in DAV: and then in the vendor namespace; kept values follow. */
	private static final List<String> ALL_DAV = List.of("displayname", "getcontentlength", "getcontenttype",
			"resourcetype", "getlastmodified", "creationdate", "getetag", "lockdiscovery", "supportedlock",
			"creationuser", "modificationuser");
	private static final List<String> ALL_VENDOR = List.of("readonly", "readonlyowner", "lockowner", "uploadtime");
	/** Kept values that are written only by the server and shown through the live properties above. */
	private static final Set<String> INTERNAL = Set.of("creationuser", "modificationuser", "readonlyowner",
			"uploadtime", "creationdate", "readonly", "acl");
	/** Kept properties of a web publication or delivery folder, dropped when it is cancelled. */
	private static final Set<String> PUBLICATION = Set.of("deleteafterdownload", "password", "sendmailafterdownload",
			"_updateflg");

	/** The system settings answered on the entry itself when X-NG-QUERY-DEFAULT-PROP is sent. */
	private static final Map<String, String> PUBLICATION_DEFAULTS = new LinkedHashMap<>();
	static {
		String[] pairs = { "system_default_webpubexpireflg", "1", "system_default_webpubexpiredays", "7",
				"system_default_deleteafterdownloadflg", "0", "system_default_deleteafterdownload", "10",
				"system_default_sendmailafterdownload", "0", "system_default_deliveryfilenotvisible", "0",
				"system_default_webpubsubfoldernotvisible", "1", "system_default_usewebpubpassword", "0",
				"system_default_public_mailauth_webpub_use", "0", "system_default_public_mailauth_webpub_onymous", "0",
				"system_usewebpubpassword", "0", "system_webpubpassword_hidden", "0", "system_publicexpire", "0",
				"system_webpubexpiredays", "30", "system_deleteafterdownload", "0", "system_sendmailafterdownload", "0",
				"system_deliveryfilenotvisible", "0", "system_webpubsubfoldernotvisible", "1" };
		for (int i = 0; i < pairs.length; i += 2) PUBLICATION_DEFAULTS.put(pairs[i], pairs[i + 1]);
	}

	private record Lock(String token, String owner, String user, boolean infinite, boolean exclusive, long expires) {
	}

	private final Path root;
	private final String context;
	/** Kept property values by relative path and local name. */
	private final Map<String, Map<String, String>> kept = new HashMap<>();
	private final Map<String, Lock> locks = new HashMap<>();

	Dav(Path root, String context) {
		this.root = root;
		this.context = context;
	}

	Response handle(Request req, Response res, String rel, String user) throws Exception {
		rel = normalize(rel);
		return switch (req.method) {
		case "GET", "HEAD" -> get(req, res, rel);
		case "PUT" -> put(req, res, rel, user);
		case "PROPFIND" -> propfind(req, res, rel);
		case "PROPPATCH" -> proppatch(req, res, rel, user);
		case "MKCOL" -> mkcol(req, res, rel, user);
		case "DELETE" -> delete(req, res, rel);
		case "COPY" -> copyOrMove(req, res, rel, user, false);
		case "MOVE" -> copyOrMove(req, res, rel, user, true);
		case "LOCK" -> lock(req, res, rel, user);
		case "UNLOCK" -> unlock(req, res, rel);
		case "ACL" -> acl(req, res, rel, user);
		default -> res.status(501);
		};
	}

	// ---------------------------------------------------------------- GET, PUT

	private Response get(Request req, Response res, String rel) throws IOException {
		Path f = file(rel);
		BasicFileAttributes a;
		synchronized (this) {
			if (!Files.exists(f)) return res.status(404);
			if (Files.isDirectory(f)) return res.status(405);
			a = Files.readAttributes(f, BasicFileAttributes.class);
		}
		long size = a.size();
		String etag = etag(a);
		res.header("Content-Type", contentType(f)).header("Last-Modified", HTTP_DATE.format(a.lastModifiedTime()
				.toInstant())).header("ETag", etag).header("Accept-Ranges", "bytes");
		// The header is compared as one whole string, so "*" or a comma-separated list of ETags
		// never yields 304 here, unlike HTTP, where either may match.
		if (etag.equals(req.header("If-None-Match"))) return res.status(304);
		long start = 0, end = size - 1;
		String range = req.header("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] r = range.substring(6).trim().split("-", -1);
			try {
				if (r[0].isEmpty()) {
					start = Math.max(0, size - Long.parseLong(r[1]));
				} else {
					start = Long.parseLong(r[0]);
					if (!r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
				}
			} catch (NumberFormatException e) {
				start = size;
			}
			if (start >= size || start > end) return res.status(416).header("Content-Range", "bytes */" + size);
			res.status(206).header("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		InputStream in = Files.newInputStream(f);
		in.skipNBytes(start);
		res.stream = in;
		res.streamLength = end - start + 1;
		return res;
	}

	/**
	 * The client sends Content-Range bytes 0-(n-1)/n with every PUT (bytes 0--1/0 for an empty file); the whole
	 * file must arrive. X-NG-LastModified sets the file's time, X-NG-CreationDate its creation date.
	 */
	private Response put(Request req, Response res, String rel, String user) throws IOException {
		Path f = file(rel);
		synchronized (this) {
			if (rel.equals("/") || Files.isDirectory(f)) return res.status(405);
			if (!Files.isDirectory(f.getParent())) return res.status(409);
			if (readOnly(rel, false)) return res.status(403);
			if (lockConflict(req, rel, false)) return res.status(423);
		}
		long expected = -1;
		String range = req.header("Content-Range");
		// HTTP has an origin server answer 400 to any PUT carrying Content-Range; here such a PUT
		// is accepted when the range covers the whole file, and a range starting elsewhere gets
		// 501.
		if (range != null) {
			Matcher m = Pattern.compile("bytes (\\d+)-(-?\\d+)/(\\d+)").matcher(range.trim());
			if (!m.matches()) return res.status(400);
			if (!m.group(1).equals("0")) return res.status(501).body("text/plain", "only whole files are taken");
			expected = Long.parseLong(m.group(3));
			if (Long.parseLong(m.group(2)) != expected - 1) return res.status(400);
		}
		Path part = Files.createTempFile("stand-in-put", ".part");
		try {
			long got = Files.copy(req.body, part, StandardCopyOption.REPLACE_EXISTING);
			if (expected >= 0 && got != expected) return res.status(400).body("text/plain", "body length " + got);
			synchronized (this) {
				if (!Files.isDirectory(f.getParent())) return res.status(409);
				boolean existed = Files.exists(f);
				Files.move(part, f, StandardCopyOption.REPLACE_EXISTING);
				String lastModified = req.header("X-NG-LastModified");
				if (lastModified != null) {
					Files.setLastModifiedTime(f, FileTime.from(parseHttpDate(lastModified)));
				}
				Map<String, String> p = existed ? props(rel) : fresh(rel);
				String created = req.header("X-NG-CreationDate");
				if (created != null) p.put("creationdate", ISO_DATE.format(parseHttpDate(created)));
				if (!existed) p.put("creationuser", user);
				p.put("modificationuser", user);
				p.put("uploadtime", Long.toString(System.currentTimeMillis()));
				return res.status(existed ? 204 : 201);
			}
		} finally {
			Files.deleteIfExists(part);
		}
	}

	// ---------------------------------------------------------------- PROPFIND, PROPPATCH, ACL

	private synchronized Response propfind(Request req, Response res, String rel) throws Exception {
		Path f = file(rel);
		if (!Files.exists(f)) return res.status(404);
		String depthHeader = req.header("Depth");
		int depth = "0".equals(depthHeader) ? 0 : "1".equals(depthHeader) ? 1 : Integer.MAX_VALUE;
		List<String[]> asked = null;
		byte[] body = req.body.readAllBytes();
		if (body.length > 0) {
			Element propfind = parse(body);
			Element prop = child(propfind, "prop");
			// A propname or allprop body has no prop child, so both are answered like allprop,
			// with values; WebDAV answers propname with the property names only.
			if (prop != null) {
				asked = new ArrayList<>();
				for (Element e : children(prop)) asked.add(new String[] { ns(e), e.getLocalName() });
			}
		}
		if (req.has("X-NG-CHECK-WRITABLE")) res.header("X-NG-CHECK-WRITABLE", readOnly(rel, false) ? "false" : "true");
		StringBuilder xml = multistatusStart();
		List<String> members = new ArrayList<>();
		walk(rel, depth, members);
		for (String member : members) {
			List<String[]> names = asked;
			if (names == null) {
				names = new ArrayList<>();
				for (String n : ALL_DAV) names.add(new String[] { "DAV:", n });
				for (String n : ALL_VENDOR) names.add(new String[] { VENDOR_NS, n });
				for (String n : props(member).keySet()) {
					if (!INTERNAL.contains(n)) names.add(new String[] { VENDOR_NS, n });
				}
			}
			xml.append("<D:response><D:href>").append(href(member)).append("</D:href><D:propstat><D:prop>");
			BasicFileAttributes a = Files.readAttributes(file(member), BasicFileAttributes.class);
			// Every property is reported under 200, empty where the resource has none; WebDAV
			// reports properties that are not found in a separate 404 propstat.
			for (String[] n : names) appendProperty(xml, n[0], n[1], value(member, a, n[1], asked != null));
			if (member.equals(rel) && req.has("X-NG-QUERY-DEFAULT-PROP")) {
				PUBLICATION_DEFAULTS.forEach((n, v) -> appendProperty(xml, VENDOR_NS, n, v));
			}
			xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
		}
		return res.status(207).body("text/xml; charset=utf-8", xml.append("</D:multistatus>").toString());
	}

	private void walk(String rel, int depth, List<String> into) throws IOException {
		into.add(rel);
		Path f = file(rel);
		if (depth == 0 || !Files.isDirectory(f)) return;
		List<String> names = new ArrayList<>();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(f)) {
			for (Path p : dir) names.add(p.getFileName().toString());
		}
		names.sort(null);
		for (String n : names) walk(child(rel, n), depth - 1, into);
	}

	/** The inner XML of one property of a resource; every property gets a value, empty where it has none. */
	private String value(String rel, BasicFileAttributes a, String name, boolean named) throws IOException {
		Path f = file(rel);
		Map<String, String> p = kept.getOrDefault(rel, Map.of());
		Lock lock = lockOn(rel);
		return switch (name) {
		case "displayname" -> escape(rel.equals("/") ? "" : rel.substring(rel.lastIndexOf('/') + 1));
		case "getcontentlength" -> a.isDirectory() ? "0" : Long.toString(a.size());
		case "getcontenttype" -> a.isDirectory() ? "httpd/unix-directory" : contentType(f);
		case "resourcetype" -> a.isDirectory() ? "<D:collection/>" : "";
		case "getlastmodified" -> HTTP_DATE.format(a.lastModifiedTime().toInstant());
		case "creationdate" -> p.getOrDefault("creationdate", ISO_DATE.format(a.creationTime().toInstant()));
		case "getetag" -> escape(etag(a));
		// Only a lock set on this exact path is shown, not a depth-infinity lock on a folder above
		// it, although WebDAV lists every lock that covers the resource.
		case "lockdiscovery" -> lock == null ? "" : activeLock(lock);
		case "supportedlock" -> "<D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/>"
				+ "</D:locktype></D:lockentry>";
		case "acl" -> acl(rel);
		case "principal-collection-set" -> "<D:href>" + encode(context + "/system/users/") + "</D:href>";
		case "creationuser", "modificationuser", "readonlyowner" -> userHref(p.get(name));
		case "lockowner" -> userHref(lock == null ? null : lock.user());
		case "readonly" -> "1".equals(p.get("readonly")) ? "1" : lock != null ? "2" : "";
		case "uploadtime" -> p.getOrDefault("uploadtime", Long.toString(a.lastModifiedTime().toMillis()));
		case "MD5" -> named && !a.isDirectory() ? md5(f) : "";
		default -> escape(INTERNAL.contains(name) ? "" : p.getOrDefault(name, ""));
		};
	}

	private String userHref(String user) {
		return user == null ? "" : "<D:href>" + encode(context + "/system/users/" + user) + "</D:href>";
	}

	/**
	 * Sets and removes kept properties. The readonly property turns read-only on ("1") or off (""); "2", which
	 * old servers wanted before a LOCK, is taken and left to the lock. X-NG-SET-PUBLIC and X-NG-CHANGE-PUBLIC
	 * publish the resource under a new publicaddress with the properties sent (publicmode upload makes a delivery
	 * folder); X-NG-CANCEL-PUBLIC drops the publication.
	 */
	private synchronized Response proppatch(Request req, Response res, String rel, String user) throws Exception {
		if (!Files.exists(file(rel))) return res.status(404);
		if (lockConflict(req, rel, false)) return res.status(423);
		Element update = parse(req.body.readAllBytes());
		Map<String, String> p = props(rel);
		Map<String, Integer> results = new LinkedHashMap<>();
		Map<String, String> namespaces = new HashMap<>();
		boolean publish = req.has("X-NG-SET-PUBLIC") || req.has("X-NG-CHANGE-PUBLIC");
		boolean cancelPublication = req.has("X-NG-CANCEL-PUBLIC");
		// Each property is applied on its own, so allowed changes take effect even when others in
		// the same request get 403; WebDAV makes PROPPATCH all or nothing, answering 424 for the
		// rest.
		for (Element action : children(update)) {
			Element prop = child(action, "prop");
			if (prop == null) continue;
			boolean set = action.getLocalName().equals("set");
			for (Element e : children(prop)) {
				String name = e.getLocalName();
				namespaces.put(name, ns(e));
				if (name.equals("readonly")) {
					String v = set ? e.getTextContent().trim() : "";
					if (v.equals("1")) {
						p.put("readonly", "1");
						p.put("readonlyowner", user);
					} else if (!v.equals("2")) {
						p.remove("readonly");
						p.remove("readonlyowner");
					}
					results.put(name, 200);
				} else if (name.equals("publicaddress") && (publish || cancelPublication)) {
					results.put(name, 200);
				} else if (LIVE.contains(name) || INTERNAL.contains(name)) {
					results.put(name, 403);
				} else {
					if (set) p.put(name, e.getTextContent());
					else p.remove(name);
					results.put(name, 200);
				}
			}
		}
		if (cancelPublication) p.keySet().removeIf(n -> n.startsWith("public") || PUBLICATION.contains(n));
		if (publish) p.put("publicaddress", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		StringBuilder xml = multistatusStart().append("<D:response><D:href>").append(href(rel)).append("</D:href>");
		for (int status : new int[] { 200, 403 }) {
			if (!results.containsValue(status)) continue;
			xml.append("<D:propstat><D:prop>");
			results.forEach((n, s) -> {
				if (s == status) appendProperty(xml, namespaces.get(n), n, "");
			});
			xml.append("</D:prop><D:status>HTTP/1.1 ").append(status).append(' ')
					.append(StandInServer.reason(status)).append("</D:status></D:propstat>");
		}
		return res.status(207).body("text/xml; charset=utf-8", xml.append("</D:response></D:multistatus>")
				.toString());
	}

	/** A 207 answer naming each property as done; used by the system operations. */
	Response propstat(Response res, String href, Set<String> names) {
		StringBuilder xml = multistatusStart().append("<D:response><D:href>").append(href)
				.append("</D:href><D:propstat><D:prop>");
		for (String n : names) appendProperty(xml, VENDOR_NS, n, "");
		xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>");
		return res.status(207).body("text/xml; charset=utf-8", xml.toString());
	}

	/** The local names and texts of the properties a PROPPATCH body sets. */
	static Map<String, String> setValues(byte[] body) throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		for (Element action : children(parse(body))) {
			Element prop = child(action, "prop");
			if (action.getLocalName().equals("set") && prop != null) {
				for (Element e : children(prop)) values.put(e.getLocalName(), e.getTextContent());
			}
		}
		return values;
	}

	/**
	 * The ACL: all rights for authenticated users, a write deny while read-only (both protected, so the client
	 * does not send them back), then the entries last written with ACL.
	 */
	private String acl(String rel) {
		String grant = "<D:ace><D:principal><D:authenticated/></D:principal><D:grant><D:privilege><D:all/>"
				+ "</D:privilege></D:grant><D:protected/></D:ace>";
		String deny = "1".equals(props(rel).get("readonly")) ? "<D:ace><D:principal><D:all/></D:principal><D:deny>"
				+ "<D:privilege><D:write/></D:privilege></D:deny><D:protected/></D:ace>" : "";
		return grant + deny + props(rel).getOrDefault("acl", "");
	}

	/** ACL keeps the entries sent; X-NG-SET-READONLY or X-NG-CANCEL-READONLY turn read-only on or off. */
	private synchronized Response acl(Request req, Response res, String rel, String user) throws Exception {
		if (!Files.exists(file(rel))) return res.status(404);
		byte[] body = req.body.readAllBytes();
		StringBuilder aces = new StringBuilder();
		if (body.length > 0) {
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			for (Element ace : children(parse(body))) {
				if (child(ace, "protected") != null || child(ace, "inherited") != null) continue;
				StringWriter out = new StringWriter();
				transformer.transform(new DOMSource(ace), new StreamResult(out));
				aces.append(out);
			}
		}
		Map<String, String> p = props(rel);
		if (aces.length() > 0) p.put("acl", aces.toString());
		else p.remove("acl");
		if (req.has("X-NG-SET-READONLY")) {
			p.put("readonly", "1");
			p.put("readonlyowner", user);
		} else if (req.has("X-NG-CANCEL-READONLY")) {
			p.remove("readonly");
			p.remove("readonlyowner");
		}
		return res.status(200);
	}

	// ---------------------------------------------------------------- MKCOL, DELETE, COPY, MOVE

	private synchronized Response mkcol(Request req, Response res, String rel, String user) throws IOException {
		Path f = file(rel);
		if (req.body.readAllBytes().length > 0) return res.status(415);
		if (Files.exists(f)) return res.status(405);
		if (!Files.isDirectory(f.getParent())) return res.status(409);
		if (readOnly(rel, false)) return res.status(403);
		if (lockConflict(req, rel, false)) return res.status(423);
		Files.createDirectory(f);
		fresh(rel).put("creationuser", user);
		return res.status(201);
	}

	private synchronized Response delete(Request req, Response res, String rel) throws IOException {
		Path f = file(rel);
		if (rel.equals("/")) return res.status(403);
		if (!Files.exists(f)) return res.status(404);
		if (readOnly(rel, true)) return res.status(403);
		if (lockConflict(req, rel, true)) return res.status(423);
		remove(rel);
		return res.status(204);
	}

	/**
	 * COPY and MOVE to the Destination URL. Overwrite defaults to T; COPY takes Depth 0 or infinity. A copy
	 * keeps the properties but not a publication.
	 */
	private synchronized Response copyOrMove(Request req, Response res, String rel, String user, boolean move)
			throws IOException {
		Path f = file(rel);
		if (!Files.exists(f)) return res.status(404);
		String destination = req.header("Destination");
		if (destination == null) return res.status(400);
		String destPath = decode(URI.create(destination).getRawPath());
		if (!context.isEmpty() && !destPath.equals(context) && !destPath.startsWith(context + "/")) {
			return res.status(502);
		}
		String dest = normalize(destPath.substring(context.length()));
		if (rel.equals("/") || dest.equals("/") || dest.equals(rel) || dest.startsWith(rel + "/")) {
			return res.status(403);
		}
		Path to = file(dest);
		if (!Files.isDirectory(to.getParent())) return res.status(409);
		boolean existed = Files.exists(to);
		if (existed && "F".equalsIgnoreCase(req.header("Overwrite"))) return res.status(412);
		if (move && readOnly(rel, true) || readOnly(dest, existed)) return res.status(403);
		if (move && lockConflict(req, rel, true) || lockConflict(req, dest, existed)) return res.status(423);
		if (existed) remove(dest);
		Map<String, Map<String, String>> moved = new HashMap<>();
		for (var e : kept.entrySet()) {
			if (e.getKey().equals(rel) || under(e.getKey(), rel)) moved.put(e.getKey(), e.getValue());
		}
		if (move) {
			Files.move(f, to);
			locks.keySet().removeIf(k -> k.equals(rel) || under(k, rel));
			moved.forEach((k, v) -> kept.put(dest + k.substring(rel.length()), kept.remove(k)));
		} else {
			boolean shallow = "0".equals(req.header("Depth"));
			try (Stream<Path> tree = shallow ? Stream.of(f) : Files.walk(f)) {
				for (Path from : (Iterable<Path>) tree::iterator) {
					Path target = to.resolve(f.relativize(from).toString());
					if (Files.isDirectory(from)) Files.createDirectories(target);
					else Files.copy(from, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
			moved.forEach((k, v) -> {
				if (shallow && !k.equals(rel)) return;
				Map<String, String> copy = new HashMap<>(v);
				copy.keySet().removeIf(n -> n.startsWith("public") || PUBLICATION.contains(n));
				kept.put(dest + k.substring(rel.length()), copy);
			});
			props(dest).put("creationuser", user);
		}
		return res.status(existed ? 204 : 201);
	}

	private void remove(String rel) throws IOException {
		try (Stream<Path> tree = Files.walk(file(rel))) {
			for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
		}
		kept.keySet().removeIf(k -> k.equals(rel) || under(k, rel));
		locks.keySet().removeIf(k -> k.equals(rel) || under(k, rel));
	}

	// ---------------------------------------------------------------- LOCK, UNLOCK

	/**
	 * Exclusive write locks with owner, token and timeout. A LOCK on a missing name makes an empty file. A LOCK
	 * with no body refreshes the lock named in the If header.
	 */
	private synchronized Response lock(Request req, Response res, String rel, String user) throws Exception {
		Path f = file(rel);
		byte[] body = req.body.readAllBytes();
		long seconds = timeout(req.header("Timeout"));
		long expires = seconds == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
		if (body.length == 0) {
			Lock old = lockOn(rel);
			if (old == null || !tokens(req).contains(old.token())) return res.status(412);
			Lock refreshed = new Lock(old.token(), old.owner(), old.user(), old.infinite(), old.exclusive(), expires);
			locks.put(rel, refreshed);
			return lockAnswer(res, refreshed, 200);
		}
		boolean infinite = !"0".equals(req.header("Depth"));
		// Any live lock covering the name refuses a new one, whether shared or exclusive is asked,
		// so shared locks never coexist here as WebDAV allows.
		if (locked(rel, infinite)) return res.status(423);
		boolean created = false;
		if (!Files.exists(f)) {
			if (!Files.isDirectory(f.getParent())) return res.status(409);
			if (readOnly(rel, false)) return res.status(403);
			Files.createFile(f);
			fresh(rel).put("creationuser", user);
			created = true;
		}
		Element info = parse(body);
		Element scope = child(info, "lockscope");
		Element owner = child(info, "owner");
		// Only the text of the owner element is kept, so markup inside it, such as an href, is
		// flattened to its text; WebDAV returns the owner XML as the client sent it.
		Lock lock = new Lock("opaquelocktoken:" + UUID.randomUUID(), owner == null ? user : owner.getTextContent(),
				user, infinite && Files.isDirectory(f), scope == null || child(scope, "shared") == null, expires);
		locks.put(rel, lock);
		return lockAnswer(res, lock, created ? 201 : 200);
	}

	private Response lockAnswer(Response res, Lock lock, int status) {
		return res.status(status).header("Lock-Token", "<" + lock.token() + ">").body("text/xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>"
						+ activeLock(lock) + "</D:lockdiscovery></D:prop>");
	}

	private synchronized Response unlock(Request req, Response res, String rel) {
		String header = req.header("Lock-Token");
		if (header == null) return res.status(400);
		String token = header.trim().replaceAll("^<|>$", "");
		for (String at = rel; at != null; at = parent(at)) {
			Lock lock = lockOn(at);
			if (lock != null && lock.token().equals(token) && (at.equals(rel) || lock.infinite())) {
				locks.remove(at);
				return res.status(204);
			}
		}
		return res.status(409).body("text/plain", "no such lock on " + rel);
	}

	/** The timeout asked for: the first of "Infinite" or "Second-n"; none means infinite. */
	private static long timeout(String header) {
		if (header == null) return Long.MAX_VALUE;
		String first = header.split(",")[0].trim();
		if (first.regionMatches(true, 0, "Second-", 0, 7)) {
			try {
				return Long.parseLong(first.substring(7));
			} catch (NumberFormatException e) {
				return Long.MAX_VALUE;
			}
		}
		return Long.MAX_VALUE;
	}

	/** The client reads the timeout as "Second-n" only, so an infinite lock is told as the largest int. */
	private String activeLock(Lock lock) {
		long left = lock.expires() == Long.MAX_VALUE ? Integer.MAX_VALUE
				: Math.min(Integer.MAX_VALUE, Math.max(0, (lock.expires() - System.currentTimeMillis()) / 1000));
		return "<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope>"
				+ (lock.exclusive() ? "<D:exclusive/>" : "<D:shared/>") + "</D:lockscope><D:depth>"
				+ (lock.infinite() ? "infinity" : "0") + "</D:depth><D:owner>" + escape(lock.owner())
				+ "</D:owner><D:timeout>Second-" + left + "</D:timeout><D:locktoken><D:href>" + lock.token()
				+ "</D:href></D:locktoken></D:activelock>";
	}

	/** The live lock set on this very path, if any. */
	private Lock lockOn(String rel) {
		Lock lock = locks.get(rel);
		if (lock != null && lock.expires() < System.currentTimeMillis()) {
			locks.remove(rel);
			return null;
		}
		return lock;
	}

	/** Whether a live lock covers the path (or, with members, anything under it). */
	private boolean locked(String rel, boolean members) {
		return !covering(rel, members).isEmpty();
	}

	private List<Lock> covering(String rel, boolean members) {
		List<Lock> found = new ArrayList<>();
		for (String at = rel; at != null; at = parent(at)) {
			Lock lock = lockOn(at);
			if (lock != null && (at.equals(rel) || lock.infinite())) found.add(lock);
		}
		if (members) {
			for (String k : new ArrayList<>(locks.keySet())) {
				if (under(k, rel) && lockOn(k) != null) {
					found.add(locks.get(k));
				}
			}
		}
		return found;
	}

	/** A change is refused when a lock covers the path and its token is not in the If header. */
	private boolean lockConflict(Request req, String rel, boolean members) {
		Set<String> tokens = tokens(req);
		for (Lock lock : covering(rel, members)) {
			if (!tokens.contains(lock.token())) return true;
		}
		return false;
	}

	private static Set<String> tokens(Request req) {
		Set<String> tokens = new HashSet<>();
		String header = req.header("If");
		if (header != null) {
			Matcher m = LOCK_TOKEN.matcher(header);
			while (m.find()) tokens.add(m.group(1));
		}
		return tokens;
	}

	// ---------------------------------------------------------------- kept properties and paths

	/** Whether the path or a folder above it is read-only (or, with members, anything under it). */
	private boolean readOnly(String rel, boolean members) {
		for (String at = rel; at != null; at = parent(at)) {
			if ("1".equals(kept.getOrDefault(at, Map.of()).get("readonly"))) return true;
		}
		if (members) {
			for (var e : kept.entrySet()) {
				if (under(e.getKey(), rel) && "1".equals(e.getValue().get("readonly"))) return true;
			}
		}
		return false;
	}

	private Map<String, String> props(String rel) {
		return kept.computeIfAbsent(rel, k -> new TreeMap<>());
	}

	/** Forgets what was kept for a name that is made anew. */
	private Map<String, String> fresh(String rel) {
		kept.remove(rel);
		return props(rel);
	}

	private Path file(String rel) {
		Path f = root.resolve(rel.substring(1)).normalize();
		if (!f.startsWith(root)) throw new IllegalArgumentException("outside the data folder: " + rel);
		return f;
	}

	private String href(String rel) {
		return encode(context + (rel.equals("/") ? "/" : rel));
	}

	private static String parent(String rel) {
		if (rel.equals("/")) return null;
		int slash = rel.lastIndexOf('/');
		return slash == 0 ? "/" : rel.substring(0, slash);
	}

	/** Whether path lies strictly below rel. */
	private static boolean under(String path, String rel) {
		return !path.equals(rel) && path.startsWith(rel.equals("/") ? "/" : rel + "/");
	}

	private static String child(String rel, String name) {
		return rel.equals("/") ? "/" + name : rel + "/" + name;
	}

	/** "/a//b/" to "/a/b"; "." and ".." are refused. */
	static String normalize(String rel) {
		StringBuilder sb = new StringBuilder();
		for (String segment : rel.split("/")) {
			if (segment.isEmpty()) continue;
			if (segment.equals(".") || segment.equals("..")) throw new IllegalArgumentException("bad path " + rel);
			sb.append('/').append(segment);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String etag(BasicFileAttributes a) {
		return "\"" + a.size() + "-" + a.lastModifiedTime().toMillis() + "\"";
	}

	private static String contentType(Path f) {
		String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
		return type == null ? "application/octet-stream" : type;
	}

	private static String md5(Path f) throws IOException {
		try (InputStream in = Files.newInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- XML and URL text

	private static StringBuilder multistatusStart() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
	}

	/** No whitespace is written: the client reads an empty lockdiscovery as "no locks" only when it is empty. */
	private static void appendProperty(StringBuilder xml, String ns, String name, String value) {
		boolean dav = "DAV:".equals(ns);
		String tag = dav ? "D:" + name : "V:" + name;
		xml.append('<').append(tag);
		if (!dav) xml.append(" xmlns:V=\"").append(escape(ns == null ? "" : ns)).append('"');
		if (value.isEmpty()) xml.append("/>");
		else xml.append('>').append(value).append("</").append(tag).append('>');
	}

	private static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		try {
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			return doc.getDocumentElement();
		} catch (org.xml.sax.SAXException e) {
			throw new IllegalArgumentException("bad XML: " + e.getMessage());
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) list.add(e);
		}
		return list;
	}

	private static Element child(Element parent, String localName) {
		for (Element e : children(parent)) {
			if (localName.equals(e.getLocalName())) return e;
		}
		return null;
	}

	private static String ns(Element e) {
		return e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unescape(String text) {
		return text.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}

	/** Percent-encodes UTF-8 except unreserved characters and "/". */
	static String encode(String path) {
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || "/-_.~*".indexOf(c) >= 0)) sb.append(c);
			else sb.append('%').append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Percent-decodes UTF-8; "+" stays "+". */
	static String decode(String raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%') {
				if (i + 2 >= raw.length()) throw new IllegalArgumentException("bad escape in " + raw);
				out.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	static Instant parseHttpDate(String text) {
		try {
			return ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
		} catch (java.time.format.DateTimeParseException e) {
			throw new IllegalArgumentException("bad date " + text);
		}
	}
}

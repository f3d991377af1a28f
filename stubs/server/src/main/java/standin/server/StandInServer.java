package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A stand-in for the WebDAV file server that the app talks to, with the server's own extensions (X-NG-* headers,
 * vendor properties, public links, delivery folders, password update, remote wipe) and a plain stand-in for the
 * single sign-on service. Every answer is worked out from what the client sends and parses; it is not the real
 * server and knows only what the client shows of it.
 *
 * <p>It serves the real files of one data folder under a context path (the app's "domain", e.g. {@code /dav}),
 * knows users with passwords, keeps sessions by the JSESSIONID cookie besides Basic authentication, and listens on
 * 127.0.0.1 only. Properties, locks, sessions and the expiry and wipe flags live in memory; the files are the only
 * state kept on disk.
 *
 * <p>Start: {@code java -jar proself-standin-server.jar PORT DATA_FOLDER USER:PASSWORD[:expired]...
 * [--wipe DEVICE_ID]... [--context /dav] [--session SECONDS] [--https KEY_FOLDER PASSWORD]
 * [--proxy PROXY_PORT PROXY_USER:PROXY_PASSWORD]}. The app's server URL is then {@code http://127.0.0.1:PORT/dav},
 * or {@code https://...} with --https, which asks every client for a certificate issued by the stand-in's own CA
 * (see {@link #https}). --proxy adds a forward proxy that asks for Basic proxy credentials (see {@link #startProxy}).
 *
 * <p>The response header names are written exactly as given, because the client compares most of them
 * case-sensitively; that is why this class carries its own small HTTP/1.1 layer instead of the JDK's HTTP server,
 * which rewrites header names.
 */
public final class StandInServer {

	/** The client logs in as this user with an empty password to report a finished remote wipe. */
	static final String SYSTEM_OPERATOR = "systemoperator";

	/** The client hard-codes this sign-on path under the bare host (SingleSignOnActivity.CONTEXT_PATH). */
	static final String SIGN_ON_PATH = "/kfs/login/";

	static final String VERSION = "5.0.0";

	private static final Pattern SAML_ID = Pattern.compile("ID=\"([^\"]+)\"");
	private static final Pattern SAML_NAME = Pattern.compile("<saml:NameID>([^<]*)</saml:NameID>");

	private final Path dataFolder;
	private final String contextPath;
	private final int sessionSeconds;
	private final Dav dav;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Set<String> wipeDevices = ConcurrentHashMap.newKeySet();
	/** Sign-on assertions issued by the stand-in identity provider and not yet used: id to user. */
	private final Map<String, String> assertions = new ConcurrentHashMap<>();
	/** Sign-ons started by a GET of the sign-on page and not yet finished: the ids of their cookies. */
	private final Set<String> signOns = ConcurrentHashMap.newKeySet();
	private ServerSocket serverSocket;
	private ServerSocket proxySocket;
	/** The Proxy-Authorization value the proxy takes. */
	private String proxyAuthorization;
	private SSLContext sslContext;
	private ExecutorService workers;
	boolean verbose;
	/** The requests served, each as "METHOD path", for tests that check what the client sent. */
	private final List<String> served = new CopyOnWriteArrayList<>();

	private static final class User {
		volatile String password;
		volatile boolean expired;

		User(String password) {
			this.password = password;
		}
	}

	private static final class Session {
		final String id;
		final String user;
		volatile long expires;

		Session(String id, String user) {
			this.id = id;
			this.user = user;
		}
	}

	/**
	 * @param dataFolder  the folder whose files are served; it must exist
	 * @param contextPath the path prefix of every WebDAV URL and the Path of the session cookie, e.g. "/dav"
	 * @param sessionSeconds the session lifetime sent as X-NG-Device-Config "a=" and kept by the server
	 */
	public StandInServer(Path dataFolder, String contextPath, int sessionSeconds) {
		this.dataFolder = dataFolder.toAbsolutePath().normalize();
		this.contextPath = contextPath.equals("/") ? "" : contextPath.replaceAll("/+$", "");
		this.sessionSeconds = sessionSeconds;
		this.dav = new Dav(this.dataFolder, this.contextPath);
	}

	/** Adds a user, or sets the password of one. */
	public StandInServer user(String id, String password) {
		users.put(id, new User(password));
		return this;
	}

	/** Marks the user's password expired: logins then need Password-Update until the password is changed. */
	public void expirePassword(String id) {
		users.get(id).expired = true;
	}

	/** Marks a device id for remote wipe; the mark stays until the device reports the wipe. */
	public void markForWipe(String deviceId) {
		wipeDevices.add(deviceId);
	}

	/** Ends every session of the user, as the server does when it logs the user out. */
	public void endSessions(String id) {
		sessions.values().removeIf(s -> s.user.equals(id));
	}

	public boolean isMarkedForWipe(String deviceId) {
		return wipeDevices.contains(deviceId);
	}

	/** How many times a request with this method and path was served, e.g. ("GET", "/dav/a.txt"). */
	public int served(String method, String path) {
		return Collections.frequency(served, method + " " + path);
	}

	public Path dataFolder() {
		return dataFolder;
	}

	/**
	 * Serves https instead of http and needs a client certificate issued by the stand-in's CA. The key material is
	 * in folder, under password: keys.p12, made by the JDK's keytool when missing (a CA "ca", the server's key
	 * "server" for 127.0.0.1 and a client key "client", both issued by the CA), and client.p12, written from it at
	 * each call: the client's key and chain [client, ca] alone, the file to give the app. Call before start.
	 */
	public StandInServer https(Path folder, String password) throws Exception {
		Path keys = folder.resolve("keys.p12");
		if (!Files.exists(keys)) {
			Files.createDirectories(folder);
			for (String[] key : new String[][] { { "ca", "-ext", "bc:c" },
					{ "server", "-signer", "ca", "-ext", "san=ip:127.0.0.1,dns:localhost" },
					{ "client", "-signer", "ca" } }) {
				List<String> command = new ArrayList<>(List.of(
						Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
						"-keyalg", "RSA", "-validity", "3650", "-storetype", "PKCS12", "-keystore", keys.toString(),
						"-storepass", password, "-alias", key[0], "-dname", "CN=stand-in " + key[0]));
				command.addAll(List.of(key).subList(1, key.length));
				if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			}
		}
		char[] secret = password.toCharArray();
		KeyStore server = KeyStore.getInstance(keys.toFile(), secret);
		KeyStore client = KeyStore.getInstance(keys.toFile(), secret);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", server.getCertificate("ca"));
		server.deleteEntry("ca");
		server.deleteEntry("client");
		client.deleteEntry("ca");
		client.deleteEntry("server");
		try (OutputStream out = Files.newOutputStream(folder.resolve("client.p12"))) {
			client.store(out, secret);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(server, secret);
		TrustManagerFactory trustManagers =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return this;
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port. */
	public int start(int port) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		if (sslContext == null) {
			serverSocket = new ServerSocket(port, 50, local);
		} else {
			SSLServerSocket secure = (SSLServerSocket) sslContext.getServerSocketFactory()
					.createServerSocket(port, 50, local);
			secure.setNeedClientAuth(true);
			serverSocket = secure;
		}
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		accept(serverSocket, this::serve);
		return serverSocket.getLocalPort();
	}

	/**
	 * Starts a forward proxy on 127.0.0.1 (after start): it takes absolute-URI requests and CONNECT to 127.0.0.1 or
	 * localhost only, and answers 407 with Proxy-Authenticate unless Proxy-Authorization is Basic user:password.
	 * Port 0 takes a free port. Returns the port.
	 */
	public int startProxy(int port, String userPassword) throws IOException {
		proxyAuthorization = "Basic "
				+ Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
		proxySocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		accept(proxySocket, this::proxy);
		return proxySocket.getLocalPort();
	}

	private void accept(ServerSocket listener, Consumer<Socket> handler) {
		workers.execute(() -> {
			while (!listener.isClosed()) {
				try {
					Socket socket = listener.accept();
					try {
						workers.execute(() -> handler.accept(socket));
					} catch (RejectedExecutionException e) {
						// accepted while stop() ends the workers: close it, or the client waits for an answer
						socket.close();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		if (proxySocket != null) proxySocket.close();
		workers.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: PORT DATA_FOLDER USER:PASSWORD[:expired]... [--wipe DEVICE_ID]... "
					+ "[--context /dav] [--session SECONDS] [--https KEY_FOLDER PASSWORD] "
					+ "[--proxy PORT USER:PASSWORD]");
			System.exit(2);
		}
		String context = "/dav";
		int session = 1800;
		List<String> userArgs = new ArrayList<>();
		List<String> wipes = new ArrayList<>();
		String[] https = null;
		String[] proxy = null;
		for (int i = 2; i < args.length; i++) {
			switch (args[i]) {
			case "--context" -> context = args[++i];
			case "--session" -> session = Integer.parseInt(args[++i]);
			case "--wipe" -> wipes.add(args[++i]);
			case "--https" -> https = new String[] { args[++i], args[++i] };
			case "--proxy" -> proxy = new String[] { args[++i], args[++i] };
			default -> userArgs.add(args[i]);
			}
		}
		Path folder = Paths.get(args[1]);
		Files.createDirectories(folder);
		StandInServer server = new StandInServer(folder, context, session);
		for (String u : userArgs) {
			String[] p = u.split(":", 3);
			server.user(p[0], p.length > 1 ? p[1] : "");
			if (p.length > 2 && p[2].equals("expired")) server.expirePassword(p[0]);
		}
		wipes.forEach(server::markForWipe);
		server.verbose = true;
		if (https != null) server.https(Paths.get(https[0]), https[1]);
		int port = server.start(Integer.parseInt(args[0]));
		System.err.println("stand-in file server on " + (https == null ? "http" : "https") + "://127.0.0.1:" + port
				+ server.contextPath + " serving " + server.dataFolder);
		if (https != null) System.err.println("client certificate for the app: " + Paths.get(https[0], "client.p12"));
		if (proxy != null) {
			System.err.println("proxy on 127.0.0.1:" + server.startProxy(Integer.parseInt(proxy[0]), proxy[1]));
		}
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP/1.1

	/** One request: header names are looked up without regard to case. */
	static final class Request {
		final String method;
		final String path;
		final String query;
		final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		InputStream body;

		Request(String method, String path, String query) {
			this.method = method;
			this.path = path;
			this.query = query;
		}

		String header(String name) {
			List<String> v = headers.get(name);
			return v == null ? null : v.get(0);
		}

		boolean has(String name) {
			return headers.containsKey(name);
		}
	}

	/** One response: headers keep the order and the case they are given in. */
	static final class Response {
		int status = 200;
		final List<String[]> headers = new ArrayList<>();
		byte[] body = new byte[0];
		InputStream stream;
		long streamLength;

		Response header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}

		Response status(int status) {
			this.status = status;
			return this;
		}

		Response body(String contentType, String text) {
			header("Content-Type", contentType);
			body = text.getBytes(StandardCharsets.UTF_8);
			return this;
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			socket.setSoTimeout(30_000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				String line = readLine(in, true);
				if (line == null) return;
				if (line.isEmpty()) continue;
				String[] parts = line.split(" ");
				if (parts.length != 3) return;
				String target = parts[1];
				if (target.startsWith("http://") || target.startsWith("https://")) {
					int slash = target.indexOf('/', target.indexOf("//") + 2);
					target = slash < 0 ? "/" : target.substring(slash);
				}
				int q = target.indexOf('?');
				Request req = new Request(parts[0], q < 0 ? target : target.substring(0, q),
						q < 0 ? "" : target.substring(q + 1));
				for (String h = readLine(in, false); !h.isEmpty(); h = readLine(in, false)) {
					int c = h.indexOf(':');
					if (c > 0) req.headers.computeIfAbsent(h.substring(0, c).trim(), k -> new ArrayList<>())
							.add(h.substring(c + 1).trim());
				}
				if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
					req.body = new ChunkedInput(in);
				} else {
					String length = req.header("Content-Length");
					req.body = new LimitedInput(in, length == null ? 0 : Long.parseLong(length));
				}
				if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				Response res;
				try {
					res = handle(req);
				} catch (IllegalArgumentException e) {
					res = new Response().status(400).body("text/plain", String.valueOf(e.getMessage()));
				} catch (SocketException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
					res = new Response().status(500).body("text/plain", e.toString());
				}
				served.add(req.method + " " + req.path);
				if (verbose) System.err.println(req.method + " " + req.path + " -> " + res.status);
				req.body.transferTo(OutputStream.nullOutputStream());
				boolean close = "close".equalsIgnoreCase(req.header("Connection")) || parts[2].equals("HTTP/1.0");
				write(res, req.method.equals("HEAD"), close, out);
				if (close) return;
			}
		} catch (IOException e) {
			// client went away or stayed idle
		}
	}

	private static void write(Response res, boolean head, boolean close, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status))
				.append("\r\n");
		boolean bodyless = res.status == 204 || res.status == 304;
		long length = res.stream != null ? res.streamLength : res.body.length;
		if (!bodyless) sb.append("Content-Length: ").append(length).append("\r\n");
		if (close) sb.append("Connection: close\r\n");
		for (String[] h : res.headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (!head && !bodyless) {
			if (res.stream != null) {
				try (InputStream s = res.stream) {
					byte[] buf = new byte[65536];
					for (long left = length; left > 0;) {
						int n = s.read(buf, 0, (int) Math.min(buf.length, left));
						if (n < 0) throw new EOFException();
						out.write(buf, 0, n);
						left -= n;
					}
				}
			} else {
				out.write(res.body);
			}
		} else if (res.stream != null) {
			res.stream.close();
		}
		out.flush();
	}

	static String reason(int status) {
		return switch (status) {
		case 200 -> "OK";
		case 201 -> "Created";
		case 204 -> "No Content";
		case 206 -> "Partial Content";
		case 207 -> "Multi-Status";
		case 304 -> "Not Modified";
		case 400 -> "Bad Request";
		case 401 -> "Unauthorized";
		case 407 -> "Proxy Authentication Required";
		case 403 -> "Forbidden";
		case 404 -> "Not Found";
		case 405 -> "Method Not Allowed";
		case 409 -> "Conflict";
		case 412 -> "Precondition Failed";
		case 415 -> "Unsupported Media Type";
		case 416 -> "Range Not Satisfiable";
		case 423 -> "Locked";
		case 501 -> "Not Implemented";
		case 502 -> "Bad Gateway";
		default -> status < 400 ? "OK" : "Error";
		};
	}

	/** Reads one CRLF- or LF-ended line; at the start of a request, end of stream gives null. */
	private static String readLine(InputStream in, boolean first) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				if (first && sb.length() == 0) return null;
				throw new EOFException();
			}
			if (sb.length() > 65536) throw new IOException("line too long");
			sb.append((char) c);
		}
		int end = sb.length();
		if (end > 0 && sb.charAt(end - 1) == '\r') sb.setLength(end - 1);
		return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/** A request body of known length; closing it does not close the connection. */
	private static final class LimitedInput extends FilterInputStream {
		private long left;

		LimitedInput(InputStream in, long length) {
			super(in);
			left = length;
		}

		@Override
		public int read() throws IOException {
			if (left <= 0) return -1;
			int c = in.read();
			if (c < 0) throw new EOFException();
			left--;
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) throw new EOFException();
			left -= n;
			return n;
		}

		@Override
		public void close() {
		}
	}

	/** A chunked request body. */
	private static final class ChunkedInput extends FilterInputStream {
		private long left;
		private boolean done;

		ChunkedInput(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (done) return -1;
			if (left == 0) {
				String size = readLine(in, false);
				left = Long.parseLong(size.split(";")[0].trim(), 16);
				if (left == 0) {
					while (!readLine(in, false).isEmpty()) {
						// trailers
					}
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) throw new EOFException();
			left -= n;
			if (left == 0) readLine(in, false);
			return n;
		}

		@Override
		public void close() {
		}
	}

	// ---------------------------------------------------------------- forward proxy

	/**
	 * One proxy connection: requests without the right Proxy-Authorization get 407 on the same connection; the first
	 * right one opens a connection to its target, sends it on there without Proxy-Authorization (or answers 200 to
	 * CONNECT), and from then on the bytes pass through both ways until either side closes.
	 */
	private void proxy(Socket socket) {
		try (socket) {
			socket.setSoTimeout(30_000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				String line = readLine(in, true);
				if (line == null) return;
				String[] parts = line.split(" ");
				StringBuilder head = new StringBuilder(line).append("\r\n");
				String authorization = null;
				long length = 0;
				for (String h = readLine(in, false); !h.isEmpty(); h = readLine(in, false)) {
					String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim();
					String value = h.substring(h.indexOf(':') + 1).trim();
					if (name.equalsIgnoreCase("Proxy-Authorization")) authorization = value;
					else head.append(h).append("\r\n");
					if (name.equalsIgnoreCase("Content-Length")) length = Long.parseLong(value);
				}
				URI target = URI.create(parts[0].equals("CONNECT") ? "//" + parts[1] : parts[1]);
				Response refusal = !proxyAuthorization.equals(authorization)
						? new Response().status(407).header("Proxy-Authenticate", "Basic realm=\"stand-in proxy\"")
						: !"127.0.0.1".equals(target.getHost()) && !"localhost".equals(target.getHost())
								? new Response().status(403) : null;
				if (verbose) System.err.println("proxy " + line + (refusal == null ? "" : " -> " + refusal.status));
				if (refusal != null) {
					new LimitedInput(in, length).transferTo(OutputStream.nullOutputStream());
					write(refusal.body("text/plain", "proxy: " + reason(refusal.status)), false, false, out);
					continue;
				}
				try (Socket onward = new Socket(target.getHost(), target.getPort() < 0 ? 80 : target.getPort())) {
					if (parts[0].equals("CONNECT")) {
						out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					} else {
						onward.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
					}
					workers.execute(() -> {
						try (socket) {
							onward.getInputStream().transferTo(out);
						} catch (IOException e) {
							// either side closed
						}
					});
					in.transferTo(onward.getOutputStream());
				}
				return;
			}
		} catch (IOException e) {
			// client went away or stayed idle
		}
	}

	// ---------------------------------------------------------------- authentication and dispatch

	private Response handle(Request req) throws Exception {
		String path = Dav.decode(req.path);
		if (path.startsWith(SIGN_ON_PATH)) return signOn(req, path);
		Response res = new Response();
		Session session = sessionOf(req);
		if (session == null) {
			String user = basicUser(req);
			if (user == null) {
				return res.status(401).header("WWW-Authenticate", "Basic realm=\"stand-in\"")
						.body("text/plain", "authentication required");
			}
			session = newSession(user);
			res.header("Set-Cookie", "JSESSIONID=" + session.id + "; Path=" + cookiePath(path) + "; HttpOnly");
		}
		String inContext = path.equals(contextPath) ? "/"
				: contextPath.isEmpty() || path.startsWith(contextPath + "/") ? path.substring(contextPath.length())
						: null;
		String rest = inContext != null ? inContext : path;
		String operation = rest.startsWith("/system/operation/") && req.method.equals("PROPPATCH")
				? rest.substring("/system/operation/".length()) : null;
		User user = users.get(session.user);
		boolean systemOperator = user == null;
		if (user != null && user.expired) {
			res.header("X-NG-Login-Failed-Reason", "Password Expired(Update OK)");
			boolean allowed = req.method.equals("OPTIONS") && req.has("Password-Update")
					|| "passwordupdate".equals(operation);
			if (!allowed) return res.status(403).body("text/plain", "password expired");
		}
		if (systemOperator && !req.method.equals("OPTIONS") && !"deviceremotewipe".equals(operation)) {
			return res.status(403).body("text/plain", "system operation only");
		}
		if (req.method.equals("OPTIONS")) return options(req, res, systemOperator);
		if (operation != null) return systemOperation(req, res, operation, session, user);
		if (inContext == null) return res.status(404).body("text/plain", "outside " + contextPath);
		return dav.handle(req, res, inContext, session.user);
	}

	private String cookiePath(String path) {
		return !contextPath.isEmpty() && (path.equals(contextPath) || path.startsWith(contextPath + "/"))
				? contextPath : "/";
	}

	private Session sessionOf(Request req) {
		List<String> cookies = req.headers.getOrDefault("Cookie", List.of());
		long now = System.currentTimeMillis();
		for (String header : cookies) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (!c.startsWith("JSESSIONID=")) continue;
				Session s = sessions.get(c.substring("JSESSIONID=".length()));
				if (s == null) continue;
				if (s.expires < now) {
					sessions.remove(s.id);
					continue;
				}
				s.expires = now + sessionSeconds * 1000L;
				return s;
			}
		}
		return null;
	}

	/** The user of a right Basic Authorization header, or null. */
	private String basicUser(Request req) {
		String auth = req.header("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		if (colon < 0) return null;
		return checkPassword(pair.substring(0, colon), pair.substring(colon + 1)) ? pair.substring(0, colon) : null;
	}

	private boolean checkPassword(String id, String password) {
		if (id.equals(SYSTEM_OPERATOR)) return password.isEmpty();
		User user = users.get(id);
		return user != null && user.password.equals(password);
	}

	private String newId() {
		byte[] id = new byte[16];
		random.nextBytes(id);
		StringBuilder sb = new StringBuilder();
		for (byte b : id) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	private Session newSession(String user) {
		Session s = new Session(newId(), user);
		s.expires = System.currentTimeMillis() + sessionSeconds * 1000L;
		sessions.put(s.id, s);
		return s;
	}

	private String deviceConfig(Request req, boolean systemOperator) {
		String device = req.header("X-NG-Device-ID");
		boolean wipe = !systemOperator && device != null && wipeDevices.contains(device);
		return "a=" + sessionSeconds + (wipe ? ",w" : "");
	}

	/** Login, auto-login poll and permission probe all are OPTIONS on the domain root. */
	private Response options(Request req, Response res, boolean systemOperator) {
		String host = req.header("Host");
		return res.header("DAV", "1,2")
				.header("Allow", "OPTIONS, GET, HEAD, PUT, DELETE, MKCOL, COPY, MOVE, PROPFIND, PROPPATCH, LOCK, "
						+ "UNLOCK, ACL")
				.header("X-NG-Proself-Version", VERSION)
				.header("X-NG-Host", host == null ? "127.0.0.1:" + port() : host)
				.header("X-NG-Device-Config", deviceConfig(req, systemOperator))
				.header("X-NG-Publicweb-Enable", "1")
				.header("X-NG-Readonly-Enable", "1")
				// w: web publication, u: delivery (upload) folders; m: mail after download, xu: mail authentication,
				// xa: its address list, for each. The mail settings are kept, though no mail is sent.
				.header("X-NG-Sendmail-Enable", "1")
				.header("X-NG-Proself-Enable", "w,u,wm,um,wxu,uxu,wxa,uxa");
	}

	/** PROPPATCH <context>/system/operation/passwordupdate or .../deviceremotewipe. */
	private Response systemOperation(Request req, Response res, String operation, Session session, User user)
			throws Exception {
		Map<String, String> values = Dav.setValues(req.body.readAllBytes());
		switch (operation) {
		case "passwordupdate" -> {
			if (user == null) return res.status(403);
			String old = values.get("oldpassword");
			String neu = values.get("newpassword");
			String code = !user.password.equals(old) ? "1"
					: neu == null || neu.isEmpty() ? "6" : neu.equals(old) ? "101" : null;
			if (code != null) return res.status(403).header("X-NG-PasswordUpdate-Failed-Reason-Code", code);
			user.password = neu;
			user.expired = false;
		}
		case "deviceremotewipe" -> {
			String device = values.get("device_id");
			if (device == null) return res.status(400);
			wipeDevices.remove(device);
			if (verbose) System.err.println("device " + device + " of " + values.get("device_user") + " wiped");
		}
		default -> {
			return res.status(404);
		}
		}
		return dav.propstat(res, Dav.encode(req.path.isEmpty() ? "/" : Dav.decode(req.path)), values.keySet());
	}

	// ---------------------------------------------------------------- single sign-on stand-in

	/**
	 * A plain stand-in for the sign-on service. GET .../login.go?...&sso=true... shows a sign-in form (the identity
	 * provider's step); its POST checks the password and answers the page whose first form holds SAMLResponse and
	 * posts to login.go?ad=init&sso=true, the URL the app intercepts. The app then posts SAMLResponse itself and
	 * gets XML with ssotoken (a session id, used as the JSESSIONID cookie) and ssoid (the user). The GET starts a
	 * sign-on under a JSESSIONID cookie of Path /kfs, which the app reads from the WebView and must send with the
	 * SAMLResponse.
	 */
	private Response signOn(Request req, String path) throws IOException {
		Response res = new Response();
		Map<String, String> form = new HashMap<>();
		if (req.method.equals("POST")) {
			for (String pair : new String(req.body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String action = SIGN_ON_PATH + "login.go?ad=init&sso=true";
		if (req.method.equals("GET")) {
			String started = newId();
			signOns.add(started);
			return res.header("Set-Cookie", "JSESSIONID=" + started + "; Path=/kfs; HttpOnly")
					.body("text/html; charset=utf-8", signInPage(""));
		}
		if (!req.method.equals("POST")) return res.status(405);
		if (path.endsWith("/idp")) {
			String user = form.getOrDefault("user", "");
			if (user.equals(SYSTEM_OPERATOR) || !checkPassword(user, form.getOrDefault("password", ""))) {
				return res.status(401).body("text/html; charset=utf-8", signInPage("Wrong user or password."));
			}
			String id = newId();
			assertions.put(id, user);
			String saml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + id + "\">"
					+ "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Subject>"
					+ "<saml:NameID>" + Dav.escape(user) + "</saml:NameID></saml:Subject></saml:Assertion>"
					+ "</samlp:Response>";
			String value = Base64.getEncoder().encodeToString(saml.getBytes(StandardCharsets.UTF_8));
			return res.body("text/html; charset=utf-8", "<html><body onload=\"document.forms[0].submit()\">"
					+ "<form method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"SAMLResponse\" "
					+ "value=\"" + value + "\"/><noscript><input type=\"submit\" value=\"Continue\"/></noscript>"
					+ "</form></body></html>");
		}
		if (!finishSignOn(req)) return res.status(401).body("text/plain", "no sign-on started");
		String saml = new String(Base64.getMimeDecoder().decode(form.getOrDefault("SAMLResponse", "")),
				StandardCharsets.UTF_8);
		Matcher id = SAML_ID.matcher(saml);
		Matcher name = SAML_NAME.matcher(saml);
		String user = id.find() && name.find() ? assertions.remove(id.group(1)) : null;
		if (user == null || !user.equals(Dav.unescape(name.group(1)))) {
			return res.status(401).body("text/plain", "no valid SAMLResponse");
		}
		Session session = newSession(user);
		return res.header("X-NG-Device-Config", deviceConfig(req, false))
				.body("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><sso><ssotoken>"
						+ session.id + "</ssotoken><ssoid>" + Dav.escape(user) + "</ssoid></sso>");
	}

	/** Whether the request carries the cookie of a started sign-on; that sign-on is then over. */
	private boolean finishSignOn(Request req) {
		for (String header : req.headers.getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith("JSESSIONID=") && signOns.remove(c.substring("JSESSIONID=".length()))) return true;
			}
		}
		return false;
	}

	private static String signInPage(String message) {
		return "<html><body><p>Stand-in sign-on</p><p>" + message + "</p>"
				+ "<form method=\"post\" action=\"" + SIGN_ON_PATH + "idp\">"
				+ "User <input name=\"user\"/> Password <input name=\"password\" type=\"password\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
	}
}

/*
 * Logs in through RepositoryUtil.getRepository against a StandInServer on a free local port. One
 * test goes through an authenticating proxy that the same server runs; the other uses https with a
 * client key. Settings reach the login as an AbstPropertyMap of hiqzen.* keys built by settings,
 * and both tests send the same request headers. Each test creates its own server, and stopServer
 * stops it afterward.
 */
package jp.co.velvenia.proself.synctool.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;

import jp.co.velvenia.proself.synctool.util.AbstPropertyMap;
import jp.co.velvenia.proself.synctool.util.RepositoryUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.StandInServer;

/**
 * Login through a proxy, and over https with a client certificate, against the stand-in on 127.0.0.1: the settings
 * are those RepositoryPreferences.getPropertyMap makes, the key stores those RepositoryLogin passes from API 14 on
 * (CertificateUtils from the key chain: the key under its alias with an empty password, its chain as trusted
 * certificates).
 */
public class ProxyAndClientCertificateTest {

	/**
	 * The account the server is set up with; every login sends this pair.
	 */
	private static final String USER = "alice";
	private static final String PASSWORD = "secret";
	/**
	 * Opens the client.p12 file in the keys folder that the server's https setup was given.
	 */
	private static final String P12_PASSWORD = "p12pass";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Assigned in each test; stopServer relies on a test having assigned it.
	 */
	private StandInServer server;

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The stored URL protocol://127.0.0.1:port/dav, and with proxyPort a proxy 127.0.0.1:proxyPort as user "pu". */
	private static AbstPropertyMap settings(String protocol, int port, int proxyPort, String proxyPassword) {
		// Anonymous map, so the login reads the settings as it would read stored ones.
		return new AbstPropertyMap() {
			@Override
			public HashMap<String, String> getPropertyMap() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("hiqzen.server.protocol", protocol);
				map.put("hiqzen.server.host", "127.0.0.1");
				map.put("hiqzen.server.port", Integer.toString(port));
				map.put("hiqzen.server.domain", "/dav");
				// A proxy port of zero or less leaves out every proxy key.
				if (proxyPort > 0) {
					map.put("hiqzen.client.proxy.host", "127.0.0.1");
					map.put("hiqzen.client.proxy.port", Integer.toString(proxyPort));
					map.put("hiqzen.client.proxy.user", "pu");
					map.put("hiqzen.client.proxy.password", proxyPassword);
				}
				return map;
			}
		};
	}

	/**
	 * Headers sent with each login: a User-Agent and a device id.
	 */
	private static HashMap headers() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", "KFS-Client-for-Android/test");
		headers.put("X-NG-Device-ID", "test-device");
		return headers;
	}

	@Test
	public void loginThroughTheProxyNeedsTheProxyCredentials() throws Exception {
		server = new StandInServer(folder.newFolder("data").toPath(), "/dav", 600).user(USER, PASSWORD);
		// Port 0 lets the server choose a free port, which start returns.
		int port = server.start(0);
		// The proxy expects user pu with password pp; settings always uses pu as the user, so only
		// the password differs between the two logins.
		int proxyPort = server.startProxy(0, "pu:pp");
		assertTrue(RepositoryUtil.getRepository(USER, PASSWORD, settings("http", port, proxyPort, "pp"), "/", null,
				null, headers()).isLogin());
		try {
			RepositoryUtil.getRepository(USER, PASSWORD, settings("http", port, proxyPort, "wrong"), "/", null, null,
					headers());
			fail("logged in past the proxy with a wrong proxy password");
		} catch (FailedProselfLoginException e) {
			// 407 is what makes the app ask for the proxy credentials (AbstTaskFragmentHandler)
			assertEquals(407, e.getResponseCode());
		}
	}

	@Test
	public void httpsLoginWithTheClientCertificate() throws Exception {
		Path keys = folder.newFolder("keys").toPath();
		server = new StandInServer(folder.newFolder("data").toPath(), "/dav", 600).user(USER, PASSWORD)
				.https(keys, P12_PASSWORD);
		int port = server.start(0);
		// Uses Java's KeyStore.getInstance(File, char[]), which detects the type and loads the
		// file with its password.
		KeyStore p12 = KeyStore.getInstance(keys.resolve("client.p12").toFile(), P12_PASSWORD.toCharArray());
		Certificate[] chain = p12.getCertificateChain("client");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// load(null, null) makes an empty store, which is required before entries are added.
		keyStore.load(null, null);
		// Stores the key under the same alias with an empty password, next to its chain.
		keyStore.setKeyEntry("client", p12.getKey("client", P12_PASSWORD.toCharArray()), new char[0], chain);
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		// Every certificate of the chain is trusted, under the aliases cert0, cert1 and so on.
		for (int i = 0; i < chain.length; i++) {
			trustStore.setCertificateEntry("cert" + i, chain[i]);
		}
		// Proxy port 0 means no proxy keys; the two stores fill the key-store and trust-store
		// parameters.
		assertTrue(RepositoryUtil.getRepository(USER, PASSWORD, settings("https", port, 0, null), "/", keyStore,
				trustStore, headers()).isLogin());
	}
}

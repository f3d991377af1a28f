/*
 * Builds an SSLSocketFactory that presents a client certificate during the TLS handshake. create()
 * wraps the key store in a KeyManagerFactory and the trust store in a TrustManagerFactory, both
 * using the platform's default algorithms, and initializes a TLS SSLContext from the two. The
 * private constructor forces every instance through create(). The context is kept so callers can
 * give the same setup to APIs that take an SSLContext.
 */
package jp.co.velvenia.proself.synctool.util;

import com.belladati.httpclientandroidlib.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory for client certificate authentication: the client key comes from keyStore
 * and the trusted certificates from trustStore.
 */
public class ClientAuthenticationSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslcontext;

	private ClientAuthenticationSSLSocketFactory(SSLContext sslcontext) {
		super(sslcontext);
		this.sslcontext = sslcontext;
	}

	/**
	 * No password is given with the stores, so the keys in keyStore must be readable with an empty
	 * password.
	 */
	public static ClientAuthenticationSSLSocketFactory create(KeyStore keyStore, KeyStore trustStore)
			throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, new char[0]);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null trustStore makes TrustManagerFactory fall back to the platform's default trust
		// store.
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom leaves the random source to the provider's default.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return new ClientAuthenticationSSLSocketFactory(context);
	}

	public SSLContext getSslcontext() {
		return sslcontext;
	}
}

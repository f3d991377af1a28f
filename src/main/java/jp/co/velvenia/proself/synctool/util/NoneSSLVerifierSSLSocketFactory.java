/*
 * Builds an SSLSocketFactory whose TLS context holds one X509TrustManager with empty checks and
 * passes ALLOW_ALL_HOSTNAME_VERIFIER to the base class. As a result, neither the certificate chain
 * nor the host name stops a handshake. create() is the only way to get an instance, and
 * getSslcontext hands out that same context.
 */
package jp.co.velvenia.proself.synctool.util;

import com.belladati.httpclientandroidlib.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that accepts any server certificate and any host name. It can be registered
 * as an "https" Scheme, and its context can be given to HttpClientBuilder.setSslcontext.
 */
public class NoneSSLVerifierSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslcontext;

	private NoneSSLVerifierSSLSocketFactory(SSLContext sslcontext) {
		super(sslcontext, ALLOW_ALL_HOSTNAME_VERIFIER);
		this.sslcontext = sslcontext;
	}

	/**
	 * Builds a TLS context whose trust manager checks nothing.
	 */
	public static NoneSSLVerifierSSLSocketFactory create() throws NoSuchAlgorithmException, KeyManagementException {
		TrustManager trustAll = new X509TrustManager() {
			// Both check methods return without throwing, which is how a trust manager accepts a
			// chain.
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// A null key-manager array and a null SecureRandom leave those two to the provider's
		// defaults.
		context.init(null, new TrustManager[] { trustAll }, null);
		return new NoneSSLVerifierSSLSocketFactory(context);
	}

	public SSLContext getSslcontext() {
		return sslcontext;
	}
}

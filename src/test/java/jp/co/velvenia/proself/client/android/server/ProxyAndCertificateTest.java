package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.KeyChain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.CertificateUtils;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.synctool.util.RepositoryUtil;
import standin.server.StandInServer;

/** Job: log in through a proxy that asks for credentials, and over https with a client certificate. */
public class ProxyAndCertificateTest extends ServerPaneTestSupport {

    private static final String P12_PASSWORD = "p12pass";

    /** Stores a server as RepositoryPreferenceFragment saves one, with a proxy and a certificate name. */
    private void addServer(String url, int proxyPort, String proxyPassword, String certificate) {
        AppPreferences.setRepositoryCount(context, 1);
        RepositoryPreferences.save(context, 0, "Office", url, false, true, USER, PASSWORD,
                proxyPort > 0, "127.0.0.1", Integer.toString(proxyPort), false, proxyPort > 0, "proxyuser", proxyPassword,
                certificate, "");
    }

    @Test
    public void proxyRefusingStoredCredentialsAsksAndTheRightOnesList() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        addServer(url, server.startProxy(0, "proxyuser:proxysecret"), "stale", null);
        activity = startApp();
        tapServer();
        logIn(awaitDialog(context.getString(R.string.input_proxy_authorization_info)), "proxyuser", "proxysecret");
        waitUntil("the top folder through the proxy", () -> lists("notes.txt"));
    }

    /**
     * The device's key chain holding the key the person installed from client.p12: from API 14 the app takes
     * its client certificate from there by the alias it stores as the certificate name.
     */
    @Implements(KeyChain.class)
    public static class InstalledKeyChain {
        static KeyStore installed;

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
            return (PrivateKey) installed.getKey(alias, P12_PASSWORD.toCharArray());
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
            Certificate[] chain = installed.getCertificateChain(alias);
            return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        }
    }

    /** Replaces the http stand-in by one on https that asks for a client certificate; returns client.p12. */
    private Path serveHttps() throws Exception {
        server.stop();
        Path keys = folder.newFolder("keys").toPath();
        server = new StandInServer(data, "/dav", 600).user(USER, PASSWORD).https(keys, P12_PASSWORD);
        url = "https://127.0.0.1:" + server.start(0) + "/dav";
        return keys.resolve("client.p12");
    }

    @Test
    @Config(shadows = InstalledKeyChain.class)
    public void httpsServerAskingForClientCertificateListsWithTheKeyChainCertificate() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        InstalledKeyChain.installed = KeyStore.getInstance(serveHttps().toFile(), P12_PASSWORD.toCharArray());
        addServer(url, 0, "", "client");
        activity = startApp();
        tapServer();
        waitUntil("the top folder over https", () -> lists("notes.txt"));
    }

    /** Below API 14 the app reads the key from the .p12 file itself: those key stores log in too. */
    @Test
    public void keyStoresMadeFromTheP12FileLogIn() throws Exception {
        String p12 = serveHttps().toString();
        addServer(url, 0, "", p12);
        assertTrue(RepositoryUtil.getRepository(USER, PASSWORD, RepositoryPreferences.getPropertyMap(context, 0, "", ""),
                "/", CertificateUtils.getKeyStore(p12, P12_PASSWORD), CertificateUtils.getTrustStore(p12, P12_PASSWORD),
                RepositoryLogin.createHeaders()).isLogin());
    }
}

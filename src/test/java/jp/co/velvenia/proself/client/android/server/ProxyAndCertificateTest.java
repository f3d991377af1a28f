/*
 * Tests logging in through a proxy that asks for its own credentials, and over https with a client
 * certificate. The private addServer writes the settings with RepositoryPreferences.save and can
 * name a proxy port and a certificate. serveHttps swaps the plain server for an https one and
 * returns the client .p12 it wrote. InstalledKeyChain answers KeyChain calls from a keystore
 * loaded from that file. The last test lowers SDK_INT so the log-in reads the .p12 itself with the
 * stored password.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryPreferenceFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import standin.server.StandInServer;

/** Log in through a proxy that asks for credentials, and over https with a client certificate. */
public class ProxyAndCertificateTest extends ServerPaneTestSupport {

    /**
     * This one password opens both client.p12 and the key inside it.
     */
    private static final String P12_PASSWORD = "p12pass";

    /** Stores a server as RepositoryPreferenceFragment saves one, with a proxy and a certificate name. */
    private void addServer(String url, int proxyPort, String proxyPassword, String certificate) {
        // Exactly one stored server, at index 0, which tapServer and getPrefs(context, 0) refer
        // to.
        AppPreferences.setRepositoryCount(context, 1);
        RepositoryPreferences.save(context, 0, "Office", url, false, true, USER, PASSWORD,
                proxyPort > 0, "127.0.0.1", Integer.toString(proxyPort), false, proxyPort > 0, "proxyuser", proxyPassword,
                certificate, "");
    }

    @Test
    public void proxyRefusingStoredCredentialsAsksAndTheRightOnesList() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        // startProxy returns the port to store, and the stored proxy password "stale" is refused,
        // so the app asks for the proxy login.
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
            // The key is read with the same password as the keystore.
            return (PrivateKey) installed.getKey(alias, P12_PASSWORD.toCharArray());
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
            Certificate[] chain = installed.getCertificateChain(alias);
            // The chain is copied into an X509Certificate array, and an unknown alias yields null,
            // which is passed on as null.
            return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        }
    }

    /** Replaces the http stand-in by one on https that asks for a client certificate; returns client.p12. */
    private Path serveHttps() throws Exception {
        server.stop();
        Path keys = folder.newFolder("keys").toPath();
        // The new server shares the same data folder and has USER registered again.
        server = new StandInServer(data, "/dav", 600).user(USER, PASSWORD).https(keys, P12_PASSWORD);
        // url is reassigned so that addServer and the log-in both target the https address.
        url = "https://127.0.0.1:" + server.start(0) + "/dav";
        return keys.resolve("client.p12");
    }

    @Test
    @Config(shadows = InstalledKeyChain.class)
    public void httpsServerAskingForClientCertificateListsWithTheKeyChainCertificate() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        // The keystore is loaded from the returned client.p12.
        InstalledKeyChain.installed = KeyStore.getInstance(serveHttps().toFile(), P12_PASSWORD.toCharArray());
        // The certificate name "client" is the alias that InstalledKeyChain looks up.
        addServer(url, 0, "", "client");
        activity = startApp();
        tapServer();
        waitUntil("the top folder over https", () -> lists("notes.txt"));
    }

    /** The app goes to the background while a server's settings are open and comes back: saving keeps the certificate. */
    @Test
    public void settingsSavedAfterTheAppWasInTheBackgroundKeepTheCertificate() {
        addServer(url, 0, "", "client");
        ActivityController<ScrollActivity> app = launch();
        drawer(DrawerMenuType.SERVER_EDIT);
        tap(serverPane(), 0);
        // This runs the activity through the background and back: pause, stop, save state,
        // restart, resume.
        app.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        idle();
        saveForm();
        assertEquals("client", RepositoryPreferences.getPrefs(context, 0).getString("certificate_name", null));
    }

    /**
     * The .p12 file as the file picker hands it back to the settings form, then its password: a wrong one shows the
     * import failure and asks again, the right one is kept. The form starts that picker, and the log-in reads the
     * file with the stored password, below API 14 only, so the log-in runs with the device's version at 13.
     */
    @Test
    public void certificateFromP12FileNeedsItsPasswordAndLogsIn() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        String p12 = serveHttps().toString();
        activity = startApp();
        drawer(DrawerMenuType.SERVER_NEW);
        fillForm("Secure", url);
        RepositoryPreferenceFragment settings =
                (RepositoryPreferenceFragment) activity.findFragmentById(R.id.server_preference_fragment_container);
        // onActivityResult is called directly with a file Uri, as the picker would return it.
        settings.onActivityResult(AppConstants.REQUEST_GET_CERTIFICATE, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + p12)));
        String askPassword = context.getString(R.string.input_password_of_certificate);
        AlertDialog ask = awaitDialog(askPassword);
        ((TextView) ask.findViewById(R.id.password)).setText("wrong");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // ok presses OK on the import-failure dialog, after which the password prompt comes back.
        ok(context.getString(R.string.import_failure));
        ask = awaitDialog(askPassword);
        ((TextView) ask.findViewById(R.id.password)).setText(P12_PASSWORD);
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ok(context.getString(R.string.import_succeed));
        saveForm();
        // For a file picked this way, the stored certificate name is the file's path.
        assertEquals(p12, RepositoryPreferences.getPrefs(context, 0).getString("certificate_name", null));
        // At version 13 the app reads the .p12 file; finally restores the version even when the
        // wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            tapServer();
            waitUntil("the top folder over https", () -> lists("notes.txt"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}

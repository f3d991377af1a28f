/*
 * Exercises single sign-on from the server list and from the share target. Both paths end in
 * signInAsHost. It takes the address the activity last loaded into its WebView and fetches it and
 * posts the credentials over HTTP through load. It then pulls the form action and SAMLResponse out
 * of the answer with FORM, and drives the registered WebViewClient and the Bridge interface. load
 * reads and stores cookies through the same CookieManager instance, so cookies set while signing
 * in go with later requests.
 */
package jp.co.velvenia.proself.client.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.SingleSignOnActivity;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.SelectSingleSignOnFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectResourceListFragment;

/**
 * Single sign-on: a server set for single sign-on opens SingleSignOnActivity, whose WebView shows the
 * sign-on service; the SAMLResponse it ends with is read through the activity's JavaScript interface and posted
 * for a token, with which the app logs in and lists the top folder. The WebView runs no page under Robolectric,
 * so the test plays the host's part: it loads what the activity asked it to load, keeps the cookies, signs in on
 * the stand-in's page and calls the WebViewClient and JavaScript interface that the activity registered.
 */
public class SingleSignOnTest extends AppTestSupport {

    /**
     * Group 1 is the form's action and group 2 the SAMLResponse value. The action must come before
     * the field, and both must be on one line, since . does not match line breaks. For
     * action="/acs" followed by name="SAMLResponse" value="abc", the groups are /acs and abc.
     */
    private static final Pattern FORM = Pattern.compile("action=\"([^\"]+)\".*name=\"SAMLResponse\" value=\"([^\"]+)\"");

    @Test
    public void signOnLogsInAndListsTheTopFolder() throws Exception {
        Files.createDirectory(data.resolve("Reports"));
        ActivityController<ScrollActivity> app = signedOn();
        waitUntil("the top folder", () -> screen(app.get()).contains("Reports"));
    }

    @Test
    public void sessionTheServerEndsLogsOutToTheServerList() throws Exception {
        ActivityController<ScrollActivity> app = signedOn();
        // The pane must be the folder view with at least one row, so the session is in use before
        // the server ends it.
        waitUntil("the top folder", () -> serverPane() instanceof RepositoryResourceListFragment
                && ((RepositoryResourceListFragment) serverPane()).getListView().getCount() > 0);
        // Once the server has ended the sessions, the request that the reload sends meets an ended
        // session.
        server.endSessions(USER);
        serverPane().getView().findViewById(R.id.action_reload).performClick();
        // Pressing OK on the timeout message returns the server pane to the server list.
        ok(context.getString(R.string.timeout_logout_message));
        assertTrue(serverPane() instanceof RepositoryListFragment);
        // a server of single sign-on asks for the sign-on again
        assertEquals(SingleSignOnActivity.class.getName(),
                shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareTargetSignsOnAndListsTheTopFolder() throws Exception {
        Files.createDirectory(data.resolve("Reports"));
        // Stored before launch, so the share screen finds the server.
        addSignOnServer();
        launch();
        UploadSelectResourceListFragment folders = openFolders(share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "minutes")));
        // In the share flow the sign-on is a dialog fragment, not an activity, so its WebView is
        // reached through getDialog().
        waitUntil("the sign-on", () -> folders.findFragmentByTag("select_sso_container_tag") != null);
        SelectSingleSignOnFragment signOn =
                (SelectSingleSignOnFragment) folders.findFragmentByTag("select_sso_container_tag");
        signInAsHost(signOn.getDialog().findViewById(R.id.select_sso_view), USER, PASSWORD);
        waitUntil("the top folder", () -> row(folders.getListView(), "Reports") >= 0);
    }

    /** Taps the sign-on server, signs on in the screen that opens and comes back to the app with its result. */
    private ActivityController<ScrollActivity> signedOn() throws Exception {
        addSignOnServer();
        ActivityController<ScrollActivity> app = launch();
        tapServer();
        // Tapping the server starts SingleSignOnActivity; its controller is obtained from app so
        // its WebView can be driven.
        ActivityController<SingleSignOnActivity> signOn = open(app, SingleSignOnActivity.class);
        signInAsHost(signOn.get().findViewById(R.id.sso_view), USER, PASSWORD);
        // signInAsHost ends with idle(), by which time the activity has finished itself; returnTo
        // then brings the app back with its result.
        assertTrue(signOn.get().isFinishing());
        returnTo(app, signOn);
        return app;
    }

    /** Stores a server set for single sign-on, with no user or password, as RepositoryPreferenceFragment saves it. */
    private void addSignOnServer() {
        // The count is the next free slot: with no servers, index is 0, the count becomes 1, and
        // the server is saved at 0.
        int index = AppPreferences.getRepositoryCount(context);
        AppPreferences.setRepositoryCount(context, index + 1);
        // Empty strings fill the user and password, since the sign-on takes their place.
        RepositoryPreferences.save(context, index, "Office", url, true, false, "", "",
                false, "", "", false, false, "", "", "", "");
    }

    /** What the WebView does with the sign-on page: load it, sign in on it, and submit the SAMLResponse form. */
    private static void signInAsHost(WebView view, String user, String password) throws Exception {
        ShadowWebView host = shadowOf(view);
        String page = host.getLastLoadedUrl();
        String origin = page.substring(0, page.indexOf('/', page.indexOf("//") + 2));
        // The page is fetched only for the cookies it sets; its body is discarded.
        load(page, null);
        // The credentials are posted to /kfs/login/idp on the same origin, URL-encoded in UTF-8 so
        // that a space or & in them cannot break the form body.
        String answer = load(origin + "/kfs/login/idp", "user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        Matcher form = FORM.matcher(answer);
        // If no form matches, the answer becomes the failure message, so a refused sign-in shows
        // what came back.
        assertTrue(answer, form.find());
        // the page submits its form at once; the activity's client takes that request over and asks for the value
        host.getWebViewClient().shouldInterceptRequest(view, origin + form.group(1));
        // Intercepting the form post makes the activity load this script, which hands the field to
        // Bridge; the assert pins the exact text.
        assertEquals("javascript:window.Bridge.viewSource(document.forms[0].SAMLResponse.value);",
                host.getLastLoadedUrl());
        // The bridge's class is not known here, so viewSource is looked up and called by
        // reflection with the SAMLResponse, as the page's script would call it.
        Object bridge = host.getJavascriptInterface("Bridge");
        Method viewSource = bridge.getClass().getMethod("viewSource", String.class);
        viewSource.invoke(bridge, form.group(2));
        // idle() lets the work started by viewSource run before the caller checks the outcome.
        idle();
    }

    /**
     * Loads an address as the WebView does: with its cookies for the address, keeping the ones the answer sets;
     * a form is posted.
     */
    private static String load(String address, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Cookies stored earlier for this address, such as those from the first page load, go with
        // the request; null means none are stored.
        String cookies = CookieManager.getInstance().getCookie(address);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        if (form != null) {
            // A non-null form switches the request to POST and writes the body before
            // getInputStream reads the answer.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a refused request fails the test instead of
        // returning a page.
        try (InputStream in = connection.getInputStream()) {
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // Header names are compared ignoring case, and the status line's null key never
                // matches; each Set-Cookie value is stored under this address.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    header.getValue().forEach(cookie -> CookieManager.getInstance().setCookie(address, cookie));
                }
            }
            // The body is decoded as UTF-8, whatever charset the answer declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

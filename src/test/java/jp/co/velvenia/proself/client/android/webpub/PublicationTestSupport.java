/*
 * Helpers for publication tests: they find rows of the server pane and open their drawer menus,
 * fill in and submit the publication settings screen, answer its dialogs, and talk to the server
 * directly over HTTP as the test user. properties reads a resource's stored values with PROPFIND
 * and publishOnServer sets them with PROPPATCH, both through send, which fails on any status of
 * 300 or more. The screen helpers need the settings rows shown, so waitForSettings comes before
 * tick, type and publish.
 */
package jp.co.velvenia.proself.client.android.webpub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;

/**
 * The server pane of the started app on alice's top folder, its row menus, the publication settings screen, and
 * what the stand-in keeps of a resource (read with PROPFIND as alice).
 */
public abstract class PublicationTestSupport extends AppTestSupport {

    /** The listed resource of that name, or null. */
    protected RepositoryResource resource(String name) {
        // Null when the server pane is not yet a repository list or lacks the row, so callers can
        // poll it.
        if (!(serverPane() instanceof RepositoryResourceListFragment) || row(serverPane(), name) < 0) return null;
        // The adapter item at the row's position is the resource object itself.
        return (RepositoryResource) serverPane().getListView().getAdapter().getItem(row(serverPane(), name));
    }

    /** Taps the list's reload and waits until the named entry is read again. */
    protected RepositoryResource reload(String name) {
        RepositoryResource before = resource(name);
        // The reload action is found in the view of the first_content pane.
        activity.findFragmentById(R.id.first_content).getView().findViewById(R.id.action_reload).performClick();
        // Compares by identity: the reload counts as done once the adapter holds a new object for
        // this name; if before was null, any listed resource counts.
        waitUntil(name + " reloaded", () -> resource(name) != null && resource(name) != before);
        return resource(name);
    }

    /** Taps the row's menu icon and returns the drawer's entries, once the drawer has slid open. */
    protected List<DrawerMenuType> openMenu(String name) {
        return openDrawer(menuIcon(serverPane(), name));
    }

    /** Opens the row's drawer and taps its entry of that type. */
    protected void menu(String name, DrawerMenuType type) {
        drawer(menuIcon(serverPane(), name), type);
    }

    /** Waits until the settings screen shows its rows, filled from the server's defaults. */
    protected static void waitForSettings(Activity screen) {
        waitUntil("the settings", () -> screen.findViewById(R.id.contents) != null
                && screen.findViewById(R.id.contents).getVisibility() == View.VISIBLE);
    }

    /** Ticks or unticks the check box of a setting row, as a finger does. */
    protected static void tick(Activity screen, int row, boolean checked) {
        // Clicks only when the state differs, so asking for the current state changes nothing;
        // performClick toggles the box as a tap would.
        CheckBox box = screen.findViewById(row).findViewById(R.id.row_value);
        if (box.isChecked() != checked) box.performClick();
    }

    /** Types into the field of a setting row. */
    protected static void type(Activity screen, int row, String text) {
        View field = screen.findViewById(row).findViewById(R.id.row_value);
        // Rows whose field is not row_value use row_value_address.
        if (field == null) field = screen.findViewById(row).findViewById(R.id.row_value_address);
        ((EditText) field).setText(text);
    }

    /** Taps Publish and waits for the dialog that answers it. */
    protected static Dialog publish(Activity screen) {
        // The latest dialog is remembered so an older one is not taken as the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.action_publish).performClick();
        // A dialog other than the remembered one, and showing, is the answer.
        waitUntil("an answer to Publish", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the dialog that says this and taps its positive button. */
    protected static void answer(String says) {
        // Only the latest dialog is checked, and it is cast to AlertDialog to press its positive
        // button.
        waitUntil("a dialog saying " + says, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains(says));
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /** The properties the stand-in answers for a path under the context, local name to text. */
    protected Map<String, String> properties(String path) throws Exception {
        // Depth 0 asks for the resource alone, not its children, and allprop asks for all its
        // properties.
        String body = send("PROPFIND", path, "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>",
                Map.of("Depth", "0"));
        Map<String, String> values = new HashMap<>();
        // Pairs each element's local name, prefix dropped, with its text when no child tags
        // follow, e.g. <P:publicmode>upload</P:publicmode> gives publicmode = upload; container
        // elements don't match, and a name seen twice keeps its last value.
        Matcher m = Pattern.compile("<(?:\\w+:)?(\\w+)(?: [^>]*)?>([^<]*)</").matcher(body);
        while (m.find()) values.put(m.group(1), m.group(2));
        // Self-closing elements are stored with an empty value.
        Matcher empty = Pattern.compile("<(?:\\w+:)?(\\w+)(?: [^>]*)?/>").matcher(body);
        while (empty.find()) values.put(empty.group(1), "");
        return values;
    }

    /** Sends one request to the stand-in as alice and returns the body; the status must be below 300. */
    protected String send(String method, String path, String body, Map<String, String> headers) throws Exception {
        // Every request carries a UTF-8 XML content type and Basic authorization for USER and
        // PASSWORD.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // Extra headers are added after these; header adds rather than replaces, so a repeated
        // name is sent twice.
        headers.forEach(request::header);
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString());
        // Redirects and errors both fail the test, naming method, path and status.
        if (response.statusCode() >= 300) throw new AssertionError(method + " " + path + ": " + response.statusCode());
        return response.body();
    }

    /** Publishes a path on the stand-in directly, as another client of alice would, with the given mode or none. */
    protected void publishOnServer(String path, String publicMode) throws Exception {
        // With a null mode only the comment is set, and no publicmode element is sent.
        String mode = publicMode == null ? "" : "<P:publicmode>" + publicMode + "</P:publicmode>";
        // The body sets the mode, if any, and a comment; the X-NG-SET-PUBLIC header goes along
        // with an empty value.
        send("PROPPATCH", path, "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" "
                + "xmlns:P=\"http://www.velvenia.co.jp/proself/\"><D:set><D:prop>" + mode
                + "<P:publiccomment>set elsewhere</P:publiccomment></D:prop></D:set></D:propertyupdate>",
                Map.of("X-NG-SET-PUBLIC", ""));
    }
}

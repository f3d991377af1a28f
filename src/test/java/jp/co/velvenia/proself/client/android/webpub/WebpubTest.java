/*
 * Drives the web-publication screen end to end under Robolectric. Each test writes files into the
 * server's data folder, opens the server listing, picks a drawer menu entry, fills the settings
 * rows and taps Publish, then checks the dialog text and the properties the server kept for that
 * path. The shared server, activity, context and most helpers come from PublicationTestSupport.
 * This file adds date picking, refusal checks and a way to give a file an expiry. The default time
 * zone is UTC for each test and is restored afterward, so the day counts in pickLastDay and expire
 * agree.
 */
package jp.co.velvenia.proself.client.android.webpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.GetRepositoryResourceDetailActivity;
import jp.co.velvenia.proself.client.android.activity.WebpubActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.server.SelectProcessFragment;

/**
 * Publish a file and a folder on the web and see its address (dialog, list mark, detail), the values the
 * settings refuse, and cancel a publication.
 */
public class WebpubTest extends PublicationTestSupport {

    private final TimeZone zone = TimeZone.getDefault();

    /** Days are counted in whole 24-hour steps, so no summer-time change may fall inside them. */
    @Before
    public void countDaysInUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        // Runs even when the test failed, because @After always runs.
        TimeZone.setDefault(zone);
    }

    @Test
    public void publishFileWithEverySetting() throws Exception {
        Files.writeString(data.resolve("note.txt"), "hello note");
        openServer("note.txt");
        menu("note.txt", DrawerMenuType.WEBPUB);
        // The menu tap launches WebpubActivity, and the test drives that instance from here on.
        WebpubActivity screen = started(activity, WebpubActivity.class).get();
        // No row is touched until the settings screen is ready.
        waitForSettings(screen);
        tick(screen, R.id.count_limit_check_preference, true);
        type(screen, R.id.count_limit_preference, "3");
        // Ten days from today's UTC date; the server keeps the period as the day count, checked
        // below as "10".
        pickLastDay(screen, 10);
        tick(screen, R.id.password_check_preference, true);
        type(screen, R.id.password_preference, "Pass-123");
        // A non-ASCII comment checks that the text reaches the server unchanged.
        type(screen, R.id.comment_preference, "für das Team");
        tick(screen, R.id.send_mail_after_check_preference, true);
        tick(screen, R.id.mail_auth_check_preference, true);
        tick(screen, R.id.send_e_mail_address_limit_check_preference, true);
        type(screen, R.id.address_preference, "bob@example.com");
        // Adds a second address row, which has its own id, address_preference02.
        screen.findViewById(R.id.add_mailaddress_view).performClick();
        type(screen, R.id.address_preference02, "carol@example.com");

        // On success, publish returns the result dialog.
        Dialog answer = publish(screen);

        Map<String, String> kept = properties("/note.txt");
        // The expected address is built from the server's port and the publicaddress value the
        // server assigned, so it cannot be written out in advance.
        assertTrue(texts(answer), texts(answer).contains("Public address: http://127.0.0.1:" + server.port()
                + "/public/" + kept.get("publicaddress")));
        // The download-count limit is stored as deleteafterdownload.
        assertEquals("3", kept.get("deleteafterdownload"));
        assertEquals("10", kept.get("publicexpire"));
        assertEquals("Pass-123", kept.get("password"));
        assertEquals("für das Team", kept.get("publiccomment"));
        // Ticked boxes arrive as "1"; with the address limit ticked, public_mailauth_anonymous is
        // "0".
        assertEquals("1", kept.get("sendmailafterdownload"));
        assertEquals("1", kept.get("public_mailauth"));
        assertEquals("0", kept.get("public_mailauth_anonymous"));
        // Both addresses are joined in row order by a comma with no space.
        assertEquals("bob@example.com,carol@example.com", kept.get("public_mailauth_mailaddress_set"));
    }

    @Test
    public void publishedFolderIsMarkedAndItsAddressOffered() throws Exception {
        Files.createDirectories(data.resolve("share"));
        openServer("share");
        // Read before publishing, so the true reading later shows the change came from this
        // publish.
        assertFalse(resource("share").isWebpub());
        menu("share", DrawerMenuType.WEBPUB);
        WebpubActivity screen = started(activity, WebpubActivity.class).get();
        waitForSettings(screen);
        // OK on the result dialog finishes the publication screen.
        publish(screen).findViewById(R.id.OK_button).performClick();
        assertTrue(screen.isFinishing());
        // Built the same way as in the dialog and reused for the detail screen and the clipboard
        // check.
        String address = "http://127.0.0.1:" + server.port() + "/public/" + properties("/share").get("publicaddress");
        // A folder published with no options still gets publicsubfoldernotvisible set to "1".
        assertEquals("1", properties("/share").get("publicsubfoldernotvisible"));

        // After a fresh reload, the folder entry carries the publication mark.
        assertTrue(reload("share").isWebpub());
        assertFalse("editing is not offered", openMenu("share").contains(DrawerMenuType.WEBPUB));
        pick(DrawerMenuType.DETAIL);
        GetRepositoryResourceDetailActivity detail = started(activity, GetRepositoryResourceDetailActivity.class).get();
        // The detail screen fills in later, so the test polls until the address shows before
        // reading other text.
        waitUntil("the detail", () -> screen(detail).contains(address));
        assertTrue(screen(detail).contains("Published"));
        // Tapping the address row puts a list of actions into the fragment container.
        detail.findViewById(R.id.public_address_row).performClick();
        // Runs pending main-looper work so the fragment is attached before it is looked up.
        idle();
        SelectProcessFragment offer = (SelectProcessFragment) detail.findFragmentById(R.id.fragment_container);
        ListView processes = offer.getListView();
        assertTrue(screen(detail), screen(detail).contains("Open in browser"));
        // Clicks the second entry of the list; the toast and clipboard checks below show that it
        // is the copy action.
        processes.performItemClick(processes.getAdapter().getView(1, null, processes), 1, 1);
        assertEquals("Copied to the clipboard.", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the public address.
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void refusedValuesShowTheirMessagesAndNothingIsSent() throws Exception {
        Files.writeString(data.resolve("note.txt"), "hello note");
        openServer("note.txt");
        menu("note.txt", DrawerMenuType.WEBPUB);
        WebpubActivity screen = started(activity, WebpubActivity.class).get();
        waitForSettings(screen);
        tick(screen, R.id.count_limit_check_preference, true);
        // Zero is below the minimum download count of 1.
        type(screen, R.id.count_limit_preference, "0");
        assertRefused(screen, "Download limit must be at least 1.");
        // Each refused value is corrected before the next one is tried, so only one error is
        // present per tap.
        type(screen, R.id.count_limit_preference, "3");
        tick(screen, R.id.password_check_preference, true);
        // A space inside the password is refused.
        type(screen, R.id.password_preference, "pass word");
        assertRefused(screen, "The password contains a character that cannot be used.");
        type(screen, R.id.password_preference, "Pass-123");
        tick(screen, R.id.mail_auth_check_preference, true);
        tick(screen, R.id.send_e_mail_address_limit_check_preference, true);
        // "bob@example" is refused as an address.
        type(screen, R.id.address_preference, "bob@example");
        assertRefused(screen, "The mail address is not valid.");
        // No publicaddress property means none of the refused taps created a publication.
        assertNull(properties("/note.txt").get("publicaddress"));
    }

    @Test
    public void periodIsBoundByTheFilesExpiry() throws Exception {
        Files.writeString(data.resolve("soon.txt"), "expires in three days");
        Files.writeString(data.resolve("gone.txt"), "expired yesterday");
        // soon.txt expires three days ahead and gone.txt expired one day ago.
        expire("/soon.txt", 3);
        expire("/gone.txt", -1);
        openServer("soon.txt");
        menu("soon.txt", DrawerMenuType.WEBPUB);
        WebpubActivity screen = started(activity, WebpubActivity.class).get();
        waitForSettings(screen);
        // With the file expiring three days ahead, the screen allows at most four days.
        assertRefused(screen, "The period can be at most 4 days."); // the default period is 6 days
        pickLastDay(screen, 4);
        // A period equal to that limit is accepted.
        assertTrue(texts(publish(screen)).contains("Public address"));
        assertEquals("4", properties("/soon.txt").get("publicexpire"));

        // Back closes the publication screen so the list can open the next file's menu.
        screen.onBackPressed();
        menu("gone.txt", DrawerMenuType.WEBPUB);
        WebpubActivity expired = started(activity, WebpubActivity.class).get();
        waitForSettings(expired);
        // A file already past its expiry allows no period at all.
        assertRefused(expired, "The server does not allow a period to be set.");
    }

    @Test
    public void cancelRemovesThePublication() throws Exception {
        Files.writeString(data.resolve("note.txt"), "hello note");
        // Published directly on the server, so the list starts with the mark already set.
        publishOnServer("/note.txt", null);
        openServer("note.txt");
        assertTrue(resource("note.txt").isWebpub());
        menu("note.txt", DrawerMenuType.CANCEL_WEBPUB);
        // Confirms the question, then dismisses the result message; both must appear, in this
        // order.
        answer("Cancel the Web publication?");
        answer("The Web publication was canceled.");
        // resource may give null before the entry is back in the list, so the check guards against
        // it.
        waitUntil("the mark to go", () -> resource("note.txt") != null && !resource("note.txt").isWebpub());
        // Cancelling removes the publication properties, not only the mark in the list.
        assertNull(properties("/note.txt").get("publicaddress"));
        assertNull(properties("/note.txt").get("publiccomment"));
    }

    /** Taps the period's field and picks the day that many days from today in the date picker. */
    private static void pickLastDay(WebpubActivity screen, int days) {
        // The picker opens from the period row's value cell, not from the row itself.
        screen.findViewById(R.id.days_limit_preference).findViewById(R.id.row_value).performClick();
        // The picker is the latest dialog Robolectric recorded after the tap.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.getInstance uses the default zone, which is UTC here, so days 4 gives the date
        // four whole days after today's UTC date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months start at 0, as DatePickerDialog.updateDate also expects, so they pass
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback update the row before the caller taps Publish.
        idle();
    }

    /** Taps Publish, expects the error dialog with that message and closes it. */
    private static void assertRefused(WebpubActivity screen, String message) {
        // The same publish helper returns the error dialog when a value is refused.
        Dialog refusal = publish(screen);
        // The title and the message are expected as consecutive lines of the dialog's text.
        assertTrue(texts(refusal), texts(refusal).contains("Web publication error\n" + message));
        // Closing the dialog leaves the screen open for the next corrected value.
        press((android.app.AlertDialog) refusal, DialogInterface.BUTTON_POSITIVE);
    }

    /** Gives a file an expiry that many days from now, as the server's expiry settings do. */
    private void expire(String path, int days) throws Exception {
        // Formats now plus that many days as a UTC timestamp ending in Z; days -1 gives one day
        // ago.
        String when = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now().plus(java.time.Duration.ofDays(days)));
        // Sets the file's expire property in the server's own namespace through a raw PROPPATCH
        // with no extra headers.
        send("PROPPATCH", path, "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:P=\""
                + "http://www.velvenia.co.jp/proself/\"><D:set><D:prop><P:expire>" + when
                + "</P:expire></D:prop></D:set></D:propertyupdate>", Map.of());
    }
}

/*
 * Upload tests run the whole path against the server's data folder. Local files are put on the
 * device and server files written straight into data; the app opens the server, and a drag or
 * drawer entry starts the upload. Overwrite questions are answered, and DragUploadService is then
 * run by hand until it broadcasts END, after which the server's files are read back from data.
 * Other cases hand onActivityResult a picked document to check the refusal message, or mark a
 * server file read-only with PROPPATCH so the upload fails with a dialog and a notification.
 */
package jp.co.velvenia.proself.client.android.transfer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.service.DragUploadService;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

/** Upload a local file and a folder to a server folder (drag from the local pane, the upload chooser). */
public class UploadTest extends TransferTestSupport {

    /**
     * Broadcast action each test waits for after running the upload service, before reading the
     * server's files.
     */
    private static final String END = "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_END";

    @Test
    public void dragFolderFromLocalPaneMakesItOnServer() throws Exception {
        // put writes on the local side and returns the file; its parent is the local pics folder,
        // used below for the timestamp check.
        File pics = put("pics/p1.txt", "p1").getParentFile();
        put("pics/inner/p2.txt", "p2");
        // A server file for openServer to wait on, since pics exists only locally.
        Files.writeString(data.resolve("b.txt"), "b");
        openServer("b.txt");
        waitUntil("the local pane lists pics", () -> row(local(), "pics") >= 0);
        drag(local(), "pics");
        runService(DragUploadService.class);
        waitForBroadcast(END);
        assertEquals("p1", Files.readString(data.resolve("pics/p1.txt")));
        assertEquals("p2", Files.readString(data.resolve("pics/inner/p2.txt")));
        // The local modification time is cut to whole seconds before comparing, e.g. 12345 ms
        // becomes 12000, so only whole seconds must survive the upload.
        assertEquals(new File(pics, "p1.txt").lastModified() / 1000 * 1000,
                Files.getLastModifiedTime(data.resolve("pics/p1.txt")).toMillis());
    }

    @Test
    public void drawerUploadSendsFileToOpenServerFolder() throws Exception {
        put("up.txt", "up");
        Files.createDirectories(data.resolve("docs"));
        Files.writeString(data.resolve("docs/old.txt"), "old");
        // Tapping docs in the pane openServer returns makes docs the open server folder, which is
        // the upload target.
        tap(openServer("docs"), "docs");
        // old.txt shows the server pane lists docs, and up.txt shows the local pane is ready for
        // the drawer.
        waitUntil("the docs folder", () -> row(serverPane(), "old.txt") >= 0 && row(local(), "up.txt") >= 0);
        // The UPLOAD entry of the local row's drawer sends the file to the server folder open in
        // the other pane, without a drag.
        drawer(menuIcon(local(), "up.txt"), DrawerMenuType.UPLOAD);
        runService(DragUploadService.class);
        waitForBroadcast(END);
        assertEquals("up", Files.readString(data.resolve("docs/up.txt")));
    }

    @Test
    public void existingServerNameAsksOverwriteSkipKeepsOverwriteReplaces() throws Exception {
        put("up.txt", "mine");
        Files.writeString(data.resolve("up.txt"), "theirs");
        openServer("up.txt");
        waitUntil("the local pane lists up.txt", () -> row(local(), "up.txt") >= 0);
        String question = context.getString(R.string.do_you_want_to_overwrite, "up.txt");
        drag(local(), "up.txt");
        // First round: declining still runs the service and ends with END, and the server copy
        // keeps its text.
        answer(question, false);
        runService(DragUploadService.class);
        waitForBroadcast(END);
        assertEquals("theirs", Files.readString(data.resolve("up.txt")));
        // Second round with the same file: accepting replaces the server copy. The first END was
        // cleared by waitForBroadcast, so this wait needs a new one.
        drag(local(), "up.txt");
        answer(question, true);
        runService(DragUploadService.class);
        waitForBroadcast(END);
        assertEquals("mine", Files.readString(data.resolve("up.txt")));
    }

    @Test
    public void cancelAtALaterQuestionStillUploadsTheFilesAnsweredYes() throws Exception {
        // Every file exists on both sides, so each raises an overwrite question after the question
        // about merging the folder.
        List<String> names = List.of("p1.txt", "p2.txt", "p3.txt");
        Files.createDirectories(data.resolve("pics"));
        for (String name : names) {
            put("pics/" + name, "mine");
            Files.writeString(data.resolve("pics/" + name), "theirs");
        }
        openServer("pics");
        waitUntil("the local pane lists pics", () -> row(local(), "pics") >= 0);
        drag(local(), "pics");
        // These questions use buttons in the dialog's own view, not AlertDialog buttons, hence
        // tapIn.
        tapIn(awaitDialog(context.getString(R.string.do_you_want_to_integrate, "pics")), R.id.yes);
        // The test does not fix the order of the questions, so askedFile finds which name the
        // shown one is about.
        String first = askedFile(names);
        tapIn(awaitDialog(context.getString(R.string.do_you_want_to_overwrite, first)), R.id.yes);
        String second = askedFile(names.stream().filter(n -> !n.equals(first)).collect(Collectors.toList()));
        // Cancel at the second question must still upload the file answered yes, while the others
        // keep the server text.
        tapIn(awaitDialog(context.getString(R.string.do_you_want_to_overwrite, second)), R.id.cancel);
        runService(DragUploadService.class);
        waitForBroadcast(END);
        for (String name : names) {
            assertEquals(name, name.equals(first) ? "mine" : "theirs", Files.readString(data.resolve("pics/" + name)));
        }
    }

    @Test
    public void filesPickedFromDownloadsUnderANonNumericIdAreRefusedWithTheMessage() throws Exception {
        Files.writeString(data.resolve("b.txt"), "b");
        openServer("b.txt");
        // A Downloads document whose id, msf:24, is not a plain number.
        Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:24");
        String refused = context.getString(R.string.gallery_multi_upload_failed);
        pickedForUpload(new Intent().setData(picked));
        // A single pick arrives through setData; once the message is dismissed, two picks arrive
        // as ClipData to cover the multi-pick path.
        press(awaitDialog(refused), AlertDialog.BUTTON_POSITIVE);
        // newRawUri with an empty label holds the first uri, and addItem appends the second.
        ClipData two = ClipData.newRawUri("", picked);
        two.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:25")));
        Intent both = new Intent();
        both.setClipData(two);
        pickedForUpload(both);
        // The test passes once the refusal shows again for the multi-pick.
        awaitDialog(refused);
    }

    /** The file picker that Upload files starts hands its choice back to the app. */
    private void pickedForUpload(Intent picked) {
        // onActivityResult is protected, so reflection calls it with the multi-file chooser's
        // request code and RESULT_OK, as on return from the picker.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, AppConstants.REQUEST_CHOOSE_MULTI_FILE),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, picked));
        idle();
    }

    /** Waits for the overwrite question about one of these files and gives its name. */
    private String askedFile(List<String> candidates) {
        // A one-element array lets the lambda hand back the name, since a lambda can only read
        // effectively final locals.
        String[] asked = new String[1];
        waitUntil("an overwrite question", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                for (String name : candidates) {
                    // Only showing dialogs count, which keeps questions that were already answered
                    // out of the match; if several names match, the last one found wins.
                    if (dialog.isShowing() && texts(dialog).contains(context.getString(R.string.do_you_want_to_overwrite, name))) {
                        asked[0] = name;
                    }
                }
            }
            return asked[0] != null;
        });
        return asked[0];
    }

    /** Taps one of the buttons that a dialog's own view holds. */
    private static void tapIn(Dialog dialog, int button) {
        // performClick runs the button's listener, and idle lets the app react before the next
        // wait.
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    public void readOnlyServerFileRefusesUploadWithMessage() throws Exception {
        put("up.txt", "mine");
        Files.writeString(data.resolve("up.txt"), "theirs");
        // up.txt was written on the server above, so the PROPPATCH has a resource to mark.
        makeReadOnly("/up.txt");
        openServer("up.txt");
        waitUntil("the local pane lists up.txt", () -> row(local(), "up.txt") >= 0);
        drag(local(), "up.txt");
        // Overwrite is accepted, so the failure has to come from the read-only mark, not from a
        // skip.
        answer(context.getString(R.string.do_you_want_to_overwrite, "up.txt"), true);
        runService(DragUploadService.class);
        String refused = context.getString(R.string.was_failed_there_is_a_possibility_that_lock_or_readonly_file_is_included,
                context.getString(R.string.upload));
        // The failure shows twice: as a dialog, and as a notification whose text is upload_failed
        // filled in with the read-only reason.
        awaitDialog(refused);
        assertEquals(String.format(context.getString(R.string.upload_failed), context.getString(R.string.failed_reason_readonly)),
                notificationText());
        // The server copy is unchanged.
        assertEquals("theirs", Files.readString(data.resolve("up.txt")));
    }

    /** Turns read-only on for a server file, as another client of the server does (PROPPATCH). */
    private void makeReadOnly(String rel) throws Exception {
        // PROPPATCH body that sets readonly to 1 in the server's own property namespace.
        String body = "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:V=\"http://www.velvenia.co.jp/proself/\">"
                + "<D:set><D:prop><V:readonly>1</V:readonly></D:prop></D:set></D:propertyupdate>";
        // The Basic authorization header carries USER and PASSWORD, joined by a colon and
        // base64-encoded.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + rel))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()))
                .method("PROPPATCH", HttpRequest.BodyPublishers.ofString(body)).build();
        // 207 Multi-Status is the WebDAV success answer to PROPPATCH; any other status fails the
        // test before the upload begins.
        assertEquals(207, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }
}

/*
 * Exercises uploads that begin in another app. A share intent opens the upload screen and the
 * folder picker lists the stored server. After Upload the test runs the service the app started
 * and checks the data folder. A single shared stream runs with OtherUploadService and several with
 * DragUploadService. Other cases cover a new folder, one that already exists on the server, shared
 * text, a title with a leading period, streams with no file path, and a share to the running
 * launcher.
 */
package jp.co.velvenia.proself.client.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.select.activity.SelectActivity;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;
import jp.co.velvenia.proself.client.android.select.service.OtherUploadService;
import jp.co.velvenia.proself.client.android.service.DragUploadService;

/** Upload from another app through the share target, and through the launcher's own share path. */
public class ShareUploadTest extends TransferTestSupport {

    @Test
    public void sharedFileGoesToFolderMadeFromPicker() throws Exception {
        File shared = put("shared.txt", "shared");
        UploadSelectTopFragment top = shareToOffice(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        UploadSelectResourceListFragment picker = openFolderPicker(top);
        // The picker's new-folder button opens a name dialog, taken as the latest dialog once the
        // looper is idle.
        picker.getDialog().findViewById(R.id.newfolder).performClick();
        idle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("fresh");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // uploadTo first waits for fresh to be listed, so it only goes on once the picker shows
        // the folder it just made.
        uploadTo(top, picker, "fresh");
        runService(OtherUploadService.class);
        waitUntil("the upload", () -> Files.exists(data.resolve("fresh/shared.txt")));
        assertEquals("shared", Files.readString(data.resolve("fresh/shared.txt")));
        // The completion notification can come after the file appears, so it is waited for
        // separately.
        waitUntil("the notification", () -> context.getString(R.string.complete).equals(notificationText()));
    }

    @Test
    public void folderFromThePickerThatAnotherClientMadeMeanwhileShowsTheServersRefusal() throws Exception {
        File shared = put("shared.txt", "shared");
        UploadSelectTopFragment top = shareToOffice(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        UploadSelectResourceListFragment picker = openFolderPicker(top);
        // The folder is made on disk after the picker has listed, so the picker does not show it
        // and still offers to create it.
        Files.createDirectories(data.resolve("later"));
        picker.getDialog().findViewById(R.id.newfolder).performClick();
        idle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("later");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses with 405 and the app shows that code in its failure message; after it
        // is confirmed the picker lists later.
        ok(context.getString(R.string.was_failed_with_http_response, context.getString(R.string.create_folder), 405));
        waitUntil("later listed", () -> row(picker.getListView(), "later") >= 0);
    }

    @Test
    public void sharedTextIsSavedAsTxtUnderItsSubject() throws Exception {
        UploadSelectTopFragment top = shareToOffice(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Ticket #42").putExtra(Intent.EXTRA_TEXT, "some text"));
        // With text instead of a stream, the title comes from the subject with .txt added, and the
        // # survives into the stored name.
        assertEquals("Ticket #42.txt", ((EditText) top.getDialog().findViewById(R.id.document_title)).getText().toString());
        uploadTo(top, openFolderPicker(top), "docs");
        runService(OtherUploadService.class);
        waitUntil("the upload", () -> Files.exists(data.resolve("docs/Ticket #42.txt")));
        assertEquals("some text", Files.readString(data.resolve("docs/Ticket #42.txt")));
    }

    @Test
    public void twoSharedFilesAreUploadedTogether() throws Exception {
        File one = put("one.txt", "1");
        File two = put("two.txt", "2");
        UploadSelectTopFragment top = shareToOffice(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two)))));
        uploadTo(top, openFolderPicker(top), "docs");
        // Two streams go through DragUploadService rather than OtherUploadService, and both files
        // must arrive.
        runService(DragUploadService.class);
        waitUntil("the uploads", () -> Files.exists(data.resolve("docs/one.txt")) && Files.exists(data.resolve("docs/two.txt")));
        assertEquals("2", Files.readString(data.resolve("docs/two.txt")));
    }

    @Test
    public void sharedFilesThatTheirAppGivesNoPathForAreRefusedWithTheMessage() throws Exception {
        // Registers NamesOnlyProvider under the authority the two content URIs use, so resolving
        // them reaches its query.
        Robolectric.setupContentProvider(NamesOnlyProvider.class, "other.app.files");
        addServer("Office", USER, PASSWORD);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(
                Arrays.asList(Uri.parse("content://other.app.files/one.txt"), Uri.parse("content://other.app.files/two.txt"))));
        // The share activity is built straight from the intent, not through share, since it is
        // expected to refuse and finish at once.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, send).setup().get();
        idle();
        assertEquals(context.getString(R.string.upload_failure_dialog), ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());
    }

    /** Another app's files as most apps share them: a name for each, but no _data path. */
    public static class NamesOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever projection is asked for, the cursor holds only a display-name column with
            // the URI's last segment, so it never has a _data column.
            MatrixCursor names = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[] {uri.getLastPathSegment()});
            return names;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes play no part here: insert gives null, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void titleIsCheckedAndTheEditedNameIsUploaded() throws Exception {
        File shared = put("shared.txt", "shared");
        UploadSelectTopFragment top = shareToOffice(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        EditText title = top.getDialog().findViewById(R.id.document_title);
        // A title starting with a period is refused when Upload is tapped. The folder chosen in
        // the picker stays set, so after dismissing the message only the title is changed and
        // Upload tapped again.
        title.setText(".hidden");
        uploadTo(top, openFolderPicker(top), "docs");
        awaitDialog(context.getString(R.string.can_not_use_period_to_first)).dismiss();
        title.setText("renamed.txt");
        top.getDialog().findViewById(R.id.upload_button).performClick();
        runService(OtherUploadService.class);
        waitUntil("the upload", () -> Files.exists(data.resolve("docs/renamed.txt")));
        assertEquals("shared", Files.readString(data.resolve("docs/renamed.txt")));
        // Neither the refused title nor the shared file's own name may appear on the server.
        assertFalse(Files.exists(data.resolve("docs/.hidden")) || Files.exists(data.resolve("docs/shared.txt")));
    }

    @Test
    public void launcherShareUploadsToServerPaneFolderChosenInPane() throws Exception {
        File shared = put("shared.txt", "shared");
        Files.createDirectories(data.resolve("docs"));
        Files.writeString(data.resolve("docs/old.txt"), "old");
        // Opening docs in the server pane makes it the folder the launcher's upload chooser starts
        // from.
        tap(openServer("docs"), "docs");
        waitUntil("the docs folder", () -> row(serverPane(), "old.txt") >= 0);
        // Another app shares to the running launcher (singleTask): it is stopped meanwhile, then gets the intent.
        Instrumentation system = new Instrumentation();
        // onNewIntent is delivered after onStart and before onResume, the order Android uses for
        // an activity brought back with a new intent.
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnRestart(activity);
        system.callActivityOnStart(activity);
        system.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        system.callActivityOnResume(activity);
        // The chooser appears only after delayed steps, so looper time is moved on rather than
        // waited for; it must open at /dav/docs/ with its execute button enabled.
        passTimeUntil("the upload destination chooser at docs", () -> serverPane() instanceof RepositoryDestinationSelectFragment
                && ((RepositoryDestinationSelectFragment) serverPane()).getPath().equals("/dav/docs/")
                && serverPane().getView().findViewById(R.id.action_exec).isEnabled());
        serverPane().getView().findViewById(R.id.action_exec).performClick();
        // There is a service to run only once the app has started DragUploadService; started
        // intents without a component are skipped.
        passTimeUntil("the upload to start", () -> shadowOf((Application) context).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(DragUploadService.class.getName())));
        runService(DragUploadService.class);
        waitUntil("the upload", () -> Files.exists(data.resolve("docs/shared.txt")));
        assertEquals("shared", Files.readString(data.resolve("docs/shared.txt")));
    }

    /** Starts the share target as another app does, with one server stored; returns its upload screen. */
    private UploadSelectTopFragment shareToOffice(Intent send) throws Exception {
        // docs is made before the share so the picker has a folder to wait for, and the server is
        // stored before share starts the activity.
        Files.createDirectories(data.resolve("docs"));
        addServer("Office", USER, PASSWORD);
        return share(send);
    }

    /** Picks the server and taps the folder field; returns the folder picker once listed. */
    private static UploadSelectResourceListFragment openFolderPicker(UploadSelectTopFragment top) {
        UploadSelectResourceListFragment picker = openFolders(top);
        // The picker counts as loaded once docs is listed.
        waitUntil("the server's folders", () -> row(picker.getListView(), "docs") >= 0);
        return picker;
    }

    /** Opens the folder in the picker, chooses it ("Upload here") and taps Upload. */
    private static void uploadTo(UploadSelectTopFragment top, UploadSelectResourceListFragment picker, String folder) {
        waitUntil(folder + " listed", () -> row(picker.getListView(), folder) >= 0);
        tap(picker.getListView(), folder);
        // The folder is open when the picker's path ends with it and the picker reports it
        // writable; only then is it chosen.
        waitUntil(folder + " opened", () -> picker.getPath().endsWith("/" + folder) && picker.isWritable());
        picker.getDialog().findViewById(R.id.select_folder).performClick();
        // idle runs the work the choice posts before Upload is tapped.
        idle();
        top.getDialog().findViewById(R.id.upload_button).performClick();
    }

    /** Lets the app's delayed steps come due: the main looper's clock moves on 100 ms a turn. */
    private static void passTimeUntil(String what, BooleanSupplier condition) {
        // At most 150 turns, 15 s of looper time: each turn advances the main looper's clock by
        // 100 ms and runs what came due, then sleeps 10 ms of real time so background threads can
        // progress.
        for (int turn = 0; turn < 150 && !condition.getAsBoolean(); turn++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more so that a timeout fails with the name of what was
        // awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}

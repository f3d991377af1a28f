/*
 * Drives the local file pane through AppTestSupport. Each test writes files under the app folder
 * with put, starts the app with startApp, and reads the visible rows through localPane and names.
 * It then acts by tapping rows, pressing Back, or choosing an action in the side drawer with
 * drawer. The dialog helpers at the bottom all work on the latest dialog that Robolectric's
 * ShadowDialog recorded, so every step must press the dialog it just caused before the next action
 * opens another. Result dialogs are matched by their English text, and refusals are matched
 * through string resources.
 */
package jp.co.velvenia.proself.client.android.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.LocalResourceDetailActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalTopResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.SelectLocalResourceListFragment;

/** Local pane: browse, create a folder, rename, copy, move, delete, detail. */
public class LocalPaneTest extends AppTestSupport {

    @Test
    public void browseOpensFoldersGoesUpAndSorts() throws Exception {
        put("docs/inner.txt", "inside");
        put("a.txt", "a long text of many letters");
        put("b.txt", "b");
        startApp();
        LocalResourceListFragment top = localPane();
        // Folders come before files, and with no sort chosen yet the files are in name order.
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt"), names(top));

        tap(top, "docs");
        LocalResourceListFragment docs = localPane();
        assertEquals(Arrays.asList("inner.txt"), names(docs));

        // Back leaves docs for its parent, and idle runs the main looper so the parent list is
        // showing before localPane reads it.
        activity.onBackPressed();
        idle();
        LocalResourceListFragment back = localPane();
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt"), names(back));

        ListView list = back.getListView();
        // Adapter row 0 is the sort header, so the size button is found on a header view built
        // just now. The first click sorts by size ascending, so the 1-byte b.txt comes before the
        // 27-byte a.txt while docs stays first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sort_size_btn).performClick();
        assertEquals(Arrays.asList("docs", "b.txt", "a.txt"), names(back));
        // A second click on the same button reverses the direction, so the larger a.txt leads
        // again.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sort_size_btn).performClick();
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt"), names(back));

        // The row under the sort header leads up to the storages and the app folder.
        tap(back, 1);
        // At the top level the pane holds a LocalTopResourceListFragment listing the storages, and
        // its row 0 opens the first storage.
        LocalTopResourceListFragment storages = localPane();
        tap(storages, 0);
        LocalResourceListFragment storage = localPane();
        // The whole list is the failure message, so a miss shows what was listed instead.
        assertTrue(names(storage).toString(), names(storage).contains(".File Storage"));
        activity.onBackPressed();
        idle();
        // After Back returns to the storage list, its row 1 is the app folder, which lists the
        // files this test put.
        tap(localPane(), 1);
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt"), names(localPane()));
    }

    @Test
    public void startReopensTheLastFolderWithItsParentsBehindIt() throws Exception {
        put("docs/inner.txt", "inside");
        put("a.txt", "a");
        // The stored second-boot path makes startApp open docs directly, and the test then checks
        // that the app folder is still behind it, one Back away.
        AppPreferences.setSecondBootLocalPath(context, new File(appFolder(), "docs").getPath());
        startApp();
        assertEquals(Arrays.asList("inner.txt"), names(localPane()));

        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("docs", "a.txt"), names(localPane()));
    }

    @Test
    public void createFolderRefusesEmptyAndExistingNames() throws Exception {
        put("a.txt", "a");
        startApp();
        LocalResourceListFragment list = localPane();
        // The bar's menu button opens the drawer, and CREATE_NEW_FOLDER from it shows the name
        // dialog.
        drawer(list.findViewById(R.id.action_edit_right), DrawerMenuType.CREATE_NEW_FOLDER);

        // enterName already presses OK, so the dialog read next is the refusal message. Pressing
        // OK on the refusal brings back the name prompt for the next try.
        enterName("");
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.input_new_name)));
        press(AlertDialog.BUTTON_POSITIVE);
        // A.TXT is refused although only a.txt exists, so the existing-name check ignores letter
        // case.
        enterName("A.TXT");
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.this_name_already_exist)));
        press(AlertDialog.BUTTON_POSITIVE);
        enterName("New");
        assertTrue(dialogText(), dialogText().contains("Create folder was successful."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(appFolder(), "New").isDirectory());
        // The same fragment shows the new folder ahead of the files without being reopened.
        assertEquals(Arrays.asList("New", "a.txt"), names(list));
    }

    @Test
    public void renameFileAndFolder() throws Exception {
        put("a.txt", "a");
        put("b.txt", "b");
        put("docs/inner.txt", "inside");
        startApp();
        LocalResourceListFragment list = localPane();

        // menuIcon finds the menu icon on the named row, so the drawer offers actions for that
        // file.
        drawer(menuIcon(list, "a.txt"), DrawerMenuType.RENAME);
        // As with folder creation, B.txt clashes with b.txt because case is ignored.
        enterName("B.txt");
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.this_name_already_exist)));
        press(AlertDialog.BUTTON_POSITIVE);
        enterName("c.txt");
        assertTrue(dialogText(), dialogText().contains("Rename was successful."));
        press(AlertDialog.BUTTON_POSITIVE);

        drawer(menuIcon(list, "docs"), DrawerMenuType.RENAME);
        enterName("papers");
        // This press dismisses the success dialog of the folder rename; its text is not checked
        // here.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("papers", "b.txt", "c.txt"), names(list));
        // The contents prove the file was renamed rather than recreated empty, and inner.txt under
        // papers shows the folder kept its children.
        assertEquals("a", Files.readString(new File(appFolder(), "c.txt").toPath()));
        assertEquals("inside", Files.readString(new File(appFolder(), "papers/inner.txt").toPath()));
    }

    @Test
    public void copyAndMoveToAnotherFolder() throws Exception {
        put("a.txt", "a");
        put("b.txt", "b");
        put("docs/inner.txt", "inside");
        startApp();
        LocalResourceListFragment list = localPane();

        chooseFolder(list, "a.txt", DrawerMenuType.COPY, "docs");
        // The result dialog of a copy comes some time after the choice, so the test polls until
        // the latest dialog says so.
        waitUntil("the copy", () -> shows("Copy was successful."));
        press(AlertDialog.BUTTON_POSITIVE);

        chooseFolder(list, "b.txt", DrawerMenuType.MOVE, "docs");
        waitUntil("the move", () -> shows("Move was successful."));
        press(AlertDialog.BUTTON_POSITIVE);

        // a.txt is still listed after the copy, while b.txt is gone from the list after the move.
        assertEquals(Arrays.asList("docs", "a.txt"), names(list));
        assertEquals("a", Files.readString(new File(appFolder(), "docs/a.txt").toPath()));
        assertEquals("b", Files.readString(new File(appFolder(), "docs/b.txt").toPath()));
    }

    @Test
    public void deleteAfterTheConfirmDialog() throws Exception {
        put("a.txt", "a");
        put("docs/inner.txt", "inside");
        startApp();
        LocalResourceListFragment list = localPane();

        drawer(menuIcon(list, "a.txt"), DrawerMenuType.DELETE);
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.do_you_really_want_to_delete_file)));
        // The negative button cancels, and the file still existing proves nothing was removed.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(appFolder(), "a.txt").exists());

        // A folder asks with a different confirmation message than a file.
        drawer(menuIcon(list, "docs"), DrawerMenuType.DELETE);
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.do_you_really_want_to_delete_folder)));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("Delete was successful."));
        press(AlertDialog.BUTTON_POSITIVE);
        // docs held inner.txt, so this proves a non-empty folder is deleted.
        assertFalse(new File(appFolder(), "docs").exists());
        assertEquals(Arrays.asList("a.txt"), names(list));
    }

    @Test
    public void detailShowsNameSizeAndDate() throws Exception {
        File file = put("a.txt", "twelve bytes");
        // A fixed modification time lets the date be checked. Only the year, the month and the
        // first digit of the day are compared, so a time-zone shift of the day still matches.
        file.setLastModified(Instant.parse("2020-01-02T03:04:05Z").toEpochMilli());
        startApp();
        drawer(menuIcon(localPane(), "a.txt"), DrawerMenuType.DETAIL);

        // started returns the detail activity that the DETAIL action launched from this activity.
        LocalResourceDetailActivity detail = started(activity, LocalResourceDetailActivity.class).get();
        String screen = screen(detail);
        // "twelve bytes" has 12 characters, so the size reads (12 bytes), and the name stands
        // alone on its line.
        assertTrue(screen, screen.contains("a.txt\n") && screen.contains("(12 bytes)") && screen.contains("2020/01/0"));
    }

    /** Copies or moves a row through the side menu into a folder chosen in the destination dialog. */
    private void chooseFolder(LocalResourceListFragment list, String name, DrawerMenuType type, String folder) {
        drawer(menuIcon(list, name), type);
        // idleFor lets the destination dialog open before its fragment is looked up by tag in the
        // pane's fragment manager.
        idleFor(600);
        SelectLocalResourceListFragment select = (SelectLocalResourceListFragment) list.getManager()
                .findFragmentByTag("select_container_tag");
        tap(select.getListView(), folder);
        // select_folder confirms the folder the chooser has just opened as the destination.
        select.findViewById(R.id.select_folder).performClick();
    }

    /** The dialog shown last. */
    private static AlertDialog dialog() {
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether the dialog shown last says that. */
    private static boolean shows(String text) {
        // The null check lets waitUntil poll before any dialog has appeared, without throwing.
        return ShadowDialog.getLatestDialog() != null && dialogText().contains(text);
    }

    /** The texts of the dialog shown last. */
    private static String dialogText() {
        return texts(dialog());
    }

    /** Types a name into the name dialog and presses OK. */
    private static void enterName(String name) {
        ((EditText) dialog().findViewById(R.id.name)).setText(name);
        // Because OK is pressed here, callers read the dialog that follows, which is either the
        // refusal or the result.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int button) {
        press(dialog(), button);
    }
}

/*
 * Tests create folder, rename, copy, move and delete in the server pane. Each action is picked
 * from a menu and answered in its dialog, and succeeded waits for the result and the refreshed top
 * list. Files are seeded and checked directly in data, the shared folder, so every test checks
 * both the pane and the disk. answerName finds a name dialog by its fragment tag, and
 * chooseDestination drives the destination chooser found by its tag.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.select.fragment.SelectResourceListFragment;

/** Changing files on the server from its pane: create a folder, rename, copy, move, delete. */
public class ServerFileOperationsTest extends ServerPaneTestSupport {

    @Test
    public void createFolder() throws Exception {
        Files.createDirectories(data.resolve("docs"));
        login();
        // folderMenu opens the current folder's own menu from the bar, not a row's menu.
        folderMenu(DrawerMenuType.CREATE_NEW_FOLDER);
        answerName("new_folder_name_input_dialog", "Reports");
        succeeded(R.string.create_folder, "/");
        assertTrue(Files.isDirectory(data.resolve("Reports")));
    }

    @Test
    public void renameFileAndFolder() throws Exception {
        Files.createDirectories(data.resolve("docs/inner"));
        Files.writeString(data.resolve("b.txt"), "bbb");
        login();
        menu("b.txt", DrawerMenuType.RENAME);
        answerName("new_resource_name_input_dialog", "c.txt");
        succeeded(R.string.rename, "/");
        menu("docs", DrawerMenuType.RENAME);
        answerName("new_resource_name_input_dialog", "papers");
        succeeded(R.string.rename, "/");
        // The folder is listed before the file.
        assertEquals(List.of("papers", "c.txt"), names());
        assertEquals("bbb", Files.readString(data.resolve("c.txt")));
        assertTrue(Files.isDirectory(data.resolve("papers/inner")));
    }

    @Test
    public void copyAndMoveIntoAnotherFolder() throws Exception {
        Files.createDirectories(data.resolve("archive"));
        Files.createDirectories(data.resolve("docs/inner"));
        Files.writeString(data.resolve("docs/inner/deep.txt"), "d");
        Files.writeString(data.resolve("b.txt"), "bbb");
        login();
        menu("b.txt", DrawerMenuType.COPY);
        chooseDestination("archive", R.string.copy);
        succeeded(R.string.copy, "/");
        menu("docs", DrawerMenuType.MOVE);
        chooseDestination("archive", R.string.move);
        succeeded(R.string.move, "/");
        assertEquals(List.of("archive", "b.txt"), names());
        tap(serverPane(), "archive");
        awaitList("/archive");
        // archive now holds the moved docs and a copy of b.txt, while the original b.txt stays at
        // the top.
        assertEquals(List.of("docs", "b.txt"), names());
        // The deep file came along with its folder.
        assertEquals("d", Files.readString(data.resolve("archive/docs/inner/deep.txt")));
    }

    @Test
    public void deleteFileAndFolderAfterConfirming() throws Exception {
        Files.createDirectories(data.resolve("docs/inner"));
        Files.writeString(data.resolve("b.txt"), "bbb");
        Files.writeString(data.resolve("c.txt"), "ccc");
        login();
        menu("b.txt", DrawerMenuType.DELETE);
        ok(context.getString(R.string.do_you_really_want_to_delete_file));
        succeeded(R.string.delete, "/");
        menu("docs", DrawerMenuType.DELETE);
        ok(context.getString(R.string.do_you_really_want_to_delete_folder));
        succeeded(R.string.delete, "/");
        assertEquals(List.of("c.txt"), names());
        assertFalse(Files.exists(data.resolve("docs")));
    }

    @Test
    public void folderNamesThatAreRefusedShowTheirMessage() throws Exception {
        Files.createDirectories(data.resolve("docs"));
        login();
        folderMenu(DrawerMenuType.CREATE_NEW_FOLDER);
        answerName("new_folder_name_input_dialog", "");
        // After each refusal is dismissed, the name dialog is available again under the same tag.
        ok(context.getString(R.string.input_new_name));
        // A colon is refused as an invalid letter.
        answerName("new_folder_name_input_dialog", "a:b");
        ok(context.getString(R.string.include_invalid_letter));
        answerName("new_folder_name_input_dialog", "docs");
        ok(context.getString(R.string.this_name_already_exist));
        // onServer reads the server's folder directly, showing that none of the refused names was
        // created.
        assertEquals(List.of("docs"), onServer("/"));
    }

    @Test
    public void serverErrorShowsTheHttpStatus() throws Exception {
        Files.writeString(data.resolve("b.txt"), "bbb");
        login();
        // The list still shows b.txt, so the DELETE the pane sends gets 404.
        Files.delete(data.resolve("b.txt")); // another client removes it
        menu("b.txt", DrawerMenuType.DELETE);
        ok(context.getString(R.string.do_you_really_want_to_delete_file));
        // The failure message names the action and the HTTP status.
        awaitDialog(context.getString(R.string.was_failed_with_http_response, context.getString(R.string.delete), 404));
    }

    /** Types the name into the pane's name dialog of that tag and confirms it. */
    private void answerName(String tag, String name) {
        AlertDialog dialog = (AlertDialog) dialog(tag);
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** In the destination chooser that opens, opens the folder and taps the button named by the string. */
    private void chooseDestination(String folder, int button) {
        // The chooser fragment is added some time after the menu choice, so the test waits for its
        // tag.
        waitUntil("the destination chooser", () -> serverPane().getManager().findFragmentByTag("select_container_tag") != null);
        SelectResourceListFragment chooser =
                (SelectResourceListFragment) serverPane().getManager().findFragmentByTag("select_container_tag");
        // row gives a negative value while the folder is not listed, so this waits until the
        // chooser has loaded the top folder.
        waitUntil("the folders to choose from", () -> row(chooser.getListView(), folder) >= 0);
        tap(chooser.getListView(), folder);
        // Once inside the folder, its name is no longer listed and the confirm button is enabled.
        waitUntil("the chosen folder's list", () -> row(chooser.getListView(), folder) < 0
                && chooser.getDialog().findViewById(R.id.select_folder).isEnabled());
        TextView go = chooser.getDialog().findViewById(R.id.select_folder);
        // The confirm button is labelled with the action, Copy or Move.
        assertEquals(context.getString(button), go.getText().toString());
        go.performClick();
        idle();
    }
}

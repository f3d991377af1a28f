/*
 * Tests folder navigation and sorting in the server pane on top of ServerPaneTestSupport. Files
 * are written straight into data, the folder the server shares, and login opens its top folder.
 * awaitList waits until the pane shows a given path and returns that pane, names reads the rows,
 * and sortBy clicks a header button. The bar test repeats the same checks in the local pane, so
 * the title, Reload and the menu button must come back whether the user goes up by the row under
 * the header or by Back.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;

/** Browsing the server's folders: open a folder and one inside it, go back up, sort the list. */
public class BrowseTest extends ServerPaneTestSupport {

    @Test
    public void openFoldersAndGoBackUp() throws Exception {
        Files.createDirectories(data.resolve("docs/inner"));
        Files.writeString(data.resolve("docs/a.txt"), "aaa");
        Files.writeString(data.resolve("docs/inner/deep.txt"), "d");
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        login();
        // Folders are listed first, then files.
        assertEquals(List.of("docs", "b.txt"), names());

        tap(serverPane(), "docs");
        awaitList("/docs");
        tap(serverPane(), "inner");
        awaitList("/docs/inner");
        assertEquals(List.of("deep.txt"), names());

        // the row under the sort header leads up one folder; Back does too
        tap(serverPane(), 1);
        awaitList("/docs");
        activity.onBackPressed();
        awaitList("/");
    }

    @Test
    public void menuBarComesBackWithTheFolderInBothPanes() throws Exception {
        Files.createDirectories(data.resolve("docs/inner"));
        put("mine/inner/a.txt", "a");
        login();
        tap(serverPane(), "docs");
        // The title seen in docs is kept so it can be compared after coming back from inner.
        String docs = barTitle(awaitList("/docs"));
        tap(serverPane(), "inner");
        awaitList("/docs/inner");
        tap(serverPane(), 1);
        assertBarOffersTheFolderMenu(awaitList("/docs"), docs);
        tap(serverPane(), "inner");
        awaitList("/docs/inner");
        activity.onBackPressed();
        assertBarOffersTheFolderMenu(awaitList("/docs"), docs);

        // The local pane is checked right after each tap without awaitList; only its Back step is
        // followed by idle.
        tap(localPane(), "mine");
        String mine = barTitle(localPane());
        tap(localPane(), "inner");
        tap(localPane(), 1);
        assertBarOffersTheFolderMenu(localPane(), mine);
        tap(localPane(), "inner");
        activity.onBackPressed();
        idle();
        assertBarOffersTheFolderMenu(localPane(), mine);
    }

    private static String barTitle(AbstListFragment pane) {
        String title = ((TextView) pane.findViewById(R.id.menu_title)).getText().toString();
        // An empty title fails here, so the later equality cannot pass merely because both titles
        // are empty.
        assertFalse("no title", title.isEmpty());
        return title;
    }

    /** The pane's bar shows the folder's title, Reload, and the menu button whose drawer offers Create folder. */
    private void assertBarOffersTheFolderMenu(AbstListFragment pane, String title) {
        assertEquals(title, barTitle(pane));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.action_reload).getVisibility());
        View menuButton = pane.findViewById(R.id.action_edit_right);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        // openDrawer returns the menu types the drawer lists.
        assertTrue(openDrawer(menuButton).contains(DrawerMenuType.CREATE_NEW_FOLDER));
        // A second click closes the drawer, and settleDrawer waits for it, leaving the pane as it
        // was for the next step.
        menuButton.performClick();
        settleDrawer();
    }

    @Test
    public void sortHeaderOrdersTheListAndTogglesTheDirection() throws Exception {
        Files.createDirectories(data.resolve("docs"));
        Files.writeString(data.resolve("a.png"), "x".repeat(100));
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        Files.writeString(data.resolve("c.csv"), "ccc");
        // The dates are set so that date order (b, c, a) differs from size order (c 3, b 6, a 100)
        // and from name order.
        Files.setLastModifiedTime(data.resolve("b.txt"), FileTime.fromMillis(1_600_000_000_000L));
        Files.setLastModifiedTime(data.resolve("c.csv"), FileTime.fromMillis(1_650_000_000_000L));
        Files.setLastModifiedTime(data.resolve("a.png"), FileTime.fromMillis(1_700_000_000_000L));
        login();

        // The list starts in ascending name order, so the first click on the current key reverses
        // it to c, b, a. A click on a new key starts ascending, as the size, date and kind pairs
        // show.
        sortBy(R.id.sort_name_btn);
        assertEquals(List.of("docs", "c.csv", "b.txt", "a.png"), names());
        sortBy(R.id.sort_size_btn);
        assertEquals(List.of("docs", "c.csv", "b.txt", "a.png"), names());
        sortBy(R.id.sort_size_btn);
        assertEquals(List.of("docs", "a.png", "b.txt", "c.csv"), names());
        sortBy(R.id.sort_date_btn);
        assertEquals(List.of("docs", "b.txt", "c.csv", "a.png"), names());
        sortBy(R.id.sort_date_btn);
        assertEquals(List.of("docs", "a.png", "c.csv", "b.txt"), names());
        sortBy(R.id.sort_kind_btn);
        // Kind sorts by extension, csv before png before txt, and always keeps docs first.
        assertEquals(List.of("docs", "c.csv", "a.png", "b.txt"), names());
        sortBy(R.id.sort_kind_btn);
        assertEquals(List.of("docs", "b.txt", "a.png", "c.csv"), names());
        sortBy(R.id.sort_name_btn);
        assertEquals(List.of("docs", "a.png", "b.txt", "c.csv"), names());
    }

    /** Taps a button of the sort header as it shows now. */
    private void sortBy(int button) {
        ListView list = serverPane().getListView();
        // A fresh header view is built from adapter row 0 each time, and idle lets the re-sorted
        // list show before names reads it.
        list.getAdapter().getView(0, null, list).findViewById(button).performClick();
        idle();
    }
}

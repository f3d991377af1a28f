package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;

/** Browsing the server's folders: open a folder and one inside it, go back up, sort the list. */
public class BrowseTest extends ServerPaneTestSupport {

    @Test
    public void openFoldersAndGoBackUp() throws Exception {
        Files.createDirectories(data.resolve("docs/inner"));
        Files.writeString(data.resolve("docs/a.txt"), "aaa");
        Files.writeString(data.resolve("docs/inner/deep.txt"), "d");
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        login();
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
    public void sortHeaderOrdersTheListAndTogglesTheDirection() throws Exception {
        Files.createDirectories(data.resolve("docs"));
        Files.writeString(data.resolve("a.png"), "x".repeat(100));
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        Files.writeString(data.resolve("c.csv"), "ccc");
        Files.setLastModifiedTime(data.resolve("b.txt"), FileTime.fromMillis(1_600_000_000_000L));
        Files.setLastModifiedTime(data.resolve("c.csv"), FileTime.fromMillis(1_650_000_000_000L));
        Files.setLastModifiedTime(data.resolve("a.png"), FileTime.fromMillis(1_700_000_000_000L));
        login();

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
        assertEquals(List.of("docs", "c.csv", "a.png", "b.txt"), names());
        sortBy(R.id.sort_kind_btn);
        assertEquals(List.of("docs", "b.txt", "a.png", "c.csv"), names());
        sortBy(R.id.sort_name_btn);
        assertEquals(List.of("docs", "a.png", "b.txt", "c.csv"), names());
    }

    /** Taps a button of the sort header as it shows now. */
    private void sortBy(int button) {
        ListView list = serverPane().getListView();
        list.getAdapter().getView(0, null, list).findViewById(button).performClick();
        idle();
    }
}

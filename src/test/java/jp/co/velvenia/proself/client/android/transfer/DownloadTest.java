/*
 * Runs downloads from the server pane into the local pane's folder. The cases are a file tapped
 * under the tap setting, an overwrite question answered both ways, a folder with a subfolder
 * through the drawer, and a drag. Each case starts DragDownloadService, runs it and waits for its
 * end broadcast before checking the saved files.
 */
package jp.co.velvenia.proself.client.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.service.DragDownloadService;

/** Download a server file and a folder to the device (tap setting, drawer, drag to the local pane). */
public class DownloadTest extends TransferTestSupport {

    /**
     * Broadcast actions of the download service: the tests wait for END, and the intents collected
     * until then include the PROGRESS ones.
     */
    private static final String END = "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_END";
    private static final String PROGRESS = "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS";

    @Test
    public void tapWithDownloadSettingSavesFileWithServerTime() throws Exception {
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        // Selects the tap behaviour this test is named for, so tapping the file starts a download.
        AppPreferences.setOnServerFileTap(context, 1);
        RepositoryResourceListFragment server = openServer("b.txt");
        tap(server, "b.txt");
        runService(DragDownloadService.class);
        File got = new File(local().getPath(), "b.txt");
        // Some progress broadcast must name the saved file's path and report 100.
        assertTrue(waitForBroadcast(END).stream().anyMatch(i -> i.getAction().equals(PROGRESS)
                && got.getPath().equals(i.getStringExtra("path")) && i.getFloatExtra("progress", 0) == 100));
        assertEquals("bbbbbb", Files.readString(got.toPath()));
        // The saved file carries the server file's time cut to whole seconds, e.g. 12345 ms
        // becomes 12000.
        assertEquals(Files.getLastModifiedTime(data.resolve("b.txt")).toMillis() / 1000 * 1000, got.lastModified());
        assertEquals(context.getString(R.string.complete), notificationText());
        waitUntil("the local pane lists it", () -> row(local(), "b.txt") >= 0);
    }

    @Test
    public void existingLocalFileAsksOverwriteSkipKeepsOverwriteReplaces() throws Exception {
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        AppPreferences.setOnServerFileTap(context, 1);
        RepositoryResourceListFragment server = openServer("b.txt");
        File mine = new File(local().getPath(), "b.txt");
        Files.writeString(mine.toPath(), "mine");
        String question = context.getString(R.string.do_you_want_to_overwrite, "b.txt");
        tap(server, "b.txt");
        // Declining still runs the service to its end broadcast while the local file keeps its
        // content; the same question is then accepted to replace it.
        answer(question, false);
        runService(DragDownloadService.class);
        waitForBroadcast(END);
        assertEquals("mine", Files.readString(mine.toPath()));
        tap(server, "b.txt");
        answer(question, true);
        runService(DragDownloadService.class);
        waitForBroadcast(END);
        assertEquals("bbbbbb", Files.readString(mine.toPath()));
    }

    @Test
    public void drawerDownloadSavesFolderWithItsFiles() throws Exception {
        Files.createDirectories(data.resolve("docs/inner"));
        Files.writeString(data.resolve("docs/a.txt"), "aaa");
        Files.writeString(data.resolve("docs/inner/c.txt"), "ccc");
        RepositoryResourceListFragment server = openServer("docs");
        // The subfolder must arrive too, so the folder is copied with everything under it.
        drawer(menuIcon(server, "docs"), DrawerMenuType.DOWNLOAD);
        runService(DragDownloadService.class);
        waitForBroadcast(END);
        File docs = new File(local().getPath(), "docs");
        assertEquals("aaa", Files.readString(new File(docs, "a.txt").toPath()));
        assertEquals("ccc", Files.readString(new File(docs, "inner/c.txt").toPath()));
    }

    @Test
    public void dragToLocalPaneSavesFile() throws Exception {
        Files.writeString(data.resolve("b.txt"), "bbbbbb");
        RepositoryResourceListFragment server = openServer("b.txt");
        // The drag alone starts the same download service that the tap and the drawer start.
        drag(server, "b.txt");
        runService(DragDownloadService.class);
        waitForBroadcast(END);
        assertEquals("bbbbbb", Files.readString(new File(local().getPath(), "b.txt").toPath()));
    }
}


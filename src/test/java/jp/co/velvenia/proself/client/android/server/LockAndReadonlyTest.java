/*
 * Tests lock and read-only from a file's menu in the server pane. menu picks the action, and
 * succeeded waits for its result and for the refreshed list of "/". resource then reads the row's
 * state, and offered lists the drawer entries the file has now. The lock test also writes to the
 * file as a second user straight over HTTP to see the lock hold for other clients.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;

/** Locking a file and turning read-only on and off from the server pane; the list shows each state. */
public class LockAndReadonlyTest extends ServerPaneTestSupport {

    @Test
    public void lockAndUnlockAFile() throws Exception {
        Files.writeString(data.resolve("b.txt"), "bbb");
        server.user("bob", "pw");
        login();
        menu("b.txt", DrawerMenuType.LOCK);
        succeeded(R.string.lock, "/");
        assertTrue(resource("b.txt").isLocked());
        List<DrawerMenuType> offered = offered("b.txt");
        assertTrue(offered.toString(), offered.contains(DrawerMenuType.UNLOCK));
        // While locked, the file offers neither Lock nor Delete.
        assertFalse(offered.contains(DrawerMenuType.LOCK) || offered.contains(DrawerMenuType.DELETE));
        // 423 is the WebDAV Locked status: the server refuses the second user's write while the
        // lock stands.
        assertEquals(423, putAs("bob", "pw", "b.txt", "changed"));

        menu("b.txt", DrawerMenuType.UNLOCK);
        succeeded(R.string.unlock, "/");
        assertFalse(resource("b.txt").isLocked());
        assertTrue(offered("b.txt").contains(DrawerMenuType.LOCK));
        // 204 means the overwrite of the existing file now succeeds.
        assertEquals(204, putAs("bob", "pw", "b.txt", "changed"));
    }

    @Test
    public void readonlyOnAndOff() throws Exception {
        Files.writeString(data.resolve("b.txt"), "bbb");
        login();
        menu("b.txt", DrawerMenuType.READONLY);
        succeeded(R.string.set_readonly, "/");
        assertTrue(resource("b.txt").isReadonly());
        assertTrue(offered("b.txt").contains(DrawerMenuType.CANCEL_READONLY));

        menu("b.txt", DrawerMenuType.CANCEL_READONLY);
        succeeded(R.string.cancel_readonly, "/");
        assertFalse(resource("b.txt").isReadonly());
        assertTrue(offered("b.txt").contains(DrawerMenuType.READONLY));
    }

    /** Another client's PUT over the file; returns the HTTP status. */
    private int putAs(String user, String password, String name, String text) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(url + "/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // Basic authorization is built by hand from user:password in UTF-8 and Base64.
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        put.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the body and returns the status, including 4xx codes such as 423,
        // without throwing.
        int status = put.getResponseCode();
        put.disconnect();
        return status;
    }
}

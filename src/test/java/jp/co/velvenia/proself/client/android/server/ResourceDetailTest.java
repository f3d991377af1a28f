/*
 * Tests the detail screen of a server file. Raw HTTP requests from two users create b.txt,
 * overwrite it, and lock it before login. The test then opens DETAIL from the file's menu and
 * reads each value, which the screen shows on the line after its title. row looks up that pair in
 * the screen text, and send is the second client.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Base64;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.GetRepositoryResourceDetailActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;

/** The detail screen of a server file shows what the server reports of it. */
public class ResourceDetailTest extends ServerPaneTestSupport {

    @Test
    public void detailShowsTheServersFacts() throws Exception {
        server.user("bob", "pw");
        // 201 means the second user created b.txt, making that user its creator.
        assertEquals(201, send("bob", "pw", "PUT", "b.txt", "first"));
        // 204 means the logged-in user overwrote it with "hello", so the last updater differs from
        // the creator.
        assertEquals(204, send(USER, PASSWORD, "PUT", "b.txt", "hello"));
        // 200 means the exclusive write lock was granted, and its owner is what the attribute row
        // names.
        assertEquals(200, send("bob", "pw", "LOCK", "b.txt", "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\">"
                + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
                + "<D:owner>bob</D:owner></D:lockinfo>"));
        login();
        menu("b.txt", DrawerMenuType.DETAIL);
        GetRepositoryResourceDetailActivity detail = started(activity, GetRepositoryResourceDetailActivity.class).get();
        // The contents view turns visible only once the details have loaded.
        waitUntil("the detail", () -> detail.findViewById(R.id.contents).getVisibility() == View.VISIBLE);
        String[] lines = screen(detail).split("\n");
        assertEquals("b.txt", row(lines, R.string.name));
        assertEquals("bob", row(lines, R.string.creator));
        assertEquals("alice", row(lines, R.string.last_update));
        // "hello" is 5 bytes.
        assertTrue(row(lines, R.string.file_size), row(lines, R.string.file_size).endsWith("(5 bytes)"));
        // The expected date is read back from disk and formatted in the default time zone.
        String modified = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new Date(Files.getLastModifiedTime(data.resolve("b.txt")).toMillis()));
        assertEquals(modified, row(lines, R.string.modified_date));
        assertEquals(context.getString(R.string.locked_by, "bob"), row(lines, R.string.attribute));
        assertEquals("5d41402abc4b2a76b9719d911017c592", row(lines, R.string.md5)); // MD5 of "hello"
    }

    /** The value shown under the row title. */
    private String row(String[] lines, int title) {
        // The bound i + 1 < lines.length keeps the last line, which has no value after it, from
        // being taken as a title.
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].equals(context.getString(title))) return lines[i + 1];
        }
        // A missing title fails the test with the title's text.
        throw new AssertionError("no row " + context.getString(title));
    }

    /** Another client's request; returns the HTTP status. */
    private int send(String user, String password, String method, String name, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/" + name))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // The body is discarded, since only the status is checked.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}

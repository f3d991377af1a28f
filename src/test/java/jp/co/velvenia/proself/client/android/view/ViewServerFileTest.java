/*
 * Opening server files in ViewfileServerActivity is checked end to end: each test writes files
 * into the server's data folder, opens the server pane, taps a file and inspects what the viewer
 * loaded. Text and html are expected as file URLs into the cache folder. Images come through a
 * page served by the app's local HTTP server, which then serves the image only with the cookie the
 * page set. Audio and video play through the ShadowMediaPlayer instances collected in players.
 * Other tests check the text encoding, reuse of a cached copy, the local server's 401 and 403
 * answers, and the toast for a file that vanished.
 */
package jp.co.velvenia.proself.client.android.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.MediaController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ViewfileServerActivity;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;

/**
 * A tapped server file is fetched into the cache folder .filestorage and shown: text and html in
 * the WebView, an image through the local server's imageView.html page, audio and video by the media player.
 */
public class ViewServerFileTest extends AppTestSupport {

    /**
     * Shadows of every MediaPlayer the app creates, in creation order, so index 0 is the first
     * file played in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // A device knows html; Robolectric's MIME table lacks it in some class paths (so under Maven).
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        // Every data source reports a length of 60000 ms and no preparation delay, so players can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs for each new MediaPlayer and keeps its shadow in players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void viewsEachKindOfServerFile() throws Exception {
        // Bytes written as pic.png; the image request must return them unchanged.
        byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3 };
        Files.writeString(data.resolve("note.txt"), "hello note");
        Files.writeString(data.resolve("page.html"), "<p>hello page</p>");
        Files.write(data.resolve("pic.png"), picture);
        Files.write(data.resolve("song.mp3"), new byte[] { 1, 2, 3 });
        Files.write(data.resolve("clip.mp4"), new byte[] { 4, 5, 6 });
        openServer("note.txt");

        // The WebView gets a file URL of the cached copy, and the cache holds the fetched text.
        assertEquals("file://" + cached("note.txt"), loadedUrl(open("note.txt")));
        assertEquals("hello note", Files.readString(cached("note.txt").toPath()));
        assertEquals("file://" + cached("page.html"), loadedUrl(open("page.html")));

        WebView web = webView(open("pic.png"));
        String page = shadowOf(web).getLastLoadedUrl();
        // An image is not loaded directly: the WebView loads the local server's image page, with
        // the cached file's URL as its file parameter.
        assertEquals("http://localhost:8888/android_asset/image/imageView.html?file=file://" + cached("pic.png"), page);
        // The page is fetched with the extra headers the app passed with the URL; without them the
        // local server answers 401.
        HttpURLConnection pageRequest = get(page, shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals(200, pageRequest.getResponseCode());
        assertTrue(read(pageRequest).contains("<img id=\"image\""));
        // Only name=value is kept from Set-Cookie, dropping the attributes after the first
        // semicolon, to send back as Cookie.
        String cookie = pageRequest.getHeaderField("Set-Cookie").split(";")[0];
        // The image itself is asked for by its file URL as the path, with that cookie.
        HttpURLConnection imageRequest = get("http://localhost:8888/file://" + cached("pic.png"), Map.of("Cookie", cookie));
        assertEquals(200, imageRequest.getResponseCode());
        try (InputStream in = imageRequest.getInputStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }

        ViewfileServerActivity audio = open("song.mp3");
        // The audio player is players.get(0), the first one created in this test.
        waitUntil("audio playing", () -> !players.isEmpty() && players.get(0).isReallyPlaying());
        assertEquals(DataSource.toDataSource(cached("song.mp3").getPath()), players.get(0).getDataSource());
        // The audio screen's controller view is visible.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.controller).getVisibility());

        ViewfileServerActivity video = open("clip.mp4");
        // The video's player is the second one created.
        waitUntil("video playing", () -> players.size() > 1 && players.get(1).isReallyPlaying());
        assertEquals(DataSource.toDataSource(cached("clip.mp4").getPath()), players.get(1).getDataSource());
        // Moves the main looper's clock 600 ms forward, so delayed tasks posted up to then run
        // before the controller is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(mediaControllerShown(video));
    }

    @Test
    public void longJapaneseTextIsShownAsUtf8() throws Exception {
        // 1000 copies of a Japanese character, so the text is not ASCII and its encoding matters.
        Files.writeString(data.resolve("memo.txt"), "あ".repeat(1000));
        openServer("memo.txt");
        // The viewer must tell the WebView to read the file as UTF-8.
        assertEquals("UTF-8", webView(open("memo.txt")).getSettings().getDefaultTextEncodingName());
    }

    @Test
    public void sameFileComesFromCacheChangedFileIsFetchedAgain() throws Exception {
        Files.writeString(data.resolve("note.txt"), "first");
        openServer("note.txt");
        loadedUrl(open("note.txt"));
        // server.served counts requests by method and path, and the first view fetches the file
        // once.
        assertEquals(1, server.served("GET", "/dav/note.txt"));

        // A second open of the unchanged file loads the same cached URL without a new GET.
        assertEquals("file://" + cached("note.txt"), loadedUrl(open("note.txt")));
        assertEquals(1, server.served("GET", "/dav/note.txt"));

        // Changing the server file makes the next open fetch it again and replace the cached copy.
        Files.writeString(data.resolve("note.txt"), "second");
        loadedUrl(open("note.txt"));
        assertEquals(2, server.served("GET", "/dav/note.txt"));
        assertEquals("second", Files.readString(cached("note.txt").toPath()));
    }

    @Test
    public void localServerAnswersOnlyThePageWithItsCredentialAndOnlyTheShownFile() throws Exception {
        Files.write(data.resolve("pic.png"), new byte[] { 1, 2, 3 });
        Files.writeString(data.resolve("note.txt"), "not shown");
        openServer("note.txt");
        WebView web = webView(open("pic.png"));
        String page = shadowOf(web).getLastLoadedUrl();
        // With no headers the page is refused with 401.
        assertEquals(401, get(page, Map.of()).getResponseCode());
        HttpURLConnection pageRequest = get(page, shadowOf(web).getLastAdditionalHttpHeaders());
        String cookie = pageRequest.getHeaderField("Set-Cookie").split(";")[0];
        // Even with a valid cookie, a file other than the one shown is refused with 403.
        assertEquals(403, get("http://localhost:8888/file://" + data.resolve("note.txt"), Map.of("Cookie", cookie))
                .getResponseCode());
    }

    @Test
    public void fileGoneFromServerShowsCannotConnect() throws Exception {
        Files.writeString(data.resolve("note.txt"), "soon gone");
        openServer("note.txt");
        // The file is still listed but deleted before the tap.
        Files.delete(data.resolve("note.txt"));
        open("note.txt");
        waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.can_not_connect_to_server), ShadowToast.getTextOfLatestToast());
        // The toast comes without any GET of the file.
        assertEquals(0, server.served("GET", "/dav/note.txt"));
    }

    /** Taps a file of the listed folder, as after Back from the viewer before, and starts the viewer it asks for. */
    private ViewfileServerActivity open(String name) {
        // openViewer taps the row in the server pane and starts the activity of that class.
        return openViewer(serverPane(), name, ViewfileServerActivity.class);
    }

    private File cached(String name) {
        // Cached copies sit under .filestorage in the external cache directory, by file name.
        return new File(context.getExternalCacheDir(), ".filestorage/" + name);
    }

    private static WebView webView(ViewfileServerActivity activity) {
        // Waits until the container holds a WebViewFragment whose WebView has loaded a URL; a null
        // last URL means nothing has loaded yet.
        waitUntil("the WebView loads", () -> activity.findFragmentById(R.id.fragment_container) instanceof WebViewFragment
                && shadowOf(((WebViewFragment) activity.findFragmentById(R.id.fragment_container)).webView)
                        .getLastLoadedUrl() != null);
        return ((WebViewFragment) activity.findFragmentById(R.id.fragment_container)).webView;
    }

    private static String loadedUrl(ViewfileServerActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static HttpURLConnection get(String url, Map<String, String> headers) throws Exception {
        // The connection is opened but not yet sent; it is sent when the caller first asks for the
        // response code or body, after the headers are set.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Whether a shown window of the activity holds a MediaController that is showing. */
    private static boolean mediaControllerShown(ViewfileServerActivity activity) {
        // Windows added through the activity's WindowManager, as Robolectric records them; the
        // controller is searched for there because it may sit in a window of its own.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            // A window holding no MediaController is skipped.
            if (findMediaController(window) != null && findMediaController(window).isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static MediaController findMediaController(View view) {
        // Depth-first search: the view itself, then each child in order, returning the first
        // MediaController found.
        if (view instanceof MediaController) {
            return (MediaController) view;
        }
        // The loop runs only for a ViewGroup, so any other view ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MediaController found = findMediaController(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Exercises the local pane with files created by put. A tap opens each type in ViewfileActivity,
 * or hands the file to another app when the tap setting is changed, and the Export drawer item
 * builds a share chooser. The media-type table is reset before each test, so only the five listed
 * extensions resolve. Content addresses given to other apps are queried back through the content
 * resolver, which ties each check to the app's FileProvider reporting a name and a byte size.
 */
package jp.co.velvenia.proself.client.android.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ViewfileActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.AudioViewFragment;
import jp.co.velvenia.proself.client.android.fragment.MediaViewFragment;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;

/** Local pane: open a local file by the on-local-file-tap setting, and export it through the share chooser. */
public class LocalOpenExportTest extends AppTestSupport {

    /**
     * Every content address given to another app must start with this authority prefix; describe
     * checks the prefix before querying.
     */
    private static final String PROVIDER = "content://jp.co.velvenia.proself.client.android.fileprovider/";

    /** The device's table of media types for the files here: Robolectric's own lacks "html" when run by Maven. */
    @Before
    public void mediaTypes() {
        ShadowMimeTypeMap types = shadowOf(MimeTypeMap.getSingleton());
        // Clearing first means any extension not added below has no type.
        types.clearMappings();
        types.addExtensionMimeTypeMapping("txt", "text/plain");
        types.addExtensionMimeTypeMapping("html", "text/html");
        types.addExtensionMimeTypeMapping("png", "image/png");
        types.addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        types.addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    @Test
    public void tapOpensTextHtmlAndImageInTheWebViewAndPlaysAudioAndVideo() throws Exception {
        File note = put("note.txt", "hello");
        File page = put("page.html", "<p>hi</p>");
        File picture = put("pic.png", "png");
        File song = put("song.mp3", "mp3");
        File clip = put("clip.mp4", "mp4");
        // The device's decoders: each media file plays for a second.
        for (File media : new File[] {song, clip}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + media.getPath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        startApp();

        assertEquals("file://" + note.getPath(), ((WebViewFragment) open("note.txt")).webView.getUrl());
        assertEquals("file://" + page.getPath(), ((WebViewFragment) open("page.html")).webView.getUrl());
        // An image goes through the imageView.html asset page instead, with the file address as
        // its file parameter.
        assertEquals("http://localhost:8888/android_asset/image/imageView.html?file=file://" + picture.getPath(),
                ((WebViewFragment) open("pic.png")).webView.getUrl());
        // Audio goes to AudioViewFragment and video to MediaViewFragment, and both are playing
        // right after opening.
        assertTrue(((AudioViewFragment) open("song.mp3")).isPlaying());
        assertTrue(((MediaViewFragment) open("clip.mp4")).isPlaying());
    }

    @Test
    public void otherTapSettingHandsTheFileToAnotherAppThroughTheFileProvider() throws Exception {
        put("note.txt", "hello");
        // Setting 1 is the hand-off choice, the same one the settings screen calls open in app.
        AppPreferences.setOnLocalFileTap(context, 1);
        startApp();
        tap(localPane(), "note.txt");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // describe reads note.txt and 5, the byte length of hello, from the provider.
        assertEquals("note.txt 5", describe(view.getData()));
    }

    @Test
    public void exportOffersTheFileToOtherAppsOnly() throws Exception {
        put("note.txt", "hello");
        // One mail app registered for text/plain ACTION_SEND is the only other app that can take
        // the file.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        startApp();
        drawer(menuIcon(localPane(), "note.txt"), DrawerMenuType.EXPORT);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent and its initial intents are gathered together; exactly one,
        // the mail app's, means nothing else is offered, this app included.
        List<Intent> offered = new ArrayList<>();
        offered.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable more : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add((Intent) more);
        }
        assertEquals(1, offered.size());
        assertEquals("org.example.mail.Compose", offered.get(0).getComponent().getClassName());
        assertEquals("note.txt 5", describe((Uri) offered.get(0).getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void exportWithNoOtherAppSaysItCannotExportAndKeepsTheList() throws Exception {
        put("note.txt", "hello");
        startApp();
        drawer(menuIcon(localPane(), "note.txt"), DrawerMenuType.EXPORT);

        // With no receiver registered, only a cannot_export toast appears, nothing is started, and
        // the list stays as it was.
        assertEquals(context.getString(R.string.cannot_export), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(names(localPane()).contains("note.txt"));
    }

    /** Taps a file in the local list and opens the viewer the app asks for; returns the fragment it shows. */
    private Fragment open(String name) {
        return openViewer(localPane(), name, ViewfileActivity.class).findFragmentById(R.id.fragment_container);
    }

    /** The name and size of the file behind a content address, as the other app asks the app's FileProvider. */
    private String describe(Uri uri) {
        assertTrue(uri.toString(), uri.toString().startsWith(PROVIDER));
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Only the first row is read, and its display name and size are joined by a space.
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " "
                    + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }
}

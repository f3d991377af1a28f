package jp.co.velvenia.proself.client.android.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalTopResourceListFragment;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

/** What the local pane's tests share: files in the app's own folder on the device storage, and the pane's list. */
abstract class LocalPaneSupport extends AppTestSupport {

    /** The app keeps the storage list and the "open the last folder at start" flag in statics, which live as long as
     * the process does; each test is a new start of the app. The device's media store is there. */
    @Before
    public void freshStart() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        StorageUtils.getStorageLists();
        LocalTopResourceListFragment.localDeepFlag = true;
    }

    /** The app's own folder, "/.File Storage" on the external storage, which the local pane opens at start. */
    protected static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), ".File Storage");
    }

    /** Writes a file below the app's folder, making its folders. */
    protected static File put(String relativePath, String content) throws Exception {
        File file = new File(appFolder(), relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The text of a file. */
    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper on for that many milliseconds, for what the app posts with a delay. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The fragment the local pane (the second one) shows now. */
    @SuppressWarnings("unchecked")
    protected static <T extends AbstFragment> T shown(ScrollActivity activity) {
        AbstManageFragment local = (AbstManageFragment) activity.findFragmentById(R.id.second_content);
        return (T) local.findFragmentById(R.id.fragment_container);
    }

    /** The names of the resource rows, in the order the list shows them. */
    protected static List<String> names(AbstListFragment fragment) {
        return names(fragment.getListView());
    }

    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IResource) {
                names.add(((IResource) adapter.getItem(i)).getName());
            }
        }
        return names;
    }

    /** Taps the row at a position, as a person does. */
    protected static void tap(AbstListFragment fragment, int position) {
        tap(fragment.getListView(), position);
    }

    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps the resource row of that name. */
    protected static void tap(AbstListFragment fragment, String name) {
        tap(fragment.getListView(), name);
    }

    protected static void tap(ListView list, String name) {
        tap(list, position(list, name));
    }

    /** Opens the side menu from the menu bar (name null) or from a row's menu icon, and taps the entry of that type. */
    protected static void drawer(ScrollActivity activity, AbstListFragment fragment, String name, DrawerMenuType type) {
        if (name == null) {
            fragment.findViewById(R.id.action_edit_right).performClick();
        } else {
            ListView list = fragment.getListView();
            list.getAdapter().getView(position(list, name), null, list).findViewById(R.id.menu_icon).performClick();
        }
        // The drawer slides open and shut on animation frames, which Robolectric does not draw: end each slide at once.
        ListView menu = (ListView) activity.findViewById(R.id.drawer_menu);
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        layout.openDrawer(menu, false);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (row.getTag() == type) {
                menu.performItemClick(row, i, i);
                layout.closeDrawer(menu, false);
                idle();
                return;
            }
        }
        throw new AssertionError(type + " is not in the menu");
    }

    /** The dialog shown last. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether the dialog shown last says that. */
    protected static boolean shows(String text) {
        return ShadowDialog.getLatestDialog() != null && dialogText().contains(text);
    }

    /** The texts of the dialog shown last. */
    protected static String dialogText() {
        StringBuilder text = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Types a name into the name dialog and presses OK. */
    protected static void enterName(String name) {
        ((EditText) dialog().findViewById(R.id.name)).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IResource && ((IResource) adapter.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed: " + names(list));
    }
}

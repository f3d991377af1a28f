package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * The server pane as a person uses it: log in by tapping the server row, tap rows, open a row's menu and pick
 * an entry of the drawer, answer dialogs. Lists are read from the list's adapter, in the order it shows them.
 */
public abstract class ServerPaneTestSupport extends AppTestSupport {

    protected ScrollActivity activity;

    /** Starts the app with one server and taps its row; returns once the top folder is listed. */
    protected RepositoryResourceListFragment login() {
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        tapRow(pane(), 0);
        return awaitList("/");
    }

    /** The fragment shown in the server pane. */
    protected AbstListFragment pane() {
        AbstManageFragment first = (AbstManageFragment) activity.findFragmentById(R.id.first_content);
        return (AbstListFragment) first.findFragmentById(R.id.fragment_container);
    }

    /** Waits until the server pane lists the folder at the given path, as the server has it now. */
    protected RepositoryResourceListFragment awaitList(String path) {
        return awaitList(path, null);
    }

    /** The same, with a listing fetched after the given task of the pane. */
    private RepositoryResourceListFragment awaitList(String path, AbstProselfTask after) {
        waitUntil("the list of " + path, () -> {
            if (!(pane() instanceof RepositoryResourceListFragment)) return false;
            RepositoryResourceListFragment list = (RepositoryResourceListFragment) pane();
            return normalized("/dav" + path).equals(normalized("/" + list.getPath()))
                    && list.getTask() instanceof GetResourceListTask && list.getTask() != after
                    && list.getTask().finishTaskFlag && names().equals(onServer(path));
        });
        return (RepositoryResourceListFragment) pane();
    }

    private static String normalized(String path) {
        String p = path == null ? "/" : path.replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The names in the data folder at the path, sorted as the list sorts by name: folders first. */
    protected List<String> onServer(String path) {
        List<String> folders = new ArrayList<>(), files = new ArrayList<>();
        File[] all = data.resolve(path.substring(1)).toFile().listFiles();
        if (all != null) {
            for (File f : all) (f.isDirectory() ? folders : files).add(f.getName());
        }
        folders.sort(null);
        files.sort(null);
        folders.addAll(files);
        return folders;
    }

    /** The resource names the server pane lists, in their order. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        if (!(pane() instanceof RepositoryResourceListFragment)) return names;
        ListAdapter adapter = pane().getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IResource) names.add(((IResource) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** The listed resource of that name. */
    protected IResource resource(String name) {
        ListAdapter adapter = pane().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof IResource && ((IResource) item).getName().equals(name)) return (IResource) item;
        }
        throw new AssertionError(name + " is not listed: " + names());
    }

    /** The list position of the listed resource of that name. */
    protected int position(String name) {
        IResource resource = resource(name);
        ListAdapter adapter = pane().getListView().getAdapter();
        int at = 0;
        while (adapter.getItem(at) != resource) at++;
        return at;
    }

    /** Taps a row of a list fragment, as a finger does. */
    protected static void tapRow(AbstListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps the row's menu icon and then the drawer's entry of that type. */
    protected void menu(String name, DrawerMenuType type) {
        ListView list = pane().getListView();
        View row = list.getAdapter().getView(position(name), null, list);
        row.findViewById(R.id.menu_icon).performClick();
        idle();
        pick(type);
    }

    /** The entries the row's menu offers; the drawer is closed again. */
    protected List<DrawerMenuType> offered(String name) {
        ListView list = pane().getListView();
        View menuIcon = list.getAdapter().getView(position(name), null, list).findViewById(R.id.menu_icon);
        menuIcon.performClick();
        settleDrawer();
        ListView drawer = activity.findViewById(R.id.drawer_menu);
        List<DrawerMenuType> types = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            types.add((DrawerMenuType) drawer.getAdapter().getView(i, null, drawer).getTag());
        }
        menuIcon.performClick();
        settleDrawer();
        return types;
    }

    /** Taps the folder's menu button in the pane's menu bar and then the drawer's entry of that type. */
    protected void folderMenu(DrawerMenuType type) {
        pane().findViewById(R.id.action_edit_right).performClick();
        idle();
        pick(type);
    }

    /** Taps the drawer's entry of that type once the drawer has slid open; the drawer then slides shut. */
    private void pick(DrawerMenuType type) {
        settleDrawer();
        ListView drawer = activity.findViewById(R.id.drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            if (entry.getTag() == type) {
                drawer.performItemClick(entry, i, i);
                settleDrawer();
                return;
            }
        }
        throw new AssertionError(type + " is not offered");
    }

    /**
     * Robolectric draws no frames, so the drawer's slide is finished as the frames would finish it: its time
     * passes (and with it what the app posted for later) and the drawer computes its scroll.
     */
    private void settleDrawer() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
        idle();
    }

    /** The dialog fragment of that tag shown by the server pane. */
    protected Dialog dialog(String tag) {
        Fragment fragment = pane().getManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return ((DialogFragment) fragment).getDialog();
    }

    /** The latest alert dialog, once one showing that message is up. */
    protected static AlertDialog awaitAlert(String message) {
        waitUntil("a dialog saying " + message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(messageOf((AlertDialog) ShadowDialog.getLatestDialog())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    protected static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the success dialog of the operation named by the string, confirms it and waits for the list. */
    protected void succeeded(int operation, String path) {
        AlertDialog success = awaitAlert(context.getString(R.string.was_successful, context.getString(operation)));
        AbstProselfTask operationTask = ((RepositoryResourceListFragment) pane()).getTask();
        ok(success);
        awaitList(path, operationTask);
    }
}

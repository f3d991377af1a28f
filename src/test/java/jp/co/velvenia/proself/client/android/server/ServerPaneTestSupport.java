/*
 * Drives the server pane as a user would and checks its listing against the files under data,
 * which the server serves. login and succeeded both end in awaitList. It polls until the pane
 * shows the wanted path, a finished listing task other than a given one, and names equal to
 * onServer for that path. Rows are read by building each adapter view afresh, so off-screen rows
 * count. Form helpers type into the settings overlay and save it with Back.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * The server pane as a person uses it: log in by tapping the server row, tap rows, open a row's menu, the menu bar
 * and the drawer, fill in forms and answer dialogs. Lists are read from the list's adapter, in the order it shows them.
 */
public abstract class ServerPaneTestSupport extends AppTestSupport {

    /** Starts the app with one server and taps its row; returns once the top folder is listed. */
    protected RepositoryResourceListFragment login() {
        // The server is stored before the app starts so the server list shows it; awaitList then
        // blocks until the top folder's listing has finished and matches the data folder.
        addServer("Office", USER, PASSWORD);
        startApp();
        tapServer();
        return awaitList("/");
    }

    /** Waits until the server pane lists the folder at the given path, as the server has it now. */
    protected RepositoryResourceListFragment awaitList(String path) {
        // A null after lets any finished listing task end the wait.
        return awaitList(path, null);
    }

    /** The same, with a listing fetched after the given task of the pane. */
    private RepositoryResourceListFragment awaitList(String path, AbstProselfTask after) {
        // The pane is type-checked first because waitUntil polls this while other screens show,
        // and the cast would fail there.
        waitUntil("the list of " + path, () -> {
            if (!(serverPane() instanceof RepositoryResourceListFragment)) return false;
            RepositoryResourceListFragment list = serverPane();
            // For path "/" the left side "/dav/" normalizes to "/dav", and a pane path of "dav/"
            // gives "//dav/" and then "/dav", so they match. The names must also equal onServer,
            // so a listing fetched before a change on disk keeps the wait going.
            return normalized("/dav" + path).equals(normalized("/" + list.getPath()))
                    && list.getTask() instanceof GetResourceListTask && list.getTask() != after
                    && list.getTask().finishTaskFlag && names().equals(onServer(path));
        });
        return serverPane();
    }

    private static String normalized(String path) {
        // Null counts as the root; runs of slashes collapse to one and one trailing slash is
        // dropped unless the whole path is "/", e.g. "//dav//docs/" gives "/dav/docs".
        String p = path == null ? "/" : path.replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The names in the data folder at the path, sorted as the list sorts by name: folders first. */
    protected List<String> onServer(String path) {
        List<String> folders = new ArrayList<>(), files = new ArrayList<>();
        // The path must start with a slash, which is cut so it resolves inside data, with "/"
        // giving data itself; listFiles yields null for a missing path or a plain file, leaving
        // the list empty.
        File[] all = data.resolve(path.substring(1)).toFile().listFiles();
        if (all != null) {
            for (File f : all) (f.isDirectory() ? folders : files).add(f.getName());
        }
        // sort(null) uses natural String order, which is case-sensitive, so "B" sorts before "a".
        folders.sort(null);
        files.sort(null);
        folders.addAll(files);
        return folders;
    }

    /** The resource names the server pane lists, in their order. */
    protected List<String> names() {
        return serverPane() instanceof RepositoryResourceListFragment ? names(serverPane()) : new ArrayList<>();
    }

    /** The listed resource of that name. */
    protected IResource resource(String name) {
        // A missing name fails with the current listing in the message.
        if (row(serverPane(), name) < 0) throw new AssertionError(name + " is not listed: " + names());
        return (IResource) serverPane().getListView().getAdapter().getItem(row(serverPane(), name));
    }

    /** Whether the server pane lists a folder with an entry of that name. */
    protected boolean lists(String name) {
        // This is a substring test on the joined row texts, so a name that is only part of a
        // longer entry also counts.
        return serverPane() instanceof RepositoryResourceListFragment && rows().contains(name);
    }

    /** The texts of every row of the server pane, scrolled through, one row a line. */
    protected String rows() {
        ListView list = serverPane().getListView();
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        // Each row view is built with no view to recycle, so rows scrolled out of sight are read
        // too; with no adapter the result is empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            text.append(texts(adapter.getView(i, null, list), " ")).append('\n');
        }
        return text.toString();
    }

    /** Taps the row's menu icon and then the drawer's entry of that type. */
    protected void menu(String name, DrawerMenuType type) {
        drawer(menuIcon(serverPane(), name), type);
    }

    /** The entries the row's menu offers; the drawer is closed again. */
    protected List<DrawerMenuType> offered(String name) {
        View menuIcon = menuIcon(serverPane(), name);
        List<DrawerMenuType> types = openDrawer(menuIcon);
        // Tapping the same icon again closes the drawer, and settleDrawer runs before returning so
        // the next step finds it closed.
        menuIcon.performClick();
        settleDrawer();
        return types;
    }

    /** Taps the folder's menu button in the pane's menu bar and then the drawer's entry of that type. */
    protected void folderMenu(DrawerMenuType type) {
        drawer(serverPane().findViewById(R.id.action_edit_right), type);
    }

    /** Opens the drawer from the menu bar of the server pane and picks its entry of that type. */
    protected void drawer(DrawerMenuType type) {
        // The menu bar is looked up in the fragment held by first_content rather than in the
        // server pane.
        drawer(activity.findFragmentById(R.id.first_content).getView().findViewById(R.id.action_menu), type);
    }

    /** The dialog fragment of that tag shown by the server pane. */
    protected Dialog dialog(String tag) {
        Fragment fragment = serverPane().getManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return ((DialogFragment) fragment).getDialog();
    }

    /** Waits for the success dialog of the operation named by the string, confirms it and waits for the list. */
    protected void succeeded(int operation, String path) {
        AlertDialog success = awaitDialog(context.getString(R.string.was_successful, context.getString(operation)));
        // The pane's task is taken before OK is pressed, so awaitList waits for a listing task
        // other than this one and an earlier listing is not mistaken for the refresh.
        AbstProselfTask operationTask = ((RepositoryResourceListFragment) serverPane()).getTask();
        press(success, AlertDialog.BUTTON_POSITIVE);
        awaitList(path, operationTask);
    }

    /** The server settings form in its overlay. */
    protected View form() {
        return activity.findViewById(R.id.server_preference_fragment_container);
    }

    /** Fills in the settings form: name, address, and the user and password saved with it. */
    protected void fillForm(String name, String address) {
        type(form(), R.id.name_preference, name);
        type(form(), R.id.server_preference, address);
        ((CheckBox) form().findViewById(R.id.save_auth_info_preference).findViewById(R.id.row_value)).setChecked(true);
        type(form(), R.id.user_preference, USER);
        type(form(), R.id.password_preference, PASSWORD);
    }

    /** Leaves the settings form with Back and answers Yes to saving it. */
    protected void saveForm() {
        activity.onBackPressed();
        idle();
        ok(context.getString(R.string.do_you_want_to_save_server_config));
    }

    /** Types into the text field of a row of a form or dialog. */
    protected static void type(View form, int row, String text) {
        ((TextView) form.findViewById(row).findViewById(R.id.row_value)).setText(text);
    }

    /** Types user and password into a log-in dialog and taps OK. */
    protected static void logIn(AlertDialog dialog, String user, String password) {
        ((TextView) dialog.findViewById(R.id.user)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}

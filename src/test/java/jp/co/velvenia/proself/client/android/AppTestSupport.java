/*
 * Base class for the app's Robolectric tests: each test starts from a device-like fresh state with
 * a running StandInServer and ends with everything it started stopped. newProcessAndServer runs
 * before each test to mount storage, register MediaStoreStandIn as the "media" provider, reset the
 * app's statics by reflection and start the server on a port the system picks. Tests then call
 * launch or openServer and drive the screens through the tap, drawer, dialog and viewer helpers,
 * each of which runs the main looper itself. endRunning runs after each test, closes the viewer,
 * waits for transfers, AsyncTasks and logout timers, and always stops the server.
 */
package jp.co.velvenia.proself.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.activity.SelectActivity;
import jp.co.velvenia.proself.client.android.select.fragment.SelectManageFragment;
import jp.co.velvenia.proself.client.android.select.fragment.SelectServerFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import standin.server.StandInServer;

/**
 * What the app's tests share: each test is a new process of the app on a new device (its shared storage mounted
 * under Robolectric's temporary folders, a media store, the app's statics as a new process has them), the stand-in
 * file server on a free port of 127.0.0.1 with the user alice, the app started from its launcher as a person who has
 * seen the tour and granted storage, and a person's taps on rows, the drawer and dialogs. After a test, what it left
 * running ends: the viewer with its local server on port 8888, transfers, the logout timer, the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * The only account the server knows; openServer saves a server setting with these credentials.
     */
    protected static final String USER = "alice";
    protected static final String PASSWORD = "secret";

    /**
     * JUnit makes a new directory for every test and deletes it afterwards, so server files never
     * carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set anew before each test; tests check server-side files under data and connect the app
     * through url.
     */
    protected StandInServer server;
    protected Path data;
    protected String url;
    protected Context context;
    /** The ScrollActivity the test started last. */
    protected ScrollActivity activity;
    /**
     * The single viewer open at a time; closeViewer destroys it before the next one starts and
     * again after the test.
     */
    private ActivityController<? extends Activity> viewer;

    @Before
    public void newProcessAndServer() throws Exception {
        // The application Robolectric created for this test, whose onCreate has already run.
        context = RuntimeEnvironment.getApplication();
        // Mounted before any activity starts, so the app's storage checks at start-up see shared
        // storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Runs before any activity is built, so the first screen reads the initial values of these
        // statics.
        resetStatics();
        data = folder.newFolder("data").toPath();
        // The server serves the files under data at the /dav path and accepts only USER with
        // PASSWORD.
        server = new StandInServer(data, "/dav", 600).user(USER, PASSWORD);
        // Port 0 lets start choose a free port and return it, so the url always names the port
        // actually bound.
        url = "http://127.0.0.1:" + server.start(0) + "/dav";
    }

    /**
     * The statics the app keeps state in, set to their initial values (ProselfApp.onCreate, which Robolectric has run
     * for this test, sets its own again). The test JVM keeps them from one test to the next, a device's new process
     * does not.
     */
    private static void resetStatics() throws Exception {
        // Each call names a class below the app package and then alternates field names and
        // values; a misspelt field throws NoSuchFieldException, and the test fails before it
        // begins.
        reset("ProselfApp", "duringLogoutFlag", false, "RepositoryLoginMap", new HashMap<>(), "domain", "",
                "autoLoginServerInfos", new AutoLoginServerInfoList(), "SSOLoginFlag", false, "deepSSOLoginFlag", false,
                "selectNotCacheFlag", false, "moveToApplicationFolderFlag", false, "timeoutPasscodeFlag", false);
        reset("activity.ScrollActivity", "deleteAllInfoFlag", false, "passcodeFlag", false, "first", true);
        reset("activity.SingleSignOnActivity", "passcodeFlag", false);
        reset("util.StorageUtils", "storageListCache", null, "selectedStorageCache", null, "skipResumeServerReload", false);
        reset("task.GetResourceTask", "isExecGetResource", false);
        reset("task.event.AutoLoginTaskHandler", "remoteWipeFlag", false);
        reset("fragment.server.RepositoryResourceListFragment", "cannotConnectServerFlag", false);
        reset("fragment.server.RepositoryManageFragment", "lastAuthCout", 0, "authCount", 0, "index", 0,
                "rUsername", null, "rPassword", null, "copyOrMoveFlag", false, "copyMoveUploadFlag", false,
                "updateServerCheckBoxFlag", false, "isSpecialDirectory", false, "isAuthDialogShown", false);
        reset("fragment.server.RepositoryListFragment", "applicationStartFlag", true);
        reset("fragment.dialog.ProxyAuthInfoInputDialogFragment", "isShowing", false);
        reset("fragment.dialog.AuthInfoInputDialogFragment", "isShowing", false);
        reset("fragment.dialog.WebpubDialogFragment", "abstTaskFragment", null, "publicAddress", null, "rootDialog", null);
        reset("fragment.dialog.PasswordResetDialogFragment", "passcodeHideFlag", false);
        reset("fragment.config.AppPreferenceFragment", "allDeleteFlag", false);
        reset("fragment.config.AppPreferenceManageFragment", "firstPasscodeFlag", false, "mismatchPasscodeFlag", false);
        reset("fragment.event.base.AbstTaskFragmentHandler", "deepCount", 0);
        reset("fragment.PasscodeInputFragment", "isPasscodeShown", false, "deleteAllFlag", false);
        reset("fragment.base.AbstResourceListFragment", "onceFlag", false, "mode", 0);
        reset("fragment.base.AbstRepositoryListFragment", "emptyFlag", false);
        reset("fragment.base.AbstLocalTopListFragment", "localDeepFlag", true);
        reset("fragment.base.AbstTaskFragment", "finishFragmentFlag", false);
        reset("fragment.local.LocalResourceListFragment", "localWritableFlag", false, "localPath", null);
        reset("fragment.local.LocalManageFragment", "localManageOneBackFlag", false);
        reset("select.fragment.SelectPasscodeInputFragment", "isPasscodeShown", false, "deleteAllFlag", false);
        reset("select.fragment.SelectSingleSignOnFragment", "passcodeFlag", false);
        reset("receiver.ProgressReceiver", "instance", null);
        reset("service.base.AbstProselfService", "noticeIDcount", 0, "notificationThreadList", new LinkedHashMap<>());
        reset("service.DragUploadService", "ThreadList", new HashMap<>(), "upThreadList", new HashMap<>(), "ServerDomain", "/");
        reset("service.DragDownloadService", "ThreadList", new HashMap<>(), "ServerDomain", "/");
        reset("widget.LogoutThread", "fragment", null, "cancelFlag", false, "backgroundFlag", false, "logoutTime", 0L);
    }

    /** Sets static fields of an app class (named below the app's package): name, value, name, value, ... */
    private static void reset(String appClass, Object... namesAndValues) throws Exception {
        // Steps by two, with names at even and values at odd indexes; an odd-length array throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            staticField(appClass, (String) namesAndValues[i]).set(null, namesAndValues[i + 1]);
        }
    }

    private static Field staticField(String appClass, String name) throws Exception {
        // The class name is relative to this class's package, e.g. "task.GetResourceTask".
        Field field = Class.forName(AppTestSupport.class.getPackage().getName() + "." + appClass).getDeclaredField(name);
        // setAccessible opens private statics to get and set, which take null as the target for a
        // static field.
        field.setAccessible(true);
        return field;
    }

    /** Ends what the test left running, so none of it acts in the next test. */
    @After
    public void endRunning() throws Exception {
        // try/finally makes the server stop even when one of the waits below times out.
        try {
            // Closed first, because the viewer's page server holds a port that the next test's
            // viewer needs.
            closeViewer();
            // Each pair names a static map of running threads; the wait passes once every thread
            // in it has ended.
            for (String[] threads : new String[][] {{"service.base.AbstProselfService", "notificationThreadList"},
                    {"service.DragUploadService", "ThreadList"}, {"service.DragUploadService", "upThreadList"},
                    {"service.DragDownloadService", "ThreadList"}}) {
                Map<?, ?> running = (Map<?, ?>) staticField(threads[0], threads[1]).get(null);
                // The values are copied into a list on every check, so the stream works on a
                // snapshot; every value must be a Thread, or the cast fails.
                waitUntil("the transfers to end", () -> new ArrayList<>(running.values()).stream()
                        .noneMatch(thread -> ((Thread) thread).isAlive()));
            }
            // the app's AsyncTasks deliver their results to this test's screens, not into the next test's start
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Repeats because idle() can hand results to the screens, which may queue further
            // tasks; the loop ends only when the pool is idle after the looper has run.
            do {
                waitUntil("the app's tasks to end", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
                idle();
            } while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty());
            // LogoutThread's timers look at its statics each second: stopped, they end; the others' Timers wait untimed.
            LogoutThread.logoutTime = Long.MAX_VALUE;
            LogoutThread.backgroundFlag = false;
            LogoutThread.cancelFlag = true;
            // Only threads named like java.util.Timer threads and in TIMED_WAITING count, the
            // state of a timer waiting for its next tick; timers waiting without a timeout are
            // ignored and cannot hold the test up.
            waitUntil("the logout timers to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                    thread -> thread.getName().startsWith("Timer-") && thread.getState() == Thread.State.TIMED_WAITING));
        } finally {
            // Stopped last, so the tasks and transfers waited on above could still reach it.
            server.stop();
        }
    }

    /** Starts ScrollActivity from the launcher, past the first-start tour and the storage permission. */
    protected ActivityController<ScrollActivity> launch() {
        // Set before buildActivity, because setup() runs the whole start from create to resume at
        // once and leaves no later point before the start.
        AppPreferences.setTourViewed(context, 1);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ScrollActivity> app = Robolectric.buildActivity(ScrollActivity.class).setup();
        // Kept in activity so that serverPane, localPane and the drawer helpers act on this
        // screen.
        activity = app.get();
        idle();
        return app;
    }

    /**
     * For tests that need only the activity, not its controller.
     */
    protected ScrollActivity startApp() {
        return launch().get();
    }

    /** Stores a server setting at the next index, as RepositoryPreferenceFragment saves a new one. */
    protected int addServer(String name, String user, String password) {
        // The stored count is the next free index, so count N gives index N and then count N+1.
        int index = AppPreferences.getRepositoryCount(context);
        AppPreferences.setRepositoryCount(context, index + 1);
        // Only the name, this test's url, the user and the password vary; all other settings are
        // passed as the fixed values shown.
        RepositoryPreferences.save(context, index, name, url, false, true, user, password,
                false, "", "", false, false, "", "", "", "");
        return index;
    }

    /** Starts the app with one server and taps it; returns its top folder's list once the named entry is listed. */
    protected RepositoryResourceListFragment openServer(String shown) {
        // Named Office; when it is the only server it is row 0, which tapServer taps.
        addServer("Office", USER, PASSWORD);
        startApp();
        tapServer();
        // The type check keeps row() from searching the server list, which stays in the pane until
        // the folder list replaces it.
        waitUntil(shown + " listed", () -> serverPane() instanceof RepositoryResourceListFragment
                && row(serverPane(), shown) >= 0);
        return serverPane();
    }

    /** Taps the first server of the server list. */
    protected void tapServer() {
        tap(serverPane(), 0);
    }

    /** The list a pane of the activity shows now: the child of the manage fragment in that container. */
    @SuppressWarnings("unchecked")
    protected static <T extends AbstListFragment> T pane(Activity activity, int container) {
        // Two lookups: the activity's container holds a manage fragment, which holds the list in
        // its own fragment_container; a wrong T fails with ClassCastException where the caller
        // uses the result.
        Fragment manager = ((AbstActivity) activity).findFragmentById(container);
        return (T) ((AbstManageFragment) manager).findFragmentById(R.id.fragment_container);
    }

    protected <T extends AbstListFragment> T serverPane() {
        // first_content is the container that holds the server pane.
        return pane(activity, R.id.first_content);
    }

    protected <T extends AbstListFragment> T localPane() {
        // second_content is the container that holds the local pane.
        return pane(activity, R.id.second_content);
    }

    /** The list position of the resource row of that name, or -1. */
    protected static int row(ListView list, String name) {
        // A null list or adapter counts as not listed, so waitUntil can poll before the list
        // exists.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only IResource rows are matched, by exact name; other rows are passed over.
            if (adapter.getItem(i) instanceof IResource && ((IResource) adapter.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    protected static int row(AbstListFragment fragment, String name) {
        return row(fragment.getListView(), name);
    }

    /** The names of the resource rows, in the order the list shows them. */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Unlike row(), a null list throws here; a null adapter gives an empty list.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IResource) names.add(((IResource) adapter.getItem(i)).getName());
        }
        return names;
    }

    protected static List<String> names(AbstListFragment fragment) {
        return names(fragment.getListView());
    }

    /** Taps the row at a position, as a finger does. */
    protected static void tap(ListView list, int position) {
        // The row view is built fresh from the adapter rather than taken from the list's children,
        // and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // idle() runs what the click posted, so the caller sees its effect at once.
        idle();
    }

    protected static void tap(AbstListFragment fragment, int position) {
        tap(fragment.getListView(), position);
    }

    /** Taps the resource row of that name. */
    protected static void tap(ListView list, String name) {
        // The failure message lists the names shown, to tell a missing row from a wrong name.
        if (row(list, name) < 0) throw new AssertionError(name + " is not listed: " + names(list));
        tap(list, row(list, name));
    }

    protected static void tap(AbstListFragment fragment, String name) {
        tap(fragment.getListView(), name);
    }

    /** The menu icon of the resource row of that name. */
    protected static View menuIcon(AbstListFragment fragment, String name) {
        ListView list = fragment.getListView();
        if (row(list, name) < 0) throw new AssertionError(name + " is not listed: " + names(list));
        // Returns the icon of a newly built row view, not of one in the list's children; the
        // caller clicks that view.
        return list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.menu_icon);
    }

    /** Taps what opens the drawer (a row's menu icon, a menu bar item), then the drawer's entry of that type. */
    protected void drawer(View opener, DrawerMenuType type) {
        openDrawer(opener);
        pick(type);
    }

    /** Taps what opens the drawer and returns the drawer's entries, once it has slid open. */
    protected List<DrawerMenuType> openDrawer(View opener) {
        // The click only starts the slide; settleDrawer completes it before the entries are read.
        opener.performClick();
        settleDrawer();
        ListView drawer = activity.findViewById(R.id.drawer_menu);
        List<DrawerMenuType> types = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each entry's tag holds its DrawerMenuType, the same tag that pick() compares.
            types.add((DrawerMenuType) drawer.getAdapter().getView(i, null, drawer).getTag());
        }
        return types;
    }

    /** Taps the open drawer's entry of that type; the drawer then slides shut. */
    protected void pick(DrawerMenuType type) {
        ListView drawer = activity.findViewById(R.id.drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            // Compared with ==, so the tag must be the very object passed as type.
            if (entry.getTag() == type) {
                // Clicked like tap() clicks a row, with the freshly built entry view.
                drawer.performItemClick(entry, i, i);
                settleDrawer();
                return;
            }
        }
        throw new AssertionError(type + " is not offered");
    }

    /**
     * Robolectric draws no frames, so the drawer's slide is finished as the frames would finish it: its time
     * passes (and with it what the app posted for later) and the drawer computes its scroll each frame.
     */
    protected void settleDrawer() {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // Ten frames of 100 ms, one second in all; each frame first lets time pass, then lets the
        // layout advance its scroll.
        for (int frame = 0; frame < 10; frame++) {
            idleFor(100);
            layout.computeScroll();
        }
        // A last idle runs what the finished slide posted.
        idle();
    }

    /** Builds the activity the caller has just started, which must be of that class. */
    protected static <T extends Activity> ActivityController<T> started(Activity caller, Class<T> type) {
        // Takes the oldest started intent not yet taken; when nothing was started it is null and
        // the next line throws NullPointerException.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The class is checked by name before building, so a wrong screen fails with both names
        // shown.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        idle();
        return opened;
    }

    /** Waits until the app starts a service by its class (those named by package only are passed over); returns it. */
    protected Intent awaitStartedService() {
        // A one-element array lets the lambda pass its result out.
        Intent[] started = new Intent[1];
        waitUntil("a service started", () -> {
            // Takes started services off the queue; intents with no component are taken and
            // dropped, and the loop stops at the first one with a component.
            for (Intent i; started[0] == null && (i = shadowOf((Application) context).getNextStartedService()) != null; ) {
                if (i.getComponent() != null) started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Opens the screen the caller has just started, of that class, while the caller stops. */
    protected static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> caller, Class<T> screen) {
        // The caller is paused and stopped first, as when a new screen covers it, and only then is
        // the new screen built.
        caller.pause().stop();
        return started(caller.get(), screen);
    }

    /** Taps a file of the list and starts the viewer the app asks for, after closing the one before (its page
     * server holds a port). */
    protected <T extends Activity> T openViewer(AbstListFragment list, String name, Class<T> type) {
        closeViewer();
        tap(list, name);
        // started() asserts the class, so a file that the app opens in another viewer fails here.
        viewer = started(activity, type);
        return type.cast(viewer.get());
    }

    private void closeViewer() {
        if (viewer != null) {
            // Paused, stopped and destroyed in lifecycle order, then forgotten so closeViewer can
            // run again harmlessly.
            viewer.pause().stop().destroy();
            viewer = null;
        }
    }

    /** Ends a screen the caller started: its result goes back to the caller, which comes to the front again. */
    protected static void returnTo(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) {
        // The shadow records what the screen passed to setResult, which is read here as the result
        // code and intent.
        ShadowActivity finished = shadowOf(screen.get());
        // The screen's own intent is the request given back; receiveResult matches it to the
        // request code the caller started it with.
        Intent request = screen.get().getIntent();
        // The order follows a real return: the top screen pauses, the caller restarts, receives
        // the result and resumes, and only then is the old screen stopped and destroyed.
        screen.pause();
        caller.restart();
        shadowOf(caller.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
        caller.resume();
        screen.stop().destroy();
        idle();
    }

    /** Starts the share target as another app shares with it; returns its upload screen. */
    protected static UploadSelectTopFragment share(Intent send) {
        // Built directly from the given intent, as when another app shares, without the launch()
        // settings.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, send).setup().get();
        idle();
        SelectManageFragment manage = (SelectManageFragment) select.findFragmentById(R.id.contents);
        return (UploadSelectTopFragment) manage.findFragmentByTag("select_top_container_tag");
    }

    /** On the upload screen, taps the server field, picks the first server and taps the folder field; returns its folders. */
    protected static UploadSelectResourceListFragment openFolders(UploadSelectTopFragment top) {
        // Each click is followed by idle so that the next lookup finds the fragment it opened.
        top.getDialog().findViewById(R.id.server).performClick();
        idle();
        for (Fragment f : top.getManager().getFragments()) {
            // Taps row 0, the first server, in every SelectServerFragment present.
            if (f instanceof SelectServerFragment) tap(((SelectServerFragment) f).getListView(), 0);
        }
        top.getDialog().findViewById(R.id.folder).performClick();
        idle();
        return (UploadSelectResourceListFragment) top.getManager().findFragmentByTag("select_container_tag");
    }

    /** The app's own folder, ".File Storage" on the device storage, made if missing. */
    protected static File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), ".File Storage");
        // mkdirs returns false when the folder already exists, which is ignored.
        folder.mkdirs();
        return folder;
    }

    /** Writes a file below the app's folder, making its folders. */
    protected static File put(String relativePath, String content) throws Exception {
        File file = new File(appFolder(), relativePath);
        file.getParentFile().mkdirs();
        // Files.writeString writes UTF-8 and replaces an existing file.
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** Waits for a shown alert dialog whose message or title says that. */
    protected static AlertDialog awaitDialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("a dialog saying " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // String.valueOf turns a missing message or title into "null", so the comparison
                // never throws; when several dialogs match, the last one found is kept.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))
                                || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a button of a dialog: AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    protected static void press(AlertDialog dialog, int button) {
        // getButton returns null for a button the dialog does not have, and the click then throws
        // NullPointerException.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Waits for the dialog that says that and taps its OK. */
    protected static void ok(String text) {
        press(awaitDialog(text), AlertDialog.BUTTON_POSITIVE);
    }

    /** Runs the main looper once. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on for that many milliseconds, for what the app posts with a delay. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while background tasks go on; fails after 15 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // A wall-clock deadline, because the background threads waited for run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle comes first, so a condition already met after queued main-thread work passes
            // without sleeping.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives worker threads time between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown views of an activity, one a line. */
    protected static String screen(Activity activity) {
        // Every text, including the last one, is followed by a line break.
        return texts(activity.getWindow().getDecorView(), "\n");
    }

    /** The texts of a dialog, one a line. */
    protected static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView(), "\n");
    }

    /** The texts of the shown text views in a view, each followed by the separator. */
    protected static String texts(View view, String separator) {
        // A hidden subtree contributes nothing, so text in gone views never appears.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Empty text views add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(separator);
        }
        // Depth-first in child order, the order of the view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i), separator));
        }
        return text.toString();
    }

    /**
     * The device's media store ("content://media"), which the app tells of files it renames, moves and deletes.
     * Robolectric has none; this one holds no entries, as the media store of a device that has not scanned them yet.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as created; query and insert return null,
         * and delete and update report 0 rows, as an empty store would.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

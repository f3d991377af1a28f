package jp.co.velvenia.proself.client.android.transfer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.DrawerMenuAdapter;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectListFragment;
import jp.co.velvenia.proself.client.android.service.base.AbstProselfService;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

/**
 * What the transfer tests share: the app opened at a server's top folder beside the local pane, rows found by
 * name, a drag between the panes, the drawer, the question dialogs, and the services the app starts, run as the
 * system runs them.
 */
abstract class TransferTestSupport extends AppTestSupport {

    protected ScrollActivity activity;

    /**
     * A new device for each test: its shared storage mounted, as on a phone (Robolectric's default is
     * "removed"). The app keeps its storage list, progress receiver and first-start flag for the life of its
     * process; each test has a new Application and storage folder, so they are set anew, as in a new process.
     */
    @Before
    public void newDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtils.getStorageLists();
        setStatic(ProgressReceiver.class, "instance", null);
        setStatic(ScrollActivity.class, "first", true);
    }

    /** Lets the transfers a test started end before its server stops, so none reports into the next test. */
    @After
    public void transfersEnded() {
        waitUntil("the transfers to end", () -> AbstProselfService.notificationThreadList.values().stream()
                .noneMatch(Thread::isAlive));
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app with one server and taps it, as a person does; returns its top folder's list. */
    protected RepositoryResourceListFragment openServer(String waitFor) {
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        ListView servers = pane(R.id.first_content).getListView();
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        waitUntil("the server's top folder", () -> pane(R.id.first_content) instanceof RepositoryResourceListFragment
                && row(pane(R.id.first_content), waitFor) >= 0);
        return (RepositoryResourceListFragment) pane(R.id.first_content);
    }

    /** The app's folder on the device, which the local pane opens at. */
    protected static File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), ".File Storage");
        folder.mkdirs();
        return folder;
    }

    protected LocalResourceListFragment local() {
        return (LocalResourceListFragment) pane(R.id.second_content);
    }

    protected AbstListFragment pane(int containerId) {
        return (AbstListFragment) ((AbstFragment) activity.findFragmentById(containerId)).findFragmentById(R.id.fragment_container);
    }

    /** The list position of the resource with this name, or -1. */
    protected static int row(Object list, String name) {
        ListView view = list instanceof AbstListFragment ? ((AbstListFragment) list).getListView()
                : ((AbstSelectListFragment) list).getListView();
        for (int i = 0; i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            if (item instanceof IResource && name.equals(((IResource) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The row's view, laid out as the list shows it. */
    protected static View rowView(AbstListFragment list, int position) {
        ListView view = list.getListView();
        return view.getAdapter().getView(position, null, view);
    }

    protected static void tap(AbstListFragment list, String name) {
        int position = row(list, name);
        list.getListView().performItemClick(rowView(list, position), position, position);
    }

    /**
     * Long-taps the row, which starts the drag (events 0x10000008/9), and drops it on the other pane: the
     * drop reaches the activity's drag listener at a point beyond the panes' border (events 0x10000010/11).
     */
    protected void drag(AbstListFragment list, String name) {
        int position = row(list, name);
        ListView view = list.getListView();
        View rowView = view.getChildAt(position - view.getFirstVisiblePosition());
        view.getOnItemLongClickListener().onItemLongClick(view, rowView, position, position);
        idle();
        int beyond = list.getParentContainerId() == R.id.first_content ? 100000 : -100000;
        MotionEvent drop = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, beyond, beyond, 0);
        activity.onDragEnd(rowView, drop);
        drop.recycle();
        idle();
    }

    /** Taps the row's menu icon, which opens the drawer for it, then the drawer's entry of this type. */
    protected void chooseFromDrawer(AbstListFragment list, String name, DrawerMenuType type) {
        ListView view = list.getListView();
        view.getChildAt(row(list, name) - view.getFirstVisiblePosition()).findViewById(R.id.menu_icon).performClick();
        idle();
        // The drawer slides in over frames Robolectric does not draw: end the slide at once.
        ListView drawer = activity.findViewById(R.id.drawer_menu);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerMenuAdapter.DrawerMenuItem) drawer.getItemAtPosition(i)).getType() == type) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                idle();
                return;
            }
        }
        fail("the drawer offers no " + type);
    }

    /** Waits for the app to start the service, then runs it as the system does. */
    protected <T extends IntentService> Intent runService(Class<T> service) {
        Application app = (Application) context;
        Intent[] started = new Intent[1];
        waitUntil(service.getSimpleName() + " started", () -> {
            for (Intent i; started[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        Robolectric.buildService(service, started[0]).create().startCommand(0, 1);
        return started[0];
    }

    /** Waits until the app has sent a broadcast with this action; returns the broadcasts so far and forgets them. */
    protected List<Intent> waitForBroadcast(String action) {
        waitUntil(action, () -> shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction())));
        List<Intent> sent = new ArrayList<>(shadowOf((Application) context).getBroadcastIntents());
        shadowOf((Application) context).clearBroadcastIntents();
        return sent;
    }

    /** The text of the app's latest notification, or "" before the first. */
    protected String notificationText() {
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return all.isEmpty() ? "" : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Waits for the dialog asking this question, then answers it with its positive or negative button. */
    protected static void answer(String question, boolean positive) {
        waitUntil(question, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && question.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }
}

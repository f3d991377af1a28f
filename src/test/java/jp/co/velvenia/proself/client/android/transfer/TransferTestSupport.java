package jp.co.velvenia.proself.client.android.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;

/**
 * What the transfer tests share: a drag between the panes, the overwrite question, and the services the app
 * starts, run as the system runs them, with their broadcasts and notifications.
 */
abstract class TransferTestSupport extends AppTestSupport {

    protected LocalResourceListFragment local() {
        return localPane();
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

    /** Waits for the app to start the service, then runs it as the system does. */
    protected <T extends IntentService> Intent runService(Class<T> service) {
        Intent started = awaitStartedService();
        while (!started.getComponent().getClassName().equals(service.getName())) started = awaitStartedService();
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return started;
    }

    /**
     * Waits until the app has sent a broadcast with this action; returns the broadcasts so far and forgets them.
     * The services send from their own threads, so the shared list is read under its own lock.
     */
    protected List<Intent> waitForBroadcast(String action) {
        List<Intent> all = shadowOf((Application) context).getBroadcastIntents();
        waitUntil(action, () -> {
            synchronized (all) {
                return all.stream().anyMatch(i -> action.equals(i.getAction()));
            }
        });
        synchronized (all) {
            List<Intent> sent = new ArrayList<>(all);
            shadowOf((Application) context).clearBroadcastIntents();
            return sent;
        }
    }

    /** The text of the app's latest notification, or "" before the first. */
    protected String notificationText() {
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return all.isEmpty() ? "" : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Waits for the dialog asking this question, then answers it with its positive or negative button. */
    protected static void answer(String question, boolean positive) {
        press(awaitDialog(question), positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
    }
}

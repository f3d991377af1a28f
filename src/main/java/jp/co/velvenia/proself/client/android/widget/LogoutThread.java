/*
 * Runs a check once a second on a java.util.Timer thread, steered by static fields that other code
 * sets. While backgroundFlag is false and the clock has passed logoutTime, it calls executeLogout
 * on the stored fragment and stops the timer. Setting cancelFlag stops the timer without logging
 * out. The fragment must be set before the deadline passes, and executeLogout runs on the timer
 * thread, not the UI thread.
 */
package jp.co.velvenia.proself.client.android.widget;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;

public class LogoutThread {

    public static AbstFragment fragment;
    public static boolean cancelFlag;
    public static boolean backgroundFlag;
    /**
     * Deadline in epoch milliseconds, compared against System.currentTimeMillis on each tick.
     */
    public static long logoutTime;

    public static void start() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // While backgroundFlag is true, the tick returns before the cancelFlag check, so
                // even a cancel waits until the flag clears.
                if (backgroundFlag) {
                    return;
                }
                if (logoutTime < System.currentTimeMillis()) {
                    fragment.executeLogout();
                    timer.cancel();
                }
                if (cancelFlag) {
                    timer.cancel();
                }
            }
        }, 0, 1000);
    }
}

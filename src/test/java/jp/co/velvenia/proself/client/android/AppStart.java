/*
 * Prints what the first screen shows when the app is launched, as a readable text dump with no
 * assertions. start() builds ScrollActivity with a launcher intent and runs the main looper so
 * that posted start-up work finishes. It then prints every visible text view by walking the decor
 * view and names each activity the screen started on its own. The test fails only when building
 * the activity or printing throws.
 */
package jp.co.velvenia.proself.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.velvenia.proself.client.android.activity.ScrollActivity;

/**
 * The app's start on its host. Robolectric stands in for the device: it creates the manifest's launcher,
 * ScrollActivity, through its lifecycle as a launcher tap does, and this class prints what the screen shows.
 * Run by the README's start command: {@code mvn -B install -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, post-create, resume and visible in one call, so the screen
        // is laid out as after a launcher tap.
        ScrollActivity activity = Robolectric.buildActivity(ScrollActivity.class, launch).setup().get();
        // Runs what the activity posted to the main looper during start-up, so the dump includes
        // views it filled in later.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
        // Each call takes the next recorded start from the queue, so the loop lists every start
        // once and ends when none is left.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== and starts " + (next.getComponent() != null
                    ? next.getComponent().getShortClassName() : next.getAction()));
        }
    }

    /** Prints the texts of the shown views, one a line, in screen order. */
    static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id (getId is -1 then) print with empty brackets.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Runs the nested Host through JUnit so that its RobolectricTestRunner provides an Android
 * runtime, and main turns the outcome into the exit status. Host follows one launch. It builds and
 * prints the manifest's launcher activity, then clicks its start button. The intent from that
 * click builds MainActivity. The main looper is advanced until that activity's progress is gone.
 * Then the home screen and the objects pinned in Parse's local datastore are printed. Printing
 * walks each view tree depth first, starting at the window's decor view.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its Android host (not a test): TaltanorApplication and the
 * launcher activity come from the manifest, Start is tapped as a first-run user does, and the
 * texts of the intro and home screens are printed with the shares and sheets home loaded.
 * Needs the Parse stand-in running (build/start.sh starts it).
 */
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore does not throw when a test fails: failures are collected in the Result, so
        // their traces are printed here.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when run() finished without an exception or failed assertion, and
        // 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The manifest's launcher activity is resolved here, so the intro class is not named
            // in this code.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // setup() runs create, start, post-create, resume and visible, so the views are
            // attached and laid out before their texts are read.
            Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            print("Intro screen", intro);

            intro.findViewById(R.id.activity_intro_start_button).performClick();
            // Robolectric does not start activities itself: getNextStartedActivity returns the
            // intent the click passed to startActivity, and MainActivity is built from it here.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
            // The main looper is advanced in 50 ms steps until the progress indicator is gone,
            // giving up after 400 rounds, which is 20 s of looper time. The 20 ms real sleep per
            // round, 8 s at most, gives work on other threads time to finish and post its results.
            for (int i = 0; i < 400 && main.isProgressShowing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // One more second of looper time runs callbacks that were posted with a delay after
            // loading ended, before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print("Home screen", main);

            System.out.println("Recent shares:");
            // fromPin reads only Parse's local datastore, so these lists show what the app pinned
            // under these names, not what the server holds.
            for (ParseObject share : ParseQuery.getQuery("Share").fromPin(context.getString(R.string.pin_recent_shares)).find()) {
                System.out.println("  @" + share.getString("fromUserUsername") + ": " + share.getString("shareText")
                        + (share.getBoolean("hidden") ? " (hidden)" : ""));
            }
            System.out.println("Share sheets:");
            for (ParseObject sheet : ParseQuery.getQuery("ShareSheet").fromPin(context.getString(R.string.pin_trending_share_sheets)).find()) {
                System.out.println("  " + sheet.getString("feedTitle") + ", " + sheet.getList("shareObjs").size() + " shares");
            }
        }

        private static void print(String title, Activity activity) {
            System.out.println(title + ":");
            printTexts(activity.getWindow().getDecorView());
        }

        /**
         * Children are visited in index order, so texts print in view-tree order, not by position
         * on screen. isShown is false when this view or any ancestor is not visible, which skips
         * that whole subtree.
         */
        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            // Pages laid out beside the screen (the intro's next page) are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}

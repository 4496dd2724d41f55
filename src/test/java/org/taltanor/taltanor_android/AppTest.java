/*
 * Gives the app's Robolectric tests a shared base. Helpers open activities through Robolectric
 * controllers and record each one, so the @After hook can tear them all down and then reset Parse
 * before the next test. Parse results arrive as main-looper callbacks, so waitUntil and settle
 * pump that looper in short steps while real time also passes, and tests assert only once the
 * awaited state appears. Further helpers log in or sign up users, end a session on the server,
 * click and read the latest dialog, and fetch sample objects by query.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs as Android starts it (TaltanorApplication from the manifest)
 * against the Parse stand-in with its sample content (stubs/parse-server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Activities are closed, so that none stays registered with the EventBus for the next test.
     */
    @After
    public void closeActivitiesAndResetParse() throws InterruptedException {
        for (ActivityController<?> controller : started) {
            // Each controller gets the full pause, stop, destroy chain; one whose activity is
            // already past a step throws, and the catch lets the loop go on to the others.
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // An activity the test has finished or stopped already.
            }
        }
        // Reached even when some controllers failed to close, because their exceptions are
        // swallowed above.
        ParseReset.reset();
    }

    /**
     * Runs the main looper, where Parse delivers its callbacks, until the condition holds. The
     * clock moves on with it, so delayed messages (Picasso's batches) are delivered too.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 20 seconds, because the awaited work may finish on
        // other threads that the looper's clock does not drive.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock on by 50 ms and runs everything due; with the 20
            // ms sleep a round takes about 70 ms of real time, so roughly 285 rounds fit before
            // the deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked only after the looper has run, so callbacks posted before the call are
            // delivered before the first check; an exception from the condition propagates out of
            // waitUntil.
            if (condition.call()) {
                return;
            }
            // Gives real time to background threads, whose results are then posted and run in the
            // next round.
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the method returns normally only when the condition
        // held.
        fail("timed out waiting until " + what);
    }

    /**
     * Lets the main looper and the background work run for a while, for checks that nothing happens.
     */
    static void settle() throws Exception {
        // 25 rounds give 1.25 s of looper clock and at least 0.5 s of real time; there is no
        // condition to stop early, so stray work has that long to show up before a test asserts
        // that nothing happened.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start, resume and visible, so it is fully
        // shown when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * The activity created and started only: the main looper has not run since, so what it loads
     * is still on its way.
     */
    <T extends Activity> ActivityController<T> openLoading(Class<T> activityClass, Intent intent) {
        // Unlike open, the activity is not resumed until the test moves it on, as the recreate and
        // restart cases do.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create().start();
        started.add(controller);
        return controller;
    }

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // For tests that need only the activity; the controller is still recorded for teardown.
        return open(activityClass, intent).get();
    }

    static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next one
        // and null once none is left, which the assertNull checks rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    static ParseUser logIn(String username) throws ParseException {
        // Every account the tests use has this password, the same one signUpNewUser sets.
        return ParseUser.logIn(username, "password");
    }

    /**
     * The current, anonymous user made into an account with a name no other test uses.
     */
    static ParseUser signUpNewUser() throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        // The user has no object id until the app's launch has saved it; signing up earlier would
        // act on a user the launch is still saving.
        waitUntil("the launch has saved the user", () -> user.getObjectId() != null);
        // System.nanoTime keeps each name distinct within a run and makes a clash with an earlier
        // run's account on the same server unlikely.
        user.setUsername("user" + System.nanoTime());
        user.setPassword("password");
        // signUp blocks, so the user is a saved account with a session token when this returns.
        user.signUp();
        return user;
    }

    /**
     * Ends the current user's session on the server while the app keeps its token, as when a
     * session expires. The launch's saves end first: a request of theirs still in flight would
     * have the server cache the session again.
     */
    static void expireSession() throws Exception {
        ParseReset.awaitSaves();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "taltanor");
        connection.setRequestProperty("X-Parse-Client-Key", "taltanor-client-key");
        // The token the app keeps is the one ended on the server; the client's copy is left
        // unchanged.
        connection.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        // Reading the response is what sends the request; a failed logout throws an IOException
        // out of the test.
        connection.getInputStream().close();
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs whatever the click handler posted, such as a dismissal or a finish, before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ParseObject sample(String className, String key, Object value) throws ParseException {
        // getFirst blocks and throws ParseException when nothing matches, so a missing sample
        // fails the test at once.
        return ParseQuery.getQuery(className).whereEqualTo(key, value).getFirst();
    }

    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; otherwise its visible texts in view-tree order
        // joined with |, e.g. title|message|button, compared by the tests as one string.
        return dialog == null ? null : String.join("|", texts(dialog.getWindow().getDecorView()));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view is skipped together with all its children, so texts of gone or invisible
        // parts never appear.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty texts are left out, so an empty title adds no blank entry between separators;
            // buttons are TextViews, so their labels are collected too.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Depth-first in child index order, so a parent's own text comes before its
                    // children's.
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}

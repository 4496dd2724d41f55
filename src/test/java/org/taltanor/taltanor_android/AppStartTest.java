/*
 * Checks what happens at app start and on push messages, under Robolectric against the Parse
 * server. The launch test runs Application.onCreate a second time after ParseReset, which stands
 * for a second start over the same stored state. The push tests call the receiver and the main
 * screen directly, passing the JSON that arrives in the com.parse.Data extra. The session test
 * hands SessionErrorHandler built exceptions, so no real network error is needed.
 */
package org.taltanor.taltanor_android;

import android.app.Notification;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Launch, intro, push and expired session.
 */
public class AppStartTest extends AppTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void launchSavesAnAnonymousUserAndPointsTheInstallationAtIt() throws Exception {
        // The launch enables the local datastore before anything else is checked.
        assertTrue(Parse.isLocalDatastoreEnabled());
        ParseUser user = ParseUser.getCurrentUser();
        // The user is created locally at once and gets an objectId only when the launch's save
        // returns.
        waitUntil("the user is saved", () -> user.getObjectId() != null);
        ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
        // RunCount is 1 after this first launch, and the record is flagged anonymous.
        assertEquals(1, saved.getInt("RunCount"));
        assertTrue(saved.getBoolean("isAnon"));
        assertTrue(ParseAnonymousUtils.isLinked(user));
        // The installation holds the very same user object, not just its id.
        assertSame(user, ParseInstallation.getCurrentInstallation().getParseUser("user"));
        waitUntil("the installation is saved", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);

        // The next launch finds the installation pointing at the user already and leaves it as it is.
        ParseReset.reset();
        // onCreate runs the launch again over the same stored user and installation.
        context.onCreate();
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // Not dirty means the second launch changed nothing on the installation, so there is
        // nothing to save.
        assertFalse(ParseInstallation.getCurrentInstallation().isDirty());
    }

    @Test
    public void introShowsSixPagesAndStartOpensHomeOnce() throws Exception {
        // The strings are listed in page order, so texts[page] is the text expected on that page.
        int[] texts = {R.string.activity_intro_screen_0, R.string.activity_intro_screen_1, R.string.activity_intro_screen_2,
                R.string.activity_intro_screen_3, R.string.activity_intro_screen_4, R.string.activity_intro_screen_5};
        IntroActivity intro = start(IntroActivity.class, new Intent(context, IntroActivity.class));
        ViewPager pager = (ViewPager) intro.findViewById(R.id.activity_intro_viewpager);
        RadioGroup dots = (RadioGroup) intro.findViewById(R.id.activity_intro_radiogroup);
        assertEquals(6, pager.getAdapter().getCount());
        for (int page = 0; page < 6; page++) {
            pager.setCurrentItem(page);
            settle();
            // The dot at the page's index is checked, which ties the radio group to the pager.
            assertEquals(dots.getChildAt(page).getId(), dots.getCheckedRadioButtonId());
            // Each page's view is found by a tag holding its index.
            TextView text = (TextView) pager.findViewWithTag(page).findViewById(R.id.fragment_intro_explanation);
            assertEquals(context.getString(texts[page]), text.getText().toString());
        }

        intro.findViewById(R.id.activity_intro_start_button).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        // Start opens the main screen and finishes the intro, so Back cannot return to it.
        assertTrue(intro.isFinishing());

        // A later launch skips the intro and hands its extras on.
        IntroActivity again = start(IntroActivity.class, new Intent(context, IntroActivity.class).putExtra("com.parse.Data", "{}"));
        Intent home = nextStarted(again);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("{}", home.getStringExtra("com.parse.Data"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void pushNotificationIsBlackWithTheAppSound() {
        assertEquals(2131165184, R.raw.coin);
        Intent push = new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"alert\":\"Someone liked your photo\",\"type\":\"like\",\"shareId\":\"abc\"}");
        TaltanorPushBroadcastReceiver receiver = new TaltanorPushBroadcastReceiver();
        Notification notification = receiver.getNotification(context, push);
        assertEquals(android.graphics.Color.BLACK, notification.color);
        assertEquals(Uri.parse("android.resource://org.taltanor.taltanor_android/2131165184"), notification.sound);
        // The defaults include vibration and lights but not the default sound, which the app's own
        // coin sound replaces.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals(context.getResources().getResourceEntryName(2131165184), "coin");

        // Parse opens the launcher activity through a task stack; the app adds the open to the analytics.
        receiver.onPushOpen(context, push);
    }

    @Test
    public void aLikePushOpensTheLikesOfItsShareAndOtherPushesDoNot() throws Exception {
        MainActivity liked = start(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("com.parse.Data", "{\"type\":\"like\",\"shareId\":\"abc\"}"));
        // A like push opens Likes for the share id carried in its data.
        Intent likes = nextStarted(liked);
        assertEquals(LikesActivity.class.getName(), likes.getComponent().getClassName());
        assertEquals("abc", likes.getStringExtra("shareId"));

        // Another push type and data that is not JSON both open nothing, and the bad JSON does not
        // crash the screen.
        for (String data : new String[]{"{\"type\":\"follow\",\"shareId\":\"abc\"}", "not json"}) {
            MainActivity other = start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("com.parse.Data", data));
            assertNull(nextStarted(other));
        }
    }

    @Test
    public void onlyAnExpiredSessionLogsTheUserOut() throws Exception {
        ParseUser user = signUpNewUser();
        // A not-found error leaves the user signed in.
        SessionErrorHandler.handleError(new ParseException(ParseException.OBJECT_NOT_FOUND, "not found"));
        assertSame(user, ParseUser.getCurrentUser());
        SessionErrorHandler.handleError(new ParseException(ParseException.INVALID_SESSION_TOKEN, "invalid session token"));
        // Only an invalid session token logs out: the old user object loses its authentication and
        // a different current user takes its place.
        assertNotSame(user, ParseUser.getCurrentUser());
        assertFalse(user.isAuthenticated());
    }
}

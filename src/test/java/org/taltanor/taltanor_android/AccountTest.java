/*
 * Drives the account screens end to end under Robolectric against a Parse server, checking both
 * what the screens show and what the server ends up storing. Each test opens screens through the
 * shared start and open helpers and acts on their views directly. Background Parse work is awaited
 * with waitUntil before any assert, because saves and queries finish off the main thread. Dialogs
 * are compared as title, message and button text joined by bars. Tests needing a real account call
 * signUpNewUser; the rest run as the anonymous user created at launch, so several first wait for
 * that user to be saved.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile, user search, sign-up and log-in, the drawer, feedback and the web page.
 */
public class AccountTest extends AppTest {

    /**
     * The Robolectric application serves as the context for every intent built here.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The user's objectId travels as the userId extra.
     */
    private ProfileActivity profile(String userId) {
        return start(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("userId", userId));
    }

    /**
     * The cast fails if the id names something other than a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The sign-up and log-in fields are the material EditText, so text is set through it; any
     * other view fails the cast.
     */
    private static void type(android.view.View field, String text) {
        ((com.rey.material.widget.EditText) field).setText(text);
    }

    @Test
    public void profileShowsTheUserAndTheirSharesWithoutEditForOthers() throws Exception {
        ParseUser alice = (ParseUser) sample("_User", "username", "alice");
        ProfileActivity profile = profile(alice.getObjectId());
        // Waiting for the progress indicator to go keeps the text asserts from running before the
        // user's data arrives.
        waitUntil("the shares are in", () -> !profile.isProgressShowing());
        assertEquals("@alice", text(profile, R.id.username_textview));
        // The donated double is formatted as US currency, so 12.5 shows as $12.50.
        assertEquals(NumberFormat.getCurrencyInstance(Locale.US).format(alice.getDouble("donated")), text(profile, R.id.user_donated_textview));
        assertEquals("Swimmer", text(profile, R.id.bio_textview));
        // The edit button is hidden on another user's profile, so only the owner can change the
        // bio.
        assertFalse(profile.findViewById(R.id.edit_bio_button).isShown());
        RecyclerView grid = (RecyclerView) profile.findViewById(R.id.fragment_share_grid_shares_recycler_view);
        // View holders exist only after a layout pass, so the click waits for position 0 to be
        // bound.
        waitUntil("the grid is bound", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent browse = nextStarted(profile);
        // Tapping the first share opens the share browser at position 0, with the sample share
        // first in the id list.
        assertEquals(0, browse.getIntExtra("scrollPosition", -1));
        assertEquals(sample("Share", "shareText", "Clean water for all").getObjectId(),
                browse.getStringArrayListExtra("shareObjectIds").get(0));
    }

    @Test
    public void ownProfileWithoutSharesEditsAndSavesTheBioAndAnonymousGoesToSignUp() throws Exception {
        // The profile needs an objectId, which exists only after the launch's save has returned.
        waitUntil("the launch has saved the user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        ProfileActivity anonymous = profile(ParseUser.getCurrentUser().getObjectId());
        // An anonymous user opening their own profile is sent to sign-up instead.
        waitUntil("sign-up opens", () -> shadowOf(anonymous).peekNextStartedActivity() != null);
        assertEquals(SignUpActivity.class.getName(), nextStarted(anonymous).getComponent().getClassName());

        ParseUser user = signUpNewUser();
        ProfileActivity own = profile(user.getObjectId());
        waitUntil("the profile is in", () -> !own.isProgressShowing());
        assertEquals("@" + user.getUsername(), text(own, R.id.username_textview));
        // A fresh account has donated nothing, so the amount shows as $0.00.
        assertEquals("$0.00", text(own, R.id.user_donated_textview));
        EditText bio = (EditText) own.findViewById(R.id.bio_textview);
        Button edit = (Button) own.findViewById(R.id.edit_bio_button);
        assertTrue(edit.isShown());
        // Without a KeyListener the bio field takes no typing, so it stays read-only until the
        // button is pressed.
        assertNull(bio.getKeyListener());
        edit.performClick();
        assertNotNull(bio.getKeyListener());
        // One button toggles between EDIT BIO and SAVE, and its second click saves.
        assertEquals("SAVE", edit.getText().toString());
        bio.setText("Loves rivers");
        edit.performClick();
        assertEquals("EDIT BIO", edit.getText().toString());
        // The save runs in the background, so the server copy is polled until it holds the new
        // bio.
        waitUntil("the bio is saved", () -> "Loves rivers".equals(ParseUser.getQuery().get(user.getObjectId()).getString("bio")));
    }

    @Test
    public void searchFindsUsersByPartOfTheirNameAndOpensTheirProfile() throws Exception {
        SearchUsersActivity search = start(SearchUsersActivity.class, new Intent(context, SearchUsersActivity.class));
        SearchView searchView = (SearchView) search.findViewById(R.id.fragment_search_searchview);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.fragment_search_recycler_view);
        // An empty query starts no search, so no progress shows.
        searchView.setQuery("", true);
        assertFalse(search.isProgressShowing());
        // Upper-case "LIC" must still find the sample user, so matching ignores case.
        searchView.setQuery("LIC", true);
        waitUntil("the results are in", () -> !search.isProgressShowing() && results.getAdapter().getItemCount() > 0);
        // Anonymous users' generated names may hold the letters too.
        List<String> found = texts(results);
        assertTrue(found.contains("@alice"));
        // Every result must contain "lic" in some case, so no unrelated user appears.
        assertTrue(found.stream().allMatch(name -> name.toLowerCase(Locale.US).contains("lic")));
        // The sample user's row is clicked wherever it sits among the matches.
        results.findViewHolderForAdapterPosition(found.indexOf("@alice")).itemView.performClick();
        Intent profile = shadowOf(context).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(sample("_User", "username", "alice").getObjectId(), profile.getStringExtra("userId"));

        waitUntil("the launch has saved the user", () -> ParseUser.getCurrentUser().getSessionToken() != null);
        // With a session token in place, expiring it makes the next search fail the way a stale
        // session does.
        expireSession();
        searchView.setQuery("bob", true);
        waitUntil("the error shows", () -> latestDialogText() != null);
        assertEquals("Whoops!|Sorry, we're having trouble phoning home. Please try again later|Ok", latestDialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the connection error closes the search screen.
        assertTrue(search.isFinishing());
    }

    @Test
    public void onlyTheLatestSearchOfAScreenStillOpenShowsItsResults() throws Exception {
        SearchUsersActivity search = start(SearchUsersActivity.class, new Intent(context, SearchUsersActivity.class));
        SearchView searchView = (SearchView) search.findViewById(R.id.fragment_search_searchview);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.fragment_search_recycler_view);
        // Two searches run back to back, and the first must not overwrite the second's results if
        // it answers later.
        searchView.setQuery("ali", true);
        searchView.setQuery("bob", true);
        waitUntil("the results are in", () -> !search.isProgressShowing() && results.getAdapter().getItemCount() > 0);
        // Lets any late answer to the first search arrive before the list is checked.
        settle();
        // Anonymous users' generated names may hold "bob" too.
        assertTrue(texts(results).contains("@bob"));
        assertTrue(texts(results).stream().allMatch(name -> name.toLowerCase(Locale.US).contains("bob")));

        ActivityController<SearchUsersActivity> left = open(SearchUsersActivity.class, new Intent(context, SearchUsersActivity.class));
        ((SearchView) left.get().findViewById(R.id.fragment_search_searchview)).setQuery("carol", true);
        // This screen searches and is destroyed before its answer can arrive.
        left.pause().stop().destroy();
        settle();
        // A destroyed screen must show nothing for its late answer, not even an error dialog.
        assertNull(latestDialogText());
    }

    @Test
    public void signUpMakesTheAnonymousUserAnAccount() throws Exception {
        ParseUser anonymous = ParseUser.getCurrentUser();
        waitUntil("the launch has saved the user", () -> anonymous.getObjectId() != null);
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(context, SignUpActivity.class));
        // nanoTime keeps the username unique across runs against the same server.
        String name = "new" + System.nanoTime();
        type(signUp.findViewById(R.id.signup_username_edittext), name);
        type(signUp.findViewById(R.id.signup_email_edittext), name + "@example.com");
        type(signUp.findViewById(R.id.signup_password_edittext), "secret");
        signUp.findViewById(R.id.signup_create_button).performClick();
        waitUntil("sign-up closes", signUp::isFinishing);
        // assertSame proves sign-up upgraded the existing anonymous object instead of creating
        // another user.
        assertSame(anonymous, ParseUser.getCurrentUser());
        // After sign-up the user is no longer linked to anonymous authentication.
        assertFalse(ParseAnonymousUtils.isLinked(anonymous));
        // Logging in with the typed credentials proves the server stored them.
        assertEquals(name, ParseUser.logIn(name, "secret").getUsername());

        SignUpActivity taken = start(SignUpActivity.class, new Intent(context, SignUpActivity.class));
        ParseUser.logOut();
        type(taken.findViewById(R.id.signup_username_edittext), "alice");
        type(taken.findViewById(R.id.signup_password_edittext), "secret");
        taken.findViewById(R.id.signup_create_button).performClick();
        waitUntil("the error shows", () -> latestDialogText() != null);
        // Only the prefix is compared, because the server's reason is appended to the message.
        assertTrue(latestDialogText().startsWith("Whoops!|Sorry, we couldn't sign you up."));
        // A failed sign-up keeps the screen open for another try.
        assertFalse(taken.isFinishing());
    }

    @Test
    public void logInWithPasswordResetAndAWrongPassword() throws Exception {
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(context, SignUpActivity.class));
        // The log-in button swaps the log-in form into the same activity.
        signUp.findViewById(R.id.signup_login_button).performClick();
        // The fragment change is posted to the main looper, so it must settle before the log-in
        // views exist.
        settle();
        type(signUp.findViewById(R.id.username_edittext), "alice");
        type(signUp.findViewById(R.id.password_edittext), "wrong");
        signUp.findViewById(R.id.login_password_button).performClick();
        waitUntil("the error shows", () -> latestDialogText() != null);
        assertEquals("Whoops!|Sorry, we couldn't login. Please check your password and try again.|Ok", latestDialogText());

        signUp.findViewById(R.id.forgot_password_button).performClick();
        // The reset dialog's e-mail field is the first child of the AppCompat custom panel.
        android.support.v7.app.AlertDialog reset = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((com.rey.material.widget.EditText) ((android.view.ViewGroup) reset.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0))
                .setText("bob@example.com");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        File serverLog = new File("stubs/parse-server/server.log");
        // The server logs a line when it sends a reset mail, and the test polls the log for it.
        waitUntil("the mail stand-in has the reset mail", () -> new String(Files.readAllBytes(serverLog.toPath()))
                .contains("password reset mail to bob@example.com"));

        type(signUp.findViewById(R.id.password_edittext), "password");
        signUp.findViewById(R.id.login_password_button).performClick();
        waitUntil("log-in closes", signUp::isFinishing);
        assertEquals("alice", ParseUser.getCurrentUser().getUsername());
        // Log-in also points the current installation at the logged-in user.
        assertSame(ParseUser.getCurrentUser(), ParseInstallation.getCurrentInstallation().getParseUser("user"));
    }

    @Test
    public void facebookLogInStartsFromTheLogInScreenAlsoOnceItIsRecreated() throws Exception {
        ActivityController<SignUpActivity> controller = open(SignUpActivity.class, new Intent(context, SignUpActivity.class));
        controller.get().findViewById(R.id.signup_login_button).performClick();
        settle();
        // recreate rebuilds the activity as a configuration change would, and the log-in screen
        // must survive it and still start the external log-in.
        controller.recreate();
        SignUpActivity signUp = controller.get();
        signUp.findViewById(R.id.login_facebook_button).performClick();
        Intent facebook = shadowOf(signUp).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // Facebook's log-in screen is left, which ends the log-in.
        shadowOf(signUp).receiveResult(facebook, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void aNewSocialAccountMustChooseAFreeUsername() throws Exception {
        ParseUser user = signUpNewUser();
        // needUsername marks an account that still has to pick its name, and the extra below tells
        // the screen to ask for one.
        user.put("needUsername", true);
        user.save();
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(context, SignUpActivity.class).putExtra("needUsername", true));
        settle();
        // The screen opens with a dialog explaining the step.
        assertTrue(latestDialogText().startsWith("Almost Finished Creating Account"));
        assertTrue(signUp.findViewById(R.id.choose_username_container).isShown());
        signUp.onBackPressed();
        // Back is swallowed, so the user cannot leave without a name.
        assertFalse(signUp.isFinishing());

        type(signUp.findViewById(R.id.new_username_edittext), "alice");
        signUp.findViewById(R.id.create_account_button).performClick();
        waitUntil("the name is refused", () -> latestDialogText().startsWith("Whoops!"));
        // A taken name is refused with its own message rather than the general sign-up error.
        assertEquals("Whoops!|That username is already in use, please try another.|Ok", latestDialogText());

        String name = "free" + System.nanoTime();
        type(signUp.findViewById(R.id.new_username_edittext), name);
        signUp.findViewById(R.id.create_account_button).performClick();
        waitUntil("the name is saved", signUp::isFinishing);
        ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
        assertEquals(name, saved.getUsername());
        // Saving a free name also clears needUsername.
        assertFalse(saved.getBoolean("needUsername"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLogOutStartsAFreshAnonymousUser() throws Exception {
        // FeedbackActivity serves as a host for the navigation drawer.
        FeedbackActivity host = start(FeedbackActivity.class, new Intent(context, FeedbackActivity.class));
        Menu menu = ((NavigationView) host.findViewById(R.id.navigation_view)).getMenu();
        // For the anonymous user this item reads Sign Up, and both it and Profile start the Parse
        // log-in screen for a result.
        assertEquals("Sign Up", menu.findItem(R.id.menu_signup).getTitle().toString());
        host.onMenuItemClick(menu.findItem(R.id.menu_profile));
        assertEquals("com.parse.ui.ParseLoginActivity", shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
        host.onMenuItemClick(menu.findItem(R.id.menu_signup));
        assertEquals("com.parse.ui.ParseLoginActivity", shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Cleared so that nextStarted below sees only the home intent.
        shadowOf(host).clearNextStartedActivities();

        host.onMenuItemClick(menu.findItem(R.id.menu_home));
        Intent home = nextStarted(host);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing main screen instead of stacking another one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        host.onMenuItemClick(menu.findItem(R.id.menu_about));
        assertEquals("http://charity.example/about.html", nextStarted(host).getStringExtra("url"));
        host.onMenuItemClick(menu.findItem(R.id.menu_privacy));
        assertEquals("http://charity.example/web/viewer.html?file=%2Fprivacy_policy_tos.pdf", nextStarted(host).getStringExtra("url"));
        host.onMenuItemClick(menu.findItem(R.id.menu_feedback));
        assertEquals(FeedbackActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        host.onMenuItemClick(menu.findItem(R.id.menu_licensing));
        // The licences screen is looked for on the application, not on the host activity.
        assertEquals("com.mikepenz.aboutlibraries.ui.LibsActivity", shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        ParseUser user = signUpNewUser();
        FeedbackActivity signedIn = start(FeedbackActivity.class, new Intent(context, FeedbackActivity.class));
        menu = ((NavigationView) signedIn.findViewById(R.id.navigation_view)).getMenu();
        // Once signed in, the same item reads Log Out.
        assertEquals("Log Out", menu.findItem(R.id.menu_signup).getTitle().toString());
        signedIn.onMenuItemClick(menu.findItem(R.id.menu_profile));
        assertEquals(user.getObjectId(), nextStarted(signedIn).getStringExtra("userId"));
        signedIn.onMenuItemClick(menu.findItem(R.id.menu_signup));
        // Logging out finishes in the background, so the test waits for the redirect to the main
        // screen.
        waitUntil("the user is logged out", () -> shadowOf(signedIn).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(signedIn).getComponent().getClassName());
        assertEquals("User logged out", ShadowToast.getTextOfLatestToast());
        ParseUser fresh = ParseUser.getCurrentUser();
        assertNotSame(user, fresh);
        assertTrue(ParseAnonymousUtils.isLinked(fresh));
        // A new anonymous user replaces the old one and carries isAnon on its record.
        assertTrue(fresh.getBoolean("isAnon"));
    }

    @Test
    public void feedbackRefusesEmptyTextAndSavesTextWithTheUser() throws Exception {
        ParseUser user = signUpNewUser();
        FeedbackActivity feedback = start(FeedbackActivity.class, new Intent(context, FeedbackActivity.class));
        feedback.findViewById(R.id.feedback_send_button).performClick();
        // An empty field is refused at once, with no wait needed.
        assertEquals("Whoops!|Please type feedback before submitting|Ok", latestDialogText());

        // nanoTime makes the message unique, so the query below finds only this save.
        String message = "Great app " + System.nanoTime();
        ((EditText) feedback.findViewById(R.id.feedback_edittext)).setText(message);
        feedback.findViewById(R.id.feedback_send_button).performClick();
        waitUntil("the thanks show", () -> latestDialogText().startsWith("Thanks!"));
        assertEquals("Thanks!|Thanks for the feedback!|Ok", latestDialogText());
        ParseObject saved = ParseQuery.getQuery("Feedback").whereEqualTo("feedbackMessage", message).getFirst();
        // The feedback stores its sender as a pointer to the signed-in user.
        assertEquals(user.getObjectId(), saved.getParseUser("fromUser").getObjectId());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the thanks leads to the main screen.
        assertEquals(MainActivity.class.getName(), nextStarted(feedback).getComponent().getClassName());

        expireSession();
        feedback.findViewById(R.id.feedback_send_button).performClick();
        waitUntil("the error shows", () -> latestDialogText().startsWith("Whoops!"));
        assertEquals("Whoops!|Sorry, we're having trouble phoning home. Please try again later|Ok", latestDialogText());
        // A send that fails on an expired session keeps the typed text, so it can be sent again.
        assertEquals(message, text(feedback, R.id.feedback_edittext));
    }

    @Test
    public void webPageLoadsTheAddressAndBackGoesBackInItsHistoryThenCloses() {
        WebViewActivity page = start(WebViewActivity.class, new Intent(context, WebViewActivity.class).putExtra("url", "http://charity.example/water"));
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        assertEquals("http://charity.example/water", shadowOf(webView).getLastLoadedUrl());
        // JavaScript and DOM storage are both switched on for the page.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        shadowOf(webView).setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With history present, Back goes back one page and leaves the screen open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With no history left, Back closes the screen.
        assertTrue(page.isFinishing());

        // A VIEW intent's data URI is loaded when no url extra is given.
        WebViewActivity viewed = start(WebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://charity.example/trees"))
                .setClass(context, WebViewActivity.class));
        assertEquals("http://charity.example/trees", shadowOf((WebView) viewed.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}

/*
 * Opens BrowseSharesActivity on shares pinned to the local datastore through browse, then finds
 * rows by adapter position. Each test acts on a row and checks its texts, the intents it starts,
 * its dialogs and toasts, and the fields the server holds after a fetch. Like state is read from
 * the like button's selected flag. Users are switched mid-test with signUpNewUser, logIn and
 * ParseUser.logOut, so the same bound row is checked as author, other user and anonymous. Results
 * saved in the background are awaited with waitUntil before they are asserted.
 */
package org.taltanor.taltanor_android;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing shares, liking one, seeing who liked, reporting and deleting.
 */
public class SharesTest extends AppTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void coinSoundPlays() {
        // The device's media player stand-in: every sound lasts half a second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * The share list on the given shares, pinned first as the home feed pins them.
     */
    private ActivityController<BrowseSharesActivity> browse(List<ParseObject> shares) throws Exception {
        // The screen looks shares up by id in the local datastore, so they are pinned before it
        // opens.
        ParseObject.pinAll(shares);
        ArrayList<String> ids = new ArrayList<>();
        for (ParseObject share : shares) {
            ids.add(share.getObjectId());
        }
        ActivityController<BrowseSharesActivity> controller = open(BrowseSharesActivity.class,
                new Intent(context, BrowseSharesActivity.class).putStringArrayListExtra("shareObjectIds", ids)
                        .putExtra("scrollPosition", 0));
        // More than three texts means the row holds the share's content, not just an empty layout.
        waitUntil("the first row is bound", () -> row(controller.get(), 0) != null && texts(row(controller.get(), 0)).size() > 3);
        return controller;
    }

    private static View row(BrowseSharesActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.shares_recycler_view);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the row is not laid out at that position.
        return holder == null ? null : holder.itemView;
    }

    private static ParseObject withPledge(String shareText) throws Exception {
        // include fetches the pledge's fields along with the share, so donationTotal and the
        // charity name are readable without a second fetch.
        return ParseQuery.getQuery("Share").include("pledgeObj").whereEqualTo("shareText", shareText).getFirst();
    }

    private static ParseObject ownShare(ParseUser author) throws Exception {
        ParseObject share = new ParseObject("Share");
        share.put("fromUser", author);
        share.put("fromUserUsername", author.getUsername());
        share.put("shareText", "mine");
        // Readable by all, as the shares the share function makes.
        ParseACL acl = new ParseACL(author);
        acl.setPublicReadAccess(true);
        share.setACL(acl);
        share.put("pledgeObj", ParseQuery.getQuery("Pledge").whereEqualTo("charityString", "Clean Water Fund").getFirst());
        share.save();
        return share;
    }

    private static void tap(View view) {
        // A down and an up at (1,1) with the same timestamp make a tap through the touch path, not
        // performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void rowShowsTheShareAndLeadsToAuthorCharityAndCamera() throws Exception {
        ParseObject share = withPledge("Clean water for all");
        ParseObject pledge = share.getParseObject("pledgeObj");
        BrowseSharesActivity activity = browse(Arrays.asList(share)).get();
        NumberFormat dollars = NumberFormat.getCurrencyInstance(Locale.US);
        // The row formats the pledge total in US dollars, so the expected texts format it the same
        // way, in the row's top-to-bottom order.
        String total = dollars.format(pledge.getDouble("donationTotal"));
        assertEquals(Arrays.asList("@alice", "1 like", "Clean water for all", "Raised for Clean Water Fund", total,
                "@alice's photo caused Acme Corp to donate $1.50 to Clean Water Fund, adding to a total of " + total
                        + ". Your photos can make a difference too!", "Take a photo for this cause"), texts(row(activity, 0)));

        row(activity, 0).findViewById(R.id.username_textview).performClick();
        Intent profile = shadowOf(context).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(share.getParseUser("fromUser").getObjectId(), profile.getStringExtra("userId"));

        row(activity, 0).findViewById(R.id.raised_for_charity_textview).performClick();
        assertEquals("http://charity.example/water", shadowOf(context).getNextStartedActivity().getStringExtra("url"));

        // The camera asks for storage first and goes on once it is granted.
        row(activity, 0).findViewById(R.id.take_photo_button).performClick();
        // The pledge id is stored on the activity before the permission prompt, so the cause
        // survives until the permission result arrives.
        assertEquals(pledge.getObjectId(), activity.pledgeId);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(context).grantPermissions(storage);
        // Robolectric does not answer permission prompts, so the result callback is called by hand
        // with both permissions granted. The activity then starts a chooser for a result.
        activity.onRequestPermissionsResult(222, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void aShareWhosePledgeIsNotInTheLocalDatastoreShowsWhatItHas() throws Exception {
        ParseUser author = signUpNewUser();
        ParseObject share = new ParseObject("Share");
        share.put("fromUserUsername", author.getUsername());
        share.put("shareText", "for a cause not pinned here");
        share.put("donated", 0.5);
        // The pledge pointer names an object that is never pinned, so the row cannot read the
        // charity fields.
        share.put("pledgeObj", ParseObject.createWithoutData("Pledge", "notPinnedHere"));
        // Hidden, so that no other screen lists it.
        share.put("hidden", true);
        share.save();
        BrowseSharesActivity activity = browse(Arrays.asList(share)).get();
        // Without the pledge the row drops its charity lines and shows only author, like count,
        // text and the camera button.
        assertEquals(Arrays.asList("@" + author.getUsername(), "0 likes", "for a cause not pinned here", "Take a photo for this cause"),
                texts(row(activity, 0)));

        // As the featured share of a grid.
        ShareGridAdapter grid = new ShareGridAdapter(new ArrayList<String>(), share.getObjectId(), position -> { });
        RecyclerView.ViewHolder featured = grid.onCreateViewHolder(new FrameLayout(activity), grid.getItemViewType(0));
        grid.onBindViewHolder(featured, 0);
        waitUntil("the featured share is bound", () -> texts(featured.itemView).contains("$0.50"));
        // The featured cell formats donated 0.5 as "$0.50" next to a like count of 0.
        assertEquals(Arrays.asList("$0.50", "0"), texts(featured.itemView));
    }

    @Test
    public void signedInUserLikesOnceAndAnonymousUserIsAskedToLogIn() throws Exception {
        ParseObject share = withPledge("Every drop counts");
        ActivityController<BrowseSharesActivity> controller = browse(Arrays.asList(share));
        BrowseSharesActivity activity = controller.get();
        View heart = likeButton(row(activity, 0));

        tap(heart);
        // With no one signed in, a tap leaves the heart unselected and asks the user to sign up or
        // log in.
        assertFalse(heart.isSelected());
        assertTrue(latestDialogText().contains("Please sign up or log in to like photos."));

        ParseUser user = signUpNewUser();
        tap(heart);
        assertTrue(heart.isSelected());
        // The like reaches the server in the background, so the test waits until the fetched
        // likeUsers list includes the new user.
        waitUntil("the like is recorded", () -> share.fetch().getList("likeUsers").stream()
                .anyMatch(liker -> ((ParseUser) liker).getObjectId().equals(user.getObjectId())));
        int likes = share.getList("likeUsers").size();
        ParseObject pinned = ParseQuery.getQuery("Share").fromLocalDatastore().get(share.getObjectId());
        // The pinned copy is updated too, which the rebind on resume reads from.
        assertTrue(pinned.getList("likeUsers").contains(user));

        // The list binds again from the local datastore when it resumes, with the new like.
        controller.pause().resume();
        // The count reads "1 like" for one liker and "N likes" otherwise.
        waitUntil("the count shows the like", () -> texts(row(activity, 0)).contains(likes + " like" + (likes == 1 ? "" : "s")));
        View again = likeButton(row(activity, 0));
        assertTrue(again.isSelected());
        tap(again);
        settle();
        // A tap on an already-selected heart leaves the server's liker count unchanged, so a user
        // likes a share only once.
        assertEquals(likes, share.fetch().getList("likeUsers").size());
    }

    /**
     * The row's like button; the coin before it shares its container.
     */
    private static View likeButton(View row) {
        ViewGroup container = (ViewGroup) row.findViewById(R.id.like_button_container);
        // The heart is taken as the container's last child.
        return container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void likesScreenFeaturesTheShareAndShowsTheLikersShares() throws Exception {
        ParseObject share = withPledge("Clean water for all");
        String bobsShare = withPledge("Every drop counts").getObjectId();
        LikesActivity likes = start(LikesActivity.class, new Intent(context, LikesActivity.class).putExtra("shareId", share.getObjectId()));
        waitUntil("the likers' shares are in", () -> !likes.isProgressShowing());
        RecyclerView grid = (RecyclerView) likes.findViewById(R.id.fragment_share_grid_shares_recycler_view);
        // The grid's first child is the featured share, shown with its charity line.
        waitUntil("the featured share is bound", () -> texts(grid.getChildAt(0)).contains("Raised for Clean Water Fund"));
        assertTrue(grid.getAdapter().getItemCount() >= 2);

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent browse = nextStarted(likes);
        // The featured share takes grid position 0, so the tapped cell at position 1 maps to
        // scroll position 0 in an id list that excludes the featured share.
        assertEquals(0, browse.getIntExtra("scrollPosition", -1));
        assertTrue(browse.getStringArrayListExtra("shareObjectIds").contains(bobsShare));
        assertFalse(browse.getStringArrayListExtra("shareObjectIds").contains(share.getObjectId()));
    }

    @Test
    public void authorDeletesAndOthersOnlyReportAndAnonymousMustLogIn() throws Exception {
        ParseUser author = signUpNewUser();
        ParseObject share = ownShare(author);
        BrowseSharesActivity activity = browse(Arrays.asList(share)).get();

        row(activity, 0).findViewById(R.id.menu_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The author's menu has two items; item 1 deletes after the confirm button.
        assertEquals(2, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the delete is confirmed", () -> "Photo deleted".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        share.fetch();
        // Deleting sets both deleted and hidden on the server, and hidden on the pinned copy as
        // well.
        assertTrue(share.getBoolean("deleted") && share.getBoolean("hidden"));
        assertTrue(ParseQuery.getQuery("Share").fromLocalDatastore().get(share.getObjectId()).getBoolean("hidden"));

        logIn("alice");
        row(activity, 0).findViewById(R.id.menu_button).performClick();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Another signed-in user sees a single item, which reports the share.
        assertEquals(1, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 0, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the report is confirmed", () -> "Photo reported".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(share.fetch().getBoolean("reported"));

        ParseUser.logOut();
        row(activity, 0).findViewById(R.id.menu_button).performClick();
        // Once logged out, the menu button shows a log-in dialog instead of the menu.
        assertEquals("Log In|Please log in to report/delete a photo.|Ok", latestDialogText());
    }

    @Test
    public void aReportTheServerRefusesShowsTheError() throws Exception {
        ParseObject share = ownShare(signUpNewUser());
        BrowseSharesActivity activity = browse(Arrays.asList(share)).get();
        // Deleting the share on the server after the row is bound makes the later report fail,
        // which shows the error dialog.
        share.delete();
        row(activity, 0).findViewById(R.id.menu_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the error shows", () -> latestDialogText().startsWith("Whoops!"));
        assertEquals("Whoops!|Sorry, we're having trouble phoning home. Please try again later|Ok", latestDialogText());
    }
}

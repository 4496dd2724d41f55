/*
 * Runs the home screen, MainActivity, under Robolectric and checks what its share grid and sheet
 * list show and which screen each tap opens. Most tests call openHome, which waits for the first
 * load to finish before reading any view. The tests then tap grid cells, sheet rows or arc menu
 * items and read the intent that tap started through nextStarted. CloudAnswer.answer fixes what a
 * named cloud function returns, so it is called before the screen starts. Pinned local datastore
 * results show what the app received, even where the screen leaves an item out.
 */
package org.taltanor.taltanor_android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.parse.CloudAnswer;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home feed and its arc menu.
 */
public class HomeFeedTest extends AppTest {

    /**
     * Application context, used both to build launch intents and to resolve the pin names kept in
     * string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts MainActivity and blocks until its progress indicator clears, that is, until the first
     * feed load has ended. Tests that read the grid straight afterwards depend on this wait.
     */
    private MainActivity openHome() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        waitUntil("the feed is in", () -> !main.isProgressShowing());
        return main;
    }

    /**
     * Reads the ids the grid holds by tapping its first cell and taking the id list from the
     * intent that tap started, rather than reading the adapter.
     */
    private static ArrayList<String> gridIds(MainActivity main) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_share_grid_shares_recycler_view);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        return nextStarted(main).getStringArrayListExtra("shareObjectIds");
    }

    @Test
    public void feedShowsVisibleSharesAndSheetsAndOpensTheTappedShare() throws Exception {
        // Two sample shares: one the feed lists and one it must leave out.
        String visible = sample("Share", "shareText", "Clean water for all").getObjectId();
        String hidden = sample("Share", "shareText", "A reported photo").getObjectId();
        MainActivity main = openHome();

        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_share_grid_shares_recycler_view);
        // The thumbnail comes from the S3 address the app names (the S3 stand-in): Picasso's
        // drawable takes the placeholder's place.
        ImageView thumbnail = (ImageView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shareThumbnail);
        // A drawable's default string starts with its class name, so this prefix check shows the
        // image is Picasso's and the placeholder is gone.
        waitUntil("the thumbnail is in", () -> String.valueOf(thumbnail.getDrawable()).startsWith("com.squareup.picasso.PicassoDrawable"));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent browse = nextStarted(main);
        assertEquals(BrowseSharesActivity.class.getName(), browse.getComponent().getClassName());
        // The browse screen scrolls to the tapped cell, here position 1.
        assertEquals(1, browse.getIntExtra("scrollPosition", -1));
        List<String> ids = browse.getStringArrayListExtra("shareObjectIds");
        // The whole grid's ids are handed over, one per grid item, not only the tapped share.
        assertEquals(grid.getAdapter().getItemCount(), ids.size());
        assertTrue(ids.contains(visible));
        assertFalse(ids.contains(hidden));
        // The left-out share is still pinned under the recent-shares pin, so the feed stores
        // everything it receives and drops that share only when it shows the grid.
        List<ParseObject> pinned = ParseQuery.getQuery("Share").fromPin(context.getString(R.string.pin_recent_shares)).find();
        assertTrue(pinned.stream().anyMatch(share -> share.getObjectId().equals(hidden)));

        RecyclerView sheets = (RecyclerView) main.findViewById(R.id.shares_recycler_view);
        waitUntil("the sheets are bound", () -> texts(sheets).contains("Making waves"));
        assertFalse(texts(sheets).contains("Nothing to see"));
        // The "Nothing to see" sheet is pinned exactly once yet never listed, so the sheet list
        // filters at display time as the grid does.
        assertEquals(1, ParseQuery.getQuery("ShareSheet").fromPin(context.getString(R.string.pin_trending_share_sheets))
                .whereEqualTo("feedTitle", "Nothing to see").count());
    }

    @Test
    public void anEmptyFeedShowsNoSharesAndNoSheets() throws Exception {
        // Both cloud functions return empty lists before the screen starts, so the first load sees
        // nothing. Both adapters must still exist and report 0 items.
        CloudAnswer.answer("getRecentShares", new ArrayList<ParseObject>());
        CloudAnswer.answer("getShareSheets", new ArrayList<ParseObject>());
        MainActivity main = openHome();
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.fragment_share_grid_shares_recycler_view)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.shares_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aSheetRowTappedBeforeItsSheetIsInOpensNothingYet() throws Exception {
        MainActivity main = openHome();
        // The adapter is built directly on one sheet id, so its row is bound before the sheet
        // itself has loaded.
        ShareSheetAdapter adapter = new ShareSheetAdapter(new ArrayList<>(Arrays.asList(sample("ShareSheet", "feedTitle", "Making waves").getObjectId())));
        ShareSheetAdapter.SheetViewHolder row = adapter.inflateViewHolder(new FrameLayout(main), 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.performClick();
        // A click on a row whose sheet has not arrived starts no activity. Once the sheet's title
        // is bound, the same click opens the browse screen.
        assertNull(nextStarted(main));
        waitUntil("the sheet is in", () -> texts(row.itemView).contains("Making waves"));
        row.itemView.performClick();
        assertEquals(BrowseSharesActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void refreshLoadsSharesMadeSinceTheFirstLoad() throws Exception {
        MainActivity main = openHome();
        // This share is saved after the first load, so only a refresh can bring it into the grid.
        ParseObject share = new ParseObject("Share");
        share.put("shareText", "new since the first load");
        share.put("pledgeObj", sample("Pledge", "charityString", "Clean Water Fund"));
        share.save();

        main.onRefresh();
        // onRefresh shows the progress indicator at once, before its load completes, so the wait
        // below covers the whole reload.
        assertTrue(main.isProgressShowing());
        waitUntil("the feed is in again", () -> !main.isProgressShowing());
        assertTrue(gridIds(main).contains(share.getObjectId()));
    }

    @Test
    public void aFailedLoadShowsTheErrorAndItsOkClosesHome() throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        // Waits for a session token, so the launch has finished saving the user before the session
        // is expired.
        waitUntil("the launch has saved the user", () -> user.getSessionToken() != null);
        expireSession();
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        // latestDialogText joins title, message and button with "|"; the check expects exactly one
        // Ok button.
        waitUntil("the error shows", () -> latestDialogText() != null);
        assertEquals("Whoops!|Sorry, we're having trouble phoning home. Please try again later|Ok", latestDialogText());
        // The expired session logged the user out.
        assertNotSame(user, ParseUser.getCurrentUser());
        // The dialog's Ok button finishes the home screen instead of retrying.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void plusButtonTogglesTheArcMenuWhoseItemsOpenTheirScreens() throws Exception {
        MainActivity main = openHome();
        View plus = main.findViewById(R.id.plus_menu_button);
        View arcMenu = main.findViewById(R.id.arc_menu_layout);
        plus.performClick();
        // One click shows the menu; the second hides it, and settle lets the hide run its course
        // before the menu reads INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, arcMenu.getVisibility());
        plus.performClick();
        settle();
        assertEquals(View.INVISIBLE, arcMenu.getVisibility());

        main.findViewById(R.id.arc_menu_browse_causes).performClick();
        assertEquals(BrowseCausesActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.arc_menu_search_users).performClick();
        assertEquals(SearchUsersActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.arc_menu_profile).performClick();
        // With no signed-up user, the profile item leads to sign-up; after signUpNewUser the same
        // item opens the user's own profile, keyed by objectId.
        assertEquals(SignUpActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.arc_menu_camera).performClick();
        // The camera item starts no activity at first; it asks for storage read permission.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        ParseUser user = signUpNewUser();
        main.findViewById(R.id.arc_menu_profile).performClick();
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(user.getObjectId(), profile.getStringExtra("userId"));
    }
}

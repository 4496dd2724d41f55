/*
 * Covers the steps after cropping: the edit screen, which takes the cropped pair from a sticky
 * EventBus event, places and moves stickers and saves a composite; the share screen, which reads
 * the saved photo from another sticky event and records a Share on the server; and the thank-you
 * screen. Each test starts with no sticky events and gets its pledge by letting the causes screen
 * load and pin the active pledges, as the app does. Touches are built as multi-pointer
 * MotionEvents fed straight to the doodle view, and sticker positions are read through each
 * sticker's matrix.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.zenvonia.doodle.DoodleView;
import org.zenvonia.doodle.Drawable2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing the photo, sharing it, and the thank-you screen.
 */
public class EditShareTest extends AppTest {

    /**
     * The application context, for intents, system services and the cache directory.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void clearEvents() {
        // Sticky events stay on the default bus between tests, so a pair or URI left by an earlier
        // test would reach a new screen at once.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * The active pledges, loaded and pinned by the causes screen as the app does before cropping.
     */
    private ParseObject pinnedWaterPledge() throws Exception {
        BrowseCausesActivity causes = start(BrowseCausesActivity.class, new Intent(context, BrowseCausesActivity.class));
        waitUntil("the causes are in", () -> !causes.isProgressShowing());
        // The first pledge under the pin; with one active sample pledge that is the water pledge.
        return ParseQuery.getQuery("Pledge").fromPin("activePledges").getFirst();
    }

    /**
     * The device reports OpenGL ES 2, which the filter previews need.
     */
    private void reportGles2() {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        // The ActivityManager shadow hands this configuration to anything asking for the device's
        // GL ES version.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
    }

    private static Bitmap solid(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so TRANSPARENT gives an overlay that hides nothing.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The stickers on the canvas, in the order they were placed.
     */
    @SuppressWarnings("unchecked")
    private static List<Drawable2> placed(DoodleView doodle) throws Exception {
        // The field is private, so it is read by reflection; the list returned is the view's own
        // object, so later placements show in it.
        Field drawables = DoodleView.class.getDeclaredField("drawables");
        drawables.setAccessible(true);
        return (List<Drawable2>) drawables.get(doodle);
    }

    /**
     * The sticker's gestures have taken the point x, y of the canvas to the expected place.
     */
    private static void assertPoint(float expectedX, float expectedY, Drawable2 sticker, float x, float y) {
        float[] point = {x, y};
        // mapPoints rewrites the array in place through the sticker's matrix, so point holds where
        // the gestures have taken it.
        sticker.getMatrix().mapPoints(point);
        assertEquals(expectedX, point[0], 0.01);
        assertEquals(expectedY, point[1], 0.01);
    }

    private static void touch(DoodleView view, int action, float... points) {
        // points is flat, x0, y0, x1, y1 and so on, two numbers per pointer: four numbers make a
        // two-finger event, and an odd last number is dropped by the integer division.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids follow the order of the coordinates, so the first pair stays pointer 0 across
            // DOWN and the MOVEs after it.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The event goes straight to onTouchEvent rather than through dispatch; a two-finger MOVE
        // arrives with no POINTER_DOWN before it, and the view still reads both pointers.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A 64-pixel green JPEG in the cache directory, handed to the share screen in place of an
     * edited photo.
     */
    private Uri savedPhoto() throws Exception {
        File file = new File(context.getCacheDir(), "edited" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(64, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The share screen with its pledge, and the edited photo posted once it is open, as editing
     * posts it.
     */
    private ShareActivity share(ParseObject pledge) throws Exception {
        ShareActivity share = start(ShareActivity.class, new Intent(context, ShareActivity.class).putExtra("pledgeId", pledge.getObjectId()));
        // Sticky, so the screen receives it whenever it subscribes, even though it is posted after
        // the screen is up.
        EventBus.getDefault().postSticky(new Events.ImageUriEvent(savedPhoto()));
        TextView donation = (TextView) share.findViewById(R.id.donation_textview);
        // The donation text fills only once the pledge has loaded, so its being non-empty marks
        // the screen ready.
        waitUntil("the pledge is shown", () -> donation.getText().length() > 0);
        return share;
    }

    /**
     * On a phone 720 pixels wide, the cropped photo is as wide as the canvas, as on most phones.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void editPlacesAStickerLetsItMoveAndSavesTheCompositeForSharing() throws Exception {
        // 720 with these qualifiers: 360 dp at xhdpi, two pixels per dp.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        ParseObject pledge = pinnedWaterPledge();
        reportGles2();
        // Base and overlay posted as cropping would post them, both as wide as the screen.
        EventBus.getDefault().postSticky(new Events.BitmapPairEvent(solid(width, Color.RED), solid(width, Color.TRANSPARENT)));
        EditPhotoActivity edit = start(EditPhotoActivity.class, new Intent(context, EditPhotoActivity.class).putExtra("pledgeId", pledge.getObjectId()));
        // Progress hides only when stickers, crop and filters are all loaded.
        waitUntil("stickers, crop and filters are in", () -> !edit.isProgressShowing());

        // Stickers in group order: drop and wave, then sun.
        RecyclerView stickers = (RecyclerView) edit.findViewById(R.id.sticker_sheet_recycler_view);
        // Three stickers from the pledge's groups; the first two are placed below.
        assertEquals(3, stickers.getAdapter().getItemCount());
        RecyclerView filters = (RecyclerView) edit.findViewById(R.id.browse_filters_recycler_view);
        // Only the original and one filter, so position 1 below is the one real filter.
        assertEquals(Arrays.asList("Original", "Ocean"), texts(filters));

        DoodleView doodle = (DoodleView) edit.findViewById(R.id.doodle_view);
        stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The canvas is square and as wide as the screen, so one centre serves for x and y: on 720
        // pixels it is 360, and the sticker is 240 square.
        int centre = doodle.getWidth() / 2;
        Drawable2 drop = placed(doodle).get(0);
        assertEquals(centre, drop.getX(), 0);
        assertEquals(centre, drop.getY(), 1);
        assertEquals(doodle.getWidth() / 3, drop.getWidth(), 0);
        assertEquals(doodle.getWidth() / 3, drop.getHeight(), 0);

        // A held sticker shows the trash; dragging moves it.
        touch(doodle, MotionEvent.ACTION_DOWN, centre, centre);
        // Pressing on a sticker holds it, which shows the trash.
        assertTrue(edit.findViewById(R.id.sticker_sheet_trash_imageview).isShown());
        touch(doodle, MotionEvent.ACTION_MOVE, centre, centre);
        touch(doodle, MotionEvent.ACTION_MOVE, centre + 80, centre);
        // The sticker follows the finger's change from the first MOVE, 80 pixels right, and
        // letting go hides the trash again.
        touch(doodle, MotionEvent.ACTION_UP, centre + 80, centre);
        assertFalse(edit.findViewById(R.id.sticker_sheet_trash_imageview).isShown());
        assertPoint(centre + 80, centre, drop, centre, centre);

        // Two fingers turn the wave placed on top of the drop, and spread to enlarge the drop.
        stickers.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The wave is placed on top at the centre; the drop now sits 80 to the right, so a press
        // at the centre picks the wave.
        Drawable2 wave = placed(doodle).get(1);
        touch(doodle, MotionEvent.ACTION_DOWN, centre, centre);
        touch(doodle, MotionEvent.ACTION_MOVE, centre, centre, centre + 50, centre);
        // The second finger goes from 50 right of the first to 50 below it, a quarter turn around
        // the first finger at the same distance, so the wave turns without scaling.
        touch(doodle, MotionEvent.ACTION_MOVE, centre, centre, centre, centre + 50);
        touch(doodle, MotionEvent.ACTION_UP, centre, centre);
        // The point 10 right of the pivot lands 10 below it.
        assertPoint(centre, centre + 10, wave, centre + 10, centre);
        // The drop was not touched: its point 10 right of centre is still carried 80 on, to centre
        // + 90.
        assertPoint(centre + 90, centre, drop, centre + 10, centre);
        // Held beside the wave's square, the drop doubles around the first finger.
        touch(doodle, MotionEvent.ACTION_DOWN, centre + 160, centre);
        touch(doodle, MotionEvent.ACTION_MOVE, centre + 160, centre, centre + 180, centre);
        // The second finger goes from 20 to 40 right of the first, so the distance doubles and the
        // drop scales by 2 about the first finger at centre + 160.
        touch(doodle, MotionEvent.ACTION_MOVE, centre + 160, centre, centre + 200, centre);
        touch(doodle, MotionEvent.ACTION_UP, centre + 160, centre);
        // Before this the drop mapped centre + 10 to centre + 90; doubling about centre + 160
        // gives 160 + 2 × (90 − 160) = 20, so centre + 20.
        assertPoint(centre + 20, centre, drop, centre + 10, centre);
        // The press at centre + 160 fell outside the wave, which keeps its quarter turn: an offset
        // of (0, −10) turns to (10, 0).
        assertPoint(centre + 10, centre, wave, centre, centre - 10);
        // A touch beside every sticker holds none.
        touch(doodle, MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(edit.findViewById(R.id.sticker_sheet_trash_imageview).isShown());
        touch(doodle, MotionEvent.ACTION_UP, 5, 5);

        // Choosing the second filter before moving on.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The options item with id 1 is what moves on to sharing here, carrying the pledge id.
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        Intent shareIntent = nextStarted(edit);
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());
        assertEquals(pledge.getObjectId(), shareIntent.getStringExtra("pledgeId"));
        // Sharing opens before the composite is written; the saved file's URI arrives later as a
        // sticky event.
        waitUntil("the photo is saved", () -> EventBus.getDefault().getStickyEvent(Events.ImageUriEvent.class) != null);
        Uri saved = EventBus.getDefault().getStickyEvent(Events.ImageUriEvent.class).uri;
        assertTrue(saved.getPath().matches(".*/Taltanor/Image-\\d+\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(width, photo.getWidth());
        // The saved composite is the canvas square, 720 by 720 with these qualifiers.
        assertEquals(width, photo.getHeight());
    }

    @Test
    public void nextWaitsForTheCroppedPhotoAndAStickerThatCannotBeFetchedIsLeftOutAlone() throws Exception {
        // A cause whose one sticker group starts with a sticker the server does not have.
        List<ParseObject> stickers = new ArrayList<>();
        // An id with no object on the server, so fetching this sticker fails.
        stickers.add(ParseObject.createWithoutData("Sticker", "noSuchSticker"));
        // Then the real stickers of the water pledge's first group.
        stickers.addAll(pinnedWaterPledge().<ParseObject>getList("stickerGroups").get(0).<ParseObject>getList("stickers"));
        ParseObject group = new ParseObject("StickerGroup");
        group.put("stickers", stickers);
        ParseObject pledge = new ParseObject("Pledge");
        pledge.put("stickerGroups", new ArrayList<>(Arrays.asList(group)));
        pledge.save();
        // Saved for an id and pinned so the edit screen finds it locally.
        pledge.pin();
        reportGles2();
        EditPhotoActivity edit = start(EditPhotoActivity.class, new Intent(context, EditPhotoActivity.class).putExtra("pledgeId", pledge.getObjectId()));

        edit.onOptionsItemSelected(new RoboMenuItem(1));
        settle();
        // Before any cropped pair has arrived, moving on starts nothing.
        assertNull(nextStarted(edit));

        // The pair arriving later sets the sticker load going.
        EventBus.getDefault().postSticky(new Events.BitmapPairEvent(solid(64, Color.RED), solid(64, Color.TRANSPARENT)));
        waitUntil("the stickers are in", () -> edit.findViewById(R.id.sticker_sheet_recycler_view) != null
                && ((RecyclerView) edit.findViewById(R.id.sticker_sheet_recycler_view)).getAdapter().getItemCount() > 0);
        // Every sticker but the missing one is shown: its failure drops only that entry, not the
        // group.
        assertEquals(stickers.size() - 1, ((RecyclerView) edit.findViewById(R.id.sticker_sheet_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void leavingEditBeforeItsFiltersFailShowsNoError() throws Exception {
        ParseObject pledge = pinnedWaterPledge();
        waitUntil("the launch has saved the user", () -> ParseUser.getCurrentUser().getSessionToken() != null);
        // With the session ended, the filters' request fails once they load.
        expireSession();
        reportGles2();
        ActivityController<EditPhotoActivity> edit = open(EditPhotoActivity.class, new Intent(context, EditPhotoActivity.class).putExtra("pledgeId", pledge.getObjectId()));
        // The crop comes while editing is open: the filters start loading, and the user leaves.
        EventBus.getDefault().postSticky(new Events.BitmapPairEvent(solid(64, Color.RED), solid(64, Color.TRANSPARENT)));
        // Destroyed right after the pair arrives, before the failed load returns.
        edit.pause().stop().destroy();
        settle();
        // No dialog is shown at all, not even over the destroyed screen.
        assertNull(latestDialogText());
    }

    @Test
    public void eachCheckedNetworkAddsAQuarterAndAnInactivePledgeShowsItsGoal() throws Exception {
        ShareActivity share = share(pinnedWaterPledge());
        TextView donation = (TextView) share.findViewById(R.id.donation_textview);
        ProgressBar bar = (ProgressBar) share.findViewById(R.id.donation_progressbar);
        // $0.50 with only the default network checked.
        assertEquals("$0.50", donation.getText().toString());
        ((CheckBox) share.findViewById(R.id.facebook_checkbox)).setChecked(true);
        ((CheckBox) share.findViewById(R.id.twitter_checkbox)).setChecked(true);
        // Each of the two added boxes adds $0.50, so $1.50, and the bar reads 75.
        assertEquals("$1.50", donation.getText().toString());
        assertEquals(75, bar.getProgress());
        assertEquals("Water is life because...", ((TextView) share.findViewById(R.id.share_text_edittext)).getHint().toString());

        ParseObject trees = ParseQuery.getQuery("Pledge").whereEqualTo("charityString", "Tree Trust").getFirst();
        trees.pin();
        // This pledge, fetched from the server and pinned so the share screen finds it, has
        // reached its goal.
        ShareActivity inactive = share(trees);
        assertEquals("Thanks to Taltanor users, Green Bank has donated $500.00 to Tree Trust and has reached their fundraising goal!",
                ((TextView) inactive.findViewById(R.id.explanation_textview)).getText().toString());
        // An inactive pledge hides the donation amount.
        assertFalse(inactive.findViewById(R.id.donation_textview).isShown());
    }

    @Test
    public void sharingToTaltanorRecordsTheShareAndItsDonationThenSaysThankYou() throws Exception {
        ParseObject pledge = pinnedWaterPledge();
        // The total before sharing, to check the share adds its donation to it.
        double total = pledge.getDouble("donationTotal");
        // A signed-up account, since an anonymous user is sent to log in instead.
        ParseUser user = signUpNewUser();
        ShareActivity share = share(pledge);
        ((TextView) share.findViewById(R.id.share_text_edittext)).setText("Water for everyone");
        share.findViewById(R.id.share_button).performClick();
        // The upload runs in the background; peek leaves the intent queued for nextStarted below.
        waitUntil("the thank-you screen opens", () -> shadowOf(share).peekNextStartedActivity() != null);
        Intent thanks = nextStarted(share);
        assertEquals(ThankYouActivity.class.getName(), thanks.getComponent().getClassName());
        // Only the default network is checked: $0.50 and no Instagram step.
        assertEquals(0.5, thanks.getDoubleExtra("userDonation", 0), 0);
        assertFalse(thanks.getBooleanExtra("willShareToInstagram", true));

        // include brings the pledge with the share, so its updated total is read in the same
        // query.
        ParseObject saved = ParseQuery.getQuery("Share").include("pledgeObj").get(thanks.getStringExtra("shareId"));
        assertEquals("Water for everyone", saved.getString("shareText"));
        assertEquals(user.getObjectId(), saved.getParseUser("fromUser").getObjectId());
        assertTrue(saved.getBoolean("gvPosted") && !saved.getBoolean("fbPosted"));
        assertEquals(0.5, saved.getDouble("donated"), 0);
        assertTrue(saved.getParseFile("finalImage") != null && saved.getParseFile("finalImageThumbnail") != null
                && saved.getParseFile("finalImageFull") != null);
        // The tolerance covers floating-point error in the sum.
        assertEquals(total + 0.5, saved.getParseObject("pledgeObj").getDouble("donationTotal"), 0.001);
        // fetch reloads the user, so the donated total comes from the server.
        assertEquals(0.5, user.fetch().getDouble("donated"), 0);
        // The share text is also copied to the clipboard.
        assertEquals("Water for everyone", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // The saved share is also kept in the local datastore.
        assertTrue(ParseQuery.getQuery("Share").fromLocalDatastore().get(saved.getObjectId()) != null);
    }

    @Test
    public void sharingChecksTheAccountAndNetworksFirst() throws Exception {
        ParseObject pledge = pinnedWaterPledge();
        ShareActivity anonymous = share(pledge);
        anonymous.findViewById(R.id.share_button).performClick();
        // An anonymous user is sent to the Parse login screen, started for a result.
        assertEquals("com.parse.ui.ParseLoginActivity", shadowOf(anonymous).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ParseUser user = signUpNewUser();
        // Set locally only, on the same current-user object the screen reads.
        user.put("needUsername", true);
        ShareActivity needsName = share(pledge);
        needsName.findViewById(R.id.share_button).performClick();
        Intent signUp = nextStarted(needsName);
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertTrue(signUp.getBooleanExtra("needUsername", false));
        // Cleared so the later screens get past the account check.
        user.put("needUsername", false);

        ShareActivity instagram = share(pledge);
        CheckBox instagramBox = (CheckBox) instagram.findViewById(R.id.instagram_checkbox);
        instagramBox.setChecked(true);
        instagram.findViewById(R.id.share_button).performClick();
        // No Instagram app is registered with the package manager here, so the dialog appears.
        assertEquals("Whoops!|Please install Instagram through the Google Play Store to share to Instagram.|Ok", latestDialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Ok on that dialog unchecks the Instagram box.
        assertFalse(instagramBox.isChecked());

        // Facebook is linked before anything is posted: its log-in screen opens.
        ShareActivity facebook = share(pledge);
        ((CheckBox) facebook.findViewById(R.id.facebook_checkbox)).setChecked(true);
        facebook.findViewById(R.id.share_button).performClick();
        Intent facebookLogIn = shadowOf(facebook).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebookLogIn.getComponent().getClassName());
        // Facebook's log-in screen is left, which ends the link.
        shadowOf(facebook).receiveResult(facebookLogIn, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void shareWaitsForThePledgeAndThePhotoAndAsksForANetwork() throws Exception {
        ParseObject pledge = pinnedWaterPledge();
        signUpNewUser();
        Intent intent = new Intent(context, ShareActivity.class).putExtra("pledgeId", pledge.getObjectId());
        ShareActivity loading = openLoading(ShareActivity.class, intent).get();
        EventBus.getDefault().postSticky(new Events.ImageUriEvent(savedPhoto()));
        loading.findViewById(R.id.share_button).performClick();
        settle();
        // Not resumed and the pledge not loaded, so sharing starts nothing even with the photo
        // posted.
        assertNull(nextStarted(loading));

        // With no photo event, the next screen shows its pledge but has no photo to share.
        EventBus.getDefault().removeAllStickyEvents();
        ShareActivity noPhoto = start(ShareActivity.class, intent);
        waitUntil("the pledge is shown", () -> ((TextView) noPhoto.findViewById(R.id.donation_textview)).getText().length() > 0);
        noPhoto.findViewById(R.id.share_button).performClick();
        settle();
        assertFalse(noPhoto.isProgressShowing());
        // Sharing without a photo starts nothing and leaves no progress showing.
        assertNull(nextStarted(noPhoto));

        ShareActivity none = share(pledge);
        ((CheckBox) none.findViewById(R.id.taltanor_checkbox)).setChecked(false);
        none.findViewById(R.id.share_button).performClick();
        // Unchecking the one network checked by default leaves none, which brings up this dialog.
        assertEquals("Choose Networks|Select social networks to share.|Ok", latestDialogText());
        // The dialog appears before any progress is shown, and nothing starts afterwards.
        assertFalse(none.isProgressShowing());
        settle();
        assertNull(nextStarted(none));
    }

    @Test
    public void aLongTweetIsEditedBeforeItIsPosted() throws Exception {
        ShareActivity share = share(pinnedWaterPledge());
        // 117 characters, one more than the 116 the counter allows.
        char[] longText = new char[117];
        Arrays.fill(longText, 'a');
        TwitterEditDialogFragment.newInstance(new String(longText)).show(share.getSupportFragmentManager(), "dialog");
        settle();
        TwitterEditDialogFragment dialog = (TwitterEditDialogFragment) share.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView count = (TextView) dialog.getView().findViewById(R.id.dialog_twitter_edit_character_count_textview);
        assertEquals("117/116", count.getText().toString());
        assertEquals(share.getResources().getColor(R.color.md_deep_orange_A400), count.getCurrentTextColor());
        // Over the limit the count turns deep orange and OK is disabled.
        assertFalse(dialog.getView().findViewById(R.id.dialog_twitter_edit_ok_button).isEnabled());
        ((TextView) dialog.getView().findViewById(R.id.dialog_twitter_edit_edittext)).setText("short enough");
        // The count follows the text at once: 12 characters.
        assertEquals("12/116", count.getText().toString());
        dialog.getView().findViewById(R.id.dialog_twitter_edit_ok_button).performClick();
        assertFalse(share.isProgressShowing());
    }

    @Test
    public void aFailedUploadShowsTheErrorAndTheNextTapSavesTheShare() throws Exception {
        ParseObject pledge = pinnedWaterPledge();
        ParseUser user = signUpNewUser();
        // The session is ended before sharing, so the upload fails.
        expireSession();
        ShareActivity share = share(pledge);
        share.findViewById(R.id.share_button).performClick();
        waitUntil("the error shows", () -> String.valueOf(latestDialogText()).startsWith("Whoops!"));
        assertEquals("Whoops!|Sorry, we're having trouble phoning home. Please try again later.|Ok", latestDialogText());
        // Nothing is started after the failure.
        assertEquals(null, nextStarted(share));

        // Signed in again, the next tap saves the share that was posted to Taltanor.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        logIn(user.getUsername());
        share.findViewById(R.id.share_button).performClick();
        // The save runs in the background, so the wait is for the started intent.
        waitUntil("the thank-you screen opens", () -> shadowOf(share).peekNextStartedActivity() != null);
        assertEquals(ThankYouActivity.class.getName(), nextStarted(share).getComponent().getClassName());
    }

    @Test
    public void thankYouExplainsTheDonationAndLeadsOn() throws Exception {
        ParseObject pledge = pinnedWaterPledge();
        // US currency format, so the expected text matches the screen's format for the pledge's
        // total.
        String total = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US).format(pledge.getDouble("donationTotal"));
        ThankYouActivity thanks = start(ThankYouActivity.class, new Intent(context, ThankYouActivity.class)
                .putExtra("pledgeId", pledge.getObjectId()).putExtra("shareId", "abc").putExtra("userDonation", 1.5)
                .putExtra("willShareToInstagram", true).putExtra("finalImageUri", Uri.parse("file:///photo.jpg")));
        TextView text = (TextView) thanks.findViewById(R.id.explanationtext_textview);
        waitUntil("the pledge is shown", () -> text.getText().length() > 0);
        assertEquals("$1.50 will be donated to Clean Water Fund, adding to a total of " + total
                + " already raised through Taltanor. If you'd like to learn more about Clean Water Fund or find out what you"
                + " can do to help, hit the button below!", text.getText().toString());

        assertTrue(latestDialogText().startsWith("Share to Instagram"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Ok on the prompt shows a toast and starts a chooser.
        assertEquals("Opening Instagram", ShadowToast.getTextOfLatestToast());
        Intent instagram = ((Intent) nextStarted(thanks).getParcelableExtra(Intent.EXTRA_INTENT));
        // The chooser's inner intent is aimed at the Instagram package.
        assertEquals("com.instagram.android", instagram.getPackage());

        thanks.findViewById(R.id.activity_thank_you_learn_more_button).performClick();
        // Learn more starts a screen with the pledge's page in the url extra.
        assertEquals("http://charity.example/water", nextStarted(thanks).getStringExtra("url"));
        thanks.findViewById(R.id.activity_thank_you_view_post_button).performClick();
        // View post passes the share id as a one-item list.
        assertEquals(Arrays.asList("abc"), nextStarted(thanks).getStringArrayListExtra("shareObjectIds"));
        thanks.findViewById(R.id.home_button).performClick();
        Intent home = nextStarted(thanks);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home returns to the main screen with CLEAR_TOP, so the screens above it are closed.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        thanks.onBackPressed();
        // Back does not finish the thank-you screen.
        assertFalse(thanks.isFinishing());
    }
}

/*
 * Drives the path from a photo to a chosen cause and into cropping. Helpers write small real JPEGs
 * to the cache directory and walk the causes list to choose its one active pledge; each test then
 * checks the intents the screens start, the permissions they request, the dialogs they show and
 * the sticky events they post. Activities are opened through the base helpers so they are torn
 * down after every test, and waits pump the main looper until content loaded from the server is on
 * screen.
 */
package org.taltanor.taltanor_android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.lyft.android.scissors.CropView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a cause, taking or picking a photo, and cropping it with the cause's overlay.
 */
public class CausesPhotoCropTest extends AppTest {

    /**
     * The application context, used for intents, the cache directory, the package manager and
     * granting permissions.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Both storage permissions in the order the screens are expected to request them; the checks
     * compare lists, so the order matters.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Uri photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The nanoTime in the name keeps photos written in one test from overwriting each other.
        File file = new File(context.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels do not matter, only that the file decodes to the given width and height.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A file URI, the form the screens receive under userImageUri.
        return Uri.fromFile(file);
    }

    /**
     * The causes screen, its one active cause expanded and chosen.
     */
    private BrowseCausesActivity chooseCause(Intent intent) throws Exception {
        BrowseCausesActivity causes = start(BrowseCausesActivity.class, intent);
        // Hidden progress means the query has returned; the rows still need the next wait before
        // they are bound.
        waitUntil("the causes are in", () -> !causes.isProgressShowing());
        RecyclerView list = (RecyclerView) causes.findViewById(R.id.causes_recycler_view);
        waitUntil("the cause is bound", () -> texts(list).contains("Clean Water Fund"));
        // The sample content has a single active pledge; another one would shift the positions
        // used below.
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking the row expands it, which adds a detail item at position 1 holding the
        // explanation and the choose button.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // There is no condition to wait on for the expansion, so settle gives it time to bind
        // before the texts are read.
        settle();
        assertEquals(Arrays.asList("Clean Water Fund", "Acme Corp gives to the Clean Water Fund for every network you share to."),
                texts(list));
        // Position 1 is the detail item added by the expansion; its button is what chooses the
        // pledge.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.choose_pledge_button).performClick();
        return causes;
    }

    private static Bitmap overlayShown(ImageView view) {
        // The overlay view is expected to hold a BitmapDrawable; the overlay checks compare these
        // bitmaps by identity.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void choosingACauseWithAnImageGoesToCropAndWithoutOneAsksForAPhoto() throws Exception {
        ParseObject stale = new ParseObject("Pledge");
        // A pledge pinned before the choice; the check below that only the chosen pledge remains
        // under activePledges shows that choosing replaces the pin's contents.
        stale.pin("activePledges");
        // The sample pledge's id, fetched straight from the server, to compare with what the
        // screen passes on.
        String water = ParseQuery.getQuery("Pledge").whereEqualTo("charityString", "Clean Water Fund").getFirst().getObjectId();
        Uri image = photo(40, 30);

        // With an image, choosing the cause goes straight to cropping with the image and the
        // pledge id.
        BrowseCausesActivity withImage = chooseCause(new Intent(context, BrowseCausesActivity.class).putExtra("userImageUri", image));
        Intent crop = nextStarted(withImage);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(image, crop.getParcelableExtra("userImageUri"));
        assertEquals(water, crop.getStringExtra("pledgeId"));
        // Ids are compared because the stale pledge was never saved and has none; only the chosen
        // pledge's id is left.
        assertEquals(Arrays.asList(water), ParseQuery.getQuery("Pledge").fromPin("activePledges").find()
                .stream().map(ParseObject::getObjectId).collect(java.util.stream.Collectors.toList()));

        // Another app's image share holds its image.
        BrowseCausesActivity shared = chooseCause(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClass(context, BrowseCausesActivity.class).putExtra(Intent.EXTRA_STREAM, image));
        // An image shared through ACTION_SEND reaches cropping under the same userImageUri key as
        // a direct launch.
        assertEquals(image, nextStarted(shared).getParcelableExtra("userImageUri"));

        BrowseCausesActivity withoutImage = chooseCause(new Intent(context, BrowseCausesActivity.class));
        // With no image, choosing asks for the storage permissions, the first step of taking a
        // photo.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(withoutImage).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void cameraAsksForStorageThenOffersGalleryAndEachCameraAndPassesThePhotoOn() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // One resolvable capture activity, so the chooser should offer exactly one camera intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));

        // Without granted permissions, launching the camera only requests them and starts nothing.
        main.launchCamera();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        shadowOf(context).grantPermissions(STORAGE);
        // Robolectric does not answer the request, so the permissions are granted in the shadow
        // and the callback is called by hand with both grants.
        main.onRequestPermissionsResult(222, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing also drops the chooser from the plain started queue, so nextStarted below sees
        // only what the result handling starts.
        shadowOf(main).clearNextStartedActivities();
        // The chooser's main intent picks content; the camera appears among its initial intents.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent tells the camera where to write; the same path comes back below when
        // the camera returns without data.
        assertTrue(output.getPath().matches(".*/Taltanor/Image-\\d+\\.jpg"));

        // Nothing was written at the camera's path, so the picked image goes on.
        Uri picked = Uri.parse("file:///sdcard/picked.jpg");
        // No file exists at the output path yet, so the URI in the result's data is the photo
        // passed on.
        main.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(picked));
        Intent causes = nextStarted(main);
        assertEquals(BrowseCausesActivity.class.getName(), causes.getComponent().getClassName());
        assertEquals(picked, causes.getParcelableExtra("userImageUri"));

        // A cancelled result starts nothing.
        main.onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted(main));

        // An OK result with neither a data URI nor a file at the output path shows the error
        // instead of moving on.
        main.onActivityResult(111, Activity.RESULT_OK, new Intent());
        assertEquals("Whoops!|Sorry, we're having trouble accessing your photo. Please try again later.|Ok", latestDialogText());
        assertNull(nextStarted(main));

        // A camera that wrote its photo returns no data.
        new File(output.getPath()).getParentFile().mkdirs();
        // A real JPEG is moved to the output path, as a camera would leave it.
        new File(photo(8, 8).getPath()).renameTo(new File(output.getPath()));
        // Null data with the file present sends the output URI on.
        main.onActivityResult(111, Activity.RESULT_OK, null);
        assertEquals(output, nextStarted(main).getParcelableExtra("userImageUri"));
    }

    @Test
    public void causesShowOnceTheScreenIsRecreatedOrBackAndAFailedLoadSaysSo() throws Exception {
        ActivityController<BrowseCausesActivity> recreated = openLoading(BrowseCausesActivity.class, new Intent(context, BrowseCausesActivity.class));
        // Recreated while the first load is still pending; the new instance must still end up
        // showing the causes.
        recreated.recreate();
        waitUntil("the causes are in", () -> recreated.get().findViewById(R.id.causes_recycler_view) != null
                && texts(recreated.get().findViewById(R.id.causes_recycler_view)).contains("Clean Water Fund"));

        ActivityController<BrowseCausesActivity> left = openLoading(BrowseCausesActivity.class, new Intent(context, BrowseCausesActivity.class));
        // Stopped while loading, the load still completes, and returning to the screen must show
        // the causes it got.
        left.stop();
        waitUntil("the causes are in", () -> !left.get().isProgressShowing());
        left.restart().start().resume().visible();
        waitUntil("the causes show", () -> texts(left.get().findViewById(R.id.causes_recycler_view)).contains("Clean Water Fund"));

        // expireSession needs a session token, which exists only once the launch has saved the
        // user.
        waitUntil("the launch has saved the user", () -> ParseUser.getCurrentUser().getSessionToken() != null);
        expireSession();
        // With the session ended on the server, the causes load fails, so the screen shows its
        // error and hides the progress.
        BrowseCausesActivity failed = start(BrowseCausesActivity.class, new Intent(context, BrowseCausesActivity.class));
        waitUntil("the error shows", () -> latestDialogText() != null);
        assertEquals("Whoops!|Sorry, we're having trouble phoning home. Please try again later|Ok", latestDialogText());
        assertFalse(failed.isProgressShowing());
        // Ok on the error closes the screen, which has nothing to show.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void aCameraPhotoGoesOnWhenItsScreenWasRecreatedMeanwhile() throws Exception {
        // Granted up front, so launchCamera starts the chooser at once without a permission
        // request.
        shadowOf(context).grantPermissions(STORAGE);
        String water = ParseQuery.getQuery("Pledge").whereEqualTo("charityString", "Clean Water Fund").getFirst().getObjectId();
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent(context, MainActivity.class));
        main.get().launchCamera();
        assertPhotoGoesOnOnceRecreated(main);
        ActivityController<BrowseSharesActivity> shares = open(BrowseSharesActivity.class, new Intent(context, BrowseSharesActivity.class));
        // Choosing a pledge here with no image starts the camera chooser too, which the helper
        // then finds.
        shares.get().onPledgeSelected(water);
        assertPhotoGoesOnOnceRecreated(shares);
        ActivityController<BrowseCausesActivity> causes = open(BrowseCausesActivity.class, new Intent(context, BrowseCausesActivity.class));
        causes.get().onPledgeSelected(water);
        assertPhotoGoesOnOnceRecreated(causes);
    }

    /**
     * The chooser is open; the screen is recreated; the camera returns no data, its photo written
     * where it was told: the photo goes on to the causes.
     */
    private static void assertPhotoGoesOnOnceRecreated(ActivityController<? extends Activity> controller) {
        // The chooser must have been started for a result; clearing keeps it out of nextStarted
        // below.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        shadowOf(controller.get()).clearNextStartedActivities();
        // recreate replaces the activity, so the result goes to a new instance that never launched
        // the camera; it passes only if the output path survives recreation.
        controller.recreate();
        // Called by reflection because onActivityResult is protected; null data is what a camera
        // that wrote to EXTRA_OUTPUT returns.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onActivityResult", ClassParameter.from(int.class, 111),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        Intent causes = nextStarted(controller.get());
        assertEquals(BrowseCausesActivity.class.getName(), causes.getComponent().getClassName());
        // The URI passed on has the same Image-number form the capture intent carried.
        assertTrue(((Uri) causes.getParcelableExtra("userImageUri")).getPath().matches(".*/Taltanor/Image-\\d+\\.jpg"));
    }

    @Test
    public void cropWaitsForTheCauseAndItsOverlaysAndTakesACauseWithoutAny() throws Exception {
        // A 4:3 photo, which gives the displayed width checked later.
        Uri photo = photo(400, 300);
        String water = ParseQuery.getQuery("Pledge").whereEqualTo("charityString", "Clean Water Fund").getFirst().getObjectId();
        CropActivity early = openLoading(CropActivity.class, new Intent(context, CropActivity.class)
                .putExtra("pledgeId", water).putExtra("userImageUri", photo)).get();
        early.findViewById(R.id.rightButton).performClick();
        early.findViewById(R.id.leftButton).performClick();
        // Opened without resume, before the pledge and photo load: the arrows and crop do nothing,
        // and crop starts no screen.
        early.findViewById(R.id.cropButton).performClick();
        assertNull(nextStarted(early));

        ParseObject bare = new ParseObject("Pledge");
        bare.put("overlays", new ArrayList<ParseObject>());
        bare.save();
        // Saved for an id and pinned so the crop screen finds it locally, with an empty overlays
        // list.
        bare.pin();
        CropActivity crop = start(CropActivity.class, new Intent(context, CropActivity.class)
                .putExtra("pledgeId", bare.getObjectId()).putExtra("userImageUri", photo));
        waitUntil("the photo is in", () -> !crop.isProgressShowing());
        // With no overlays the arrow has nothing to step through, and crop still starts nothing.
        crop.findViewById(R.id.rightButton).performClick();
        crop.findViewById(R.id.cropButton).performClick();
        assertNull(nextStarted(crop));
    }

    @Test
    public void cropShowsThePhotoWithTheCauseOverlaysAndPostsTheCroppedPair() throws Exception {
        BrowseCausesActivity causes = chooseCause(new Intent(context, BrowseCausesActivity.class).putExtra("userImageUri", photo(400, 300)));
        // The intent the causes screen started opens cropping as the app would.
        CropActivity crop = start(CropActivity.class, nextStarted(causes));
        // Hidden progress means both the photo and the first overlay are loaded.
        waitUntil("the photo and the first overlay are in", () -> !crop.isProgressShowing());
        CropView cropView = (CropView) crop.findViewById(R.id.fragment_crop_cropview);
        ImageView overlay = (ImageView) crop.findViewById(R.id.overlay_image);
        Bitmap shown = ((BitmapDrawable) cropView.getDrawable()).getBitmap();
        // The photo is scaled so its height fills the square viewport as wide as the screen: on a
        // 720-pixel screen the 400 by 300 photo shows 960 wide and 720 tall, with a tolerance of
        // one pixel for rounding.
        assertEquals(crop.getResources().getDisplayMetrics().widthPixels * 4 / 3, shown.getWidth(), 1);

        // The arrows step through the two overlays both ways, wrapping around.
        Bitmap first = overlayShown(overlay);
        crop.findViewById(R.id.rightButton).performClick();
        Bitmap second = overlayShown(overlay);
        // Identity checks show that a revisited overlay is the same bitmap object, not a fresh
        // load.
        assertNotSame(first, second);
        crop.findViewById(R.id.leftButton).performClick();
        assertSame(first, overlayShown(overlay));
        // Left from the first wraps to the second, the last of two.
        crop.findViewById(R.id.leftButton).performClick();
        assertSame(second, overlayShown(overlay));
        // Right from the second wraps back to the first.
        crop.findViewById(R.id.rightButton).performClick();
        assertSame(first, overlayShown(overlay));

        crop.findViewById(R.id.fragment_crop_rotate_right_button).performClick();
        // Rotating reloads the photo turned, shown with progress; the wait ends once the new
        // bitmap is taller than the first.
        waitUntil("the turned photo is in", () -> !crop.isProgressShowing()
                && ((BitmapDrawable) cropView.getDrawable()).getBitmap().getHeight() > shown.getHeight());

        // Clears sticky events so the pair found below is the one this crop posts.
        EventBus.getDefault().removeAllStickyEvents();
        crop.findViewById(R.id.cropButton).performClick();
        // The edit screen starts at once; the cropped pair is posted later as a sticky event,
        // hence the wait.
        assertEquals(EditPhotoActivity.class.getName(), nextStarted(crop).getComponent().getClassName());
        waitUntil("the pair is posted", () -> EventBus.getDefault().getStickyEvent(Events.BitmapPairEvent.class) != null);
        Events.BitmapPairEvent pair = EventBus.getDefault().getStickyEvent(Events.BitmapPairEvent.class);
        // The square viewport of the turned photo, as wide as the photo, and the overlay at its size.
        assertEquals(shown.getHeight(), pair.baseBitmap.getWidth());
        assertEquals(shown.getHeight(), pair.baseBitmap.getHeight());
        // The overlay is scaled to the same square as the base, so the two match in size.
        assertEquals(shown.getHeight(), pair.overlayBitmap.getWidth());
        assertEquals(shown.getHeight(), pair.overlayBitmap.getHeight());
    }

    @Test
    public void aPhotoThatCannotLoadShowsTheErrorWhoseOkClosesCrop() throws Exception {
        // Choosing a cause pins the active pledges that the crop screen reads.
        chooseCause(new Intent(context, BrowseCausesActivity.class).putExtra("userImageUri", photo(4, 4)));
        String water = ParseQuery.getQuery("Pledge").whereEqualTo("charityString", "Clean Water Fund").getFirst().getObjectId();
        // The image path does not exist, so loading the picture fails.
        CropActivity crop = start(CropActivity.class, new Intent(context, CropActivity.class)
                .putExtra("pledgeId", water).putExtra("userImageUri", Uri.fromFile(new File("/nowhere.jpg"))));
        waitUntil("the error shows", () -> latestDialogText() != null && latestDialogText().startsWith("Error"));
        assertEquals("Error|Sorry, we're having trouble loading that picture. Please try again.|OK", latestDialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Ok on the load error finishes the crop screen.
        assertTrue(crop.isFinishing());
    }
}

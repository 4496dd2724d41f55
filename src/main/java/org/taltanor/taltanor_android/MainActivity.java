/*
 * Runs the home screen, which shows a grid of recent shares and a list of trending share sheets,
 * each fetched by a Parse cloud function, pinned locally under its own label and reduced to an id
 * list handed to a fragment. Both pin steps share one AtomicBoolean so they never run together,
 * and the recentLoaded and trendingLoaded flags decide when the progress indicator hides,
 * whichever load finishes second. A plus button toggles an animated arc menu whose items open
 * other screens. The camera item passes through a storage permission check and an image chooser to
 * onActivityResult, which resolves the image Uri and forwards it to BrowseCausesActivity. onResume
 * reloads both lists when the Parse current user object has changed.
 */
package org.taltanor.taltanor_android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.Duration;
import com.ogaclejapan.arclayout.ArcLayout;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the click listener for the plus button, the overlay and every arc item, as the
 * EasyPermissions callback target, and as the grid fragment's listener for share taps.
 */
public class MainActivity
    extends BaseActivity
    implements View.OnClickListener, EasyPermissions.PermissionCallbacks, ShareGridFragment.ShareGridListener {

    private static final String TAG                                 = "MainActivity";

    /**
     * These request codes only need to differ from each other. 111 tags the image chooser result
     * and 222 the storage permission request, here and on the other screens that take photos.
     */
    static final int REQUEST_PICK_PHOTO_INTENT = 111;
    static final int REQUEST_PERMISSION_TAKE_PHOTO_INTENT = 222;

    /**
     * Holds this activity so that anonymous Parse callbacks, where this is the callback object,
     * can build dialogs and finish the activity.
     */
    private Context             context;
    /**
     * Snapshot of the Parse user at creation. onResume compares it by reference to detect a login
     * or logout that replaced the user object.
     */
    private ParseUser           currentUser;
    /**
     * Each id list is created once, passed to its fragment in onCreate and then cleared and
     * refilled in place on every load, so the fragment and this activity keep referring to the
     * same list instance.
     */
    private ArrayList<String>   recentShareIds      = new ArrayList<>();
    private ArrayList<String>   trendingSheetIds    = new ArrayList<>();
    /**
     * Each flag is set when its list has been pinned and rebuilt. The second load to finish hides
     * the progress indicator, and onRefresh resets both flags before reloading.
     */
    private boolean             recentLoaded        = false;
    private boolean             trendingLoaded      = false;

    private ShareGridFragment       recentSharesFragment;
    private ShareSheetListFragment  shareSheetsFragment;

    private ArcLayout           arcLayout;
    private FrameLayout         arcMenuLayout;
    private FloatingActionButton plusMenuButton;
    /**
     * Target of the latest capture. It is written by createImageUri, saved in onSaveInstanceState
     * and read in onActivityResult.
     */
    private Uri                 photoUri;
    private Toast               toast;
    /**
     * Set when an arc item shows the progress indicator before leaving. If the user comes back,
     * onResume clears it and hides the indicator again.
     */
    private boolean             arcActionPending = false;

    // This mutex keeps the recent shares and the share sheets from being pinned to disk at the same time
    private final AtomicBoolean processingLock = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because the load callbacks started below use it.
        context = this;
        // The camera may write its photo while this activity is gone.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        // The user's id and name are attached to crash reports so crashes can be matched to an
        // account.
        currentUser = ParseUser.getCurrentUser();
        Crashlytics.setString("userId", currentUser.getObjectId());
        Crashlytics.setString("username", currentUser.getUsername());

        // show the prompt as an indefinite snackbar
        new AppUpdater(this)
                .setDisplay(Display.SNACKBAR)
                .setDuration(Duration.INDEFINITE)
                .start();

        // Must run before any findViewById call below, since those views exist only after the
        // layout is inflated.
        setContentView(R.layout.activity_main);

        setTitleImage(getResources().getDrawable(R.drawable.title_taltanor));

        Log.d(TAG, "onCreate: currentUser id= " + ParseUser.getCurrentUser().getObjectId());

        arcMenuLayout = (FrameLayout) findViewById(R.id.arc_menu_layout);
        // Tapping the dim overlay behind the open menu closes the menu; see onClick.
        arcMenuLayout.setOnClickListener(this);

        arcLayout = (ArcLayout) findViewById(R.id.icon_arc_layout);
        // Every arc child shares this one listener, and onClick tells them apart by view id.
        for (int i = 0, size = arcLayout.getChildCount(); i < size; i++) {
            arcLayout.getChildAt(i).setOnClickListener(this);
        }

        plusMenuButton = (FloatingActionButton) findViewById(R.id.plus_menu_button);
        plusMenuButton.setOnClickListener(this);

        // Stays visible until both recentLoaded and trendingLoaded are true.
        setProgressVisibility(View.VISIBLE);

        toast = Toast.makeText(this, "Fetching the freshest pictures", Toast.LENGTH_SHORT);
        toast.show();

        // The fragments start with the still empty id lists and are filled later through
        // setShareIds and setSheetIds.
        recentSharesFragment = ShareGridFragment.newInstance(recentShareIds);
        shareSheetsFragment = ShareSheetListFragment.newInstance(trendingSheetIds);

        getSupportFragmentManager().beginTransaction().replace(R.id.recentSharesFragmentContainer, recentSharesFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.shareSheetsFragmentContainer, shareSheetsFragment).commit();

        try {
            // Clears both pin labels before loading, so objects pinned in an earlier session do
            // not stay under them. A failure is only logged and the loads still go ahead.
            ParseObject.unpinAll(getString(R.string.pin_trending_share_sheets));
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        try {
            ParseObject.unpinAll(getString(R.string.pin_recent_shares));
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // get recent
        loadRecentShares(savedInstanceState);

        // get trending
        loadTrendingSheets(savedInstanceState);

        // handle push notification
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Parse push payloads arrive as a JSON string under this extra. A missing type or
            // shareId key throws JSONException, which is logged and otherwise ignored.
            String json = extras.getString("com.parse.Data");
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    // currently just supporting like messages
                    String type = obj.getString("type");
                    // Only like notifications open a screen, LikesActivity for the liked share.
                    // Other types leave the user on this screen.
                    if (type.equals("like")) {
                        String shareId = obj.getString("shareId");
                        Intent intent = new Intent(this, LikesActivity.class);
                        intent.putExtra("shareId", shareId);
                        this.startActivity(intent);
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the sign up screen in username mode while the user's needUsername flag is true. Since
     * onResume calls it each time, it keeps reopening until that flag is cleared.
     */
    private void checkNeedUsername() {
        if(ParseUser.getCurrentUser().getBoolean("needUsername")) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("needUsername", true);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkNeedUsername();

        // Reference comparison: a different user object means the session changed, so both lists
        // are fetched again for the new user.
        if (ParseUser.getCurrentUser() != currentUser) {
            currentUser = ParseUser.getCurrentUser();
            onRefresh();
        }

        if(arcActionPending) {
            // did not navigate away
            arcActionPending = false;
            setProgressVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the fetching toast from staying on top of whatever screen comes next.
        toast.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the capture path survives recreation of this activity while the camera is in
        // front.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onClick(View v) {
        // The plus button's selected state records whether the menu is open, so the overlay closes
        // the menu only when it is open.
        if (v.getId() == R.id.arc_menu_layout) {
            if (findViewById(R.id.plus_menu_button).isSelected()) {
                hideArcMenu();
                findViewById(R.id.plus_menu_button).setSelected(false);
            }
        } else if (v.getId() == R.id.plus_menu_button) {
            if (v.isSelected()) {
                hideArcMenu();
            } else {
                showArcMenu();
            }
            // Toggled after the branch above, so the branch sees the state from before the tap.
            v.setSelected(!v.isSelected());
        } else if (v.getId() == R.id.arc_menu_camera) {
            // Shows progress at once because launchCamera may first show a permission prompt or a
            // chooser before anything visible happens.
            setProgressVisibility(View.VISIBLE);
            arcActionPending = true;

            Answers.getInstance().logCustom(new CustomEvent("arcMenuTakePicture")
                    .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                    .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername()));

            launchCamera();
        } else if (v.getId() == R.id.arc_menu_browse_causes) {
            setProgressVisibility(View.VISIBLE);
            arcActionPending = true;

            Answers.getInstance().logCustom(new CustomEvent("arcMenuCauses")
                .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername()));

            // Each menu item logs an event with the user's id and name and then starts its screen.
            // None of them closes the menu.
            Intent intent = new Intent(getApplicationContext(), BrowseCausesActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.arc_menu_search_users) {
            setProgressVisibility(View.VISIBLE);
            arcActionPending = true;

            Answers.getInstance().logCustom(new CustomEvent("arcMenuSearchUsers")
                    .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                    .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername()));

            Intent intent = new Intent(getApplicationContext(), SearchUsersActivity.class);
            startActivity(intent);
        } else if(v.getId() == R.id.arc_menu_profile){
            setProgressVisibility(View.VISIBLE);
            arcActionPending = true;

            Answers.getInstance().logCustom(new CustomEvent("arcMenuProfile")
                    .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                    .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername()));
            Intent intent;
            // Anonymous users have no profile yet, so they are sent to sign up, and signed-in
            // users see their own profile.
            if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                //unauthenticated user, go and sign up
                intent = new Intent(getApplicationContext(), SignUpActivity.class);
                startActivity(intent);
            }
            else {
                intent = new Intent(getApplicationContext(), ProfileActivity.class);
                intent.putExtra("userId", ParseUser.getCurrentUser().getObjectId());
                startActivity(intent);
            }
        }
    }

    /**
     * The overlay is made visible before the animation so the children can be seen while moving.
     * All children animate together over 400 ms, and the overshoot makes them pass their spot and
     * settle back.
     */
    private void showArcMenu() {
        arcMenuLayout.setVisibility(View.VISIBLE);

        List<Animator> animList = new ArrayList<>();

        for (int i = 0, len = arcLayout.getChildCount(); i < len; i++) {
            animList.add(animateIn(arcLayout.getChildAt(i)));
        }

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.setInterpolator(new OvershootInterpolator());
        animSet.playTogether(animList);
        animSet.start();
    }

    /**
     * Collapses the items into the plus button with an anticipate interpolator, which pulls them
     * back briefly before they move.
     */
    private void hideArcMenu() {

        List<Animator> animList = new ArrayList<>();

        for (int i = arcLayout.getChildCount() - 1; i >= 0; i--) {
            animList.add(animateOut(arcLayout.getChildAt(i)));
        }

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.setInterpolator(new AnticipateInterpolator());
        animSet.playTogether(animList);
        // The overlay is hidden only when the whole set ends, so the items stay visible while they
        // collapse.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                arcMenuLayout.setVisibility(View.INVISIBLE);
            }
        });
        animSet.start();
    }

    /**
     * Builds a file URI under the external storage root at Taltanor/Image-<current millis>.jpg, so
     * each capture gets a new name. It is stored in photoUri, which onActivityResult reads back,
     * also in an instance recreated meanwhile.
     */
    protected Uri createImageUri() {
        File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Taltanor" + File.separator);

        storageDir.mkdirs();

        String imgFileName = "Image-" + System.currentTimeMillis() + ".jpg";
        photoUri = Uri.fromFile(new File(storageDir, imgFileName));

        return photoUri;
    }

    /**
     * The annotation ties this method to REQUEST_PERMISSION_TAKE_PHOTO_INTENT for
     * EasyPermissions. Without both storage permissions this call only asks for them. The chooser
     * opens only when both are already granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_TAKE_PHOTO_INTENT)
    protected void launchCamera() {
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (EasyPermissions.hasPermissions(this, permissions)) {
            createImageUri();

            // photoUri is handed to the chooser builder, and onActivityResult later checks whether
            // a readable file exists at that path.
            Intent intent = AppUtils.createImageChooserIntent(getApplicationContext(), photoUri);
            // The result comes back to onActivityResult tagged with REQUEST_PICK_PHOTO_INTENT.
            startActivityForResult(intent, REQUEST_PICK_PHOTO_INTENT);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), REQUEST_PERMISSION_TAKE_PHOTO_INTENT, permissions);
        }
    }

    /**
     * Starts a menu item stacked on the plus button and moves it to its place in the arc.
     * View.getX includes the current translation, which animateOut resets to zero, so here it
     * gives the layout position. Example: button at x 900 and item at x 600 gives fromX 300, so
     * the item slides 300 px left while spinning through two full turns.
     */
    private Animator animateIn(View view) {
        float fromX = plusMenuButton.getX() - view.getX(),
                fromY = plusMenuButton.getY() - view.getY(),
                toX = 0,
                toY = 0;

        // Setting the start values before returning avoids a frame where the item shows at its
        // final spot before the animator starts.
        view.setRotation(0);
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);

        PropertyValuesHolder rot = AnimationValues.ofRotation(0, 720);
        PropertyValuesHolder x = AnimationValues.ofTranslationX(fromX, toX);
        PropertyValuesHolder y = AnimationValues.ofTranslationY(fromY, toY);

        return ObjectAnimator.ofPropertyValuesHolder(view, rot, x, y);
    }

    /**
     * Mirror of animateIn: moves the item from its layout spot to the plus button and unwinds the
     * two turns.
     */
    private Animator animateOut(final View view) {
        float fromX = 0,
                fromY = 0,
                toX = plusMenuButton.getX() - view.getX(),
                toY = plusMenuButton.getY() - view.getY();


        PropertyValuesHolder rot = AnimationValues.ofRotation(720, 0);
        PropertyValuesHolder x = AnimationValues.ofTranslationX(fromX, toX);
        PropertyValuesHolder y = AnimationValues.ofTranslationY(fromY, toY);

        Animator anim = ObjectAnimator.ofPropertyValuesHolder(view, rot, x, y);
        // Resets the translation after hiding so the item's getX again equals its layout position
        // when animateIn next measures it.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setTranslationX(0);
                view.setTranslationY(0);
            }
        });

        return anim;
    }

    /**
     * Reloads both lists. A new toast is made because the old one may have been cancelled in
     * onPause.
     */
    @Override
    public void onRefresh() {

        setProgressVisibility(View.VISIBLE);

        toast = Toast.makeText(this, "Fetching the freshest pictures", Toast.LENGTH_SHORT);
        toast.show();

        // The grid's own refreshing state is cleared at once, while the activity's progress
        // indicator shows loading until both loads finish.
        recentSharesFragment.setRefreshing(false);

        // Both flags are reset first so that neither finished load can hide the progress indicator
        // while the other is still running.
        trendingLoaded = false;
        recentLoaded = false;

        // get recent
        loadRecentShares(null);

        // get trending
        loadTrendingSheets(null);

    }

    /**
     * Opens the share browser with every recent id, in the shuffled order last given to the grid,
     * and the tapped position alongside.
     */
    @Override
    public void onShareClicked(int position) {
        Intent intent = new Intent(getApplicationContext(), BrowseSharesActivity.class);
        intent.putStringArrayListExtra("shareObjectIds", recentShareIds);
        intent.putExtra("scrollPosition", position);
        startActivity(intent);
    }

    /**
     * Calls the recent shares cloud function with no parameters. Both done overloads of the
     * callback route into handleRecentShares, the Throwable one by casting the error to
     * ParseException.
     */
    private void loadRecentShares(Bundle savedInstanceState) {
        HashMap<String, Object> functionParams = new HashMap<>();
        ParseCloud.callFunctionInBackground("getRecentShares", functionParams, new FunctionCallback() {

            @Override
            public void done(Object object, ParseException e) {
                handleRecentShares((ArrayList<ParseObject>) object, e);
            }

            @Override
            public void done(Object object, Throwable throwable) {
                handleRecentShares((ArrayList<ParseObject>) object, (ParseException) throwable);
            }

            public void handleRecentShares(ArrayList<ParseObject> objects, ParseException e) {
                if (e == null) {
                    processRecentShares(objects);
                } else {
                    // On a fetch error the session handler runs first, then the error is logged
                    // and a dialog is shown whose Ok button finishes this activity.
                    SessionErrorHandler.handleError(e);
                    Log.e(TAG, "get recent shares failure: " + e);
                    Crashlytics.logException(e);
                    new AlertDialog.Builder(context).setTitle("Whoops!").setMessage("Sorry, we're having trouble phoning home. Please try again later").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).finish();
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Pins the fetched shares and rebuilds recentShareIds from them. If the trending pin holds the
     * lock, it posts itself again after 50 ms and keeps doing so until the lock is free. Example:
     * both responses arrive together, the recent one takes the lock, and the trending one retries
     * every 50 ms until this pin calls back.
     */
    private void processRecentShares(final ArrayList<ParseObject> objects) {

        Log.d(TAG, "processRecentShares: mutexLocked = " + processingLock);

        if (processingLock.compareAndSet(false, true)) {

            ParseObject.pinAllInBackground(getString(R.string.pin_recent_shares), objects, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The lock is released before the ids are rebuilt, so the other list can start
                    // pinning while this one updates its fragment.
                    processingLock.set(false);

                    if (e == null) {
                        Log.d(TAG,
                                "get recent shares success, total objects = "
                                        + objects.size()
                                        + " first object = "
                                        + (objects.isEmpty() ? null : objects.get(0).getObjectId()));
                        recentShareIds.clear();
                        for (int i = 0; i < objects.size(); i++) {
                            // ParseObject.getBoolean returns false for a missing key, so only
                            // shares explicitly marked hidden are left out.
                            if (!objects.get(i).getBoolean("hidden")) {
                                recentShareIds.add(objects.get(i).getObjectId());
                            }
                        }
                        long seed = System.nanoTime();
                        // Seeded from nanoTime, so the grid order changes on every load.
                        Collections.shuffle(recentShareIds, new Random(seed));

                        recentSharesFragment.setShareIds(recentShareIds);

                        recentLoaded = true;
                        // Only the second load to finish hides the progress indicator. This path
                        // also clears the grid's refreshing state.
                        if (trendingLoaded) {
                            setProgressVisibility(View.INVISIBLE);
                            recentSharesFragment.setRefreshing(false);
                        }

                    } else {
                        SessionErrorHandler.handleError(e);
                        Log.e(TAG, "getRecentShares pinAll", e);
                        Crashlytics.logException(e);
                        processingLock.set(false);
                        // A pin failure retries at once with the same objects, after releasing the
                        // lock so the retry can take it again.
                        processRecentShares(objects);
                    }
                }
            });

        } else {
            Log.d(TAG, "processRecentShares: mutex locked trying again in 50ms");
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    processRecentShares(objects);
                }
            }, 50);
        }
    }

    /**
     * Same flow as loadRecentShares, but for share sheets, with one fixed parameter sent to the
     * cloud function.
     */
    private void loadTrendingSheets(Bundle savedInstanceState) {
        HashMap<String, Object> functionParams = new HashMap<>();
        functionParams.put("movie", "The Big Lebowski");
        ParseCloud.callFunctionInBackground("getShareSheets", functionParams, new FunctionCallback() {

            @Override
            public void done(Object object, ParseException e) {
                handleTrendingSheets((ArrayList<ParseObject>) object, e);
            }

            @Override
            public void done(Object object, Throwable throwable) {
                handleTrendingSheets((ArrayList<ParseObject>) object, (ParseException) throwable);
            }

            public void handleTrendingSheets(ArrayList<ParseObject> objects, ParseException e) {
                if (e == null) {
                    processTrendingShareSheets(objects);
                } else {
                    // Same error handling as the recent shares fetch: session handler, log and a
                    // dialog that finishes the activity.
                    SessionErrorHandler.handleError(e);
                    Log.e(TAG, "get trending ShareSheets failure" + e);
                    Crashlytics.logException(e);
                    new AlertDialog.Builder(context)
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Pins the fetched sheets under their own label, sharing the lock and the 50 ms retry with
     * processRecentShares.
     */
    private void processTrendingShareSheets(final ArrayList<ParseObject> objects) {
        Log.d(TAG, "processTrendingShareSheets: mutexLocked = " + processingLock);

        if (processingLock.compareAndSet(false, true)) {
            ParseObject.pinAllInBackground(getString(R.string.pin_trending_share_sheets), objects, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    processingLock.set(false);

                    if (e == null) {
                        Log.d(TAG,
                                "get trending ShareSheets success, total objects = "
                                        + objects.size()
                                        + " first object = "
                                        + (objects.isEmpty() ? null : objects.get(0).getObjectId()));
                        trendingSheetIds.clear();
                        // Keeps a sheet only if at least one of its shareObjs entries is non-null
                        // and not hidden. The break adds each sheet once. Example: a sheet with
                        // entries null, hidden, visible is added once on reaching the third entry,
                        // and a sheet whose entries are all hidden is dropped.
                        for (int i = 0; i < objects.size(); i++) {
                            ParseObject obj = objects.get(i);

                            ArrayList<ParseObject> associatedShareObjects = (ArrayList<ParseObject>) obj.get("shareObjs");
                            for (int s = 0; s < associatedShareObjects.size(); s++) {
                                if(associatedShareObjects.get(s) != null && !associatedShareObjects.get(s).getBoolean("hidden")) {
                                    trendingSheetIds.add(obj.getObjectId());
                                    break;
                                }
                            }
                        }
                        // Sheets keep their server order here, since unlike the recent shares they
                        // are not shuffled.
                        shareSheetsFragment.setSheetIds(trendingSheetIds);

                        trendingLoaded = true;
                        if (recentLoaded) {
                            setProgressVisibility(View.INVISIBLE);
                        }
                    } else {
                        SessionErrorHandler.handleError(e);
                        Log.e(TAG, "getTrendingShareSheets pinAll", e);
                        Crashlytics.logException(e);
                        processingLock.set(false);
                        // As in the recent path, a pin failure releases the lock and retries at
                        // once with the same objects.
                        processTrendingShareSheets(objects);
                    }
                }
            });
        } else {
            Log.d(TAG, "processTrendingShareSheets: mutex locked trying again in 50ms");
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    processTrendingShareSheets(objects);
                }
            }, 50);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_PHOTO_INTENT) {

                setProgressVisibility(View.VISIBLE);

                boolean isCamera;
                // A camera capture with an output Uri can return no data, so a null intent counts
                // as a camera result. A non-null intent counts as camera only when its action is
                // ACTION_IMAGE_CAPTURE.
                if (data == null) {
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                // check to see if photo was taken from camera or selected
                File selectedImage = null;
                if (photoUri != null) {
                    selectedImage = new File(photoUri.getPath());
                }

                Uri selectedImageUri;
                // For a picked image, or when photoUri was lost, a readable file at photoUri still
                // wins. This covers a camera result that arrived with an intent but wrote its file
                // to photoUri. Otherwise the image is the Uri in the result data.
                if (!isCamera || photoUri == null) {
                    if (selectedImage != null && selectedImage.exists() && selectedImage.canRead()) {
                        selectedImageUri = photoUri;
                    } else {
                        selectedImageUri = data.getData();
                        // Without any image Uri the user gets a dialog, the progress indicator is
                        // hidden and nothing is started.
                        if (selectedImageUri == null) {
                            // ERROR, we cannot find the image
                            Crashlytics.log(TAG + ": Error loadin photo, selectedImageUri == null");
                            new AlertDialog.Builder(context)
                                    .setTitle("Whoops!")
                                    .setMessage("Sorry, we're having trouble accessing your photo. Please try again later.")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                                    .show();
                            setProgressVisibility(View.INVISIBLE);
                            return;
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds makes BitmapFactory read only the image size into
                        // outWidth and outHeight without allocating pixels, so the size can be
                        // logged cheaply.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(selectedImageUri.getPath(), options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;
                        Answers.getInstance().logCustom(new CustomEvent("pickedPhoto")
                                .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                                .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername())
                                .putCustomAttribute("res", "x=" + imageWidth + ", y=" + imageHeight));
                    }
                } else {
                    // A camera result with a known photoUri uses that file directly, whether or
                    // not the file check above succeeded.
                    selectedImageUri = photoUri;


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImageUri.getPath(), options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;
                    Answers.getInstance().logCustom(new CustomEvent("tookPhoto")
                            .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername())
                            .putCustomAttribute("res", "x=" + imageWidth +", y=" + imageHeight));
                }

                Intent intent = new Intent(getApplicationContext(), BrowseCausesActivity.class);
                // The progress indicator is hidden before leaving, so it is not still showing if
                // the user comes back.
                intent.putExtra("userImageUri", selectedImageUri);

                setProgressVisibility(View.INVISIBLE);

                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs. The follow-up after a grant comes through the @AfterPermissionGranted
        // annotation on launchCamera.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only logs. After a denial the progress indicator stays visible until onResume hides it
        // through arcActionPending.
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }
}

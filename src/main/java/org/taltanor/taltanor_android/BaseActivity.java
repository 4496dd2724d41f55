/*
 * Base activity that puts every subclass layout inside a shared drawer screen: a navigation menu,
 * an action bar showing an image in place of a title, and a progress overlay that swallows touches
 * while visible. onCreate builds that frame, and the overridden setContentView calls then place
 * subclass views into its content slot, so subclasses must call super.onCreate before setting
 * their layout. The Parse current user decides whether the account item reads Sign Up or Log Out
 * and whether account clicks open the login screen. onResume walks the view tree so touches
 * outside text fields close the keyboard.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.parse.LogOutCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;

import io.fabric.sdk.android.Fabric;

public abstract class BaseActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener {

    private static String TAG = "BaseActivity";

    /**
     * Overlay whose visibility gates all touch input in dispatchTouchEvent and decides what the
     * visibility listener is told.
     */
    private FrameLayout progressSpinner;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Slot inside the base layout that receives subclass content; null until onCreate finds it,
     * and the setContentView overrides do nothing while it is null.
     */
    private FrameLayout contentFrame;
    /**
     * The navigation drawer's menu, kept so the account item title can be updated whenever the
     * drawer opens.
     */
    private Menu menu;
    private ImageView titleImage;

    /**
     * Optional observer told after each setProgressVisibility call; while null, no one is
     * notified.
     */
    private VisibilityListener visibilityListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sets content frame for super class to access
        super.setContentView(R.layout.activity_base);
        // The base layout was set through the parent class's setContentView, because the overrides
        // below would try to add it into contentFrame, which is still null at that point, and so
        // would drop it.
        contentFrame = (FrameLayout) findViewById(R.id.view_stub);
        // Crashlytics is started here, before logOut uses its static setters to tag reports.
        Fabric.with(this, new Crashlytics());

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Bind the drawerToggle to the drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            // Re-reads the Parse user on every opening, so the account item title matches a login
            // or logout that happened since the last check.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    menu.findItem(R.id.menu_signup).setTitle("Sign Up");
                } else {
                    menu.findItem(R.id.menu_signup).setTitle("Log Out");
                }
            }
        };
        // Registering the toggle as a drawer listener lets it follow the drawer's state and
        // receive the onDrawerOpened calls above.
        drawerLayout.addDrawerListener(drawerToggle);

        // The home button is shown so the toggle can open the drawer from it; hideHomeButton turns
        // it off again.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The title text is hidden; the custom view set below shows instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Inflated with a null parent, so no parent-based layout params are generated for the root
        // of titleview.
        View v = LayoutInflater.from(this).inflate(R.layout.titleview, null);
        // Kept so setTitleImage can swap the picture shown in place of the title.
        titleImage = (ImageView) v.findViewById(R.id.title_imageview);
        getSupportActionBar().setCustomView(v);


        progressSpinner = (FrameLayout) findViewById(R.id.progress_spinner);

        // Starts hidden so touches reach the screen; this also tries to notify visibilityListener,
        // which is still null at this point.
        setProgressVisibility(View.INVISIBLE);

        menu = navigationView.getMenu();

        // Add item listener to every menu item
        for (int i = 0; i < menu.size(); i++) {
            // menu.size counts the menu's direct items only, so an item nested in a submenu would
            // get no listener and onMenuItemClick would not see it.
            menu.getItem(i).setOnMenuItemClickListener(this);
        }

        // Same title choice as in onDrawerOpened, applied once so the menu is right before the
        // drawer is first opened.
        if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            menu.findItem(R.id.menu_signup).setTitle("Sign Up");
        } else {
            menu.findItem(R.id.menu_signup).setTitle("Log Out");
        }
    }

    /**
     * Removes the action bar control that toggles the drawer; call after super.onCreate, which
     * turns it on.
     */
    protected void hideHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Walks the view tree depth first and gives every view except EditText a touch listener that
     * hides the soft keyboard; containers get the listener as well as their children. A view holds
     * one touch listener, so this replaces any listener already set on it.
     */
    private void attachTouchListeners(View view) {
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideKeyboard(BaseActivity.this);
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachTouchListeners(innerView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so views added since the last pass are covered; setting the listener
        // again replaces the old one rather than stacking.
        attachTouchListeners(findViewById(R.id.drawer_layout));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the spinner shows, every touch is consumed here and never reaches any view, so
        // nothing in the window reacts until it is hidden again.
        if(progressSpinner.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void setTitleImage(Drawable drawable) {
        titleImage.setImageDrawable(drawable);
    }

    /**
     * Can be called from any thread: runOnUiThread runs the change at once on the UI thread and
     * posts it otherwise. The listener is then told which state the spinner is in.
     */
    public void setProgressVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressSpinner.setVisibility(visibility);
            }
        });
        this.notifyVisibilityListener(visibilityListener);
    }

    public boolean isProgressShowing() {
        return progressSpinner.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports the spinner state as read at this moment, not the value that was requested; a null
     * listener is skipped.
     */
    private void notifyVisibilityListener(VisibilityListener listener) {
        if (listener != null) {
            if (isProgressShowing()) {
                listener.onProgressShown();
            } else {
                listener.onProgressHidden();
            }
        }
    }

    /**
     * Shows the spinner, which blocks touches, and asks Parse to log out in the background; the
     * callback hides it again whatever the outcome.
     */
    public void logOut() {
        setProgressVisibility(View.VISIBLE);

        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                setProgressVisibility(View.INVISIBLE);

                // The user read here is the one current after the logout call, and its id and name
                // are attached to crash reports before success or failure is checked.
                ParseUser currentUser = ParseUser.getCurrentUser();

                // Log to crashlytics
                Crashlytics.setString("userId", currentUser.getObjectId());
                Crashlytics.setString("username", currentUser.getUsername());

                if (e == null) {

                    // On success the current user object is flagged isAnon and saved in the
                    // background without waiting; then the app returns to MainActivity, and
                    // CLEAR_TOP finishes any activities stacked above an existing MainActivity.
                    ParseUser.getCurrentUser().put("isAnon", true);
                    ParseUser.getCurrentUser().saveInBackground();

                    Log.d(TAG, "user logged out");
                    Toast.makeText(getApplication(), "User logged out", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // On failure the user stays on the current screen; the error is logged and
                    // sent to Crashlytics as a non-fatal exception.
                    Log.e(TAG, "Error logging out", e);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding lets the toggle reload its resources after a configuration change this
        // activity handles.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Places a subclass layout inside contentFrame instead of replacing the whole window. The
     * layout is inflated against the frame so its attributes resolve, but not attached, then added
     * with MATCH_PARENT params that override its own. Views are appended, so a second call stacks
     * a new layout over the first; before onCreate has found the frame the call does nothing.
     */
    @Override
    public void setContentView(int layoutResID) {

        if (contentFrame != null) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Inflate the view and add it to the frame
            final View stubView = inflater.inflate(layoutResID, contentFrame, false);
            contentFrame.addView(stubView, lp);

        }
    }

    /**
     * Same as the resource version but for a ready view, which is stretched to fill the frame.
     */
    @Override
    public void setContentView(View view) {
        if (contentFrame != null) {
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Add the view to the frame
            contentFrame.addView(view, lp);

        }
    }

    /**
     * Keeps the caller's layout params instead of forcing MATCH_PARENT.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentFrame != null) {

            // Add the view to the frame
            contentFrame.addView(view, params);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims the home icon press and opens or closes the drawer; any other item
        // falls through to the normal handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Routes navigation drawer clicks. Each known item closes the drawer before acting; unknown
     * ids fall through with no action. Returning false in every case leaves the click unconsumed,
     * so the menu's own handling still runs.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.menu_home:
                drawerLayout.closeDrawers();
                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivityIntent);
                break;

            case R.id.menu_profile:
                drawerLayout.closeDrawers();
                // A user linked to an anonymous account gets the Parse login screen; others open
                // ProfileActivity with their own object id under the userId extra.
                if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    ParseLoginBuilder builder = new ParseLoginBuilder(this);
                    startActivityForResult(builder.build(), 0);
                } else {
                    Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                    profileIntent.putExtra("userId", ParseUser.getCurrentUser().getObjectId());
                    startActivity(profileIntent);
                }
                break;

            case R.id.menu_signup:
                drawerLayout.closeDrawers();
                // Matches the title set in onDrawerOpened: anonymous users go to the login screen,
                // everyone else logs out.
                if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    ParseLoginBuilder builder = new ParseLoginBuilder(this);
                    startActivityForResult(builder.build(), 0);
                } else {
                    logOut();
                }
                break;

            case R.id.menu_about:
                drawerLayout.closeDrawers();
                // The page to show is handed to WebViewActivity in the url extra.
                Intent aboutIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                aboutIntent.putExtra("url", "http://charity.example/about.html");
                startActivity(aboutIntent);
                break;

            case R.id.menu_privacy:
                drawerLayout.closeDrawers();
                Intent privacyIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                privacyIntent.putExtra("url", "http://charity.example/web/viewer.html?file=%2Fprivacy_policy_tos.pdf");
                startActivity(privacyIntent);
                break;

            case R.id.menu_feedback:
                drawerLayout.closeDrawers();
                Intent feedbackIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;


            case R.id.menu_licensing:
                drawerLayout.closeDrawers();

                // Opens the licence screen from the AboutLibraries library; the identifiers passed
                // to withLibraries name the library entries to include.
                new LibsBuilder()
                .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withActivityTitle(getString(R.string.activity_license_software_licensing))
                .withAboutIconShown(true)
                .withAboutVersionShown(true)
                .withAboutAppName(getString(R.string.app_name))
                .withLibraries("appcompat_v7","design","recyclerview_v7","Eventbus","Crashlytics","LeakCanary","okio","rxandroid","RxBinding","rxjava","bolts","parsesdk","parsefacebookutils","parsetwitterutils","twitter4j","easypermissions","gpuimage","scissors","sharp","exif")
                .start(this);
                break;


        }
        return false;
    }

    /**
     * Observer for the progress overlay; after each setProgressVisibility call one of its methods
     * runs, chosen by whether the spinner is visible then.
     */
    public interface VisibilityListener {
        void onProgressShown();
        void onProgressHidden();
    }
}

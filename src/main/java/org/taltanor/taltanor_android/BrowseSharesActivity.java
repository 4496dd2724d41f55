/*
 * Shows the shares passed in through the launching intent. When the user picks a pledge there, it
 * gets a photo from the camera or a picked image and hands it on to BrowseCausesActivity.
 * onPledgeSelected calls launchCamera, which asks for storage permission if needed, creates the
 * target file URI through createImageUri and starts the chooser. onActivityResult then decides
 * where the image came from and starts BrowseCausesActivity with its URI. photoUri is the state
 * shared across that round trip, and it goes into the saved instance state so a recreated instance
 * can still find the camera file.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class BrowseSharesActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, ShareListFragment.ShareSelectionListener{

    /**
     * Static, so the list and the scroll position outlive this instance and are shared by every
     * instance in the process. onCreate overwrites both whenever the intent carries extras.
     */
    private static ArrayList<String> shareObjectIds = new ArrayList<>();
    /**
     * Bundle.getInt in onCreate yields 0 when the extras lack "scrollPosition".
     */
    private static int scrollPosition = 0;
    private ShareListFragment sharesFragment;
    /**
     * Set by createImageUri, read back in onActivityResult, and saved and restored across
     * recreation.
     */
    private Uri photoUri;
    public String pledgeId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_shares);
        setTitleImage(getResources().getDrawable(R.drawable.title_browse));
        // The camera may write its photo while this activity is gone.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getStringArrayList returns null when the extras lack this key, and that null
            // replaces the previous static list.
            shareObjectIds = extras.getStringArrayList("shareObjectIds");
            scrollPosition = extras.getInt("scrollPosition");
            // Without extras no list fragment is shown, and the static fields keep whatever an
            // earlier instance left.
            showSharesFragment(savedInstanceState);
        }
    }

    private void showSharesFragment(final Bundle savedInstanceState) {
        // A fresh fragment is built on every call but committed only on first setup. After
        // recreation the fragment manager brings back the one added earlier, and this new instance
        // is only kept in sharesFragment.
        sharesFragment = ShareListFragment.newInstance(shareObjectIds, scrollPosition);

        // replace, rather than add, clears anything already in the container before the list goes
        // in.
        if (savedInstanceState == null) {
            // Put the fragment in place on initial activity setup
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.browseSharesFragmentContainer, sharesFragment)
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results do nothing, so the progress indicator is only shown for a real result.
        if (resultCode == Activity.RESULT_OK) {
            // The request code launchCamera uses for the chooser.
            if (requestCode == MainActivity.REQUEST_PICK_PHOTO_INTENT) {

                setProgressVisibility(View.VISIBLE);
                boolean isCamera = false;
                // A null result intent is taken as the camera case, with the photo expected at
                // photoUri.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action != null) {
                        // An explicit ACTION_IMAGE_CAPTURE action also marks the camera; any other
                        // action, or none, leaves isCamera false.
                        isCamera = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri = null;

                File image = null;
                // photoUri is null unless launchCamera ran in this instance or the value came back
                // from saved state.
                if (photoUri != null) {
                    image = new File(photoUri.getPath());
                }

                if (isCamera) {
                    // The camera branch relies on photoUri having been set by createImageUri
                    // before the chooser started.
                    selectedImageUri = photoUri;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds, decodeFile only reads the image header and fills
                    // outWidth and outHeight without allocating pixels. A 4032 by 3024 photo logs
                    // "x=4032, y=3024", and a file that cannot be decoded leaves both at -1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImageUri.getPath(), options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    Answers.getInstance().logCustom(new CustomEvent("tookPhoto")
                            .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername())
                            .putCustomAttribute("res", "x=" + imageWidth + ", y=" + imageHeight)
                    );
                } else if (image != null && image.exists() && image.canRead()){
                    // Even when the result does not look like a camera result, a readable file
                    // already at photoUri is taken over the returned data.
                    selectedImageUri = photoUri;
                } else {
                    // data is non-null here, because a null result intent took the camera branch.
                    // The URI is whatever the picker returned.
                    selectedImageUri = data.getData();

                    if (selectedImageUri == null) {
                        //something went wrong, notify user
                        Crashlytics.log("MainActivity: Error loadin photo, selectedImageUri == null");
                        // The empty listener only closes the dialog, so the user stays on this
                        // screen and can pick again.
                        new AlertDialog.Builder(this)
                                .setTitle("Whoops!")
                                .setMessage("Sorry, we're having trouble accessing your photo. Please try again later.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {

                                    }
                                }).show();
                        setProgressVisibility(View.INVISIBLE);
                        return;
                    }

                    //Get image dimensions for analytics
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Only the bounds are read, for the analytics event below.
                    BitmapFactory.decodeFile(selectedImageUri.getPath(), options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;


                    //log event
                    Answers.getInstance().logCustom(new CustomEvent("pickedPhoto")
                            .putCustomAttribute("userId", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("username", ParseUser.getCurrentUser().getUsername())
                            .putCustomAttribute("res", "x=" + imageWidth + ", y=" + imageHeight)
                    );

                }

                //Launch browse causes activity to get pledge
                Intent cropIntent = new Intent(getApplicationContext(), BrowseCausesActivity.class);
                // BrowseCausesActivity reads this extra as "userImageUri" in its onCreate.
                cropIntent.putExtra("userImageUri", selectedImageUri);
                setProgressVisibility(View.INVISIBLE);
                // This activity is not finished, so back returns to the share list.
                startActivity(cropIntent);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; a null photoUri is saved and restored as null.
        outState.putParcelable("photoUri", photoUri);
    }

    /**
     * Builds a timestamped file URI under the Taltanor folder and stores it in photoUri, where
     * onActivityResult reads it back, also in an instance recreated meanwhile.
     */
    protected Uri createImageUri() {
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Taltanor" + File.separator);
        // mkdirs returns false and changes nothing when the folder already exists.
        root.mkdirs();
        // The current time in milliseconds gives each call its own name.
        final String fname = "Image-" + System.currentTimeMillis() + ".jpg";
        final File imageFile = new File(root, fname);
        photoUri = Uri.fromFile(imageFile);
        return photoUri;
    }

    /**
     * Re-run by EasyPermissions once the storage permission request is granted.
     */
    @AfterPermissionGranted(MainActivity.REQUEST_PERMISSION_TAKE_PHOTO_INTENT)
    private void launchCamera() {
        // hasPermissions is true only when both storage permissions are held.
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Called for its effect on photoUri, which the next line hands to the chooser.
            createImageUri();

            Intent chooserIntent = AppUtils.createImageChooserIntent(getApplicationContext(), photoUri);
            startActivityForResult(chooserIntent, MainActivity.REQUEST_PICK_PHOTO_INTENT);
        } else {
            // EasyPermissions shows the rationale and asks. On a grant, the annotation above makes
            // it run launchCamera again, so the user need not reselect.
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), MainActivity.REQUEST_PERMISSION_TAKE_PHOTO_INTENT, perms);
        }
    }

    @Override
    public void onPledgeSelected(String selectedPledgeId) {
        this.pledgeId = selectedPledgeId;
        // Every selection starts the photo flow; launchCamera itself does not use the pledge.
        launchCamera();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to the base class keeps any handling there.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs; on a grant it is the annotated launchCamera that continues the flow.
        Log.d("BrowseSharesActivity", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only logs; after a denial nothing more happens until the user selects a pledge again.
        Log.d("BrowseSharesActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

}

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
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Lists active pledges. A chosen pledge goes to CropActivity with the held image, or, when there
 * is no image yet, to the camera/gallery chooser first.
 */
public class BrowseCausesActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, ShareListFragment.ShareSelectionListener{

    /**
     * Object ids of the pledges returned by the cloud call, handed to BrowseCausesFragment once
     * the local pin has been refreshed.
     */
    private ArrayList<String> activePledgeIds = new ArrayList<>();
    /**
     * File URI the chooser is told to write a camera photo to. It is set by launchCamera and read
     * back in onActivityResult, also in an instance recreated meanwhile, and stays null until
     * launchCamera has run.
     */
    private Uri photoUri;
    private String pledgeId;
    private Uri userImageUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // The camera may write its photo while this activity is gone.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        //See if intent passed to this activity has data
        Intent intent = getIntent();

        // The image may arrive as the "userImageUri" extra, which onActivityResult sets when it
        // relaunches this activity after a photo is taken or picked.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            userImageUri = extras.getParcelable("userImageUri");
        }
        Log.d("BrowseCausesActivity", "onCreate: intent data = " + intent.getData());
        String intentType = intent.getType();
        // A share intent with an image MIME type overrides the extra, and its stream URI becomes
        // the image to crop.
        if (intentType != null && intentType.startsWith("image/")) {
            userImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        // Progress stays visible until the pledge list fragment is added inside the unpin
        // callback.
        setProgressVisibility(View.VISIBLE);

        setTitleImage(getResources().getDrawable(R.drawable.title_causes));

        //Cloud call to get active pledges, then pin them to the local datastore

        final Map<String, String> params = new HashMap<>();
        params.put("movie", "Pee Wee's Big Adventure");
        ParseCloud.callFunctionInBackground("getActivePledges", params, new FunctionCallback<ArrayList<ParseObject>>() {
            @Override
            public void done(ArrayList<ParseObject> list, ParseException e) {
                handleResult(list, e);
            }

            public void handleResult(final ArrayList<ParseObject> objects, ParseException e) {
                if (e != null) {
                    // Without the pledges there is nothing to choose from: Ok closes this screen.
                    SessionErrorHandler.handleError(e);
                    Log.e("BrowseCausesActivity", "get active pledges failure: " + e);
                    Crashlytics.logException(e);
                    setProgressVisibility(View.INVISIBLE);
                    new AlertDialog.Builder(BrowseCausesActivity.this)
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    return;
                }
                // Earlier pins under "activePledges" are removed before the new list is pinned, so
                // the local datastore holds only the latest set.
                ParseObject.unpinAllInBackground("activePledges", new DeleteCallback() {

                    @Override
                    public void done(ParseException exception) {
                        // Pinning starts once the unpin finishes, whatever exception it reports.
                        ParseObject.pinAllInBackground("activePledges", objects);
                        //Get pledges that are currently active
                        //Iterate returned pledges to get object ids
                        for (int i = 0; i < objects.size(); i++) {
                            ParseObject object = objects.get(i);
                            activePledgeIds.add(object.getObjectId());
                        }
                        Log.d("BrowseCausesActivity", "done: creating BrowseCausesListFragment");
                        BrowseCausesFragment fragment = BrowseCausesFragment.newInstance(activePledgeIds);
                        // On a recreated activity the fragment manager restores the earlier
                        // fragment, if there was one, so a new one is only added where none is. An
                        // activity already gone adds none, and one that is stopped may lose it
                        // from its saved state.
                        if (!getSupportFragmentManager().isDestroyed() && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                            // Add the fragment
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_container, fragment)
                                    .commitAllowingStateLoss();
                        }
                        setProgressVisibility(View.INVISIBLE);
                    }
                });
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // The request code launchCamera uses for the chooser. Other results are ignored.
            if (requestCode == MainActivity.REQUEST_PICK_PHOTO_INTENT) {

                setProgressVisibility(View.VISIBLE);
                boolean isCamera = false;
                // A missing result intent, or one whose action is ACTION_IMAGE_CAPTURE, is treated
                // as a camera capture written to photoUri.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action != null) {
                        isCamera = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri = null;

                File image = null;
                if (photoUri != null) {
                    image = new File(photoUri.getPath());
                }

                if (isCamera) {
                    selectedImageUri = photoUri;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads width and height for analytics without loading
                    // the pixels.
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
                    // A readable file at photoUri means the camera wrote there even though the
                    // result did not look like a capture.
                    selectedImageUri = photoUri;
                } else {
                    // Otherwise the URI returned by the picker is used.
                    selectedImageUri = data.getData();

                    // With no URI, the user is alerted, progress is hidden and nothing is
                    // relaunched.
                    if (selectedImageUri == null) {
                        //something went wrong, notify user
                        Crashlytics.log("MainActivity: Error loadin photo, selectedImageUri == null");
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

                //Relaunch this activity with the selected image
                Intent cropIntent = new Intent(getApplicationContext(), BrowseCausesActivity.class);
                // The new instance reads this extra in onCreate, so its next pledge selection goes
                // straight to CropActivity.
                cropIntent.putExtra("userImageUri", selectedImageUri);
                setProgressVisibility(View.INVISIBLE);
                startActivity(cropIntent);
            }
        }

    }

    @Override
    public void onPledgeSelected(String selectedPledgeId) {
        // The pledge is kept here. With an image, both go to CropActivity. Without one, the
        // chooser runs and the pick relaunches this activity.
        pledgeId = selectedPledgeId;
        //Crop if we have a photo, otherwise launch camera
        if (userImageUri != null) {
            Intent cropIntent = new Intent(getApplicationContext(), CropActivity.class);
            cropIntent.putExtra("userImageUri", userImageUri);
            cropIntent.putExtra("pledgeId", pledgeId);
            startActivity(cropIntent);
        } else {
            launchCamera();
        }
    }

    /**
     * EasyPermissions calls this method again once the storage permission request is granted, so
     * the user does not have to reselect a pledge.
     */
    @AfterPermissionGranted(MainActivity.REQUEST_PERMISSION_TAKE_PHOTO_INTENT)
    private void launchCamera() {
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Photos go to a "Taltanor" folder on external storage. mkdirs has no effect when the
            // folder already exists.
            final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Taltanor" + File.separator);
            root.mkdirs();
            // The millisecond timestamp gives each capture its own file, as "Image-<millis>.jpg".
            final String fname = "Image-" + System.currentTimeMillis() + ".jpg";
            final File imageFile = new File(root, fname);
            photoUri = Uri.fromFile(imageFile);

            Intent chooserIntent = AppUtils.createImageChooserIntent(getApplicationContext(), photoUri);
            startActivityForResult(chooserIntent, MainActivity.REQUEST_PICK_PHOTO_INTENT);
        } else {
            // Without both storage permissions, the user is asked with the rationale string, and a
            // grant re-runs this method through the annotation.
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), MainActivity.REQUEST_PERMISSION_TAKE_PHOTO_INTENT, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result is what lets @AfterPermissionGranted and the permission callbacks
        // fire.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Logs only the request code and the number of permissions.
        Log.d("BrowseCausesActivity", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("BrowseCausesActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());
    }

}

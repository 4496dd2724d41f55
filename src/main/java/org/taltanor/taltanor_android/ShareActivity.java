/*
 * Collects a network choice for one pledge and its image, posts to each chosen network, then
 * records the share. The pledge is read from the local datastore in onCreate, and the image
 * arrives as a sticky EventBus event; the share button does nothing until both are in. A tap runs
 * checkAuthorizations, which links one missing account at a time and calls itself again after each
 * link, and then startSharing launches each checked network not yet posted. Each network's outcome
 * updates the shared posted and in-progress flags and calls updateShareObject, which runs
 * saveShareObject only once nothing is pending, and that save ends in openThankYou.
 */
package org.taltanor.taltanor_android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginBuilder;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Screen where the user picks networks for the chosen image and pledge, posts to each one, then
 * records the share through the "share" cloud function and opens ThankYouActivity. Tweet text
 * edited in TwitterEditDialogFragment comes back through onMessageEdited.
 */
public class ShareActivity extends BaseActivity implements TwitterEditDialogFragment.MessageEditListener {

    /**
     * The activity itself, kept so dialogs and toasts can be built inside anonymous callbacks,
     * where "this" would be the callback object.
     */
    private Context context;
    private TextView explanationTextView;
    private ImageView thumbnail;

    /**
     * Assigned only in setupCheckboxListeners, which runs after the pledge fetch succeeds, so
     * these are null until then. The share button checks pledge first, and pledge is set just
     * before these are bound.
     */
    private CheckBox taltanorCheckbox;
    private CheckBox facebookCheckbox;
    private CheckBox twitterCheckbox;
    private CheckBox instagramCheckbox;

    private TextView donationTextView;
    private ProgressBar donationProgressBar;

    private Button shareButton;
    private EditText shareTextEdit;

    /**
     * Read from the intent's "pledgeId" extra. It stays null when the intent carries no extras,
     * and it is passed on to ThankYouActivity.
     */
    private String pledgeId;

    /**
     * Set by recalculateDonation from the number of checked boxes, then shown in the UI and passed
     * to ThankYouActivity.
     */
    private double userDonation;

    /**
     * Set only once the "share" cloud function returns and its result is pinned. openThankYou
     * reads its object id, so it must be set before that call.
     */
    private ParseObject shareObject;
    private ParseObject pledge;
    /**
     * Set by onEventMainThread. Its path supplies the uploaded original file and the tweet media,
     * and a null value keeps the share button inert.
     */
    private Uri imageUri;
    /**
     * Full-size decode of imageUri, shown in the thumbnail and used as the Facebook photo.
     */
    private Bitmap bitmap;

    private CallbackManager callbackManager;

    /**
     * Tweet text, copied from shareTextEdit on every edit and replaced by onMessageEdited.
     * startSharing checks its length against 116 before posting to Twitter.
     */
    private String twitterMessage = "";
    /**
     * Each posted flag turns true when that network's post succeeds, and nothing in this class
     * resets them. On a later tap startSharing skips those networks, and saveShareObject reports
     * them to the cloud function.
     */
    private boolean twitterPosted = false;
    private boolean facebookPosted = false;
    private boolean instagramPosted = false;
    private boolean taltanorPosted = false;
    /**
     * Each in-progress flag turns true when that network's post starts. A failure or cancel sets
     * it back to false, and success leaves it true. In updateShareObject, a network whose flag is
     * true but whose post is not yet done counts as pending.
     */
    private boolean twitterInProgress = false;
    private boolean facebookInProgress = false;
    private boolean instagramInProgress = false;
    /**
     * Mirrors the Taltanor checkbox and is refreshed in recalculateDonation, so updateShareObject
     * waits for the Taltanor step only while that box is checked.
     */
    private boolean taltanorChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any of the findViewById lookups below.
        setContentView(R.layout.activity_share);
        setTitleImage(getResources().getDrawable(R.drawable.title_share));
        context = this;

        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        // The thumbnail stays empty until onEventMainThread delivers the image.
        thumbnail.setImageBitmap(null);

        donationTextView = (TextView) findViewById(R.id.donation_textview);
        donationProgressBar = (ProgressBar) findViewById(R.id.donation_progressbar);
        // 25 is what recalculateDonation produces for a single checked box, because each box adds
        // 25 to the bar (4 boxes give 100).
        donationProgressBar.setProgress(25);

        explanationTextView = (TextView) findViewById(R.id.explanation_textview);

        shareTextEdit = (EditText) findViewById(R.id.share_text_edittext);
        // Only afterTextChanged does any work. It copies the whole field into twitterMessage, so
        // any edit here overwrites text that came back from the Twitter dialog.
        shareTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                twitterMessage = shareTextEdit.getText().toString();
            }
        });

        shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every network is linked, and Instagram is checked for, before anything is
                // posted. Nothing happens until the pledge and the image are in.
                if (pledge != null && imageUri != null) {
                    checkAuthorizations();
                }
            }
        });
        callbackManager = CallbackManager.Factory.create();

        // Check extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras pledgeId stays null, and the lookup below still runs with it.
            pledgeId = extras.getString("pledgeId");
        }
        // Reads the pledge from the local datastore only, so it must have been pinned before this
        // screen opens. The boxes get their listeners and the donation text is filled only after
        // this fetch succeeds.
        ParseObject.createWithoutData("Pledge", pledgeId).fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                if (e == null) {
                    // pledge is assigned before setupCheckboxListeners and recalculateDonation,
                    // because both read the pledge, and recalculateDonation also reads the boxes
                    // that setupCheckboxListeners binds.
                    pledge = object;
                    setupCheckboxListeners();
                    recalculateDonation();
                } else {
                    // On failure pledge stays null and the boxes are never bound, so the share
                    // button does nothing on this screen.
                    Log.e("ShareActivity", "done: ", e);
                    Crashlytics.logException(e);
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Whoops!");
                    builder.setMessage("Sorry, we're having trouble phoning home. Please try again later");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }


    /**
     * Called after each network's outcome. When every box is unchecked, by the user or by
     * failures and cancels, nothing is saved: the user is told to choose networks and the progress
     * is hidden. Otherwise, while any started post is still pending, or Taltanor is checked and not
     * yet posted, it does nothing, and once nothing is pending, the share record is saved.
     */
    private void updateShareObject() {
        // The boxes are read live, and failures and cancels uncheck their own box, so a network
        // that failed drops out of this test as well as out of the pending test.
        boolean noNetworkChecked = !twitterCheckbox.isChecked() && !instagramCheckbox.isChecked() && !facebookCheckbox.isChecked() && !taltanorCheckbox.isChecked();
        // Example: Twitter and Taltanor are checked. Twitter starts, so twitterInProgress is true
        // and twitterPosted is false, and when Taltanor then posts the Twitter test still holds,
        // so nothing happens. When updatedStatus sets twitterPosted, every test is false and the
        // record is saved.
        if (noNetworkChecked || (twitterInProgress && !twitterPosted) || (facebookInProgress && !facebookPosted) || (instagramInProgress && !instagramPosted) || (taltanorChecked && !taltanorPosted)) {
            if (noNetworkChecked) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Choose Networks");
                builder.setMessage("Select social networks to share.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                // The progress indicator is hidden only in the nothing-checked case. While
                // networks are pending it stays up until the save finishes.
                setProgressVisibility(View.INVISIBLE);
            }
        } else {
            Log.d("ShareActivity", "updateShareObject: going to saveShareObject");
            saveShareObject();
        }
    }

    private void updateDonationText() {
        // The hint is replaced only when the pledge has a non-empty placeholderText, so otherwise
        // the layout's own hint stays.
        String donorPlaceholder = pledge.getString("placeholderText");
        if (donorPlaceholder != null && !donorPlaceholder.isEmpty()) {
            shareTextEdit.setHint(donorPlaceholder);
        }

        // US currency format, so 1.5 becomes "$1.50" whatever the device locale is.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        String donationAmount = format.format(userDonation);
        // The total shown is the pledge's stored donationTotal, read as it is, without the current
        // userDonation added.
        String totalAmount = format.format(pledge.getDouble("donationTotal"));
        String text;
        // An active pledge gets the invitation with the per-user amount. Any other value gets the
        // thank-you text, and the amount and bar are hidden.
        if (pledge.getBoolean("active")) {
            text = "Share your picture to your social networks and "
                    + pledge.getString("donorString") + " will donate another "
                    + donationAmount + " to "
                    + pledge.getString("charityString") + ", raising the total to "
                    + totalAmount + ".\n\n"
                    + "The more you share, the more they give!";
        } else {
            text = "Thanks to Taltanor users, " + pledge.getString("donorString")
                    + " has donated " + totalAmount + " to "
                    + pledge.getString("charityString") + " and has reached their fundraising goal!";
            // Nothing in this class makes these two views visible again once they are hidden here.
            donationTextView.setVisibility(View.INVISIBLE);
            donationProgressBar.setVisibility(View.INVISIBLE);
        }
        explanationTextView.setText(text);
    }

    /**
     * Uploads three files strictly one after another. The first is the file at the image URI's
     * path. The other two are JPEGs at quality 90 made by AppUtils.getThumbnail with 640 and
     * 256. Each save starts only after the previous one succeeds, and any failure ends the chain
     * with a message. Needs imageUri set by onEventMainThread.
     */
    private void saveShareObject() {
        // The original upload is read from imageUri.getPath(), so the URI's path has to name a
        // readable local file.
        final ParseFile file = new ParseFile(new File(imageUri.getPath()));

        // Create square versions of images to save
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // All three files are built here, on the calling thread, before the first upload starts,
        // so the bitmap scaling and JPEG encoding happen before any network work.
        Bitmap fullImage = AppUtils.getThumbnail(this, imageUri, 640, 640);
        fullImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        final ParseFile compressedFile = new ParseFile("final_image_compressed.jpg", byteArray, "imageData");

        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
        Bitmap smallImage = AppUtils.getThumbnail(this, imageUri, 256, 256);
        smallImage.compress(Bitmap.CompressFormat.JPEG, 90, stream2);
        byte[] byteArray2 = stream2.toByteArray();
        final ParseFile thumbFile = new ParseFile("final_image_thumbnail.jpg", byteArray2, "imageData");

        // The chain below keeps the order full file, 640 version, 256 version, then the cloud
        // call, so the params hold only files whose save has succeeded.
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    compressedFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                thumbFile.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Parameters for the "share" cloud function: the three
                                            // saved files, one posted flag per network, the pledge
                                            // id, the share text and the username.
                                            Map<String, Object> params = new HashMap<String, Object>();
                                            params.put("finalImage", compressedFile);
                                            params.put("finalImageFull", file);
                                            params.put("finalImageThumbnail", thumbFile);
                                            params.put("fbPosted", facebookPosted);
                                            params.put("twPosted", twitterPosted);
                                            // Counts Instagram as posted once its step has
                                            // started. This is the same value that openThankYou
                                            // sends on as willShareToInstagram.
                                            params.put("igPosted", (instagramPosted || instagramInProgress));
                                            params.put("gvPosted", taltanorPosted);
                                            params.put("pledgeId", pledge.getObjectId());
                                            // Location is always sent as 0, 0.
                                            params.put("latitude", 0);
                                            params.put("longitude", 0);
                                            params.put("shareText", shareTextEdit.getText().toString());
                                            params.put("fromUserUsername", ParseUser.getCurrentUser().getUsername());

                                            ParseCloud.callFunctionInBackground("share", params,
                                                    new FunctionCallback<ParseObject>() {
                                                        @Override
                                                        public void done(final ParseObject object, ParseException e) {
                                                            // Hidden before the branch, so success and failure
                                                            // both stop the progress indicator.
                                                            setProgressVisibility(View.INVISIBLE);
                                                            if (e == null) {
                                                                Log.d("ShareActivity", "done: save share object success");
                                                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                                // The share text goes onto the clipboard under the
                                                                // label "Taltanor" just before ThankYouActivity
                                                                // opens.
                                                                ClipData clip = ClipData.newPlainText("Taltanor", shareTextEdit.getText().toString());
                                                                clipboard.setPrimaryClip(clip);

                                                                // The pin callback does not check e, so openThankYou
                                                                // runs whether the pin succeeds or fails.
                                                                // shareObject is set first because openThankYou
                                                                // reads its id.
                                                                object.pinInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        shareObject = object;
                                                                        openThankYou();
                                                                    }
                                                                });
                                                            } else {
                                                                // On failure the posted flags keep their values, so
                                                                // a later tap does not post again to networks that
                                                                // already succeeded.
                                                                Log.e("ShareActivity", "done: saveShareObject failure", e);
                                                                Crashlytics.logException(e);
                                                                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                                                builder.setTitle("Whoops!");
                                                                builder.setMessage("Sorry, we're having trouble phoning home. Please try again later.");
                                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                    }
                                                                })
                                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                                        .show();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // Each failure in the chain hides the progress
                                            // indicator and shows the same message. Nothing after
                                            // the failed save runs, so the cloud function is not
                                            // called.
                                            Crashlytics.logException(e);
                                            Log.e("ShareActivity", "done: thumbFile save error", e);
                                            setProgressVisibility(View.INVISIBLE);
                                            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                            builder.setTitle("Whoops!");
                                            builder.setMessage("Sorry, we're having trouble phoning home. Please try again later.");
                                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();
                                        }
                                    }
                                });
                            } else {
                                Crashlytics.logException(e);
                                Log.e("ShareActivity", "done: compressedFile save error", e);
                                setProgressVisibility(View.INVISIBLE);
                                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                builder.setTitle("Whoops!");
                                builder.setMessage("Sorry, we're having trouble phoning home. Please try again later.");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                    });
                } else {
                    Crashlytics.logException(e);
                    Log.e("ShareActivity", "done: fullFile save error", e);
                    setProgressVisibility(View.INVISIBLE);
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Whoops!");
                    builder.setMessage("Sorry, we're having trouble phoning home. Please try again later.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }

    /**
     * Shows TwitterEditDialogFragment under the tag "dialog", prefilled with the current tweet text.
     * Any fragment already under that tag is looked up first. The edited text returns through
     * onMessageEdited.
     */
    private void showTwitterMessageDialog() {
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets the back key undo the dialog's show like
        // any other transaction.
        ft.addToBackStack(null);
        TwitterEditDialogFragment dialogFragment = TwitterEditDialogFragment.newInstance(twitterMessage);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Called only from checkAuthorizations once accounts are linked, and it repeats the login
     * checks first. It then either asks for a shorter tweet or starts each checked network that
     * has not yet posted.
     */
    private void startSharing() {
        if (ParseUser.getCurrentUser().getBoolean("needUsername")) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("needUsername", true);
            startActivity(intent);
        } else if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseLoginBuilder logInBuilder = new ParseLoginBuilder(this);
            startActivityForResult(logInBuilder.build(), 0 /*requestCode*/);
        } else {
            // Example: with Twitter checked and not yet posted, a 120-character message is over
            // 116, so the edit dialog opens and nothing is posted on this tap. Once Twitter has
            // posted, the length is no longer checked.
            if (twitterCheckbox.isChecked() && !twitterPosted && (twitterMessage.length() > 116 /*140 max minus t.co url*/)) {
                // The progress indicator shown by checkAuthorizations stays up until
                // onMessageEdited hides it. The user must then tap share again, and the new text
                // is checked again.
                showTwitterMessageDialog();
            } else {
                // Taltanor is started last on purpose. Its step completes synchronously, and
                // updateShareObject must see every other started network as pending first, or the
                // share record would be saved too early.
                setProgressVisibility(View.VISIBLE);
                Log.d("ShareActivity", "share: sharing");
                // With no checked network left to post to, as when an earlier tap posted to every
                // one but failed to save the share record, only the record is left to save.
                if (!(twitterCheckbox.isChecked() && !twitterPosted) && !(facebookCheckbox.isChecked() && !facebookPosted)
                        && !(instagramCheckbox.isChecked() && !instagramPosted) && !(taltanorCheckbox.isChecked() && !taltanorPosted)) {
                    updateShareObject();
                }
                // Each network starts only if it is checked and not yet posted. The shareTo
                // methods also return early when their in-progress flag is already set, so a
                // repeated tap cannot start the same post twice.
                if (twitterCheckbox.isChecked() && !twitterPosted) {
                    shareToTwitter();
                }
                if (facebookCheckbox.isChecked() && !facebookPosted) {
                    Log.d("ShareActivity", "share: sharing to Facebook");
                    shareToFacebook();
                }
                if (instagramCheckbox.isChecked() && !instagramPosted) {
                    shareToInstagram();
                }
                if (taltanorCheckbox.isChecked() && !taltanorPosted) {
                    shareToTaltanor();
                }
            }
        }
    }

    /**
     * Fixes one missing account link per pass, Twitter first and then Facebook. Each successful
     * link calls this method again, so with both unlinked the flow is check, link Twitter, check,
     * link Facebook, check, and then sharing. A failed link unchecks that box when the dialog is
     * dismissed, and the next tap skips it.
     */
    private void checkAuthorizations() {
        // Are we logged in?
        if (ParseUser.getCurrentUser().getBoolean("needUsername")) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("needUsername", true);
            startActivity(intent);
        } else if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseLoginBuilder logInBuilder = new ParseLoginBuilder(this);
            startActivityForResult(logInBuilder.build(), 0 /*requestCode*/);
        } else {
            // Paths that end in a dialog hide this indicator again from the dialog's OK button.
            setProgressVisibility(View.VISIBLE);
            Log.d("ShareActivity", "checkAuthorizations: sharing");
            // Check for each service if we have $currentUser linked to it
            ParseUser user = ParseUser.getCurrentUser();
            if ((twitterCheckbox.isChecked() && !ParseTwitterUtils.isLinked(user))) {
                authorizeTwitter();
            } else if ((facebookCheckbox.isChecked() && !ParseFacebookUtils.isLinked(user))) {
                linkFacebook();
            } else {
                // Instagram needs no account link. It is only tested for being installed.
                boolean isInstalled = AppUtils.isPackageInstalled(getApplicationContext(), "com.instagram.android");

                if (instagramCheckbox.isChecked() && !isInstalled) {
                    // showInstagramMissingWarning tests for the app again itself, and its OK
                    // button unchecks Instagram and hides the progress indicator.
                    showInstagramMissingWarning();
                } else {
                    Log.d("ShareActivity", "checkAuthorizations: Proceed to sharing");
                    Toast.makeText(context, "Sharing", Toast.LENGTH_SHORT).show();
                    startSharing();
                }
            }
        }
    }

    /**
     * Reached only while Twitter is checked and not linked. An error and a call that completes but
     * leaves the user unlinked both end in the same dialog.
     */
    private void authorizeTwitter() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (!ParseTwitterUtils.isLinked(parseUser)) {
            ParseTwitterUtils.link(parseUser, this, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
                            Log.d("ShareActivity", "linked with twitter");
                            checkAuthorizations();
                        } else {
                            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                            builder.setTitle("Whoops!");
                            builder.setMessage("Sorry, we're having trouble linking your Twitter account. Please try again later.");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking the box fires its change listener, so the
                                    // donation amount is recomputed without Twitter.
                                    twitterCheckbox.setChecked(false);
                                    setProgressVisibility(View.INVISIBLE);
                                }
                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    } else {
                        Crashlytics.logException(e);
                        Log.e("ShareActivity", "done: authTwitter error: ", e);
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle("Whoops!");
                        builder.setMessage("Sorry, we're having trouble linking your Twitter account. Please try again later.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                twitterCheckbox.setChecked(false);
                                setProgressVisibility(View.INVISIBLE);
                            }
                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            });
        } else {
            // User was already linked to a Twitter account.
            Log.d("ShareActivity", "shareToTwitter: User was already linked to Twitter");
            // A user who is already linked goes straight back to checkAuthorizations, which then
            // moves on to Facebook and Instagram.
            checkAuthorizations();
        }
    }

    /**
     * Starts a Twitter post unless one is already under way. It links the account first when
     * needed, although checkAuthorizations has normally linked it already.
     */
    private void shareToTwitter() {
        if (twitterInProgress) {
            return;
        }
        // Set before any async work, so that updateShareObject, run by other networks that finish
        // meanwhile, counts Twitter as pending and does not save early.
        twitterInProgress = true;
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (!ParseTwitterUtils.isLinked(parseUser)) {
            ParseTwitterUtils.link(parseUser, this, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
                            Log.d("ShareActivity", "linked with twitter");
                            postToTwitter();
                        }
                    } else {
                        Crashlytics.logException(e);
                        Log.e("ShareActivity", "done: shareToTwitter error :", e);
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle("Whoops!");
                        builder.setMessage("Sorry, we're having trouble linking your Twitter account. Please try again later.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        // The order matters. Clearing the flag and unchecking the box come before
                        // updateShareObject, so Twitter stops counting as pending, and if it was
                        // the last network pending the record is saved without it.
                        twitterInProgress = false;
                        twitterCheckbox.setChecked(false);
                        recalculateDonation();
                        updateShareObject();
                    }
                }
            });
        } else {
            // User was already linked to a Twitter account.
            Log.d("ShareActivity", "shareToTwitter: User was already linked to Twitter");
            postToTwitter();
        }

    }

    /**
     * Builds a twitter4j client from the consumer and access credentials that ParseTwitterUtils
     * holds for the linked user, then posts twitterMessage with the image at imageUri's path
     * attached as media.
     */
    private void postToTwitter() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
                .setOAuthConsumerKey(ParseTwitterUtils.getTwitter().getConsumerKey())
                .setOAuthConsumerSecret(ParseTwitterUtils.getTwitter().getConsumerSecret())
                .setOAuthAccessToken(ParseTwitterUtils.getTwitter().getAuthToken())
                .setOAuthAccessTokenSecret(ParseTwitterUtils.getTwitter().getAuthTokenSecret());

        AsyncTwitter twitter = new AsyncTwitterFactory(cb.build()).getInstance();
        File finalImageFile = new File(imageUri.getPath());

        // twitter4j calls the listener on its own thread; the outcome is handled on the UI thread.
        TwitterAdapter adapter = new TwitterAdapter() {
            @Override
            public void updatedStatus(final Status status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ShareActivity", "updatedStatus: Successfully updated the status to [" + status.getText() + "].");
                        // Only the posted flag changes. twitterInProgress stays true, so
                        // shareToTwitter does nothing if it is called again.
                        twitterPosted = true;
                        updateShareObject();
                    }
                });
            }

            @Override
            public void onException(final TwitterException te, TwitterMethod method) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Crashlytics.logException(te);
                        te.printStackTrace();
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle("Whoops!");
                        builder.setMessage("Sorry, we're having trouble connecting with Twitter. Please try again later.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        // Same reset as the link failure in shareToTwitter: the flag is cleared
                        // and the box unchecked before updateShareObject, so the remaining
                        // networks can still finish the share.
                        twitterInProgress = false;
                        twitterCheckbox.setChecked(false);
                        recalculateDonation();
                        updateShareObject();
                    }
                });
            }

        };

        StatusUpdate statusUpdate = new StatusUpdate(twitterMessage);
        statusUpdate.setMedia(finalImageFile);
        // The listener is attached before updateStatus starts the request, so the result reaches
        // the adapter.
        twitter.addListener(adapter);
        twitter.updateStatus(statusUpdate);
    }

    /**
     * Links Facebook with the "publish_actions" permission. Success goes back to
     * checkAuthorizations, and both kinds of failure uncheck Facebook from the dialog's OK button.
     */
    private void linkFacebook() {
        if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            Log.d("ShareActivity", "shareToFacebook: user not linked");
            ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), this, Arrays.asList("publish_actions"),
                    new SaveCallback() {
                        @Override
                        public void done(ParseException ex) {
                            if (ex == null) {
                                if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                                    Log.d("ShareActivity", "done: linked user with facebook");
                                    checkAuthorizations();
                                } else {
                                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                    builder.setTitle("Whoops!");
                                    builder.setMessage("Sorry, we're having trouble connecting with Facebook. Please try again later.");
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            facebookCheckbox.setChecked(false);
                                            setProgressVisibility(View.INVISIBLE);
                                        }
                                    })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            } else {
                                Log.e("ShareActivity", "Error: Facebook link with publish permissions", ex);
                                Crashlytics.logException(ex);
                                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                builder.setTitle("Whoops!");
                                builder.setMessage("Sorry, we're having trouble connecting with Facebook. Please try again later.");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        facebookCheckbox.setChecked(false);
                                        setProgressVisibility(View.INVISIBLE);
                                    }
                                })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                    });
        } else {
            Log.d("ShareActivity", "shareToFacebook: user linked");
            checkAuthorizations();
        }

    }

    /**
     * Starts a Facebook post unless one is already under way, linking with publish permission
     * first if the user is not yet linked.
     */
    private void shareToFacebook() {
        if (facebookInProgress) {
            return;
        }
        facebookInProgress = true;
        if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            Log.d("ShareActivity", "shareToFacebook: user not linked");
            ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), this, Arrays.asList("publish_actions"),
                    new SaveCallback() {
                        @Override
                        public void done(ParseException ex) {
                            if (ex == null) {
                                Log.d("ShareActivity", "done: linked user with facebook");
                                publishFacebookImage();
                                // This return skips the lines below, so only the error path clears
                                // the flag, unchecks Facebook, recounts the donation and checks
                                // the pending networks again.
                                return;
                            } else {
                                Log.e("ShareActivity", "Error: Facebook link with publish permissions", ex);
                                Crashlytics.logException(ex);
                                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                builder.setTitle("Whoops!");
                                builder.setMessage("Sorry, we're having trouble connecting with Facebook. Please try again later.");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                            facebookInProgress = false;
                            facebookCheckbox.setChecked(false);
                            recalculateDonation();
                            updateShareObject();
                        }
                    });
        } else {
            Log.d("ShareActivity", "shareToFacebook: user linked");
            publishFacebookImage();
        }
    }

    /**
     * Posts the decoded bitmap, not the file, with the text field as its caption. The caption is
     * the field's text, not twitterMessage, so text edited in the Twitter dialog does not reach
     * Facebook.
     */
    private void publishFacebookImage() {
        Log.d("ShareActivity", "publishFacebookImage: publishing to Facebook");

        SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .setCaption(shareTextEdit.getText().toString())
                        .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // facebookInProgress stays true on success. Only the posted flag changes, and then
                // the pending networks are checked again.
                facebookPosted = true;
                updateShareObject();
            }

            @Override
            public void onCancel() {
                // A cancel is handled like a failure without the dialog: Facebook is unchecked and
                // dropped from the pending set.
                facebookInProgress = false;
                facebookCheckbox.setChecked(false);
                recalculateDonation();
                updateShareObject();
            }

            @Override
            public void onError(FacebookException error) {
                Crashlytics.logException(error);
                facebookInProgress = false;
                facebookCheckbox.setChecked(false);
                recalculateDonation();
                // Here updateShareObject runs before the dialog is built, so the save may already
                // have started when the message appears.
                updateShareObject();
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Whoops!");
                builder.setMessage("Sorry, we're having trouble connecting to Facebook. Please try again later.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };

        // ShareApi posts through the linked Facebook session without showing a share dialog, and
        // the outcome comes back through the callback above.
        ShareApi.share(content, callback);
    }

    private void showInstagramMissingWarning() {
        boolean isInstalled = AppUtils.isPackageInstalled(getApplicationContext(), "com.instagram.android");

        // Does nothing when the app is installed. Otherwise the OK button unchecks Instagram, and
        // that change recounts the donation through the box's listener.
        if (!isInstalled) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setTitle("Whoops!");
            builder.setMessage("Please install Instagram through the Google Play Store to share to Instagram.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    instagramCheckbox.setChecked(false);
                    setProgressVisibility(View.INVISIBLE);
                }
            });
            builder.show();
        }
    }

    /**
     * Sends nothing to Instagram. When the app is installed it only marks the step done, and
     * openThankYou then passes instagramInProgress on as willShareToInstagram.
     */
    private void shareToInstagram() {
        if (instagramInProgress) {
            return;
        }
        instagramInProgress = true;

        boolean isInstalled = AppUtils.isPackageInstalled(getApplicationContext(), "com.instagram.android");

        if (isInstalled) {
            instagramInProgress = true;
            instagramPosted = true;
            // Both flags are already true here, so Instagram is not pending and this call can lead
            // straight to the save.
            updateShareObject();
        } else {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setTitle("Whoops!");
            builder.setMessage("Please install Instagram through the Google Play Store to share to Instagram.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Until OK is pressed Instagram still counts as pending, so the record is not
                    // saved while the dialog is open.
                    instagramInProgress = false;
                    instagramCheckbox.setChecked(false);
                    recalculateDonation();
                    updateShareObject();
                }
            });
            builder.show();
        }
    }

    /**
     * Makes no network call. The Taltanor share is recorded by the cloud function through gvPosted,
     * so this only marks it done and re-checks the pending set.
     */
    private void shareToTaltanor() {
        if (!taltanorChecked) {
            return;
        }
        // Marks the step done at once, which is why startSharing calls this last.
        taltanorPosted = true;
        updateShareObject();
    }

    /**
     * Needs shareObject to be set, so it is called only from the pin callback in saveShareObject.
     */
    private void openThankYou() {
        Intent intent = new Intent(this, ThankYouActivity.class);
        // true whenever the Instagram step started and did not fail, including when the app was
        // installed and the step was marked done.
        intent.putExtra("willShareToInstagram", instagramInProgress);
        intent.putExtra("pledgeId", pledgeId);
        intent.putExtra("userDonation", userDonation);
        intent.putExtra("shareId", shareObject.getObjectId());
        intent.putExtra("finalImageUri", imageUri);
        startActivity(intent);
    }

    public void onEventMainThread(Events.ImageUriEvent event) {
        Log.d("ShareActivity", "onEventMainThread: ");
        // Removing the sticky event stops it from being delivered again when onStart registers
        // this activity once more.
        EventBus.getDefault().removeStickyEvent(event);
        imageUri = event.uri;
        ContentResolver content = getContentResolver();
        try {
            // Decodes the image at full resolution. This bitmap feeds both the thumbnail and the
            // Facebook photo.
            bitmap = MediaStore.Images.Media.getBitmap(content, event.uri);

            thumbnail.setImageBitmap(bitmap);
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            final android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(context);
            builder2.setTitle("Whoops!");
            builder2.setMessage("Sorry, we're having trouble phoning home. Please try again later");
            builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Binds the four boxes and makes any change, by the user or by setChecked in a failure path,
     * recompute the donation. It runs once, after the pledge is fetched, because
     * recalculateDonation reads the pledge.
     */
    private void setupCheckboxListeners() {
        taltanorCheckbox = (CheckBox) findViewById(R.id.taltanor_checkbox);
        facebookCheckbox = (CheckBox) findViewById(R.id.facebook_checkbox);
        twitterCheckbox = (CheckBox) findViewById(R.id.twitter_checkbox);
        instagramCheckbox = (CheckBox) findViewById(R.id.instagram_checkbox);

        taltanorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                recalculateDonation();
            }
        });
        facebookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                recalculateDonation();
            }
        });
        twitterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                recalculateDonation();
            }
        });
        instagramCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                recalculateDonation();
            }
        });
    }

    /**
     * Each checked box adds a quarter of donationPerShare. Example: donationPerShare 2.00 with
     * three boxes checked gives sharePlaces 3, so userDonation = 3 * 0.25 * 2.00 = 1.50, shown as
     * "$1.50", and the bar goes to 100 * (1.50 / 2.00) = 75.
     */
    void recalculateDonation() {
        double donationPerShare = pledge.getDouble("donationPerShare");
        int sharePlaces = 0;
        sharePlaces += (taltanorCheckbox.isChecked() ? 1 : 0) +
                (facebookCheckbox.isChecked() ? 1 : 0) +
                (twitterCheckbox.isChecked() ? 1 : 0) +
                (instagramCheckbox.isChecked() ? 1 : 0);
        // Refreshed here so updateShareObject's Taltanor condition follows the box.
        taltanorChecked = taltanorCheckbox.isChecked();
        // With no box checked userDonation is 0, and with all four checked it equals
        // donationPerShare.
        userDonation = (sharePlaces * 0.25) * donationPerShare;
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        String currency = format.format(userDonation);
        donationTextView.setText(currency);
        // When donationPerShare is 0 the ratio is 0/0, which is NaN, and Java's cast turns NaN
        // into 0, so the bar shows empty instead of throwing.
        donationProgressBar.setProgress((int) (100.0 * (userDonation / donationPerShare)));
        // Refreshes the explanation text so it shows the new amount.
        updateDonationText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ShareActivity", "onActivityResult: requestCode = " + requestCode + " resultCode " + resultCode);
        // Facebook's link and permission screens return their result here, and passing it to
        // ParseFacebookUtils is what completes linkWithPublishPermissionsInBackground. The login
        // screen's result (request code 0) gets no other handling.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    //region Lifecycle Methods
    @Override
    public void onStart() {
        super.onStart();
        // Registering as sticky delivers the last ImageUriEvent posted, even one posted before
        // this activity started.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering when stopped means events posted while the screen is hidden are not
        // delivered. A sticky event is delivered again at the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    //endregion

    @Override
    public void onMessageEdited(String message) {
        // Only the tweet text changes. shareTextEdit is not updated, so the Facebook caption and
        // the saved shareText still use the field, and sharing waits for the next tap.
        twitterMessage = message;
        setProgressVisibility(View.INVISIBLE);
        Log.d("ShareActivity", "onFinishEditingTwitterMessage: mTwitterMessage = " + twitterMessage);
    }
}

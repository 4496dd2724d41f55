/*
 * Shows a user's profile: the username, the amount they donated, an editable bio for the signed-in
 * user's own profile, and a grid of that user's shares. onCreate builds the views and the
 * ShareGridFragment, reads the "userId" extra and calls loadShares. loadShares asks the
 * "getUserShares" cloud function for the shares, swaps them into the local pin group, picks the
 * profile user and fills shareObjectIds. populateProfile then fills the UI. shareObjectIds is
 * shared state: the grid shows it, onRefresh clears and rebuilds it, and onShareClicked passes it
 * on to BrowseSharesActivity.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ProfileActivity extends BaseActivity implements ShareGridFragment.ShareGridListener {

    private Activity activity;
    private TextView usernameTextView;
    private EditText bioEditText;
    private TextView donatedTextView;

    private Button editBioButton;
    /**
     * The field's original key listener, kept so editing can be turned back on after it has been
     * made read-only.
     */
    private KeyListener bioKeyListener;
    private ShareGridFragment shareGridFragment;

    private String userId;
    private ParseUser user;
    /**
     * Share ids in the order the cloud function returned them; the same list is given to the grid
     * and to BrowseSharesActivity.
     */
    private ArrayList<String> shareObjectIds = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.activity_profile);
        setTitleImage(ContextCompat.getDrawable(activity, R.drawable.title_profile));
        // The progress indicator stays visible until populateProfile or the error dialog hides it.
        setProgressVisibility(View.VISIBLE);

        usernameTextView = (TextView)findViewById(R.id.username_textview);
        bioEditText = (EditText)findViewById(R.id.bio_textview);
        bioKeyListener = bioEditText.getKeyListener();
        // The bio starts read-only; only the edit button on the user's own profile turns editing
        // on.
        AppUtils.setEditTextEditable(false, bioEditText, bioKeyListener, this.activity);

        donatedTextView = (TextView)findViewById(R.id.user_donated_textview);
        editBioButton = (Button)findViewById(R.id.edit_bio_button);

        shareGridFragment = ShareGridFragment.newInstance(shareObjectIds);
        // The fragment is created with the list while it is still empty; populateProfile later
        // calls setShareIds once the ids are known.
        getSupportFragmentManager().beginTransaction().replace(R.id.share_grid_fragment_container, shareGridFragment).commit();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId");

            // Nothing loads without extras, so in that case the progress indicator stays visible.
            loadShares(savedInstanceState);
        }

    }

    /**
     * Runs two nested background callbacks: the cloud call, then an unpin of the local shares, and
     * only then updates state and the UI. The bundle is only passed through to populateProfile.
     */
    private void loadShares(final Bundle savedInstanceState) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("fromUserId", userId);

        // Load shares for the user from the cloud
        ParseCloud.callFunctionInBackground("getUserShares", params, new FunctionCallback<ArrayList<ParseObject>>() {
            @Override
            public void done(final ArrayList<ParseObject> shares, ParseException e) {
                // An error on another user's profile ends here with a dialog. On the user's own
                // profile an error does not stop here; it reaches the empty-result branch below
                // when shares is null or empty.
                if (e != null && !ParseUser.getCurrentUser().getObjectId().equals(userId)) {
                    // Another user's profile cannot be loaded: say so rather than wait on.
                    SessionErrorHandler.handleError(e);
                    Crashlytics.logException(e);
                    setProgressVisibility(View.INVISIBLE);
                    new AlertDialog.Builder(activity)
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                            .setPositiveButton("Ok", null)
                            .show();
                    return;
                }

                // Delete the local shares in preparation for adding the latest
                ParseObject.unpinAllInBackground(getString(R.string.pin_user_shares), new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (shares != null && !shares.isEmpty()) {

                            // Shares were retrieved from network
                            ParseObject.pinAllInBackground(getString(R.string.pin_user_shares), shares);
                            // The shares were requested by fromUserId, so the first share's
                            // fromUser pointer gives the profile owner.
                            user = shares.get(0).getParseUser("fromUser");
                        } else {

                            // No shares were retrieved from the network
                            if (!ParseUser.getCurrentUser().getObjectId().equals(userId)) {

                                // This is not the current user's profile, no sense in continuing
                                return;
                            }

                            // An anonymous user with no shares has no real profile to show, so
                            // sign-up opens instead and populateProfile is never called.
                            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

                                // This is an anonymous user, revert to sign-up activity.
                                Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                                startActivity(intent);

                                return;
                            } else {

                                // This is a registered user, use the user object
                                user = ParseUser.getCurrentUser();
                            }
                        }

                        // onRefresh clears the list before reloading, so appending here does not
                        // duplicate ids.
                        if (shares != null) {
                            for (int i = 0; i < shares.size(); i++) {
                                ParseObject share = shares.get(i);
                                shareObjectIds.add(share.getObjectId());
                            }
                        }

                        // Update the UI
                        populateProfile(savedInstanceState);

                    }
                });
            }
        });
    }

    private void populateProfile(Bundle savedInstanceState) {
        // A username of "abc" is shown as "@abc".
        String username = "@" + user.getUsername();
        usernameTextView.setText(username);

        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        // Formats in US currency whatever the device locale, so 12.5 is shown as "$12.50".
        String donated = formatter.format(user.getDouble("donated"));
        donatedTextView.setText(donated);

        bioEditText.setText(user.getString("bio"));

        // Check to see if this is the current user's profile
        if (user == ParseUser.getCurrentUser()) {
            editBioButton.setVisibility(View.VISIBLE);
            editBioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button toggles based on the field's state: no key listener means the bio
                    // is read-only, so this tap starts editing; otherwise it ends editing and
                    // saves.
                    if (bioEditText.getKeyListener() == null) {
                        // Enable editing
                        AppUtils.setEditTextEditable(true, bioEditText, bioKeyListener, activity);
                        // Puts the cursor after the existing text so typing continues the bio.
                        bioEditText.setSelection(bioEditText.getText().length());
                        editBioButton.setText(activity.getString(R.string.save).toUpperCase());
                        AppUtils.showKeyboard(activity, bioEditText);
                    } else {
                        // Disable editing
                        AppUtils.setEditTextEditable(false, bioEditText, bioKeyListener, activity);
                        editBioButton.setText(activity.getString(R.string.activity_profile_edit_bio_button).toUpperCase());
                        AppUtils.hideKeyboard(activity);
                        // The save happens only when editing ends, so one tap on the button both
                        // locks the field and sends the new bio.
                        saveBio();
                    }
                }
            });
        }

        shareGridFragment.setShareIds(shareObjectIds);
        setProgressVisibility(View.INVISIBLE);
    }

    private void saveBio() {
        // Writes to the current user, not the user field; this is reached only from the edit
        // button, which is shown only on the user's own profile.
        ParseUser user = ParseUser.getCurrentUser();
        user.put("bio", bioEditText.getText().toString());
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed save is only logged; the bio on screen still shows the unsaved text.
                if (e != null) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Stops the grid's own refresh indicator and shows the activity's progress indicator for
        // the reload.
        shareGridFragment.setRefreshing(false);
        setProgressVisibility(View.VISIBLE);
        // The list must be emptied before loadShares appends the fresh ids.
        shareObjectIds.clear();

        loadShares(null);
    }

    @Override
    public void onShareClicked(int startingIndex) {
        Intent intent = new Intent(getApplicationContext(), BrowseSharesActivity.class);
        intent.putStringArrayListExtra("shareObjectIds", shareObjectIds);
        intent.putExtra("scrollPosition", startingIndex);

        startActivity(intent);
    }
}

/*
 * Thank-you screen shown after a share. It reads the share id, the user's donation and the pledge
 * id from the extras, optionally hands the final image to Instagram, and loads the pinned pledge
 * from the local datastore. Only after that fetch succeeds does it set the explanation text and
 * wire the learn-more, main-menu and view-post buttons. Back navigation is ignored, so the user
 * leaves through those buttons.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ThankYouActivity extends BaseActivity {

    /**
     * Image passed on to Instagram when the share is meant for it.
     */
    private Uri finalImageUri;

    private TextView explanationTextView;
    private Button learnMoreButton;
    private Button homeButton;
    private Button viewPostButton;

    private Context context;
    private ParseObject pledge;
    private String pledgeId;
    private String shareId;
    /**
     * The amount this user gave, shown in the explanation text.
     */
    private double userDonation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thank_you);
        context = this;

        setTitleImage(getResources().getDrawable(R.drawable.title_thankyou));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean willShareToInstagram = extras.getBoolean("willShareToInstagram");

            shareId = extras.getString("shareId");
            userDonation = extras.getDouble("userDonation");
            // Read with the untyped get and cast, so the extra must have been stored as a Uri.
            finalImageUri = (Uri) extras.get("finalImageUri");

            // Instagram opens only after the user taps Ok on the dialog, so the message about the
            // copied text is seen first.
            if (willShareToInstagram) {

                // Tell the user before handing the image over to Instagram
                new AlertDialog.Builder(this)
                        .setTitle("Share to Instagram")
                        .setMessage("We're sending you to Instagram to finish sharing! Your text has been copied and is ready to paste.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(context, "Opening Instagram", Toast.LENGTH_SHORT).show();
                                shareToInstagram(finalImageUri);
                            }
                        })
                        .show();
            }

            pledgeId = extras.getString("pledgeId");

            // Since this pledge has been pinned in the local datastore, we use the saved reference to
            //   retrieve the full, cached pledge
            ParseObject
                    .createWithoutData("Pledge", pledgeId)
                    .fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject localPledge, ParseException e) {
                            // The buttons get listeners only on success; if the pledge is missing
                            // locally the error is logged and the buttons do nothing.
                            if (e == null) {
                                pledge = localPledge;

                                // Assign explanation text
                                explanationTextView = (TextView)findViewById(R.id.explanationtext_textview);
                                explanationTextView.setText(buildExplanationText());

                                // Set the Learn More button action
                                learnMoreButton = (Button)findViewById(R.id.activity_thank_you_learn_more_button);
                                learnMoreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                        // The pledge's own learnMoreURL is passed to
                                        // WebViewActivity through the "url" extra.
                                        intent.putExtra("url", pledge.getString("learnMoreURL"));

                                        startActivity(intent);
                                    }
                                });

                                // Set the Main Menu button action
                                homeButton = (Button)findViewById(R.id.home_button);
                                homeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        // CLEAR_TOP returns to an existing MainActivity and
                                        // removes the activities above it, including this one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                                // Set the View Post button action
                                viewPostButton = (Button)findViewById(R.id.activity_thank_you_view_post_button);
                                viewPostButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getApplicationContext(), BrowseSharesActivity.class);
                                        // A one-item list with scroll position 0 opens the browser
                                        // on just this new share, using the same extras as the
                                        // profile grid.
                                        ArrayList<String> shareObjectIds = new ArrayList<>();
                                        shareObjectIds.add(shareId);
                                        intent.putStringArrayListExtra("shareObjectIds", shareObjectIds);
                                        intent.putExtra("scrollPosition", 0);

                                        startActivity(intent);
                                    }
                                });
                            } else {
                                Log.e("ThankYouActivity", "Error: pledge not in local datastore, objectId = " + pledgeId, e);
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * setPackage limits the send to the Instagram app; the image goes as EXTRA_STREAM with a
     * generic image type.
     */
    private void shareToInstagram(Uri fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setPackage("com.instagram.android");
        startActivity(Intent.createChooser(shareIntent, "Share to Instagram"));
    }

    /**
     * Builds one of two messages depending on the pledge's "active" flag, with amounts in US
     * currency. For example, with userDonation 5 and donationTotal 1234.5 an active pledge gives
     * "$5.00 will be donated to <charity>, adding to a total of $1,234.50 already raised through
     * Taltanor." followed by the learn-more line. An inactive pledge names the donor and the total
     * only.
     */
    private String buildExplanationText() {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        String donationAmount = formatter.format(userDonation);
        String totalDonation = formatter.format(pledge.getDouble("donationTotal"));

        String explanationText;
        if (pledge.getBoolean("active")) {
            explanationText = donationAmount + " will be donated to " + pledge.getString("charityString") +
                    ", adding to a total of " + totalDonation + " already raised through Taltanor. " +
                    "If you'd like to learn more about " + pledge.getString("charityString") +
                    " or find out what you can do to help, hit the button below!";
        } else {
            explanationText = "Thanks to Taltanor users, " + pledge.getString("donorString") +
                    " has donated " + totalDonation + " to " + pledge.getString("charityString") + "." +
                    " If you'd like to learn more about  " + pledge.getString("charityString") +
                    " or find out what else you can do to help, hit the button below!";
        }

        return explanationText;
    }
}

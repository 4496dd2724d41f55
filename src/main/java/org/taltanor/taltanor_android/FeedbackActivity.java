/*
 * Collects a typed message and saves it to Parse as a Feedback object that points to the current
 * user. Empty input is refused with a dialog. After a successful save, a thank-you dialog leads
 * back to MainActivity. A failed save is logged and reported, and the text stays in the field so
 * the user can send it again.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class FeedbackActivity extends BaseActivity {

    /**
     * Holds the activity for the dialogs built inside anonymous listeners, where this would refer
     * to the listener.
     */
    private Context context;
    private EditText feedbackEditText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitleImage(getResources().getDrawable(R.drawable.title_feedback));

        context = this;

        feedbackEditText = (EditText)findViewById(R.id.feedback_edittext);
        sendButton = (Button)findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                String userFeedback = feedbackEditText.getText().toString();
                Log.d("FeedbackActivity", "onClick: userFeedback = " + userFeedback);
                // Only a truly empty field is refused; text of only spaces passes the check and is
                // sent.
                if (userFeedback.isEmpty()) {
                    // Nothing typed, ask for feedback first
                    new AlertDialog.Builder(context)
                            .setTitle("Whoops!")
                            .setMessage("Please type feedback before submitting")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                }
                else {
                    //Send feedback to parse and display message
                    ParseObject feedbackObject = new ParseObject("Feedback");
                    feedbackObject.put("feedbackMessage", userFeedback);
                    // Stores whatever ParseUser.getCurrentUser returns at the moment of sending.
                    feedbackObject.put("fromUser", ParseUser.getCurrentUser());
                    // The save runs in the background, and done receives a null exception on
                    // success.
                    feedbackObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                //Display feedback thank you and return to main activity
                                new AlertDialog.Builder(context)
                                        .setTitle("Thanks!")
                                        .setMessage("Thanks for the feedback!")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                //Take user back to main screen
                                                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                // CLEAR_TOP finishes any activities above an
                                                // existing MainActivity in the task, this one
                                                // included, so back does not return here.
                                                mainIntent.addFlags(mainIntent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(mainIntent);
                                            }
                                        }).show();
                            } else {
                                // The error goes to Crashlytics and logcat; the save is not
                                // retried.
                                Crashlytics.logException(e);
                                Log.e("FeedbackActivity", "feedback error", e);
                                new AlertDialog.Builder(context)
                                        .setTitle("Whoops!")
                                        .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            // The listener is empty, so the dialog just closes and
                                            // the typed feedback stays for another try.
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                    });
                }
            }
        });
    }
}

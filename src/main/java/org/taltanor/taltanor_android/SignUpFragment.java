/*
 * Collects a username, e-mail and password, applies them to the current Parse user and signs that
 * user up in the background. onAttach stores the host as the listener before any view exists. The
 * buttons wired in onCreateView then report through it: a successful sign-up calls onLoginSuccess,
 * and the log-in button calls showLoginFragment. A failure keeps this screen open and shows a
 * dialog carrying the server's message.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.rey.material.widget.EditText;

/**
 * Sign-up screen, shown first by SignUpActivity. It turns the current, anonymous user into an
 * account with a username, e-mail and password, and leads on to the login screen. The host
 * activity must implement SignUpListener.
 */
public class SignUpFragment extends Fragment {

    /**
     * The three fields are read only when the sign-up button is pressed.
     */
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private Button signUpButton;
    private Button loginButton;

    /**
     * Set in onAttach; the click handlers and the sign-up callback call it without a null check.
     */
    private SignUpListener callbacks;

    // Container Activity must implement this interface
    public interface SignUpListener {
        /**
         * Called once the server has accepted the sign-up.
         */
        public void onLoginSuccess();
        /**
         * Called from the log-in button; the host decides how the log-in screen is shown.
         */
        public void showLoginFragment();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay and take nothing.
     */
    public SignUpFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so no Bundle is set.
     */
    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        // The ids come from fragment_signup; the casts fail if the layout uses a widget other than
        // the material EditText.
        usernameField = (EditText) view.findViewById(R.id.signup_username_edittext);
        emailField = (EditText) view.findViewById(R.id.signup_email_edittext);
        passwordField = (EditText) view.findViewById(R.id.signup_password_edittext);

        signUpButton = (Button) view.findViewById(R.id.signup_create_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });

        loginButton = (Button) view.findViewById(R.id.signup_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.showLoginFragment();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Attaching to a host that is not a SignUpListener fails immediately.
            callbacks = (SignUpListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's name so the failure says which activity lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement SignUpListener");
        }
    }

    /**
     * Signing up the current user keeps its objectId, so what the anonymous user did stays theirs.
     */
    private void signUp() {
        ParseUser user = ParseUser.getCurrentUser();
        // Values go in as typed, untrimmed and unchecked; the server decides whether they are
        // acceptable.
        user.setUsername(usernameField.getText().toString());
        user.setEmail(emailField.getText().toString());
        user.setPassword(passwordField.getText().toString());
        // The callback signals success with a null exception and failure with the server's error.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // On success nothing is shown here; the host reacts through onLoginSuccess.
                if (e == null) {
                    callbacks.onLoginSuccess();
                } else {
                    // The server's own message is appended, so the user sees the reason, for
                    // example a username already taken.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we couldn't sign you up. " + e.getMessage())
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // The button needs no action, because an AlertDialog button
                                // dismisses its dialog by itself.
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    // The failure is both logged locally and reported to Crashlytics, so it is
                    // visible beyond the dialog.
                    Log.e("SignUpFragment", "error signing up", e);
                    Crashlytics.logException(e);
                }
            }
        });
    }
}

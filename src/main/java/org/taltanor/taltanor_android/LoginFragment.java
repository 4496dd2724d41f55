/*
 * Login screen with username and password, Facebook and Twitter sign-in, password reset, and a
 * second step for choosing a username. Results go to the host activity through LoginListener, and
 * onAttach fails if the activity doesn't implement it. promptForUsername runs in two cases: when a
 * social login creates a new user, and when the current user is flagged needUsername at start. It
 * saves that flag, hides the login form and shows the username form. createAccount then checks
 * that the name is free, sets it, clears the flag and reports success. A shared progress spinner
 * is shown while a password login, social login or account creation runs, and each callback hides
 * it.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.rey.material.widget.EditText;

import java.util.Arrays;
import java.util.List;

public class LoginFragment extends Fragment {

    /**
     * loginContainer and chooseUsernameContainer are swapped by promptForUsername, so only one of
     * the two forms is visible after it runs.
     */
    private RelativeLayout loginContainer;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button forgotPasswordButton;
    private Button facebookButton;
    private Button twitterButton;
    private Button signUpButton;
    /**
     * Overlay made visible when a login call starts and hidden again in that call's callback.
     */
    private FrameLayout progressSpinner;
    private RelativeLayout chooseUsernameContainer;
    private EditText newUsernameField;
    private Button createAccountButton;
    /**
     * Set to true by promptForUsername, and public so other code can read it.
     */
    public Boolean usernameRequired = false;

    /**
     * The host activity, stored by onAttach and used by the click handlers and the async
     * callbacks.
     */
    private LoginListener callbacks;

    // Container Activity must implement this interface
    public interface LoginListener {
        /**
         * Called from promptForUsername once the callbacks are attached.
         */
        public void onUsernameRequired();
        /**
         * Called when the sign-up button is tapped; this fragment does nothing else for sign-up.
         */
        public void onSignUpClicked();
        /**
         * Called after a password login, a social login by an existing user, or a successful
         * username save.
         */
        public void onLoginSucceeded();
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the result is the same as using the empty constructor.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    /**
     * Finds and wires every view. The fragment starts with the login form visible and the spinner
     * and username form invisible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        loginContainer = (RelativeLayout) view.findViewById(R.id.login_container);
        loginContainer.setVisibility(RelativeLayout.VISIBLE);

        usernameField = (EditText) view.findViewById(R.id.username_edittext);
        passwordField = (EditText) view.findViewById(R.id.password_edittext);
        loginButton = (Button) view.findViewById(R.id.login_password_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        forgotPasswordButton = (Button) view.findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        facebookButton = (Button) view.findViewById(R.id.login_facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebook();
            }
        });

        twitterButton = (Button) view.findViewById(R.id.login_twitter_button);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithTwitter();
            }
        });

        signUpButton = (Button) view.findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onSignUpClicked();
            }
        });

        progressSpinner = (FrameLayout) view.findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(FrameLayout.INVISIBLE);

        chooseUsernameContainer = (RelativeLayout) view.findViewById(R.id.choose_username_container);
        chooseUsernameContainer.setVisibility(RelativeLayout.INVISIBLE);

        newUsernameField = (EditText) view.findViewById(R.id.new_username_edittext);
        createAccountButton = (Button) view.findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that isn't a LoginListener fail at attach time, not at the
            // first callback.
            callbacks = (LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoginListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if this user needs a username created.
        if (ParseUser.getCurrentUser().getBoolean("needUsername")) {
            // The needUsername flag saved by promptForUsername stays on the user, so the username
            // form comes back on each start until createAccount clears it. This assumes a current
            // user exists.
            promptForUsername();
        }
    }

    private void login() {
        progressSpinner.setVisibility(FrameLayout.VISIBLE);
        // The field texts are sent as typed, with no trimming or empty check; the server decides
        // whether they are valid.
        ParseUser.logInInBackground(usernameField.getText().toString(),
                passwordField.getText().toString(), new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                progressSpinner.setVisibility(FrameLayout.INVISIBLE);
                // A non-null user means the login succeeded; in every other case the dialog is
                // shown and the exception is logged.
                if (user != null) {
                    // Hooray! The user is logged in.
                    callbacks.onLoginSucceeded();
                } else {
                    // Login failed. Look at the ParseException to see what happened.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we couldn't login. Please check " +
                                    "your password and try again.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    Log.e("LoginFragment", "error logging in", e);
                    Crashlytics.logException(e);
                }
            }
        });

    }

    /**
     * Builds a dialog with an email field. Reset sends a password reset request for that address,
     * and the outcome is only written to the log.
     */
    private void resetPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Reset Password");
        final EditText emailField = new EditText(getContext());
        emailField.setInputType(InputType.TYPE_CLASS_TEXT);
        emailField.setCompletionHint("Enter email address");
        builder.setView(emailField);
        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ParseUser.requestPasswordResetInBackground(emailField.getText().toString(),
                        new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("LoginFragment", "done: password reset email sent");
                        } else {
                            Log.e("LoginFragment", "resetting password", e);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without sending anything.
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The callback runs one of four branches: an error shows a dialog, a null user is a cancel, a
     * new user goes on to choose a username, and an existing user is reported as logged in.
     */
    private void loginWithFacebook() {
        progressSpinner.setVisibility(FrameLayout.VISIBLE);
        // Asks for publish_actions as the only permission.
        List<String> permissions = Arrays.asList("publish_actions");
        // The result arrives through this fragment's onActivityResult, which forwards it to
        // ParseFacebookUtils.
        ParseFacebookUtils.logInWithPublishPermissionsInBackground(this, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                progressSpinner.setVisibility(FrameLayout.INVISIBLE);
                // An error is shown; a null user without one is a cancel.
                if (err != null) {
                    Log.e("LoginFragment", "error logging in with Facebook", err);
                    Crashlytics.logException(err);
                    new AlertDialog.Builder(getContext())
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble connecting with Facebook. Please try again later.")
                            .setPositiveButton("Ok", null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (user == null) {
                    Log.d("LoginFragment", "Uh oh. The user cancelled the Facebook login.");
                } else if (user.isNew()) {
                    Log.d("LoginFragment", "User signed up and logged in through Facebook!");
                    // A user created through Facebook has no chosen username yet, so the username
                    // step follows.
                    promptForUsername();
                } else {
                    Log.d("LoginFragment", "User logged in through Facebook!");
                    callbacks.onLoginSucceeded();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on every result without filtering by request code.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    private void loginWithTwitter() {
        progressSpinner.setVisibility(FrameLayout.VISIBLE);
        // Branches only on the user: null is treated as a cancel, a new user goes to
        // promptForUsername, and an existing user is reported as logged in.
        ParseTwitterUtils.logIn(getContext(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                progressSpinner.setVisibility(FrameLayout.INVISIBLE);
                if (user == null) {
                    Log.d("MyApp", "Uh oh. The user cancelled the Twitter login.");
                } else if (user.isNew()) {
                    Log.d("MyApp", "User signed up and logged in through Twitter!");
                    promptForUsername();
                } else {
                    Log.d("MyApp", "User logged in through Twitter!");
                    callbacks.onLoginSucceeded();
                }
            }
        });
    }

    /**
     * Needs a current user and a created view, because it uses both containers. The order of steps
     * is: set and save the flag, tell the host, swap the forms, then show the explanatory dialog.
     */
    public void promptForUsername() {
        usernameRequired = true;
        ParseUser user = ParseUser.getCurrentUser();
        user.put("needUsername", true);
        // The save is not awaited and its result is not observed.
        user.saveInBackground();
        // callbacks is null only before onAttach, so the host is told only once it is attached.
        if (callbacks != null) {
            callbacks.onUsernameRequired();
        }
        loginContainer.setVisibility(RelativeLayout.INVISIBLE);
        chooseUsernameContainer.setVisibility(RelativeLayout.VISIBLE);
        new AlertDialog.Builder(getContext())
                .setTitle("Almost Finished Creating Account")
                .setMessage("Just pick your username now and you'll be ready to go!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {}
                })
                .show();
    }

    /**
     * Looks up any user whose username equals the entered text. getFirstInBackground reports "no
     * match" as an OBJECT_NOT_FOUND error rather than as a null user. So a null error means the
     * name is taken, OBJECT_NOT_FOUND means it is free, and any other error also shows the in-use
     * dialog. For example, if "alice" is typed and a user named alice exists, the first branch
     * shows "already in use".
     */
    private void createAccount() {
        progressSpinner.setVisibility(FrameLayout.VISIBLE);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", newUsernameField.getText().toString());
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if (e == null) {
                    progressSpinner.setVisibility(FrameLayout.INVISIBLE);
                    // With no error, the user is non-null, so this branch always shows the
                    // taken-name dialog.
                    if (user != null) {
                        Log.d("LoginFragment", "done: name already in use");
                        Crashlytics.logException(e);
                        new AlertDialog.Builder(getContext())
                                .setTitle("Whoops!")
                                .setMessage("That username is already in use, please try another.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    // The name is free, so setting the username and clearing needUsername happen
                    // in one save of the current user. The spinner stays up until that save
                    // finishes.
                    final ParseUser currentUser = ParseUser.getCurrentUser();
                    currentUser.setUsername(newUsernameField.getText().toString());
                    currentUser.put("needUsername", false);
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            progressSpinner.setVisibility(FrameLayout.INVISIBLE);
                            if (e == null) {
                                callbacks.onLoginSucceeded();
                            } else {
                                // A failed save shows the same in-use message as a taken name and
                                // is then logged.
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Whoops!")
                                        .setMessage("That username is already in use, please try another.")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {}
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                Crashlytics.logException(e);
                                Log.e("LoginFragment", "createAccount", e);
                            }
                        }
                    });
                } else {
                    // Any other query error hides the spinner, logs the error code and shows the
                    // in-use dialog.
                    progressSpinner.setVisibility(FrameLayout.INVISIBLE);
                    Log.e("LoginFragment", "done: check username " + e.getCode(), e);
                    new AlertDialog.Builder(getContext())
                            .setTitle("Whoops!")
                            .setMessage("Username already in use, please try another.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    Crashlytics.logException(e);
                }
            }
        });
    }

}

/*
 * Hosts the sign-up and login fragments in one container and closes itself when either flow
 * completes. It starts on sign-up, or on login when the "needUsername" extra is true, and the
 * fragments switch between each other through the listener methods. While the login fragment
 * reports that a username is required, the back button and home button are blocked so the user
 * must finish. On success it records the user in Crashlytics or links the push installation to the
 * user, then finishes.
 */
package org.taltanor.taltanor_android;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class SignUpActivity extends BaseActivity
        implements LoginFragment.LoginListener, SignUpFragment.SignUpListener {
    private LoginFragment loginFragment;
    private SignUpFragment signUpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        setTitleImage(getResources().getDrawable(R.drawable.title_login));

        // Both fragments are built on every onCreate so that listener calls and onBackPressed can
        // use them; only the sign-up fragment is added at first.
        loginFragment = LoginFragment.newInstance();
        signUpFragment = SignUpFragment.newInstance();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.signup_fragment_container, signUpFragment).commit();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean needUsername = extras.getBoolean("needUsername");

            if (needUsername) {
                showLoginFragment();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reads the flag straight from the login fragment, so back stays blocked for as long as
        // that fragment keeps it set.
        if (loginFragment.usernameRequired) {
            // Disallow the back button while a username is required
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onLoginSuccess() {
        ParseUser user = ParseUser.getCurrentUser();
        Crashlytics.setString("userId", user.getObjectId());
        Crashlytics.setString("username", user.getUsername());
        finish();
    }

    @Override
    public void showLoginFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.signup_fragment_container, loginFragment).commit();
    }

    @Override
    public void onSignUpClicked() {
        getSupportFragmentManager().beginTransaction().replace(R.id.signup_fragment_container, signUpFragment).commit();
    }

    @Override
    public void onUsernameRequired() {
        hideHomeButton();
    }

    @Override
    public void onLoginSucceeded() {

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Links this device's installation record to the signed-in user; the save runs in the
        // background and its result is not checked before finish.
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();

        finish();
    }
}

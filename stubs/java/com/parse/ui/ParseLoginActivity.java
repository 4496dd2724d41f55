/*
 * Stand-in for ParseUI's log-in screen (com.parse.ui), which no registry here serves: username and
 * password fields and a log-in button that logs in through the real Parse SDK. It finishes with
 * RESULT_OK once logged in, and shows the error under the button otherwise.
 */
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseLoginActivity extends Activity {
    private EditText usernameField;
    private EditText passwordField;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only username and password here; ParseUI's screen can also sign up, reset a password and
        // log in with Facebook or Twitter.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        usernameField = new EditText(this);
        usernameField.setHint("Username");
        passwordField = new EditText(this);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button loginButton = new Button(this);
        loginButton.setText("Log in");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        errorText = new TextView(this);
        layout.addView(usernameField);
        layout.addView(passwordField);
        layout.addView(loginButton);
        layout.addView(errorText);
        setContentView(layout);
    }

    private void logIn() {
        // Empty fields go to Parse as they are; ParseUI asks for them first.
        ParseUser.logInInBackground(usernameField.getText().toString(), passwordField.getText().toString(),
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e == null) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            errorText.setText(e.getMessage());
                        }
                    }
                });
    }
}

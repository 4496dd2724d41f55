package org.taltanor.taltanor_android;

import com.parse.ParseException;
import com.parse.ParseUser;

public class SessionErrorHandler {
    // Check error codes, especially those relating to sessions expiring.
    // On code 209, log out the current user.

    public static void handleError(ParseException e) {
        // Only INVALID_SESSION_TOKEN is acted on; every other code is ignored.
        switch (e.getCode()) {
            case ParseException.INVALID_SESSION_TOKEN:
                logOut();
                break;
        }
    }

    private static void logOut() {
        ParseUser.logOut();
    }
}

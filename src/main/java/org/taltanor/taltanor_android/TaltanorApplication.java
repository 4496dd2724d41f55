package org.taltanor.taltanor_android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import io.fabric.sdk.android.Fabric;

/**
 * @file TaltanorApplication.java
 * @brief Main application class for Taltanor
 *
 * The main application class for Taltanor. This initializes Parse, anonymous users, push notifications,
 * Facebook, and Twitter.
 */
public class TaltanorApplication extends Application {

    //attaches base context (even before onCreate())
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed here, before onCreate() and before any class from a secondary
        // dex file is loaded.
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this); //enables multidex
    }

    /**
     * Initializes everything necessary for the app to run
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        //initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        //Initializes Parse
        Parse.enableLocalDatastore(this);
        // The local datastore has to be enabled before Parse.initialize(); the pinning in
        // LikesActivity relies on it.
        Parse.initialize(this);

        //new objects get an empty default ACL plus access for the current user
        ParseACL defaultACL = new ParseACL();
        ParseACL.setDefaultACL(defaultACL, true);

        //Initializes Facebook
        ParseFacebookUtils.initialize(this, getResources().getInteger(R.integer.FacebookRequestCodeOffset));
        FacebookSdk.sdkInitialize(this);

        //Initializes Twitter
        ParseTwitterUtils.initialize(getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret));

        //Initializes anonymous users
        ParseUser.enableAutomaticUser();
        //increment runcount for app
        ParseUser.getCurrentUser().increment("RunCount");
        //flags anonymous users, then saves the current user
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))  {
            // isAnon is only ever set to true here and is never cleared, so a user who links an
            // account later keeps the flag.
            ParseUser.getCurrentUser().put("isAnon", true);
        }
        // With automatic users enabled, getCurrentUser() is non-null even without a login. This
        // one save persists both the RunCount increment and the isAnon flag.
        ParseUser.getCurrentUser().saveInBackground();
        // The save above runs in the background, so on a first launch the object id can still be
        // null here and in the Crashlytics calls below.
        Log.d("TaltanorApplication", "onCreate: currentUser = " + ParseUser.getCurrentUser().getObjectId());
        //associates current installation with current user
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if(installation.getParseUser("user") != ParseUser.getCurrentUser()) {
            installation.put("user", ParseUser.getCurrentUser());
            // The installation is only saved when the pointer differs, which avoids a write on
            // every launch.
            installation.saveInBackground();
        }

        //Pass the user ID and user name to Crashlytics
        Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());
        Crashlytics.setUserName(ParseUser.getCurrentUser().getUsername());

    }
}

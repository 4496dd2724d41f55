package org.taltanor.taltanor_android;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

/**
 * @file TaltanorPushBroadcastReceiver.java
 * @brief Broadcast receiver for incoming push notifications
 *
 * Sets the color, sound and defaults of incoming push notifications and tracks push opens.
 */
public class TaltanorPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected Notification getNotification(final Context context, final Intent intent) {
        // Starts from the default Parse notification, so only the color, sound and defaults are
        // overridden.
        Notification notification = super.getNotification(context, intent);
        //notification color is only supported in Android API 21+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //makes the notification color black
            notification.color = Color.BLACK;
        }
        //sets notification sound
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.coin);
        //vibrate   lights
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // Sound is left out of defaults so that the custom sound set above is the one played.
        return notification;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);

        // Records this open as an app open attributed to the push.
        ParseAnalytics.trackAppOpenedInBackground(intent);
    }
}

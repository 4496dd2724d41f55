/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash and analytics reporting service, which no
 * registry here serves. It starts nothing remote: it notes in the Android log which kits it got.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * New each call, unlike Fabric.with's single shared instance.
     */
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        return new Fabric();
    }
}

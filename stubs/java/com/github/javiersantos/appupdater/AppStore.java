/*
 * Stand-in for the app store that AppUpdater asks for a newer version. There is no store here:
 * it reports no newer version unless a caller has set one.
 */
package com.github.javiersantos.appupdater;

public class AppStore {
    private static String newerVersion;

    public static void setNewerVersion(String version) {
        newerVersion = version;
    }

    static String newerVersion() {
        return newerVersion;
    }
}

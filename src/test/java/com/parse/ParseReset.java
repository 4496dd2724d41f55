package com.parse;

/**
 * Robolectric keeps Parse's static state from one test to the next, so a second
 * Application.onCreate would fail to initialize Parse; this clears it after each test.
 */
public class ParseReset {
    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}

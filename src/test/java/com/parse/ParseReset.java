/*
 * Tears Parse down between tests in a fixed order: wait for pending saves, destroy the SDK, then
 * switch off the local datastore so the next initialization starts clean.
 */
package com.parse;

import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps Parse's static state from one test to the next, so a second
 * Application.onCreate would fail to initialize Parse; this clears it after each test.
 */
public class ParseReset {
    public static void reset() throws InterruptedException {
        awaitSaves();
        Parse.destroy();
        Parse.disableLocalDatastore();
    }

    /**
     * Waits until the saves queued on the current user and installation (the launch's among them)
     * have ended, with what they write to the disk, so that none lands after a reset or a request
     * of theirs is still in flight.
     */
    public static void awaitSaves() throws InterruptedException {
        for (ParseObject object : new ParseObject[]{ParseUser.getCurrentUser(), ParseInstallation.getCurrentInstallation()}) {
            // The enqueued task just waits on the queue's tail, so it completes after everything
            // already queued; a timeout after 20 seconds is not reported.
            object.taskQueue.enqueue(toAwait -> toAwait).waitForCompletion(20, TimeUnit.SECONDS);
        }
    }
}

/*
 * Swaps Parse's cloud code controller for one that answers a single named function with a fixed
 * result. Every other call passes to the controller it replaced.
 */
package com.parse;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import bolts.Task;

/**
 * Has one cloud function answer as a server without that content would, while the others still
 * go to the Parse stand-in. The reset after each test drops it with the rest of Parse.
 */
public class CloudAnswer {
    @SuppressWarnings("unchecked")
    public static void answer(final String function, final Object result) throws Exception {
        // The plugin registry keeps the controller in a private AtomicReference, so it is replaced
        // through reflection.
        Field field = ParseCorePlugins.class.getDeclaredField("cloudCodeController");
        field.setAccessible(true);
        // Capturing the current controller lets answers chain: after answer("a", 1) and then
        // answer("b", 2), "b" returns 2 and "a" falls through to the first wrapper and returns 1.
        final ParseCloudCodeController server = ParseCorePlugins.getInstance().getCloudCodeController();
        ((AtomicReference<ParseCloudCodeController>) field.get(ParseCorePlugins.getInstance()))
                .set(new ParseCloudCodeController(server.restClient) {
                    @Override
                    public <T> Task<T> callFunctionInBackground(String name, Map<String, ?> params, String sessionToken) {
                        return name.equals(function) ? Task.forResult((T) result)
                                : server.<T>callFunctionInBackground(name, params, sessionToken);
                    }
                });
    }
}

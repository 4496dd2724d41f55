/*
 * Static helpers that wrap PropertyValuesHolder.ofFloat for the View properties "rotation",
 * "translationX" and "translationY", so animations can pass keyframe values without repeating
 * property-name strings.
 */
package org.taltanor.taltanor_android;

import android.animation.PropertyValuesHolder;

public class AnimationValues {

    /**
     * Each float passed becomes one keyframe, in order; a single value is treated by the framework
     * as the end value, animated from the current one.
     */
    public static PropertyValuesHolder ofRotation(float... values) {
        return PropertyValuesHolder.ofFloat("rotation", values);
    }
    public static PropertyValuesHolder ofTranslationX(float... values) {
        return PropertyValuesHolder.ofFloat("translationX", values);
    }

    public static PropertyValuesHolder ofTranslationY(float... values) {
        return PropertyValuesHolder.ofFloat("translationY", values);
    }
}

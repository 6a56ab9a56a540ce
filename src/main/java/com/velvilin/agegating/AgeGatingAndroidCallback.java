/*
 * Callback that receives the age gating result as a single JSON string.
 */
package com.velvilin.agegating;

/**
 * Implemented on the Unity side (an AndroidJavaProxy) and handed to
 * {@link AgeGatingAndroidPlugin#getAgeStatus}; receives the result as one JSON string.
 */
public interface AgeGatingAndroidCallback {
    void onResult(String json);
}

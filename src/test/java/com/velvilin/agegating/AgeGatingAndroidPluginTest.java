/*
 * Robolectric tests of AgeGatingAndroidPlugin.getAgeStatus for several userTestType values.
 * ageStatus runs one check on a fresh activity with the fixed argument 16. It pumps the main
 * looper until the callback fires, then parses the only JSON string delivered. Each test asserts
 * which fields that JSON carries for its type.
 */
package com.velvilin.agegating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AgeGatingAndroidPluginTest {

    /** Runs the check as Unity does and returns the one JSON string that reached the callback. */
    private static JSONObject ageStatus(int userTestType) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new CopyOnWriteArrayList<>();
        new AgeGatingAndroidPlugin(activity).getAgeStatus(16, json -> {
            // A callback off the main thread fails the test here.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            results.add(json);
        }, userTestType);

        // Polls up to ten seconds, idling the main looper where the result is posted and sleeping
        // so background work can finish.
        long deadline = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A short extra wait and idle lets a late duplicate callback arrive, so the size check
        // catches it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return new JSONObject(results.get(0));
    }

    @Test
    public void verifiedTestUserIsEligible() throws Exception {
        // Type 1 expects an eligible, undenied result with both ages 0.
        JSONObject json = ageStatus(1);
        assertTrue(json.getBoolean("isEligible"));
        assertFalse(json.getBoolean("isDenied"));
        assertEquals(0, json.getInt("lowerAge"));
        assertEquals(0, json.getInt("upperAge"));
    }

    @Test
    public void supervisedTestUserWithoutUpperAgeIsNotDenied() throws Exception {
        JSONObject json = ageStatus(2);
        assertTrue(json.getBoolean("isEligible"));
        assertFalse(json.getBoolean("isDenied"));
    }

    @Test
    public void unknownTestUserIsNotEligible() throws Exception {
        // Type 7 yields an ineligible result with no age fields.
        JSONObject json = ageStatus(7);
        assertFalse(json.getBoolean("isEligible"));
        assertFalse(json.has("lowerAge"));
    }

    @Test
    public void realServiceFailureSendsOnlyErrorMessage() throws Exception {
        // Type 0 uses the real service, whose failure must yield only errorMessage.
        JSONObject json = ageStatus(0);
        assertTrue(json.has("errorMessage"));
        assertFalse(json.has("isEligible"));
    }
}

/*
 * Bridges the Play age signals check to a Unity caller. getAgeStatus picks a real or fake manager,
 * runs the check off the main thread, flattens the outcome into a map and passes it as a JSON
 * string to the callback. mapResult fills the keys isEligible, lowerAge, upperAge, isDenied or
 * errorMessage, and sendResponseToUnity serializes them. Every result path posts that call through
 * a main-looper handler, so the callback runs on the UI thread.
 */
package com.velvilin.agegating;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AgeGatingAndroidPlugin {

    private final Activity activity;

    /**
     * Bound to the main looper so that every callback delivery happens on the UI thread, whichever
     * thread finishes the check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    public AgeGatingAndroidPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetch age signals from the official play services;
     *
     * @param callback Unity Callback
     */
    public void getAgeStatus(int minimumAge, AgeGatingAndroidCallback callback, int userTestType) {
        // One map per request, shared by the listeners below. On the failure-listener path it
        // carries only errorMessage, with no isEligible key.
        final Map<String, Object> params = new HashMap<>();

        // Manager creation and the check request run on a new thread so the caller returns at
        // once. The result always arrives later through the callback.
        Thread t = new Thread(() -> {
            AgeSignalsManager ageSignalsManager;
            try {
                ageSignalsManager = generateAgeSignalsManager(userTestType);
                ageSignalsManager
                    .checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(
                        result -> {
                        // Handle successful result
                        mapResult(minimumAge, result, params);
                        handler.post(() -> sendResponseToUnity(params, callback));
                    })
                    .addOnFailureListener(
                        e -> {
                        // Handle failure
                        Log.e("AgeGating", "checkAgeSignals - failed" + " | e=" + e.getMessage());
                        params.put("errorMessage", e.getMessage());
                        handler.post(() -> sendResponseToUnity(params, callback));
                    });
            } catch (Exception e) {
                // Covers exceptions thrown while building the manager or starting the request.
                // Unlike the failure listener, this path also reports isEligible as false.
                Log.e("AgeGating", "Exception: e=" + e.getMessage());
                params.put("isEligible", false);
                params.put("errorMessage", e.getMessage());
                handler.post(() -> sendResponseToUnity(params, callback));
            }
        });
        t.start();
    }

    private AgeSignalsManager generateAgeSignalsManager(int userTestType) {
        AgeSignalsManager ageSignalsManager;
        // Any positive userTestType swaps in a fake manager primed with one result, while zero or
        // negative uses the real service bound to the application context. The fake result sets
        // only a status, so its ages come back absent and map to 0.
        if (userTestType > 0) {
            AgeSignalsResult verifiedUserResult = AgeSignalsResult
                .builder()
                .setUserStatus(getVerificationStatusForUserTestType(userTestType))
                .build();
            FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
            fakeAgeSignalsManager.setNextAgeSignalsResult(verifiedUserResult);
            ageSignalsManager = fakeAgeSignalsManager;
        } else {
            ageSignalsManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
        }
        return ageSignalsManager;
    }

    /**
     * Set age signal result into a Map with zero fallbacks for missing ages
     *
     * @param result Age Signal Result
     * @param params Map to contain the params
     */
    private void mapResult(int ageUpperLimit, AgeSignalsResult result, Map<String, Object> params) {
        try {
            Integer status = result.userStatus();
            int ageLower = result.ageLower() != null ? result.ageLower() : 0;
            int ageUpper = result.ageUpper() != null ? result.ageUpper() : 0;
            // A null status unboxes here and throws, and the catch turns that into an errorMessage
            // entry.
            switch (status) {
                case AgeSignalsVerificationStatus.VERIFIED:
                    {
                        params.put("isEligible", true);
                        params.put("lowerAge", ageLower);
                        params.put("upperAge", ageUpper);
                        params.put("isDenied", false);

                        break;
                    }
                case AgeSignalsVerificationStatus.SUPERVISED:
                case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING:
                case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED:
                    {
                        // Denied only when a known upper age falls below the limit passed in as
                        // minimumAge. With limit 13, upper 12 gives true and upper 17 gives false.
                        // A missing upper age (0) also gives false, so every supervised test type
                        // reports not denied.
                        boolean isDenied = ageUpper > 0 && ageUpper < ageUpperLimit;
                        params.put("isEligible", true);
                        params.put("lowerAge", ageLower);
                        params.put("upperAge", ageUpper);
                        params.put("isDenied", isDenied);
                        break;
                    }
                // UNKNOWN and any other status give not eligible, and no age keys are written.
                default:
                    {
                        params.put("isEligible", false);
                        params.put("isDenied", false);

                        break;
                    }
            }
        } catch (Exception e) {
            String errorMsg = "mapResult: Exception: e=" + e.getMessage();
            Log.e("AgeGating", errorMsg);
            params.put("errorMessage", errorMsg);
        }
    }

    /**
     * Converts Map to Json string and returns it to unity via callback
     *
     * @param params   Age Signal Params
     * @param callback callback
     */
    public void sendResponseToUnity(Map<String, Object> params, AgeGatingAndroidCallback callback) {

        String json;
        try {
            json = new JSONObject(params).toString();
        } catch (Exception e) {
            json = "{\"errorMessage\":\"" + e.getMessage() + "\"}";
        }
        callback.onResult(json);
    }

    // Maps a test type to the user status code returned by the fake manager
    private int getVerificationStatusForUserTestType(int userTestType) {
        // Only positive test types reach here; anything other than 1 to 3 gives UNKNOWN, which
        // mapResult treats as not eligible.
        switch (userTestType) {
            case 1:
                return AgeSignalsVerificationStatus.VERIFIED;
            case 2:
                return AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED;
            case 3:
                return AgeSignalsVerificationStatus.SUPERVISED;
            default:
                return AgeSignalsVerificationStatus.UNKNOWN;
        }
    }
}

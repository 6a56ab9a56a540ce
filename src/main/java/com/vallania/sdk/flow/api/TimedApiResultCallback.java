/*
 * Wraps a callback and stamps each result's duration just before forwarding it.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.model.api.ApiResult;

/**
 * Passes every result on with the time since the call started.
 */
public class TimedApiResultCallback implements ApiResultCallback {

    private final long startTime;
    private final ApiResultCallback callback;

    public TimedApiResultCallback(long startTime, ApiResultCallback callback) {
        this.startTime = startTime;
        this.callback = callback;
    }

    @Override
    public void onResult(ApiResult result) {
        // Overwrites any duration set earlier. For example, a start at 1000 and a result at 1250
        // give 250.
        result.duration = System.currentTimeMillis() - startTime;
        callback.onResult(result);
    }
}

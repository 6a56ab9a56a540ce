package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.model.api.ApiResult;

/**
 * Receives the ApiResult of an api call such as a click.
 */
public interface ApiResultCallback {
    void onResult(ApiResult result);
}

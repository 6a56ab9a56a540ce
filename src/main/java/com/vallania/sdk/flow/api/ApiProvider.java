/*
 * Contract for a click api: methodName selects the handling, and the outcome arrives as an
 * ApiResult.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiParams;

/**
 * An api that the SDK's flow calls by method name.
 */
public interface ApiProvider {
    void handleClick(String methodName, Object data, ApiParams apiParams, ComponentContext componentContext,
                     boolean flag, ApiResultCallback callback);
}

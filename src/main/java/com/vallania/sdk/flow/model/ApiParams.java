/*
 * Named parameters of an api call, in a mutable map.
 */
package com.vallania.sdk.flow.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of an api call.
 */
public class ApiParams {

    public Map<String, Object> params = new HashMap<>();
}

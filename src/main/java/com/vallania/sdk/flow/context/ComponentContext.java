/*
 * Key-value store shared by one ad's flow. Each get, put and remove is synchronized, but a get
 * followed by a put is not atomic.
 */
package com.vallania.sdk.flow.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the steps of one ad's flow; null values are allowed.
 */
public class ComponentContext {

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}

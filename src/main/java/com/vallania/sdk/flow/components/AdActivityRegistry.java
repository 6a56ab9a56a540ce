/*
 * Shared registry of AdActivity instances keyed by broadcast identifier; a ConcurrentHashMap
 * rejects null keys and values.
 */
package com.vallania.sdk.flow.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live {@link AdActivity} instances by their broadcast identifier.
 */
public final class AdActivityRegistry {

    public static final Map<Long, AdActivity> activities = new ConcurrentHashMap<>();

    private AdActivityRegistry() {}
}

/*
 * The mutable input that a SpecialUrlHandler reads: ordered actions, special urls by key, and the
 * listener that gets the outcome.
 */
package com.vallania.sdk.base.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a {@link SpecialUrlHandler} tries: the actions in order, on the special urls by key.
 */
public class SpecialUrlConfig {

    public String type;
    public Map<String, String> specialUrls;
    public SpecialUrlHandler.Listener listener;
    public final List<UrlAction> actions = new ArrayList<>();
}

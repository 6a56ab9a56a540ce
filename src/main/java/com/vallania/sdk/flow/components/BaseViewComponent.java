/*
 * Default view component behaviour: the back key is left to the AdActivity.
 */
package com.vallania.sdk.flow.components;

/**
 * Base of the SDK's view components shown in an {@link AdActivity}.
 */
public class BaseViewComponent {

    /**
     * @return true when the component consumed the back key; by default it does not.
     */
    public boolean handleBackPressed() {
        return false;
    }
}

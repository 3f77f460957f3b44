/*
 * Shared constants; the private constructor stops anyone making an instance of the class.
 */
package com.obvizo.v2;

public final class CommonConstants {

    /** The app's own link scheme; the deep links that open it start with this. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "seedworld://";

    private CommonConstants() {
    }
}

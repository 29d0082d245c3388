// Stand-in for the maker's utility library (com.zaldetra.controlm.utils): environment lookups.
package com.zaldetra.controlm.utils;

public final class Utils {
    private Utils() {
    }

    /** Returns the value of the environment variable, or null when it is not set. */
    public static String getSystemVariable(String name) {
        return System.getenv(name);
    }
}

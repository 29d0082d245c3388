// Stand-in for the maker's utility library (com.zaldetra.controlm.utils): environment lookups (or, when
// unset there, system properties of the same name).
package com.zaldetra.controlm.utils;

public final class Utils {
    private Utils() {
    }

    /**
     * Returns the value of the environment variable; when it is not set, the system property of
     * the same name (so a process can set it for itself), else null.
     */
    public static String getSystemVariable(String name) {
        String value = System.getenv(name);
        return value != null ? value : System.getProperty(name);
    }
}

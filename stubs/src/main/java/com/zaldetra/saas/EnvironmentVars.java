// Stand-in for the maker's SaaS library (com.zaldetra.saas): the environment variables of a SaaS
// tenant, read from the process environment (or, when unset there, from system properties of the same name).
package com.zaldetra.saas;

public enum EnvironmentVars {
    /** External URL of the tenant, as its users reach it. */
    TENANT_URL,
    /** Name of the tenant this service runs for. */
    TENANT_NAME;

    /** The variable's value when the class was loaded, or null when it is not set. */
    public final String value;

    EnvironmentVars() {
        this.value = getSystemVariable(name());
    }

    /**
     * Returns the current value of the environment variable; when it is not set, the system
     * property of the same name (so a process can set it for itself), else null.
     */
    public static String getSystemVariable(String name) {
        String value = System.getenv(name);
        return value != null ? value : System.getProperty(name);
    }
}

// Stand-in for the maker's SaaS library (com.zaldetra.saas): the environment variables of a SaaS
// tenant, read from the process environment.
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

    /** Returns the current value of the environment variable, or null when it is not set. */
    public static String getSystemVariable(String name) {
        return System.getenv(name);
    }
}

package com.zaldetra.ctmem.infra.parameters;

/** The settings a database connection is made from, such as "DB.SERVER_NAME". */
public interface IDBConnInitializationParams {
    /** Returns the setting's value, or "" when it is not set. */
    String getProperty(String name);
}

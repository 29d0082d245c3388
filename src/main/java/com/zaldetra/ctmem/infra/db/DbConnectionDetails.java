package com.zaldetra.ctmem.infra.db;

import com.zaldetra.ctmem.infra.parameters.IDBConnInitializationParams;

/** How to reach the EM database: its JDBC URL and driver, one subclass per database vendor. */
public abstract class DbConnectionDetails {

    /** The JDBC URL from the EM parameters. */
    public String getConnectionString() {
        return CalcConnestionString();
    }

    /** Computes the JDBC URL from the EM parameters. */
    protected abstract String CalcConnestionString();

    /** Computes the JDBC URL from the given parameters. */
    protected abstract String CalcConnestionString(IDBConnInitializationParams params);

    /** Class name of the vendor's JDBC driver. */
    public abstract String getVendorJdbcDriverStr();
}

package com.zaldetra.ctmem.infra.db;

import com.zaldetra.ctmem.infra.parameters.EmParams;
import com.zaldetra.ctmem.infra.parameters.IDBConnInitializationParams;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** How to reach the EM database: its JDBC URL and driver, one subclass per database vendor. */
public abstract class DbConnectionDetails {

    /** The JDBC URL from the EM parameters. */
    public String getConnectionString() {
        return CalcConnestionString();
    }

    /**
     * Opens a connection to the EM database: the JDBC URL and the user and password
     * (DB.USER, DB.PASSWORD) of the EM parameters, through the vendor's driver.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException {
        Class.forName(getVendorJdbcDriverStr());
        EmParams params = EmParams.getInstance();
        return DriverManager.getConnection(getConnectionString(), params.getProperty("DB.USER"), params.getProperty("DB.PASSWORD"));
    }

    /** Computes the JDBC URL from the EM parameters. */
    protected abstract String CalcConnestionString();

    /** Computes the JDBC URL from the given parameters. */
    protected abstract String CalcConnestionString(IDBConnInitializationParams params);

    /** Class name of the vendor's JDBC driver. */
    public abstract String getVendorJdbcDriverStr();
}

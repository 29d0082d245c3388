/*
 * Tests the JDBC URL and driver class that PgConnDetails builds from an EM parameters file. Each
 * case writes the parameters to a temp file, points em.params.file at it, clears the cached
 * EmParams instance and sets the private inSaaS flag by reflection. SaaS mode switches to the AWS
 * wrapper driver and appends cluster settings, which come from the test environment. SSL switched
 * on without a mode gives a marker URL that fails to connect.
 */
package com.zaldetra.ctmem.infra.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldetra.ctmem.infra.parameters.EmParams;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JDBC URL of each mode; the SaaS cluster settings come from the environment the pom sets for tests. */
class PgConnDetailsTest {

    /**
     * Host, port and database name, which make the "db.local:5432/emdb" part of every expected
     * URL.
     */
    private static final String DB = "DB.SERVER_NAME=db.local\nDB.SERVER_PORT=5432\nDB.DATABASE_NAME=emdb\n";

    @TempDir
    Path dir;

    @AfterEach
    void forgetParams() throws Exception {
        // After each test the file setting and the cached instance are cleared, so the next test
        // reads its own file.
        System.clearProperty("em.params.file");
        resetEmParams();
    }

    @Test
    void urlOfEachMode() throws Exception {
        // Without SSL settings, sslmode is prefer and ApplicationName is the name given to the
        // constructor.
        PgConnDetails plain = details(DB, false);
        assertEquals("jdbc:postgresql://db.local:5432/emdb?sslmode=prefer&ApplicationName=config-api", plain.getConnectionString());
        assertEquals("org.postgresql.Driver", plain.getVendorJdbcDriverStr());

        assertEquals("jdbc:postgresql://db.local:5432/emdb?sslmode=verify-full&sslrootcert=/certs/root.crt&ApplicationName=config-api",
                details(DB + "DB.PG_SSL=Y\nDB.PG_SSL_MODE=verify-full\nDB.PG_SSL_ROOT_CERT=/certs/root.crt\n", false).getConnectionString());

        // Same parameters in SaaS mode: the URL prefix gains "aws-wrapper:", and the cluster
        // parameters are URL-encoded ('?' as %3F, a space as +, '/' as %2F).
        PgConnDetails saas = details(DB, true);
        assertEquals("jdbc:aws-wrapper:postgresql://db.local:5432/emdb?sslmode=prefer&ApplicationName=config-api"
                + "&clusterInstanceHostPattern=%3F.cluster-x.rds.amazonaws.com&clusterId=em+db%2F1", saas.getConnectionString());
        assertEquals("software.amazon.jdbc.Driver", saas.getVendorJdbcDriverStr());
    }

    @Test
    void sslWithoutModeGivesTheMarkerThatFailsTheConnection() throws Exception {
        // PG_SSL is set with an empty mode.
        PgConnDetails saas = details(DB + "DB.PG_SSL=true\nDB.PG_SSL_MODE=\n", true);
        // no cluster settings are added to the marker
        assertEquals("dummyerrorconsslparams&ApplicationName=config-api", saas.getConnectionString());
        // The same missing mode outside SaaS fails when a connection is opened.
        assertThrows(SQLException.class, details(DB + "DB.PG_SSL=true\n", false)::getConnection);
    }

    /**
     * The file must be written and EmParams reset before the constructor runs. inSaaS is set
     * afterwards, overriding whatever the constructor chose.
     */
    private PgConnDetails details(String params, boolean saas) throws Exception {
        Path file = Files.writeString(Files.createTempFile(dir, "em", ".properties"), params);
        System.setProperty("em.params.file", file.toString());
        resetEmParams();
        PgConnDetails details = new PgConnDetails("config-api");
        Field inSaaS = PgConnDetails.class.getDeclaredField("inSaaS");
        inSaaS.setAccessible(true);
        inSaaS.setBoolean(details, saas);
        return details;
    }

    /** EmParams reads its file once; the next getInstance reads it again. */
    private static void resetEmParams() throws Exception {
        // Clearing the static instance makes the next getInstance read the file named by
        // em.params.file.
        Field instance = EmParams.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

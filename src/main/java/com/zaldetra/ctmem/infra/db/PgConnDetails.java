/*
 * Builds the JDBC connection URL for PostgreSQL from the DB.* parameters and picks the matching
 * driver class. A SaaS flag, read from the environment once in the constructor, switches both the
 * URL prefix and the driver to the AWS JDBC wrapper and adds optional RDS cluster settings. The
 * SSL branch depends on a global flag, and the application name, if any, is appended afterwards.
 */
package com.zaldetra.ctmem.infra.db;

import com.zaldetra.ctmem.infra.EmGlobs;
import com.zaldetra.ctmem.infra.parameters.EmParams;
import com.zaldetra.ctmem.infra.parameters.IDBConnInitializationParams;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgConnDetails extends DbConnectionDetails {
	static final Logger _logger = LoggerFactory.getLogger(PgConnDetails.class);
	private boolean inSaaS = false;

	protected String _appName;

	public PgConnDetails(String appName) {
		super();

		String envSaaS = System.getenv("CONTROLM_SAAS_MODE");
		// Only the exact, case-sensitive value "true" enables SaaS mode; an unset variable or any
		// other value leaves it off.
		inSaaS = (envSaaS != null) && (envSaaS.equals("true"));
		_appName = appName;
	}

	@Override
	protected String CalcConnestionString() {
		return this.CalcConnestionString(EmParams.getInstance());
	}

	@Override
	protected String CalcConnestionString(IDBConnInitializationParams params) {
		String methodName = "CalcConnectionString";
		String serverName = params.getProperty("DB.SERVER_NAME");
		String serverPort = params.getProperty("DB.SERVER_PORT");
		String dbname = params.getProperty("DB.DATABASE_NAME");
		String retUrlBase = "jdbc:postgresql://" + serverName + ":" + serverPort + "/" + dbname;

		if (inSaaS) {
			_logger.info("{} - In Saas mode will use aws driver for RDS", methodName);
			retUrlBase = "jdbc:aws-wrapper:postgresql://" + serverName + ":" + serverPort + "/" + dbname;
		}

		String retUrl = retUrlBase;

        if (EmGlobs.isPGSSL())
        {
        	String sslMode = params.getProperty("DB.PG_SSL_MODE");
        	_logger.info("{} - using PG SSL, sslMode {}", methodName, sslMode);
        	
        	String sslRootCert = params.getProperty("DB.PG_SSL_ROOT_CERT");
            // An empty SSL mode yields an unusable URL rather than an exception.
            if (!sslMode.isEmpty())
            {
                retUrl = retUrlBase + "?sslmode=" + sslMode + "&sslrootcert=" + sslRootCert;
            }
            else
            {
    			_logger.error("{} - trying to connect with PG as ssl but missing pg_service parameters", methodName);
                System.out.println("ERROR at CalcConnestionString, trying to connect with PG as ssl but missing pg_service parameters");
                retUrl = "dummyerrorconsslparams"; // invalid url, so the connection attempt fails
            }
        }
        else
        {
			_logger.info("setting default postgres sslmode to prefer");
            // Both normal branches leave a '?' query string, which is why the application name and
            // cluster settings below are appended with '&'.
            retUrl = retUrlBase + "?sslmode=prefer";
        }
            
        // Also appended to the error URL, which still stays invalid.
        if (_appName != null && !_appName.isEmpty()) {
        	retUrl += "&ApplicationName=" + _appName;
        }
        
		// RDS cluster settings for the AWS driver
		if (inSaaS && !retUrl.startsWith("dummyerrorconsslparams"))
		{
			String hostPattern = System.getenv("EXT_RDS_CLUSTER_INSTANCE_HOST_PATTERN");
			if (hostPattern != null && !hostPattern.isEmpty()) {
				// The cluster values are URL-encoded, and each is added only when its environment
				// variable is set and non-empty.
				retUrl += "&clusterInstanceHostPattern=" + URLEncoder.encode(hostPattern, StandardCharsets.UTF_8);
			}

			String clusterId = System.getenv("EXT_RDS_CLUSTER_ID");
			if (clusterId != null && !clusterId.isEmpty()) {
				retUrl += "&clusterId=" + URLEncoder.encode(clusterId, StandardCharsets.UTF_8);
			}
		}

        _logger.info("{} - connect string: {}", methodName, retUrl);
        return retUrl;
	}
	
	@Override
	public String getVendorJdbcDriverStr() {
		// Must stay in step with the URL prefix chosen above, since both depend on the same SaaS
		// flag.
		return inSaaS ? "software.amazon.jdbc.Driver" : "org.postgresql.Driver";
	}
}

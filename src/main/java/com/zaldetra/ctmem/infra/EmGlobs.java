package com.zaldetra.ctmem.infra;

import com.zaldetra.ctmem.infra.parameters.EmParams;

/** Process-wide EM settings derived from the EM parameters. */
public final class EmGlobs {

    private EmGlobs() {
    }

    /** True when the EM database is PostgreSQL reached over SSL (DB.PG_SSL is "true" or "Y"). */
    public static boolean isPGSSL() {
        String value = EmParams.getInstance().getProperty("DB.PG_SSL");
        return "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value);
    }
}

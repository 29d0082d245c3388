// Stand-in for the maker's SaaS library (com.zaldetra.saas): reports errors, each with a severity
// and an error id, to the log "com.zaldetra.saas.ExceptionLog".
package com.zaldetra.saas.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExceptionLog {
    private static final Logger log = LoggerFactory.getLogger("com.zaldetra.saas.ExceptionLog");

    private ExceptionLog() {
    }

    public static void log(ExpSev severity, Object errorId, String message) {
        if (severity == ExpSev.Sev3) {
            log.warn("[{}] {}: {}", severity, errorId, message);
        } else {
            log.error("[{}] {}: {}", severity, errorId, message);
        }
    }
}

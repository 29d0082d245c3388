package com.zaldetra.controlm.services.logging;

/**
 * Ids of the errors the configuration services report through the exception log.
 */
public enum ConfigExpId {
    /** The Pendo analytics configuration could not be read or signed. */
    PENDO_CONFIG_ERROR
}

package com.zaldetra.controlm.services.server.helpers;

import com.zaldetra.controlm.services.server.lang.domain.DomainObject;
import com.zaldetra.controlm.services.server.lang.domain.XmlableDomainObject;

public class ConnectionProfilesHelper {

    /** Domain name of the property that marks a profile kept centrally in the EM. */
    static final String CENTRALIZED = "centralized";

    private ConnectionProfilesHelper() {
    }

    /**
     * A centralized connection profile is kept in the EM and used by every agent; a local one is
     * deployed to given agents. Only a profile whose "centralized" property is "true" (any case)
     * is centralized.
     */
    public static boolean isCentralizedConnectionProfile(DomainObject connectionProfile) {
        if (!(connectionProfile instanceof XmlableDomainObject)) {
            return false;
        }
        String value = ((XmlableDomainObject) connectionProfile).getPropertyValuesFromObjectTree(CENTRALIZED).get(CENTRALIZED);
        return Boolean.parseBoolean(value);
    }
}

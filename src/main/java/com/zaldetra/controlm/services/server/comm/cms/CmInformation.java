/*
 * Holds where one control module sits and its key fields, copied out of a ComponentType when it is
 * built, so later reads do not go back to the component.
 */
package com.zaldetra.controlm.services.server.comm.cms;

import com.zaldetra.appdev.server.xsd.ComponentType;

/**
 * A control module (CM) installed on an agent of a CTM server.
 */
public class CmInformation {

    private final String ctmName;
    private final String agentName;
    private final String applType;
    private final String version;
    private final String state;

    public CmInformation(String ctmName, String agentName, ComponentType cm) {
        this.ctmName = ctmName;
        this.agentName = agentName;
        // cm and its component key must be non-null here.
        this.applType = cm.getComponentKey().getApplType();
        this.version = cm.getComponentKey().getCMVer();
        // state stays null when the component carries no attributes.
        this.state = cm.getAttributes() != null ? cm.getAttributes().getCurrentState() : null;
    }

    public String getCtmName() {
        return ctmName;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getApplType() {
        return applType;
    }

    public String getVersion() {
        return version;
    }

    public String getState() {
        return state;
    }
}

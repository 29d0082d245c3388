/*
 * Decides whether an account change on a Control-M file transfer hub should be synchronised to
 * every hub that shares its B2B site on the same server. shouldSyncAllHubs looks up the server,
 * agent and FILE_TRANS module, then checks two system settings, both product versions, the B2B
 * flag and the site name before collecting matching hubs into a list the caller supplies. Each
 * private lookup re-reads the server list from the provider, so no state is cached between calls.
 * When syncing, the requesting hub is moved to the front and, if the settings require it, any
 * unavailable hub or agent aborts the action.
 */
package com.zaldetra.controlm.services.server.helpers;

import com.zaldetra.appdev.server.xsd.AttributeType;
import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.appdev.server.xsd.ComponentsAttributesType;
import com.zaldetra.controlm.services.server.comm.EmDataProvider;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class MftComponentHelper {
    static final Logger log = LoggerFactory.getLogger(MftComponentHelper.class.getName());

    public boolean shouldSyncAllHubs(EmDataProvider dataProvider, String ctm, String agent,
                                     HttpServletRequest request, MftAction mftAction, List<ComponentType> hubsWithSameSite, CmsApi cmsApi) throws Exception {
        // Runs before the argument checks below and throws if the server, the agent or a
        // FILE_TRANS module of at least 9.0.18 is missing, so an unknown or null ctm or agent ends
        // here with an error.
        ComponentType mftComponent = getMFTComponent(ctm, agent, dataProvider);
        boolean syncAllHubs = false;
        boolean mfteHASyncMftElements = false;
        boolean mfteHASyncMftElementsRequireAvailability = true;
        String hubSiteName = null;

        if (StringUtils.isNotEmpty(ctm) && StringUtils.isNotEmpty(agent) && request != null && mftComponent != null) {

            // If a read fails, the defaults above stand: no sync, availability required. If only
            // the second read fails, the first value already read is kept.
            try {
                mfteHASyncMftElements = dataProvider.isMfteHASyncMftElements();
                mfteHASyncMftElementsRequireAvailability = dataProvider.isMfteHASyncMftElementsRequireAvailability();
            } catch (Exception e) {
                log.error("Failed to get system setting em", e);
            }
            if (mfteHASyncMftElements) {

                boolean isEMVersionAtLeast22100 =
                    VersionHelper.isSameOrNewerThanEmVersion(request, "9.0.22.100", cmsApi);
                boolean isMFTVersionAtLeast22100 =
                    VersionHelper.compareProductVersion(mftComponent.getComponentKey().getCMVer(), "9.0.22.100") >= 0;
                boolean isB2bEnabled = isB2bEnabled(mftComponent);
                hubSiteName = getHubSiteName(mftComponent);

                // NO_HUB_SITE_NAME is the value getHubSiteName returns when no site is set, so
                // such hubs are never grouped.
                if (isEMVersionAtLeast22100 && isMFTVersionAtLeast22100 && isB2bEnabled && !hubSiteName.equals(EmDataProvider.NO_HUB_SITE_NAME)) {
                    // The requesting hub meets the same filters used in this search, so only a
                    // size above one shows another hub on the site.
                    hubsWithSameSite.addAll(getAllHubsForServerAndSiteName(ctm,hubSiteName, dataProvider));

                    if (hubsWithSameSite.size() > 1) {
                        syncAllHubs = true;
                    }
                }
            }
        }

        // Building the agent map below makes toMap throw IllegalStateException if two agents share
        // a node ID.
        if (syncAllHubs) {
            // Stays -1 if no node ID matches (the match ignores case, as the agent lookup does), and
            // the order is left unchanged. Index 0 needs no swap.
            int index = -1;

            // For hubs on agents B and A with agent "a", index becomes 1 and the swap reorders
            // them to A, B.
            for (int i = 0; i < hubsWithSameSite.size(); i++) {
                if (hubsWithSameSite.get(i).getComponentKey().getNodeID().equalsIgnoreCase(agent)) {
                    index = i;
                    break;
                }
            }
            if (index > 0) {
                Collections.swap(hubsWithSameSite, 0, index);
            }
            // get all agent components of the server and build a map for faster retrieval
            Map<String, ComponentType> agentsListMap = getAllAgentsListForServer(ctm, dataProvider).stream()
                    .collect(Collectors.toMap(comp -> comp.getComponentKey().getNodeID(), comp -> comp));

            // When availability is not required, the sync goes ahead whatever state the hubs and
            // agents are in.
            if (mfteHASyncMftElementsRequireAvailability) {
                // Check if **at least ONE** hub or its corresponding agent is unavailable (Status & subComponent State)
                boolean hasAtLeastOneHubUnavailable = hubsWithSameSite.stream()
                        .anyMatch(cm -> {
                            // The map is keyed by exact node ID, so unlike the case-insensitive
                            // searches, a hub finds its agent only if the case matches; a missing
                            // agent just skips the agent check.
                            ComponentType agentComp = agentsListMap.get(cm.getComponentKey().getNodeID());
                            // States are compared exactly with "Unavailable"; a hub with null
                            // attributes counts as available unless its agent is reported
                            // unavailable.
                            return ((cm.getAttributes() != null) && "Unavailable".equals(cm.getAttributes().getCurrentState())) ||
                                    (agentComp != null && agentComp.getAttributes() != null && "Unavailable".equals(agentComp.getAttributes().getCurrentState()));
                        });

                if (hasAtLeastOneHubUnavailable) {
                    // With ADD_ACCOUNT the message reads "Adding account action failed since not
                    // all agents are available."
                    throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                            String.format("%s action failed since not all agents are available.", mftAction.getTitle()));
                }
            }
        }

        return syncAllHubs;
    }

    /**
     * Returns the first B2B_HubSiteName value, or the NO_HUB_SITE_NAME marker when attributes
     * are missing or the value is null or empty.
     */
    private String getHubSiteName(ComponentType mftComponent) {
        ComponentsAttributesType attributes = mftComponent.getAttributes();
        if (attributes != null && attributes.getAdditionalAttributes() != null
                && attributes.getAdditionalAttributes().getAttribute() != null) {
            // Only the first attribute named exactly B2B_HubSiteName counts, so an empty value
            // there yields the marker even if a later one is set.
            Optional<AttributeType> b2BAttHubSiteName = attributes.getAdditionalAttributes().getAttribute().stream()
                    .filter(x -> x.getName().equals("B2B_HubSiteName")).findFirst();
            if (b2BAttHubSiteName.isPresent()&& StringUtils.isNotEmpty(b2BAttHubSiteName.get().getValue())) {
                return b2BAttHubSiteName.get().getValue();
            }
        }

        return EmDataProvider.NO_HUB_SITE_NAME;
    }

    /**
     * True only when the first B2BActivated attribute holds "enabled" or "enabled-noconn" in any
     * case, such as "ENABLED-NOCONN"; missing attributes, no such attribute or a null value give
     * false.
     */
    private boolean isB2bEnabled(ComponentType mftComponent) {
        ComponentsAttributesType attributes = mftComponent.getAttributes();
        if (attributes != null && attributes.getAdditionalAttributes() != null
                && attributes.getAdditionalAttributes().getAttribute() != null) {
            Optional<AttributeType> b2bAttr = attributes.getAdditionalAttributes().getAttribute().stream()
                    .filter(x -> x.getName().equals("B2BActivated")).findFirst();
            if (b2bAttr.isPresent() && b2bAttr.get().getValue() != null) {
                String val = b2bAttr.get().getValue().toLowerCase();
                return val.equals("enabled") || val.equals("enabled-noconn"); // ENABLED or ENABLED-NOCONN
            }
        }
        return false;
    }

    private List<ComponentType> getAllHubsForServerAndSiteName(String ctm,String siteName, EmDataProvider emDataProvider) throws Exception {
        ComponentType ctmServerComp = getCtmServerComponent(ctm, emDataProvider);
        List<ComponentType> allHubsWithSameSite = new ArrayList<>();
        List<ComponentType> allAgentsForCtm = new ArrayList<>();
        if (ctmServerComp.getSubComponents() != null) {
            // toList gives an unmodifiable list, which is only read below.
            allAgentsForCtm = ctmServerComp.getSubComponents().getComponent().stream().filter(
                    a -> a.getComponentKey().getType().equalsIgnoreCase("CTM_Agent")).toList();
        }
        if (allAgentsForCtm.isEmpty()) {
            return allHubsWithSameSite;
        }

        allAgentsForCtm.stream().filter(agentComp -> agentComp.getSubComponents() != null).forEach(
            agentComp -> agentComp.getSubComponents().getComponent().stream().filter(
                cm -> cm.getComponentKey().getType().equalsIgnoreCase("CTM_CM") &&
                    cm.getComponentKey().getApplType().equals("FILE_TRANS") &&
                    VersionHelper.compareProductVersion(cm.getComponentKey().getCMVer(), "9.0.22.100") >= 0 &&
                    isB2bEnabled(cm) && siteName.equals(getHubSiteName(cm))).forEach(allHubsWithSameSite::add));

        return allHubsWithSameSite;
    }

    /**
     * Returns every agent of the server whatever modules it has, or an empty list when the server
     * has no sub-components.
     */
    private List<ComponentType> getAllAgentsListForServer(String ctm, EmDataProvider emDataProvider) throws Exception {
        ComponentType ctmServerComp = getCtmServerComponent(ctm, emDataProvider);
        List<ComponentType> allAgentsForCtm = new ArrayList<>();
        if (ctmServerComp.getSubComponents() != null) {
            allAgentsForCtm = ctmServerComp.getSubComponents().getComponent().stream().filter(
                    a -> a.getComponentKey().getType().equalsIgnoreCase("CTM_Agent")).collect(Collectors.toList());
        }
        return allAgentsForCtm;
    }


    private ComponentType getMFTComponent(String ctm, String agent, EmDataProvider emDataProvider) throws Exception {
        ComponentType ctmServerComp = getCtmServerComponent(ctm, emDataProvider);
        ComponentType agentComp = null;
        if (ctmServerComp.getSubComponents() != null) {
            agentComp = ctmServerComp.getSubComponents().getComponent().stream().filter(
                            a -> a.getComponentKey().getType().equalsIgnoreCase("CTM_Agent") && 
                            a.getComponentKey().getNodeID().equalsIgnoreCase(agent))
                    .findFirst().orElse(null);
        }
        if(agentComp == null) {
            log.error("Agent " + agent + " not found for Control-M server " + ctm);
            throw new ApiException(HttpStatus.BAD_REQUEST, "Agent " + agent + " not found for Control-M server " + ctm);
        }
        ComponentType mftComponent = null;
        if (agentComp.getSubComponents() != null) {
            // A copy is needed because agentComp is reassigned above, so the lambda cannot capture
            // it.
            ComponentType finalAgentComp = agentComp;
            mftComponent = agentComp.getSubComponents().getComponent().stream()
                    .filter(x -> x.getComponentKey().getType().equalsIgnoreCase("CTM_CM")
                            && x.getComponentKey().getApplType().equals("FILE_TRANS")
                            && VersionHelper.compareProductVersion(x.getComponentKey().getCMVer(), "9.0.18") >= 0
                            && x.getComponentKey().getNodeID().equalsIgnoreCase(finalAgentComp.getComponentKey().getNodeID())) // verify same node id
                    .findFirst().orElse(null);
        }

        if (mftComponent == null) {
            log.error("Control-M module of type FILE_TRANS was not found");
            throw new NotFoundException("Control-M module of type FILE_TRANS was not found");
        }
        return mftComponent;
    }

    /**
     * Server names match ignoring case and the first match wins; no match gives ApiException with
     * NOT_FOUND.
     */
    private ComponentType getCtmServerComponent(String ctm, EmDataProvider emDataProvider) throws Exception {
        List<ComponentType> ctmComponentList = emDataProvider.getCtmsList();
        ComponentType ctmServerComp = ctmComponentList.stream().filter(
                        x -> x.getComponentKey().getName().equalsIgnoreCase(ctm))
                .findFirst().orElse(null);
        if (ctmServerComp == null) {
            log.error("Control-M Server {} not found in the system", ctm);
            throw new ApiException(HttpStatus.NOT_FOUND, "Control-M Server " + ctm + " not found in the system");
        }
        return ctmServerComp;
    }
}

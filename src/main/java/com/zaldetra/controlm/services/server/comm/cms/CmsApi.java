package com.zaldetra.controlm.services.server.comm.cms;

import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * What the EM configuration server (CMS) tells about the scheduling system: its version and its
 * topology, a tree of components (CTM servers, their agents, the control modules of the
 * agents).
 */
public interface CmsApi {

    String getEmVersion(HttpServletRequest request) throws ApiException;

    /**
     * The topology the user of the request is authorized to see.
     *
     * @param serversOnly true for the CTM servers without their sub-components
     */
    List<ComponentType> getAuthorizedComponentsList(HttpServletRequest request, boolean serversOnly, Annotation annotation) throws Exception;

    /**
     * The whole topology as the GUI server collected it, without authorization filtering.
     */
    List<ComponentType> getComponentsList(HttpServletRequest request) throws Exception;

    /**
     * @return the components of the given type anywhere under the CTM server named ctmName
     */
    List<ComponentType> findComponentsForCtm(List<ComponentType> components, String ctmName, String componentType);

    /**
     * @return the control module of the given application type on the named agent, or null
     */
    CmInformation findCmDataOfAgent(List<ComponentType> agents, String ctmName, String agentName, String applType);

    List<ComponentType> getComponentsForCtm(HttpServletRequest request, String ctmName, String componentType) throws Exception;

    /**
     * @return the CTM server component, or null when the user sees no server of that name
     */
    ComponentType getCtmDetails(HttpServletRequest request, String ctmName) throws Exception;

    boolean isZOSCtm(HttpServletRequest request, String ctmName) throws Exception;

    SiteStandard getSiteStandard(HttpServletRequest request, int id) throws Exception;
}

/*
 * Answers configuration and topology questions for one HTTP request by passing the stored request
 * to IClient, CmsApi and SystemParametersService. Topology components are fetched once and cached,
 * and the server list is derived from them by keeping "CTM_Server" entries and normalizing their
 * versions. The name list, the WCM flag and the session user name are also cached, for as long as
 * this instance lives. Most public methods are synchronized on the instance, so the caches are
 * filled and read under that lock. Several lookups treat the name "All" as meaning every server.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.appdev.server.xsd.AttributeType;
import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.cms.CmInformation;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.helpers.VersionHelper;
import com.zaldetra.controlm.services.server.lang.service.TimeZoneJsonInfoService;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.saas.RunEnvironment;
import com.google.common.collect.Lists;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmDataProvider {
    static final Logger log = LoggerFactory.getLogger(EmDataProvider.class.getName());
    public static final String NO_HUB_SITE_NAME = "NO_HUB_SITE_NAME";

    private final IClient client;
    private final CmsApi cmsapi;

    /**
     * Stays null when the three-argument constructor is used; of the methods that read it, only
     * isAddLoadTextFileName checks for null first.
     */
    private SystemParametersService systemParametersService;

    private TimeZoneJsonInfoService timeZoneJsonInfoService;

    private final HttpServletRequest request;

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * ctmNames and components are filled on first use and then kept; ctmList is rebuilt from
     * components on every call while it is null or empty.
     */
    private List<String> ctmNames = null;
    private List<ComponentType> ctmList = null;
    private List<ComponentType> components = null;

    /**
     * Starts as true and is only read and written through the setter and getter below.
     */
    private volatile boolean isTopologyAware = true;

    /**
     * Null means the value has not been fetched yet; see hasWCMActivated.
     */
    private volatile  Boolean cachedHasWCMActivated;

    public EmDataProvider(IClient client, CmsApi cmsapi, HttpServletRequest request, SystemParametersService systemParametersService, TimeZoneJsonInfoService timeZoneJsonInfoService) {
        this.client = client;
        this.cmsapi = cmsapi;
        this.systemParametersService = systemParametersService;
        this.request = request;
        this.timeZoneJsonInfoService = timeZoneJsonInfoService;
    }

    public EmDataProvider(IClient client, CmsApi cmsapi, HttpServletRequest request) {
        this.client = client;
        this.cmsapi = cmsapi;
        this.request = request;
    }

    /**
     * On-prem always gives false. Elsewhere the system parameter decides, and any exception from
     * reading it also gives false rather than propagating.
     */
    public synchronized boolean isAllowEmptyHostName() {
        if(RunEnvironment.isOnPrem()) {
            return false;
        }
        try {
            return systemParametersService.isEnabled(SystemParameter.AllowEmptyHostName, request, true);
        } catch (Exception e) {
            log.error("Error checking if environment is SaaS or Mock", e);
            return false;
        }
    }

    public synchronized boolean isDuplicateJobNamesAllowed() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.AllowDuplicateJobNames, request, true);
    }

    public synchronized boolean isOpcEnabled() throws ApiException {
        if(RunEnvironment.isSaaSOrMock()) {
            return true;
        }
        return (VersionHelper.isSameOrNewerThanEmVersion(request, "9.0.22.000", cmsapi)) || systemParametersService.isEnabled(SystemParameter.Is21_300Compatibility, request, true);
    }

    public synchronized boolean isDuplicateResourceNamesAllowed() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.AllowDuplicateResourceNames, request, true);
    }

    public synchronized boolean isForceArrayFormatEnabled() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.ForceArrayFormat, request, true);
    }

    public synchronized boolean isShowHostForDummyJobs() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.ShowHostForDummyJobs, request, true);
    }

    public synchronized boolean isMfteHASyncMftElements() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.MfteHASyncMftElements, request, true);
    }

    public synchronized boolean isMfteHASyncMftElementsRequireAvailability() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.MfteHASyncMftElementsRequireAvailability, request, true);
    }

    public synchronized List<String> getCtmsNameList() throws Exception{
        // Only null triggers a fetch, so an empty list returned by the client is cached and not
        // fetched again.
        if (ctmNames == null){
            ctmNames = client.getCtmsNameList(request);
        }
        return ctmNames;
    }

    public synchronized boolean isAddLoadTextFileName() {
        if(systemParametersService == null) {
            return false;
        }
        return systemParametersService.isEnabled(SystemParameter.AddLoadTextFileName, request);
    }

    // This is without validation if it exist in the em.
    public synchronized List<ComponentType> getCtmsList() throws Exception{
        // A non-empty cached list is returned as is; an empty result is recomputed on each call
        // from the cached components.
        if (ctmList != null && !ctmList.isEmpty()){
            return ctmList;
        }
        List<ComponentType> ctms = Lists.newArrayList();
        // for Single Environment mode - cms get comp
        getTopologyComponents();
        components.stream().filter(comp -> "CTM_Server".equalsIgnoreCase(comp.getComponentKey().getType())).forEach(ctms::add);
        for(ComponentType ctm : ctms) {
            String ver = ctm.getAttributes().getVersion();
            if (ver.length() <= 3) {
                ctm.getAttributes().setVersion(String.format("%s.0.%s.000", ver.charAt(0), ver.substring(1)));
            }
        }
        ctmList = ctms;
        return ctmList;
    }

    public boolean isCtmExist(String ctmName) throws Exception{
        List<ComponentType> servers = getCtmsList();
        // "All" only asks whether any server exists; any other name must match a component name
        // exactly.
        if ("All".equals(ctmName)) {
            return servers != null && !servers.isEmpty();
        }
        return servers.stream().anyMatch(server -> server.getComponentKey().getName().equals(ctmName));
    }

    public String getCtmsPlatform(String ctmName) throws Exception{
        List<ComponentType> servers = getCtmsList();
        if (!("All".equals(ctmName))) {
            servers = servers.stream().filter(server -> server.getComponentKey().getName().equals(ctmName)).toList();
        }
        // "mpm" is the result when no server matches the name.
        String platform = "mpm";
        if (servers != null && !servers.isEmpty()) {
            // Each server must carry a "CTMType" attribute; if one does not, get() throws
            // NoSuchElementException and the exception leaves this method.
            List<String> serversDistinctType = servers.stream()
                    .map(server -> server.getAttributes().getAdditionalAttributes().getAttribute().stream()
                            .filter(attr -> "CTMType".equals(attr.getName()))
                            .findFirst()
                            .get().getValue())
                    .distinct().toList();
            // With more than one distinct type the result is "mvs". For example, types
            // "Distributed" and "Distributed" reduce to one value and give "mpm", while
            // "Distributed" and any other type give "mvs".
            if (serversDistinctType.size() > 1) {
                // When we have at least one "mainframe" ctm, we aproximate the platform as mainframe
                platform = "mvs";
            } else if(serversDistinctType.size() == 1) {
                platform = "Distributed".equals(serversDistinctType.get(0)) ? "mpm" : "mvs";
            }
            return platform;
        }
        return platform;
    }

    /**
     * this list will be used for 'self' components where we use the object to get needed information
     * But in case of locatin it will be used to select specific component, and then in for loop over the list
     */
    protected synchronized List<ComponentType> getTopologyComponents() throws Exception {
        // Fetched at most once per instance. If both fetches throw, components stays null and the
        // next call tries again.
        if(components == null) {
            List<ComponentType> fetched;
            try {
                //getting AUTHORIZED Topology (ui user param) from cms (vs. DATA COLLECTED Topology from gsr)
                log.debug("saving authorized components list in cache (cache per request");
                fetched = cmsapi.getAuthorizedComponentsList(request, false, Annotation.EMPTY);
            } catch (Exception e) {
                log.warn("problem fetching authorized topology from cms, valid if useing HINT (gsr_server)", e);
                log.info("trying a fallback - old getUnAuthorizedTopology from GSR - no permissions are needed");
                //if failed, fallback - getting DATA COLLECTED Topology from gsr
                fetched = cmsapi.getComponentsList(request);
            }
            // Assigned only after a fetch succeeds, so a failed attempt never leaves a partial
            // value in the cache.
            components = fetched;
        }
        return components;
    }

    /**
     * Returns null when no server has this name.
     */
    public String getControlmServerState(String ctmname) throws Exception{
        return getCtmsList().stream().filter(ctm -> ctm.getComponentKey().getName().equals(ctmname)).findFirst().map(ctm -> ctm.getAttributes().getCurrentState()).orElse(null);
    }

    public String getControlmServerVersion(String ctmname) throws Exception {
        String ver = null;
        try {
            // The "CompatibilityVersion" attribute is preferred. A missing attribute makes get()
            // throw, and that exception is caught below and leads to the fallback.
            List<AttributeType> advAttribs = getCtmsList().stream().filter(ctm -> ctm.getComponentKey().getName().equals(ctmname)).findFirst().map(ctm -> ctm.getAttributes().getAdditionalAttributes().getAttribute()).orElse(null);
            if (advAttribs != null) {
                ver = advAttribs.stream().filter(attr -> "CompatibilityVersion".equals(attr.getName())).findFirst().get().getValue();
            }
        }
        catch (Exception e){
            log.warn("error getting the Control-M/Server Compatibility Version - using the official server installation version");
            log.debug("exception:{}",e.getMessage());
            ver = null;
        }

        if (ver == null) {
            // Falls back to the normalized installation version. This second lookup is outside the
            // try, so its exceptions propagate, and it gives null for an unknown name.
            ver = getCtmsList().stream().filter(ctm -> ctm.getComponentKey().getName().equals(ctmname)).findFirst().map(ctm -> ctm.getAttributes().getVersion()).orElse(null);
        }
        return ver;

    }

    public synchronized CmInformation getCmDataOfAgent(String ctmName, String ctmAgentName, String appltype) throws Exception{
        List<ComponentType> allComponents = getTopologyComponents();
        // Narrows the cached topology to "CTM_Agent" components of this server before CmsApi looks
        // for the agent.
        List<ComponentType> agents = cmsapi.findComponentsForCtm(allComponents, ctmName, "CTM_Agent");
        return cmsapi.findCmDataOfAgent(agents, ctmName, ctmAgentName, appltype);
    }

    public synchronized int getSiteStandardID(String name) throws Exception{
        return client.getSiteStandardID(request, name);
    }

    public synchronized SiteStandard getSiteStandardByID(String ID) throws  Exception{
        // The ID must be a decimal integer string; anything else makes Integer.parseInt throw
        // NumberFormatException.
        return cmsapi.getSiteStandard(request, Integer.parseInt(ID));
    }

    public synchronized boolean isZOSCtm(String ctm) throws Exception{
        return cmsapi.isZOSCtm(request, ctm);
    }

    public synchronized String getEmVersion() throws ApiException, IllegalArgumentException{
        return cmsapi.getEmVersion(request);
    }

    public synchronized Map<String,Boolean> getBusinessFieldsBySiteStandardName(String siteStandardName) throws Exception {
        return client.getBusinessFieldsBySiteStandardName(request, siteStandardName);
    }

    public synchronized int getCtmsStartDay(String ctmName) throws Exception{
        // Day 2 is the default, used when the "All" case finds no single common value and for
        // export requests whose lookup fails.
        int ctmsStartDay = 2;
        if("All".equals(ctmName)) {
            // its potential-bug - ctm names can be same among different EMs - its should take into consideration by checking the em name mapping
            List<Integer> allStartDays = client.getAllCtmsStartDay(request).stream().distinct().toList();
            // Returns the start day only if every server reports the same one. An empty result or
            // differing days fall through to the default.
            if(allStartDays.size() == 1) {
                return allStartDays.get(0);
            }
            log.debug("Not all servers are using the same first day of the week. Using default {}", ctmsStartDay);
            return ctmsStartDay;
        }
        try {
            ctmsStartDay = client.getCtmsStartDay(request, ctmName);
        } catch (Exception e) {
            // Export requests take the default on failure. Any other request repeats the lookup
            // once, and an exception from that repeat propagates.
            if (isExportApi()) {
                log.debug("In case of export . Using default first day of the week{}", ctmsStartDay);
                return ctmsStartDay;
            }
            ctmsStartDay = client.getCtmsStartDay(request, ctmName);
        }

        return ctmsStartDay;
    }

    public boolean isExportApi() {
        if (getApiRequest() == null) {
            return  false;
        }
        // Decides by a substring of the full request URL, so the query string is not part of the
        // match.
        return getApiRequest().contains("deploy/workspace/export");
    }

    public synchronized boolean getCtmsIsDataCenterUpperCase(String ctmName) throws Exception{
        // "All" gives true without asking the client.
        if ("All".equals(ctmName)){
            return true;
        }
        return client.getCtmsIsDataCenterUpperCase(request, ctmName);
    }

    public synchronized String getSystemParam(SystemParameter systemParameter) throws Exception {
        return  systemParametersService.get(systemParameter, request, false);
    }

    private final Object cachedHasWCMActivatedLock = new Object();
    public synchronized boolean hasWCMActivated() throws Exception {
        // The result is cached only once the fetch returns. If hasWCMActivatedFromEm throws, the
        // field stays null and the next call fetches again. Calling hasWCMActivatedFromEm directly
        // always skips this cache.
        if(cachedHasWCMActivated == null) {
            synchronized (cachedHasWCMActivatedLock) {
                if(cachedHasWCMActivated == null) {
                    log.info("first time WCM status is requested, getting from EM");
                    cachedHasWCMActivated = hasWCMActivatedFromEm();
                }
            }
        }
        log.trace("HasWCMActivated:{}",cachedHasWCMActivated);
        return cachedHasWCMActivated;
    }

    public synchronized boolean hasWCMActivatedFromEm() throws Exception{
        return client.hasWCMActivated(request);
    }

    public synchronized String cmRequest(String ctm, String xmlRequest) throws Exception{
        return client.cmRequest(request, ctm, xmlRequest);
    }

    public synchronized List<ComponentType> getComponentsForCtm(String ctm, String agComponentType) throws Exception {
        return cmsapi.getComponentsForCtm(request, ctm, agComponentType);
    }

    public void setIsTopologyAware (boolean aware){
        isTopologyAware = aware;
    }

    public boolean getIsTopologyAware(){
        return isTopologyAware;
    }

    /**
     * Only the ordinal of MOST_PERMISSIVE is used, so the order of these constants decides which
     * stored value counts as permissive.
     */
    private enum AuthSecurity {
        NOT_SET,
        MOST_PERMISSIVE,
        EDIT_ONLY_MODIFIED_EXISTING,
        MOST_RESTRICTIVE,
    }

    public synchronized boolean isAuthorSecurityPermissive (){
        String authorSecurityValue = null;
        try {
            authorSecurityValue = systemParametersService.get(SystemParameter.AuthorSecurity, request, true);
        } catch (ApiException e) {
            log.error("Error getting author security.", e);
        }
        // Compares the stored value with the ordinal as text, "1" for MOST_PERMISSIVE. A failed
        // read leaves the value null, and the result is then false.
        return String.valueOf(AuthSecurity.MOST_PERMISSIVE.ordinal()).equals(authorSecurityValue);
    }

    private final Object cachedUserNameLock = new Object();
    private volatile String cachedUserName;
    public synchronized String getSessionUserName() {
        // Only a non-null name is cached. A null client, a null name or an ApiException all give
        // null, so the fetch is tried again on the next call.
        if(cachedUserName == null) {
            synchronized (cachedUserNameLock) {
                if(cachedUserName == null) {
                    log.debug("username was not set yet, getting and saving username");
                    cachedUserName = getSessionUserNameFromEm();
                }
            }
        }
        log.trace("username is:{}",cachedUserName);
        return cachedUserName;
    }

    private String getSessionUserNameFromEm() {
        if (client == null) {
            log.debug("Error getting session user name. Client is null.");
            return null;
        }
        try {
            String userName = client.getUserNameForSession(request);
            if (userName != null) {
                return userName;
            } else {
                log.debug("Error getting session user name. token is invalid.");
                return null;
            }
        } catch (ApiException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    public String getApiRequest() {
        // Rebuilds the URL from the stored request on every call; isExportApi calls this twice.
        return request.getRequestURL().toString();
    }

    public TimeZoneJsonInfoService getTimeZoneJsonInfoService(){
        return timeZoneJsonInfoService;
    }

    /**
     * Nothing is cached here, so each call makes a fresh CmsApi request.
     */
    public synchronized boolean isHelixCtm(String ctmName) throws ApiException
    {
        log.debug("getting ctm {} OwnedBy attribute", ctmName);
        // TODO: cache value per ctm name?
        log.debug("{} OwnedBy not found in cache, getting values from em", ctmName);
        boolean isHelixCtm = false;
        try {
            ComponentType ctmData = cmsapi.getCtmDetails(request, ctmName);

            if (ctmData == null) {
                log.debug("failed to receive ctm data {}, returning default false", ctmName);
                return false;
            }

            // Takes the first "OwnedBy" attribute. If none is present, the result stays false.
            Optional<AttributeType> isHelixCtmAttrib = ctmData.getAttributes().getAdditionalAttributes().getAttribute().stream().filter(x -> x.getName().equals("OwnedBy")).findFirst();
            if(isHelixCtmAttrib.isPresent()){
                // Only the exact, case-sensitive value "Helix" gives true.
                isHelixCtm = "Helix".equals(isHelixCtmAttrib.get().getValue());
                log.debug("ctm {} is OwnedBy attribute found", ctmName);
            }
            else{
                log.debug("ctm {} is OwnedBy attribute NOT found", ctmName);
            }
            log.debug("ctm {} is OwnedBy 'Helix': {}", ctmName, isHelixCtm);
        }
        catch (Exception e) {
            // Any exception, including one from missing attribute containers, gives false rather
            // than propagating.
            log.error("error while deciding if ctm connect to Helix system, returning default false");
        }
        return isHelixCtm;
    }
    /**
     * Reads the DirectoryServiceAuth parameter, and an ApiException from that read reaches the
     * caller.
     */
    public synchronized boolean isLdapConfig() throws ApiException {
        return systemParametersService.isEnabled(SystemParameter.DirectoryServiceAuth, request, true);
    }

}

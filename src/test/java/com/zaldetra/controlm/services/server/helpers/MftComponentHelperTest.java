package com.zaldetra.controlm.services.server.helpers;

import static com.zaldetra.controlm.services.server.StandIns.request;
import static com.zaldetra.controlm.services.server.StandIns.startWithEm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.comm.EmDataProvider;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.comm.rest.WebServers;
import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.lang.service.TimeZoneJsonInfoService;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

/** MftComponentHelper over the topology of the EM stand-in (stubs/em/topology.xml), with the program's beans. */
class MftComponentHelperTest {

    private static final Properties PROPS = EmbeddedJettyBase.getProperties();
    private static EmbeddedJetty jetty;
    private static HttpServletRequest request;

    @BeforeAll
    static void start() throws Exception {
        jetty = startWithEm(Path.of("stubs/em"));
        request = request(AppContext.getBean(WebServers.class).getToken(), "http://localhost/mft");
    }

    @AfterAll
    static void stop() throws Exception {
        PROPS.remove(SystemParameter.MfteHASyncMftElements.getPropName());
        PROPS.remove(SystemParameter.MfteHASyncMftElementsRequireAvailability.getPropName());
        jetty.stop();
    }

    /** Sets a parameter in the properties file and reads it past the cache, so the cached value is the new one. */
    private static void set(SystemParameter parameter, String value) throws Exception {
        PROPS.setProperty(parameter.getPropName(), value);
        AppContext.getBean(SystemParametersService.class).get(parameter, request, false);
    }

    /** shouldSyncAllHubs with a new provider of the request, as each request has its own. */
    private static boolean sync(String ctm, String agent, MftAction action, List<ComponentType> hubs) throws Exception {
        EmDataProvider provider = new EmDataProvider(AppContext.getBean(IClientFactory.class).getClientInstance(request), AppContext.getBean(CmsApi.class),
                request, AppContext.getBean(SystemParametersService.class), AppContext.getBean(TimeZoneJsonInfoService.class));
        return new MftComponentHelper().shouldSyncAllHubs(provider, ctm, agent, request, action, hubs, AppContext.getBean(CmsApi.class));
    }

    private static List<String> nodeIds(List<ComponentType> hubs) {
        return hubs.stream().map(h -> h.getComponentKey().getNodeID()).toList();
    }

    @Test
    void shouldSyncAllHubs() throws Exception {
        List<ComponentType> hubs = new ArrayList<>();
        // sync is off (EM's default): nothing to sync
        assertFalse(sync("ctm2", "mft2", MftAction.ADD_ACCOUNT, hubs));
        assertTrue(hubs.isEmpty());

        set(SystemParameter.MfteHASyncMftElements, "true");
        // several B2B hubs of the agent's site on its server: all of them, the agent's first
        assertTrue(sync("ctm2", "mft2", MftAction.ADD_ACCOUNT, hubs));
        assertEquals(List.of("mft2", "mft1"), nodeIds(hubs));
        // an MFT older than 9.0.22.100 (without B2B) is not synced
        hubs.clear();
        assertFalse(sync("ctm1", "agent2", MftAction.UPDATE_ACCOUNT, hubs));
        assertTrue(hubs.isEmpty());

        // a hub of the site whose agent is unavailable fails the action while availability is required
        ApiException unavailable = assertThrows(ApiException.class, () -> sync("ctm1", "agent1", MftAction.DELETE_ACCOUNT, new ArrayList<>()));
        assertEquals("Deleting account action failed since not all agents are available.", unavailable.getMessage());
        set(SystemParameter.MfteHASyncMftElementsRequireAvailability, "false");
        assertTrue(sync("ctm1", "agent1", MftAction.DELETE_ACCOUNT, hubs));
        assertEquals(List.of("agent1", "agent3"), nodeIds(hubs));

        // unknown server or agent, agent without a FILE_TRANS module
        ApiException noServer = assertThrows(ApiException.class, () -> sync("nope", "mft1", MftAction.ADD_ACCOUNT, hubs));
        assertEquals(HttpStatus.NOT_FOUND, noServer.getStatus());
        assertEquals("Control-M Server nope not found in the system", noServer.getMessage());
        ApiException noAgent = assertThrows(ApiException.class, () -> sync("ctm2", "nope", MftAction.ADD_ACCOUNT, hubs));
        assertEquals(HttpStatus.BAD_REQUEST, noAgent.getStatus());
        assertEquals("Agent nope not found for Control-M server ctm2", noAgent.getMessage());
        assertEquals("Control-M module of type FILE_TRANS was not found",
                assertThrows(NotFoundException.class, () -> sync("ctm2", "app1", MftAction.ADD_ACCOUNT, hubs)).getMessage());
    }
}

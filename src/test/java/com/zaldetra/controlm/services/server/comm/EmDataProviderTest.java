/*
 * Starts the program once for the class against the EM data under stubs/em, then drives an
 * EmDataProvider built from the program's application-context beans through one long test. The
 * test covers feature switches, CTM server lookups, agent topology and CM requests, and a session
 * opened with a GUI server hint. It also covers a site standard that the test creates itself over
 * Thrift, and EM and session details. Along the way it changes the shared properties object and
 * static RunEnvironment fields, and the finally block puts them back so other tests in the JVM see
 * the starting values.
 */
package com.zaldetra.controlm.services.server.comm;

import static com.zaldetra.controlm.services.server.StandIns.request;
import static com.zaldetra.controlm.services.server.StandIns.startWithEm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.cms.CmInformation;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.comm.rest.WebServers;
import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.lang.service.TimeZoneJsonInfoService;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.Validation;
import com.zaldetra.ctmem.thrift.DefinitionItem;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.THttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EmDataProvider over the beans of the started program, against the EM stand-in. */
class EmDataProviderTest {

    /**
     * The same Properties object the server reads its settings from, so keys set here are seen by
     * a provider that was already built; the test removes them again in its finally block.
     */
    private static final Properties PROPS = EmbeddedJettyBase.getProperties();
    /**
     * Set by start and stopped by stop, so all tests of the class share one running program.
     */
    private static EmbeddedJetty jetty;

    @BeforeAll
    static void start() throws Exception {
        // The expected server names, versions, states and start days asserted below are those
        // answered by the EM started from this directory.
        jetty = startWithEm(Path.of("stubs/em"));
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /** A provider for the request, made of the program's beans. */
    static EmDataProvider provider(HttpServletRequest request) throws Exception {
        // Each call fetches a client for the given request from IClientFactory, so the provider
        // acts with that request's session. This five-argument form also passes
        // SystemParametersService and TimeZoneJsonInfoService, which the three-argument form used
        // for the add_load_text_file_name check lacks.
        return new EmDataProvider(AppContext.getBean(IClientFactory.class).getClientInstance(request), AppContext.getBean(CmsApi.class), request,
                AppContext.getBean(SystemParametersService.class), AppContext.getBean(TimeZoneJsonInfoService.class));
    }

    private static List<String> names(List<ComponentType> components) {
        // Reduces components to their key names in list order, so whole lists can be compared with
        // List.of.
        return components.stream().map(c -> c.getComponentKey().getName()).toList();
    }

    @Test
    void featureChecksServersTopologyAndSiteStandards() throws Exception {
        // A token from WebServers gives the request a logged-in session; the hinted request
        // further down fetches a second token.
        String token = AppContext.getBean(WebServers.class).getToken();
        HttpServletRequest request = request(token, "http://localhost/run/jobs");
        EmDataProvider em = provider(request);
        CmsApi cms = AppContext.getBean(CmsApi.class);
        // Saved before any change so both the early reset after the SaaS check and the finally
        // block can restore it.
        RunEnvironment.DeliveryMode mode = RunEnvironment.deliveryMode;
        try {
            // feature checks: EM values, defaults, the properties file, delivery mode
            assertTrue(em.isDuplicateJobNamesAllowed());
            assertTrue(em.isOpcEnabled());
            assertFalse(em.isForceArrayFormatEnabled());
            assertFalse(em.isShowHostForDummyJobs());
            assertFalse(em.isLdapConfig());
            assertTrue(em.isAuthorSecurityPermissive());
            assertEquals("2000", em.getSystemParam(SystemParameter.MaxRecentRunIds));
            // Set after the provider was built, yet the provider answers from them, so it reads
            // these properties at call time, not at construction.
            PROPS.setProperty("add_load_text_file_name", "on");
            PROPS.setProperty("allow_empty_host_name", "yes");
            assertTrue(em.isAddLoadTextFileName());
            // A provider made without the parameter and time-zone services answers false even
            // though the property is on.
            assertFalse(new EmDataProvider(AppContext.getBean(IClientFactory.class).getClientInstance(request), cms, request).isAddLoadTextFileName());
            // allow_empty_host_name=yes alone gives false in the starting delivery mode; the same
            // provider answers true once the mode is SaaS.
            assertFalse(em.isAllowEmptyHostName());
            RunEnvironment.deliveryMode = RunEnvironment.DeliveryMode.SaaS;
            assertTrue(em.isAllowEmptyHostName());
            // Reset at once so the server checks that follow run in the starting mode.
            RunEnvironment.deliveryMode = mode;

            // CTM servers
            assertEquals(List.of("ctm1", "ctm2", "zos1"), em.getCtmsNameList());
            assertEquals(List.of("9.0.21.000", "9.0.22.000", "9.0.20.000"), em.getCtmsList().stream().map(c -> c.getAttributes().getVersion()).toList());
            assertTrue(em.isCtmExist("ctm2"));
            // All counts as an existing server name; an unknown name does not.
            assertTrue(em.isCtmExist("All"));
            assertFalse(em.isCtmExist("nope"));
            assertEquals("mpm", em.getCtmsPlatform("ctm1"));
            assertEquals("mvs", em.getCtmsPlatform("zos1"));
            // All yields mvs, the platform of zos1, and an unknown name yields mpm, the platform
            // of ctm1, instead of failing.
            assertEquals("mvs", em.getCtmsPlatform("All"));
            assertEquals("mpm", em.getCtmsPlatform("nope"));
            assertEquals("Up", em.getControlmServerState("ctm1"));
            assertEquals("Down", em.getControlmServerState("zos1"));
            // An unknown server gives a null state and a null version, not an exception.
            assertNull(em.getControlmServerState("nope"));
            assertEquals("9.0.22.100", em.getControlmServerVersion("ctm2"));
            assertNull(em.getControlmServerVersion("nope"));
            assertEquals(2, em.getCtmsStartDay("ctm1"));
            assertEquals(1, em.getCtmsStartDay("ctm2"));
            assertEquals(2, em.getCtmsStartDay("All"));
            // The start day of an unknown server throws NotFoundException for a /run/jobs request
            // but returns 2 for a request to /deploy/workspace/export, so the request path decides
            // whether a missing server is an error.
            assertThrows(NotFoundException.class, () -> em.getCtmsStartDay("nope"));
            assertEquals(2, provider(request(token, "http://localhost/deploy/workspace/export")).getCtmsStartDay("nope"));
            // All and zos1 report upper-case data center names; ctm1 does not.
            assertTrue(em.getCtmsIsDataCenterUpperCase("All"));
            assertTrue(em.getCtmsIsDataCenterUpperCase("zos1"));
            assertFalse(em.getCtmsIsDataCenterUpperCase("ctm1"));
            assertTrue(em.isZOSCtm("zos1"));
            assertFalse(em.isZOSCtm("ctm2"));
            assertTrue(em.isHelixCtm("ctm2"));
            assertFalse(em.isHelixCtm("ctm1"));
            // An unknown name is answered as not Helix rather than raising an error.
            assertFalse(em.isHelixCtm("nope"));

            // topology: agents, control modules, CM requests
            CmInformation mft = em.getCmDataOfAgent("ctm1", "agent1", "FILE_TRANS");
            // The FILE_TRANS control module of agent1 on ctm1 carries its own version and state; a
            // module type the agent lacks gives null.
            assertEquals("9.0.22.100", mft.getVersion());
            assertEquals("Available", mft.getState());
            assertNull(em.getCmDataOfAgent("ctm1", "agent1", "SAP"));
            // Components of type CTM_Agent on ctm2, in the order the EM returns them.
            assertEquals(List.of("mft1", "mft2", "app1"), names(em.getComponentsForCtm("ctm2", "CTM_Agent")));
            // cmRequest returns the reply as text, so the checks only search it: a NodeID
            // attribute for an available agent, a not-available message for the other.
            assertTrue(em.cmRequest("ctm2", "<CM_REQUEST><AGENT>mft1</AGENT></CM_REQUEST>").contains("NodeID=\"mft1\""));
            assertTrue(em.cmRequest("ctm1", "<CM_REQUEST><AGENT>agent2</AGENT></CM_REQUEST>").contains("Agent agent2 is not available"));

            // a session the CMS gives no authorized topology (opened with a GUI server hint): the GUI server's topology
            RunEnvironment.guiServerName = "gsr1";
            // guiServerName is set only around getToken and cleared right after, so the hint goes
            // into this one session and not into later requests.
            HttpServletRequest hinted = request(AppContext.getBean(WebServers.class).getToken(), "http://localhost/run/jobs");
            RunEnvironment.guiServerName = null;
            assertThrows(ApiException.class, () -> cms.getAuthorizedComponentsList(hinted, false, Annotation.EMPTY));
            // The provider does not pass on the CMS's ApiException; it answers with the same three
            // server names as an unhinted session.
            assertEquals(List.of("ctm1", "ctm2", "zos1"), names(provider(hinted).getCtmsList()));

            // site standards
            Validation.SiteStandardData data = Validation.SiteStandardData.newBuilder().setCatalogFileData(Validation.CatalogFileData.newBuilder()
                    .addCatalog(Validation.CatalogData.newBuilder().addDataRule(Validation.DataRuleData.newBuilder()
                            .addRule(Validation.ValidationRuleData.newBuilder().setName("BusinessField:Dept").addRequire("always"))
                            .addRule(Validation.ValidationRuleData.newBuilder().setName("BusinessField:Owner"))
                            .addRule(Validation.ValidationRuleData.newBuilder().setName("JobName"))))).build();
            // The site standard is created directly through the EM's DefinitionItem Thrift service
            // at em.thrift.server.url, so the provider's lookups read data it did not write
            // itself.
            THttpClient transport = new THttpClient(PROPS.getProperty("em.thrift.server.url"));
            // The multiplexed protocol names the DefinitionItem service; the name Std1 travels in
            // the details message and the rules in the data message, both as serialized bytes.
            new DefinitionItem.Client(new TMultiplexedProtocol(new TBinaryProtocol(transport), "DefinitionItem")).IDL_DefinitionItemCreate(token,
                    "SiteStandard", ByteBuffer.wrap(Folder.DefinitionItemDetails.newBuilder().setName("Std1").build().toByteArray()),
                    ByteBuffer.wrap(data.toByteArray()), List.of());
            transport.close();
            // A stored standard gets a positive id, and a missing name gives 0 rather than an
            // exception.
            int id = em.getSiteStandardID("Std1");
            assertTrue(id > 0);
            assertEquals(0, em.getSiteStandardID("nope"));
            // Looking the standard up by its id, passed as a string, returns the same data message
            // that was stored.
            assertEquals(data, em.getSiteStandardByID(String.valueOf(id)).getData());
            // Only rules named BusinessField:<name> become entries, keyed by the part after the
            // colon. The value is true where the rule has a require entry (Dept has always) and
            // false otherwise (Owner), and JobName is left out.
            assertEquals(Map.of("Dept", true, "Owner", false), em.getBusinessFieldsBySiteStandardName("Std1"));

            // EM and session
            assertEquals("9.0.22.100", em.getEmVersion());
            assertTrue(em.hasWCMActivated());
            assertEquals("emuser", em.getSessionUserName());
        } finally {
            // Runs even when an assertion fails, since PROPS and RunEnvironment are shared with
            // every other test in the JVM.
            RunEnvironment.deliveryMode = mode;
            RunEnvironment.guiServerName = null;
            PROPS.remove("add_load_text_file_name");
            PROPS.remove("allow_empty_host_name");
        }
    }
}

/*
 * Runs ConfigThriftClient, as taken from the running program's AppContext, against the EM service
 * that StandIns.startWithEm launches, one test per area: sessions, secrets, definition items, CMS
 * requests, folders and jobs, servers, site standards, EM parameters, add-ons, authorizations,
 * preferences, CM requests and archive calls. start() runs once: it sets two properties, starts
 * the program, reads back the EM URL it was given, logs emuser in and wraps that token in a shared
 * request. Before each test, c is bound to that request's session through setupThriftSession.
 * Tests that need more sessions log other users in, build their own requests and clients, and log
 * them out again. Refusals are checked through the status and message of the ApiException caught
 * by fails and status.
 */
package com.zaldetra.controlm.services.server.comm;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.http.HttpStatus.*;

import com.sun.net.httpserver.HttpServer;
import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.comm.login.ErrorMessage;
import com.zaldetra.controlm.services.server.configuration.*;
import com.zaldetra.controlm.services.server.encrypt.EncryptionUtils;
import com.zaldetra.ctmem.Folder.*;
import com.zaldetra.ctmem.Jobdata.JobData;
import com.zaldetra.ctmem.Validation.*;
import com.zaldetra.ctmem.callbackservice.registerCTXHandlersElement;
import com.zaldetra.ctmem.thrift.*;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.model.NameStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.springframework.http.HttpStatus;

/** ConfigThriftClient as the started program's Spring context makes it, against the EM stand-in: one test per group of jobs. */
class ConfigThriftClientTest {

    /**
     * The empty annotation, passed to every call that takes one.
     */
    private static final Annotation NONE = Annotation.EMPTY;
    /**
     * The privilege key looked up in the privilege maps of AuthInfo values in the authorizations
     * test.
     */
    private static final PrivilegeTypeEnum CM = PrivilegeTypeEnum.CMC_LOGIN_PRIV_TYPE;
    /**
     * emUrl is the address the proxy forwards to. token is the raw session token for calls that
     * take a token rather than a request, such as getAddOnStatus and archiveInvoke.
     */
    private static String emUrl, token;
    /**
     * Shared by every test. It must stay logged in for the whole class, so tests that log out use
     * sessions of their own.
     */
    private static HttpServletRequest req;
    private static EmbeddedJetty jetty;
    /**
     * Reassigned before each test by newClient.
     */
    private ConfigThriftClient c;

    @BeforeAll
    static void start() throws Exception {
        // Set before the program starts.
        EmbeddedJettyBase.getProperties().setProperty("secrets.encryption.key", "test passphrase");
        // Keeps the retry interval of beginTransaction short, so the begin left waiting in
        // foldersAndJobs gets its slot soon after another transaction ends.
        System.setProperty("beginTransaction.retries.interval", "300");
        // A null seed starts the EM service from its default seed data.
        jetty = StandIns.startWithEm(null);
        // startWithEm has just stored the EM's thrift URL here, and the proxy in cmsRequests
        // forwards to it.
        emUrl = EmbeddedJettyBase.getProperties().getProperty("em.thrift.server.url");
        // The login goes through the bean's ctmLogin, not over HTTP.
        token = login("emuser", "empass");
        req = request(token);
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        // System properties persist across test classes in the same JVM, so this one is cleared.
        System.clearProperty("beginTransaction.retries.interval");
    }

    @BeforeEach
    void newClient() throws ApiException {
        // Binding per test means that session changes made through c in one test do not carry over
        // to the next.
        c = client(req);
    }

    @Test
    void session() throws Exception {
        // This user may hold only one session. Once this login holds it, the "single/singlepass"
        // entry below gets MAX_SESSIONS_REACHED.
        String single = login("single", "singlepass");
        // Keys are "user/password" pairs split on "/". Every login must fail with "Failed to
        // login: " followed by that error's message. Map.of has no iteration order, so each case
        // stands on its own.
        Map.of("emuser/wrong", ErrorMessage.WRONG_CREDENTIALS, "lockeduser/lockpass", ErrorMessage.USER_LOCKED, "newuser/initpass",
                ErrorMessage.PASSWORD_EXPIRED, "single/singlepass", ErrorMessage.MAX_SESSIONS_REACHED).forEach((pair, error) ->
                assertEquals("Failed to login: " + error.message, fails(() -> login(pair.split("/")[0], pair.split("/")[1])).getMessage()));
        // Frees single's only session through a client bound to that session.
        client(request(single)).ctmLogout(request(single));
        assertNoPrivilege();
        // clients older than 9.0.20.000 check the privilege themselves after the login
        EMThriftSession session = c.getSession();
        // Set on c's session. It is restored in the finally block so the older version does not
        // leak into later tests.
        session.set_clientVersion("9.0.19.000");
        try {
            // Under the older version emuser still gets a token, and viewer is still refused with
            // the same status and message.
            assertFalse(login("emuser", "empass").isEmpty());
            assertNoPrivilege();
        } finally {
            session.set_clientVersion(EMThriftSession.CLIENT_VERSION);
        }
        // newuser's password is expired. This call sets a new one and returns rc 1 with a valid
        // session token.
        RegisterResponse changed = c.registerAndUpdatePassword("newuser", "initpass", "newpass");
        assertTrue(changed.getRc() == 1 && c.isTokenValid(changed.getSessionToken()));
        assertFalse(login("newuser", "newpass").isEmpty());

        // A second emuser session, so that logging it out leaves req's session alive.
        String mine = login("emuser", "empass");
        HttpServletRequest r = request(mine);
        ConfigThriftClient own = client(r);
        assertTrue(own.isTokenValid(mine) && own.performKeepAlive(mine));
        assertEquals("emuser", own.getSessionUserNameFromEm(r));
        assertEquals("empass", own.getUserCredentials(r).getPassword());
        // The EM reports rc 1 and version 9.0.22.100.
        assertEquals(new VerifyClientServerVersionResponse(1, "9.0.22.100"), own.getEmVersions(r));
        assertFalse(own.acquireLocalChallenge().getChallenge().isEmpty());
        // Logout returns the token it ended.
        assertEquals(mine, own.ctmLogout(r));
        // After logout, neither the token check nor keep-alive accepts the token.
        assertFalse(own.isTokenValid(mine) || own.performKeepAlive(mine));
        assertNull(own.getSessionUserNameFromEm(r));
        assertNull(own.getUserCredentials(r));
        // Calls made with a logged-out session are answered with 401.
        assertEquals(UNAUTHORIZED, status(() -> own.getCtmsNameList(r)));
        // A second logout of the same token fails, and the message names the token.
        assertEquals("Session not found: " + mine, fails(() -> own.ctmLogout(r)).getMessage());
    }

    /**
     * viewer's credentials are correct but the user lacks the privilege, so the login is refused
     * with 401 and this message.
     */
    private static void assertNoPrivilege() {
        ApiException e = fails(() -> login("viewer", "viewpass"));
        assertEquals(UNAUTHORIZED, e.getStatus());
        assertEquals("user viewer has no privilege to use Control-M Automation Api", e.getMessage());
    }

    @Test
    void secrets() throws Exception {
        c.addSecret(req, "db", "s3cret", NONE);
        // Adding a name that already exists is refused, unlike updateSecret.
        assertThrows(IllegalArgumentException.class, () -> c.addSecret(req, "db", "other", NONE));
        // Secrets are stored as definition items of type AutomationSecret, named after the secret.
        byte[] stored = c.getDefItem(req, "AutomationSecret", "db").getData();
        // The stored bytes do not contain the plain text, yet EncryptionUtils can decrypt them.
        assertFalse(ascii(stored).contains("s3cret"));
        assertEquals("s3cret", EncryptionUtils.decryptSecret(stored));
        assertTrue(c.listSecrets(req).contains("db"));
        assertEquals("s3cret", c.getSecret(req, "db"));
        c.updateSecret(req, "db", "n3w", NONE);
        assertEquals("n3w", c.getSecret(req, "db"));
        // a value in the older format is read, and stored again in the latest one
        c.updateDefItem(req, "AutomationSecret", "old", ascii(EncryptionUtils.encryptSecret("0ld", "9.0.20.000")), NONE);
        assertEquals("0ld", c.getSecret(req, "old"));
        // Reading the secret once rewrote the stored data, which now carries the ENC2: prefix.
        assertTrue(ascii(c.getDefItem(req, "AutomationSecret", "old").getData()).startsWith("ENC2:"));
        c.deleteSecret(req, "db", NONE);
        assertFalse(c.listSecrets(req).contains("db"));
        // Once deleted, get, update and delete all answer NotFoundException.
        assertThrows(NotFoundException.class, () -> c.getSecret(req, "db"));
        assertThrows(NotFoundException.class, () -> c.updateSecret(req, "db", "x", NONE));
        assertThrows(NotFoundException.class, () -> c.deleteSecret(req, "db", NONE));
    }

    @Test
    void definitionItems() throws Exception {
        // A type with no seeded items, so the first lookup finds nothing.
        String type = "TestItem";
        // getDefItem returns null for an absent name rather than throwing.
        assertNull(c.getDefItem(req, type, "a"));
        c.updateDefItem(req, type, "a", "v1", NONE);
        // updateDefItem creates the item when it is missing and overwrites it otherwise, so the
        // data ends as v2.
        c.updateDefItem(req, type, "a", "v2", NONE);
        assertEquals("v2", ascii(c.getDefItem(req, type, "a").getData()));
        DefinitionItemDetails created = DefinitionItemDetails.newBuilder().setName("b").setDescription("B").build();
        c.createDefItem(req, type, created, "w1", NONE);
        // createDefItem refuses a name already in use, unlike updateDefItem.
        assertThrows(IllegalArgumentException.class, () -> c.createDefItem(req, type, created, "w2", NONE));
        // The details come back with the id the EM assigned.
        DefinitionItemDetails b = c.findUniqueDefItemDetails(req, type, "b");
        assertEquals("B", b.getDescription());
        assertEquals("w1", ascii(c.getDefItemById(req, type, b.getId()).getData()));
        // an update may give an item the name of another
        c.updateDefItemData(req, type, ByteBuffer.wrap(b.toBuilder().setName("a").build().toByteArray()), "w3", NONE);
        assertEquals(List.of("a", "a"), c.getDefItems(req, type).stream().map(DefinitionItemDetails::getName).toList());
        // With two items named "a", a unique lookup answers 409.
        assertEquals(CONFLICT, status(() -> c.findUniqueDefItemDetails(req, type, "a")));
        c.deleteDefItem(req, type, b.getId(), NONE);
        // Deleting b by id leaves the original "a" and its data v2.
        assertEquals("v2", ascii(c.getDefItem(req, type, "a").getData()));
        // A lookup by a missing name returns null, while lookups and changes by a missing id throw
        // NotFoundException.
        assertNull(c.findUniqueDefItemDetails(req, type, "b"));
        assertThrows(NotFoundException.class, () -> c.getDefItemById(req, type, b.getId()));
        assertThrows(NotFoundException.class, () -> c.deleteDefItem(req, type, b.getId(), NONE));
        assertThrows(NotFoundException.class, () -> c.updateDefItemData(req, type, ByteBuffer.wrap(b.toByteArray()), "x", NONE));
    }

    @Test
    void cmsRequests() throws Exception {
        // cms wraps each action in the ECSCM envelope. The async form returns a poll response
        // instead of the answer.
        String version = cms("GET_EM_VERSION", ""), all = cms("GET_AUTHORIZED_COMPONENTS", "<SERVERS_ONLY>false</SERVERS_ONLY>");
        assertTrue(c.sendSyncCmsRequest(req, version).contains("<EMVersion>9.0.22.100</EMVersion>"));
        String poll = c.sendAsyncCmsRequest(req, all);
        assertTrue(ThriftCmsApi.isPollResponse(poll), poll);
        // The answer lists agent2 among the components.
        assertTrue(c.sendCmsRequest(req, all, true).contains("NodeID=\"agent2\""));
        assertTrue(c.sendThreadedCmsRequest(req, all, true, 10).contains("NodeID=\"agent2\""));
        // The polling request is built from the poll response. Sent once, it returns the full
        // answer.
        String pollRequest = ThriftCmsApi.createPollingRequest(poll);
        assertTrue(c.sendSyncCmsRequest(req, pollRequest).contains("NodeID=\"agent2\""));
        // //ECSCM/BODY/Error answers
        assertThrows(NotFoundException.class, () -> c.sendSyncCmsRequest(req, pollRequest));
        ApiException other = fails(() -> c.sendSyncCmsRequest(req, cms("SET_NOTHING", "")));
        // An unsupported action maps to 500, and the message begins with the EM's text.
        assertTrue(other.getStatus() == INTERNAL_SERVER_ERROR && other.getMessage().startsWith("Action SET_NOTHING is not supported"));
        // operator's own session, so the limit reached below does not affect req.
        HttpServletRequest busy = request(login("operator", "operpass"));
        ConfigThriftClient b = client(busy);
        // Ten async requests in a row on one session; at some point the EM refuses one, and that
        // refusal maps to 429.
        assertEquals(TOO_MANY_REQUESTS, status(() -> {
            for (int i = 0; i < 10; i++) {
                b.sendAsyncCmsRequest(busy, all);
            }
        }));
        // Releases operator's session and the requests still pending on it.
        b.ctmLogout(busy);

        // transport errors: a proxy in front of the EM answers 503 to the next `failures` requests
        AtomicInteger failures = new AtomicInteger();
        HttpServer proxy = proxy(failures);
        String saved = RunEnvironment.thriftServerURL;
        // The client is built only after the URL is swapped, so it talks to the proxy.
        RunEnvironment.thriftServerURL = "http://localhost:" + proxy.getAddress().getPort() + "/thrift";
        try {
            ConfigThriftClient flaky = client(req);
            failures.set(2);
            // With 2 failures, the third attempt reaches the EM. With 3 failures, all attempts
            // fail and 502 results, which shows three attempts in all.
            assertTrue(flaky.sendSyncCmsRequest(req, version).contains("<EMVersion>"));
            failures.set(3);
            assertEquals(BAD_GATEWAY, status(() -> flaky.sendSyncCmsRequest(req, version)));
            // only requests that read are sent again
            failures.set(1);
            // A single 503 is enough for 502 here, because SET_NOTHING is not sent again.
            assertEquals(BAD_GATEWAY, status(() -> flaky.sendSyncCmsRequest(req, cms("SET_NOTHING", ""))));
        } finally {
            // Restored even on failure, so later tests reach the EM directly.
            RunEnvironment.thriftServerURL = saved;
            proxy.stop(0);
        }
    }

    /**
     * The counter is shared with the test, which sets it before each call to choose how many
     * requests are refused.
     */
    private static HttpServer proxy(AtomicInteger failures) throws IOException {
        HttpClient http = HttpClient.newHttpClient();
        // Binds to the loopback address on a free port, which the test reads back from getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // try-with-resources closes the exchange on every path, including the early return.
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // getAndDecrement refuses while the count is above zero. When set to 2, the first
                // two requests get 503 and the third is forwarded, leaving the count below zero.
                if (failures.getAndDecrement() > 0) {
                    // -1 sends the 503 without a body.
                    exchange.sendResponseHeaders(503, -1);
                    return;
                }
                // Only the body goes to the EM URL, as a POST. No request headers are copied.
                HttpResponse<byte[]> answer = http.send(HttpRequest.newBuilder(URI.create(emUrl)).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // The EM's status and body bytes are passed back unchanged.
                exchange.sendResponseHeaders(answer.statusCode(), answer.body().length);
                exchange.getResponseBody().write(answer.body());
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        proxy.start();
        return proxy;
    }

    @Test
    void foldersAndJobs() throws Exception {
        // gsr.max_open_transactions (10) at once: this one and 9 more, then another begins when one ends
        assertTrue(c.beginGSRTran(req));
        List<HttpServletRequest> others = new ArrayList<>();
        // Ten operator sessions. The first nine each begin a transaction, which with c's gives ten
        // open. The tenth, at i == 9, only logs in.
        for (int i = 0; i < 10; i++) {
            HttpServletRequest other = request(login("operator", "operpass"));
            assertTrue(others.add(other) && (i == 9 || client(other).beginGSRTran(other)));
        }
        HttpServletRequest late = others.get(9);
        // The tenth session's begin is refused at once with the limit message.
        assertTrue(fails(() -> client(late).beginGSRTran(late)).getMessage().contains("exceeding limit of concurrent actions"));
        // A begin run on another thread, waiting for a slot.
        Future<Boolean> waiting = ForkJoinPool.commonPool().submit(() -> client(late).beginGSRTran(late));
        // Gives the waiting begin time to start before c's transaction ends and frees a slot.
        Thread.sleep(150);
        assertTrue(c.endGSRTran(req));
        assertTrue(waiting.get());
        // c has no open transaction left, so a second end returns false.
        assertFalse(c.endGSRTran(req));
        for (HttpServletRequest other : others) {
            client(other).ctmLogout(other);
        }

        FolderData fd = FolderData.newBuilder().setName("F5").build();
        // createFolderInEM fills in the new folder's id, which later calls use.
        MutableInt id = new MutableInt();
        assertTrue(c.createFolderInEM(req, fd, id, NONE));
        // A second folder with the same name is refused with false.
        assertFalse(c.createFolderInEM(req, fd, new MutableInt(), NONE));
        fd = fd.toBuilder().addJob(job("0100")).addJob(job("0200")).build();
        assertTrue(c.setJobsInEM(req, fd, id, NONE) && c.updateFolderInEM(req, fd, id.intValue(), NONE));
        // An unknown folder id gives false.
        assertFalse(c.updateFolderInEM(req, fd, -1, NONE));
        // Every call below adds one message. They are: upload to ctm1, failed upload to ctmX, the
        // forced order, missing JOBX, missing NOF, ctm2 not uploaded, and ctmX not found.
        List<String> msgs = new ArrayList<>();
        assertTrue(c.upload(req, "ctm1", "", "F5", msgs, NONE));
        assertFalse(c.upload(req, "ctmX", "", "F5", msgs, NONE));
        // The forced order's message holds order ids, which differ on every run. It is only
        // checked by prefix and then removed before the list is compared.
        assertTrue(c.orderFolder(req, "ctm1", "F5", "", null, true, msgs, NONE));
        assertTrue(msgs.get(2).startsWith("Folder F5 forced on ctm1: 2 job(s), order ids "), msgs.get(2));
        assertFalse(c.orderFolder(req, "ctm1", "F5", "", "JOBX", false, msgs, NONE));
        for (String[] ctmFolder : new String[][] {{"ctm1", "NOF"}, {"ctm2", "F5"}, {"ctmX", "F5"}}) {
            assertFalse(c.orderFolder(req, ctmFolder[0], ctmFolder[1], "", null, false, msgs, NONE));
        }
        msgs.remove(2);
        assertEquals(List.of("Folder F5 with 2 job(s) uploaded to ctm1", "Error upload folder (inc jobs)31 to Control-M",
                "Job JOBX not found in folder F5", "Folder NOF not found",
                "Error upload folder (inc jobs): the folder is not uploaded to CTM server, upload it first (rc 30)",
                "Control-M/Server ctmX not found"), msgs);
        assertTrue(c.deleteFolderInEM(req, id.intValue(), NONE));
        // The folder is already gone, so a second delete returns false.
        assertFalse(c.deleteFolderInEM(req, id.intValue(), NONE));
    }

    @Test
    void jobsAndServers() throws Exception {
        // order passes the state digits to the job, and getJobStateDigits returns them.
        String orderId = order("F6", "0110");
        // The key is ACTNET0001, then the server, then the order id, joined by "/".
        assertEquals("ACTNET0001/ctm1/" + orderId, c.getJobKey(req, "ctm1", orderId));
        assertThrows(Exception.class, () -> c.getJobKey(req, "ctmX", orderId));
        assertEquals("0110", c.getJobStateDigits(req, "ctm1", orderId));
        assertEquals("job ctm1:NOJOB not found", fails(() -> c.getJobStateDigits(req, "ctm1", "NOJOB")).getMessage());
        assertEquals(List.of("ctm1", "ctm2", "zos1"), c.getCtmsNameList(req));
        assertEquals(2, c.getCtmsStartDay(req, "ctm1"));
        assertThrows(NotFoundException.class, () -> c.getCtmsStartDay(req, "ctmX"));
        assertEquals("921", c.getCtmVersion(req, "ctm1"));
        // An unknown server's short version is null, while its base version throws
        // NotFoundException.
        assertNull(c.getCtmVersion(req, "ctmX"));
        assertEquals("9.0.21.300", c.getCtmVersionInLongFormat(req, "ctm1"));
        assertEquals("9.0.20.000", c.getCtmVersionInLongFormat(req, "zos1"));
        assertEquals("9.0.22.000", c.getCtmBaseVersion(req, "ctm2"));
        assertThrows(NotFoundException.class, () -> c.getCtmBaseVersion(req, "ctmX"));
        // getDBValues returns an array, so it is wrapped in a list to compare.
        assertEquals(List.of("agent1", "agent2"), List.of(c.getDBValues(req, "ctm1", "AGENTS", "NODEID")));
        // An unknown field name throws ApiException.
        assertThrows(ApiException.class, () -> c.getDBValues(req, "ctm1", "AGENTS", "NOFIELD"));
        assertTrue(c.getTopology(req).contains("NodeID=\"mvshost1\""));
    }

    @Test
    void siteStandards() throws Exception {
        SiteStandardData data = SiteStandardData.newBuilder().setCatalogFileData(CatalogFileData.newBuilder()
                .addCatalog(CatalogData.newBuilder().addDataRule(DataRuleData.newBuilder()
                        .addRule(ValidationRuleData.newBuilder().setName("BusinessField:Dept").addRequire("always"))
                        .addRule(ValidationRuleData.newBuilder().setName("BusinessField:Cost"))
                        .addRule(ValidationRuleData.newBuilder().setName("Naming"))))).build();
        // short enough for every byte to be ASCII, so it goes as text
        c.createDefItem(req, "SiteStandard", DefinitionItemDetails.newBuilder().setName("Std").build(), data.toByteString().toStringUtf8(), NONE);
        int id = c.getSiteStandardID(req, "Std");
        assertTrue(id > 0);
        // An unknown name gives id 0, while an empty name throws, as checked below.
        assertEquals(0, c.getSiteStandardID(req, "NoStd"));
        // Only rules named "BusinessField:X" count, keyed by X. Dept maps to true because its rule
        // has a require entry, Cost maps to false, and Naming is left out.
        assertEquals(Map.of("Dept", true, "Cost", false), c.getBusinessFieldsBySiteStandardName(req, "Std"));
        assertEquals(NOT_FOUND, status(() -> c.getBusinessFieldsBySiteStandardName(req, "NoStd")));
        // The data read back by id equals what was stored.
        assertEquals(data, c.getSiteStandardById(req, "SiteStandard", id).getData());
        ApiException noName = fails(() -> c.getSiteStandardID(req, ""));
        assertEquals(NOT_FOUND, noName.getStatus());
        assertEquals("no name given for the SiteStandard", noName.getMessage());
        assertEquals(NOT_FOUND, status(() -> c.getSiteStandardById(req, "SiteStandard", -1)));
    }

    @Test
    void emParameters() throws Exception {
        assertEquals("10", c.getSystemConfigurationParamValue("max_open_transactions", "gsr", req));
        // The form without a request returns the same value.
        assertEquals("10", c.getSystemConfigurationParamValue("max_open_transactions", "gsr"));
        // An unknown parameter gives null here, while getEmSystemParam answers 404.
        assertNull(c.getSystemConfigurationParamValue("nosuch", "gsr", req));
        // The answer holds one found flag and one value per name, in the order given. The missing
        // name gets false and "".
        assertEquals(new GetSystemParametersValuesResponse(List.of(true, false), List.of("latin1", "")),
                c.getSystemConfigurationParametersValues(List.of("i18n", "nosuch"), List.of("general", "general"), req));
        assertEquals("latin1", c.getEmSystemParam(req, "general", "i18n"));
        assertEquals(NOT_FOUND, status(() -> c.getEmSystemParam(req, "general", "nosuch")));
        assertFalse(c.isAnnotationRequired("deploy", req));
        assertEquals("GMT +0000 Greenwich Mean Time", c.getTimeZones(req).get(0));
        // A request whose token has no session is answered with 401.
        assertEquals(UNAUTHORIZED, status(() -> c.getSystemConfigurationParamValue("i18n", "general", request("no-such-token"))));
    }

    @Test
    void addOns() throws Exception {
        assertTrue(c.hasWCMActivated(req) && c.isWorkflowInsightsActivated(req));
        // This form takes the token itself rather than a request.
        assertEquals(ADD_ON_STATUS_ENUM.TRIAL_END, c.getAddOnStatus("MFTE", token));
        List<NameStatus> list = c.getAddOnInfoList(req, new String[] {"WCM", "INS", "MFTE", "SAP"}).getAddons();
        // The statuses follow the order of the names passed in.
        assertEquals(List.of("1", "3", "2", "0"), list.stream().map(NameStatus::getStatus).toList());
        // An unknown add-on gives 500, and an unknown token gives 401.
        assertEquals(INTERNAL_SERVER_ERROR, status(() -> c.getAddOnStatus("NOPE", token)));
        assertEquals(UNAUTHORIZED, status(() -> c.getAddOnStatus("WCM", "no-such-token")));
    }

    @Test
    void authorizations() throws Exception {
        // Here role keys have type 2 and user keys type 1, as the check on
        // getAllUserAuthorizationEntities confirms for users.
        AuthEntityKey testers = new AuthEntityKey("Testers", 2), qa = new AuthEntityKey("QA", 2), emuser = new AuthEntityKey("emuser", 1);
        assertEquals(new AuthInfo(new AuthHeader(emuser, "EM administrator"), Map.of(CM, AuthLevelEnum.FULL_ACCESS)), c.getMyAuthorizationsInfo(req));
        assertEquals(List.of("AgentServices"), c.getInternalUseRoles(req));
        AuthInfo role = new AuthInfo(new AuthHeader(testers, "Testers"), Map.of(CM, AuthLevelEnum.NO_ACCESS));
        assertFalse(c.isAuthorizationEntityExist(req, testers));
        c.addAuthorizationEntity(req, role, NONE);
        // Adding the same role again fails with the thrift FAILURE exception.
        assertThrows(FAILURE.class, () -> c.addRole(req, role));
        // deepCopy leaves role unchanged while only the full name is replaced.
        c.updateAuthorizationEntity(req, role.deepCopy().setHeader(new AuthHeader(testers, "Release testers")), NONE);
        assertEquals("Release testers", c.getAuthorizationEntity(req, testers).getAuthInfo().getHeader().getFullName());
        // The rename moves the entity to key QA, and nothing is left under Testers.
        c.renameAuthorizationEntity("QA", req, testers, NONE);
        assertNull(c.getAuthorizationEntity(req, testers));
        assertTrue(c.isAuthorizationEntityExist(req, qa));
        // Links the LDAP group to the QA role, which makes the group appear in every lookup below.
        c.updateLdapRoleAssociation(req, "CN=qa", List.of("QA"));
        assertTrue(c.getAllLdapGroups(req).contains("CN=qa"));
        assertEquals(List.of("QA"), c.getRolesAssociatedWithLdapGroup(req, "CN=qa"));
        assertEquals("CN=qa", c.getMappedAllLOrganizationGroupEMRoles(req, qa));
        assertEquals(List.of("CN=qa"), c.getOrganizationGroupInfo(req, qa).getLdapGroups());
        assertEquals(List.of("emuser"), c.getAllUsersAssociatedWithRole(req, "EMAdmins"));
        // The simulation shows viewer without access to the login privilege.
        AuthInfo viewer = c.getAuthorizationEntitySimulation(req, new AuthEntityKey("viewer", 1)).getAuthInfo();
        assertEquals(AuthLevelEnum.NO_ACCESS, viewer.getPrivilegesAccess().get(CM));
        assertTrue(c.getAllAuthorizationEntities(req).getKeys().containsAll(List.of(qa, emuser)));
        assertTrue(c.getAllUserAuthorizationEntities(req).getKeys().stream().allMatch(k -> k.getType() == 1));
        c.deleteAuthorizationEntity(req, qa, NONE);
        assertFalse(c.isAuthorizationEntityExist(req, qa));
        assertNull(c.getOrganizationGroupInfo(req, qa));
        // Deleting a missing entity throws FAILURE rather than returning.
        assertThrows(FAILURE.class, () -> c.deleteAuthorizationEntity(req, qa, NONE));
        // An empty role list removes the group from the LDAP group listing.
        c.updateLdapRoleAssociation(req, "CN=qa", List.of());
        assertFalse(c.getAllLdapGroups(req).contains("CN=qa"));
        assertEquals(UNAUTHORIZED, status(() -> c.getAuthorizationEntitySimulation(request("no-such-token"), emuser)));
    }

    @Test
    void userPreferences() throws Exception {
        c.setUserPreferences(req, "emuser", List.of(new Attr("theme", "dark"), new Attr("lang", "en")));
        // Preferences merge by name. theme becomes light and lang is kept, and the order of first
        // setting is kept.
        c.setUserPreferences(req, "emuser", List.of(new Attr("theme", "light")));
        assertEquals(List.of(new Attr("theme", "light"), new Attr("lang", "en")), c.getUserPreferences(req, "emuser").getUserPreferences());
        // A user with no saved preferences gets an empty list, not null.
        assertEquals(List.of(), c.getUserPreferences(req, "operator").getUserPreferences());
    }

    @Test
    void cmRequest() throws Exception {
        String agents = c.cmRequest(req, "ctm1", "<REQUEST><AGENT>agent1</AGENT></REQUEST>");
        // The request names agent1, so the answer lists that agent only.
        assertTrue(agents.contains("NodeID=\"agent1\"") && !agents.contains("agent2"), agents);
        // An unavailable agent or server is reported as the answer text, not as an exception.
        assertEquals("Agent agent2 is not available", c.cmRequest(req, "ctm1", "<REQUEST><AGENT>agent2</AGENT></REQUEST>"));
        assertEquals("CTM server zos1 is not available", c.cmRequest(req, "zos1", "<REQUEST/>"));
    }

    @Test
    void archive() throws Exception {
        String orderId = order("F13", "0010"), request = "<ACTION>GET_JOBS</ACTION><FOLDER>F13</FOLDER>";
        // Takes the token and the user name rather than a request.
        String jobs = c.archiveInvoke(token, "emuser", request);
        assertTrue(jobs.contains("OrderId=\"" + orderId + "\" StateDigits=\"0010\""), jobs);
        ArchiveComm comm = c.getArchiveCommInstance(req);
        // The ArchiveComm from the request gives the same answer as archiveInvoke.
        assertEquals(jobs, comm.invoke(request));
        assertEquals(new ArchiveStatus(1, "request GET_JOBS answered with 1 job(s)"), comm.getStatus());
        // The status read by token matches the one kept by the ArchiveComm.
        assertEquals(comm.getStatus(), c.getArchiveStatus(token));
        // An unknown user is reported inside the answer, not thrown.
        assertTrue(c.archiveInvoke(token, "ghost", request).contains("User ghost is not defined"));
        assertTrue(c.archiveInvokeCMS(req, cms("GET_EM_VERSION", "")).contains("<EMVersion>"));
        assertEquals(UNAUTHORIZED, status(() -> c.getArchiveStatus("no-such-token")));

        // a callback whose payload is a view into the larger buffer it was read from
        TMemoryBuffer call = new TMemoryBuffer(64);
        // Writes a multiplexed call to IDL_ArchiveCallback under the service name ArchiveCallback.
        new ArchiveCallback.Client(new TMultiplexedProtocol(new TBinaryProtocol(call), "ArchiveCallback")).IDL_ArchiveCallback("scid-1", "<OK/>");
        CallbackMessage received = new CallbackMessage();
        // The message is serialized and then deserialized, so that received holds a payload
        // decoded by TDeserializer.
        new TDeserializer().deserialize(received, new TSerializer().serialize(new CallbackMessage().setSid("scid-1")
                .setPayload(Arrays.copyOf(call.getArray(), call.length())).setProtocol(PROTOCOL_TYPE.PROTOCOL_BINARY)));
        ArchiveCallbackImplThrift handler = new ArchiveCallbackImplThrift();
        // The service name routes the call to the handler's processor, which records the XML it
        // was given.
        registerCTXHandlersElement.callTheCallback(received, "ArchiveCallback", handler.getProcessor());
        assertEquals("<OK/>", handler.getXmlResponse());
    }

    /** A folder of one job in EM, uploaded to ctm1 and ordered there; @return the job's order id */
    private String order(String folder, String stateDigits) throws Exception {
        FolderData fd = FolderData.newBuilder().setName(folder).addJob(job(stateDigits)).build();
        MutableInt id = new MutableInt();
        List<String> msgs = new ArrayList<>();
        assertTrue(c.createFolderInEM(req, fd, id, NONE) && c.setJobsInEM(req, fd, id, NONE));
        // msgs gets the upload message first and the order message second.
        assertTrue(c.upload(req, "ctm1", "", folder, msgs, NONE) && c.orderFolder(req, "ctm1", folder, "", null, false, msgs, NONE), msgs.toString());
        // The order id is taken as the last space-separated word of the second message.
        return msgs.get(1).substring(msgs.get(1).lastIndexOf(' ') + 1);
    }

    private static JobData job(String stateDigits) {
        // Only the state digits are set, and each test reads them back to identify its job.
        return JobData.newBuilder().setStateDigits(stateDigits).build();
    }

    private static String cms(String action, String body) {
        // The ${USER_ID} placeholder is sent as written.
        return "<ECSCM><HEADER><USER_ID>${USER_ID}</USER_ID></HEADER><BODY><ACTION>" + action + "</ACTION>" + body + "</BODY></ECSCM>";
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static ApiException fails(Executable call) {
        // Returns the exception so callers can check its status and message.
        return assertThrows(ApiException.class, call);
    }

    private static HttpStatus status(Executable call) {
        return fails(call).getStatus();
    }

    private static String login(String user, String password) throws ApiException {
        // Logs in through the bean with host "localhost". A refused login throws ApiException,
        // which fails catches.
        return AppContext.getBean(ConfigThriftClient.class).ctmLogin(user, password, "localhost").getToken();
    }

    /** A new client bean working for the request's session, as RequestClientFactory sets it up. */
    private static ConfigThriftClient client(HttpServletRequest request) throws ApiException {
        ConfigThriftClient client = AppContext.getBean(ConfigThriftClient.class);
        // Binds the client to the session of the token in the request's Authorization header.
        client.setupThriftSession(request);
        return client;
    }

    /** A request carrying "Authorization: Bearer token", with attributes. */
    private static HttpServletRequest request(String token) {
        // The URL only supplies the request's URL and path.
        return StandIns.request(token, "http://localhost/");
    }
}

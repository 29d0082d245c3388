/*
 * Drives the session and configuration endpoints of a server, started once for the class by
 * StandIns.startWithEm, through real HTTP calls. The tests run in @Order sequence and share server
 * state: stored configuration carries over from one test to the next, so each test writes the
 * value it later reads back. Helpers log in, send a call with an optional token and JSON body, and
 * read the message field of an error body. One helper also reads the stored announcements item
 * straight from the EM side over Thrift, so its id and version can be checked.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.thrift.DefinitionItem;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.THttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The session and configuration endpoints of the started server, in front of the EM stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigEndpointsTest {

    /**
     * Parses response bodies. Comparisons through readTree ignore spacing and key order, unlike
     * the exact string comparisons used for recipient bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static String emUrl;
    private static EmbeddedJetty jetty;

    @BeforeAll
    static void start() throws Exception {
        jetty = StandIns.startWithEm(null);
        // Read after the server starts; storedAnnouncements opens its Thrift client against this
        // URL.
        emUrl = EmbeddedJettyBase.getProperties().getProperty("em.thrift.server.url");
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts the server down after all the ordered tests have run.
        jetty.stop();
    }

    @Test
    @Order(1)
    void loginAndLogout() throws Exception {
        String token = login();
        assertEquals(200, call("POST", "/session/logout", token, null).statusCode());
        // a logged out token is no session any more
        assertFalse(call("POST", "/session/logout", token, null).statusCode() == 200);

        HttpResponse<String> wrong = call("POST", "/session/login", null, "{\"username\":\"emuser\",\"password\":\"wrong\"}");
        // Accepts either a 401 status or an error body whose message starts with "Failed to
        // login", so the check holds whichever way the server reports a wrong password.
        assertTrue(wrong.statusCode() == 401 || message(wrong).startsWith("Failed to login"), wrong.body());
        // Without a token, both a config read and a logout are refused with 401.
        assertEquals(401, call("GET", "/config/aiCreditRecipients", null, null).statusCode());
        assertEquals(401, call("POST", "/session/logout", null, null).statusCode());
    }

    @Test
    @Order(2)
    void aiCreditRecipientsSetAndGet() throws Exception {
        String token = login();
        // Expects the exact empty-list body, so this test must run before any test that stores
        // recipients; @Order(2) keeps it there.
        assertEquals("{\"emails\":[]}", call("GET", "/config/aiCreditRecipients", token, null).body());
        String two = "{\"emails\":[\"ann@example.com\",\"bob@example.org\"]}";
        assertEquals(200, call("PUT", "/config/aiCreditRecipients", token, two).statusCode());
        // The GET body must match the PUT body exactly, so the server returns the addresses in the
        // order and form they were given.
        assertEquals(two, call("GET", "/config/aiCreditRecipients", token, null).body());
    }

    @Test
    @Order(3)
    void aiCreditRecipientsRejectsBadListsAndKeepsTheStoredOne() throws Exception {
        String token = login();
        String stored = "{\"emails\":[\"carol@example.com\"]}";
        assertEquals(200, call("PUT", "/config/aiCreditRecipients", token, stored).statusCode());
        // Three lists with one flaw each: a blank entry, a string that is not an address, and the
        // same address twice in different case. The third shows that duplicates are matched
        // without regard to case.
        for (String bad : List.of("[\"dan@example.com\",\"  \"]", "[\"not-an-address\"]", "[\"eve@example.com\",\"EVE@Example.com\"]")) {
            HttpResponse<String> response = call("PUT", "/config/aiCreditRecipients", token, "{\"emails\":" + bad + "}");
            assertEquals(400, response.statusCode(), bad);
            assertFalse(message(response).isEmpty());
        }
        // After three refused PUTs, the list stored earlier is still returned, so a 400 leaves
        // storage as it was.
        assertEquals(stored, call("GET", "/config/aiCreditRecipients", token, null).body());
    }

    @Test
    @Order(4)
    void companyAnnouncementsSaveGetUpdateAndDelete() throws Exception {
        String token = login();
        String path = "/config/companyAnnouncements";
        // 404 before any PUT, because no announcements item exists yet.
        assertEquals(404, call("GET", path, token, null).statusCode());

        String two = "[{\"title\":\"One\",\"message\":\"m1\",\"startDate\":\"2026-01-01\",\"endDate\":\"2026-01-31\"},"
                + "{\"title\":\"Two\",\"message\":\"m2\",\"startDate\":null,\"endDate\":null}]";
        assertEquals(200, call("PUT", path, token, two).statusCode());
        // The response wraps the list under companyAnnouncements. The tree comparison also shows
        // that null dates come back as explicit nulls.
        assertEquals(JSON.readTree(two), JSON.readTree(call("GET", path, token, null).body()).get("companyAnnouncements"));
        // Reads the stored item over Thrift; storedAnnouncements also asserts that there is
        // exactly one.
        Folder.DefinitionItemDetails first = storedAnnouncements(token);

        String one = "[{\"title\":\"Three\",\"message\":\"m3\",\"startDate\":null,\"endDate\":null}]";
        assertEquals(200, call("PUT", path, token, one).statusCode());
        assertEquals(JSON.readTree(one), JSON.readTree(call("GET", path, token, null).body()).get("companyAnnouncements"));
        Folder.DefinitionItemDetails second = storedAnnouncements(token);
        // A second PUT keeps the same item id, so it updates the item in place rather than adding
        // one. The stored version string must equal em.version from the seed file.
        assertEquals(first.getId(), second.getId());
        assertEquals(emVersion(), second.getVersionString());

        // Saving an empty list removes the item, so the next GET answers 404 again.
        assertEquals(200, call("PUT", path, token, "[]").statusCode());
        assertEquals(404, call("GET", path, token, null).statusCode());
    }

    @Test
    @Order(5)
    void concurrentReadsOfTwoUsersGetTheStoredValues() throws Exception {
        String admin = login();
        // A second user with its own session, to show that reads are not tied to the user who
        // stored the values.
        String operator = StandIns.login(jetty.getPort(), "operator", "operpass");
        String recipients = "{\"emails\":[\"fay@example.com\"]}";
        String announcements = "[{\"title\":\"Four\",\"message\":\"m4\",\"startDate\":null,\"endDate\":null}]";
        assertEquals(200, call("PUT", "/config/aiCreditRecipients", admin, recipients).statusCode());
        assertEquals(200, call("PUT", "/config/companyAnnouncements", admin, announcements).statusCode());
        // 16 threads for 16 requests: eight rounds each submit one recipients GET and one
        // announcements GET, alternating the two tokens, so all of them can run at once.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        try {
            List<Future<HttpResponse<String>>> answers = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                String token = i % 2 == 0 ? admin : operator;
                answers.add(pool.submit(() -> call("GET", "/config/aiCreditRecipients", token, null)));
                answers.add(pool.submit(() -> call("GET", "/config/companyAnnouncements", token, null)));
            }
            // Futures were added in pairs, so index i holds a recipients answer and index i + 1
            // the announcements answer from the same round.
            for (int i = 0; i < answers.size(); i += 2) {
                HttpResponse<String> ai = answers.get(i).get();
                HttpResponse<String> ann = answers.get(i + 1).get();
                assertEquals(200, ai.statusCode(), ai.body());
                assertEquals(recipients, ai.body());
                assertEquals(200, ann.statusCode(), ann.body());
                assertEquals(JSON.readTree(announcements), JSON.readTree(ann.body()).get("companyAnnouncements"));
            }
        } finally {
            // shutdownNow stops the pool even when an assertion fails before all the futures are
            // read.
            pool.shutdownNow();
        }
    }

    /** The one announcements item the EM stand-in holds, read over Thrift. */
    private static Folder.DefinitionItemDetails storedAnnouncements(String token) throws Exception {
        // Opens a new transport for each call. The multiplexed protocol needs the service name
        // DefinitionItem to reach that handler on the shared endpoint.
        THttpClient transport = new THttpClient(emUrl);
        DefinitionItem.Client client = new DefinitionItem.Client(
                new TMultiplexedProtocol(new TBinaryProtocol(transport), "DefinitionItem"));
        // Lists items of the announcements type, using the session token from the REST login.
        List<ByteBuffer> items = client.IDL_DefinitionItemList(token, CompanyAnnouncementsService.TYPE);
        transport.close();
        assertEquals(1, items.size());
        // duplicate() gives the parser its own position on the buffer, so the buffer in the list
        // keeps its position.
        return Folder.DefinitionItemDetails.parseFrom(items.get(0).duplicate());
    }

    private static String emVersion() throws Exception {
        Properties seed = new Properties();
        // The path is relative to the test run's working directory. The em.version in this file is
        // the version expected on the stored item.
        try (InputStream in = new FileInputStream("stubs/em/system-parameters.properties")) {
            seed.load(in);
        }
        return seed.getProperty("em.version");
    }

    private static String login() throws Exception {
        HttpResponse<String> response = call("POST", "/session/login", null, "{\"username\":\"emuser\",\"password\":\"empass\"}");
        assertEquals(200, response.statusCode(), response.body());
        JsonNode result = JSON.readTree(response.body());
        assertEquals("emuser", result.get("username").asText());
        assertFalse(result.get("token").asText().isEmpty());
        // Returns the token only after checking that the response names the user and that the
        // token is not empty.
        return result.get("token").asText();
    }

    private static String message(HttpResponse<String> response) throws Exception {
        // path() gives a missing node instead of null, so a body without a message yields an empty
        // string rather than an exception.
        return JSON.readTree(response.body()).path("message").asText();
    }

    private static HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        return StandIns.call(jetty.getPort(), method, path, token, body);
    }
}

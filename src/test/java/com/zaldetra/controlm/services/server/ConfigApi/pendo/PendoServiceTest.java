/*
 * Tests GET /config/analytics/pendo end to end. Setup writes a secrets file with one complete and
 * one incomplete secret, then starts AwsStandIn on a free port with that file and a path for its
 * public key. It reads that RSA key back, points the AWS SDK at the local port, starts the server,
 * and attaches an appender that collects ERROR log messages. Each test picks the secret id and
 * region through settings, then checks the returned fields and signed JWT, or a 500 answer and its
 * logged detail. Teardown stops the server, detaches the appender and clears every property the
 * class set.
 */
package com.zaldetra.controlm.services.server.ConfigApi.pendo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.aws.AwsStandIn;

/**
 * GET /config/analytics/pendo on the started server, with the EM stand-in and the AWS stand-in (Secrets
 * Manager, KMS) started in this process. The settings are given as system properties: Utils and the AWS SDK
 * read those when the environment lacks them.
 */
class PendoServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The secret-id property name is taken from PendoService, so the test reads the same name as
     * the service.
     */
    private static final String SECRET_ID = PendoService.PENDO_CONFIG_SECRET_ID_ENV, REGION = "EXT_AWS_REGION";
    /**
     * All eight properties that start or settings may set; stop clears them together.
     */
    private static final List<String> PROPERTIES = List.of(SECRET_ID, REGION, "aws.endpointUrl", "aws.accessKeyId",
            "aws.secretAccessKey", "AWS_STANDIN_PORT", "AWS_STANDIN_SECRETS", "AWS_STANDIN_PUBLIC_KEY");
    /** the lines the exception log writes */
    private static final List<String> LOGGED = new ArrayList<>();
    /**
     * Kept so that stop can remove it by name.
     */
    private static AbstractAppender appender;
    private static PublicKey publicKey;
    private static EmbeddedJetty jetty;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("pendo");
        Path secrets = dir.resolve("secrets.json");
        // The complete secret has the app id, a KMS alias ARN and both hosts. The incomplete one
        // has proxy_data but neither proxy_content nor content_host, which later drives the
        // "incomplete" error.
        Map<String, String> good = Map.of("pendo_app_id", "app-1", "kms_alias_arn", "arn:aws:kms:eu-west-1:111122223333:alias/pendo",
                "data_host", "data.pendo.localhost", "content_host", "content.pendo.localhost");
        Map<String, String> incomplete = Map.of("pendo_app_id", "app-1", "kms_alias_arn", "alias/pendo", "proxy_data", "data.pendo.localhost");
        // Both secrets go into one JSON object keyed by secret id, so the id chosen in settings
        // decides which one is read.
        Files.writeString(secrets, JSON.writeValueAsString(Map.of("pendo", good, "pendo-incomplete", incomplete)));
        int awsPort = StandIns.freePort();
        System.setProperty("AWS_STANDIN_PORT", String.valueOf(awsPort));
        System.setProperty("AWS_STANDIN_SECRETS", secrets.toString());
        System.setProperty("AWS_STANDIN_PUBLIC_KEY", dir.resolve("public.pem").toString());
        // Runs after the AWS_STANDIN_* properties are set, which give it the port, the secrets
        // file and where to write public.pem. The next line reads that file, so it must exist once
        // main returns.
        AwsStandIn.main(new String[0]);
        // Removes the PEM header and footer lines and all whitespace, leaving the Base64 body of
        // the X.509 key.
        String pem = Files.readString(dir.resolve("public.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        // Sends SDK calls to the local port, with fixed credentials.
        System.setProperty("aws.endpointUrl", "http://localhost:" + awsPort);
        System.setProperty("aws.accessKeyId", "standin");
        System.setProperty("aws.secretAccessKey", "standin");

        jetty = StandIns.startWithEm(null);

        // An appender with no filter or layout. The lock on LOGGED is needed because server
        // threads add lines while the test thread reads and clears the list.
        appender = new AbstractAppender("PendoServiceTest", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                synchronized (LOGGED) {
                    LOGGED.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        appender.start();
        LoggerContext logging = (LoggerContext) LogManager.getContext(false);
        // Attached to the root logger at ERROR, so only error-level events are collected;
        // updateLoggers applies the change.
        logging.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
        logging.updateLoggers();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        LoggerContext logging = (LoggerContext) LogManager.getContext(false);
        logging.getConfiguration().getRootLogger().removeAppender(appender.getName());
        logging.updateLoggers();
        // Clears every property so that later test classes in the same JVM do not see them.
        PROPERTIES.forEach(System::clearProperty);
    }

    /** Sets the secret id and the region; null unsets one. */
    private static void settings(String secretId, String region) {
        // Pairs each property name with its value. A null value removes the property, so the
        // service finds that setting missing.
        for (String[] setting : new String[][] {{SECRET_ID, secretId}, {REGION, region}}) {
            if (setting[1] == null) {
                System.clearProperty(setting[0]);
            } else {
                System.setProperty(setting[0], setting[1]);
            }
        }
    }

    private static String login(String user, String password) throws Exception {
        return StandIns.login(jetty.getPort(), user, password);
    }

    private static HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        return StandIns.call(jetty.getPort(), method, path, token, body);
    }

    private static JsonNode pendo(String token) throws Exception {
        HttpResponse<String> response = call("GET", "/config/analytics/pendo", token, null);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static JsonNode decode(String part) throws Exception {
        // JWT parts are base64url without padding, which the URL decoder accepts.
        return JSON.readTree(Base64.getUrlDecoder().decode(part));
    }

    private static String sha256Hex(String text) throws Exception {
        // Lower-case hex of SHA-256 over the UTF-8 bytes, the form the visitor id is expected in.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signedConfigurationOfTheLoggedInUser() throws Exception {
        settings("pendo", "us-east-1");
        JsonNode config = pendo(login("ann.lee@example.com", "annpass"));
        assertEquals("app-1", config.get("appId").asText());
        assertEquals("data.pendo.localhost", config.get("dataHost").asText());
        assertEquals("content.pendo.localhost", config.get("contentHost").asText());

        // split takes a regular expression, so the dot is escaped. The three parts are the header,
        // payload and signature.
        String[] jwt = config.get("jwt").asText().split("\\.");
        assertEquals(3, jwt.length);
        JsonNode header = decode(jwt[0]), payload = decode(jwt[1]);
        assertEquals("RS256", header.get("alg").asText());
        assertFalse(config.get("signingKeyName").asText().isEmpty());
        // The key name returned to the client must equal the kid in the JWT header.
        assertEquals(config.get("signingKeyName").asText(), header.get("kid").asText());
        // the EM user name is an e-mail address: its local part is hashed, its domain kept and made the account
        assertEquals(sha256Hex("ann.lee") + "@example.com", payload.at("/visitor/id").asText());
        assertEquals("example.com", payload.at("/account/id").asText());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // The signature covers the ASCII bytes of header.payload exactly as sent. It verifies
        // against the key AwsStandIn wrote, which shows the token was signed with that key.
        verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jwt[2])));

        // a user name without a domain is the account "Internal"
        payload = decode(pendo(login("emuser", "empass")).get("jwt").asText().split("\\.")[1]);
        assertEquals(sha256Hex("emuser"), payload.at("/visitor/id").asText());
        assertEquals("Internal", payload.at("/account/id").asText());
    }

    @Test
    void missingSecretAndConfigurationErrors() throws Exception {
        String token = login("emuser", "empass");
        settings("no-such-secret", "us-east-1");
        // A secret id that does not exist still answers 200, with each field null or absent.
        JsonNode empty = pendo(token);
        for (String field : List.of("jwt", "signingKeyName", "appId", "dataHost", "contentHost")) {
            assertTrue(empty.path(field).isNull() || empty.path(field).isMissingNode(), empty.toString());
        }

        // each error answers 500 with a generic message; the detailed one goes to the log
        String[][] errors = {
            {null, "us-east-1", "Pendo config secret ID configuration is missing", "Set EXT_PENDO_CONFIG_SECRET_ID environment variable"},
            {"pendo", null, "AWS region configuration is missing", "EXT_AWS_REGION environment variable is not set"},
            {"pendo-incomplete", "us-east-1", "Pendo configuration is incomplete",
                "Pendo config secret at pendo-incomplete is missing required fields: proxy_content (or content_host)"},
        };
        // Each row holds a secret id, a region (null unsets it), the expected client message and
        // the expected log fragment.
        for (String[] error : errors) {
            settings(error[0], error[1]);
            synchronized (LOGGED) {
                // Cleared before each call, so the match below sees only this request's log lines.
                LOGGED.clear();
            }
            HttpResponse<String> response = call("GET", "/config/analytics/pendo", token, null);
            assertEquals(500, response.statusCode(), response.body());
            assertEquals(error[2], JSON.readTree(response.body()).get("message").asText());
            synchronized (LOGGED) {
                // Reads the list while holding the lock; on failure, the assertion message prints
                // the collected lines.
                assertTrue(LOGGED.stream().anyMatch(line -> line.contains("PENDO_CONFIG_ERROR") && line.contains(error[3])), LOGGED.toString());
            }
        }
    }
}

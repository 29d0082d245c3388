/*
 * Starts one server for the class with a temporary static files directory holding a small archive,
 * a tokens file for user alice, the original-address header set, and MCP switched on. Tests then
 * call it over HTTP: redirects to Swagger UI and its webjar files, the YAML documents per run
 * kind, the license page and the tenant endpoint. They also cover the probe and the stop guard,
 * the audited archive download and its log, and the MCP token gate. A test that changes static
 * RunEnvironment fields restores them in its finally block, and the properties snapshot taken at
 * start is put back after all tests.
 */
package com.zaldetra.controlm.services.server.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.saas.EnvironmentVars;
import com.zaldetra.saas.RunEnvironment;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of SpecialHandlers, CtmCliDownloadLogFilter and the MCP filters, through the started server. */
class SpecialHandlersTest {

    /**
     * One client shared by every request of the class.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Written into the tokens file with user alice and token name cli token, which is what the
     * audited download line must show.
     */
    private static final String TOKEN = "tok-special-handlers";

    /**
     * A copy of the shared properties taken before this class changes them, restored in stop.
     */
    private static Properties saved;
    private static Path dir;
    private static EmbeddedJetty jetty;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("special-handlers");
        // A four-byte file that the server hands out at /ctm-cli.tgz from the static files
        // directory set below.
        Files.write(dir.resolve("ctm-cli.tgz"), new byte[] {31, (byte) 139, 8, 0});
        Files.writeString(dir.resolve("tokens"), TOKEN + " alice cli token\n");
        // Points the server at this tokens file before it starts.
        System.setProperty("saas.tokens.file", dir.resolve("tokens").toString());
        Properties properties = EmbeddedJettyBase.getProperties();
        // Cloned before any setProperty so stop can put back the exact starting set.
        saved = (Properties) properties.clone();
        properties.setProperty(EmbeddedJetty.STATIC_FILES_DIR_PROPERTY, dir.toString());
        properties.setProperty(CtmCliDownloadLogFilter.ORIGINAL_IP_HEADER_PROPERTY, "X-Original-Forwarded-For");
        properties.setProperty(SystemParameter.EnableMcpServer.getPropName(), "true");
        System.setProperty("server.port", "0");
        // server.port stays 0 for the whole class, so the MCP-disabled server started later also
        // takes its own free port.
        jetty = EmbeddedJetty.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        System.clearProperty("server.port");
        System.clearProperty("saas.tokens.file");
        Properties properties = EmbeddedJettyBase.getProperties();
        // clear followed by putAll removes the keys this class added as well as restoring the ones
        // it changed.
        properties.clear();
        properties.putAll(saved);
    }

    private static HttpResponse<String> get(EmbeddedJettyBase server, String path, String... headers) throws Exception {
        // The server is a parameter so the same helper can reach the second, MCP-disabled server.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        // Headers are given as name, value pairs; the call is skipped when none are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path, String... headers) throws Exception {
        return get(jetty, path, headers);
    }

    private static String resource(String name) throws Exception {
        // The expected bodies are read from the packaged files under /static on the classpath and
        // compared as UTF-8 text with what the server sends.
        try (InputStream in = SpecialHandlersTest.class.getResourceAsStream("/static/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void rootAndApiPathsLeadToSwaggerUiWhichLoadsTheWebjar() throws Exception {
        // Each of the three entry paths must redirect with 302 to the absolute swagger-ui.html URL
        // on the same port.
        for (String path : List.of("/", "/api", "/api-docs")) {
            HttpResponse<String> response = get(path);
            assertEquals(302, response.statusCode(), path);
            assertEquals("http://localhost:" + jetty.getPort() + "/swagger-ui.html",
                    response.headers().firstValue("Location").orElse(null), path);
        }
        HttpResponse<String> page = get("/swagger-ui.html");
        assertEquals(200, page.statusCode());
        // The page must point Swagger UI at yaml/v3, the OAS3 document served below.
        assertTrue(page.body().contains("url: \"yaml/v3\""));
        // Every src or href starting with webjars/ is fetched to prove the page's files resolve;
        // exactly three such references are expected, so an added or lost one changes the count.
        Matcher files = Pattern.compile("(?:src|href)=\"(webjars/[^\"]+)\"").matcher(page.body());
        int count = 0;
        while (files.find()) {
            assertEquals(200, get("/" + files.group(1)).statusCode(), files.group(1));
            count++;
        }
        assertEquals(3, count);
    }

    @Test
    void yamlServesTheDocumentsOfTheRunningKind() throws Exception {
        // The server reads both fields per request, as the loop shows, so they are saved here and
        // restored in finally.
        RunEnvironment.DeliveryMode mode = RunEnvironment.deliveryMode;
        boolean workbench = RunEnvironment.isWorkbench;
        try {
            // Three kinds map onto two fields: saas sets SaaS mode, onprem and workbench set
            // OnPrem, and only workbench sets isWorkbench. /yaml must return the OAS2 file of that
            // kind and /yaml/v3 the OAS3 file.
            for (String kind : List.of("onprem", "saas", "workbench")) {
                RunEnvironment.deliveryMode = kind.equals("saas") ? RunEnvironment.DeliveryMode.SaaS : RunEnvironment.DeliveryMode.OnPrem;
                RunEnvironment.isWorkbench = kind.equals("workbench");
                assertEquals(resource("controlm-services-" + kind + "-doc-oas2.yaml"), get("/yaml").body(), kind);
                assertEquals(resource("controlm-services-" + kind + "-doc-oas3.yaml"), get("/yaml/v3").body(), kind);
            }
        } finally {
            RunEnvironment.deliveryMode = mode;
            RunEnvironment.isWorkbench = workbench;
        }
    }

    @Test
    void licenseShowsThePage() throws Exception {
        HttpResponse<String> response = get("/license");
        assertEquals(200, response.statusCode());
        // Only the start of Content-Type is checked, so a charset parameter may follow.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertEquals(resource("license.html"), response.body());
    }

    @Test
    void endpointAnswersTheTenantUrlInSaasOrMockOnly() throws Exception {
        RunEnvironment.DeliveryMode mode = RunEnvironment.deliveryMode;
        try {
            RunEnvironment.deliveryMode = RunEnvironment.DeliveryMode.OnPrem;
            // On premises the endpoint answers an empty body; in SaaS and Mock it answers the
            // TENANT_URL environment value, or an empty body when that is null.
            assertEquals("", get("/endpoint").body());
            for (RunEnvironment.DeliveryMode saas : List.of(RunEnvironment.DeliveryMode.SaaS, RunEnvironment.DeliveryMode.Mock)) {
                RunEnvironment.deliveryMode = saas;
                assertEquals(Objects.toString(EnvironmentVars.TENANT_URL.value, ""), get("/endpoint").body());
            }
        } finally {
            RunEnvironment.deliveryMode = mode;
        }
    }

    @Test
    void serverProbeAndStopGuard() throws Exception {
        assertEquals("server up", get("/serverProbe").body());
        // A request through a proxy from elsewhere, or through a chain of proxies, may not stop it.
        for (String source : List.of("remote.example", "127.0.0.1, remote.example", "localhost")) {
            // Every X-Forwarded-For value, even localhost alone, gets 403, and the probe
            // afterwards shows the server still running.
            assertEquals(403, get("/stop", "X-Forwarded-For", source).statusCode(), source);
        }
        assertEquals("server up", get("/serverProbe").body());

        // A loopback request stops the program: run in a JVM of its own, which then exits.
        int port = StandIns.freePort();
        // The child runs the EmbeddedJetty main class with this JVM's java binary and classpath on
        // a free port; its output is discarded because nothing reads it.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.port=" + port, EmbeddedJetty.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            URI probe = URI.create("http://localhost:" + port + "/serverProbe");
            // Polls the probe until it answers 200, giving up after 90 seconds or as soon as the
            // child dies; a failed connection means it is not listening yet, so the loop waits 200
            // ms and tries again.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            boolean up = false;
            while (!up && System.nanoTime() < deadline && child.isAlive()) {
                try {
                    up = HTTP.send(HttpRequest.newBuilder(probe).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
            assertTrue(up, "the child server did not start");
            try {
                // Sent without X-Forwarded-For, so it counts as a loopback request.
                HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/stop")).build(),
                        HttpResponse.BodyHandlers.ofString());
            } catch (java.io.IOException closed) {
                // the JVM exits without answering
            }
            // The child must end within 60 seconds with exit code 0.
            assertTrue(child.waitFor(60, TimeUnit.SECONDS), "the child server did not stop");
            assertEquals(0, child.exitValue());
        } finally {
            // Kills the child if it is still running, for instance after a failed assertion, so no
            // process outlives the test.
            child.destroyForcibly();
        }
    }

    @Test
    void ctmCliDownloadIsAuditedAndTheLogIsServed() throws Exception {
        // Without credentials the log download is refused with 401 before anything else is
        // checked.
        assertEquals(401, get("/ctm-cli-download").statusCode());
        String emHome = System.getenv("EM_HOME");
        // Without EM_HOME set, an authenticated request gets 500 and the test ends there; the rest
        // needs EM_HOME.
        if (emHome == null || emHome.isBlank()) {
            assertEquals(500, get("/ctm-cli-download", "Authorization", "Bearer any").statusCode());
            return;
        }
        // The log path is derived from EM_HOME. If the file is missing, the download first answers
        // 404, and the archive request below is then expected to create it for the later 200.
        Path log = SpecialHandlers.ctmCliDownloadLogFile(emHome);
        if (!Files.exists(log)) {
            assertEquals(404, get("/ctm-cli-download", "Authorization", "Bearer any").statusCode());
        }
        // A unique User-Agent marks this run's line, so exactly one line of a possibly shared log
        // matches.
        String agent = "special-handlers-test-" + System.nanoTime();
        // The token goes in x-api-key and the original address in the header configured at start.
        HttpResponse<String> archive = get("/ctm-cli.tgz", "x-api-key", TOKEN, "User-Agent", agent,
                "X-Original-Forwarded-For", "origin.example");
        assertEquals(200, archive.statusCode());
        HttpResponse<String> download = get("/ctm-cli-download", "Authorization", "Bearer any");
        assertEquals(200, download.statusCode());
        assertEquals("attachment; filename=\"ctm-cli-download.log\"",
                download.headers().firstValue("Content-Disposition").orElse(null));
        List<String> lines = download.body().lines().filter(line -> line.contains(agent)).toList();
        assertEquals(1, lines.size());
        // The line must end with the user and token name from the tokens file, the configured
        // header's value as originalIp, and this run's agent.
        assertTrue(lines.get(0).endsWith("user=\"alice\" tokenName=\"cli token\" originalIp=\"origin.example\" userAgent=\"" + agent + "\""),
                lines.get(0));
    }

    @Test
    void mcpPathsNeedTheSwitchAndAnAcceptedToken() throws Exception {
        // A request without a token and one with an unknown x-api-key both get 401.
        assertEquals(401, get("/mcp/sse").statusCode());
        assertEquals(401, get("/mcp/sse", "x-api-key", "unknown").statusCode());
        // Let through: nothing of an MCP server answers there, unbuffered.
        HttpResponse<String> passed = get("/mcp/sse", "Authorization", "Bearer " + TOKEN);
        // The Bearer form of the same token is accepted too; the 404 comes from behind the filter,
        // and X-Accel-Buffering is expected to be no.
        assertEquals(404, passed.statusCode());
        assertEquals("no", passed.headers().firstValue("X-Accel-Buffering").orElse(null));

        Properties properties = EmbeddedJettyBase.getProperties();
        // A second server started with the switch off answers 403 to the token the first server
        // lets through; the property is set back to true in finally before stop restores the
        // snapshot.
        properties.setProperty(SystemParameter.EnableMcpServer.getPropName(), "false");
        EmbeddedJetty disabled = EmbeddedJetty.startServer();
        try {
            assertEquals(403, get(disabled, "/mcp/sse", "x-api-key", TOKEN).statusCode());
        } finally {
            disabled.stop();
            properties.setProperty(SystemParameter.EnableMcpServer.getPropName(), "true");
        }
    }
}

/*
 * Starts the real server on a free port and checks that GET /serverProbe answers 200 with the body
 * server up. The server is stopped and server.port cleared even when an assertion fails.
 */
package com.zaldetra.controlm.services.server.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class EmbeddedJettyTest {

    @Test
    void serverProbeAnswersServerUp() throws Exception {
        // Port 0 makes the server take a free port.
        System.setProperty("server.port", "0");
        // startServer reads server.port from the system properties; getPort then gives the port
        // actually chosen.
        EmbeddedJetty jetty = EmbeddedJetty.startServer();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + jetty.getPort() + "/serverProbe")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals("server up", response.body());
        } finally {
            jetty.stop();
            System.clearProperty("server.port");
        }
    }
}

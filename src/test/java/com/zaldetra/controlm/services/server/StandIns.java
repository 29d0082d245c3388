package com.zaldetra.controlm.services.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.em.EmStandIn;

/** The tests' way to start the EM stand-in with the program in front of it, and to call them. */
public final class StandIns {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private StandIns() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts an EM stand-in seeded from the folder (stubs/em when null), and the program in front of it on a free port. */
    public static EmbeddedJetty startWithEm(Path seed) throws Exception {
        int port = freePort();
        if (seed != null) {
            System.setProperty("em.seed", seed.toString());
        }
        try {
            EmStandIn.main(new String[] {String.valueOf(port)});
        } finally {
            System.clearProperty("em.seed");
        }
        EmbeddedJettyBase.getProperties().setProperty("em.thrift.server.url", "http://localhost:" + port + "/thrift");
        System.setProperty("server.port", "0");
        try {
            return EmbeddedJetty.startServer();
        } finally {
            System.clearProperty("server.port");
        }
    }

    /** A request of the URL from this host, carrying the token (none when null) as its bearer token. */
    public static HttpServletRequest request(String token, String url) {
        Map<Object, Object> attributes = new ConcurrentHashMap<>();
        String path = URI.create(url).getPath();
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
            case "getHeader" -> "Authorization".equalsIgnoreCase((String) a[0]) && token != null ? "Bearer " + token : null;
            case "getAttribute" -> attributes.get(a[0]);
            case "setAttribute" -> attributes.put(a[0], a[1]);
            case "removeAttribute" -> attributes.remove(a[0]);
            case "getRequestURL" -> new StringBuffer(url);
            case "getRequestURI", "getPathInfo" -> path;
            case "getRemoteHost" -> "localhost";
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            default -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        });
    }

    /** Calls the program on the port with a JSON body (none when null) and the token (none when null). */
    public static HttpResponse<String> call(int port, String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Logs the user in through POST /session/login of the program on the port, and returns the token. */
    public static String login(int port, String user, String password) throws Exception {
        HttpResponse<String> response = call(port, "POST", "/session/login", null,
                JSON.writeValueAsString(Map.of("username", user, "password", password)));
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body()).get("token").asText();
    }
}

/*
 * Tests metrics sampling in two ways. First, the server is started with metrics sent to a local
 * UDP socket in place of a DogStatsD agent. Seven probe requests are made, and packets are read
 * until the total-requests counter sums to seven and every listed gauge has appeared. Second, the
 * private error throttle is driven by reflection to show its per-thread count and its reset. The
 * metric settings go into the shared properties before startServer and are removed afterwards.
 */
package com.zaldetra.controlm.services.server.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class MetricsSamplingThreadsTest {

    /**
     * Also the expected sum of all TOTAL_REQUESTS values received, since the loop adds the value
     * of every line of that counter.
     */
    private static final int REQUESTS = 7;

    @Test
    void samplesReachTheDogStatsDAgent() throws Exception {
        Properties properties = EmbeddedJettyBase.getProperties();
        // Port 0 binds a free loopback port. The 1 s timeout lets the loop recheck its deadline
        // while no packet arrives.
        try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            agent.setSoTimeout(1000);
            properties.setProperty("dogstatsd.port", String.valueOf(agent.getLocalPort()));
            properties.setProperty("aapi.metrics.enabled", "true");
            // Sampling cycles of 1 make samples arrive often enough to be seen within the 15 s
            // wait.
            properties.setProperty("aapi.metrics.sampling.cycle", "1");
            properties.setProperty("aapi.metrics.sampling.cycle.is.alive", "1");
            // Port 0 lets the server pick a free port. The property is cleared in the finally
            // block.
            System.setProperty("server.port", "0");
            EmbeddedJetty jetty = EmbeddedJetty.startServer();
            try {
                for (int i = 0; i < REQUESTS; i++) {
                    assertEquals(200, StandIns.call(jetty.getPort(), "GET", "/serverProbe", null, null).statusCode());
                }
                List<Metric> gauges = List.of(Metric.IS_ALIVE, Metric.PARALLEL_REQUESTS, Metric.REQ_WAITING_IN_QUEUE,
                        Metric.SERVER_THREADS_VS_PARALLEL_REQ, Metric.LOGGERS_IN_DEBUG, Metric.CHECK_LOGGERS_IN_DEBUG);
                Map<String, String> types = new HashMap<>();
                int totalRequests = 0;
                long deadline = System.currentTimeMillis() + 15_000;
                // Reading stops only once both the full request count and every gauge have been
                // seen, or when the deadline passes. In that case the assertions below report what
                // was missing.
                while (System.currentTimeMillis() < deadline
                        && (totalRequests < REQUESTS || !gauges.stream().allMatch(gauge -> types.containsKey(gauge.name)))) {
                    // 65535 bytes holds the largest UDP payload, so no datagram is cut short.
                    DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                    try {
                        agent.receive(packet);
                    } catch (SocketTimeoutException e) {
                        // A quiet second is not a failure, and the loop condition is checked
                        // again.
                        continue;
                    }
                    // DogStatsD lines: name:value|type|#tags
                    for (String line : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")) {
                        // For "x:3|c|#t", parts[0] is "x:3", whose name is x and value 3, and
                        // parts[1] is the type c.
                        String[] parts = line.split("\\|");
                        String[] nameValue = parts[0].split(":");
                        types.put(nameValue[0], parts[1]);
                        if (nameValue[0].equals(Metric.TOTAL_REQUESTS.name)) {
                            // Counter values from separate packets are added, so seven requests
                            // sent over several cycles still sum to seven.
                            totalRequests += Integer.parseInt(nameValue[1]);
                        }
                        if (nameValue[0].equals(Metric.IS_ALIVE.name)) {
                            assertEquals("1", nameValue[1]);
                        }
                    }
                }
                // The sum is checked for exactness, so a request counted twice also fails.
                assertEquals(REQUESTS, totalRequests);
                // "c" is the DogStatsD counter type and "g" the gauge type.
                assertEquals("c", types.get(Metric.TOTAL_REQUESTS.name));
                for (Metric gauge : gauges) {
                    assertEquals("g", types.get(gauge.name), gauge.name);
                }
            } finally {
                jetty.stop();
                System.clearProperty("server.port");
                // Removed so later tests using the same properties start with metrics off.
                for (String name : List.of("dogstatsd.port", "aapi.metrics.enabled", "aapi.metrics.sampling.cycle", "aapi.metrics.sampling.cycle.is.alive")) {
                    properties.remove(name);
                }
            }
        }
    }

    @Test
    void errorsInARowAreLoggedUpToTheLimitPerThread() throws Exception {
        MetricsSamplingThreads sampling = new MetricsSamplingThreads();
        Method printErrorsIfNeeded = MetricsSamplingThreads.class.getDeclaredMethod("printErrorsIfNeeded", Exception.class);
        Method zeroedErrors = MetricsSamplingThreads.class.getDeclaredMethod("zeroedErrors");
        printErrorsIfNeeded.setAccessible(true);
        zeroedErrors.setAccessible(true);
        Exception error = new IllegalStateException("agent down");

        // Calls 1 through 99 return true, and the 100th and 101st return false. So 99 errors in a
        // row on one thread are logged, and the rest are not.
        for (int i = 1; i < 100; i++) {
            assertTrue((Boolean) printErrorsIfNeeded.invoke(sampling, error), "error " + i);
        }
        assertFalse((Boolean) printErrorsIfNeeded.invoke(sampling, error));
        assertFalse((Boolean) printErrorsIfNeeded.invoke(sampling, error));
        // another thread keeps its own count
        assertTrue(CompletableFuture.supplyAsync(() -> {
            try {
                return (Boolean) printErrorsIfNeeded.invoke(sampling, error);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).get());
        // a good sample starts the count again
        zeroedErrors.invoke(sampling);
        assertTrue((Boolean) printErrorsIfNeeded.invoke(sampling, error));
    }
}

/*
 * Sends server metrics to a DogStatsD agent through one StatsD client that every caller shares.
 * client() builds it on first use under the object's lock, taking host and port from the embedded
 * server's properties. close() runs at bean shutdown and drops the client, so a later send builds
 * a new one. Every send first strips blank tags.
 */
package com.zaldetra.controlm.services.server.metrics;

import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.ctmem.thrift.METRIC_TYPE;
import com.timgroup.statsd.NonBlockingStatsDClientBuilder;
import com.timgroup.statsd.StatsDClient;

import jakarta.annotation.PreDestroy;

import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends metrics to a DogStatsD agent over UDP. The agent address comes from the properties
 * dogstatsd.host and dogstatsd.port; the client is made on first use.
 */
@Service
public class DogStatsDService {

    private static final Logger logger = LoggerFactory.getLogger(DogStatsDService.class);

    private StatsDClient client;

    /**
     * Synchronized so that concurrent first sends build only one client; close() holds the same
     * lock, so it cannot drop a client that is being built.
     */
    private synchronized StatsDClient client() {
        if (client == null) {
            Properties properties = EmbeddedJettyBase.getProperties();
            // With no properties loaded, or with dogstatsd.host unset, the agent is taken to be on
            // localhost.
            String host = properties == null ? "localhost" : properties.getProperty("dogstatsd.host", "localhost");
            int port = EmbeddedJettyBase.getIntProperty("dogstatsd.port", 8125);
            logger.info("sending metrics to DogStatsD agent at {}:{}", host, port);
            client = new NonBlockingStatsDClientBuilder().hostname(host).port(port).build();
        }
        return client;
    }

    /** Reports that the server is alive, as a gauge of 1. */
    public void sendIsAlive(String metricName, String... tags) {
        client().gauge(metricName, 1L, tags(tags));
    }

    public void sendLongMetric(METRIC_TYPE type, String metricName, long value, String... tags) {
        String[] metricTags = tags(tags);
        // Any metric type other than these three is refused with IllegalArgumentException before
        // anything is sent.
        switch (type) {
            case GAUGE:
                client().gauge(metricName, value, metricTags);
                break;
            case COUNT:
                client().count(metricName, value, metricTags);
                break;
            case DISTRIBUTION:
                client().distribution(metricName, value, metricTags);
                break;
            default:
                throw new IllegalArgumentException("unsupported metric type " + type);
        }
    }

    /** Blank tags, which callers pass when they have none, are left out. */
    private static String[] tags(String... tags) {
        // For example, the tags ("env:prod", "", null) become ["env:prod"], and a null array gives
        // no tags.
        return tags == null ? new String[0] : Stream.of(tags).filter(t -> t != null && !t.isBlank()).toArray(String[]::new);
    }

    @PreDestroy
    public synchronized void close() {
        if (client != null) {
            client.close();
            // Clearing the field lets client() build a fresh client if a metric is sent after
            // close.
            client = null;
        }
    }
}

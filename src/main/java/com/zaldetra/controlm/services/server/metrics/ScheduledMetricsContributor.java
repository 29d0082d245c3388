package com.zaldetra.controlm.services.server.metrics;

/**
 * Base interface for services that contribute with some specific metrics,
 * sampled periodically.
 */
public interface ScheduledMetricsContributor {
    void sample();
}

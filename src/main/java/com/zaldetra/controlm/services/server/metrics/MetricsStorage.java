package com.zaldetra.controlm.services.server.metrics;

import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Counts the requests the server handles. EmbeddedJetty puts this bean, by its name, in front of
 * every request, and MetricsSamplingThreads reads the counters on each sampling cycle.
 */
@Component(MetricsStorage.BEAN_NAME)
public class MetricsStorage implements Filter {

    public static final String BEAN_NAME = "metricsStorage";
    /** Property that turns metrics sampling on; off when unset. */
    static final String MEASURE_METRICS_PROPERTY = "aapi.metrics.enabled";

    private final AtomicInteger runningReqInParallel = new AtomicInteger();
    private final AtomicInteger totalReqFromLastCall = new AtomicInteger();

    public boolean isMeasureMetrics() {
        return EmbeddedJettyBase.getProperties() != null
                && Boolean.parseBoolean(EmbeddedJettyBase.getProperties().getProperty(MEASURE_METRICS_PROPERTY, "false").trim());
    }

    public int getRunningReqInParallel() {
        return runningReqInParallel.get();
    }

    /** Returns the requests started since the previous call and starts counting again from zero. */
    public int getAndClearTotalReqFromLastCall() {
        return totalReqFromLastCall.getAndSet(0);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        totalReqFromLastCall.incrementAndGet();
        runningReqInParallel.incrementAndGet();
        try {
            chain.doFilter(request, response);
        } finally {
            runningReqInParallel.decrementAndGet();
        }
    }
}

package com.zaldetra.controlm.services.server.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Keeps one time window per key, so callers can tell when a cached value is old enough to be
 * read again.
 */
@Service
public class PassTimeService {

    private final Map<String, Long> lastPass = new ConcurrentHashMap<>();

    /**
     * Returns true when the key was never checked, or when the given time has passed since it last
     * returned true for the key. A true answer starts a new window for the key.
     */
    public boolean isPass(long duration, TimeUnit unit, String key) {
        long now = System.nanoTime();
        long window = unit.toNanos(duration);
        boolean[] passed = {false};
        lastPass.compute(key, (k, last) -> {
            if (last == null || now - last >= window) {
                passed[0] = true;
                return now;
            }
            return last;
        });
        return passed[0];
    }
}

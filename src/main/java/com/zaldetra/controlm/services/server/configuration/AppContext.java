package com.zaldetra.controlm.services.server.configuration;

import org.springframework.context.ApplicationContext;

/**
 * Holds the Spring context that EmbeddedJetty starts, so code that is not a bean can reach beans,
 * such as a new prototype IClient.
 */
public final class AppContext {

    private static volatile ApplicationContext context;

    private AppContext() {
    }

    static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        ApplicationContext current = context;
        if (current == null) {
            throw new IllegalStateException("the application context is not started");
        }
        return current.getBean(type);
    }
}

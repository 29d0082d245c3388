package com.zaldetra.controlm.services.server.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded Jetty server and the settings of the program. The settings come from
 * configuration-api.properties on the class path, or from the file named by the system property
 * configuration.api.properties; a JVM system property of the same name overrides a number read
 * with getIntProperty.
 */
public abstract class EmbeddedJettyBase {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedJettyBase.class);

    public static final String PROPERTIES_FILE = "configuration-api.properties";
    /** System property naming a properties file to read instead of the one on the class path. */
    public static final String PROPERTIES_LOCATION_PROPERTY = "configuration.api.properties";

    private static Properties properties;
    private static volatile EmbeddedJettyBase instance;

    private Server server;
    private QueuedThreadPool threadPool;

    /**
     * @return the program's settings, read on first use, or null when they cannot be read
     */
    public static synchronized Properties getProperties() {
        if (properties == null) {
            try {
                properties = loadProperties();
            } catch (IOException e) {
                logger.error("cannot read {}: {}", PROPERTIES_FILE, e.getMessage());
            }
        }
        return properties;
    }

    private static Properties loadProperties() throws IOException {
        Properties loaded = new Properties();
        String location = System.getProperty(PROPERTIES_LOCATION_PROPERTY);
        if (location != null && !location.isBlank()) {
            try (InputStream in = Files.newInputStream(Path.of(location))) {
                loaded.load(in);
            }
            logger.info("settings read from {}", location);
            return loaded;
        }
        try (InputStream in = EmbeddedJettyBase.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            if (in == null) {
                throw new IOException(PROPERTIES_FILE + " is not on the class path");
            }
            loaded.load(in);
        }
        logger.info("settings read from the class path resource {}", PROPERTIES_FILE);
        return loaded;
    }

    /**
     * @return the number set for the name as a -D option or in the settings, else the default;
     *         a value that is not a number also gives the default
     */
    public static int getIntProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value == null && getProperties() != null) {
            value = getProperties().getProperty(name);
        }
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("property {}='{}' is not a number, using {}", name, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * @return the running server, or null before one is started
     */
    public static EmbeddedJettyBase getInstance() {
        return instance;
    }

    /**
     * Fills the servlet context: listeners, filters and servlets.
     */
    protected abstract void configure(ServletContextHandler context) throws Exception;

    /**
     * Starts the server on the host and port given (port 0 takes a free one). The server stops
     * when the JVM exits.
     */
    public void start(String host, int port) throws Exception {
        threadPool = new QueuedThreadPool(getIntProperty("server.threads.max", 200), getIntProperty("server.threads.min", 8));
        threadPool.setName("jetty");
        server = new Server(threadPool);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        configure(context);
        server.setHandler(context);
        server.setStopAtShutdown(true);
        // Set before the start, when the Spring beans that sample the thread pool come up.
        instance = this;
        server.start();
        logger.info("server listening on {}:{}", host, getPort());
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public void stop() throws Exception {
        server.stop();
        if (instance == this) {
            instance = null;
        }
    }

    /** @return the requests waiting for a free server thread */
    public int getServerReqWaitingInQueue() {
        return threadPool.getQueueSize();
    }

    public int getServerBusyThreadsCount() {
        return threadPool.getBusyThreads();
    }
}

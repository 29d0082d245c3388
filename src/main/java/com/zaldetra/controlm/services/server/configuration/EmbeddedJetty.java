package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.controlm.services.server.metrics.MetricsStorage;
import com.zaldetra.saas.RunEnvironment;

import jakarta.servlet.DispatcherType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.ee11.servlet.ResourceServlet;
import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The program's start: reads the settings, fills RunEnvironment from them and serves the REST
 * API of the Spring beans under com.zaldetra.controlm.services on Jetty.
 */
public class EmbeddedJetty extends EmbeddedJettyBase {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedJetty.class);

    static final String SCANNED_PACKAGE = "com.zaldetra.controlm.services";
    /** Class path folder of the static files: the API documents and pages. */
    static final String STATIC_RESOURCES = "static";
    /** Property naming a folder of more static files, such as ctm-cli.tgz. */
    static final String STATIC_FILES_DIR_PROPERTY = "static.files.dir";
    /** Paths served as static files; everything else goes to Spring. */
    static final String[] STATIC_FILE_PATTERNS = {"*.html", "*.yaml", "*.tgz"};

    public static void main(String[] args) throws Exception {
        startServer().join();
    }

    /**
     * Reads the settings, fills RunEnvironment and starts the server on server.host and
     * server.port.
     */
    public static EmbeddedJetty startServer() throws Exception {
        Properties properties = getProperties();
        if (properties == null) {
            throw new IllegalStateException("cannot read the settings file " + PROPERTIES_FILE);
        }
        fillRunEnvironment(properties);
        EmbeddedJetty jetty = new EmbeddedJetty();
        jetty.start(properties.getProperty("server.host", "localhost").trim(), getIntProperty("server.port", 32081));
        return jetty;
    }

    static void fillRunEnvironment(Properties properties) {
        RunEnvironment.thriftServerURL = setting(properties, "em.thrift.server.url", RunEnvironment.thriftServerURL);
        RunEnvironment.commScope = setting(properties, "em.comm.scope", RunEnvironment.commScope);
        RunEnvironment.guiServerName = setting(properties, "em.gui.server.name", RunEnvironment.guiServerName);
        RunEnvironment.thriftClientVersion = setting(properties, "em.thrift.client.version", RunEnvironment.thriftClientVersion);
        RunEnvironment.token_timeout_seconds = getIntProperty("em.token.timeout.seconds", RunEnvironment.token_timeout_seconds);
        String deliveryMode = setting(properties, "delivery.mode", null);
        if (deliveryMode != null) {
            RunEnvironment.deliveryMode = RunEnvironment.DeliveryMode.valueOf(deliveryMode);
        }
        RunEnvironment.isWorkbench = Boolean.parseBoolean(setting(properties, "workbench", String.valueOf(RunEnvironment.isWorkbench)));
        logger.info("EM thrift server: {}, delivery mode: {}", RunEnvironment.thriftServerURL, RunEnvironment.deliveryMode);
    }

    /** A blank or missing setting keeps the current value. */
    private static String setting(Properties properties, String name, String current) {
        String value = properties.getProperty(name);
        return value == null || value.isBlank() ? current : value.trim();
    }

    @Override
    protected void configure(ServletContextHandler context) {
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.scan(SCANNED_PACKAGE);
        AppContext.setContext(spring);
        // The listener starts the context and publishes it in the servlet context, where the
        // DelegatingFilterProxy filters find their beans; the DispatcherServlet serves the same one.
        context.addEventListener(new ContextLoaderListener(spring));

        context.addFilter(new FilterHolder(new DelegatingFilterProxy(MetricsStorage.BEAN_NAME)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        CtmCliDownloadLogFilter.register(context);
        McpJettyFilterRegistration.addMcpAuthenticationFilter(context);
        McpJettyFilterRegistration.addMcpNoBufferingFilter(context);

        Resource staticFiles = staticFiles(context);
        if (staticFiles != null) {
            context.setBaseResource(staticFiles);
            context.getMimeTypes().addMimeMapping("yaml", "application/yaml");
            ServletHolder files = new ServletHolder("static", ResourceServlet.class);
            files.setInitParameter("dirAllowed", "false");
            for (String pattern : STATIC_FILE_PATTERNS) {
                context.addServlet(files, pattern);
            }
        }
        context.addServlet(new ServletHolder("dispatcher", new DispatcherServlet(spring)), "/");
    }

    /**
     * @return the configured folder of static files, when it exists, before the class path
     *         folder; null when there is neither
     */
    private static Resource staticFiles(ServletContextHandler context) {
        ResourceFactory resourceFactory = ResourceFactory.of(context);
        List<Resource> resources = new ArrayList<>();
        String dir = getProperties().getProperty(STATIC_FILES_DIR_PROPERTY);
        if (dir != null && !dir.isBlank()) {
            Path path = Path.of(dir.trim());
            if (Files.isDirectory(path)) {
                resources.add(resourceFactory.newResource(path));
            } else {
                logger.warn("{}={} is not a folder, its files are not served", STATIC_FILES_DIR_PROPERTY, dir);
            }
        }
        Resource classPath = resourceFactory.newClassLoaderResource(STATIC_RESOURCES);
        if (classPath != null) {
            resources.add(classPath);
        }
        return resources.isEmpty() ? null : ResourceFactory.combine(resources);
    }
}

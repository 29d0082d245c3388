package com.zaldetra.controlm.services.server.configuration;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.springframework.lang.NonNull;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Wires the MCP servlet filters, delegated to Spring beans, onto the {@code /mcp/*} paths.
 */
public final class McpJettyFilterRegistration {

    public static final String MCP_AUTHENTICATION_FILTER_BEAN_NAME = "mcpAuthenticationFilter";
    public static final String MCP_NO_BUFFERING_FILTER_BEAN_NAME = "mcpNoBufferingFilter";
    public static final String MCP_PATH_PATTERN = "/mcp/*";

    private McpJettyFilterRegistration() {
    }

    @NonNull
    public static FilterHolder addMcpAuthenticationFilter(@NonNull ServletContextHandler contextHandler) {
        // The proxy is given only a bean name, so that bean must exist in the Spring web
        // application context that the proxy finds through the servlet context.
        FilterHolder mcpAuth = new FilterHolder(new DelegatingFilterProxy(MCP_AUTHENTICATION_FILTER_BEAN_NAME));
        mcpAuth.setName(MCP_AUTHENTICATION_FILTER_BEAN_NAME);
        contextHandler.addFilter(mcpAuth, MCP_PATH_PATTERN, EnumSet.of(DispatcherType.REQUEST));
        return mcpAuth;
    }

    @NonNull
    public static FilterHolder addMcpNoBufferingFilter(@NonNull ServletContextHandler contextHandler) {
        FilterHolder mcpNoBuffering = new FilterHolder(new DelegatingFilterProxy(MCP_NO_BUFFERING_FILTER_BEAN_NAME));
        mcpNoBuffering.setName(MCP_NO_BUFFERING_FILTER_BEAN_NAME);
        contextHandler.addFilter(mcpNoBuffering, MCP_PATH_PATTERN, EnumSet.of(DispatcherType.REQUEST));
        return mcpNoBuffering;
    }
}

package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.saas.auth.IAuth;

import io.swagger.api.ApiException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Guards the MCP paths: a request passes only while the EnableMcpServer system parameter is on
 * (403 otherwise) and when it carries an API token, in x-api-key or as a bearer Authorization
 * header, that IAuth accepts (401 otherwise).
 */
@Component(McpJettyFilterRegistration.MCP_AUTHENTICATION_FILTER_BEAN_NAME)
public class McpAuthenticationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(McpAuthenticationFilter.class);

    private final SystemParametersService systemParametersService;
    private final ObjectProvider<IAuth> auth;

    public McpAuthenticationFilter(SystemParametersService systemParametersService, ObjectProvider<IAuth> auth) {
        this.systemParametersService = systemParametersService;
        this.auth = auth;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The parameter is system wide, so it is read with the web servers' own session rather
        // than the caller's token.
        if (!systemParametersService.isEnabled(SystemParameter.EnableMcpServer, null)) {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "The MCP server is disabled");
            return;
        }
        String token = tokenOf(httpRequest);
        boolean accepted = false;
        if (token != null) {
            try {
                accepted = auth.getObject().authenticate(token) != null;
            } catch (Exception e) {
                // Only the exception class is logged, so the token never reaches the log.
                logger.warn("MCP token check failed: {}", e.getClass().getName());
            }
        }
        if (!accepted) {
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "A valid API token is required");
            return;
        }
        chain.doFilter(request, response);
    }

    private static String tokenOf(HttpServletRequest request) {
        String apiKey = request.getHeader("x-api-key");
        if (apiKey != null && !apiKey.isBlank()) {
            return apiKey.trim();
        }
        try {
            return CommonClient.tryGetTokenFromRequest(request);
        } catch (ApiException e) {
            return null;
        }
    }
}

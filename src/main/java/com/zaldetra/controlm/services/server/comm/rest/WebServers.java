/*
 * Gives work that has no user request an EM session and a request to use it with. getToken reads
 * the service user from the EmbeddedJettyBase properties, logs in through a short-lived
 * IConfigClient bean and returns the token. createDummyRequestWithToken wraps a token in a
 * java.lang.reflect.Proxy that implements HttpServletRequest. Code that reads the bearer header,
 * such as CommonClient.tryGetTokenFromRequest, and code that keeps request attributes, such as
 * RequestClientFactory, accept it like a network request.
 */
package com.zaldetra.controlm.services.server.comm.rest;

import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * The web servers' own access to EM: a token of the configured service user, for work that runs
 * without a user's request, and stand-in requests that carry such a token.
 */
@Component
public class WebServers {

    /**
     * These property names are also quoted in the error raised when either one is missing.
     */
    static final String USER_PROPERTY = "webservers.user";
    static final String PASSWORD_PROPERTY = "webservers.password";

    /**
     * Logs the service user in to EM and returns the new session token. Each call makes a new
     * session, which the caller logs out when done.
     */
    public String getToken() throws ApiException {
        Properties properties = EmbeddedJettyBase.getProperties();
        String user = properties == null ? null : properties.getProperty(USER_PROPERTY);
        String password = properties == null ? null : properties.getProperty(PASSWORD_PROPERTY);
        // A blank user is rejected, but the password only has to be non-null, so an empty password
        // is passed on to the login.
        if (user == null || user.isBlank() || password == null) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "the web servers user is not configured (" + USER_PROPERTY + ", " + PASSWORD_PROPERTY + ")");
        }
        try (IConfigClient client = AppContext.getBean(IConfigClient.class)) {
            return client.ctmLogin(user.trim(), password, localHost()).getToken();
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "web servers login failed: " + e.getMessage());
        }
    }

    /**
     * Makes a request that did not come over the network: it carries the token as a bearer
     * Authorization header, comes from this host and keeps its attributes; everything else is
     * empty.
     */
    public HttpServletRequest createDummyRequestWithToken(String token) {
        // Each request gets its own map. ConcurrentHashMap rejects null keys and values, which is
        // why setAttribute with a null value removes the entry instead, as the servlet contract
        // defines.
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        String authorization = "Bearer " + token;
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader":
                            // Header names are matched case-insensitively, as in HTTP, and the
                            // value has the "Bearer " prefix that CommonClient strips again.
                            return "Authorization".equalsIgnoreCase((String) args[0]) ? authorization : null;
                        case "getHeaders":
                            return "Authorization".equalsIgnoreCase((String) args[0])
                                    ? Collections.enumeration(Collections.singleton(authorization)) : Collections.emptyEnumeration();
                        // Authorization is the only header the request reports.
                        case "getHeaderNames":
                            return Collections.enumeration(Collections.singleton("Authorization"));
                        case "getAttribute":
                            return attributes.get((String) args[0]);
                        case "setAttribute":
                            if (args[1] == null) {
                                attributes.remove((String) args[0]);
                            } else {
                                attributes.put((String) args[0], args[1]);
                            }
                            return null;
                        case "removeAttribute":
                            attributes.remove((String) args[0]);
                            return null;
                        case "getAttributeNames":
                            return Collections.enumeration(attributes.keySet());
                        // Both the address and the host name are the numeric loopback address, for
                        // example 127.0.0.1.
                        case "getRemoteAddr":
                        case "getRemoteHost":
                            return localHost();
                        case "getRequestURL":
                            // The URL is built from the loopback address with no port and an empty
                            // path.
                            return new StringBuffer("http://" + localHost() + "/");
                        // equals and hashCode use identity, so two of these requests are never
                        // equal, even when they carry the same token.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "WebServers request";
                        default:
                            // Every other method falls back to a default value chosen by its
                            // return type.
                            return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * The proxy unboxes the handler's result for primitive return types, and a null result there
     * throws a NullPointerException. So int, long and boolean methods such as getContentLength,
     * getContentLengthLong and isSecure get 0, 0L and false; any other type gets null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        return null;
    }

    private static String localHost() {
        // getLoopbackAddress needs no name lookup, so this does not depend on the host's DNS or
        // hosts settings.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}

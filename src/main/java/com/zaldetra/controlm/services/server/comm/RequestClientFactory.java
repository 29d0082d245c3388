/*
 * Hands out one IConfigClient per HttpServletRequest, stored on the request under
 * CLIENT_ATTRIBUTE. The first getClientInstance call takes a bean from AppContext, sets up its
 * thrift session from the request and stores it; later calls return the stored client.
 * releaseClient removes the attribute and closes the client. When the request is the one bound to
 * the current Spring request context, that release also runs when the request completes. Both
 * methods lock on the request object, so concurrent calls for one request share a single client.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Keeps the client of a request as an attribute of the request: a new client bean set up with the
 * request's session on first use, closed when the request is released or, for a request Spring
 * serves, when it completes.
 */
@Component
public class RequestClientFactory implements IClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(RequestClientFactory.class);
    /**
     * Qualified by the class name so the key does not collide with other attributes on the same
     * request.
     */
    static final String CLIENT_ATTRIBUTE = RequestClientFactory.class.getName() + ".client";

    @Override
    public IConfigClient getClientInstance(HttpServletRequest request) throws ApiException {
        // The check, create and store steps must be atomic: otherwise two threads of one request
        // could each set up a client, and the one that is overwritten would never be closed.
        synchronized (request) {
            IConfigClient client = (IConfigClient) request.getAttribute(CLIENT_ATTRIBUTE);
            if (client == null) {
                client = AppContext.getBean(IConfigClient.class);
                try {
                    client.setupThriftSession(request);
                } catch (ApiException e) {
                    closeQuietly(client);
                    throw e;
                }
                request.setAttribute(CLIENT_ATTRIBUTE, client);
                // Runs only when a client has just been stored, so the end-of-request release is
                // registered once per client.
                releaseAtEndOf(request);
                logger.trace("new EM client for request {}", request.getRequestURI());
            }
            return client;
        }
    }

    @Override
    public void releaseClient(HttpServletRequest request) throws Exception {
        IConfigClient client;
        // The client is read and removed under the lock but closed outside it. A second release
        // then finds null and does nothing, so an explicit release followed by the end-of-request
        // one closes the client once.
        synchronized (request) {
            client = (IConfigClient) request.getAttribute(CLIENT_ATTRIBUTE);
            request.removeAttribute(CLIENT_ATTRIBUTE);
        }
        if (client != null) {
            client.close();
        }
    }

    /**
     * A request that Spring is serving releases its client when it completes.
     */
    private void releaseAtEndOf(HttpServletRequest request) {
        // Only a request that is bound to this thread's Spring context qualifies; for any other
        // request, such as one built in memory, the caller must call releaseClient.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                && attributes.getRequest() == request) {
            attributes.registerDestructionCallback(CLIENT_ATTRIBUTE, () -> {
                try {
                    releaseClient(request);
                } catch (Exception e) {
                    // A failure here is logged and not thrown, because it happens while the
                    // request is being completed.
                    logger.warn("failed to release EM client: {}", e.getMessage());
                }
            }, RequestAttributes.SCOPE_REQUEST);
        }
    }

    private static void closeQuietly(IConfigClient client) {
        try {
            client.close();
        } catch (Exception e) {
            logger.warn("failed to close EM client: {}", e.getMessage());
        }
    }
}

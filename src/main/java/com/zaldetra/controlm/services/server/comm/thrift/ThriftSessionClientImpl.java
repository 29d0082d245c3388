/*
 * Adapts one EMThriftSession to the ThriftSessionClient calls of the REST layer. A request's token
 * and remote host are copied into the session, EM calls go through the session's client factory,
 * and deactivation tears the session down. The session token is the shared state:
 * setupThriftSession fills it, and deactivateThriftSession reads it to log out and then empties
 * it, so setup has to come before the calls that depend on it.
 */
package com.zaldetra.controlm.services.server.comm.thrift;

import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;
import com.zaldetra.ctmem.thriftclient.EMHelpers;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * ThriftSessionClient over an EMThriftSession.
 */
public class ThriftSessionClientImpl implements ThriftSessionClient {

    private static final Logger logger = LoggerFactory.getLogger(ThriftSessionClientImpl.class);

    private final EMThriftSession session;

    public ThriftSessionClientImpl(EMThriftSession session) {
        this.session = session;
    }

    @Override
    public void setupThriftSession(String token, String clientHost) {
        session.set_sessionToken(token);
        session.set_clientHost(clientHost);
    }

    @Override
    public void setupThriftSession(HttpServletRequest request) throws ApiException {
        // The token is read first, so when tryGetTokenFromRequest throws ApiException neither the
        // token nor the host is set.
        setupThriftSession(CommonClient.tryGetTokenFromRequest(request), request.getRemoteHost());
    }

    @Override
    public void deactivateThriftSession(boolean withoutLogout) {
        EMThriftSession.KeepAliveThread keepAlive = session.get_keepAliveThread();
        // The keep-alive thread is interrupted only when it exists and is still active, and the
        // callback loop below is stopped only while it runs.
        if (keepAlive != null && keepAlive.isKeepAlive()) {
            keepAlive.interrupt();
        }
        if (session.getClientCallbackService().getstartLoop()) {
            session.getClientCallbackService().stop();
        }
        String token = session.get_sessionToken();
        // withoutLogout skips IDL_Unregister and leaves the EM session registered; an empty token
        // means there is nothing to log out.
        if (!withoutLogout && !token.isEmpty()) {
            try {
                session.getThriftClientFactory().getUserSessionClient().IDL_Unregister(token);
                logger.debug("EM session {} logged out", token);
            } catch (TException e) {
                // A failed logout is only logged, and the token is still cleared below.
                logger.warn("logout of EM session {} failed: {}", token, e.toString());
            }
        }
        // Clearing the token makes a repeated deactivation skip the logout, because the
        // empty-token check above then fails.
        session.set_sessionToken("");
    }

    @Override
    public void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister) {
        // the processor is a nested class of the generated service, whose name the EM addresses
        registerCallback(ctx, serviceRegister, serviceRegister.getProcessor().getClass().getEnclosingClass().getSimpleName());
    }

    @Override
    public void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister, String ifaceName) {
        session.getClientCallbackService().register(ctx, serviceRegister, ifaceName);
    }

    @Override
    public String getHash(String input) {
        return EMHelpers.getHash(input);
    }

    @Override
    public boolean isTokenValid(String emtoken) {
        try {
            return session.getThriftClientFactory().getUserSessionClient().IDL_IsTokenValid(emtoken);
        } catch (TException e) {
            // A communication failure gives false, the same answer as an invalid token, so callers
            // cannot tell the two apart.
            logger.warn("cannot check EM token: {}", e.toString());
            return false;
        }
    }

    @Override
    public String getWebServerBaseUrl(HttpServletRequest request) throws ApiException {
        if (request == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "no request to take the web server address from");
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }
}

package com.zaldetra.controlm.services.server.comm.thrift;

import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The session side of an EM thrift client: which EM session it works for, and the callbacks of
 * that session.
 */
public interface ThriftSessionClient {

    void setupThriftSession(String token, String clientHost);

    /**
     * Works for the session of the request's bearer token.
     */
    void setupThriftSession(HttpServletRequest request) throws ApiException;

    /**
     * Stops the session's threads; also logs the session out unless withoutLogout.
     */
    void deactivateThriftSession(boolean withoutLogout);

    /**
     * Hands the callbacks of ctx to serviceRegister, under the name of the callback service its
     * processor belongs to.
     */
    void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister);

    void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister, String ifaceName);

    String getHash(String input) throws Exception;

    boolean isTokenValid(String emtoken);

    /**
     * @return scheme://host:port under which the request reached this web server
     */
    String getWebServerBaseUrl(HttpServletRequest request) throws ApiException;
}

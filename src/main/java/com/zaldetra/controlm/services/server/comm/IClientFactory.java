package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Gives each REST request its EM client: the same one for every call made for that request,
 * until it is released.
 */
public interface IClientFactory {

    IConfigClient getClientInstance(HttpServletRequest request) throws ApiException;

    /**
     * Closes the client of the request, if it has one.
     */
    void releaseClient(HttpServletRequest request) throws Exception;
}

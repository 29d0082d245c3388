package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.ctmem.thrift.AuthInfo;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Reads authorization definitions from EM for the user of a request.
 */
@Service
public class AuthorizationConfigService {

    private final IClientFactory clientFactory;

    public AuthorizationConfigService(IClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * @return the authorizations of the user the request's session belongs to, or null when EM
     *         has none for it
     */
    public AuthInfo getUserAuthInfo(HttpServletRequest request) throws ApiException {
        return clientFactory.getClientInstance(request).getMyAuthorizationsInfo(request);
    }
}

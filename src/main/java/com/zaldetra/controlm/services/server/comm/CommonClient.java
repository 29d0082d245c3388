package com.zaldetra.controlm.services.server.comm;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * What every EM client shares: reading the EM session token a REST request carries.
 */
public final class CommonClient {

    private static final String BEARER = "Bearer ";

    private CommonClient() {
    }

    /**
     * @return the token of the request's {@code Authorization: Bearer <token>} header
     * @throws ApiException 401 when the request has no bearer token
     */
    public static String tryGetTokenFromRequest(HttpServletRequest request) throws ApiException {
        String header = request == null ? null : request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
            String token = header.substring(BEARER.length()).trim();
            if (!token.isEmpty()) {
                return token;
            }
        }
        throw new ApiException(HttpStatus.UNAUTHORIZED, "Missing session token: log in and send the token as 'Authorization: Bearer <token>'");
    }
}

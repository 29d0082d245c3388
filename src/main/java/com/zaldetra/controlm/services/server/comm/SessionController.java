package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;

import io.swagger.api.ApiException;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Logs a user in to EM and out again. The token of the login is what the other endpoints take as
 * {@code Authorization: Bearer <token>}.
 */
@RestController
public class SessionController {

    @Autowired
    IClientFactory clientFactory;

    @PostMapping("/session/login")
    public LoginResult login(@RequestBody LoginCredentials credentials, HttpServletRequest request) throws Exception {
        if (credentials.getUsername() == null || credentials.getUsername().isBlank() || credentials.getPassword() == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "username and password are required");
        }
        // A client of its own, closed without logging out: the EM session lives on for the token.
        try (IConfigClient client = AppContext.getBean(IConfigClient.class)) {
            return client.ctmLogin(credentials.getUsername().trim(), credentials.getPassword(), request.getRemoteHost());
        }
    }

    @PostMapping("/session/logout")
    public SuccessData logout(HttpServletRequest request) throws ApiException {
        clientFactory.getClientInstance(request).ctmLogout(request);
        return ResponseHelper.buildSuccessData("Successfully logged out");
    }
}

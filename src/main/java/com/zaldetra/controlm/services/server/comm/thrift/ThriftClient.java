package com.zaldetra.controlm.services.server.comm.thrift;

import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.USER_NOT_FOUND;
import com.zaldetra.ctmem.thrift.UsersManager;
import com.zaldetra.ctmem.thriftclient.EMHelpers;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * EM calls that belong to no session of their own: password hashing and finding whose session a
 * token is. Thread-safe: every call makes its own thrift client.
 */
@Component
public class ThriftClient {

    private static final Logger logger = LoggerFactory.getLogger(ThriftClient.class);

    private volatile EMThriftSession session;

    public String getHash(String input) {
        return EMHelpers.getHash(input);
    }

    /**
     * @return the name of the user whose session the request's token is, null when the token is not valid
     */
    public String getUserNameForSession(HttpServletRequest request) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        try {
            UsersManager.Client users = getSession().getThriftClientFactory().getUsersManagerClient();
            AuthInfo info = users.IDL_GetMyAuthorizationsFromMemory(token);
            return info.getHeader().getKey().getName();
        } catch (USER_NOT_FOUND e) {
            logger.debug("token is not a valid EM session");
            return null;
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "error getting the user of the EM session");
        }
    }

    // made on first use: RunEnvironment holds the server URL only once the service has started
    private EMThriftSession getSession() {
        if (session == null) {
            session = EMThriftSession.getDefaultLocalInstance();
        }
        return session;
    }
}

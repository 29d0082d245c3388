// Stand-in for the maker's SaaS library (com.zaldetra.saas): accepts the API tokens found in the
// token store.
package com.zaldetra.saas.auth;

import com.zaldetra.saas.RunEnvironment;
import com.zaldetra.saas.model.TokenDBRecord;
import com.zaldetra.saas.token.storage.TokenStorageClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Auth implements IAuth {
    private static final Logger log = LoggerFactory.getLogger(Auth.class);

    private final TokenStorageClient storage;
    private final RunEnvironment.DeliveryMode deliveryMode;

    public Auth(TokenStorageClient storage, RunEnvironment.DeliveryMode deliveryMode) {
        this.storage = storage;
        this.deliveryMode = deliveryMode;
    }

    @Override
    public TokenDBRecord authenticate(String token) throws Exception {
        if (token == null || token.isBlank()) {
            return null;
        }
        TokenDBRecord record = storage.getTokenByValue(token);
        // The token value itself is never logged.
        log.debug("{} mode: token {}", deliveryMode, record == null ? "rejected" : "accepted for " + record.getUsername());
        return record;
    }
}

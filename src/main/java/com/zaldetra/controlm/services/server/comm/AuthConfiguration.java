/*
 * Declares two lazily created Spring beans that both use the singleton TokenStorageCacheImpl: an
 * IAuth built from it and RunEnvironment.deliveryMode.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.saas.RunEnvironment;
import com.zaldetra.saas.auth.Auth;
import com.zaldetra.saas.auth.IAuth;
import com.zaldetra.saas.token.storage.TokenStorageCacheImpl;
import com.zaldetra.saas.token.storage.TokenStorageClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class AuthConfiguration {
    @Bean
    @Lazy
    public IAuth auth() {
        return new Auth(
                TokenStorageCacheImpl.getInstance(),
                RunEnvironment.deliveryMode);
    }

    /**
     * Returns the same singleton that auth() passes to Auth, so both beans work against one token
     * store.
     */
    @Bean
    @Lazy
    public TokenStorageClient tokenStorageClient() {
        return TokenStorageCacheImpl.getInstance();
    }
}

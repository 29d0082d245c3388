// Stand-in for the maker's SaaS library (com.zaldetra.saas): read access to the API token store.
package com.zaldetra.saas.token.storage;

import com.zaldetra.saas.model.TokenDBRecord;

public interface TokenStorageClient {
    /** Returns the record of the token with this value, or null when there is none. */
    TokenDBRecord getTokenByValue(String tokenValue) throws Exception;
}

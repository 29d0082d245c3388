// Stand-in for the maker's SaaS library (com.zaldetra.saas): authentication of API tokens.
package com.zaldetra.saas.auth;

import com.zaldetra.saas.model.TokenDBRecord;

public interface IAuth {
    /** Returns the record of a known token, or null when the token is empty or unknown. */
    TokenDBRecord authenticate(String token) throws Exception;
}

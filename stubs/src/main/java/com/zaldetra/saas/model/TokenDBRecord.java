// Stand-in for the maker's SaaS library (com.zaldetra.saas): one stored API token.
package com.zaldetra.saas.model;

public class TokenDBRecord {
    private final String username;
    private final String tokenName;

    public TokenDBRecord(String username, String tokenName) {
        this.username = username;
        this.tokenName = tokenName;
    }

    public String getUsername() {
        return username;
    }

    public String getTokenName() {
        return tokenName;
    }
}

package com.zaldetra.controlm.services.server.lang.descriptor;

/**
 * Describes one property of a domain type: the keyword it has in code (as users write it) and the
 * name of the property in the domain object behind it.
 */
public abstract class Descriptor {
    private final String keyword;
    private final String domainName;

    protected Descriptor(String keyword, String domainName) {
        this.keyword = keyword;
        this.domainName = domainName;
    }

    public String getKeyword() {
        return keyword;
    }

    /** Property name in the domain object, or null when the keyword has no property of its own. */
    public String getDomainName() {
        return domainName;
    }
}

// Stand-in for the maker's vault library (com.zaldetra.vault): holds the secret locators parsed
// with it, so the same locator text met again in one piece of work is parsed once.
package com.zaldetra.vault.secretlocator;

import java.util.HashMap;
import java.util.Map;

public class SecretHolder {
    private final Map<String, SecretLocator> locators = new HashMap<>();

    SecretLocator get(String xml) {
        return locators.get(xml);
    }

    void put(String xml, SecretLocator locator) {
        locators.put(xml, locator);
    }
}

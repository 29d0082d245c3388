// Stand-in for the maker's vault library (com.zaldetra.vault): the interface through which a
// secret provider is reached.
package com.zaldetra.vault.descriptor.parameters;

public enum ProviderInterface {
    /** The provider's web API. */
    API
}

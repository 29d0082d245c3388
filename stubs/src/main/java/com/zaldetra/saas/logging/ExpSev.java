// Stand-in for the maker's SaaS library (com.zaldetra.saas): severity of a reported error,
// Sev1 being the most severe.
package com.zaldetra.saas.logging;

public enum ExpSev {
    Sev1, Sev2, Sev3
}

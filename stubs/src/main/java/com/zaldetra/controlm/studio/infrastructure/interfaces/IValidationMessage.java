// Stand-in for the maker's job-model validation library (com.zaldetra.controlm.studio): one
// finding of a validation.
package com.zaldetra.controlm.studio.infrastructure.interfaces;

public interface IValidationMessage {
    String getMessage();

    /** Path of the validated property, e.g. "VaultSecretLocator.profile.password". */
    String getContextPath();

    /** The value found invalid, or null. */
    Object getValue();
}

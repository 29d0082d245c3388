// Stand-in for the maker's job-model validation library (com.zaldetra.controlm.studio): severity
// of a validation message, carried in the message as its number.
package com.zaldetra.controlm.studio.infrastructure.interfaces;

public enum ValidationSeverity {
    Error(2);

    private final int value;

    ValidationSeverity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

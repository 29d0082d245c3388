package com.zaldetra.controlm.services.server.exceptions;

/**
 * Return codes (rc) that EM puts in a thrift FAILURE exception.
 */
public enum FailureExceptions {
    TRC_OBJECT_NOT_FOUND(20),
    TRC_OBJECT_NOT_UNIQUE(21);

    private final int value;

    FailureExceptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

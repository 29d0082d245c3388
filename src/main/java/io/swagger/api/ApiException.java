package io.swagger.api;

import org.springframework.http.HttpStatus;

/**
 * A failure to report to the REST caller: the HTTP status it answers with, and the message of its
 * body.
 */
public class ApiException extends Exception {
    private final HttpStatus status;

    public ApiException(HttpStatus status, String msg) {
        super(msg);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}

package io.swagger.api;

import org.springframework.http.HttpStatus;

/**
 * An ApiException for something the caller named that does not exist (HTTP 404).
 */
public class NotFoundException extends ApiException {
    public NotFoundException(String msg) {
        super(HttpStatus.NOT_FOUND, msg);
    }
}

package com.zaldetra.controlm.services.server.exceptions;

import io.swagger.api.ApiException;

import java.util.Map;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a failed request with its HTTP status and a JSON body {"message": ...}: an ApiException
 * with its own status, Spring MVC's request errors (unknown path, wrong method, unreadable body)
 * with theirs, and any other exception with what ExceptionHelper makes of it.
 */
@RestControllerAdvice
public class ApiExceptionAdvice {

    @ExceptionHandler(ApiException.class)
    public ResponseEntity<Map<String, String>> apiException(ApiException e) {
        return answer(e.getStatus(), e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, String>> otherException(Exception e) {
        if (e instanceof ErrorResponse error) {
            return answer(error.getStatusCode(), e.getMessage());
        }
        if (e instanceof HttpMessageNotReadableException || e instanceof TypeMismatchException) {
            return answer(HttpStatus.BAD_REQUEST, e.getMessage());
        }
        return apiException(ExceptionHelper.getApiException(e, null));
    }

    private static ResponseEntity<Map<String, String>> answer(HttpStatusCode status, String message) {
        return ResponseEntity.status(status).body(Map.of("message", message == null ? "" : message));
    }
}

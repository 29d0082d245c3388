/*
 * Sends GET requests or JSON POST requests through one shared java.net.http HttpClient and maps
 * the answer. request builds the common part: the URL, an Accept of JSON, a timeout and the
 * caller's headers. send executes the request, turns error statuses into exceptions and converts
 * the body. Transport failures and unreadable answers become BAD_GATEWAY ApiExceptions, so callers
 * see failures as exceptions and not as null results.
 */
package com.zaldetra.controlm.services.server.comm.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;

import jakarta.ws.rs.ForbiddenException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Calls HTTP endpoints with JSON bodies. A String response type gets the raw body; any other type
 * is read from the JSON body. Error statuses become exceptions: 404 NotFoundException, 403
 * ForbiddenException, any other status of 400 or more an ApiException with that status.
 */
@Component
public class RestClient {

    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);
    /**
     * The same 60 seconds bounds connecting, set on the client, and each whole exchange, set on
     * every request builder.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * A default Jackson mapper: a JSON answer with properties the target type lacks fails to read
     * and is reported as 502.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public <T> T getRequest(String url, HttpHeaders headers, Class<T> responseType) throws ApiException {
        return send(request(url, headers).GET().build(), responseType);
    }

    /** Posts the payload as JSON. */
    public <T> T postData(String url, Object payload, HttpHeaders headers, Class<T> responseType) throws ApiException {
        String body;
        try {
            body = objectMapper.writeValueAsString(payload);
        } catch (IOException e) {
            // A payload that cannot be serialized is the caller's input, so it is reported as 400
            // before anything is sent.
            throw new ApiException(HttpStatus.BAD_REQUEST, "cannot write the request body as JSON: " + e.getMessage());
        }
        HttpRequest request = request(url, headers)
                .header(HttpHeaders.CONTENT_TYPE, "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return send(request, responseType);
    }

    private HttpRequest.Builder request(String url, HttpHeaders headers) throws ApiException {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).header(HttpHeaders.ACCEPT, "application/json");
        } catch (IllegalArgumentException e) {
            // URI.create rejects malformed text, and newBuilder rejects URIs that are not http or
            // https; both become 500.
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "invalid URL " + url + ": " + e.getMessage());
        }
        if (headers != null) {
            // Each value of a multi-valued header is added on its own. header adds rather than
            // replaces, so a caller's Accept joins the JSON one.
            headers.forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        }
        return builder;
    }

    private <T> T send(HttpRequest request, Class<T> responseType) throws ApiException {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Connection failures and timeouts (HttpTimeoutException is an IOException) are
            // reported as 502 and name the method and URI.
            throw new ApiException(HttpStatus.BAD_GATEWAY, request.method() + " " + request.uri() + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up the thread can still see it.
            Thread.currentThread().interrupt();
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, request.method() + " " + request.uri() + " was interrupted");
        }
        int status = response.statusCode();
        String body = response.body();
        logger.debug("{} {} answered {}", request.method(), request.uri(), status);
        // 404 and 403 are checked before the general 400-or-more branch so they get their own
        // exception types, each with the body as its message.
        if (status == 404) {
            throw new NotFoundException(body);
        }
        if (status == 403) {
            throw new ForbiddenException(body);
        }
        if (status >= 400) {
            // resolve returns null for codes Spring does not define, for example 499; these are
            // reported as 502, still carrying the body.
            HttpStatus httpStatus = HttpStatus.resolve(status);
            throw new ApiException(httpStatus == null ? HttpStatus.BAD_GATEWAY : httpStatus, body);
        }
        // For String the body comes back as it is, with no JSON parsing, so plain-text answers
        // also work.
        if (responseType == String.class) {
            return responseType.cast(body);
        }
        try {
            // An empty body cannot be read as JSON and ends up as a 502 as well.
            return objectMapper.readValue(body, responseType);
        } catch (IOException e) {
            throw new ApiException(HttpStatus.BAD_GATEWAY, "cannot read the answer of " + request.uri() + ": " + e.getMessage());
        }
    }
}

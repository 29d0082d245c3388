package com.zaldetra.controlm.services.server.exceptions;

import com.zaldetra.appdev.server.xsd.ErrorType;
import com.zaldetra.ctmem.thrift.DB_CONNECTION_ERROR;
import com.zaldetra.ctmem.thrift.FAILURE;
import com.zaldetra.ctmem.thrift.PARAMETER_NOT_FOUND;
import com.zaldetra.ctmem.thrift.USER_NOT_AUTHORIZED;
import com.zaldetra.ctmem.thrift.USER_NOT_FOUND;

import io.swagger.api.ApiException;

import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Turns failures into the ApiException the REST caller gets: an HTTP status chosen from the kind
 * of failure, and a message.
 */
public final class ExceptionHelper {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionHelper.class);

    private ExceptionHelper() {
    }

    /** A failure with no more detail than its message: 500. */
    public static ApiException getApiException(String message) {
        return new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    /** An error EM answered a CMS request with: 500 with its message and extended message. */
    public static ApiException getApiException(ErrorType error) {
        String message = StringUtils.defaultString(error.getMessage());
        if (StringUtils.isNotBlank(error.getExtendedMessage())) {
            message = message + "\n" + error.getExtendedMessage();
        }
        return getApiException(message);
    }

    /**
     * An ApiException is returned as it is. Otherwise the status comes from the kind of exception
     * and the message is the given one, followed by the exception's own detail when the given
     * message does not hold it already; a blank message gives the detail alone.
     */
    public static ApiException getApiException(Throwable e, String message) {
        if (e instanceof ApiException apiException) {
            return apiException;
        }
        String detail = detailOf(e);
        String text;
        if (StringUtils.isBlank(message)) {
            text = StringUtils.isNotBlank(detail) ? detail : "Unexpected error (" + e.getClass().getSimpleName() + ")";
        } else if (StringUtils.isNotBlank(detail) && !message.contains(detail)) {
            text = message + ": " + detail;
        } else {
            text = message;
        }
        HttpStatus status = statusOf(e);
        if (status.is5xxServerError()) {
            logger.error("{} ({})", text, e.getClass().getName(), e);
        } else {
            logger.debug("{} ({})", text, e.getClass().getName());
        }
        return new ApiException(status, text);
    }

    private static HttpStatus statusOf(Throwable e) {
        if (e instanceof USER_NOT_FOUND || e instanceof USER_NOT_AUTHORIZED) {
            return HttpStatus.UNAUTHORIZED;
        }
        if (e instanceof PARAMETER_NOT_FOUND) {
            return HttpStatus.NOT_FOUND;
        }
        if (e instanceof IllegalArgumentException) {
            return HttpStatus.BAD_REQUEST;
        }
        if (e instanceof DB_CONNECTION_ERROR) {
            return HttpStatus.SERVICE_UNAVAILABLE;
        }
        if (e instanceof TTransportException) {
            return HttpStatus.BAD_GATEWAY;
        }
        if (e instanceof TimeoutException) {
            return HttpStatus.GATEWAY_TIMEOUT;
        }
        return HttpStatus.INTERNAL_SERVER_ERROR;
    }

    private static String detailOf(Throwable e) {
        if (e instanceof FAILURE failure) {
            return StringUtils.isNotBlank(failure.getMsg()) ? failure.getMsg() + " (rc " + failure.getRc() + ")" : "rc " + failure.getRc();
        }
        if (e instanceof PARAMETER_NOT_FOUND notFound) {
            return notFound.getMsg();
        }
        if (e instanceof USER_NOT_FOUND) {
            return "session not found, log in again";
        }
        if (e instanceof USER_NOT_AUTHORIZED) {
            return "user is not authorized to perform this request";
        }
        if (e instanceof DB_CONNECTION_ERROR) {
            return "error connecting to the EM database";
        }
        if (e instanceof TTransportException) {
            return "communication with the Enterprise Manager failed: " + e.getMessage();
        }
        return e.getMessage();
    }
}

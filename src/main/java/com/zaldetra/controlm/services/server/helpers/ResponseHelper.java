package com.zaldetra.controlm.services.server.helpers;

import io.swagger.model.SuccessData;

/**
 * Builds the bodies of REST answers.
 */
public final class ResponseHelper {

    private ResponseHelper() {
    }

    public static SuccessData buildSuccessData(String message) {
        return new SuccessData().message(message);
    }
}

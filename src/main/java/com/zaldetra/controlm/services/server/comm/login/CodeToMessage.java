package com.zaldetra.controlm.services.server.comm.login;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the return code of a refused login into the message to report.
 */
public final class CodeToMessage {

    private CodeToMessage() {
    }

    /**
     * @param rc      return code of EM's register answer
     * @param authMsg the text EM's authentication gave, used for codes without a message of their own
     * @return the {@link ErrorMessage} text of a known code, otherwise authMsg, otherwise a text naming the code
     */
    public static String getMessage(int rc, String authMsg) {
        for (ErrorMessage error : ErrorMessage.values()) {
            if (error.code == rc) {
                return error.message;
            }
        }
        return StringUtils.isNotBlank(authMsg) ? authMsg : "Login refused by the server (code " + rc + ")";
    }
}

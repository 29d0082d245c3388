package com.zaldetra.controlm.services.server.comm.login;

/**
 * Why EM refused a login: the return code of its register answer and the message shown for it.
 */
public enum ErrorMessage {
    WRONG_CREDENTIALS(2, "Incorrect username or password"),
    USER_LOCKED(3, "The user is locked. Contact your administrator"),
    PASSWORD_EXPIRED(4, "The password has expired. Change it and log in again"),
    NO_LOGIN_PERMISSION(5, "The user has no permission to log in"),
    MAX_SESSIONS_REACHED(6, "The maximum number of sessions for the user has been reached");

    public final int code;
    public final String message;

    ErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

/*
 * Rewrites messages that end in a return code. The trailing number is cut off and looked up in a
 * fixed table, and when it is known, its meaning is put between the text and the code. Messages
 * without a trailing number, or with an unknown one, come back unchanged, and null stays null.
 */
package com.zaldetra.controlm.services.server.translator;

import com.zaldetra.controlm.services.server.exceptions.FailureExceptions;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Makes EM errors readable: a message that ends with an EM return code gets the meaning of that
 * code appended. Other messages are returned as they are.
 */
@Component
public class ErrorTranslator {

    /**
     * Group 1 takes the text lazily, so the spaces and optional parentheses before the final 1 to
     * 6 digits fall outside it, and DOTALL lets the text span lines; "Upload failed (30)" gives
     * "Upload failed" and "30".
     */
    private static final Pattern TRAILING_RC = Pattern.compile("(.*?)\\s*\\(?(\\d{1,6})\\)?\\s*$", Pattern.DOTALL);

    private static final Map<Integer, String> RC_MEANINGS = Map.of(
            FailureExceptions.TRC_OBJECT_NOT_FOUND.getValue(), "the object was not found",
            FailureExceptions.TRC_OBJECT_NOT_UNIQUE.getValue(), "an object with the same name already exists",
            26, "too many open transactions, try again later",
            30, "the folder is not uploaded to CTM server, upload it first",
            31, "the CTM server was not found");

    public String translate(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = TRAILING_RC.matcher(message);
        if (matcher.matches()) {
            // Six digits always fit an int; "007" looks up 7, but the rebuilt message still shows
            // "007".
            String meaning = RC_MEANINGS.get(Integer.valueOf(matcher.group(2)));
            if (meaning != null) {
                return matcher.group(1) + ": " + meaning + " (rc " + matcher.group(2) + ")";
            }
        }
        return message;
    }
}

/*
 * Fixed set of account actions, each with a progress title, a success message and a failure
 * message, all read back through getters.
 */
package com.zaldetra.controlm.services.server.helpers;

/**
 * Enum class for MFT actions, includes title, success action, and failed action.
 */
public enum MftAction {

    ADD_ACCOUNT("Adding account", "Account was added successfully.", "Add account failed."), UPDATE_ACCOUNT("Updating account", "Account was updated successfully.", "Update account failed."), DELETE_ACCOUNT("Deleting account", "Account was deleted successfully.", "Delete account failed.");

    private final String title;
    private final String successAction;
    private final String failedAction;

    /**
     * Arguments are stored unchanged, in the order title, success text, failure text, which is the
     * order each constant above lists them.
     */
    MftAction(String title, String successAction, String failedAction) {
        this.title = title;
        this.successAction = successAction;
        this.failedAction = failedAction;
    }

    public String getTitle() {
        return title;
    }

    public String getSuccessAction() {
        return successAction;
    }

    public String getFailedAction() {
        return failedAction;
    }
}

// Stand-in for the maker's job-model validation library (com.zaldetra.controlm.studio): a
// validation finding with where it applies and how to show it.
package com.zaldetra.controlm.studio.applicationServices.validation;

import com.zaldetra.controlm.studio.infrastructure.interfaces.IValidationMessage;

public class ValidationMessage implements IValidationMessage {
    private String message;
    private int severity;
    private String contextPath;
    private String displayContextBasePath;
    private String displayName;
    private Object value;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setDisplayContextBasePath(String displayContextBasePath) {
        this.displayContextBasePath = displayContextBasePath;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "severity " + severity + " at " + displayContextBasePath + " / " + displayName + ": " + message;
    }
}

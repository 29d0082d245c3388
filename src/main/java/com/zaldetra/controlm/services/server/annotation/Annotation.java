package com.zaldetra.controlm.services.server.annotation;

/**
 * The audit annotation a user gives with a change: a subject and a description. EM records it
 * with the change it comes with.
 */
public class Annotation {

    /** No annotation: both parts empty. */
    public static final Annotation EMPTY = new Annotation("", "");

    private final String subject;
    private final String description;

    public Annotation(String subject, String description) {
        this.subject = subject == null ? "" : subject;
        this.description = description == null ? "" : description;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEmpty() {
        return subject.isEmpty() && description.isEmpty();
    }
}

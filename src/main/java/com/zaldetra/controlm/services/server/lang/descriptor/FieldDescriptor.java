package com.zaldetra.controlm.services.server.lang.descriptor;

/** A single-valued property. An encrypted one holds a secret, such as a password. */
public class FieldDescriptor extends Descriptor {
    private final boolean encrypted;

    public FieldDescriptor(String keyword, String domainName, boolean encrypted) {
        super(keyword, domainName);
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}

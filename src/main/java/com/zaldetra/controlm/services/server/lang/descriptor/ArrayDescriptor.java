package com.zaldetra.controlm.services.server.lang.descriptor;

/** A property holding a list of sub-objects, all of the target type. */
public class ArrayDescriptor extends Descriptor {
    private final TypeDescriptor targetType;

    public ArrayDescriptor(String keyword, String domainName, TypeDescriptor targetType) {
        super(keyword, domainName);
        this.targetType = targetType;
    }

    public TypeDescriptor getTargetType() {
        return targetType;
    }
}

package com.zaldetra.controlm.services.server.lang.domain;

import com.zaldetra.controlm.services.server.lang.descriptor.DescriptorsCollection;
import com.zaldetra.controlm.services.server.lang.descriptor.TypeDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A named object of a domain type, such as a connection profile, with the descriptors of the
 * properties that were given for it and its sub-objects.
 */
public class DomainObject {
    private final String name;
    private final TypeDescriptor typeDesc;
    private final DescriptorsCollection recordedDescriptors;
    private List<DomainObject> subObjects;

    public DomainObject(String name, TypeDescriptor typeDesc, DescriptorsCollection recordedDescriptors) {
        this.name = name;
        this.typeDesc = typeDesc;
        this.recordedDescriptors = recordedDescriptors;
    }

    public String getName() {
        return name;
    }

    public TypeDescriptor getTypeDesc() {
        return typeDesc;
    }

    /** The keyword of the object's type. */
    public String getType() {
        return typeDesc.getKeyword();
    }

    public DescriptorsCollection getRecordedDescriptors() {
        return recordedDescriptors;
    }

    /** The sub-objects, or null when the object has none. */
    public List<DomainObject> getSubObjects() {
        return subObjects;
    }

    public void addSubObject(DomainObject subObject) {
        if (subObjects == null) {
            subObjects = new ArrayList<>();
        }
        subObjects.add(subObject);
    }
}

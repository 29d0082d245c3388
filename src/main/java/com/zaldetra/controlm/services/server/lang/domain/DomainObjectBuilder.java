package com.zaldetra.controlm.services.server.lang.domain;

import com.zaldetra.controlm.services.server.lang.descriptor.Descriptor;
import com.zaldetra.controlm.services.server.lang.descriptor.DescriptorsCollection;
import com.zaldetra.controlm.services.server.lang.descriptor.TypeDescriptor;

/** Collects the properties given for an object of one type, then builds the object. */
public class DomainObjectBuilder {
    private final TypeDescriptor typeDesc;
    private final DescriptorsCollection recordedDescriptors = new DescriptorsCollection();

    public DomainObjectBuilder(TypeDescriptor typeDesc) {
        this.typeDesc = typeDesc;
    }

    public TypeDescriptor getTypeDesc() {
        return typeDesc;
    }

    /** Records that the property of this descriptor was given. */
    public DomainObjectBuilder record(Descriptor descriptor) {
        recordedDescriptors.add(descriptor);
        return this;
    }

    /**
     * Builds the object; with an XML-bound value holding its property values, an
     * XmlableDomainObject.
     */
    public DomainObject build(String name, Object xmlValue) {
        DescriptorsCollection recorded = new DescriptorsCollection();
        recorded.putAll(recordedDescriptors);
        return xmlValue == null
                ? new DomainObject(name, typeDesc, recorded)
                : new XmlableDomainObject(name, typeDesc, recorded, xmlValue);
    }
}

package com.zaldetra.controlm.services.server.lang.descriptor;

import java.util.LinkedHashMap;

/** Descriptors by keyword, in the order they were added. */
public class DescriptorsCollection extends LinkedHashMap<String, Descriptor> {

    public void add(Descriptor descriptor) {
        put(descriptor.getKeyword(), descriptor);
    }
}

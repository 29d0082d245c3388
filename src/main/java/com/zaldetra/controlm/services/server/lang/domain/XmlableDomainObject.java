package com.zaldetra.controlm.services.server.lang.domain;

import com.zaldetra.controlm.services.server.lang.descriptor.DescriptorsCollection;
import com.zaldetra.controlm.services.server.lang.descriptor.TypeDescriptor;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A domain object whose property values are held by an XML-bound (JAXB) object, the one its
 * type's bytecode type names. Property domain names are the field names of that object.
 */
public class XmlableDomainObject extends DomainObject {
    private final Object xmlValue;

    public XmlableDomainObject(String name, TypeDescriptor typeDesc, DescriptorsCollection recordedDescriptors, Object xmlValue) {
        super(name, typeDesc, recordedDescriptors);
        this.xmlValue = xmlValue;
    }

    /**
     * Looks the properties up in the XML-bound object and the XML-bound objects it holds, depth
     * first. A property is in the result, with the first value found as text, only when some
     * object of the tree has it set.
     */
    public Map<String, String> getPropertyValuesFromObjectTree(String... domainNames) {
        Map<String, String> found = new HashMap<>();
        collect(xmlValue, new HashSet<>(Arrays.asList(domainNames)), found);
        return found;
    }

    private static void collect(Object node, Set<String> names, Map<String, String> found) {
        if (node instanceof JAXBElement) {
            node = ((JAXBElement<?>) node).getValue();
        }
        if (node instanceof Iterable) {
            for (Object item : (Iterable<?>) node) {
                collect(item, names, found);
            }
            return;
        }
        if (node == null || !isXmlBound(node.getClass())) {
            return;
        }
        for (Class<?> c = node.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(node);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    continue; // a field that can't be read holds no property value
                }
                if (value instanceof JAXBElement) {
                    value = ((JAXBElement<?>) value).getValue();
                }
                if (value == null) {
                    continue;
                }
                if (names.contains(field.getName()) && !found.containsKey(field.getName()) && !isXmlBound(value.getClass())) {
                    found.put(field.getName(), String.valueOf(value));
                }
                collect(value, names, found);
            }
        }
    }

    private static boolean isXmlBound(Class<?> type) {
        return type.isAnnotationPresent(XmlType.class) || type.isAnnotationPresent(XmlRootElement.class);
    }
}

package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Attribute_Type complex type: one named value of a topology component, such as
 * CTMType, CompatibilityVersion or OwnedBy.
 * <pre>{@code
 * <complexType name="Attribute_Type">
 *   <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   <attribute name="Value" type="{http://www.w3.org/2001/XMLSchema}string"/>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute_Type")
public class AttributeType {

    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "Value")
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for AdditionalAttributes_Type complex type.
 * <pre>{@code
 * <complexType name="AdditionalAttributes_Type">
 *   <sequence>
 *     <element name="Attribute" type="{}Attribute_Type" maxOccurs="unbounded" minOccurs="0"/>
 *   </sequence>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalAttributes_Type", propOrder = {
    "attribute"
})
public class AdditionalAttributesType {

    @XmlElement(name = "Attribute")
    protected List<AttributeType> attribute;

    /**
     * Gets the live list of attributes, created empty on first use; add to it to add attributes.
     */
    public List<AttributeType> getAttribute() {
        if (attribute == null) {
            attribute = new ArrayList<>();
        }
        return this.attribute;
    }

}

package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Component_Type complex type: one node of the scheduling topology that CMS
 * answers carry.
 * <pre>{@code
 * <complexType name="Component_Type">
 *   <sequence>
 *     <element name="ComponentKey" type="{}ComponentKey_Type"/>
 *     <element name="Attributes" type="{}ComponentsAttributes_Type" minOccurs="0"/>
 *     <element name="SubComponents" type="{}SubComponents_Type" minOccurs="0"/>
 *   </sequence>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Component_Type", propOrder = {
    "componentKey",
    "attributes",
    "subComponents"
})
public class ComponentType {

    @XmlElement(name = "ComponentKey", required = true)
    protected ComponentKeyType componentKey;
    @XmlElement(name = "Attributes")
    protected ComponentsAttributesType attributes;
    // Null for a leaf component.
    @XmlElement(name = "SubComponents")
    protected SubComponentsType subComponents;

    public ComponentKeyType getComponentKey() {
        return componentKey;
    }

    public void setComponentKey(ComponentKeyType value) {
        this.componentKey = value;
    }

    public ComponentsAttributesType getAttributes() {
        return attributes;
    }

    public void setAttributes(ComponentsAttributesType value) {
        this.attributes = value;
    }

    public SubComponentsType getSubComponents() {
        return subComponents;
    }

    public void setSubComponents(SubComponentsType value) {
        this.subComponents = value;
    }

}

package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ComponentsAttributes_Type complex type: the state of a topology component.
 * <pre>{@code
 * <complexType name="ComponentsAttributes_Type">
 *   <sequence>
 *     <element name="Version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *     <element name="CurrentState" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *     <element name="AdditionalAttributes" type="{}AdditionalAttributes_Type" minOccurs="0"/>
 *   </sequence>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComponentsAttributes_Type", propOrder = {
    "version",
    "currentState",
    "additionalAttributes"
})
public class ComponentsAttributesType {

    // Installation version; a CTM server may send it short, e.g. "921".
    @XmlElement(name = "Version")
    protected String version;
    // e.g. "Up" or "Unavailable".
    @XmlElement(name = "CurrentState")
    protected String currentState;
    @XmlElement(name = "AdditionalAttributes")
    protected AdditionalAttributesType additionalAttributes;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String value) {
        this.currentState = value;
    }

    public AdditionalAttributesType getAdditionalAttributes() {
        return additionalAttributes;
    }

    public void setAdditionalAttributes(AdditionalAttributesType value) {
        this.additionalAttributes = value;
    }

}

package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SubComponents_Type complex type: the components under another one (agents
 * under a CTM server, control modules under an agent).
 * <pre>{@code
 * <complexType name="SubComponents_Type">
 *   <sequence>
 *     <element name="Component" type="{}Component_Type" maxOccurs="unbounded" minOccurs="0"/>
 *   </sequence>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubComponents_Type", propOrder = {
    "component"
})
public class SubComponentsType {

    @XmlElement(name = "Component")
    protected List<ComponentType> component;

    /**
     * Gets the live list of sub-components, created empty on first use.
     */
    public List<ComponentType> getComponent() {
        if (component == null) {
            component = new ArrayList<>();
        }
        return this.component;
    }

}

package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ComponentKey_Type complex type: what identifies a topology component.
 * <pre>{@code
 * <complexType name="ComponentKey_Type">
 *   <attribute name="Type" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   <attribute name="NodeID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   <attribute name="ApplType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   <attribute name="CMVer" type="{http://www.w3.org/2001/XMLSchema}string"/>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComponentKey_Type")
public class ComponentKeyType {

    // e.g. "CTM_Server", "CTM_Agent", "CTM_CM".
    @XmlAttribute(name = "Type", required = true)
    protected String type;
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    // Host of an agent, and of the control modules installed on it.
    @XmlAttribute(name = "NodeID")
    protected String nodeID;
    // Application type and version of a control module (CTM_CM only), e.g. "FILE_TRANS".
    @XmlAttribute(name = "ApplType")
    protected String applType;
    @XmlAttribute(name = "CMVer")
    protected String cmVer;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String value) {
        this.nodeID = value;
    }

    public String getApplType() {
        return applType;
    }

    public void setApplType(String value) {
        this.applType = value;
    }

    public String getCMVer() {
        return cmVer;
    }

    public void setCMVer(String value) {
        this.cmVer = value;
    }

}

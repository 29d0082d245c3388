package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Error_Type complex type: the error a CMS answer carries under
 * //ECSCM/BODY/Error.
 * <pre>{@code
 * <complexType name="Error_Type">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Message" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ExtendedMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Error_Type", propOrder = {
    "message",
    "extendedMessage"
})
public class ErrorType {

    @XmlElement(name = "Message", required = true)
    protected String message;
    // Absent in most answers, so null until a reader fills in a default.
    @XmlElement(name = "ExtendedMessage")
    protected String extendedMessage;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getExtendedMessage() {
        return extendedMessage;
    }

    public void setExtendedMessage(String value) {
        this.extendedMessage = value;
    }

}

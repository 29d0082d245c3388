package com.zaldetra.controlm.services.server.lang.descriptor;

/**
 * Describes a domain type, such as "ConnectionProfile:FileTransfer". A type may refine a parent
 * type and is a type of each of its ancestors.
 */
public class TypeDescriptor {
    private final String keyword;
    private final TypeDescriptor parent;
    private final String typeDisplayInCode;
    private final String bytecodeType;
    private final String xmlParent;

    /**
     * @param keyword           the type's keyword
     * @param parent            the type it refines, or null
     * @param typeDisplayInCode the type as written in code; null means the keyword
     * @param bytecodeType      the class name of the XML-bound object holding its values, or null
     * @param xmlParent         the XML element that holds the type's element, or null
     */
    public TypeDescriptor(String keyword, TypeDescriptor parent, String typeDisplayInCode, String bytecodeType, String xmlParent) {
        this.keyword = keyword;
        this.parent = parent;
        this.typeDisplayInCode = typeDisplayInCode != null ? typeDisplayInCode : keyword;
        this.bytecodeType = bytecodeType;
        this.xmlParent = xmlParent;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getTypeDisplayInCode() {
        return typeDisplayInCode;
    }

    public String getBytecodeType() {
        return bytecodeType;
    }

    public String getXmlParent() {
        return xmlParent;
    }

    /** True when this type or one of the types it refines has the keyword. */
    public boolean isTypeOf(String typeKeyword) {
        for (TypeDescriptor type = this; type != null; type = type.parent) {
            if (type.keyword.equals(typeKeyword)) {
                return true;
            }
        }
        return false;
    }
}

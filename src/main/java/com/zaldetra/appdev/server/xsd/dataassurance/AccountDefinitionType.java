package com.zaldetra.appdev.server.xsd.dataassurance;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * <p>Java class for AccountDefinition_Type complex type.
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>{@code
 * <complexType name="AccountDefinition_Type">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="AccountName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="Description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabaseHostName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabasePort" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         <element name="ConnectionType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="DatabaseName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabaseSchema" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabaseUser" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabasePassword" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="SnowflakeAuthenticationMethod" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="SnowflakeKeyPath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="SnowflakeKeyPassphrase" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="SnowflakeWarehouse" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabricksHttpPath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabricksCatalog" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabricksAuthenticationMethod" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabricksClientId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="DatabricksClientSecret" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="OracleService" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="FileFilterMethod" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="FilePath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="FileRecentOnly" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0" default="false"/>
 *         <element name="FileMaxAgeInHours" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         <element name="FilePattern" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="CsvContainsHeader" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0" default="true"/>
 *         <element name="CsvDelimiter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccountDefinition_Type", propOrder = {
    "accountName",
    "description",
    "databaseHostName",
    "databasePort",
    "connectionType",
    "databaseName",
    "databaseSchema",
    "databaseUser",
    "databasePassword",
    "snowflakeAuthenticationMethod",
    "snowflakeKeyPath",
    "snowflakeKeyPassphrase",
    "snowflakeWarehouse",
    "databricksHttpPath",
    "databricksCatalog",
    "databricksAuthenticationMethod",
    "databricksClientId",
    "databricksClientSecret",
    "oracleService",
    "fileFilterMethod",
    "filePath",
    "fileRecentOnly",
    "fileMaxAgeInHours",
    "filePattern",
    "csvContainsHeader",
    "csvDelimiter"
})
public class AccountDefinitionType {

    // Access is by field, so JAXB reads and writes these fields directly and never calls the
    // setters below. A check added to a setter will not run on parsed input. Every field name must
    // also appear in propOrder, whose order fixes the element sequence the schema requires.
    // Renaming a field without updating that list makes creating the JAXB context fail.
    // AccountName is required by the schema, but nothing in this class rejects null, so the
    // requirement holds only where the document is validated against the schema.
    @XmlElement(name = "AccountName", required = true)
    protected String accountName;
    // Optional elements map to null when absent, and none of the getters below substitutes a
    // default.
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "DatabaseHostName")
    protected String databaseHostName;
    // Boxed Integer rather than int because the element is optional. Null means no port was given,
    // which a primitive would turn into 0. xs:int keeps the value within the 32-bit signed range.
    @XmlElement(name = "DatabasePort")
    protected Integer databasePort;
    // Required like AccountName, with the same caveat that the schema enforces it, not this class.
    // No field below is tied to this value here; each may be set or null whatever the connection
    // type is.
    @XmlElement(name = "ConnectionType", required = true)
    protected String connectionType;
    @XmlElement(name = "DatabaseName")
    protected String databaseName;
    @XmlElement(name = "DatabaseSchema")
    protected String databaseSchema;
    @XmlElement(name = "DatabaseUser")
    protected String databaseUser;
    // This field, SnowflakeKeyPassphrase and DatabricksClientSecret are ordinary strings. They are
    // marshalled as element text like every other field.
    @XmlElement(name = "DatabasePassword")
    protected String databasePassword;
    @XmlElement(name = "SnowflakeAuthenticationMethod")
    protected String snowflakeAuthenticationMethod;
    @XmlElement(name = "SnowflakeKeyPath")
    protected String snowflakeKeyPath;
    @XmlElement(name = "SnowflakeKeyPassphrase")
    protected String snowflakeKeyPassphrase;
    @XmlElement(name = "SnowflakeWarehouse")
    protected String snowflakeWarehouse;
    @XmlElement(name = "DatabricksHttpPath")
    protected String databricksHttpPath;
    @XmlElement(name = "DatabricksCatalog")
    protected String databricksCatalog;
    @XmlElement(name = "DatabricksAuthenticationMethod")
    protected String databricksAuthenticationMethod;
    @XmlElement(name = "DatabricksClientId")
    protected String databricksClientId;
    @XmlElement(name = "DatabricksClientSecret")
    protected String databricksClientSecret;
    @XmlElement(name = "OracleService")
    protected String oracleService;
    @XmlElement(name = "FileFilterMethod")
    protected String fileFilterMethod;
    @XmlElement(name = "FilePath")
    protected String filePath;
    // defaultValue only applies when the element is present but empty. When FileRecentOnly is
    // absent, the field stays null, so callers must treat null as the schema default of false
    // themselves.
    @XmlElement(name = "FileRecentOnly", defaultValue = "false")
    protected Boolean fileRecentOnly;
    // xs:integer is unbounded, hence BigInteger. The schema sets no lower bound, so zero or
    // negative hour counts pass through unchanged. Narrowing with intValue() keeps only the low 32
    // bits, e.g. 2^32 + 5 becomes 5; intValueExact() throws instead.
    @XmlElement(name = "FileMaxAgeInHours")
    protected BigInteger fileMaxAgeInHours;
    @XmlElement(name = "FilePattern")
    protected String filePattern;
    // Same rule as FileRecentOnly, but here the schema default is true. An absent
    // CsvContainsHeader leaves null, which callers must read as true, not false.
    @XmlElement(name = "CsvContainsHeader", defaultValue = "true")
    protected Boolean csvContainsHeader;
    // The schema allows a string of any length here; nothing limits it to a single character.
    @XmlElement(name = "CsvDelimiter")
    protected String csvDelimiter;

    /**
     * Gets the value of the accountName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Sets the value of the accountName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccountName(String value) {
        this.accountName = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the databaseHostName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseHostName() {
        return databaseHostName;
    }

    /**
     * Sets the value of the databaseHostName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseHostName(String value) {
        this.databaseHostName = value;
    }

    /**
     * Gets the value of the databasePort property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDatabasePort() {
        // Null when no port was supplied, so auto-unboxing to int throws NullPointerException.
        return databasePort;
    }

    /**
     * Sets the value of the databasePort property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDatabasePort(Integer value) {
        this.databasePort = value;
    }

    /**
     * Gets the value of the connectionType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * Sets the value of the connectionType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConnectionType(String value) {
        this.connectionType = value;
    }

    /**
     * Gets the value of the databaseName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Sets the value of the databaseName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseName(String value) {
        this.databaseName = value;
    }

    /**
     * Gets the value of the databaseSchema property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseSchema() {
        return databaseSchema;
    }

    /**
     * Sets the value of the databaseSchema property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseSchema(String value) {
        this.databaseSchema = value;
    }

    /**
     * Gets the value of the databaseUser property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseUser() {
        return databaseUser;
    }

    /**
     * Sets the value of the databaseUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseUser(String value) {
        this.databaseUser = value;
    }

    /**
     * Gets the value of the databasePassword property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabasePassword() {
        return databasePassword;
    }

    /**
     * Sets the value of the databasePassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabasePassword(String value) {
        this.databasePassword = value;
    }

    /**
     * Gets the value of the snowflakeAuthenticationMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSnowflakeAuthenticationMethod() {
        return snowflakeAuthenticationMethod;
    }

    /**
     * Sets the value of the snowflakeAuthenticationMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSnowflakeAuthenticationMethod(String value) {
        this.snowflakeAuthenticationMethod = value;
    }

    /**
     * Gets the value of the snowflakeKeyPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSnowflakeKeyPath() {
        return snowflakeKeyPath;
    }

    /**
     * Sets the value of the snowflakeKeyPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSnowflakeKeyPath(String value) {
        this.snowflakeKeyPath = value;
    }

    /**
     * Gets the value of the snowflakeKeyPassphrase property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSnowflakeKeyPassphrase() {
        return snowflakeKeyPassphrase;
    }

    /**
     * Sets the value of the snowflakeKeyPassphrase property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSnowflakeKeyPassphrase(String value) {
        this.snowflakeKeyPassphrase = value;
    }

    /**
     * Gets the value of the snowflakeWarehouse property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSnowflakeWarehouse() {
        return snowflakeWarehouse;
    }

    /**
     * Sets the value of the snowflakeWarehouse property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSnowflakeWarehouse(String value) {
        this.snowflakeWarehouse = value;
    }

    /**
     * Gets the value of the databricksHttpPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabricksHttpPath() {
        return databricksHttpPath;
    }

    /**
     * Sets the value of the databricksHttpPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabricksHttpPath(String value) {
        this.databricksHttpPath = value;
    }

    /**
     * Gets the value of the databricksCatalog property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabricksCatalog() {
        return databricksCatalog;
    }

    /**
     * Sets the value of the databricksCatalog property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabricksCatalog(String value) {
        this.databricksCatalog = value;
    }

    /**
     * Gets the value of the databricksAuthenticationMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabricksAuthenticationMethod() {
        return databricksAuthenticationMethod;
    }

    /**
     * Sets the value of the databricksAuthenticationMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabricksAuthenticationMethod(String value) {
        this.databricksAuthenticationMethod = value;
    }

    /**
     * Gets the value of the databricksClientId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabricksClientId() {
        return databricksClientId;
    }

    /**
     * Sets the value of the databricksClientId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabricksClientId(String value) {
        this.databricksClientId = value;
    }

    /**
     * Gets the value of the databricksClientSecret property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabricksClientSecret() {
        return databricksClientSecret;
    }

    /**
     * Sets the value of the databricksClientSecret property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabricksClientSecret(String value) {
        this.databricksClientSecret = value;
    }

    /**
     * Gets the value of the oracleService property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOracleService() {
        return oracleService;
    }

    /**
     * Sets the value of the oracleService property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOracleService(String value) {
        this.oracleService = value;
    }

    /**
     * Gets the value of the fileFilterMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileFilterMethod() {
        return fileFilterMethod;
    }

    /**
     * Sets the value of the fileFilterMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileFilterMethod(String value) {
        this.fileFilterMethod = value;
    }

    /**
     * Gets the value of the filePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the value of the filePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilePath(String value) {
        this.filePath = value;
    }

    /**
     * Gets the value of the fileRecentOnly property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFileRecentOnly() {
        // Returns a Boolean that is null when the element was absent. Using it directly in an
        // if-condition then throws NullPointerException. Absent means false per the schema.
        return fileRecentOnly;
    }

    /**
     * Sets the value of the fileRecentOnly property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFileRecentOnly(Boolean value) {
        this.fileRecentOnly = value;
    }

    /**
     * Gets the value of the fileMaxAgeInHours property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getFileMaxAgeInHours() {
        // May be null; see the field for how narrowing to a primitive behaves.
        return fileMaxAgeInHours;
    }

    /**
     * Sets the value of the fileMaxAgeInHours property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setFileMaxAgeInHours(BigInteger value) {
        this.fileMaxAgeInHours = value;
    }

    /**
     * Gets the value of the filePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilePattern() {
        return filePattern;
    }

    /**
     * Sets the value of the filePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilePattern(String value) {
        this.filePattern = value;
    }

    /**
     * Gets the value of the csvContainsHeader property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isCsvContainsHeader() {
        // Null when the element was absent, which per the schema means true. Unboxing it directly
        // throws NullPointerException.
        return csvContainsHeader;
    }

    /**
     * Sets the value of the csvContainsHeader property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setCsvContainsHeader(Boolean value) {
        this.csvContainsHeader = value;
    }

    /**
     * Gets the value of the csvDelimiter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCsvDelimiter() {
        return csvDelimiter;
    }

    /**
     * Sets the value of the csvDelimiter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCsvDelimiter(String value) {
        this.csvDelimiter = value;
    }

}

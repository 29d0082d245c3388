package com.zaldetra.controlm.services.server.helpers;

import com.zaldetra.controlm.services.server.comm.EmDataProvider;
import com.zaldetra.controlm.services.server.lang.descriptor.ArrayDescriptor;
import com.zaldetra.controlm.services.server.lang.descriptor.Descriptor;
import com.zaldetra.controlm.services.server.lang.descriptor.DescriptorsCollection;
import com.zaldetra.controlm.services.server.lang.descriptor.FieldDescriptor;
import com.zaldetra.controlm.services.server.lang.descriptor.TypeDescriptor;
import com.zaldetra.controlm.services.server.lang.domain.DomainObject;
import com.zaldetra.controlm.services.server.lang.domain.DomainObjectBuilder;
import com.zaldetra.controlm.services.server.lang.domain.XmlableDomainObject;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationMessage;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IValidationMessage;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IValidationResult;
import com.zaldetra.controlm.studio.infrastructure.interfaces.ValidationSeverity;
import com.zaldetra.vault.descriptor.parameters.ProviderInterface;
import com.zaldetra.vault.secretlocator.SecretHolder;
import com.zaldetra.vault.secretlocator.SecretLocator;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaultSecretLocatorHelper {

    private static final Logger log = LoggerFactory.getLogger(VaultSecretLocatorHelper.class.getName());

    /**
     * One encrypted property found in the object tree. Holds its owning object's name, the
     * descriptor keyword used as display name, the domain name used in the context path, and the
     * raw value.
     */
    static class SecretLocatorField {
        private final String objectName;
        private final String displayName;
        private final String domainName;
        private final String value;

        public SecretLocatorField(String objectName, String displayName, String domainName, String value) {
            this.objectName = objectName;
            this.displayName = displayName;
            this.domainName = domainName;
            this.value = value;
        }

        public String getObjectName() {
            return objectName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getValue() {
            return value;
        }

        /**
         * The value is left out, so the debug log of found fields does not print secret contents.
         */
        @Override
        public String toString() {
            return new StringJoiner(", ", SecretLocatorField.class.getSimpleName() + "[", "]")
                    .add("objectName='" + objectName + "'")
                    .add("displayName='" + displayName + "'")
                    .add("domainName='" + domainName + "'")
                    .toString();
        }
    }

    /**
     * Validates encrypted fields with Vault Secret Locator for the given data object.
     * If the data object is not supported, it returns without performing any validation.
     *
     * @param dataObject       The data object containing the encrypted fields to validate.
     * @param validationResult The validation result to update with any errors found.
     * @param request          The HTTP servlet request.
     */
    public static void validateEncryptedFieldsWithSecretLocator(DomainObject dataObject, IValidationResult validationResult, HttpServletRequest request) {
        log.debug("Validating encrypted fields with Vault Secret Locator: {}", dataObject.getName());

        if (!secretLocatorSupportedConnectionProfileTypes(dataObject.getTypeDesc())) {
            return; // return as the secrets locator is not supported for the given data object
        }
        // A null request or path info counts as not a test.
        boolean isTestRequest = request != null && request.getPathInfo() != null && request.getPathInfo().startsWith("/deploy/connectionprofile/test");

        // support for secrets locator only if the Connection Profile is centralized or a test is requested
        boolean isVaultSecretLocatorAllowed = ConnectionProfilesHelper.isCentralizedConnectionProfile(dataObject) || isTestRequest;
        // remove validation errors that are related to secret locator when the secret locator is allowed
        if(isVaultSecretLocatorAllowed)
        {
            // Runs before this method adds its own messages, so only errors already present on
            // locator-valued fields can be dropped.
            removeValidationErrorsForFieldsWithSecretLocator(dataObject, validationResult);
        }

        List<SecretLocatorField> encryptedFields = new ArrayList<>();
        findEncryptedPropertiesWithSecretLocator(dataObject, encryptedFields);
        log.debug("Encrypted properties with Vault Secret Locator: {}", encryptedFields);
        // One holder is shared by every field parsed in this call.
        SecretHolder secretHolder = new SecretHolder();
        for (SecretLocatorField encryptedField : encryptedFields) {
            String value = encryptedField.getValue();
            if (value != null) {
                SecretLocator secretLocator = SecretLocator.fromXml(value, secretHolder, ProviderInterface.API);
                // A value that does not parse as a locator is treated as a plain secret and not
                // checked.
                if (secretLocator == null) {
                    continue;
                }
                // A well-formed locator where locators are not allowed yields a single "Type"
                // error, and its values are not checked. Otherwise, including a malformed
                // structure in a local profile, every per-key error from validateValues becomes
                // its own message.
                if (secretLocator.isValidStructure() && !isVaultSecretLocatorAllowed) {
                    ValidationMessage validationMessage = createValidationMessage(dataObject, encryptedField, "Type", "Vault Secret Locator is not supported in Local Connection Profile");
                    validationResult.addMessage(validationMessage);
                }else {
                    Map<String, List<String>> invalidLocatorKeyValues = secretLocator.validateValues();
                    for (String locatorField : invalidLocatorKeyValues.keySet()) {
                        for (String error : invalidLocatorKeyValues.get(locatorField)) {
                            ValidationMessage validationMessage = createValidationMessage(dataObject, encryptedField, locatorField, error);
                            validationResult.addMessage(validationMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a ValidationMessage for the given data object and encrypted field.
     *
     * @param dataObject     The data object containing the encrypted fields.
     * @param encryptedField The encrypted field with the Vault Secret Locator.
     * @param locatorField   The specific field in the Vault Secret Locator that has an error.
     * @param error          The error message describing the validation error.
     * @return A ValidationMessage object containing the error details.
     */
    private static ValidationMessage createValidationMessage(DomainObject dataObject, SecretLocatorField encryptedField, String locatorField, String error) {
        ValidationMessage message = new ValidationMessage();
        message.setMessage(error);
        message.setSeverity(ValidationSeverity.Error.getValue());
        String subObjectName = dataObject.getName().equals(encryptedField.getObjectName()) ? "" : " -> " + encryptedField.getObjectName();
        String displayContextBasePath = "Account: " + dataObject.getName() + subObjectName;
        message.setDisplayContextBasePath(displayContextBasePath);
        String objectName = dataObject.getName().equals(encryptedField.getObjectName()) ? dataObject.getName() : encryptedField.getObjectName();
        message.setContextPath("VaultSecretLocator." + objectName + "." + encryptedField.getDomainName());
        message.setDisplayName(encryptedField.getDisplayName() + " -> Secret -> " + locatorField);
        return message;
    }

    /**
     * Checks if the given TypeDescriptor is supported for Vault Secret Locator validation.
     * Supported types include AI and File Transfer connection profiles and Endpoint types.
     *
     * @param typeDesc The TypeDescriptor to check.
     * @return true if the type is supported, false otherwise.
     */
    public static boolean secretLocatorSupportedConnectionProfileTypes(TypeDescriptor typeDesc) {
        // Supported types are the AI account bytecode type, ApplicationIntegrator and FileTransfer
        // profiles matched by type or by substring of the display text, and Endpoint Dest/Src.
        log.debug("secretLocatorSupportedConnectionProfileTypes: {}", typeDesc.getTypeDisplayInCode());
        return  "com.zaldetra.appdev.server.xsd.ai.AccountDefinitionType".equals(typeDesc.getBytecodeType()) ||
                // support for ConnectionProfile:ApplicationIntegrator
                typeDesc.isTypeOf("ConnectionProfile:ApplicationIntegrator") ||
                typeDesc.getTypeDisplayInCode().contains("ConnectionProfile:ApplicationIntegrator") ||
                // support for ConnectionProfile:FileTransfer
                typeDesc.isTypeOf("ConnectionProfile:FileTransfer") ||
                typeDesc.getTypeDisplayInCode().contains("ConnectionProfile:FileTransfer") ||
                // support for Endpoint:Dest and Endpoint:Src
                typeDesc.isTypeOf("Endpoint:Dest") ||
                typeDesc.isTypeOf("Endpoint:Src");
    }

    /**
     * Finds all encrypted properties with a value in the given DomainObject and its sub objects.
     *
     * @param domainObject    The domain object to search.
     * @param encryptedFields The list to populate with found encrypted fields.
     */

    private static void findEncryptedPropertiesWithSecretLocator(DomainObject domainObject, List<SecretLocatorField> encryptedFields) {
        log.debug("findEncryptedPropertiesWithSecretLocator: {} of type {}", domainObject.getName(), domainObject.getTypeDesc().getTypeDisplayInCode());
        // look inside the sub objects of the domainObject
        if (domainObject.getSubObjects() != null) {
            for (DomainObject subObj : domainObject.getSubObjects()) {
                findEncryptedPropertiesWithSecretLocator(subObj, encryptedFields);
            }
        }
        DescriptorsCollection descriptorsCollection = domainObject.getRecordedDescriptors();
        for (Descriptor descriptor : descriptorsCollection.values()) {
            log.debug("Looking for array descriptor: {}", descriptor.getClass());
            if (descriptor instanceof ArrayDescriptor) {
                // the items of an array are sub-objects of the target type, all searched above
                continue;
            } else if (descriptor instanceof FieldDescriptor && ((FieldDescriptor) descriptor).isEncrypted() && descriptor.getDomainName() != null) {
                // Only XmlableDomainObject can supply property values. Encrypted fields on other
                // objects are not collected.
                if (domainObject instanceof XmlableDomainObject) {
                    Map<String, String> encryptedFieldWithValue = ((XmlableDomainObject) domainObject).getPropertyValuesFromObjectTree(descriptor.getDomainName());
                    // A missing key means the property is not set, so the field is skipped.
                    if (!encryptedFieldWithValue.containsKey(descriptor.getDomainName())) {
                        continue;
                    }
                    String value = encryptedFieldWithValue.get(descriptor.getDomainName());
                    // The decrypted value replaces the raw one when available. If both are null
                    // the field is skipped.
                    String valueFromXmlEncodedField = ConnectionProfileHelperHasRealPassword.getDecryptedPassword(domainObject, (FieldDescriptor) descriptor, value);
                    if (valueFromXmlEncodedField != null) {
                        value = valueFromXmlEncodedField;
                    }
                    if (value == null) {
                        continue;
                    }
                    SecretLocatorField secretLocatorField = new SecretLocatorField(domainObject.getName(), descriptor.getKeyword(), descriptor.getDomainName(), value);
                    encryptedFields.add(secretLocatorField);
                }
            }
        }
    }

    /**
     * Removes validation errors associated with fields that use Vault Secret Locator format.
     *
     * @param dataObject       The data object containing the fields to check.
     * @param validationResult The validation result to update.
     */
    static void removeValidationErrorsForFieldsWithSecretLocator(DomainObject dataObject, IValidationResult validationResult) {
        if (validationResult.isValid() || !secretLocatorSupportedConnectionProfileTypes(dataObject.getTypeDesc())) {
            return; // nothing to remove
        }

        // Messages are collected first and removed afterwards, so the message list is not modified
        // while it is being streamed.
        List<IValidationMessage> messagesToRemove = validationResult.getMessages().stream().filter(message -> {
            if(message.getValue() == null) {
                return false; // No value, so no need to remove
            }
            // Parsing uses a fresh holder per message, so nothing is shared between messages.
            SecretLocator secretLocator = SecretLocator.fromXml(message.getValue().toString(), new SecretHolder(), ProviderInterface.API);
            boolean isVaultSecretLocator = secretLocator != null && secretLocator.isValidStructure();
            if(isVaultSecretLocator) {
                log.debug("Removing validation error message {} for object in context path {}", message.getMessage(), message.getContextPath());
            }
            return isVaultSecretLocator;
        }).collect(Collectors.toList());
        messagesToRemove.forEach(validationResult::removeMessage);
    }

    /**
     * Checks if the Vault Secret Locator is supported for the given domain object builder
     *
     * @param domainObjectBuilder The DomainObjectBuilder containing the domain object information.
     * @param emDataProvider      The DataProvider for accessing EM version data.
     * @return true if the Vault Secret Locator is supported, false otherwise.
     */

    public static boolean isSecretLocatorSupported(DomainObjectBuilder domainObjectBuilder, EmDataProvider emDataProvider) {
        boolean supportedVersion = false;

        // Database connection profile type, DataAssurance type or SSIS
        boolean isDBType = domainObjectBuilder.getTypeDesc().isTypeOf("ConnectionProfile:Database");
        boolean isDataAssuranceType = domainObjectBuilder.getTypeDesc().isTypeOf("ConnectionProfile:DataAssurance");
        // A Package counts as SSIS when it has no XML parent or its parent is "SSIS".
        boolean isSSISType = (domainObjectBuilder.getTypeDesc().getXmlParent() == null || "SSIS".equals(domainObjectBuilder.getTypeDesc().getXmlParent())) && domainObjectBuilder.getTypeDesc().isTypeOf("Package");

        // check for version
        try {
            supportedVersion = VersionHelper.compareProductVersion(emDataProvider.getEmVersion(), "9.0.21.300") >= 0;
            boolean isVersionAtLeast922100 = VersionHelper.compareProductVersion(emDataProvider.getEmVersion(), "9.0.22.100") >= 0;
            if(isVersionAtLeast922100) {
                // if the version is at least 922100 and the connection type supports a vault secret locator, return true
                if(isDBType || isSSISType || isDataAssuranceType) {
                    log.debug("Version is at least 922100 and the connection type supports a vault secret locator.");
                    return true;
                }
            }
        } catch (Exception ex) {
            log.error("Failed to check EM version: {}", ex.getMessage());
        }

        return supportedVersion && secretLocatorSupportedConnectionProfileTypes(domainObjectBuilder.getTypeDesc());
    }
}

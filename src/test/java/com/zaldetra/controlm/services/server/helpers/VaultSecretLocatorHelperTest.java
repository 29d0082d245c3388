package com.zaldetra.controlm.services.server.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.appdev.server.xsd.dataassurance.AccountDefinitionType;
import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.controlm.services.server.comm.EmDataProvider;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.lang.descriptor.ArrayDescriptor;
import com.zaldetra.controlm.services.server.lang.descriptor.FieldDescriptor;
import com.zaldetra.controlm.services.server.lang.descriptor.TypeDescriptor;
import com.zaldetra.controlm.services.server.lang.domain.DomainObject;
import com.zaldetra.controlm.services.server.lang.domain.DomainObjectBuilder;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationMessage;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IValidationMessage;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IValidationResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class VaultSecretLocatorHelperTest {

    /**
     * GOOD only serves as the value of the seeded password error. BAD_VALUES names Azure with a
     * VaultName but no Name, and the expected texts report it as two errors. NO_TYPE lacks the
     * Type element, which gives "Type is missing".
     */
    static final String GOOD = "<SecretLocator><Type>AWS</Type><Name>prod/db</Name></SecretLocator>";
    static final String BAD_VALUES = "<SecretLocator><Type>Azure</Type><VaultName>x</VaultName></SecretLocator>";
    static final String NO_TYPE = "<SecretLocator><Name>a</Name></SecretLocator>";

    /**
     * FILE_TRANSFER has PROFILE as its parent. The Database and DataAssurance profiles below are
     * made the same way with another keyword after the colon.
     */
    static final TypeDescriptor PROFILE = new TypeDescriptor("ConnectionProfile", null, null, null, null);
    static final TypeDescriptor FILE_TRANSFER = new TypeDescriptor("ConnectionProfile:FileTransfer", PROFILE, null, null, null);
    /**
     * The second argument is the Values field the value is read from, as the expected context
     * paths such as "VaultSecretLocator.prof.password" show.
     */
    static final FieldDescriptor PASSWORD = new FieldDescriptor("Password", "password", true);
    static final FieldDescriptor PASSPHRASE = new FieldDescriptor("Passphrase", "passphrase", true);

    /** The XML-bound values of a profile or a host. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Profile")
    static class Values {
        /**
         * true builds a centralized profile and false a local one, as the expected messages show.
         * The host passes null here.
         */
        Boolean centralized;
        String password;
        String passphrase;

        Values(Boolean centralized, String password, String passphrase) {
            this.centralized = centralized;
            this.password = password;
            this.passphrase = passphrase;
        }
    }

    /** The program creates no validation result of its own; every message added here is an error. */
    static class Result implements IValidationResult {
        /**
         * Left open to the test so it can count messages, which the set from texts() cannot do
         * because equal texts merge in it.
         */
        final List<IValidationMessage> messages = new ArrayList<>();

        /**
         * Valid exactly when no message was added, so the seeded earlier errors alone make a
         * result invalid.
         */
        public boolean isValid() {
            return messages.isEmpty();
        }

        public List<IValidationMessage> getMessages() {
            return messages;
        }

        public void addMessage(IValidationMessage message) {
            messages.add(message);
        }

        public void removeMessage(IValidationMessage message) {
            messages.remove(message);
        }

        /**
         * Each entry is "contextPath | toString()". Comparing as a set ignores the order in which
         * the helper adds messages, and that is why message counts are checked separately.
         */
        Set<String> texts() {
            return messages.stream().map(m -> m.getContextPath() + " | " + m).collect(Collectors.toSet());
        }
    }

    @Test
    void validateEncryptedFieldsWithSecretLocator() {
        // centralized file transfer profile: a sub-object holding a data assurance account (escaped
        // locator) and a host of its Hosts array; earlier errors on locator values are dropped
        TypeDescriptor host = new TypeDescriptor("Host", null, null, null, null);
        // Profile "prof" is centralized (true), its password holds BAD_VALUES, and its passphrase
        // is plain text. It also records a Hosts array of host items.
        DomainObject profile = new DomainObjectBuilder(FILE_TRANSFER).record(PASSWORD).record(PASSPHRASE)
                .record(new ArrayDescriptor("Hosts", "hosts", host)).build("prof", new Values(true, BAD_VALUES, "s3cr&t"));
        AccountDefinitionType account = new AccountDefinitionType();
        // The locator is entity-escaped. The expected text reports type 'Vault9', so the helper
        // reads the escaped form as XML.
        account.setDatabasePassword("&lt;SecretLocator&gt;&lt;Type&gt;Vault9&lt;/Type&gt;&lt;/SecretLocator&gt;");
        profile.addSubObject(new DomainObjectBuilder(new TypeDescriptor("Account", null, null, null, null))
                .record(new FieldDescriptor("DbPassword", "databasePassword", true)).build("acc", account));
        // The HashiCorp path starts with '/', which is what the expected Path message reports.
        profile.addSubObject(new DomainObjectBuilder(host).record(PASSWORD)
                .build("h1", new Values(null, "<SecretLocator><Type>HashiCorp</Type><Path>/p</Path><Key>k</Key></SecretLocator>", null)));
        // The seeded password error has a locator as its value and is expected to be gone
        // afterwards. The plain passphrase error is expected to stay.
        Result result = withEarlierErrors();
        // With a null request, only the profile's own centralized flag decides how the fields are
        // checked.
        VaultSecretLocatorHelper.validateEncryptedFieldsWithSecretLocator(profile, result, null);
        // Five expected texts: the kept passphrase error, two from BAD_VALUES (VaultName format
        // and missing Name), the unknown Vault9 type on the account, and the host's Path. The
        // display path "Account: prof -> acc" shows the sub-object under its parent.
        assertEquals(Set.of("prof.passphrase | severity 2 at null / null: Passphrase must be at most 4 characters",
                "VaultSecretLocator.prof.password | severity 2 at Account: prof / Password -> Secret -> VaultName: VaultName must be 3 to 24 letters, digits and dashes",
                "VaultSecretLocator.prof.password | severity 2 at Account: prof / Password -> Secret -> Name: Name is required for vault type Azure",
                "VaultSecretLocator.acc.databasePassword | severity 2 at Account: prof -> acc / DbPassword -> Secret -> Type: Vault type 'Vault9' is not known through the API interface; use one of AWS, Azure, HashiCorp",
                "VaultSecretLocator.h1.password | severity 2 at Account: prof -> h1 / Password -> Secret -> Path: Path must be a path with no spaces and no leading '/'"),
                result.texts());
        // each message once: the host is searched once, though it is also an item of the Hosts array
        assertEquals(5, result.messages.size());

        // local profile: a well-formed locator gets one "not supported" message, values unchecked;
        // a malformed one gets its structure errors; earlier errors stay
        DomainObject local = new DomainObjectBuilder(FILE_TRANSFER).record(PASSWORD).record(PASSPHRASE)
                .build("prof", new Values(false, BAD_VALUES, NO_TYPE));
        // A fresh seeded result for each case, since the helper changes the message list in place.
        result = withEarlierErrors();
        // The passphrase here is NO_TYPE, so both fields hold a locator, one well-formed and one
        // malformed.
        VaultSecretLocatorHelper.validateEncryptedFieldsWithSecretLocator(local, result, StandIns.request(null, "http://localhost/deploy/connectionprofile"));
        // Both seeded errors stay. The well-formed Azure password gets only "not supported"
        // instead of its two value errors, and the passphrase gets its structure error.
        assertEquals(Set.of("prof.password | severity 2 at null / null: Password must be at most 4 characters",
                "prof.passphrase | severity 2 at null / null: Passphrase must be at most 4 characters",
                "VaultSecretLocator.prof.password | severity 2 at Account: prof / Password -> Secret -> Type: Vault Secret Locator is not supported in Local Connection Profile",
                "VaultSecretLocator.prof.passphrase | severity 2 at Account: prof / Passphrase -> Secret -> Type: Type is missing"),
                result.texts());

        // the same local profile in a test request is checked as a centralized one
        result = withEarlierErrors();
        // The URL ending in /test makes the same local object behave as centralized. The seeded
        // password error is dropped again, and the Azure value errors replace "not supported".
        VaultSecretLocatorHelper.validateEncryptedFieldsWithSecretLocator(local, result, StandIns.request(null, "http://localhost/deploy/connectionprofile/test"));
        assertEquals(Set.of("prof.passphrase | severity 2 at null / null: Passphrase must be at most 4 characters",
                "VaultSecretLocator.prof.password | severity 2 at Account: prof / Password -> Secret -> VaultName: VaultName must be 3 to 24 letters, digits and dashes",
                "VaultSecretLocator.prof.password | severity 2 at Account: prof / Password -> Secret -> Name: Name is required for vault type Azure",
                "VaultSecretLocator.prof.passphrase | severity 2 at Account: prof / Passphrase -> Secret -> Type: Type is missing"),
                result.texts());

        // plain secrets give nothing; an unsupported type is left alone, earlier errors included
        result = new Result();
        // "pw<1>" has angle brackets but no SecretLocator element, and it yields no message.
        DomainObject plain = new DomainObjectBuilder(FILE_TRANSFER).record(PASSWORD).build("p", new Values(true, "pw<1>", null));
        VaultSecretLocatorHelper.validateEncryptedFieldsWithSecretLocator(plain, result, null);
        assertTrue(result.messages.isEmpty());
        TypeDescriptor database = new TypeDescriptor("ConnectionProfile:Database", PROFILE, null, null, null);
        // BAD_VALUES on a Database profile.
        DomainObject db = new DomainObjectBuilder(database).record(PASSWORD).build("prof", new Values(true, BAD_VALUES, null));
        result = withEarlierErrors();
        // Two messages are exactly the two seeded ones. No locator message is added and the seeded
        // password error is not dropped, so this type is neither checked nor cleaned.
        VaultSecretLocatorHelper.validateEncryptedFieldsWithSecretLocator(db, result, null);
        assertEquals(2, result.messages.size());
    }

    @Test
    void isSecretLocatorSupported() throws Exception {
        TypeDescriptor dataAssurance = new TypeDescriptor("ConnectionProfile:DataAssurance", PROFILE, null, AccountDefinitionType.class.getName(), null);
        TypeDescriptor database = new TypeDescriptor("ConnectionProfile:Database", PROFILE, null, null, null);
        TypeDescriptor ssis = new TypeDescriptor("Package", null, null, null, "SSIS");
        TypeDescriptor otherPackage = new TypeDescriptor("Package", null, null, null, "Bundle");
        TypeDescriptor plugin = new TypeDescriptor("ConnectionProfile:AI", PROFILE, "ConnectionProfile:ApplicationIntegrator:AI Slack", null, null);
        TypeDescriptor endpoint = new TypeDescriptor("Endpoint:Dest", null, null, null, null);

        // EM version 9.0.22.100 from the EM stand-in, through ThriftCmsApi and a logged in session
        EmbeddedJetty jetty = StandIns.startWithEm(null);
        HttpServletRequest request = StandIns.request(StandIns.login(jetty.getPort(), "emuser", "empass"), "http://localhost/deploy/connectionprofile");
        try {
            // No client is passed, and the version comes through CmsApi using the request's
            // session.
            EmDataProvider em = new EmDataProvider(null, AppContext.getBean(CmsApi.class), request);
            assertEquals("9.0.22.100", em.getEmVersion());
            for (TypeDescriptor type : List.of(database, dataAssurance, ssis, FILE_TRANSFER, plugin, endpoint)) {
                assertTrue(supported(type, em), type.getKeyword());
            }
            assertFalse(supported(otherPackage, em));
            // no session token: the version is not known, so nothing is supported
            assertFalse(supported(FILE_TRANSFER, new EmDataProvider(null, AppContext.getBean(CmsApi.class), StandIns.request(null, "http://localhost/x"))));
        } finally {
            // Runs even when an assertion fails, so the session's client is released before the
            // server stops.
            AppContext.getBean(IClientFactory.class).releaseClient(request);
            jetty.stop();
        }

        // older EMs, through a CmsApi of the test
        EmDataProvider em21 = new EmDataProvider(null, cmsApi("9.0.21.300"), null);
        for (TypeDescriptor type : List.of(FILE_TRANSFER, plugin, endpoint)) {
            assertTrue(supported(type, em21), type.getKeyword());
        }
        for (TypeDescriptor type : List.of(database, dataAssurance, ssis, otherPackage)) {
            assertFalse(supported(type, em21), type.getKeyword());
        }
        assertFalse(supported(FILE_TRANSFER, new EmDataProvider(null, cmsApi("9.0.21.200"), null)));
    }

    /**
     * The builder is passed unbuilt, so only its type descriptor takes part.
     */
    private static boolean supported(TypeDescriptor type, EmDataProvider em) {
        return VaultSecretLocatorHelper.isSecretLocatorSupported(new DomainObjectBuilder(type), em);
    }

    /** Errors an earlier validation left on the password (a locator) and the passphrase (plain). */
    private static Result withEarlierErrors() {
        // The context paths start with "prof.", so they match the profiles named prof. Plain
        // profile "p" uses an empty Result instead.
        Result result = new Result();
        // Each row is display name, field name and earlier value.
        for (String[] error : new String[][] {{"Password", "password", GOOD}, {"Passphrase", "passphrase", "plain"}}) {
            ValidationMessage message = new ValidationMessage();
            message.setMessage(error[0] + " must be at most 4 characters");
            message.setSeverity(2);
            message.setContextPath("prof." + error[1]);
            message.setValue(error[2]);
            // Messages are added in order, password first, then passphrase.
            result.addMessage(message);
        }
        return result;
    }

    private static CmsApi cmsApi(String version) {
        // Any call other than getEmVersion fails the assertion, so these cases also prove the
        // helper reads nothing else from CmsApi.
        return (CmsApi) Proxy.newProxyInstance(CmsApi.class.getClassLoader(), new Class<?>[] {CmsApi.class}, (proxy, method, args) -> {
            assertEquals("getEmVersion", method.getName());
            return version;
        });
    }
}

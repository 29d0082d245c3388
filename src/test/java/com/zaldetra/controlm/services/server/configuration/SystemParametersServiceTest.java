/*
 * Copies stubs/em into a temporary directory, appends system parameters to its properties file,
 * and starts the program against that EM. One test then works SystemParametersService through get,
 * find, isEnabled, init and getExternalSysParamSearchOrder. It changes EM values mid-test by
 * appending to the file and local values by setProperty on the shared properties. The finally
 * block restores those properties so later tests start from the same settings.
 */
package com.zaldetra.controlm.services.server.configuration;

import static com.zaldetra.controlm.services.server.StandIns.request;
import static com.zaldetra.controlm.services.server.StandIns.startWithEm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.server.comm.rest.WebServers;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationEngine;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileSystemUtils;

/** SystemParametersService of the started program against an EM stand-in. */
class SystemParametersServiceTest {

    private static final Properties PROPS = EmbeddedJettyBase.getProperties();
    /**
     * The copied EM's system-parameters file that setEm appends to.
     */
    private static File emParams;
    private static EmbeddedJetty jetty;

    @BeforeAll
    static void start() throws Exception {
        Path seed = Files.createTempDirectory("em-seed");
        // Copied so that appending parameters never changes the files under stubs/em.
        FileSystemUtils.copyRecursively(Path.of("stubs/em"), seed);
        emParams = seed.resolve("system-parameters.properties").toFile();
        // Values chosen for parsing: the padded 007 must come back as 7, yes as true, maybe is not
        // a boolean, and 1500 replaces the value the unchanged data gives.
        setEm("general.min_password_length= 007\ngeneral.enable_mcp_server=yes\naapi.use_aapi_old_messages=maybe\naapi.max_recent_run_ids=1500");
        jetty = startWithEm(seed);
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /** Changes system parameters of the running EM stand-in (it reads its file again when the file changes). */
    private static void setEm(String lines) throws Exception {
        // Appending keeps earlier lines; a repeated key later in the file takes over, as
        // general.password_encode and general.i18n show.
        Files.writeString(emParams.toPath(), "\n" + lines + "\n", StandardOpenOption.APPEND);
        // Moving the modification time one second ahead makes the change visible even when the
        // append lands within the same timestamp as the previous write.
        emParams.setLastModified(emParams.lastModified() + 1000);
    }

    @Test
    void getFindIsEnabledInitAndSearchOrder() throws Exception {
        SystemParametersService service = AppContext.getBean(SystemParametersService.class);
        HttpServletRequest request = request(AppContext.getBean(WebServers.class).getToken(), "http://localhost/test");
        // Snapshot used both for the mid-test restore and for the finally block.
        Properties saved = (Properties) PROPS.clone();
        try {
            // get: the properties file wins, parsed by type; else EM's value: tokenless, with the request's client, with no request
            PROPS.setProperty("max_recent_run_ids", " 0042 ");
            assertEquals("42", service.get(SystemParameter.MaxRecentRunIds, request, false));
            PROPS.remove("max_recent_run_ids");
            assertEquals("1500", service.get(SystemParameter.MaxRecentRunIds, request, false));
            // A null request still reaches EM, and the padded 007 comes back normalized to 7.
            assertEquals("7", service.get(SystemParameter.MinPasswordLength, null, false));
            assertEquals("true", service.get(SystemParameter.EnableMcpServer, request, false));
            // with no request: each call logs the web servers user in and out (this user may hold one session only)
            PROPS.setProperty("webservers.user", "single");
            PROPS.setProperty("webservers.password", "singlepass");
            // Two calls in a row both succeed, which needs the first call's session closed before
            // the second logs in.
            assertEquals("true", service.get(SystemParameter.EnableMcpServer, null, false));
            assertEquals("true", service.get(SystemParameter.EnableMcpServer, null, false));
            // putAll brings back the saved user and password but does not remove keys added since;
            // the finally block's clear does that.
            PROPS.putAll(saved);
            // the default: EM has none, EM's value is not of the type, or EM cannot be asked (no token)
            assertEquals("false", service.get(SystemParameter.SkipAnnotationValidation, request, false));
            assertEquals("false", service.get(SystemParameter.UseAapiOldMessages, request, false));
            // request(null, ...) builds a request without a token, so EnableMcpServer falls back
            // to false although EM says yes.
            assertEquals("false", service.get(SystemParameter.EnableMcpServer, request(null, "http://localhost/test"), false));

            // cached for two minutes: a changed EM value shows when the cache is skipped
            assertEquals("2", service.get(SystemParameter.PasswordEncode, request, true));
            setEm("general.password_encode=3");
            assertEquals("2", service.get(SystemParameter.PasswordEncode, request, true));
            assertEquals("3", service.get(SystemParameter.PasswordEncode, request, false));
            assertEquals("3", service.get(SystemParameter.PasswordEncode, null, true));

            // find: EM only (not the properties file), empty when EM has none (cached too), 400 for a value not of the type
            PROPS.setProperty("max_recent_run_ids", "42");
            assertEquals(Optional.of("1500"), service.find(SystemParameter.MaxRecentRunIds, request, true));
            PROPS.remove("max_recent_run_ids");
            // The empty answer is cached: after EM gains on, a cached find stays empty until a
            // call skips the cache and reads true.
            assertEquals(Optional.empty(), service.find(SystemParameter.SkipAnnotationValidation, request, true));
            setEm("aapi.skip_annotation_validation=on");
            assertEquals(Optional.empty(), service.find(SystemParameter.SkipAnnotationValidation, request, true));
            assertEquals(Optional.of("true"), service.find(SystemParameter.SkipAnnotationValidation, request, false));
            // maybe cannot be read as a boolean, so find throws ApiException with status 400,
            // where get answered the default false.
            ApiException notBoolean = assertThrows(ApiException.class, () -> service.find(SystemParameter.UseAapiOldMessages, request, false));
            assertEquals(HttpStatus.BAD_REQUEST, notBoolean.getStatus());

            // isEnabled
            assertTrue(service.isEnabled(SystemParameter.EnableMcpServer, request));
            assertFalse(service.isEnabled(SystemParameter.DisplayJobAuthorization, request, false));

            // init: EM's i18n switches the default charset
            service.init(request);
            assertFalse(ValidationEngine.isUnicode());
            assertEquals(StandardCharsets.ISO_8859_1, RunEnvironment.defaultCharset);
            setEm("general.i18n=cjk");
            // An uncached get refreshes the cached i18n value first, then init applies it: cjk
            // gives Unicode validation and UTF-8, latin1 switches both back.
            service.get(SystemParameter.I18N, request, false);
            service.init(request);
            assertTrue(ValidationEngine.isUnicode());
            assertEquals(StandardCharsets.UTF_8, RunEnvironment.defaultCharset);
            setEm("general.i18n=latin1");
            service.get(SystemParameter.I18N, request, false);
            service.init(request);
            assertFalse(ValidationEngine.isUnicode());
            assertEquals(StandardCharsets.ISO_8859_1, RunEnvironment.defaultCharset);

            // getExternalSysParamSearchOrder: environment, then property, then EM
            for (Map.Entry<String, String> env : System.getenv().entrySet()) {
                // Finds any environment variable holding a number of up to nine digits, which
                // Integer.parseInt reads without overflow. Passing its name as the variable to
                // read must return that number, showing the environment comes first; with no such
                // variable this part is skipped.
                if (env.getValue().matches("\\d{1,9}")) {
                    assertEquals(Integer.parseInt(env.getValue()), service.getExternalSysParamSearchOrder("test.max.ids", env.getKey(), "{}",
                            SystemParameter.MaxRecentRunIds, request));
                    break;
                }
            }
            System.setProperty("test.max.ids", "77");
            // With no such variable the system property test.max.ids=77 is used; once it is
            // cleared, EM's 1500 is the answer.
            assertEquals(77, service.getExternalSysParamSearchOrder("test.max.ids", "NO_SUCH_VARIABLE", "{}", SystemParameter.MaxRecentRunIds, request));
            System.clearProperty("test.max.ids");
            assertEquals(1500, service.getExternalSysParamSearchOrder("test.max.ids", "NO_SUCH_VARIABLE", "{}", SystemParameter.MaxRecentRunIds, request));
        } finally {
            // clear before putAll removes keys added during the test, such as webservers.user if
            // an assertion failed before the mid-test restore.
            PROPS.clear();
            PROPS.putAll(saved);
        }
    }
}

/*
 * Serves auxiliary HTTP endpoints. They redirect and forward into the API documentation, pick the
 * OpenAPI YAML file for the current run environment and report the tenant URL. They also answer a
 * liveness probe, exit the JVM on a loopback-only request and stream the download audit log from
 * EM_HOME/log. The log download calls CommonClient.tryGetTokenFromRequest, validates EM_HOME and
 * the file, then sends headers sized from the open file and copies at most that many bytes.
 * writePlain sends every error reply, resetting the response first while it still can.
 */
package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.saas.EnvironmentVars;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class SpecialHandlers {

    private static final Logger log = LoggerFactory.getLogger(SpecialHandlers.class);

    // IPv6 and IPv4 loopback addresses
    private static final List<String> ALLOWED_ADDRESSES = List.of("0:0:0:0:0:0:0:1", "127.0.0.1");
    private static final String APPLICATION_JSON_UTF8 = "application/json;charset=UTF-8";
    private static final String CTM_CLI_DOWNLOAD_LOG = "ctm-cli-download.log";
    private static final String CTM_CLI_DOWNLOAD_LOG_MEDIA_TYPE = "text/plain;charset=UTF-8";
    /**
     * Makes clients save the body as ctm-cli-download.log instead of displaying it.
     */
    private static final String CTM_CLI_DOWNLOAD_LOG_DISPOSITION =
            "attachment; filename=\"" + CTM_CLI_DOWNLOAD_LOG + "\"";

    @GetMapping(value = "/")
    public void redirectToSwaggerUi(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String baseUrl = request.getRequestURL().toString();
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        response.sendRedirect(baseUrl + "swagger-ui.html");
    }

    @GetMapping(value = {"/api", "/api-docs"})
    public String forwardDocs() {
        // Forwarding to / reaches the mapping of redirectToSwaggerUi.
        return "forward:/";
    }

    @GetMapping(value = "/yaml")
    public String getYamlV2() {
        // Returns the bare file name as the view name, whereas /yaml/v3 returns an explicit
        // forward.
        return resolveYamlFileName("oas2");
    }

    @GetMapping(value = "/yaml/v3")
    public String getYamlV3() {
        return "forward:/" + resolveYamlFileName("oas3");
    }

    @GetMapping(value = "/endpoint", produces = APPLICATION_JSON_UTF8)
    public ResponseEntity<String> getSaaSExternalUrl() {
        // Outside SaaS or mock environments the body is an empty string with status 200.
        String result = RunEnvironment.isSaaSOrMock() ? EnvironmentVars.TENANT_URL.value : "";
        return ResponseEntity.ok(result);
    }

    @GetMapping(value = "/license")
    public String forwardLicense() {
        return "license.html";
    }

    @GetMapping(value = "/stop")
    public ResponseEntity<String> stopServer(HttpServletRequest request) {
        String remoteAddress = request.getRemoteAddr();
        String requestSource = request.getHeader("X-Forwarded-For");
        // Without X-Forwarded-For the source is the socket address itself, so the check reduces to
        // the remote address.
        if (requestSource == null) {
            requestSource = remoteAddress;
        }
        log.info("Received stop request from: {}", requestSource);
        log.debug("Request details: {}", request);
        if (ALLOWED_ADDRESSES.contains(remoteAddress) && ALLOWED_ADDRESSES.contains(requestSource)) {
            log.warn("Stopping server due to request from: {}", requestSource);
            // Exits the JVM with status 0; no response is returned on this path.
            System.exit(0);
        }
        log.warn("Blocked stop request from: {}", requestSource);
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body("Only a request from localhost can stop the server");
    }

    @GetMapping(value = "/serverProbe", produces = APPLICATION_JSON_UTF8)
    public ResponseEntity<String> probeServerStatus() {
        return ResponseEntity.ok("server up");
    }

    @GetMapping(value = "/ctm-cli-download")
    public void downloadCtmCliLog(HttpServletRequest request, HttpServletResponse response)
            throws ApiException, IOException {
        // The overload takes the environment lookup as a function, so EM_HOME can be supplied
        // without the real process environment.
        downloadCtmCliLog(request, response, System::getenv);
    }

    void downloadCtmCliLog(
            HttpServletRequest request,
            HttpServletResponse response,
            Function<String, String> env) throws ApiException, IOException {
        // Runs before any file access; its return value is unused, and an ApiException it throws
        // leaves the handler before the log is touched.
        CommonClient.tryGetTokenFromRequest(request);

        String emHome = env.apply("EM_HOME");
        if (emHome == null || emHome.isBlank()) {
            writePlain(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "EM_HOME is not set");
            return;
        }

        Path logFile = ctmCliDownloadLogFile(emHome);
        // A missing file gives 404, while a path that exists but is not a regular file, such as a
        // directory, gives 500.
        if (!Files.exists(logFile)) {
            writePlain(response, HttpServletResponse.SC_NOT_FOUND, CTM_CLI_DOWNLOAD_LOG + " was not found");
            return;
        }
        if (!Files.isRegularFile(logFile)) {
            writePlain(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CTM_CLI_DOWNLOAD_LOG + " could not be read");
            return;
        }

        // The size is read once from the open channel and becomes Content-Length; copyAtMost stops
        // at that many bytes, so lines appended during the transfer are not sent.
        try (FileChannel channel = FileChannel.open(logFile, StandardOpenOption.READ)) {
            writeOpenLog(channel, channel.size(), response);
        } catch (IOException ex) {
            log.warn("{} could not be read: {}", CTM_CLI_DOWNLOAD_LOG, ex.getClass().getName());
            if (!response.isCommitted()) {
                writePlain(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        CTM_CLI_DOWNLOAD_LOG + " could not be read");
            }
        }
    }

    /**
     * Status, type, attachment header and length are set before copying. If copying fails after
     * part of the body is committed, only the warning is logged. If nothing was committed yet,
     * writePlain replaces the reply with a 500.
     */
    static void writeOpenLog(ReadableByteChannel channel, long size, HttpServletResponse response)
            throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CTM_CLI_DOWNLOAD_LOG_MEDIA_TYPE);
        response.setHeader("Content-Disposition", CTM_CLI_DOWNLOAD_LOG_DISPOSITION);
        response.setContentLengthLong(size);

        try {
            copyAtMost(channel, response.getOutputStream(), size);
        } catch (IOException ex) {
            log.warn("{} could not be read: {}", CTM_CLI_DOWNLOAD_LOG, ex.getClass().getName());
            if (!response.isCommitted()) {
                writePlain(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        CTM_CLI_DOWNLOAD_LOG + " could not be read");
            }
        }
    }

    static void copyAtMost(ReadableByteChannel channel, OutputStream out, long maxBytes) throws IOException {
        // Each pass limits the buffer to the remaining count, so at most maxBytes are written; for
        // maxBytes 10000, a first read of 8192 bytes leaves 1808, which becomes the next limit.
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        long remaining = maxBytes;
        while (remaining > 0) {
            buffer.clear();
            if (remaining < buffer.capacity()) {
                buffer.limit((int) remaining);
            }
            int read = channel.read(buffer);
            // End of stream (-1) or a read of 0 ends the copy, so fewer than maxBytes may be
            // written.
            if (read <= 0) {
                break;
            }
            out.write(buffer.array(), 0, read);
            remaining -= read;
        }
    }

    static Path ctmCliDownloadLogFile(String emHome) {
        return Paths.get(emHome, "log", CTM_CLI_DOWNLOAD_LOG);
    }

    private static void writePlain(HttpServletResponse response, int status, String message) throws IOException {
        if (!response.isCommitted()) {
            // The reset clears headers such as Content-Disposition and Content-Length set by
            // writeOpenLog; once the response is committed, the reset is skipped and the message
            // follows whatever was already sent.
            response.reset();
        }
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType(CTM_CLI_DOWNLOAD_LOG_MEDIA_TYPE);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    private String resolveYamlFileName(String version) {
        // isWorkbench is checked first, so it wins over SaaS or mock; version oas3 in SaaS yields
        // controlm-services-saas-doc-oas3.yaml.
        if (RunEnvironment.isWorkbench) {
            return String.format("controlm-services-workbench-doc-%s.yaml", version);
        } else if (RunEnvironment.isSaaSOrMock()) {
            return String.format("controlm-services-saas-doc-%s.yaml", version);
        }
        return String.format("controlm-services-onprem-doc-%s.yaml", version);
    }

}

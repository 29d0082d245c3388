/*
 * Audits downloads of /ctm-cli.tgz. The filter first lets the rest of the chain serve the request.
 * Then, for a GET on that exact URI that ended with status 200, it resolves the x-api-key header
 * to a user and token name and writes one key=value line through lineWriter. Lookup and write
 * failures are reported through warningWriter by exception class name and never fail the request.
 * An optional extra header adds an originalIp field; its name comes from a configuration property
 * and is validated once at construction.
 */
package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.saas.model.TokenDBRecord;
import com.zaldetra.saas.token.storage.TokenStorageCacheImpl;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs successful ctm-cli.tgz download requests to a dedicated audit log. */
public class CtmCliDownloadLogFilter implements Filter {
    /**
     * Used both as the mapping path in register and for the exact URI comparison in doFilter, so
     * the two stay in step.
     */
    static final String PATH = "/ctm-cli.tgz";
    public static final String FILTER_NAME = "ctmCliDownloadLogFilter";
    /**
     * Download lines go to this named logger and warnings to the class logger, so logging
     * configuration can route the two streams apart.
     */
    private static final Logger DOWNLOAD_LOG = LoggerFactory.getLogger("com.zaldetra.server.ctmCliDownload");
    private static final Logger WARN_LOG = LoggerFactory.getLogger(CtmCliDownloadLogFilter.class);

    private final TokenIdentityLookup lookup;
    private final Consumer<String> lineWriter;
    private final Consumer<String> warningWriter;
    /**
     * Header whose value is logged as originalIp, or null when none is configured or the
     * configured name was rejected.
     */
    private final String originalIpHeader;

    static final String ORIGINAL_IP_HEADER_PROPERTY = "ctm.cli.download.original.ip.header";

    /**
     * Returns null when no properties are loaded or the key is absent, which turns the originalIp
     * field off.
     */
    static String configuredOriginalIpHeader() {
        Properties properties = EmbeddedJettyBase.getProperties();
        if (properties == null) {
            return null;
        }
        return properties.getProperty(ORIGINAL_IP_HEADER_PROPERTY);
    }

    /** Creates the production filter, writing to the dedicated download logger. */
    public CtmCliDownloadLogFilter() {
        // The property is read once here, so changing it later does not affect an existing
        // instance.
        this(CtmCliDownloadLogFilter::lookupToken, DOWNLOAD_LOG::info, WARN_LOG::warn,
                configuredOriginalIpHeader());
    }

    /** Creates a filter with explicit collaborators and no original-IP header. */
    public CtmCliDownloadLogFilter(TokenIdentityLookup lookup, Consumer<String> lineWriter,
            Consumer<String> warningWriter) {
        this(lookup, lineWriter, warningWriter, null);
    }

    /** Creates a filter that also records the configured original-IP header. */
    public CtmCliDownloadLogFilter(TokenIdentityLookup lookup, Consumer<String> lineWriter,
            Consumer<String> warningWriter, String configuredOriginalIpHeader) {
        this.lookup = lookup;
        this.lineWriter = lineWriter;
        this.warningWriter = warningWriter;
        // Validating here lets doFilter rely on originalIpHeader being either null or an accepted
        // token.
        this.originalIpHeader = resolveOriginalIpHeader(configuredOriginalIpHeader, warningWriter);
    }

    public static FilterHolder register(ServletContextHandler contextHandler) {
        FilterHolder holder = new FilterHolder(new CtmCliDownloadLogFilter());
        holder.setName(FILTER_NAME);
        // Only direct REQUEST dispatches are mapped, so forwards and includes that reach this path
        // are not logged.
        contextHandler.addFilter(holder, PATH, EnumSet.of(DispatcherType.REQUEST));
        return holder;
    }

    /**
     * An unknown key yields an identity with both fields null, which formatLine renders as "-"
     * rather than treating as a failure.
     */
    private static TokenIdentity lookupToken(String apiKey) throws Exception {
        TokenDBRecord record = TokenStorageCacheImpl.getInstance().getTokenByValue(apiKey);
        if (record == null) {
            return new TokenIdentity(null, null);
        }
        return new TokenIdentity(record.getUsername(), record.getTokenName());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The chain runs first so the final status is known; everything after it only logs and
        // never changes the response.
        chain.doFilter(request, response);
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // getRequestURI excludes the query string, so /ctm-cli.tgz?x=1 still matches, while HEAD
        // and other methods are skipped.
        if (!"GET".equals(httpRequest.getMethod()) || !PATH.equals(httpRequest.getRequestURI())) {
            return;
        }
        // Failed or unchanged downloads, for example status 404 or 304, produce no line.
        if (httpResponse.getStatus() != HttpServletResponse.SC_OK) {
            return;
        }

        String user = null;
        String tokenName = null;
        // A missing or blank key skips the lookup, leaving user and tokenName null.
        String apiKey = httpRequest.getHeader("x-api-key");
        if (apiKey != null && !apiKey.isBlank()) {
            try {
                TokenIdentity identity = lookup.lookup(apiKey);
                if (identity != null) {
                    user = identity.user();
                    tokenName = identity.tokenName();
                }
            } catch (Exception ex) {
                // Only the exception class name is written, never its message, and the download
                // line is still written without identity.
                warningWriter.accept("ctm-cli.tgz download token lookup failed: " + ex.getClass().getName());
            }
        }

        String clientIp = httpRequest.getHeader("X-Remote-Addr");
        // The literal string "null" is treated as absent, the same as a missing or blank header.
        if (clientIp == null || clientIp.isBlank() || "null".equals(clientIp)) {
            clientIp = null;
        }
        String originalIp = null;
        if (originalIpHeader != null) {
            originalIp = httpRequest.getHeader(originalIpHeader);
        }
        // A RuntimeException from the writer is reported instead of propagating, because the
        // response has already been produced.
        try {
            lineWriter.accept(formatLine(clientIp, httpRequest.getHeader("X-Forwarded-For"),
                    user, tokenName, originalIp, httpRequest.getHeader("User-Agent")));
        } catch (RuntimeException ex) {
            warningWriter.accept("ctm-cli.tgz download log write failed: " + ex.getClass().getName());
        }
    }

    static String formatLine(String clientIp, String forwardedFor, String user, String tokenName,
            String originalIp, String userAgent) {
        String line = "clientIp=" + quote(clientIp)
                + " forwardedFor=" + quote(forwardedFor)
                + " user=" + quote(user)
                + " tokenName=" + quote(tokenName);
        if (originalIp != null && !originalIp.isBlank()) {
            line += " originalIp=" + quote(originalIp);
        }
        return line + " userAgent=" + quote(userAgent);
    }

    /**
     * The trimmed name must consist only of HTTP token characters, so a list such as "X-A, X-B" or
     * a name with inner spaces is rejected with a warning; x-api-key, Authorization and Cookie are
     * refused case-insensitively, so their values cannot be logged as originalIp.
     */
    static String resolveOriginalIpHeader(String configured, Consumer<String> warningWriter) {
        if (configured == null) {
            return null;
        }
        // " X-Real-IP " becomes X-Real-IP, and a value of only spaces counts as not configured and
        // gives no warning.
        String name = configured.trim();
        if (name.isEmpty()) {
            return null;
        }
        if (!name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+")) {
            warningWriter.accept(ORIGINAL_IP_HEADER_PROPERTY + " is not a single header name");
            return null;
        }
        if ("x-api-key".equalsIgnoreCase(name)
                || "Authorization".equalsIgnoreCase(name)
                || "Cookie".equalsIgnoreCase(name)) {
            warningWriter.accept(ORIGINAL_IP_HEADER_PROPERTY + " names a credential header");
            return null;
        }
        return name;
    }

    /**
     * Null and blank become "-". Backslashes are escaped before quotes so the backslash added for
     * a quote is not doubled: a"b\ becomes "a\"b\\".
     */
    private static String quote(String value) {
        String raw = value == null || value.isBlank() ? "-" : value;
        String escaped = raw
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * doFilter calls this only with non-blank keys; returning null or throwing both leave the
     * identity fields null.
     */
    @FunctionalInterface
    public interface TokenIdentityLookup {
        TokenIdentity lookup(String apiKey) throws Exception;
    }

    /**
     * Immutable pair of user and token name, either of which may be null.
     */
    public static final class TokenIdentity {
        private final String user;
        private final String tokenName;

        public TokenIdentity(String user, String tokenName) {
            this.user = user;
            this.tokenName = tokenName;
        }

        public String user() {
            return user;
        }

        public String tokenName() {
            return tokenName;
        }
    }
}

/*
 * Manages a tenant's IP allowlists, private-link accounts and firewall URLs, and checks and
 * toggles the AI add-on, by calling HTTP endpoints under a base URL read from the
 * EXT_API_GATEWAY_PRIVATE_INVOKE_URL system variable. Allowlist and private-link methods validate
 * their input and build a path that starts with the process tenant name, plus a snake_case
 * payload. They then call invokeLambda or invokePrivateLinkLambda, which send GET or POST through
 * RestClient, rename known snake_case keys to camelCase and map the JSON with a lenient
 * ObjectMapper. Failures there are logged and turned into ApiException, mostly through
 * ExceptionHelper. The two AI methods bypass RestClient and use HttpURLConnection with 2 s connect
 * and 5 s read timeouts, turning every failure into BAD_GATEWAY.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.comm.rest.RestClient;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.saas.EnvironmentVars;
import com.zaldetra.saas.RunEnvironment;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.model.PrivateLinkAccountsList;
import io.swagger.model.SuccessData;
import io.swagger.model.TenantAllowlistInfo;
import io.swagger.model.TenantAllowlistItem;
import io.swagger.model.TenantAllowlistRequest;
import io.swagger.model.TenantAllowlistUpdateRequest;
import io.swagger.model.TenantAllowlistsResponse;
import io.swagger.model.TenantUrls;

import jakarta.ws.rs.ForbiddenException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class TenantApiService {

    private static final Logger logger = LoggerFactory.getLogger(TenantApiService.class);
    /**
     * Prefixes every log line of the two AI methods so that flow can be filtered out of mixed
     * service logs.
     */
    private static final String LOG_FILTER_KEYWORD = "AI_FEATURES_FLOW";
    /**
     * Add-on identifier placed in both AI endpoint paths, giving
     * /services/jett/availability/<tenant> and /addons/jett/activate.
     */
    private static final String AI_ADDON_TYPE = "jett";
    /**
     * Values sent in the action field of the activation payload, chosen by the boolean passed to
     * activateAIFeatures.
     */
    private static final String ACTIVATE_ACTION_TYPE = "enable";
    private static final String DEACTIVATE_ACTION_TYPE = "disable";

    /**
     * Carries every allowlist, private-link and tenant-URL request; the AI methods do not use it
     * and open their own connections.
     */
    private final RestClient restClient;
    private final ObjectMapper objectMapper;
    private final boolean useMockResponses = false;

    /**
     * The only constructor, so Spring injects RestClient through it; the ObjectMapper built here
     * is configured once and then used by every mapping call.
     */
    public TenantApiService(RestClient restClient) {
        this.restClient = restClient;
        this.objectMapper = new ObjectMapper();
        // Responses may carry keys the models lack, including any snake_case key that
        // convertSnakeCaseToCamelCase does not rename; with this off, Jackson drops such keys
        // instead of failing the whole call.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Fetches firewall URLs with a plain GET to <base>/platformdata/urls and no extra headers.
     * Unlike the allowlist calls, the body is mapped with no key renaming, so TenantUrls has to
     * match the response keys as sent. Any failure, including a missing base URL, is logged and
     * replaced by the ApiException that ExceptionHelper builds.
     */
    public TenantUrls getTenantUrls() throws Exception {
        try {
            logger.info("Getting tenant firewall URLs");

            String endpointUrl = getApiGatewayTenantUrlsPrivateInvokeUrl();

            logger.debug("invoking lambda:  full URL {}", endpointUrl);

            HttpHeaders headers = new HttpHeaders();
            String rawJsonResponse = restClient.getRequest(endpointUrl, headers, String.class);

            logger.debug("lambda rawJsonResponse {}", rawJsonResponse);
            // Convert raw JSON into TenantUrls response object
            return objectMapper.readValue(rawJsonResponse, TenantUrls.class);

        } catch (Exception e) {
            logger.error("getTenantUrls: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to get tenant url. " + e.getMessage());
        }
    }

    /**
     * Validates first, so a null request or a missing name, address list or IP type is rejected
     * before the log line reads the name. Sends POST to <base>/allowlist/<tenant> with
     * tenant_name, allowlist_name, ip_addresses and ip_type, adding description only when it is
     * non-null. For tenant t1 the URL is <base>/allowlist/t1, the same path getAllTenantAllowlists
     * reads with GET. The validation ApiException is also caught below and passed to
     * ExceptionHelper.
     */
    public SuccessData createTenantAllowlist(TenantAllowlistRequest allowlistRequest) throws ApiException {
        try {
        	
            validateCreateTenantAllowlistRequest(allowlistRequest);
            logger.info("Creating tenant allowlist: {}", allowlistRequest.getAllowlistName());

        	String tenantName = getTenantName();
        	Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("tenant_name", tenantName);
            jsonPayload.put("allowlist_name", allowlistRequest.getAllowlistName());
            jsonPayload.put("ip_addresses", allowlistRequest.getIpAddresses());
            jsonPayload.put("ip_type", allowlistRequest.getIpType());

            if (allowlistRequest.getDescription() != null) {
                jsonPayload.put("description", allowlistRequest.getDescription());
            }
        	
            String actionUrl = String.format("/%s", tenantName);
            return invokeLambda("POST", actionUrl, jsonPayload, SuccessData.class);

        } catch (Exception e) {
            logger.error("createTenantAllowlist: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to create tenant allowlist. " + e.getMessage());
        }
    }

    /**
     * Reads one allowlist with GET <base>/allowlist/<tenant>/<encoded id>. An ID of "a b" becomes
     * the segment a%20b, giving <base>/allowlist/t1/a%20b. invokeLambda sends no body on GET, so
     * the payload built here appears only in its log line.
     */
    public TenantAllowlistItem getTenantAllowlist(String allowlistID) throws ApiException {
        try {
            logger.info("Getting tenant allowlist: {}", allowlistID);

            Map<String, Object> jsonPayload = new HashMap<>();
            String tenantName = getTenantName();

            jsonPayload.put("tenant_name", tenantName);
            jsonPayload.put("allowlist_id", allowlistID);
            String actionUrl = String.format("/%s/%s", tenantName, encodePathSegment(allowlistID));

            return invokeLambda("GET", actionUrl, jsonPayload, TenantAllowlistItem.class);

        } catch (Exception e) {
            logger.error("getTenantAllowlist: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to get tenant allowlist. " + e.getMessage());
        }
    }

    /**
     * Sends POST to <base>/allowlist/<tenant>/<encoded id>/update. All three fields go into the
     * payload even when null, unlike createTenantAllowlist, which omits a null description. The
     * map therefore holds null values for unset fields, and how they are written depends on
     * RestClient. The tenant name is read before validation, so an empty request still reads the
     * environment first.
     */
    public SuccessData updateTenantAllowlist(String allowlistID, TenantAllowlistUpdateRequest allowlistUpdateRequest) throws ApiException {
        try {
            logger.info("Updating tenant allowlist: {}", allowlistID);

            String tenantName = getTenantName();
            validateUpdateTenantAllowlistRequest(allowlistID, allowlistUpdateRequest);

            Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("tenant_name", tenantName);
            jsonPayload.put("allowlist_name", allowlistUpdateRequest.getAllowlistName());
            jsonPayload.put("ip_addresses", allowlistUpdateRequest.getIpAddresses());
            jsonPayload.put("description", allowlistUpdateRequest.getDescription());

            String actionUrl = String.format("/%s/%s/update", tenantName, encodePathSegment(allowlistID));

            return invokeLambda("POST", actionUrl, jsonPayload, SuccessData.class);

        } catch (Exception e) {
            logger.error("updateTenantAllowlist: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to update tenant allowlist. " + e.getMessage());
        }
    }

    /**
     * Rejects the update only when nothing could change: description null, IP list null or empty,
     * and name null. Any one of these being set is enough to pass, so a request carrying only
     * allowlistName "x" is accepted. An empty-string name or description also counts as a change.
     */
    private static void validateUpdateTenantAllowlistRequest(String allowlistID, TenantAllowlistUpdateRequest allowlistUpdateRequest) throws ApiException {
        if ((allowlistUpdateRequest.getDescription() == null &&
                (allowlistUpdateRequest.getIpAddresses() == null || ((allowlistUpdateRequest.getIpAddresses() != null) &&
                (allowlistUpdateRequest.getIpAddresses().isEmpty())))) &&
                allowlistUpdateRequest.getAllowlistName() == null)
        {
            logger.info("No changes has been sent in the Allowlist request.");
            throw new ApiException(HttpStatus.BAD_REQUEST, "No changes has been sent for the Allowlist ID: " + allowlistID);
        }
    }

    /**
     * Deletion is a POST to <base>/allowlist/<tenant>/<encoded id>/delete, since invokeLambda
     * accepts only GET and POST. The ID is also repeated in the body as allowlist_id.
     */
    public SuccessData deleteTenantAllowlist(String allowlistID) throws ApiException {
        try {
            logger.info("Deleting tenant allowlist: {} ", allowlistID);

            String tenantName = getTenantName();
            Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("tenant_name", tenantName);
            jsonPayload.put("allowlist_id", allowlistID);
            String actionUrl = String.format("/%s/%s/delete", getTenantName(), encodePathSegment(allowlistID));

            return invokeLambda("POST", actionUrl, jsonPayload, SuccessData.class);

        } catch (Exception e) {
            logger.error("deleteTenantAllowlist: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to delete tenant allowlist. " + e.getMessage());
        }
    }

    /**
     * Lists the tenant's allowlists with GET <base>/allowlist/<tenant>; the payload is only
     * logged. The response's tenant_name key and each item's snake_case fields are renamed before
     * mapping into TenantAllowlistsResponse.
     */
    public TenantAllowlistsResponse getAllTenantAllowlists() throws ApiException {
        try {
            logger.info("Getting all tenant allowlists");

            String tenantName = getTenantName();
            Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("tenant_name", tenantName);
            String actionUrl = String.format("/%s", tenantName);

            return invokeLambda("GET", actionUrl, jsonPayload, TenantAllowlistsResponse.class);

        } catch (Exception e) {
            logger.error("getAllTenantAllowlists: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to get all tenant allowlists. " + e.getMessage());
        }
    }

    /**
     * Validates the ID list, then posts the IDs to <base>/allowlist/<tenant>/enable or /disable.
     * Only "true" in any letter case selects enable; "false", "yes" or any other string selects
     * disable. A null isEnabled throws inside the try and reaches ExceptionHelper like any other
     * failure.
     */
    public SuccessData enableOrDisableTenantAllowlist(String isEnabled, TenantAllowlistInfo allowlist_ids) throws ApiException {
        try {
            validateAllowlistIds(allowlist_ids);
            logger.info("Activating/deactivating tenant allowlist feature");

            String tenantName = getTenantName();
            String actionUrl = String.format("/%s/%s", tenantName, isEnabled.equalsIgnoreCase("true") ? "enable" : "disable");

            Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("tenant_name", tenantName);
            jsonPayload.put("allowlist_ids", allowlist_ids.getAllowlistIds());

            return invokeLambda("POST", actionUrl, jsonPayload, SuccessData.class);

        } catch (Exception e) {
            logger.error("enableOrDisabledTenantAllowlist: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to enable or disable Tenant allowlist. " + e.getMessage());
        }
    }

    /**
     * Posts an empty payload map to <base>/allowlist/<tenant>/acknowledge; here the tenant is
     * carried only by the path, with no tenant_name field.
     */
    public SuccessData acknowledgeTenantAllowlist() throws ApiException {
        try {
            logger.info("Acknowledging tenant allowlist");

            String tenantName = getTenantName();
            Map<String, Object> jsonPayload = new HashMap<>();
            String actionUrl = String.format("/%s/acknowledge", tenantName);

            return invokeLambda("POST", actionUrl, jsonPayload, SuccessData.class);

        } catch (Exception e) {
            logger.error("acknowledgeTenantAllowlist: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to acknowledge tenant allowlist. " + e.getMessage());
        }
    }

    /**
     * Reads the tenant's private-link account IDs with GET <base>/privatelink/<tenant>/accounts;
     * the account_ids key is renamed to accountIds before mapping into PrivateLinkAccountsList.
     */
    public PrivateLinkAccountsList getPrivateLinkAccounts() throws ApiException {
        logger.info("getPrivateLinkAccounts called");
    	
        try {
            String tenantName = getTenantName();
            Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("tenant_name", tenantName);
            String actionUrl = String.format("/%s/accounts", tenantName);

            return invokePrivateLinkLambda("GET", actionUrl, jsonPayload, PrivateLinkAccountsList.class);

        } catch (NotFoundException e) {
            // Not-found and forbidden errors escaping the call become fixed 404 and 403
            // ApiExceptions here instead of going through ExceptionHelper; the 404 message drops
            // the original detail, while the 403 keeps it.
            logger.error("Tenant was not found.");
            throw new ApiException(HttpStatus.NOT_FOUND, "Tenant was not found.");
        } catch (ForbiddenException e) {
            logger.error("Permission denied. " + e.getMessage());
            throw new ApiException(HttpStatus.FORBIDDEN, e.getMessage());
        } catch (Exception e) {
            logger.error("getPrivateLinkAccounts: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to get private link accounts. " + e.getMessage());
        }
    }

    /**
     * Validation runs outside the try, so its BAD_REQUEST reaches the caller directly, with no
     * error log and no wrapping. The body carries only account_ids, and the tenant appears only in
     * the path <base>/privatelink/<tenant>/accounts.
     */
    public SuccessData addPrivateLinkAccounts(PrivateLinkAccountsList privateLinkAccountsList) throws ApiException {
        logger.info("addPrivateLinkAccounts called");
        validateAddPrivateLinkAccountsRequest(privateLinkAccountsList);
        
        try {
            String tenantName = getTenantName();
            Map<String, Object> jsonPayload = new HashMap<>();
            jsonPayload.put("account_ids", privateLinkAccountsList.getAccountIds());            
            String actionUrl = String.format("/%s/accounts", tenantName);

            return invokePrivateLinkLambda("POST", actionUrl, jsonPayload, SuccessData.class);

        } catch (NotFoundException e) {
            logger.error("Tenant was not found.");
            throw new ApiException(HttpStatus.NOT_FOUND, "Tenant was not found.");
        } catch (ForbiddenException e) {
            logger.error("Permission denied. {}", e.getMessage());
            throw new ApiException(HttpStatus.FORBIDDEN, e.getMessage());
        } catch (ApiException e) {
            // An ApiException from the call is kept away from the generic handler. A 400 is
            // rethrown as a new 400 with the same message, and any other status is rethrown
            // unchanged. This catch has to precede catch (Exception), otherwise the compiler
            // rejects it as unreachable.
            if (HttpStatus.BAD_REQUEST.equals(e.getStatus())){
                logger.error("Failed to add private link account: " + e.getMessage());
                throw new ApiException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
            throw e;
        }  catch (Exception e) {
            logger.error("addPrivateLinkAccounts: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to add private link accounts. " + e.getMessage());
        }
    }

    /**
     * The tenant comes from the process-wide SaaS environment, not from the caller, so every
     * allowlist and private-link request targets this deployment's own tenant.
     */
    private String getTenantName() {
        return RunEnvironment.saasEnvVars.tenantName;
    }

    /**
     * Queries the platform (services/jett/availability/...) for whether AI features are available for the tenant.
     */
    boolean fetchAIFeaturesAvailability(String tenantName) throws ApiException {
        // Success needs HTTP 200 and a JSON object holding isAvailable. Another status, a
        // non-object body or a missing key each become BAD_GATEWAY, and transport or parse errors
        // are wrapped into BAD_GATEWAY by the last catch.
        try {
            logger.trace("{} tenant.fetchAIFeaturesAvailability: start tenantBlank={}", LOG_FILTER_KEYWORD, isBlank(tenantName));

            String baseUrl = getApiGatewayPrivateInvokeUrl();
            // A null base URL never reaches this check, because getApiGatewayPrivateInvokeUrl
            // throws a plain Exception. The final catch turns that into BAD_GATEWAY "Failed to get
            // platform availability: API Gateway Private Invoke URL is null". This check catches
            // only empty or whitespace base values and a blank tenant.
            if (isBlank(baseUrl) || isBlank(tenantName)) {
                logger.trace("{} tenant.fetchAIFeaturesAvailability: configuration invalid baseUrlBlank={} tenantBlank={}",
                        LOG_FILTER_KEYWORD, isBlank(baseUrl), isBlank(tenantName));
                throw new ApiException(HttpStatus.BAD_GATEWAY, "Platform availability check is not configured");
            }

            // URLEncoder applies form encoding, so a space becomes + rather than %20; a tenant
            // "team a" yields .../availability/team+a.
            String encodedTenant = URLEncoder.encode(tenantName, StandardCharsets.UTF_8);
            String endpoint = baseUrl + "/services/" + AI_ADDON_TYPE + "/availability/" + encodedTenant;
            logger.trace("{} tenant.fetchAIFeaturesAvailability: calling endpoint {}", LOG_FILTER_KEYWORD, endpoint);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("GET");
            // Bounds the blocking call to about 2 s to connect and 5 s per read, so a stalled
            // platform raises SocketTimeoutException, which ends as BAD_GATEWAY.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);

            // getResponseCode sends the request and reads the status line. For 2xx the body is on
            // the input stream, otherwise on the error stream, which can be null when the server
            // sent no body; the empty-string fallback covers that.
            int responseCode = connection.getResponseCode();
            try (InputStream stream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                String responseBody = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);

                // Success means exactly 200: a 204 has its body read from the input stream but is
                // still turned into BAD_GATEWAY here, with the status and full body in the
                // message.
                if (responseCode != 200) {
                    logger.debug("{} tenant.fetchAIFeaturesAvailability: addon={} GET availability HTTP {} bodyLength={} body={}",
                            LOG_FILTER_KEYWORD, AI_ADDON_TYPE, responseCode, responseBody.length(), responseBody);
                    throw new ApiException(HttpStatus.BAD_GATEWAY, "Platform availability check failed with status " + responseCode + ": " + responseBody);
                }

                // Malformed text makes parsing throw, and an array or primitive body makes
                // getAsJsonObject throw IllegalStateException; both land in the generic catch as
                // BAD_GATEWAY.
                JsonObject body = JsonParser.parseString(responseBody).getAsJsonObject();
                if (!body.has("isAvailable")) {
                    logger.debug("{} tenant.fetchAIFeaturesAvailability: addon={} response missing isAvailable bodyLength={}",
                            LOG_FILTER_KEYWORD, AI_ADDON_TYPE, responseBody.length());
                    throw new ApiException(HttpStatus.BAD_GATEWAY, "Platform availability response does not contain isAvailable");
                }

                // A JSON string value is parsed with Boolean.parseBoolean, so "TRUE" gives true
                // and "yes" gives false; an object or null value throws and is wrapped as
                // BAD_GATEWAY.
                boolean available = body.get("isAvailable").getAsBoolean();
                logger.debug("{} tenant.fetchAIFeaturesAvailability: addon={} HTTP {} isAvailable={} bodyLength={} body={}",
                        LOG_FILTER_KEYWORD, AI_ADDON_TYPE, responseCode, available, responseBody.length(), responseBody);
                logger.trace("{} tenant.fetchAIFeaturesAvailability: services/{}/availability/<tenant> connectTimeoutMs=2000 readTimeoutMs=5000"
                        , LOG_FILTER_KEYWORD, AI_ADDON_TYPE);
                return available;
            } finally {
                // Runs once the status is known, on both the success path and every failure thrown
                // from the stream block.
                connection.disconnect();
            }
        } catch (ApiException e) {
            // ApiExceptions raised above already carry BAD_GATEWAY and a specific message, so they
            // are rethrown as they are instead of being re-wrapped by the generic catch.
            logger.trace("{} tenant.fetchAIFeaturesAvailability: ApiException passthrough {}", LOG_FILTER_KEYWORD, e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("{} tenant.fetchAIFeaturesAvailability: Failed to get platform availability", LOG_FILTER_KEYWORD, e);
            throw new ApiException(HttpStatus.BAD_GATEWAY, "Failed to get platform availability: " + e.getMessage());
        }
    }

    /** Activating or deactivating AI features for the tenant in the platform (addons/jett/activate). */
    void activateAIFeatures(String tenantName, boolean active) throws ApiException {
        // Sends enable or disable to <base>/addons/jett/activate; both directions share this
        // endpoint and differ only in the action field of the body.
        try {
            logger.trace("{} tenant.activateAIFeatures: start tenantBlank={} active={}", LOG_FILTER_KEYWORD, isBlank(tenantName), active);

            String baseUrl = getApiGatewayPrivateInvokeUrl();
            // As in fetchAIFeaturesAvailability, a null base URL throws inside
            // getApiGatewayPrivateInvokeUrl and ends in the generic catch; this check covers blank
            // values and a blank tenant.
            if (isBlank(baseUrl) || isBlank(tenantName)) {
                logger.trace("{} tenant.activateAIFeatures: configuration invalid baseUrlBlank={} tenantBlank={}", LOG_FILTER_KEYWORD, isBlank(baseUrl), isBlank(tenantName));
                throw new ApiException(HttpStatus.BAD_GATEWAY, "Platform AI activation is not configured");
            }

            String endpoint = baseUrl + "/addons/" + AI_ADDON_TYPE + "/activate";
            logger.trace("{} tenant.activateAIFeatures: calling endpoint {}", LOG_FILTER_KEYWORD, endpoint);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream. The body must also be fully written
            // and the stream closed before getResponseCode, because that call sends the request
            // and the output stream cannot be opened after it.
            connection.setDoOutput(true);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // For tenant t1 and active=true the payload holds tenantName "t1" and action "enable".
            // The keys are camelCase, unlike the snake_case allowlist payloads.
            Map<String, Object> payload = new HashMap<>();
            payload.put("tenantName", tenantName);
            payload.put("action", active ? ACTIVATE_ACTION_TYPE : DEACTIVATE_ACTION_TYPE);

            logger.trace("{} tenant.activateAIFeatures: calling activate with payload {}", LOG_FILTER_KEYWORD, payload);
            byte[] requestBody = objectMapper.writeValueAsBytes(payload);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(requestBody);
            }

            int responseCode = connection.getResponseCode();
            // Same stream choice as the availability check: the error stream for non-2xx, possibly
            // null, which leaves an empty body in the failure message.
            try (InputStream stream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                String responseBody = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                // Any 2xx counts as success here, so 201 or 204 pass. The response body is only
                // traced and is never parsed.
                if (responseCode < 200 || responseCode >= 300) {
                    logger.debug("{} tenant.activateAIFeatures: HTTP {} bodyLength={}", LOG_FILTER_KEYWORD, responseCode, responseBody.length());
                    throw new ApiException(HttpStatus.BAD_GATEWAY, "Platform AI activation failed with status " + responseCode + ": " + responseBody);
                }
                logger.trace("{} tenant.activateAIFeatures: success HTTP {} with response {}", LOG_FILTER_KEYWORD, responseCode, responseBody);
            } finally {
                connection.disconnect();
            }

        } catch (ApiException e) {
            logger.trace("{} tenant.activateAIFeatures: ApiException passthrough {}", LOG_FILTER_KEYWORD, e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("{} tenant.activateAIFeatures: Failed to activate AI features in platform", LOG_FILTER_KEYWORD, e);
            throw new ApiException(HttpStatus.BAD_GATEWAY, "Failed to activate AI features in platform: " + e.getMessage());
        }
    }

    /**
     * Treats null, empty and whitespace-only strings as blank; it serves the AI configuration
     * checks and their trace output.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Makes an allowlist ID usable as one path segment. URLEncoder turns spaces into + and a
     * literal + into %2B, so swapping + for %20 afterwards gives path-style spaces without
     * touching real plus signs: "a b+c" becomes a%20b%2Bc. A slash becomes %2F, so an ID cannot
     * add path segments.
     */
    private static String encodePathSegment(String value) {
        if (value == null) {
            return null;
        }
        String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
        // URLEncoder leaves dots alone, and a bare . or .. segment would be read as a relative
        // path step; encoding them gives %2E or %2E%2E. Dots inside longer IDs such as v1.2 stay
        // as they are.
        if (encoded.equals(".") || encoded.equals("..")) {
            encoded = encoded.replace(".", "%2E");
        }
        return encoded;
    }

    /**
     * Every allowlist call made through invokeLambda is rooted at <base>/allowlist.
     */
    private String getApiGatewayAllowlistPrivateInvokeUrl() throws Exception {
        return getApiGatewayPrivateInvokeUrl() + "/allowlist";
    }

    /**
     * Every call made through invokePrivateLinkLambda is rooted at <base>/privatelink.
     */
    private String getApiGatewayPrivateLinkPrivateInvokeUrl() throws Exception {
        return getApiGatewayPrivateInvokeUrl() + "/privatelink";
    }

    /**
     * Reads the base URL through EnvironmentVars on each call. Only null is rejected, with a plain
     * Exception that callers catch and wrap; an empty value passes through and yields
     * relative-looking URLs such as /allowlist/t1.
     */
    private String getApiGatewayPrivateInvokeUrl() throws Exception {
        String apiGatewayPrivateInvokeUrl = EnvironmentVars.getSystemVariable("EXT_API_GATEWAY_PRIVATE_INVOKE_URL");

        if (apiGatewayPrivateInvokeUrl == null) {
            throw new Exception("API Gateway Private Invoke URL is null");
        }

        return apiGatewayPrivateInvokeUrl;
    }

    /**
     * Same lookup and null check as getApiGatewayPrivateInvokeUrl, with /platformdata/urls
     * appended for getTenantUrls.
     */
    private String getApiGatewayTenantUrlsPrivateInvokeUrl() throws Exception {
        String apiGatewayPrivateInvokeUrl = EnvironmentVars.getSystemVariable("EXT_API_GATEWAY_PRIVATE_INVOKE_URL");

        if (apiGatewayPrivateInvokeUrl == null) {
            throw new Exception("API Gateway Private Invoke URL is null");
        }

        return apiGatewayPrivateInvokeUrl + "/platformdata/urls" ;
    }

    /**
     * Invokes lambda with the payload and returns the response as the expected type.
     */
    private <T> T invokeLambda(String httpMethod, String actionUrl, Map<String, Object> jsonPayload, Class<T> responseType) throws Exception {
        // actionUrl is appended directly, so it must begin with a slash; /t1/a%20b/update gives
        // <base>/allowlist/t1/a%20b/update.
        String endpointUrl = getApiGatewayAllowlistPrivateInvokeUrl() + actionUrl;

        logger.info("invoking lambda: method type {}, full URL {}, and JSON payload: {}", httpMethod, endpointUrl, jsonPayload);

        // Execute the request based on HTTP method
        HttpHeaders headers = new HttpHeaders();
        String rawJsonResponse;

        // Only GET and POST are supported, compared case-sensitively. GET sends no body, so
        // jsonPayload then appears only in the log line. Any other value, including "get", throws
        // IllegalArgumentException, which the public callers wrap.
        if (httpMethod.equals("GET")) {
            rawJsonResponse = restClient.getRequest(endpointUrl, headers, String.class);
        } else if (httpMethod.equals("POST")) {
            rawJsonResponse = restClient.postData(endpointUrl, jsonPayload, headers, String.class);
        } else {
            throw new IllegalArgumentException("Unsupported HTTP method: " + httpMethod);
        }

        // Keys are renamed before mapping because the models use camelCase property names. Only
        // keys listed in convertSnakeCaseToCamelCase change, and any other snake_case key is
        // dropped by the lenient ObjectMapper.
        logger.info("lambda rawJsonResponse {}", rawJsonResponse);
        // Convert snake_case to camelCase
        String camelCaseJson = convertSnakeCaseToCamelCase(rawJsonResponse);
        // Convert raw json into expected response object
        return objectMapper.readValue(camelCaseJson, responseType);
    }

    /**
     * Mirrors invokeLambda step for step, including the case-sensitive GET/POST restriction and
     * key renaming, but builds URLs under <base>/privatelink.
     */
    private <T> T invokePrivateLinkLambda(String httpMethod, String actionUrl, Map<String, Object> jsonPayload, Class<T> responseType) throws Exception {
        String endpointUrl = getApiGatewayPrivateLinkPrivateInvokeUrl() + actionUrl;

        logger.info("invoking private link lambda: method type {}, full URL {}, and JSON payload: {}", httpMethod, endpointUrl, jsonPayload);

        HttpHeaders headers = new HttpHeaders();
        String rawJsonResponse;

        if (httpMethod.equals("GET")) {
            rawJsonResponse = restClient.getRequest(endpointUrl, headers, String.class);
        } else if (httpMethod.equals("POST")) {
            rawJsonResponse = restClient.postData(endpointUrl, jsonPayload, headers, String.class);
        } else {
            throw new IllegalArgumentException("Unsupported HTTP method: " + httpMethod);
        }

        logger.info("private link lambda rawJsonResponse {}", rawJsonResponse);

        // Convert snake_case to camelCase
        String camelCaseJson = convertSnakeCaseToCamelCase(rawJsonResponse);
        // Convert raw json into expected response object
        return objectMapper.readValue(camelCaseJson, responseType);
    }

    /**
     * Generic method to generate mock responses that flow through normal JSON parsing
     */
    private <T> T generateMockResponse(String httpMethod, String actionUrl, Map<String, Object> jsonPayload, Class<T> responseType) throws Exception {
        logger.debug("Generating mock response for type: {}", responseType.getSimpleName());

        String rawJsonResponse = generateMockRawJson(actionUrl, jsonPayload, responseType);

        String camelCaseJson = convertSnakeCaseToCamelCase(rawJsonResponse);

        return objectMapper.readValue(camelCaseJson, responseType);
    }

    /**
     * Generate mock JSON based on the response type
     */
    private String generateMockRawJson(String actionUrl, Map<String, Object> jsonPayload, Class<?> responseType) {
        logger.debug("Generating mock raw JSON for type: {}", responseType.getSimpleName());

        if (responseType == SuccessData.class) {
            String message;
            if (actionUrl.contains("/create")) {
                message = "Allowlist created successfully";
            } else if (actionUrl.contains("/delete")) {
                message = "Allowlist deleted successfully";
            } else if (actionUrl.contains("/acknowledge")) {
                message = "Tenant allowlist acknowledged successfully";
            } else if (actionUrl.contains("/enable") || actionUrl.matches(".*/[^/]+$")) {
                String enabled = (String) jsonPayload.get("enabled");
                if ("true".equalsIgnoreCase(enabled)) {
                    message = "Tenant allowlist feature enabled successfully";
                } else {
                    message = "Tenant allowlist feature disabled successfully";
                }
            } else {
                message = "Operation completed successfully";
            }
            return "{\"message\":\"" + message + "\"}";
        } else if (responseType == TenantAllowlistItem.class) {
            StringBuilder json = new StringBuilder("{");

            if (actionUrl.contains("/update/")) {
                String allowlistId = extractAllowlistIdFromUrl(actionUrl);
                json.append("\"allowlist_id\":\"").append(allowlistId).append("\",");

                String allowlistName = (String) jsonPayload.get("allowlist_name");
                if (allowlistName != null) {
                    json.append("\"allowlist_name\":\"").append(allowlistName).append("\",");
                }

                // Handle ip_addresses
                @SuppressWarnings("unchecked")
                List<String> ipAddresses = (List<String>) jsonPayload.get("ip_addresses");
                if (ipAddresses != null) {
                    json.append("\"ip_addresses\":[");
                    for (int i = 0; i < ipAddresses.size(); i++) {
                        json.append("\"").append(ipAddresses.get(i)).append("\"");
                        if (i < ipAddresses.size() - 1) json.append(",");
                    }
                    json.append("],");
                }

                json.append("\"enabled\":\"True\""); // Raw string format
            } else {
                String allowlistId = (String) jsonPayload.get("allowlist_id");
                if (allowlistId == null) {
                    allowlistId = extractAllowlistIdFromUrl(actionUrl);
                }
                json.append("\"allowlist_id\":\"").append(allowlistId).append("\",");
                json.append("\"allowlist_name\":\"test-allowlist\",");
                json.append("\"description\":\"Mock allowlist description\",");
                json.append("\"enabled\":\"True\","); // Raw string format
                json.append("\"ip_type\":\"IPv4\",");
                json.append("\"ip_addresses\":[\"192.168.1.0/24\",\"10.0.0.0/8\"]");
            }

            json.append("}");
            return json.toString();
        } else if (responseType == TenantAllowlistsResponse.class) {
            StringBuilder json = new StringBuilder("{");
            json.append("\"tenant_name\":\"").append(RunEnvironment.saasEnvVars.tenantName).append("\",");
            json.append("\"allowlists\":[");

            json.append("{");
            json.append("\"allowlist_id\":\"allowlist-1\",");
            json.append("\"allowlist_name\":\"allowlist-one\",");
            json.append("\"description\":\"allowlist-one description\",");
            json.append("\"enabled\":\"True\",");
            json.append("\"ip_type\":\"IPv4\",");
            json.append("\"ip_addresses\":[\"192.168.1.0/24\"]");
            json.append("},");

            json.append("{");
            json.append("\"allowlist_id\":\"allowlist-2\",");
            json.append("\"allowlist_name\":\"allowlist-two\",");
            json.append("\"enabled\":\"False\",");
            json.append("\"ip_type\":\"IPv4\",");
            json.append("\"ip_addresses\":[\"10.0.0.0/8\"]");
            json.append("}");

            json.append("]}");
            return json.toString();
        }

        logger.warn("Unknown response type for mock: {}", responseType.getSimpleName());
        return "{}";
    }

    /**
     * Generate mock JSON based on the response type for private link endpoints
     */
    private String generatePrivateLinkMockRawJson(String actionUrl, Map<String, Object> jsonPayload, Class<?> responseType) {
        logger.debug("Generating private link mock raw JSON for type: {}, actionUrl: {}, payload: {}",
                responseType.getSimpleName(), actionUrl, jsonPayload);

        if (responseType == PrivateLinkAccountsList.class) {
            return "{\"account_ids\":[\"123456700001\"]}";
        } else if (responseType == SuccessData.class) {
            String message = "";
            if (actionUrl.contains("/accounts")) {
                message = "Accounts added.";
            }
            return "{\"message\":\"" + message + "\"}";
        }

        logger.warn("Unknown response type for private link mock: {}", responseType.getSimpleName());
        return "{}";
    }

    /**
     * Rejects a null wrapper and a null or empty ID list with 400. The individual IDs are not
     * inspected, so a list holding an empty string passes.
     */
    private void validateAllowlistIds(TenantAllowlistInfo allowlistIds) throws ApiException {
        if (allowlistIds == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required type 'TenantAllowlistInfo' is missing or empty");
        }

        if ((allowlistIds.getAllowlistIds() == null) ||
                (allowlistIds.getAllowlistIds() != null && allowlistIds.getAllowlistIds().isEmpty())) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required field 'allowlistIds' is missing or empty");
        }
    }

    /**
     * Checks in order: request present, name non-blank after trimming, IP list non-null and
     * non-empty, IP type non-blank. The first failing check decides the 400 message. The
     * individual addresses are not inspected.
     */
    private void validateCreateTenantAllowlistRequest(TenantAllowlistRequest allowlistRequest) throws ApiException {
        if (allowlistRequest == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required type 'TenantAllowlistRequest' is missing or empty");
        }

        if ((allowlistRequest.getAllowlistName() == null ||
                (allowlistRequest.getAllowlistName() != null && allowlistRequest.getAllowlistName().trim().isEmpty()))) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required field 'AllowlistName' is missing or empty");
        }

        if (allowlistRequest.getIpAddresses() == null ||
                (allowlistRequest.getIpAddresses() != null && allowlistRequest.getIpAddresses().isEmpty())) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required field 'ipAddresses' is missing or empty");
        }

        if ((allowlistRequest.getIpType() == null ||
                (allowlistRequest.getIpType() != null && allowlistRequest.getIpType().trim().isEmpty()))) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required field 'IpType' is missing or empty");
        }
    }

    /**
     * Rejects a null request or a null or empty accountIds list with 400; the ID values are passed
     * on unchecked.
     */
    private void validateAddPrivateLinkAccountsRequest(PrivateLinkAccountsList privateLinkAccountsList) throws ApiException {
        if (privateLinkAccountsList == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required type 'PrivateLinkAccountsList' is missing or empty");
        }

        if ((privateLinkAccountsList.getAccountIds() == null) ||
                (privateLinkAccountsList.getAccountIds() != null && privateLinkAccountsList.getAccountIds().isEmpty())) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "The required field 'accountIds' is missing or empty");
        }
    }

    /**
     * Convert snake_case JSON to camelCase JSON for proper model mapping
     */
    private String convertSnakeCaseToCamelCase(String snakeCaseJson) {
        // The table is rebuilt on each call and lists every key the allowlist and private-link
        // models need. Identity entries such as message change nothing.
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put("allowlist_id", "allowlistId");
        propertyMap.put("allowlist_name", "allowlistName");
        propertyMap.put("ip_addresses", "ipAddresses");
        propertyMap.put("ip_type", "ipType");
        propertyMap.put("tenant_name", "tenantName");
        propertyMap.put("allowlists", "allowlists");
        propertyMap.put("description", "description");
        propertyMap.put("enabled", "enabled");
        propertyMap.put("message", "message");
        propertyMap.put("account_ids", "accountIds");

        String result = snakeCaseJson;
        // Each key is replaced only where it appears in quotes followed by optional whitespace and
        // a colon, that is, as a property name; the whitespace is dropped, so {"allowlist_id" :
        // "x"} becomes {"allowlistId":"x"}. The keys hold only letters and underscores, so they
        // need no regex escaping. The order of replacement does not matter, because no renamed
        // result is the key of a different entry.
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String snakeCase = entry.getKey();
            String camelCase = entry.getValue();

            // Pattern for JSON property names: "property_name":
            result = result.replaceAll("\"" + snakeCase + "\"\\s*:", "\"" + camelCase + "\":");
        }

        return result;
    }

    private String extractAllowlistIdFromUrl(String actionUrl) {
        String[] parts = actionUrl.split("/");
        return parts[parts.length - 1];
    }
}

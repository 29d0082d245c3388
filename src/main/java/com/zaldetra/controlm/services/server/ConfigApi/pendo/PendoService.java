package com.zaldetra.controlm.services.server.ConfigApi.pendo;

import com.zaldetra.controlm.services.logging.ConfigExpId;
import com.zaldetra.controlm.services.server.ConfigApi.AuthorizationConfigService;
import com.zaldetra.controlm.services.server.ConfigApi.trial.TrialService;
import com.zaldetra.controlm.utils.Utils;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.saas.logging.ExceptionLog;
import com.zaldetra.saas.logging.ExpSev;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.api.ApiException;
import io.swagger.model.AnalyticsConfigResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.DescribeKeyRequest;
import software.amazon.awssdk.services.kms.model.DescribeKeyResponse;
import software.amazon.awssdk.services.kms.model.KeyMetadata;
import software.amazon.awssdk.services.kms.model.MessageType;
import software.amazon.awssdk.services.kms.model.SignRequest;
import software.amazon.awssdk.services.kms.model.SignResponse;
import software.amazon.awssdk.services.kms.model.SigningAlgorithmSpec;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;

/**
 * Service for generating Pendo analytics configuration with JWT authentication.
 * Uses AWS Secrets Manager to obtain the Pendo app ID and proxy hosts, and AWS KMS
 * to sign the visitor/account identity JWT.
 */
@Service
public class PendoService {

    /**
     * Name of the environment variable that holds the Secrets Manager secret ID. A blank value
     * fails every request with a 500.
     */
    public static final String PENDO_CONFIG_SECRET_ID_ENV = "EXT_PENDO_CONFIG_SECRET_ID";

    private static final Logger logger = LoggerFactory.getLogger(PendoService.class);

    @Autowired
    private AuthorizationConfigService authorizationConfigService;

    @Autowired
    private TrialService trialService;

    /**
     * Generates the Pendo configuration for the authenticated user.
     * The Pendo app ID and data/content hosts are obtained from AWS Secrets Manager.
     * The visitor ID is hashed if not in trial environment.
     *
     * @param httpRequest the HTTP servlet request of the authenticated user
     * @return AnalyticsConfigResponse containing the signed JWT and Pendo configuration
     * @throws ApiException if there's an error generating the configuration
     */
    public AnalyticsConfigResponse getPendoConfig(HttpServletRequest httpRequest) throws ApiException {
        logger.debug("Generating Pendo configuration");

        // Get Pendo configuration from AWS Secrets Manager
        PendoSecretConfig pendoSecretConfig = getPendoConfigFromAWS();
        // Null only means the secret does not exist. Every other problem reading the secret is
        // thrown as an ApiException before this point.
        if (pendoSecretConfig == null) {
            // Secret not found in AWS - Pendo analytics disabled for this deployment
            // Return empty configuration to signal UI to skip Pendo initialization
            logger.debug("Pendo analytics disabled - returning empty configuration");
            // All fields of this response are unset, unlike the error paths, which throw with
            // status 500.
            return new AnalyticsConfigResponse();
        }
        String pendoAppId = pendoSecretConfig.pendoAppId;
        String kmsAliasArn = pendoSecretConfig.kmsAliasArn;
        String dataHost = pendoSecretConfig.dataHost;
        String contentHost = pendoSecretConfig.contentHost;

        // Resolve the KMS key alias ARN to the actual key ID for the JWT header
        ResolvedKmsKey signingKey = resolveSigningKey(kmsAliasArn);
        String keyId = signingKey.keyId;

        try {
            // Get the authenticated user's info
            AuthInfo authInfo = authorizationConfigService.getUserAuthInfo(httpRequest);
            String visitorId = null;
            // The visitor ID falls back in a fixed order: header key name, then header full name,
            // then the literal "unknown". "unknown" is never hashed and maps to account
            // "Internal".
            if (authInfo != null && authInfo.getHeader() != null && authInfo.getHeader().getKey() != null) {
                visitorId = authInfo.getHeader().getKey().getName();
            }
            if (StringUtils.isBlank(visitorId) && authInfo != null && authInfo.getHeader() != null) {
                visitorId = authInfo.getHeader().getFullName();
            }
            if (StringUtils.isBlank(visitorId)) {
                visitorId = "unknown";
            }

            // Account ID = E-mail domain
            String accountId = getPendoAccountId(visitorId);

            // Hash visitor ID if not in trial environment
            if (!trialService.isTrialEnvironment()) {
                visitorId = hashVisitorId(visitorId);
            }

            // Generate nonce (random unique value)
            String nonce = UUID.randomUUID().toString();

            // Build JWT claims
            Map<String, Object> visitorClaims = new HashMap<>();
            visitorClaims.put("id", visitorId);

            String extSLAType = Utils.getSystemVariable("EXT_SLA_TYPE");
            if (StringUtils.isBlank(extSLAType)) {
                logger.debug("Pendo EXT_SLA_TYPE environment variable is not set.");
                // An empty string keeps the sla_type claim in the token even when the variable is
                // unset.
                extSLAType = "";
            }
            logger.debug("Pendo EXT_SLA_TYPE environment variable is: {}.", extSLAType);

            String extAccountType = Utils.getSystemVariable("EXT_ACCOUNT_TYPE");
            if (StringUtils.isBlank(extAccountType)) {
                logger.debug("Pendo EXT_ACCOUNT_TYPE environment variable is not set.");
                // An empty string keeps the account_type claim in the token even when the variable
                // is unset.
                extAccountType = "";
            }
            logger.debug("Pendo EXT_ACCOUNT_TYPE environment variable is: {}.", extAccountType);

            Map<String, Object> accountClaims = new HashMap<>();
            accountClaims.put("id", accountId);
            accountClaims.put("sla_type", extSLAType);
            accountClaims.put("account_type", extAccountType);

            // JWT "iat" is in whole seconds, so the milliseconds are truncated: 12345678 ms
            // becomes 12345.
            long issuedAt = System.currentTimeMillis() / 1000;

            // Build header and payload as maps so that JSON escaping is handled by the mapper.
            Map<String, Object> header = new HashMap<>();
            // "alg" has to match the KMS algorithm in signWithKms, which is the RS256 scheme.
            // "kid" carries the resolved key ID, not the alias, so it names the key that actually
            // produced the signature.
            header.put("alg", "RS256");
            header.put("kid", keyId);
            header.put("typ", "JWT");

            Map<String, Object> payload = new HashMap<>();
            payload.put("nonce", nonce);
            payload.put("visitor", visitorClaims);
            payload.put("account", accountClaims);
            payload.put("iat", issuedAt);

            ObjectMapper mapper = new ObjectMapper();
            // A new mapper is created per call. Maps with String, Long and nested Map values need
            // no extra configuration.
            String encodedHeader = base64UrlEncode(mapper.writeValueAsBytes(header));
            String encodedPayload = base64UrlEncode(mapper.writeValueAsBytes(payload));
            // The signature covers these exact encoded strings, so the unspecified key order of
            // the HashMaps does not affect verification. Re-serializing the maps later could
            // produce different bytes and would not match.
            String signingInput = encodedHeader + "." + encodedPayload;

            // Sign the JWT using AWS KMS.
            byte[] digest = sha256(signingInput.getBytes(StandardCharsets.US_ASCII));
            byte[] signature = signWithKms(signingKey.keyArn, digest);
            // JWT requires Base64url without padding. A 256-byte signature becomes 342 characters
            // with no '=', '+' or '/'.
            String encodedSignature = base64UrlEncode(signature);

            String jwt = signingInput + "." + encodedSignature;

            // Build response
            AnalyticsConfigResponse response = new AnalyticsConfigResponse();
            response.setJwt(jwt);
            response.setSigningKeyName(keyId);
            response.setAppId(pendoAppId);
            response.setDataHost(dataHost);
            response.setContentHost(contentHost);

            logger.debug("Successfully generated Pendo configuration for visitor: {}, account: {}", visitorId, accountId);
            return response;

        } catch (ApiException e) {
            // Re-throw ApiException as is
            throw e;
        } catch (Exception e) {
            // Notify Pendo error via the exception log
            notifyPendoConfigError("Failed to generate Pendo configuration: " + e.getMessage());

            logger.error("Failed to generate Pendo configuration: {}", e.getMessage(), e);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Failed to generate Pendo configuration: " + e.getMessage());
        }
    }

    /**
     * Pendo configuration values read from AWS Secrets Manager.
     */
    private static class PendoSecretConfig {
        final String pendoAppId;
        final String kmsAliasArn;
        final String dataHost;
        final String contentHost;

        PendoSecretConfig(String pendoAppId, String kmsAliasArn, String dataHost, String contentHost) {
            this.pendoAppId = pendoAppId;
            this.kmsAliasArn = kmsAliasArn;
            this.dataHost = dataHost;
            this.contentHost = contentHost;
        }
    }

    /**
     * KMS key identifiers resolved from the configured alias.
     */
    private static class ResolvedKmsKey {
        final String keyId;
        final String keyArn;

        ResolvedKmsKey(String keyId, String keyArn) {
            this.keyId = keyId;
            this.keyArn = keyArn;
        }
    }

    /**
     * Retrieves the Pendo configuration from AWS Secrets Manager.
     * The secret contains the Pendo app ID, the alias ARN of the KMS asymmetric
     * signing key, the Pendo data host and content host. The secret is fetched
     * on every call.
     * The secret location is read from the EXT_PENDO_CONFIG_SECRET_ID environment
     * variable. The AWS region is read from the EXT_AWS_REGION
     * environment variable.
     *
     * @return PendoSecretConfig containing the Pendo app ID, KMS alias ARN and proxy hosts,
     *         or null if the secret does not exist
     * @throws ApiException if the secret ID/region is not configured or the retrieval fails
     */
    private PendoSecretConfig getPendoConfigFromAWS() throws ApiException {
        // Get the Pendo configuration secret Id from a configuration property
        String pendoConfigSecretId = Utils.getSystemVariable(PENDO_CONFIG_SECRET_ID_ENV);
        if (StringUtils.isBlank(pendoConfigSecretId)) {
            // The detailed message naming the variable goes to the logs only. The API response
            // carries generic text.
            String message = "Pendo config secret ID is not configured. Set " + PENDO_CONFIG_SECRET_ID_ENV + " environment variable.";
            notifyPendoConfigError(message);
            logger.error(message);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Pendo config secret ID configuration is missing");
        }
        logger.debug("Pendo config secret ID: {}", pendoConfigSecretId);

        // Get the AWS region from the environment variable EXT_AWS_REGION
        String awsRegion = Utils.getSystemVariable("EXT_AWS_REGION");
        if (StringUtils.isBlank(awsRegion)) {
            String message = "AWS region is not configured. EXT_AWS_REGION environment variable is not set.";
            notifyPendoConfigError(message);
            logger.error(message);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "AWS region configuration is missing");
        }
        logger.debug("AWS region: {}", awsRegion);

        // The client is built per call and closed by try-with-resources. Its region comes from
        // EXT_AWS_REGION, while the KMS calls use the region in the key or alias ARN.
        try (SecretsManagerClient secretsClient = SecretsManagerClient.builder()
                .region(Region.of(awsRegion))
                .build()) {

            // Get the secret value - fetched on every call
            GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
                    .secretId(pendoConfigSecretId)
                    .build();

            GetSecretValueResponse secretValueResponse;
            // Only a missing secret counts as "Pendo disabled". Access errors, throttling and
            // other SDK failures fall to the outer catch and become a 500.
            try {
                secretValueResponse = secretsClient.getSecretValue(getSecretValueRequest);
            } catch (ResourceNotFoundException e) {
                // Pendo config secret doesn't exist - Pendo analytics is not enabled for this deployment
                // Return null to indicate Pendo should be disabled gracefully
                logger.debug("Pendo config secret {} not found - Pendo analytics disabled for this deployment", pendoConfigSecretId);
                return null;
            }
            String secretString = secretValueResponse.secretString();

            if (StringUtils.isBlank(secretString)) {
                String message = "Pendo config secret is empty or not found at " + pendoConfigSecretId;
                notifyPendoConfigError(message);
                logger.error(message);
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Pendo configuration not found");
            }

            // Parse the JSON secret
            ObjectMapper mapper = new ObjectMapper();
            JsonNode secretJson = mapper.readTree(secretString);

            String pendoAppId = secretJson.has("pendo_app_id")
                ? readText(secretJson, "pendo_app_id")
                : null;
            String kmsAliasArn = secretJson.has("kms_alias_arn")
                ? readText(secretJson, "kms_alias_arn")
                : null;
            // proxy_data wins whenever the key is present, even with a JSON null value. In that
            // case data_host is not read and the field is reported missing. proxy_content and
            // content_host follow the same rule.
            String dataHost = secretJson.has("proxy_data")
                ? readText(secretJson, "proxy_data")
                : readText(secretJson, "data_host");
            String contentHost = secretJson.has("proxy_content")
                ? readText(secretJson, "proxy_content")
                : readText(secretJson, "content_host");

            logger.debug("Pendo app ID: {}", pendoAppId);
            logger.debug("KMS alias ARN: {}", kmsAliasArn);
            logger.debug("Data host: {}", dataHost);
            logger.debug("Content host: {}", contentHost);

            // All four values are required. On failure the message lists every blank field at once
            // rather than only the first.
            if (StringUtils.isBlank(pendoAppId) || StringUtils.isBlank(kmsAliasArn)
                || StringUtils.isBlank(dataHost) || StringUtils.isBlank(contentHost)) {
                String missingFields = listMissingPendoConfigFields(pendoAppId, kmsAliasArn, dataHost, contentHost);
                String message = "Pendo config secret at " + pendoConfigSecretId
                    + " is missing required fields: " + missingFields;
                notifyPendoConfigError(message);
                logger.error(message);
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Pendo configuration is incomplete");
            }

            logger.debug("Successfully retrieved Pendo configuration from AWS Secrets Manager");
            return new PendoSecretConfig(pendoAppId, kmsAliasArn, dataHost, contentHost);

        } catch (ApiException e) {
            // Rethrown unchanged so the status and message built above are not wrapped again, and
            // the generic catch does not report the error a second time.
            throw e;
        } catch (Exception e) {
            String message = "Failed to retrieve Pendo configuration from AWS Secrets Manager: " + e.getMessage();
            notifyPendoConfigError(message);
            logger.error(message, e);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Failed to retrieve Pendo configuration: " + e.getMessage());
        }
    }

    /**
     * Resolves the configured KMS alias ARN to the actual key ID.
     * The returned key ID is placed in the JWT "kid" header so Pendo can resolve
     * the signing key. The actual signing is performed by AWS KMS using the resolved key ARN.
     *
     * @param kmsAliasArn the KMS alias ARN configured in the Pendo secret
     * @return ResolvedKmsKey containing the KMS key ID and the full key ARN
     * @throws ApiException if the key cannot be resolved
     */
    private ResolvedKmsKey resolveSigningKey(String kmsAliasArn) throws ApiException {
        // Resolve the key metadata with a KMS client in the region encoded in the alias ARN.
        Region kmsRegion = resolveKmsRegion(kmsAliasArn);

        // DescribeKey accepts the alias ARN and returns the target key's ID and ARN. The client
        // region must be the key's region, which resolveKmsRegion takes from the ARN.
        try (KmsClient kmsClient = KmsClient.builder()
                .region(kmsRegion)
                .build()) {

            DescribeKeyResponse describeKeyResponse = kmsClient.describeKey(DescribeKeyRequest.builder()
                    .keyId(kmsAliasArn)
                    .build());

            KeyMetadata keyMetadata = describeKeyResponse.keyMetadata();
            // Both the key ID and the key ARN are required: the ID goes into "kid" and the ARN is
            // used for signing and for finding the region.
            if (keyMetadata == null || StringUtils.isBlank(keyMetadata.keyId())
                    || StringUtils.isBlank(keyMetadata.arn())) {
                String message = "KMS key metadata is missing for alias " + kmsAliasArn;
                notifyPendoConfigError(message);
                logger.error(message);
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to resolve KMS key ID");
            }

            logger.debug("Resolved KMS key {} (ID {}) for alias {} in region {}", keyMetadata.arn(), keyMetadata.keyId(), kmsAliasArn, kmsRegion);
            // The key ARN, not the alias, is passed on to signWithKms so signing uses the same key
            // whose ID went into the header.
            return new ResolvedKmsKey(keyMetadata.keyId(), keyMetadata.arn());

        } catch (ApiException e) {
            // Rethrown unchanged so the missing-metadata error is not wrapped and reported twice
            // by the generic catch.
            throw e;
        } catch (Exception e) {
            String message = "Failed to resolve KMS key ID for alias " + kmsAliasArn + ": " + e.getMessage();
            notifyPendoConfigError(message);
            logger.error(message, e);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Failed to resolve KMS key ID: " + e.getMessage());
        }
    }

    /**
     * Signs the given SHA-256 digest with AWS KMS using the RSASSA_PKCS1_V1_5_SHA_256
     * algorithm. The RSA private key never leaves KMS.
     *
     * @param keyArn the KMS key identifier (alias ARN or key ARN) used for signing
     * @param digest the message digest to sign
     * @return the raw RSA signature bytes
     * @throws ApiException if the signing operation fails
     */
    private byte[] signWithKms(String keyArn, byte[] digest) throws ApiException {
        // Sign with a KMS client in the region encoded in the key ARN.
        Region kmsRegion = resolveKmsRegion(keyArn);

        try (KmsClient kmsClient = KmsClient.builder()
                .region(kmsRegion)
                .build()) {

            // With MessageType.DIGEST, KMS signs the bytes as an already computed SHA-256 hash.
            // The caller must hash first, as getPendoConfig does; passing the raw signing input
            // here would not sign the JWT.
            SignResponse signResponse = kmsClient.sign(SignRequest.builder()
                    .keyId(keyArn)
                    .message(SdkBytes.fromByteArray(digest))
                    .messageType(MessageType.DIGEST)
                    .signingAlgorithm(SigningAlgorithmSpec.RSASSA_PKCS1_V1_5_SHA_256)
                    .build());

            return signResponse.signature().asByteArray();

        } catch (Exception e) {
            String message = "Failed to sign JWT with KMS key " + keyArn + ": " + e.getMessage();
            notifyPendoConfigError(message);
            logger.error(message, e);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                "Failed to sign JWT with KMS: " + e.getMessage());
        }
    }

    /**
     * Determines the AWS region to use for a KMS operation. If the provided key
     * identifier is an ARN, the region is parsed directly from it so that the
     * resource is signed with a client tied to the region the key belongs to.
     * When no region can be derived from the ARN (e.g. when the configured KMS
     * identifier is a plain alias or key id rather than a full ARN), the
     * EXT_AWS_REGION environment variable is used as a fallback.
     *
     * @param kmsKeyOrAliasArn the KMS key ARN, or an alias/key identifier that is not an ARN
     * @return the AWS region to use for KMS client creation
     * @throws ApiException if no region can be derived from the identifier and EXT_AWS_REGION is not set
     */
    private Region resolveKmsRegion(String kmsKeyOrAliasArn) throws ApiException {
        try {
            // Arn.fromString throws IllegalArgumentException for anything that is not an ARN. An
            // ARN with an empty region field gives an empty Optional and also falls through to
            // EXT_AWS_REGION. "arn:aws:kms:eu-west-1:<account>:alias/name" gives eu-west-1.
            String arnRegion = Arn.fromString(kmsKeyOrAliasArn).region().orElse(null);
            if (StringUtils.isNotBlank(arnRegion)) {
                return Region.of(arnRegion);
            }
        } catch (IllegalArgumentException e) {
            // Not a valid ARN (plain alias or key id) - fall back to EXT_AWS_REGION.
            logger.debug("KMS identifier {} is not an ARN - falling back to the tenant region", kmsKeyOrAliasArn);
        }

        String awsRegion = Utils.getSystemVariable("EXT_AWS_REGION");
        if (StringUtils.isBlank(awsRegion)) {
            String message = "AWS region is not configured. EXT_AWS_REGION environment variable is not set.";
            notifyPendoConfigError(message);
            logger.error(message);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "AWS region configuration is missing");
        }
        return Region.of(awsRegion);
    }

    /**
     * Notifies Pendo analytics configuration error via ExceptionLog.
     *
     * @param error error message describing the Pendo configuration error
     */
    private void notifyPendoConfigError(String error) {
        // Each failure path in this class reports through here exactly once before throwing, so
        // callers that rethrow an ApiException do not call it again.
        ExceptionLog.log(ExpSev.Sev2, ConfigExpId.PENDO_CONFIG_ERROR, error);
    }

    /**
     * Builds a comma separated list of the names of the required Pendo configuration
     * fields that are missing (blank) from the secret content.
     *
     * @param pendoAppId   the Pendo app ID value (may be null/blank)
     * @param kmsAliasArn the KMS alias ARN value (may be null/blank)
     * @param dataHost     the Pendo data host value (may be null/blank)
     * @param contentHost  the Pendo content host value (may be null/blank)
     * @return comma separated list of missing field names
     */
    private static String listMissingPendoConfigFields(String pendoAppId, String kmsAliasArn,
                                                       String dataHost, String contentHost) {
        List<String> missingFields = new ArrayList<>();
        if (StringUtils.isBlank(pendoAppId)) {
            missingFields.add("pendo_app_id");
        }
        if (StringUtils.isBlank(kmsAliasArn)) {
            missingFields.add("kms_alias_arn");
        }
        if (StringUtils.isBlank(dataHost)) {
            missingFields.add("proxy_data (or data_host)");
        }
        if (StringUtils.isBlank(contentHost)) {
            missingFields.add("proxy_content (or content_host)");
        }
        return String.join(", ", missingFields);
    }

    /**
     * Reads a string value from the given JSON node by key.
     *
     * @param json the JSON node to read from
     * @param key  the key of the string value
     * @return the string value of the key, or null if not found or JSON null
     */
    private static String readText(JsonNode json, String key) {
        JsonNode node = json.get(key);
        // Both an absent key and JSON null yield null, so the caller's isBlank check treats them
        // as missing. Number values come back as their text.
        return (node != null) && !node.isNull() ? node.asText() : null;
    }

    /**
     * Extracts the account ID from the username.
     * Uses the domain part of the email address; if the username is blank, does not
     * contain an "@" sign or has an empty domain part, the hard‑coded value "Internal" is returned.
     * 
     * @param username the full username (could be email address or plain username)
     * @return the extracted account ID
     */
    private String getPendoAccountId(String username) {
        String companyName;
        if (StringUtils.isBlank(username) || !username.contains("@")) {
            // No e-mail in user name: Hard-coded account id "Internal"
            companyName = "Internal";
        } else {
            // E-mail domain part as account ID
            companyName = username.substring(username.lastIndexOf('@') + 1);
            // Empty account ID is invalid for Pendo
            if (StringUtils.isBlank(companyName)) {
                companyName = "Internal";
            }
        }
        return companyName;
    }
    
    /**
     * Computes a SHA-256 hash of the visitor ID.
     * Blank and "unknown" visitor IDs are returned as-is.
     * 
     * @param visitorId the original visitor ID
     * @return the hashed visitor ID (hex-encoded, with the e-mail domain kept if present)
     *         or the original if blank or "unknown"
     */
    private String hashVisitorId(String visitorId) {
        // "unknown" passes through unhashed so the fallback value stays recognizable. Blank input
        // is returned as it is.
        if (StringUtils.isBlank(visitorId) || "unknown".equals(visitorId)) {
            return visitorId;
        }

        // If the visitor ID contains an @ (it is an e-mail address): Convert only the part
        // before the at-sign to a hash value and keep the domain.
        int atIndex = visitorId.lastIndexOf('@');
        // An index of 0 means the ID starts with "@" and has no local part. The whole lowercased
        // string is then hashed, so "@example.com" becomes sha256Hex("@example.com") with no
        // domain appended.
        if (atIndex <= 0) {
            visitorId = visitorId.toLowerCase();
            String hashedPart = sha256Hex(visitorId);
            return hashedPart;
        }
        else {
            String localPart = visitorId.substring(0, atIndex).toLowerCase();
            String domainPart = visitorId.substring(atIndex + 1);
            String hashedPart = sha256Hex(localPart);
            return hashedPart + "@" + domainPart;
        }
        
    }
    
    /**
     * Computes SHA-256 hash of the input string and returns it as a hex-encoded string.
     * 
     * @param input the string to hash
     * @return hex-encoded SHA-256 hash
     */
    private String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // String.getBytes() uses the default character set for encoding.  The result could be
            // different between operation system or platform.  Therefore, we use UTF-8 explicitly
            // here.
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() produces lower-case hex, always 64 characters for a SHA-256 hash.
            return HexFormat.of().formatHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // This should never happen as SHA-256 is a standard algorithm
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Computes a SHA-256 digest of the given byte array.
     *
     * @param input the raw bytes to hash
     * @return the raw SHA-256 digest bytes
     */
    private byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            // This should never happen as SHA-256 is a standard algorithm
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Encodes the given bytes using URL-safe Base64 without padding, as required
     * by the JWT specification.
     *
     * @param data the raw bytes to encode
     * @return the Base64url-encoded string without padding
     */
    private String base64UrlEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}

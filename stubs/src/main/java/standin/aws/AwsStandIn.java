// Stand-in for AWS Secrets Manager and AWS KMS (used by PendoService): a small HTTP server on loopback
// speaking the AWS JSON 1.1 protocol for secretsmanager.GetSecretValue, TrentService.DescribeKey and
// TrentService.Sign. It serves the secrets of a file and signs with an RSA key pair it makes at start.
package standin.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings (environment, else the system property of the same name): AWS_STANDIN_PORT (default 8092),
 * AWS_STANDIN_SECRETS (JSON file mapping SecretId to SecretString; a JSON object value is served as its JSON
 * text, default stubs/aws/secrets.json), AWS_STANDIN_PUBLIC_KEY (file the PEM public key is written to; optional).
 */
public class AwsStandIn {

    /** DER DigestInfo prefix of a SHA-256 hash (RFC 8017, 9.2 note 1). */
    private static final byte[] SHA256_DIGEST_INFO = java.util.HexFormat.of().parseHex("3031300d060960864801650304020105000420");
    private static final String DEFAULT_REGION = "us-east-1";
    private static final String DEFAULT_ACCOUNT = "000000000000";
    private static final Pattern ARN = Pattern.compile("arn:[^:]+:kms:([^:]*):([^:]*):(alias/.+|key/(.+))");
    private static final Pattern SCOPE_REGION = Pattern.compile("Credential=[^/]+/[^/]+/([^/]+)/");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> secrets = new HashMap<>();
    private final KeyPair keyPair;
    private final String keyId = UUID.randomUUID().toString();

    /** AWS error answer: HTTP 400 with __type and message. */
    private static class AwsError extends Exception {
        final String type;

        AwsError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    AwsStandIn(Path secretsFile) throws Exception {
        for (Map.Entry<String, JsonNode> e : mapper.readTree(secretsFile.toFile()).properties()) {
            secrets.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : mapper.writeValueAsString(e.getValue()));
        }
        // The key pair lasts only as long as the process, so the signatures and the printed public
        // key of one run do not match those of another, unlike a KMS key, which keeps its key
        // material across calls.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(setting("AWS_STANDIN_PORT", "8092"));
        AwsStandIn standIn = new AwsStandIn(Path.of(setting("AWS_STANDIN_SECRETS", "stubs/aws/secrets.json")));

        String pem = "-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(standIn.keyPair.getPublic().getEncoded())
            + "\n-----END PUBLIC KEY-----\n";
        String publicKeyFile = setting("AWS_STANDIN_PUBLIC_KEY", "");
        if (!publicKeyFile.isBlank()) {
            Files.writeString(Path.of(publicKeyFile), pem);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("AWS stand-in (Secrets Manager, KMS) on http://" + InetAddress.getLoopbackAddress().getHostAddress()
            + ":" + port + ", " + standIn.secrets.size() + " secret(s), KMS key id " + standIn.keyId);
        System.out.print(pem);
        System.out.flush();
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        value = value == null ? System.getProperty(name) : value;
        return value == null || value.isBlank() ? defaultValue : value;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        ObjectNode answer;
        try {
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode request = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
            // The Authorization header is read only for the region of its credential scope, and
            // its SigV4 signature is not checked, whereas AWS rejects a request whose signature
            // does not verify.
            String region = regionOf(exchange.getRequestHeaders().getFirst("Authorization"));
            switch (target) {
                case "secretsmanager.GetSecretValue" -> answer = getSecretValue(request, region);
                case "TrentService.DescribeKey" -> answer = describeKey(request, region);
                case "TrentService.Sign" -> answer = sign(request, region);
                default -> throw new AwsError("UnknownOperationException", "Unknown operation " + target);
            }
        } catch (AwsError e) {
            status = 400;
            answer = mapper.createObjectNode().put("__type", e.type).put("message", e.getMessage());
        } catch (Exception e) {
            status = e instanceof com.fasterxml.jackson.core.JsonProcessingException ? 400 : 500;
            answer = mapper.createObjectNode().put("__type", status == 400 ? "SerializationException" : "InternalFailure")
                .put("message", String.valueOf(e.getMessage()));
        }
        byte[] out = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Region of the request's SigV4 credential scope, used where an identifier holds none. */
    private static String regionOf(String authorization) {
        Matcher m = SCOPE_REGION.matcher(authorization == null ? "" : authorization);
        return m.find() ? m.group(1) : DEFAULT_REGION;
    }

    private static String required(JsonNode request, String field) throws AwsError {
        JsonNode node = request.get(field);
        if (node == null || node.isNull() || node.asText().isEmpty()) {
            throw new AwsError("ValidationException", "1 validation error detected: Value null at '" + field
                + "' failed to satisfy constraint: Member must not be null");
        }
        return node.asText();
    }

    private ObjectNode getSecretValue(JsonNode request, String region) throws AwsError {
        String secretId = required(request, "SecretId");
        // A secret is named by its name or by an ARN ending in ":secret:<name>".
        String name = secretId.startsWith("arn:") ? secretId.substring(secretId.indexOf(":secret:") + 8) : secretId;
        String value = secrets.get(name);
        if (value == null) {
            throw new AwsError("ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
        }
        // CreatedDate is the time of this call, whereas AWS gives the creation time of the secret
        // version.
        return mapper.createObjectNode()
            .put("ARN", "arn:aws:secretsmanager:" + region + ":" + DEFAULT_ACCOUNT + ":secret:" + name)
            .put("Name", name)
            .put("SecretString", value)
            .put("VersionId", UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString())
            .put("CreatedDate", System.currentTimeMillis() / 1000.0)
            .set("VersionStages", mapper.createArrayNode().add("AWSCURRENT"));
    }

    /**
     * Resolves a key identifier (key id, key ARN, alias name or alias ARN) to the ARN of the one key.
     * Every alias points at that key; a key id or key ARN must name it.
     */
    private String resolveKeyArn(String identifier, String region) throws AwsError {
        String account = DEFAULT_ACCOUNT;
        String id = identifier;
        Matcher m = ARN.matcher(identifier);
        if (m.matches()) {
            region = m.group(1).isEmpty() ? region : m.group(1);
            account = m.group(2).isEmpty() ? account : m.group(2);
            id = m.group(4) != null ? m.group(4) : m.group(3);
        }
        // Any alias resolves to the one key here, whether or not it was ever defined, whereas KMS
        // answers NotFoundException for an alias that does not exist.
        if (!id.startsWith("alias/") && !id.equals(keyId)) {
            throw new AwsError("NotFoundException", "Key '" + identifier + "' does not exist");
        }
        return "arn:aws:kms:" + region + ":" + account + ":key/" + keyId;
    }

    private ObjectNode describeKey(JsonNode request, String region) throws AwsError {
        String arn = resolveKeyArn(required(request, "KeyId"), region);
        ObjectNode metadata = mapper.createObjectNode()
            .put("KeyId", keyId)
            .put("Arn", arn)
            .put("AWSAccountId", arn.split(":")[4])
            .put("Enabled", true)
            .put("KeyState", "Enabled")
            .put("KeyUsage", "SIGN_VERIFY")
            .put("KeySpec", "RSA_2048");
        metadata.set("SigningAlgorithms", mapper.createArrayNode().add("RSASSA_PKCS1_V1_5_SHA_256"));
        return (ObjectNode) mapper.createObjectNode().set("KeyMetadata", metadata);
    }

    private ObjectNode sign(JsonNode request, String region) throws Exception {
        String arn = resolveKeyArn(required(request, "KeyId"), region);
        byte[] message = Base64.getDecoder().decode(required(request, "Message"));
        String algorithm = required(request, "SigningAlgorithm");
        if (!"RSASSA_PKCS1_V1_5_SHA_256".equals(algorithm)) {
            throw new AwsError("InvalidKeyUsageException", "Signing algorithm " + algorithm + " is not supported by this stand-in");
        }
        Signature signer;
        if ("DIGEST".equals(request.path("MessageType").asText("RAW"))) {
            if (message.length != 32) {
                throw new AwsError("ValidationException", "Digest is invalid length for algorithm " + algorithm + ".");
            }
            // PKCS#1 v1.5 over DigestInfo(SHA-256, digest): the same signature SHA256withRSA makes of the message.
            byte[] digestInfo = new byte[SHA256_DIGEST_INFO.length + 32];
            System.arraycopy(SHA256_DIGEST_INFO, 0, digestInfo, 0, SHA256_DIGEST_INFO.length);
            System.arraycopy(message, 0, digestInfo, SHA256_DIGEST_INFO.length, 32);
            message = digestInfo;
            signer = Signature.getInstance("NONEwithRSA");
        } else {
            signer = Signature.getInstance("SHA256withRSA");
        }
        signer.initSign(keyPair.getPrivate());
        signer.update(message);
        return mapper.createObjectNode()
            .put("KeyId", arn)
            .put("Signature", Base64.getEncoder().encodeToString(signer.sign()))
            .put("SigningAlgorithm", algorithm);
    }
}

// Stand-in for the private API gateway that TenantApiService calls through EXT_API_GATEWAY_PRIVATE_INVOKE_URL
// (allowlist, private link, platform data and AI add-on lambdas). It keeps its state in memory and answers
// in the JSON the service reads. Start: java -cp ... standin.gateway.ApiGatewayStandIn [port]
// Settings (system properties): gateway.port (8091), gateway.tenants (tenant1), gateway.urls
// (stubs/gateway/urls.json), gateway.privatelink.tenants and gateway.jett.tenants (default: all tenants).
package standin.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiGatewayStandIn {

    private static final ObjectMapper mapper = new ObjectMapper();

    static class Allowlist {
        String id, name, description, ipType;
        List<String> ipAddresses;
        boolean enabled;
    }

    static class Tenant {
        final Map<String, Allowlist> allowlists = new LinkedHashMap<>();
        final Set<String> accountIds = new LinkedHashSet<>();
        boolean acknowledged, privateLinkPermitted, jettAvailable, jettActive;
    }

    /** An answer other than 200: its status and message. */
    static class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, Tenant> tenants = new LinkedHashMap<>();
    private final JsonNode platformUrls;
    private int nextAllowlistId = 1;

    ApiGatewayStandIn(List<String> tenantNames, List<String> privateLinkTenants, List<String> jettTenants, JsonNode platformUrls) {
        for (String name : tenantNames) {
            Tenant tenant = new Tenant();
            tenant.privateLinkPermitted = privateLinkTenants.contains(name);
            tenant.jettAvailable = jettTenants.contains(name);
            tenants.put(name, tenant);
        }
        this.platformUrls = platformUrls;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 8091);
        List<String> names = list(System.getProperty("gateway.tenants", "tenant1"));
        String all = String.join(",", names);
        JsonNode urls = mapper.readTree(new File(System.getProperty("gateway.urls", "stubs/gateway/urls.json")));
        ApiGatewayStandIn gateway = new ApiGatewayStandIn(names, list(System.getProperty("gateway.privatelink.tenants", all)),
                list(System.getProperty("gateway.jett.tenants", all)), urls);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        System.out.println("API gateway stand-in for tenants " + names + " at http://localhost:" + server.getAddress().getPort());
    }

    private static List<String> list(String commaSeparated) {
        List<String> result = new ArrayList<>();
        for (String s : commaSeparated.split(",")) {
            if (!s.isBlank()) result.add(s.trim());
        }
        return result;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode request = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), request);
        } catch (Failure f) {
            status = f.status;
            answer = Map.of("message", f.getMessage());
        } catch (IOException e) {
            status = 400;
            answer = Map.of("message", "Malformed JSON body: " + e.getMessage());
        }
        byte[] out = mapper.writeValueAsBytes(answer);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object route(String method, String rawPath, JsonNode request) {
        String[] raw = rawPath.replaceAll("^/+|/+$", "").split("/+");
        String[] p = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Path segments: a "+" is a literal plus, not a space.
            p[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        boolean get = method.equals("GET"), post = method.equals("POST");
        int n = p.length;

        if (p[0].equals("allowlist") && n >= 2) {
            String tenantName = p[1];
            Tenant tenant = tenant(tenantName);
            if (n == 2 && get) return allowlists(tenantName, tenant);
            if (n == 2 && post) return create(tenantName, tenant, request);
            if (n == 3 && get) return item(allowlist(tenant, p[2]));
            if (n == 3 && post && (p[2].equals("enable") || p[2].equals("disable"))) return enable(tenantName, tenant, request, p[2].equals("enable"));
            if (n == 3 && post && p[2].equals("acknowledge")) return acknowledge(tenantName, tenant);
            if (n == 4 && post && p[3].equals("update")) return update(tenantName, tenant, allowlist(tenant, p[2]), request);
            if (n == 4 && post && p[3].equals("delete")) {
                Allowlist removed = tenant.allowlists.remove(allowlist(tenant, p[2]).id);
                return message("Allowlist " + removed.id + " deleted");
            }
        } else if (p[0].equals("privatelink") && n == 3 && p[2].equals("accounts")) {
            Tenant tenant = tenant(p[1]);
            if (!tenant.privateLinkPermitted) throw new Failure(403, "Private link is not permitted for tenant " + p[1]);
            if (get) return Map.of("account_ids", tenant.accountIds);
            if (post) return addAccounts(tenant, request);
        } else if (n == 2 && p[0].equals("platformdata") && p[1].equals("urls") && get) {
            return platformUrls;
        } else if (n == 4 && String.join("/", p[0], p[1], p[2]).equals("services/jett/availability") && get) {
            // The service form-encodes the tenant here, so "+" stands for a space.
            String tenantName = URLDecoder.decode(raw[3], StandardCharsets.UTF_8);
            Tenant tenant = tenant(tenantName);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("tenantName", tenantName);
            answer.put("isAvailable", tenant.jettAvailable);
            answer.put("isActive", tenant.jettActive);
            return answer;
        } else if (n == 3 && String.join("/", p).equals("addons/jett/activate") && post) {
            return activateJett(request);
        }
        throw new Failure(get || post ? 404 : 405, "No route for " + method + " " + rawPath);
    }

    private Tenant tenant(String name) {
        Tenant tenant = tenants.get(name);
        if (tenant == null) throw new Failure(404, "Tenant " + name + " was not found");
        return tenant;
    }

    private static Allowlist allowlist(Tenant tenant, String id) {
        Allowlist allowlist = tenant.allowlists.get(id);
        if (allowlist == null) throw new Failure(404, "Allowlist " + id + " was not found");
        return allowlist;
    }

    private static Map<String, String> message(String text) {
        return Map.of("message", text);
    }

    private static String text(JsonNode request, String field) {
        JsonNode value = request.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static List<String> texts(JsonNode request, String field) {
        JsonNode value = request.get(field);
        if (value == null || value.isNull()) return null;
        if (!value.isArray()) throw new Failure(400, "'" + field + "' must be a list");
        List<String> result = new ArrayList<>();
        value.forEach(v -> result.add(v.asText().trim()));
        return result;
    }

    private static void checkTenantInBody(String tenantName, JsonNode request) {
        String inBody = text(request, "tenant_name");
        if (inBody != null && !inBody.equals(tenantName)) {
            throw new Failure(400, "tenant_name " + inBody + " does not match the path tenant " + tenantName);
        }
    }

    private static Map<String, Object> item(Allowlist a) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("allowlist_id", a.id);
        item.put("allowlist_name", a.name);
        item.put("description", a.description);
        // The gateway's lambdas write booleans as Python prints them.
        item.put("enabled", a.enabled ? "True" : "False");
        item.put("ip_type", a.ipType);
        item.put("ip_addresses", a.ipAddresses);
        return item;
    }

    private static Map<String, Object> allowlists(String tenantName, Tenant tenant) {
        List<Object> items = new ArrayList<>();
        tenant.allowlists.values().forEach(a -> items.add(item(a)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("tenant_name", tenantName);
        answer.put("allowlists", items);
        return answer;
    }

    private Map<String, String> create(String tenantName, Tenant tenant, JsonNode request) {
        checkTenantInBody(tenantName, request);
        String name = text(request, "allowlist_name");
        List<String> ips = texts(request, "ip_addresses");
        String ipType = text(request, "ip_type");
        if (name == null || name.isBlank()) throw new Failure(400, "allowlist_name is missing or empty");
        if (ipType == null || !(ipType.equalsIgnoreCase("IPv4") || ipType.equalsIgnoreCase("IPv6"))) {
            throw new Failure(400, "ip_type must be IPv4 or IPv6, got " + ipType);
        }
        if (ips == null || ips.isEmpty()) throw new Failure(400, "ip_addresses is missing or empty");
        Allowlist a = new Allowlist();
        a.ipType = ipType.equalsIgnoreCase("IPv4") ? "IPv4" : "IPv6";
        checkName(tenant, name, null);
        checkAddresses(a.ipType, ips);
        a.id = "allowlist-" + nextAllowlistId++;
        a.name = name;
        a.description = text(request, "description");
        a.ipAddresses = ips;
        tenant.allowlists.put(a.id, a);
        return message("Allowlist " + a.name + " created with id " + a.id);
    }

    private static Map<String, String> update(String tenantName, Tenant tenant, Allowlist a, JsonNode request) {
        checkTenantInBody(tenantName, request);
        String name = text(request, "allowlist_name");
        List<String> ips = texts(request, "ip_addresses");
        // Fields that are null (and an empty address list) stay as they are.
        if (name != null) {
            if (name.isBlank()) throw new Failure(400, "allowlist_name must not be empty");
            checkName(tenant, name, a.id);
        }
        if (ips != null && !ips.isEmpty()) checkAddresses(a.ipType, ips);
        if (name == null && (ips == null || ips.isEmpty()) && text(request, "description") == null) {
            throw new Failure(400, "No changes for allowlist " + a.id);
        }
        if (name != null) a.name = name;
        if (ips != null && !ips.isEmpty()) a.ipAddresses = ips;
        if (text(request, "description") != null) a.description = text(request, "description");
        return message("Allowlist " + a.id + " updated");
    }

    private static void checkName(Tenant tenant, String name, String ownId) {
        for (Allowlist other : tenant.allowlists.values()) {
            if (other.name.equals(name) && !other.id.equals(ownId)) {
                throw new Failure(400, "An allowlist named " + name + " already exists (" + other.id + ")");
            }
        }
    }

    private static void checkAddresses(String ipType, List<String> ips) {
        for (String ip : ips) {
            String[] parts = ip.split("/", -1);
            boolean valid = parts.length <= 2 && (ipType.equals("IPv4") ? isIPv4(parts[0]) : isIPv6(parts[0]));
            if (valid && parts.length == 2) {
                valid = parts[1].matches("\\d{1,3}") && Integer.parseInt(parts[1]) <= (ipType.equals("IPv4") ? 32 : 128);
            }
            if (!valid) throw new Failure(400, "Invalid " + ipType + " address or CIDR: " + ip);
        }
    }

    private static boolean isIPv4(String address) {
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        return Arrays.stream(address.split("\\.")).allMatch(octet -> Integer.parseInt(octet) <= 255);
    }

    private static boolean isIPv6(String address) {
        if (!address.matches("[0-9a-fA-F:]*:[0-9a-fA-F:]*") || address.split("::", -1).length > 2) return false;
        String[] groups = address.split(":", -1);
        int filled = (int) Arrays.stream(groups).filter(g -> !g.isEmpty()).count();
        boolean allShort = Arrays.stream(groups).allMatch(g -> g.length() <= 4);
        return allShort && (address.contains("::") ? filled < 8 : groups.length == 8);
    }

    private static Map<String, String> enable(String tenantName, Tenant tenant, JsonNode request, boolean enabled) {
        checkTenantInBody(tenantName, request);
        List<String> ids = texts(request, "allowlist_ids");
        if (ids == null || ids.isEmpty()) throw new Failure(400, "allowlist_ids is missing or empty");
        // Every id is checked before any allowlist changes.
        ids.forEach(id -> allowlist(tenant, id));
        ids.forEach(id -> tenant.allowlists.get(id).enabled = enabled);
        return message("Allowlists " + ids + (enabled ? " enabled" : " disabled"));
    }

    private static Map<String, String> acknowledge(String tenantName, Tenant tenant) {
        boolean before = tenant.acknowledged;
        tenant.acknowledged = true;
        return message(before ? "Tenant " + tenantName + " allowlist was already acknowledged"
                : "Tenant " + tenantName + " allowlist acknowledged");
    }

    private static Map<String, String> addAccounts(Tenant tenant, JsonNode request) {
        List<String> ids = texts(request, "account_ids");
        if (ids == null || ids.isEmpty()) throw new Failure(400, "account_ids is missing or empty");
        for (String id : ids) {
            if (!id.matches("\\d{12}")) throw new Failure(400, "Invalid AWS account id " + id + ": it must be 12 digits");
        }
        List<String> added = new ArrayList<>();
        ids.forEach(id -> { if (tenant.accountIds.add(id)) added.add(id); });
        return message(added.isEmpty() ? "Accounts already present." : "Accounts added: " + added);
    }

    private Map<String, Object> activateJett(JsonNode request) {
        String tenantName = text(request, "tenantName");
        String action = text(request, "action");
        if (tenantName == null || tenantName.isBlank()) throw new Failure(400, "tenantName is missing");
        if (!"enable".equals(action) && !"disable".equals(action)) throw new Failure(400, "action must be enable or disable, got " + action);
        Tenant tenant = tenant(tenantName);
        if (action.equals("enable") && !tenant.jettAvailable) {
            throw new Failure(403, "The jett add-on is not available for tenant " + tenantName);
        }
        tenant.jettActive = action.equals("enable");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("tenantName", tenantName);
        answer.put("isActive", tenant.jettActive);
        answer.put("message", "jett " + action + "d for tenant " + tenantName);
        return answer;
    }
}

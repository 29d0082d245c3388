/*
 * Exercises TenantApiService directly against an API gateway that ApiGatewayStandIn.main starts in
 * this process on a free port. Setup names the gateway's tenants through system properties and
 * points the service at the gateway through the EXT_API_GATEWAY_PRIVATE_INVOKE_URL property. It
 * also sets the running tenant to acme; teardown restores the saved tenant and removes the URL.
 * Failed calls are checked through the HttpStatus carried by the ApiException the service throws.
 * All tests share one gateway and one service instance.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.server.StandIns;
import com.zaldetra.controlm.services.server.comm.rest.RestClient;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;
import io.swagger.model.PrivateLinkAccountsList;
import io.swagger.model.TenantAllowlistInfo;
import io.swagger.model.TenantAllowlistItem;
import io.swagger.model.TenantAllowlistRequest;
import io.swagger.model.TenantAllowlistUpdateRequest;
import io.swagger.model.TenantUrls;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.http.HttpStatus;

import standin.gateway.ApiGatewayStandIn;

/** Runs TenantApiService against the API gateway stand-in, started in this process. */
class TenantApiServiceTest {

    /**
     * The property name the service reads for the gateway base URL; aiFeatures swaps it for a
     * while.
     */
    private static final String URL_SETTING = "EXT_API_GATEWAY_PRIVATE_INVOKE_URL";
    /**
     * The tenant name found before the tests run, put back in restore.
     */
    private static String savedTenant;
    // Spring joins the service to its RestClient bean through the constructor.
    private final TenantApiService service = new TenantApiService(new RestClient());

    @BeforeAll
    static void startGateway() throws Exception {
        int port = StandIns.freePort();
        // Set before ApiGatewayStandIn.main runs, so the gateway starts with tenants acme and
        // beta; only acme is named in the two other lists.
        System.setProperty("gateway.tenants", "acme,beta");
        System.setProperty("gateway.jett.tenants", "acme");
        System.setProperty("gateway.privatelink.tenants", "acme");
        ApiGatewayStandIn.main(new String[] {String.valueOf(port)});
        // EnvironmentVars falls back to the system property when the environment lacks the variable.
        System.setProperty(URL_SETTING, "http://localhost:" + port);
        savedTenant = RunEnvironment.saasEnvVars.tenantName;
        // Calls that take no tenant argument use this name, as privateLinkAccounts shows by
        // switching to an unknown tenant and getting NOT_FOUND.
        RunEnvironment.saasEnvVars.tenantName = "acme";
    }

    @AfterAll
    static void restore() {
        RunEnvironment.saasEnvVars.tenantName = savedTenant;
        System.clearProperty(URL_SETTING);
    }

    private static HttpStatus statusOf(Executable call) {
        // assertThrows fails the test when the call succeeds, so each use also proves that the
        // call threw.
        return assertThrows(ApiException.class, call).getStatus();
    }

    private Map<String, TenantAllowlistItem> allowlistsByName() throws ApiException {
        // Keys the items by name. Collectors.toMap throws on a duplicate key, so two allowlists
        // with the same name would fail here.
        return service.getAllTenantAllowlists().getAllowlists().stream()
                .collect(Collectors.toMap(TenantAllowlistItem::getAllowlistName, Function.identity()));
    }

    @Test
    void tenantUrls() throws Exception {
        TenantUrls urls = service.getTenantUrls();
        // Expects exactly three URLs, one of them the API URL checked next.
        assertEquals(3, urls.getUrls().size());
        assertTrue(urls.getUrls().contains("https://api.controlm.saas.example.com"));
    }

    @Test
    void allowlists() throws Exception {
        service.createTenantAllowlist(new TenantAllowlistRequest().allowlistName("office").ipType("IPv4")
                .ipAddresses(List.of("10.1.0.0/16")).description("main office"));
        service.createTenantAllowlist(new TenantAllowlistRequest().allowlistName("vpn").ipType("IPv6")
                .ipAddresses(List.of("fd00::/8")));
        assertEquals("acme", service.getAllTenantAllowlists().getTenantName());
        Map<String, TenantAllowlistItem> lists = allowlistsByName();
        assertEquals(2, lists.size());
        String office = lists.get("office").getAllowlistId(), vpn = lists.get("vpn").getAllowlistId();
        // A newly created allowlist starts disabled.
        assertFalse(lists.get("office").isEnabled());

        TenantAllowlistItem item = service.getTenantAllowlist(office);
        assertEquals("main office", item.getDescription());
        assertEquals(List.of("10.1.0.0/16"), item.getIpAddresses());
        assertEquals("IPv4", item.getIpType());

        // Only ipAddresses is set in this update. The check below shows that the null description
        // leaves the stored one in place.
        service.updateTenantAllowlist(office, new TenantAllowlistUpdateRequest().ipAddresses(List.of("10.2.0.0/16", "10.3.0.1")));
        assertEquals(List.of("10.2.0.0/16", "10.3.0.1"), allowlistsByName().get("office").getIpAddresses());
        assertEquals("main office", allowlistsByName().get("office").getDescription());

        // The first argument is the text "true" or "false". Enabling both lists and then disabling
        // one shows that the call changes only the listed ids.
        service.enableOrDisableTenantAllowlist("true", new TenantAllowlistInfo().allowlistIds(List.of(office, vpn)));
        assertTrue(allowlistsByName().values().stream().allMatch(TenantAllowlistItem::isEnabled));
        service.enableOrDisableTenantAllowlist("false", new TenantAllowlistInfo().allowlistIds(List.of(vpn)));
        assertTrue(allowlistsByName().get("office").isEnabled());
        assertFalse(allowlistsByName().get("vpn").isEnabled());

        // The acknowledgement is checked only by a word in its message.
        assertTrue(service.acknowledgeTenantAllowlist().getMessage().contains("acknowledged"));

        service.deleteTenantAllowlist(vpn);
        // After vpn is deleted only office remains, and reading vpn by id then throws with
        // NOT_FOUND.
        assertEquals(List.of("office"), List.copyOf(allowlistsByName().keySet()));
        assertEquals(HttpStatus.NOT_FOUND, statusOf(() -> service.getTenantAllowlist(vpn)));
    }

    @Test
    void privateLinkAccounts() throws Exception {
        service.addPrivateLinkAccounts(new PrivateLinkAccountsList().accountIds(List.of("123456789012", "210987654321")));
        // The five-digit id is refused with BAD_REQUEST and a message naming it. The two ids
        // stored just before are still listed unchanged afterwards.
        ApiException invalid = assertThrows(ApiException.class,
                () -> service.addPrivateLinkAccounts(new PrivateLinkAccountsList().accountIds(List.of("12345"))));
        assertEquals(HttpStatus.BAD_REQUEST, invalid.getStatus());
        assertTrue(invalid.getMessage().contains("Invalid AWS account id 12345"), invalid.getMessage());
        assertEquals(List.of("123456789012", "210987654321"), service.getPrivateLinkAccounts().getAccountIds());

        // Switches to an unknown tenant to get NOT_FOUND, and restores acme in finally so the
        // other tests still run as acme.
        RunEnvironment.saasEnvVars.tenantName = "nosuch";
        try {
            assertEquals(HttpStatus.NOT_FOUND, statusOf(service::getPrivateLinkAccounts));
        } finally {
            RunEnvironment.saasEnvVars.tenantName = "acme";
        }
    }

    @Test
    void aiFeatures() throws Exception {
        service.activateAIFeatures("acme", true);
        assertTrue(service.fetchAIFeaturesAvailability("acme"));
        service.activateAIFeatures("acme", false);
        // beta does not have the add-on; the gateway answers 403, an unknown tenant 404.
        assertFalse(service.fetchAIFeaturesAvailability("beta"));
        // The availability check for beta yields false, but activating beta and any call for an
        // unknown tenant throw with BAD_GATEWAY. So the service reports these gateway errors as
        // 502, not as the gateway's own status.
        assertEquals(HttpStatus.BAD_GATEWAY, statusOf(() -> service.activateAIFeatures("beta", true)));
        assertEquals(HttpStatus.BAD_GATEWAY, statusOf(() -> service.fetchAIFeaturesAvailability("nosuch")));
        assertEquals(HttpStatus.BAD_GATEWAY, statusOf(() -> service.activateAIFeatures("nosuch", true)));

        // a platform that takes the connection and never answers: BAD_GATEWAY once the wait runs out
        String url = System.getProperty(URL_SETTING);
        // Port 0 picks a free port. The operating system accepts connections on this socket, but
        // nothing ever reads or answers them.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(URL_SETTING, "http://localhost:" + silent.getLocalPort());
            // The block is aborted after 30 seconds, so a call that waits without limit fails the
            // test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                assertEquals(HttpStatus.BAD_GATEWAY, statusOf(() -> service.fetchAIFeaturesAvailability("acme")));
                assertEquals(HttpStatus.BAD_GATEWAY, statusOf(() -> service.activateAIFeatures("acme", true)));
            });
        } finally {
            // Restores the gateway URL even when the assertions fail.
            System.setProperty(URL_SETTING, url);
        }
    }

    @Test
    void validationErrors() throws Exception {
        List<String> ips = List.of("10.0.0.1");
        // Each create lacks one needed part: a blank name, an empty address list, then no ipType.
        // Each is refused with BAD_REQUEST.
        assertEquals(HttpStatus.BAD_REQUEST, statusOf(() -> service.createTenantAllowlist(
                new TenantAllowlistRequest().allowlistName(" ").ipType("IPv4").ipAddresses(ips))));
        assertEquals(HttpStatus.BAD_REQUEST, statusOf(() -> service.createTenantAllowlist(
                new TenantAllowlistRequest().allowlistName("x").ipType("IPv4").ipAddresses(List.of()))));
        assertEquals(HttpStatus.BAD_REQUEST, statusOf(() -> service.createTenantAllowlist(
                new TenantAllowlistRequest().allowlistName("x").ipAddresses(ips))));
        // An update with an empty address list is refused, unlike the null list left by default in
        // the update at the top of allowlists.
        assertEquals(HttpStatus.BAD_REQUEST, statusOf(() -> service.updateTenantAllowlist("allowlist-1",
                new TenantAllowlistUpdateRequest().ipAddresses(List.of()))));
        // An empty id list is refused both for enabling allowlists and for adding private link
        // accounts.
        assertEquals(HttpStatus.BAD_REQUEST, statusOf(() -> service.enableOrDisableTenantAllowlist("true",
                new TenantAllowlistInfo().allowlistIds(List.of()))));
        assertEquals(HttpStatus.BAD_REQUEST, statusOf(() -> service.addPrivateLinkAccounts(
                new PrivateLinkAccountsList().accountIds(List.of()))));
    }
}

/*
 * Maps the /config REST paths onto four services: AI credit recipients, company announcements,
 * tenant settings and Pendo analytics. The two PUT handlers, which change stored EM data, also
 * pass an audit annotation that annotation() builds from two request headers. The other non-tenant
 * handlers pass only the HttpServletRequest, from which the service finds the session. Each tenant
 * handler first checks the request, then calls the tenant service with just the body or path
 * values, never the request itself.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.ConfigApi.pendo.PendoService;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.CommonClient;

import io.swagger.api.ApiException;
import io.swagger.model.AiCreditRecipients;
import io.swagger.model.AnalyticsConfigResponse;
import io.swagger.model.CompanyAnnouncement;
import io.swagger.model.CompanyAnnouncementsResponse;
import io.swagger.model.PrivateLinkAccountsList;
import io.swagger.model.SuccessData;
import io.swagger.model.TenantAllowlistInfo;
import io.swagger.model.TenantAllowlistItem;
import io.swagger.model.TenantAllowlistRequest;
import io.swagger.model.TenantAllowlistUpdateRequest;
import io.swagger.model.TenantAllowlistsResponse;
import io.swagger.model.TenantUrls;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The REST endpoints of the configuration services under /config: each passes the request on to
 * its service. The services that work on EM take the session token from the request; the tenant
 * calls go to the API gateway, so the token is only required to be there.
 */
@RestController
@RequestMapping("/config")
public class ConfigApiController {

    /**
     * Header names read by annotation(); a client sends them with a change request to have EM
     * record a subject and a description with it.
     */
    static final String ANNOTATION_SUBJECT = "Annotation-Subject";
    static final String ANNOTATION_DESCRIPTION = "Annotation-Description";

    /**
     * The services are field-injected by Spring. Each handler below only forwards to one of them,
     * so the behaviour, results and errors all come from the service.
     */
    @Autowired
    AiCreditRecipientsService aiCreditRecipientsService;

    @Autowired
    CompanyAnnouncementsService companyAnnouncementsService;

    @Autowired
    TenantApiService tenantApiService;

    @Autowired
    PendoService pendoService;

    @GetMapping("/aiCreditRecipients")
    public AiCreditRecipients getAiCreditRecipients(HttpServletRequest request) throws ApiException {
        return aiCreditRecipientsService.getAiCreditRecipients(request);
    }

    @PutMapping("/aiCreditRecipients")
    public SuccessData setAiCreditRecipients(@RequestBody AiCreditRecipients recipients, HttpServletRequest request) throws ApiException {
        // Along with the recipients and the request, the service gets the annotation taken from
        // this request's headers, or Annotation.EMPTY when neither header is sent.
        return aiCreditRecipientsService.setAiCreditRecipients(recipients, request, annotation(request));
    }

    @GetMapping("/companyAnnouncements")
    public CompanyAnnouncementsResponse getCompanyAnnouncements(HttpServletRequest request) throws ApiException {
        return companyAnnouncementsService.getCompanyAnnouncements(request);
    }

    @PutMapping("/companyAnnouncements")
    public SuccessData saveCompanyAnnouncements(@RequestBody List<CompanyAnnouncement> announcements, HttpServletRequest request) throws ApiException {
        // The whole list from the body goes to the service in one call, together with the header
        // annotation.
        return companyAnnouncementsService.saveCompanyAnnouncements(announcements, request, annotation(request));
    }

    @GetMapping("/tenant/urls")
    public TenantUrls getTenantUrls(HttpServletRequest request) throws Exception {
        // The returned token is discarded: the call is made only for its check. The tenant service
        // is then called without the request, so nothing from the session reaches it. The same two
        // steps open each tenant handler below.
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.getTenantUrls();
    }

    @GetMapping("/tenant/allowlists")
    public TenantAllowlistsResponse getAllTenantAllowlists(HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.getAllTenantAllowlists();
    }

    @PostMapping("/tenant/allowlists")
    public SuccessData createTenantAllowlist(@RequestBody TenantAllowlistRequest allowlist, HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.createTenantAllowlist(allowlist);
    }

    @GetMapping("/tenant/allowlists/{allowlistId}")
    public TenantAllowlistItem getTenantAllowlist(@PathVariable("allowlistId") String allowlistId, HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.getTenantAllowlist(allowlistId);
    }

    @PostMapping("/tenant/allowlists/{allowlistId}")
    public SuccessData updateTenantAllowlist(@PathVariable("allowlistId") String allowlistId, @RequestBody TenantAllowlistUpdateRequest update,
            HttpServletRequest request) throws ApiException {
        // Updates use POST on the item path, not PUT. The id from the path and the body go to the
        // service unchanged.
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.updateTenantAllowlist(allowlistId, update);
    }

    @DeleteMapping("/tenant/allowlists/{allowlistId}")
    public SuccessData deleteTenantAllowlist(@PathVariable("allowlistId") String allowlistId, HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.deleteTenantAllowlist(allowlistId);
    }

    @PostMapping("/tenant/allowlists/enabled/{isEnabled}")
    public SuccessData enableOrDisableTenantAllowlist(@PathVariable("isEnabled") String isEnabled, @RequestBody TenantAllowlistInfo allowlistIds,
            HttpServletRequest request) throws ApiException {
        // isEnabled is passed on as the raw path string and is not parsed to a boolean here, so
        // the values it accepts are whatever the service accepts. The body names the allowlists to
        // switch.
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.enableOrDisableTenantAllowlist(isEnabled, allowlistIds);
    }

    @PostMapping("/tenant/allowlists/acknowledge")
    public SuccessData acknowledgeTenantAllowlist(HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.acknowledgeTenantAllowlist();
    }

    @GetMapping("/tenant/privatelink/accounts")
    public PrivateLinkAccountsList getPrivateLinkAccounts(HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.getPrivateLinkAccounts();
    }

    @PostMapping("/tenant/privatelink/accounts")
    public SuccessData addPrivateLinkAccounts(@RequestBody PrivateLinkAccountsList accounts, HttpServletRequest request) throws ApiException {
        CommonClient.tryGetTokenFromRequest(request);
        return tenantApiService.addPrivateLinkAccounts(accounts);
    }

    @GetMapping("/analytics/pendo")
    public AnalyticsConfigResponse getPendoConfig(HttpServletRequest request) throws ApiException {
        // Unlike the tenant calls, the Pendo service gets the request itself and takes what it
        // needs from it.
        return pendoService.getPendoConfig(request);
    }

    /**
     * @return the annotation of the Annotation-Subject and Annotation-Description headers, or
     *         Annotation.EMPTY when the request has neither
     */
    static Annotation annotation(HttpServletRequest request) {
        // A missing header reads as null, and Annotation's constructor turns a null part into an
        // empty string.
        String subject = request.getHeader(ANNOTATION_SUBJECT);
        String description = request.getHeader(ANNOTATION_DESCRIPTION);
        // Example: sending only Annotation-Subject: Fix gives subject "Fix" and description "".
        // Sending neither header gives the shared EMPTY. Sending both but empty gives a new
        // Annotation that is not EMPTY yet reports isEmpty() true, so a test for "no annotation"
        // needs isEmpty(), not identity with EMPTY.
        return subject == null && description == null ? Annotation.EMPTY : new Annotation(subject, description);
    }
}

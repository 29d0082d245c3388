/*
 * Table-driven checks of two static helpers of CtmCliDownloadLogFilter: the audit line built from
 * request details, and the choice of the header that carries the original client address, with any
 * warnings it reports.
 */
package com.zaldetra.controlm.services.server.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CtmCliDownloadLogFilterTest {

    /**
     * NULL cells become null. A null or blank value prints as -, and originalIp is left out
     * altogether when null or blank. Backslashes and quotes are escaped with a backslash, so input
     * a\"b comes out as a\\\"b and x\y as x\\y.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "NULL", value = {
        // clientIp | forwardedFor | user | tokenName | originalIp | userAgent | line
        "NULL | NULL | NULL | NULL | NULL | NULL | clientIp=\"-\" forwardedFor=\"-\" user=\"-\" tokenName=\"-\" userAgent=\"-\"",
        "'' | ' ' | alice | cli | ' ' | curl | clientIp=\"-\" forwardedFor=\"-\" user=\"alice\" tokenName=\"cli\" userAgent=\"curl\"",
        "host-a | proxy-1, proxy-2 | bob | t1 | origin.example | agent/1 | clientIp=\"host-a\" forwardedFor=\"proxy-1, proxy-2\" user=\"bob\" tokenName=\"t1\" originalIp=\"origin.example\" userAgent=\"agent/1\"",
        "NULL | NULL | a\\\"b | NULL | NULL | x\\y | clientIp=\"-\" forwardedFor=\"-\" user=\"a\\\\\\\"b\" tokenName=\"-\" userAgent=\"x\\\\y\"",
    })
    void formatLine(String clientIp, String forwardedFor, String user, String tokenName, String originalIp,
            String userAgent, String line) {
        assertEquals(line, CtmCliDownloadLogFilter.formatLine(clientIp, forwardedFor, user, tokenName, originalIp, userAgent));
    }

    /**
     * The setting is trimmed, and a blank one means no header and no warning. A value with a comma
     * or a colon, or naming a credential header such as authorization, X-API-KEY or Cookie,
     * whatever its letter case here, yields null and exactly one warning.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "NULL", value = {
        // configured | header used | warning
        "NULL | NULL | NULL",
        "'  ' | NULL | NULL",
        "' X-Original-Forwarded-For ' | X-Original-Forwarded-For | NULL",
        "X-A, X-B | NULL | ctm.cli.download.original.ip.header is not a single header name",
        "X-A: 1 | NULL | ctm.cli.download.original.ip.header is not a single header name",
        "authorization | NULL | ctm.cli.download.original.ip.header names a credential header",
        "X-API-KEY | NULL | ctm.cli.download.original.ip.header names a credential header",
        "Cookie | NULL | ctm.cli.download.original.ip.header names a credential header",
    })
    void resolveOriginalIpHeader(String configured, String expected, String warning) {
        // Warnings are collected through the consumer so the test can check there is exactly one
        // or none.
        List<String> warnings = new ArrayList<>();
        assertEquals(expected, CtmCliDownloadLogFilter.resolveOriginalIpHeader(configured, warnings::add));
        assertEquals(warning == null ? List.of() : List.of(warning), warnings);
    }
}

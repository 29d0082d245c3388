package com.zaldetra.controlm.services.server.helpers;

import com.zaldetra.controlm.services.server.comm.cms.CmsApi;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Compares product versions such as "9.0.21.300" part by part, as numbers.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    /**
     * Missing parts count as 0, so "9.0.21" equals "9.0.21.000"; a null or empty version is the
     * lowest. Text around the digits of a part is ignored ("22a" is 22).
     *
     * @return negative, 0 or positive as version1 is older than, the same as or newer than version2
     */
    public static int compareProductVersion(String version1, String version2) {
        String[] parts1 = split(version1);
        String[] parts2 = split(version2);
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int diff = Long.compare(partValue(parts1, i), partValue(parts2, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * @return true when the EM of the request is of the given version or newer
     */
    public static boolean isSameOrNewerThanEmVersion(HttpServletRequest request, String version, CmsApi cmsApi) throws ApiException {
        return compareProductVersion(cmsApi.getEmVersion(request), version) >= 0;
    }

    private static String[] split(String version) {
        return version == null || version.isBlank() ? new String[0] : version.trim().split("\\.");
    }

    private static long partValue(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}

// Stand-in for the maker's SaaS library (com.zaldetra.saas): the settings of the running service,
// shared by the whole process. The program's start fills them from its properties file; the
// defaults below hold until then.
package com.zaldetra.saas;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class RunEnvironment {

    /** Where the service is delivered: at a customer site, as SaaS, or as SaaS against mocks. */
    public enum DeliveryMode { OnPrem, SaaS, Mock }

    /** Tenant settings taken from the environment of a SaaS deployment. */
    public static class SaasEnvVars {
        public String tenantName = EnvironmentVars.TENANT_NAME.value;
    }

    /** Delivery mode; SaaS when CONTROLM_SAAS_MODE is exactly "true", as the DB layer reads it. */
    public static DeliveryMode deliveryMode =
            "true".equals(System.getenv("CONTROLM_SAAS_MODE")) ? DeliveryMode.SaaS : DeliveryMode.OnPrem;
    /** True when the service runs inside the developer workbench. */
    public static boolean isWorkbench = false;
    public static SaasEnvVars saasEnvVars = new SaasEnvVars();

    /** URL of the EM Thrift server; the marker value means "not set, use the communication defaults". */
    public static String thriftServerURL = "THRIFT_SERVER_URL_IS_NOT_REDEFINED";
    /** Communication scope used to find the GUI server; null means local. */
    public static String commScope;
    /** Logical name of the preferred GUI server, or null. */
    public static String guiServerName;
    /** Idle time after which an EM session token expires. */
    public static int token_timeout_seconds = 30 * 60;
    /** Client version announced to the EM server, or null for the session's own. */
    public static String thriftClientVersion;
    /** Version of this service, taken from its jar manifest when there is one. */
    public static String appVersion = RunEnvironment.class.getPackage().getImplementationVersion();
    /** Charset of EM data; UTF-8 when the EM runs with CJK support. */
    public static Charset defaultCharset = StandardCharsets.ISO_8859_1;

    private RunEnvironment() {
    }

    public static boolean isSaas() {
        return deliveryMode == DeliveryMode.SaaS;
    }

    public static boolean isSaaSOrMock() {
        return deliveryMode == DeliveryMode.SaaS || deliveryMode == DeliveryMode.Mock;
    }

    public static boolean isOnPrem() {
        return deliveryMode == DeliveryMode.OnPrem;
    }
}

/*
 * Declares the known system parameters as enum constants with read-only metadata and no logic to
 * read or convert values. Each constant binds a category string from Type and the Java class its
 * value should have. It also holds a default written as a string, the property key, a description
 * and a tokenless flag. Of the 34 constants, 21 are Boolean, 10 Integer and 3 String.
 */
package com.zaldetra.controlm.services.server.configuration;

public enum SystemParameter {

    /**
     * Opt-in: with the default "false" the MCP server stays off until the parameter is set to
     * true.
     */
    EnableMcpServer(Type.GENERAL, Boolean.class, "false", "enable_mcp_server",
            "MCP server (automation api) is disabled by default." +
                    " Set to true to opt-in and have it serve requests", false),

    /**
     * Independent of EnableMcpServer; its description limits it to rejecting POST, PUT and DELETE
     * tools.
     */
    McpServerReadOnlyMode(Type.GENERAL, Boolean.class, "false", "mcp_server_read_only_mode",
            "When true, the MCP server rejects modifying (POST/PUT/DELETE) tools", false),

    MaxRecentRunIds(Type.AAPI, Integer.class, "2000", "max_recent_run_ids",
            "Max number of recent run ids in list", false),

    SkipAnnotationValidation(Type.AAPI, Boolean.class, "false", "skip_annotation_validation",
            "Annotation Validation Service mode", false),

    UseAapiOldMessages(Type.AAPI, Boolean.class, "false", "use_aapi_old_messages",
            "When set to true, returns legacy error messages without return codes for backward compatibility", false),

    DisplayJobAuthorization(Type.GENERAL, Boolean.class, "false", "display_job_authorization",
            "Internal Use", false),

    EnableExternalAlerts(Type.GENERAL, Boolean.class, "false", "enable_external_alerts",
            "Enable sending alert data to external event management system", true),

    EnableRestServer(Type.GENERAL, Boolean.class, "true", "enable_rest_server",
            "When changed into No, rest server (automation api) will not serve requests", true),

    AllowDuplicateJobNames(Type.GENERAL, Boolean.class, "true", "allow_duplicate_job_names",
            "When changed into true ,folder/sub folder can contain jobs with the same name and an exception will not be thrown ",
            true),

    DirectoryServiceAuth(Type.GENERAL, Boolean.class, "false", "directory_service_auth",
            "When changed into true ,ldap configuration is used", false),

    AllowDuplicateResourceNames(Type.GENERAL, Boolean.class, "false", "allow_duplicate_resource_names",
            "When changed into true ,folder/sub folder can contain recourse pool/lock  with the same name and an exception will not be thrown ",
            false),
    ForceArrayFormat(Type.GENERAL, Boolean.class, "false", "force_array_format",
            "When changed into true ,json input/output must be in array format", false),

    /**
     * The description allows only latin1 or cjk, but the enum itself does not check the value.
     */
    I18N(Type.GENERAL, String.class, "latin1", "i18n",
            "Indicates whether the system is configured for CJK languages or Latin1 languages. Valid values: latin1 or cjk.", true),

    /**
     * Together with MaxPasswordLength the defaults give a length range of 6 to 32 characters.
     */
    MinPasswordLength(Type.GENERAL, Integer.class, "6", "min_password_length",
            "The minimum number of characters for user passwords", true),

    MaxPasswordLength(Type.GENERAL, Integer.class, "32", "max_password_length",
            "The maximum number of characters for user passwords", true),

    PasswordComplexityOnOff(Type.GENERAL, Boolean.class, "0", "password_complexity_on_off",
            "Indicates if passwords need to comply with complexity rules", true),

    /**
     * The default is four rule names separated by single spaces, the separator the description
     * calls for.
     */
    PasswordComplexityRules(Type.GENERAL, String.class, "PWD_DIGIT PWD_UPPER PWD_LOW PWD_NON_LETDIG",
            "password_complexity_rules",
            "One, some, or all of the following values separated by a blank space", true),

    PasswordEncode(Type.GENERAL, Integer.class, "2", "password_encode",
            "Send user password encrypted (challenge-response by default)", true),

    UserAuditAnnotationOn(Type.GENERAL, Boolean.class, "0", "user_audit_annotation_on",
            "Indicates if the user will be required to enter details about the type of operation being performed and the reason for its "
                    + "performance",
            false),

    MfteHASyncMftElements(Type.GENERAL, Boolean.class, "false", "mfte_ha_sync_mft_elements",
            "Determines whether to distribute any changes in local connection profiles, PGP templates, and z/OS templates to all MFT "
                    + "instances defined within the same MFT Enterprise Site. ( CCM Name: MfteHASyncMftElements )",
            false),

    MfteHASyncMftElementsRequireAvailability(Type.GENERAL, Boolean.class, "true",
            "mfte_ha_sync_mft_elements_require_availability",
            "Determines whether to require all MFT instances defined within the same MFT Enterprise Site to be available before applying any"
                    + " local connection profile, PGP template, and z/OS template changes. ( CCM Name: MfteHASyncMftElementsRequireAvailability )",
            false),

    /**
     * AuthorSecurity and MaxUserTimeoutSec are the only two constants in the GSR category.
     */
    AuthorSecurity(Type.GSR, Integer.class, "1", "author_security",
            "Indicates whether a very strict (restrictive), strict, or lenient (permissive) security policy is enforced for submitting jobs "
                    + "during New Day processing",
            false),

    /**
     * The default of 10800 seconds is 3 hours.
     */
    MaxUserTimeoutSec(Type.GSR, Integer.class, "10800", "max_user_timeout_sec",
            "Maximum amount of time, in seconds, that a Control-M/EM API client user token is valid",
            false),

    /**
     * The key max_user_token_expiration_sec does not follow the constant name, so search for the
     * key string when tracing where it is read.
     */
    MaxAAPIUserTokenExpiration(Type.GENERAL, Integer.class, "90", "max_user_token_expiration_sec",
            "Maximum amount of time, in seconds, that a Control-M/EM API client user token is expired",
            false),

    MaxAAPIServiceTokenExpiration(Type.GENERAL, Integer.class, "-1", "max_long_live_token_expiration_sec",
            "Maximum amount of time, in seconds, that a Control-M/EM API client long live token is expired",
            false),

    Is21_300Compatibility(Type.GUI, Boolean.class, "false", "is_opc_enabled",
            "when true opc support is enabled", false),

    AllowEmptyHostName(Type.GENERAL, Boolean.class, "false", "allow_empty_host_name",
            "when true opc host field validation is SaaS is not preformed", false),

    ShowHostForDummyJobs(Type.GUI, Boolean.class, "0", "show_host_for_dummy_jobs",
            "when 1 host is displayed in dummy job", false),

    DefaultNewFolderStrictness(Type.WCM, String.class, "R", "default_new_folder_strictness",
            "The default strictness level that is set for any new folder created", false),

    WCMEnforceSiteStandard(Type.WCM, Boolean.class, "true", "wcm_enforce_site_standard",
            "Determines whether to enforce site standards", false),

    /**
     * The EmDef keys are upper case, and EmdefUseS3 uses IS_TO_USE_S3, unlike the lower snake-case
     * keys of most other constants.
     */
    EmdefJobCountLimit(Type.GENERAL, Integer.class, "5000", "EMDEF_JOB_COUNT_LIMIT",
            "The number of jobs and folders that can be deployed by EmDef", false),

    EmdefConcurrentThreadNum(Type.GENERAL, Integer.class, "5", "EMDEF_CONCURENT_THREAD_NUM",
            "The limit of concurrent threads by Emdef tasks", false),

    EmdefUseS3(Type.GENERAL, Boolean.class, "true", "IS_TO_USE_S3",
            "EmDef will be use through the S3", false),

    /**
     * Opt-in: per its description, the default false keeps the single text field.
     */
    AddLoadTextFileName(Type.GENERAL, Boolean.class, "false", "add_load_text_file_name",
            "When true, AI 'textFile' job params are exposed as an object with FileName and TextFileContent. "
                    + "Default (false) keeps the legacy single text field", false);

    /**
     * Category names are plain String constants, not an enum, so the constructor accepts any
     * string. Counts: general 25, aapi 3, gsr 2, wcm 2, gui 2.
     */
    static class Type {
        static final String GENERAL = "general";
        static final String GSR = "gsr";
        static final String WCM = "wcm";
        static final String AAPI = "aapi";
        static final String GUI = "gui";
    }

    private final String type;
    /**
     * Class object such as Boolean.class; nothing in the enum checks that defaultValue parses as
     * this type.
     */
    private final Class<?> valueType;
    private final String defaultValue;
    /**
     * Key exposed by getPropName; it can differ from the constant name.
     */
    private final String propName;
    private final String description;
    /**
     * True for 9 constants: EnableExternalAlerts, EnableRestServer, AllowDuplicateJobNames, I18N
     * and the five password parameters.
     */
    private final boolean tokenless;


    /**
     * Arguments are positional and all but valueType and tokenless are strings, so swapping
     * propName and description in a new constant would still compile.
     */
    private SystemParameter(String type, Class<?> valueType, String defaultValue, String propName, String description,
            boolean tokenless) {
        this.type = type;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.propName = propName;
        this.description = description;
        this.tokenless = tokenless;
    }

    public String type() {
        return this.type;
    }

    public Class<?> getValueType() {
        return this.valueType;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public String getPropName() {
        return this.propName;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isTokenless() {
        return tokenless;
    }
}

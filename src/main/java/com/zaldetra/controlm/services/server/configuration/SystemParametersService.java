package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.comm.rest.WebServers;
import com.zaldetra.controlm.services.server.utils.PassTimeService;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationEngine;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Provides way to get system parameters defined by the {@link SystemParameter} enum.
 * Retrieves the value as follows:
 * <ol>
 * <li>As a property from the properties file</li>
 * <li>As an em system parameter via thrift call, name is taken from SystemParameter enum value</li>
 * <li>If property not defined there - default value is used from the SystemParameter enum</li>
 * <li>Resolved values are cached for 2 minutes.</li>
 * </ol>
 * All values, including defaults, are parsed through {@link #parseValue(String, SystemParameter)}
 * according to {@link SystemParameter#getValueType()}. Legit TRUE/FALSE values for boolean
 * parameters: 1, yes, y, true, on / 0, no, n, false and off.
 * Note: thrift call always returns String value and parsed (to boolean) depending of the actual {@link SystemParameter#getValueType()}
 */
@Service
public class SystemParametersService {
	private final IClientFactory clientFactory;

	private final PassTimeService timeService;

	/**
	 * Resolved lazily on first use; supplies the token for requests created when none is given.
	 */
	private final ObjectProvider<WebServers> webServers;

	private static final Logger logger = LoggerFactory.getLogger(SystemParametersService.class.getName());

	private final Map<SystemParameter, String> systemParamValues = new ConcurrentHashMap<>();
	private final Map<String, String> emOnlyParamValues = new ConcurrentHashMap<>();

	/**
	 * Gives find() its own TTL key in timeService, separate from the plain property name that
	 * get() uses, so one method's reads do not reset the other's window.
	 */
	private static final String FROM_DB_SUFFIX = "_from_db";
	/**
	 * Stands for a NOT_FOUND answer in emOnlyParamValues, because ConcurrentHashMap cannot hold
	 * null values. cachedEmOnly maps it back to Optional.empty().
	 */
	private static final String EM_NOT_FOUND_SENTINEL = "\0NOT_FOUND";

	@Autowired
	public SystemParametersService(IClientFactory clientFactory, PassTimeService timeService,
			ObjectProvider<WebServers> webServers) {
		this.clientFactory = clientFactory;
		this.timeService = timeService;
		this.webServers = webServers;
	}

	/**
	 * sets the default charset according to the I18N system parameter
	 * 
	 * @throws ApiException in case of any problem
	 */
	public void init(HttpServletRequest request) throws ApiException {

		final String defaultCharset = get(SystemParameter.I18N, request, true);
		// Only the exact value "cjk" selects UTF-8. Each branch runs only when the current unicode
		// flag differs, so repeated calls with an unchanged parameter change nothing.
		final boolean unicodeSupport = "cjk".equals(defaultCharset);
		if (unicodeSupport && !ValidationEngine.isUnicode()) {
			logger.info("UTF-8 default charset defined");
			RunEnvironment.defaultCharset = StandardCharsets.UTF_8;
			ValidationEngine.setUnicode(true);
		} else if (!unicodeSupport && ValidationEngine.isUnicode()) {
			logger.info("ISO-8859-1 default charset defined");
			RunEnvironment.defaultCharset = StandardCharsets.ISO_8859_1;
			ValidationEngine.setUnicode(false);
		}
	}

	/**
	 * gets system parameter value either from properties or from EM
	 *
	 * @param systemParameter
	 *            - the system parameter to get
	 * @param request
	 *            - optional: when given will be used for get EM system parameter, otherwise a temporary request with the web servers token is created
	 * @param useCache
	 *            - true - return the cached param when it is younger than 2 minutes, false - get from its original source
	 * @return the system parameter value
	 *
	 * @throws ApiException in case of any problem
	 */
	public String get(final SystemParameter systemParameter, HttpServletRequest request, boolean useCache) throws ApiException {
		// The cache is used only when all three hold: caching is requested, the 2-minute window
		// for this property name has not passed, and a value was stored before.
		if (useCache && !timeService.isPass(2, TimeUnit.MINUTES, systemParameter.getPropName()) && systemParamValues.containsKey(systemParameter)) {
			return systemParamValues.get(systemParameter);
		}

		// One lock for all parameters, so refreshes of different parameters also run one at a
		// time.
		synchronized (systemParamValues) {

			// first check in the properties file
			final Properties properties = EmbeddedJettyBase.getProperties();
			if (properties != null && properties.containsKey(systemParameter.getPropName())) {
				String propertyValue = properties.getProperty(systemParameter.getPropName());
				logger.debug("{} is found in property file: '{}'='{}'", systemParameter.name(), systemParameter.getPropName(), propertyValue);
				String parsedValue = parseValue(propertyValue, systemParameter);
				systemParamValues.put(systemParameter, parsedValue);
				return parsedValue;
			}

			// get the system parameters
			String rawValue = systemParameter.getDefaultValue();
			try {
				rawValue = readFromEm(systemParameter, request);
				logger.debug("'{}' is found in em system params: '{}'='{}'", systemParameter.name(), systemParameter.getPropName(), rawValue);
			} catch (Exception ex) {
				// A NOT_FOUND from EM falls through, so the parsed default is cached like an EM
				// value.
				if (ex instanceof ApiException && HttpStatus.NOT_FOUND.equals(((ApiException) ex).getStatus())) {
					logger.debug("System variable '{}' is not defined in em system params, using default value: '{}'", systemParameter.name(), rawValue);
				} else {
					logger.warn("Cannot get system variable '{}', using default value: '{}'. Error occurred: {}", systemParameter.name(), rawValue, ex.getMessage());
					// for tokenless parameters the unparsed default value is cached as well
					if (systemParameter.isTokenless()) {
						// Later cache hits return this raw default as is, without going through
						// parseValue.
						systemParamValues.put(systemParameter, rawValue);
					}
					// Parameters that are not tokenless cache nothing here, so the next call tries
					// EM again.
					return parseValue(rawValue, systemParameter);
				}
			}

			String parsedValue = parseValue(rawValue, systemParameter);
			systemParamValues.put(systemParameter, parsedValue);
			return parsedValue;
		}
	}

	/**
	 * Tri-state companion to {@link #get(SystemParameter, HttpServletRequest, boolean)}.
	 * <p>Distinguishes "EM explicitly defines the parameter" ({@code Optional.of(value)})
	 * from "EM has no definition" ({@code Optional.empty()}). Does NOT consult built-in
	 * defaults or the properties file, and does NOT persist any value into the in-memory
	 * {@link #systemParamValues} cache.
	 *
	 * <p>Positive values are cached for 2 minutes. Negative confirmations
	 * ({@code NOT_FOUND} from EM) are cached for 2 minutes under the same TTL key.
	 *
	 * <p>TTL caveat: a cached negative confirmation is not automatically cleared when the
	 * value later becomes present in EM. Use {@code useCache=false} for a guaranteed live read.
	 *
	 * @param systemParameter
	 *            - the parameter to look up in EM
	 * @param request
	 *            - optional HttpServletRequest (same token semantics as {@link #get})
	 * @param useCache
	 *            - if true, a cached entry younger than 2 minutes is returned without an EM
	 *              call; if false, EM is always queried and the result cache is updated
	 * @return {@code Optional.of(value)} when EM explicitly defines the parameter,
	 *         {@code Optional.empty()} when EM has no definition for it
	 *
	 * @throws ApiException for any EM call failure that is not a NOT_FOUND response
	 */
	public Optional<String> find(final SystemParameter systemParameter, HttpServletRequest request, boolean useCache) throws ApiException {
		final String cacheKey = systemParameter.getPropName() + FROM_DB_SUFFIX;
		final boolean withinWindow;
		if (useCache) {
			withinWindow = !timeService.isPass(2, TimeUnit.MINUTES, cacheKey);
			if (withinWindow) {
				Optional<String> cached = cachedEmOnly(cacheKey);
				// A null result means nothing is cached. Optional.empty() is a cached NOT_FOUND
				// and is returned as is.
				if (cached != null) return cached;
			}
		} else {
			withinWindow = false;
		}

		// Serialize EM reads so two concurrent stale readers do not both query EM.
		synchronized (emOnlyParamValues) {
			// With useCache=false or an expired window, EM is always read, even if another thread
			// has just stored a value.
			if (useCache && withinWindow) {
				// Re-check under lock: a prior waiter may have populated the entry while we blocked.
				Optional<String> cached = cachedEmOnly(cacheKey);
				if (cached != null) return cached;
			}
			try {
				final String rawValue = readFromEm(systemParameter, request);
				logger.debug("'{}' is found in em system params (find): '{}'='{}'", systemParameter.name(), systemParameter.getPropName(), rawValue);
				// A 400 thrown by the strict parse is caught below as a non-NOT_FOUND
				// ApiException, so the entry is removed and the 400 reaches the caller.
				final String parsedValue = parseValueStrict(rawValue, systemParameter);
				emOnlyParamValues.put(cacheKey, parsedValue);
				return Optional.of(parsedValue);
			} catch (ApiException ex) {
				if (HttpStatus.NOT_FOUND.equals(ex.getStatus())) {
					logger.debug("System variable '{}' is not defined in em system params (find)", systemParameter.name());
					emOnlyParamValues.put(cacheKey, EM_NOT_FOUND_SENTINEL);
					return Optional.empty();
				}
				// The entry is dropped on failure, so a later cached call queries EM again instead
				// of returning an older result.
				emOnlyParamValues.remove(cacheKey);
				throw ex;
			} catch (Exception ex) {
				emOnlyParamValues.remove(cacheKey);
				// Any failure that is not an ApiException is rethrown as a 500.
				throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Cannot get system variable '" + systemParameter.name() + "': " + ex.getMessage());
			}
		}
	}

	/**
	 * Returns the cached find() result, or null when nothing is cached for the key.
	 */
	private Optional<String> cachedEmOnly(String cacheKey) {
		String cached = emOnlyParamValues.get(cacheKey);
		if (cached == null) return null;
		if (EM_NOT_FOUND_SENTINEL.equals(cached)) return Optional.empty();
		return Optional.of(cached);
	}

	/**
	 * Shortcut for {@link #isEnabled(SystemParameter, HttpServletRequest, boolean)} with cache=true
	 */
	public boolean isEnabled(SystemParameter systemParameter, HttpServletRequest request) {
		try {
			return isEnabled(systemParameter, request, true);
		} catch (Exception e) {
			logger.warn("Failed to check {} parameter: {}, defaulting to : {}", systemParameter.name(), e.getMessage(), systemParameter.getDefaultValue());
			// Boolean.parseBoolean is true only for "true", ignoring case, so a default written as
			// "yes" or "1" yields false here.
			return Boolean.parseBoolean(systemParameter.getDefaultValue());
		}
	}

	/**
	 * Checks boolean feature toggle by parsing its string-representation into boolean.
	 *
	 * @param request optional HttpServletRequest to be used for obtaining EM_SYSTEM_PARAM: see {@link #get(SystemParameter, HttpServletRequest, boolean)} for details
	 * @param systemParameter desired system parameter
	 * @param useCache see {@link #get(SystemParameter, HttpServletRequest, boolean)}
	 * @return boolean value when no exception or 'false' in the invalid cases
	 * @throws ApiException in case of any problem
	 */
	public boolean isEnabled(SystemParameter systemParameter, HttpServletRequest request, boolean useCache) throws ApiException {
		final String parsedValue = get(systemParameter, request, useCache);
		// parseValue normalises recognised boolean inputs to "true"/"false", which is what lets
		// Boolean.parseBoolean read them.
		final boolean isEnabled = Boolean.parseBoolean(parsedValue);
		logger.trace("{} is enabled: {} (parsed value: '{}')", systemParameter.name(), isEnabled, parsedValue);
		return isEnabled;
	}

	private static final Set<String> TRUE_VALUES = Set.of("1", "yes", "y", "true", "on");
	private static final Set<String> FALSE_VALUES = Set.of("0", "no", "n", "false", "off");

	/**
	 * Reads a raw parameter value from EM via Thrift.
	 * Path selection:
	 *   - {@code tokenless=true}: obtain a private client bean and close it in finally.
	 *   - otherwise: use the client of the given request; when no request is given, create a temporary
	 *     request with the web servers token, then logout and release it in finally.
	 *
	 * @return the EM-defined string value
	 * @throws Exception any exception from the EM RPC path
	 */
	private String readFromEm(SystemParameter systemParameter, HttpServletRequest request) throws Exception {
		IClient ownedClient = null;
		HttpServletRequest ownedRequest = null;
		try {
			IClient client;
			if (systemParameter.isTokenless()) {
				// Tokenless parameters never use a request token. This client belongs to this call
				// and is closed in finally.
				ownedClient = AppContext.getBean(IClient.class);
				client = ownedClient;
			} else {
				if (request == null) {
					// No request given: use a temporary request carrying the web servers token.
					WebServers servers = webServers.getObject();
					// This request belongs to this call. Its token is logged out and its client
					// released in finally, each step in its own try so a failure in one does not
					// skip the other.
					ownedRequest = servers.createDummyRequestWithToken(servers.getToken());
					request = ownedRequest;
				}
				client = clientFactory.getClientInstance(request);
			}
			return client.getSystemConfigurationParamValue(systemParameter, request);
		} finally {
			if (ownedClient != null) {
				try {
					ownedClient.close();
				} catch (Exception e) {
					logger.warn("Failed to close private thrift client: {}", e.getMessage(), e);
				}
			}
			if (ownedRequest != null) {
				try {
					// log out the temporary request's token
					clientFactory.getClientInstance(ownedRequest).ctmLogout(ownedRequest);
				} catch (Exception e) {
					logger.warn("Failed to logout synthetic request token: {}", e.getMessage(), e);
				}
				try {
					clientFactory.releaseClient(ownedRequest);
				} catch (Exception e) {
					logger.warn("Failed to release synthetic request client: {}", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * transforms string value to expected by {@link SystemParameter#getValueType()}
	 */
	private static String parseValue(String rawValue, SystemParameter systemParameter) throws ApiException {
		return parseValue(rawValue, systemParameter, false);
	}

	/**
	 * Strict variant used by {@link #find(SystemParameter, HttpServletRequest, boolean)}.
	 * Throws a 400 {@link ApiException} on empty / malformed values instead of
	 * substituting the built-in default.
	 */
	private static String parseValueStrict(String rawValue, SystemParameter systemParameter) throws ApiException {
		return parseValue(rawValue, systemParameter, true);
	}

	private static String parseValue(String rawValue, SystemParameter systemParameter, boolean strict) throws ApiException {
		final String defaultValue = systemParameter.getDefaultValue();
		// In lenient mode a null or blank value becomes the default, and that default is then
		// parsed too, so a null default fails at trim() below.
		if (rawValue == null || rawValue.trim().isEmpty()) {
			if (strict) {
				throw new ApiException(HttpStatus.BAD_REQUEST, "Empty value for system parameter '" + systemParameter.name() + "'");
			}
			logger.warn("Raw value is null or empty, using default value '{}' for system parameter '{}'", defaultValue, systemParameter.name());
			rawValue = defaultValue;
		}

		final Class<?> type = systemParameter.getValueType();
		final String trimmed = rawValue.trim();
		String parsedValue;
		if (type == Boolean.class || type == boolean.class) {
			final String normalized = trimmed.toLowerCase();
			if (TRUE_VALUES.contains(normalized)) {
				parsedValue = Boolean.TRUE.toString();
			} else if (FALSE_VALUES.contains(normalized)) {
				parsedValue = Boolean.FALSE.toString();
			} else {
				if (strict) {
					throw new ApiException(HttpStatus.BAD_REQUEST, "Invalid boolean '" + rawValue + "' for system parameter '" + systemParameter.name() + "'");
				}
				// An unrecognised value such as "maybe" yields the default exactly as declared,
				// not normalised to "true"/"false".
				parsedValue = defaultValue;
			}
		} else if (type == Integer.class) {
			try {
				// The value is trimmed first, so " 007" gives "7" and "+5" gives "5". Zero is
				// accepted. A value above Integer.MAX_VALUE, e.g. "3000000000", throws
				// NumberFormatException and falls back to the default.
				final int intValue = Integer.parseInt(trimmed);
				if (intValue >= 0) {
					parsedValue = String.valueOf(intValue);
				} else {
					if (strict) {
						throw new ApiException(HttpStatus.BAD_REQUEST, "Negative integer '" + rawValue + "' for system parameter '" + systemParameter.name() + "'");
					}
					parsedValue = defaultValue;
				}
			} catch (NumberFormatException e) {
				if (strict) {
					throw new ApiException(HttpStatus.BAD_REQUEST, "Invalid integer '" + rawValue + "' for system parameter '" + systemParameter.name() + "'");
				}
				logger.warn("Invalid integer '{}', using default value '{}' for system parameter '{}'", rawValue, defaultValue, systemParameter.name());
				parsedValue = defaultValue;
			}
		} else {
			// Other types return the untrimmed raw value; trimmed is used only for the checks
			// above.
			parsedValue = rawValue;
		}

		if (!strict) {
			logger.debug("Raw value: '{}' resolved to '{}' for system parameter: '{}'", rawValue, parsedValue, systemParameter.name());
		}
		return parsedValue;
	}

    /**
     * gets external to ctm-server system parameter from the following sources, in this order: OS environment, server property and EM system parameter.
     * A server property equal to the default value is treated as not defined.
     * @param propertyName            name of -D option
     * @param envVariable             name of OS environment variable
     * @param logMessage             message to log after parameter access
     * @param request                http request. used when needed
     * @param systemParameter        system parameter
     * @return parameter value
     * @throws ApiException in case of any error
     */
    public int getExternalSysParamSearchOrder(final String  propertyName, final String  envVariable, final String logMessage, final SystemParameter  systemParameter, HttpServletRequest request) throws ApiException {

        String resStr = System.getenv(envVariable);

        // The default must be an integer string. Otherwise this throws NumberFormatException
        // before any source is checked.
        int defaultValue = Integer.parseInt(systemParameter.getDefaultValue());
        if (resStr != null && !resStr.isEmpty()) {
            // A non-numeric environment value throws NumberFormatException, not ApiException.
            int result = Integer.parseInt(resStr);
            logger.info(logMessage, result);
            return result;
        }
        // get property
        int result = EmbeddedJetty.getIntProperty(propertyName, defaultValue);
        // A property that equals the default cannot be told apart from an unset one, so in both
        // cases the EM lookup below runs.
        if (result != defaultValue) {
            return result;
        }
        // nothing found, try em system param
        logger.debug("there is no {} or {} define, trying to get it as EM system parameter", envVariable, propertyName);
        // Skips the cache so EM is read every time. For an Integer-typed parameter the value is
        // non-negative unless it fell back to the default.
        resStr = get(systemParameter, request, false);
        logger.info(logMessage, resStr);
        return Integer.parseInt(resStr);
	}

}

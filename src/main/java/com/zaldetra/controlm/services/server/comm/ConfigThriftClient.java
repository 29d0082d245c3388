/*
 * Implements the configuration client over Thrift. The constructor opens one EMThriftSession and
 * takes a typed client for each remote service from its factory; the methods then map calls onto
 * IDL_ operations, taking the token from each HttpServletRequest. Asynchronous operations return a
 * callback id (scid), and the methods register a handler for it and block until it finishes or
 * times out. XML requests to the distributor go through sendCmsRequest, which substitutes
 * ${USER_ID}, checks replies for an Error element and can poll until the reply is final. Login
 * credentials and a per-server start-day cache live in static fields shared by all instances.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.appdev.server.xsd.ErrorType;
import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveThriftComm;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.comm.login.CodeToMessage;
import com.zaldetra.controlm.services.server.comm.login.ErrorMessage;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftClient;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionClient;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionClientImpl;
import com.zaldetra.controlm.services.server.comm.thrift.EmServerType;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.controlm.services.server.encrypt.EncryptionUtils;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.controlm.services.server.exceptions.FailureExceptions;
import com.zaldetra.controlm.services.server.helpers.VersionHelper;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;
import com.zaldetra.controlm.services.server.translator.ErrorTranslator;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.Jobdata;
import com.zaldetra.ctmem.Validation;
import com.zaldetra.ctmem.callbackservice.GuiCallbackHandler;
import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;
import com.zaldetra.ctmem.thrift.ADD_ON_STATUS_ENUM;
import com.zaldetra.ctmem.thrift.AcquireChallengeResponse;
import com.zaldetra.ctmem.thrift.AddOnInfoResponse;
import com.zaldetra.ctmem.thrift.AquireChallengeResponse;
import com.zaldetra.ctmem.thrift.ArchiveAPI;
import com.zaldetra.ctmem.thrift.ArchiveInvokeResponse;
import com.zaldetra.ctmem.thrift.ArchiveStatus;
import com.zaldetra.ctmem.thrift.Attr;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.AuthLevelEnum;
import com.zaldetra.ctmem.thrift.CTMCommStatusStruct;
import com.zaldetra.ctmem.thrift.CTMRepoActionResponse;
import com.zaldetra.ctmem.thrift.CTMRepository;
import com.zaldetra.ctmem.thrift.CallbackResponse;
import com.zaldetra.ctmem.thrift.CommAdmin;
import com.zaldetra.ctmem.thrift.CommAdminStructWithCTMParams;
import com.zaldetra.ctmem.thrift.CreateFolderResponse;
import com.zaldetra.ctmem.thrift.DB_CONNECTION_ERROR;
import com.zaldetra.ctmem.thrift.DefinitionItem;
import com.zaldetra.ctmem.thrift.DefinitionItemStruct;
import com.zaldetra.ctmem.thrift.EMSystemConfiguration;
import com.zaldetra.ctmem.thrift.FAILURE;
import com.zaldetra.ctmem.thrift.FolderKey;
import com.zaldetra.ctmem.thrift.FoldersAndJobsDefinition;
import com.zaldetra.ctmem.thrift.GetCTMNamesResponse;
import com.zaldetra.ctmem.thrift.GetCommunicationStatusResponse;
import com.zaldetra.ctmem.thrift.GetDBValuesResponse;
import com.zaldetra.ctmem.thrift.GetGroupUsersResponse;
import com.zaldetra.ctmem.thrift.GetIternalUseRolesResponse;
import com.zaldetra.ctmem.thrift.GetJobsResponse;
import com.zaldetra.ctmem.thrift.GetLdapGroupsResponse;
import com.zaldetra.ctmem.thrift.GetPBJobResponse;
import com.zaldetra.ctmem.thrift.GetSystemParametersValuesResponse;
import com.zaldetra.ctmem.thrift.GetTopologyResponse;
import com.zaldetra.ctmem.thrift.GetUserGroupsResponse;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.JobActionEnhancedResponse;
import com.zaldetra.ctmem.thrift.JobActions;
import com.zaldetra.ctmem.thrift.JobIdentifierParams;
import com.zaldetra.ctmem.thrift.LdapGroupsInfo;
import com.zaldetra.ctmem.thrift.ListCTMDefsWithCTMParamsResponse;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.LoadAuthEntityKeysResponse;
import com.zaldetra.ctmem.thrift.LoadUserBasicEntitiesResponse;
import com.zaldetra.ctmem.thrift.OrderForceParams;
import com.zaldetra.ctmem.thrift.PARAMETER_NOT_FOUND;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.zaldetra.ctmem.thrift.SelectionDef;
import com.zaldetra.ctmem.thrift.SystemInfo;
import com.zaldetra.ctmem.thrift.TRCResponse;
import com.zaldetra.ctmem.thrift.USER_NOT_AUTHORIZED;
import com.zaldetra.ctmem.thrift.USER_NOT_FOUND;
import com.zaldetra.ctmem.thrift.UpdateFolderJobsResponse;
import com.zaldetra.ctmem.thrift.UserData;
import com.zaldetra.ctmem.thrift.UserSession;
import com.zaldetra.ctmem.thrift.UsersManager;
import com.zaldetra.ctmem.thrift.VerifyClientServerVersionResponse;
import com.zaldetra.ctmem.thrift.ViewpointRepository;
import com.zaldetra.ctmem.thrift.Workload;
import com.zaldetra.ctmem.thrift.XMLDistributor;
import com.zaldetra.ctmem.thriftclient.EMHelpers;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;
import com.zaldetra.saas.RunEnvironment;
import com.google.protobuf.InvalidProtocolBufferException;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.model.AddOns;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;
import io.swagger.model.NameStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Service
@Primary
@Scope("prototype")
public class ConfigThriftClient implements IConfigClient {

    /**
     * XPath used by checkForError to find error elements in XML replies; the leading // lets the
     * ECSCM element sit at any depth.
     */
    private static final String ERROR_XPATH = "//ECSCM/BODY/Error";
    /**
     * Polling limit in seconds for distributor requests. getTimeoutForReqeust falls back to it
     * when no "timeout.<action>" property exists. Since waitForAnswer polls about once a second,
     * it is also roughly the number of polls.
     */
    final static int DEFAULT_CMS_REQ_TIMEOUT = 60;
    /**
     * Archive callback wait in milliseconds (300000 ms is five minutes). archiveInvoke uses it
     * when the property named by ARCHIVE_REQ_TIMEOUT_PARAM_NAME is absent.
     */
    final static int DEFAULT_ARCHIVE_REQ_MS_TIMEOUT = 300000;
    final static String ARCHIVE_REQ_TIMEOUT_PARAM_NAME = "archive_request_timeout_ms";
    /**
     * Captures the text between the ACTION tags of a request. The dot does not match a line break
     * and the group is greedy, so a line holding two actions yields everything from after the
     * first opening tag to before the last closing tag.
     */
    final static Pattern actionPattern = Pattern.compile("<ACTION>(.*)</ACTION>");
    /**
     * Maps each server's dataCenter name to its start day of the week. It is static, so all
     * prototype instances share it, and only getStartDayMap puts entries into it.
     */
    private static Map<String,Integer> startDayMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Time in milliseconds of the last refresh of startDayMap. The initial -1 makes the first age
     * check exceed 60000, so the first call always queries the server. Volatile makes a refresh
     * written by one instance visible to the others.
     */
    private static volatile long startDayMapLastUpdate = -1;
    /**
     * Property keys read by beginGSRTran: how many extra begin attempts to make, and how many
     * milliseconds to sleep between them.
     */
    private static final String RETRIES_TRANS = "beginTransaction.retries";
    private static final String RETRIES_TRANS_INTERVAL = "beginTransaction.retries.interval";

    public XMLDistributor.Client getXmlDistributor() { return xmlDistributorClient; }

    private final static Logger logger = LoggerFactory.getLogger(ConfigThriftClient.class.getName());
    /**
     * Token-to-credentials map. ctmLogin fills it, getUserCredentials and archiveInvoke read it,
     * and ctmLogout removes a token's entry. Being static, a token issued through one instance is
     * found through any other.
     */
    private static final Map<String, LoginCredentials> credentialsMap = new ConcurrentHashMap<String, LoginCredentials>();

    private static final String ntUser = System.getProperty("user.name");

    /**
     * The single session this instance uses. Every Thrift client below comes from its factory, and
     * logout acts on its keep-alive thread and callback service.
     */
    protected EMThriftSession _session;
    /**
     * Handles session setup, callback registration, hashing and token checks by delegation. It is
     * built last in the constructor because it wraps _session.
     */
    private final ThriftSessionClient sessionClient;

    /**
     * Definition-item type under which secrets are stored; every secret method passes it as the
     * type argument.
     */
    private final static String SecretValuesType = "AutomationSecret";

    /**
     * Injected after construction, so it is not usable inside the constructor. It is used only to
     * translate the message for order result rc 30.
     */
    @Autowired
    ErrorTranslator errTrans;

    /**
     * Injected client used for password hashing in registerAndUpdatePassword and for looking up
     * the session user name.
     */
    @Autowired ThriftClient thriftClient;

    public ConfigThriftClient() throws ApiException {
      logger.debug("thrift server url from RunEnvironment:" + RunEnvironment.thriftServerURL);
      // Each entry is a key=value string for the EMThriftSession constructor. ConfigScope is
      // always added, with "local" when RunEnvironment.commScope is null.
      List<String> serverParametersLst = new ArrayList<>();
      String commScope = "ConfigScope=" + (RunEnvironment.commScope != null ? RunEnvironment.commScope : "local");
      logger.debug("using scope {} to communicate to the gsr (see communication.xml)", commScope);
      serverParametersLst.add(commScope);

      // The sentinel string means no URL was configured, so ServerURL is added only for a real
      // value and otherwise left out of the list.
      if (!"THRIFT_SERVER_URL_IS_NOT_REDEFINED".equals(RunEnvironment.thriftServerURL)) {
        logger.info("thrift server URL property set to:" + RunEnvironment.thriftServerURL);
        serverParametersLst.add("ServerURL=" + RunEnvironment.thriftServerURL);
      }

      // hint the GUI server logical name
      if(RunEnvironment.guiServerName != null && ! RunEnvironment.guiServerName.isEmpty()) {
        logger.info("thrift server gsr hint:" + RunEnvironment.guiServerName);
        serverParametersLst.add("HintEMServerLogicalName=" + RunEnvironment.guiServerName);
      }
      // In SaaS mode the shared default local session is used, and the parameter list built above
      // is not passed to it; otherwise a new session is built from that list.
      if(RunEnvironment.isSaas()){
        this._session = EMThriftSession.getDefaultLocalInstance();
      }
      else {
        this._session = new EMThriftSession(serverParametersLst);
      }
      logger.debug("thrift server token timeout:" + RunEnvironment.token_timeout_seconds);
      // Timeout, client type and version are set on the session before any client is taken from
      // its factory below.
      this._session.set_timeout(RunEnvironment.token_timeout_seconds);
      // pass the client type to the server
      this._session.set_clientTypeStr("automation-api");
      logger.debug("thrift client type:" + EMThriftSession.get_clientTypeStr());
      // The version is set only when configured. The resulting client version later decides in
      // ctmLogin whether checkPrivilege runs.
      if(RunEnvironment.thriftClientVersion != null) 
        this._session.set_clientVersion(RunEnvironment.thriftClientVersion);
      logger.debug("thrift client version:" + EMThriftSession.get_clientVersion());
      // One client per remote service is taken from the same factory. A transport failure here
      // aborts construction with an ApiException, so no instance exists with only some of its
      // clients.
      try {
          this.ctmRepositoryClient = this._session.getThriftClientFactory().getCTMRepositoryClient();
          this.definitionItemClient = _session.getThriftClientFactory().getDefinitionItemClient();
          this.userSessionClient = _session.getThriftClientFactory().getUserSessionClient();
          this.xmlDistributorClient = _session.getThriftClientFactory().getXMLDistributorClient();
          this.systemConfigClient = this._session.getThriftClientFactory().getSystemConfigurationClient();
          this.foldersAndJobsDefinitionClient = this._session.getThriftClientFactory().getFoldersAndJobsDefinitionClient();
          this.commAdminClient = this._session.getThriftClientFactory().getCommAdminClient();
          this.viewpointRepositoryClient = this._session.getThriftClientFactory().getViewpointRepositoryClient();
          this.systemInfoClient = this._session.getThriftClientFactory().getSystemInfoClient();
          this.userManagerClient = this._session.getThriftClientFactory().getUsersManagerClient();
          this.userDataClient = this._session.getThriftClientFactory().getUserDataClient();
          this.workloadClient = this._session.getThriftClientFactory().getWorkloadClient();
          this.archiveClient = this._session.getThriftClientFactory().getArchiveAPIClient();
      } catch (TTransportException e) {
          throw ExceptionHelper.getApiException(e, "error instantiate thrift client");
      }
      // Created after the clients so that the delegate wraps the fully configured session.
      this.sessionClient = new ThriftSessionClientImpl(this._session);

      logger.debug("Configuration API Server {} is ready for accepting requests",RunEnvironment.appVersion);
    }

    @Override
    public EMThriftSession getSession() {
      return this._session;
    }

    @Override
    public void setupThriftSession(String token, String clientHost) {
        sessionClient.setupThriftSession(token, clientHost);
    }

    @Override
    public void setupThriftSession(HttpServletRequest request) throws ApiException {
        sessionClient.setupThriftSession(request);
    }

    @Override
    public void deactivateThriftSession(boolean withoutLogout) {
        sessionClient.deactivateThriftSession(withoutLogout);
    }

    /**
     * Used by every asynchronous method here: the scid from the server's response is passed as
     * ctx, and the handler is the object the method then waits on.
     */
    @Override
    public void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister) {
        sessionClient.registerCallback(ctx, serviceRegister);
    }

    /**
     * cmRequest uses this form, passing the interface name "GuiCallback" for a plain
     * GuiCallbackHandler.
     */
    @Override
    public void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister, String ifaceName) {
        sessionClient.registerCallback(ctx, serviceRegister, ifaceName);
    }

    @Override
    public String getHash(String input) throws Exception {
        return sessionClient.getHash(input);
    }

    @Override
    public boolean isTokenValid(String emtoken) {
        return sessionClient.isTokenValid(emtoken);
    }

    @Override
    public String getWebServerBaseUrl(HttpServletRequest request) throws ApiException {
       return sessionClient.getWebServerBaseUrl(request);
    }

    private DefinitionItem.Client definitionItemClient;
    private CTMRepository.Client ctmRepositoryClient;
    private UserSession.Client userSessionClient;
    private XMLDistributor.Client xmlDistributorClient;
    private EMSystemConfiguration.Client systemConfigClient;
    private SystemInfo.Client systemInfoClient;
    private FoldersAndJobsDefinition.Client foldersAndJobsDefinitionClient;
    private CommAdmin.Client commAdminClient;
    private ViewpointRepository.Client viewpointRepositoryClient;
    private UsersManager.Client userManagerClient;
    private UserData.Client userDataClient;
    private Workload.Client workloadClient;
    private ArchiveAPI.Client archiveClient;

    /**
     * Logs in with user name and password and returns the session token. A failed activate becomes
     * an error built from getLoginErrorMessage, and older client versions get an extra privilege
     * check. Every exception raised inside the try, including the ApiExceptions thrown there,
     * passes through ExceptionHelper.getApiException before leaving.
     */
    @Override
    public LoginResult ctmLogin(String emUser, String emPass, String clientHost) throws ApiException {
        final String token;
        try {
            // activate returns false for a rejected login; the reason is then read back from the
            // session's register response by getLoginErrorMessage.
            boolean loginOk = _session.activate(emUser, emPass, false, false);
            if (loginOk == false) {
                logger.warn("user {} ({}) failed to to login", emUser, clientHost);
                String errorMsg = getLoginErrorMessage();

                // The message is compared by exact text against ErrorMessage.NO_LOGIN_PERMISSION,
                // so only that translated message yields a 401.
                if(ErrorMessage.NO_LOGIN_PERMISSION.message.equals(errorMsg)) {
                  throw new ApiException(HttpStatus.UNAUTHORIZED, "user " + emUser + " has no privilege to use Control-M Automation Api");
                }

                if (errorMsg != null) {
                    throw ExceptionHelper.getApiException("Failed to login: " + errorMsg);
                }
                // Reached when getLoginErrorMessage returns null, which happens when there is no
                // register response and the challenge probe succeeds.
                throw ExceptionHelper.getApiException("Failed to login: Unexpected error");
            }
            logger.info("user {} ({}) logged in successfully",emUser, clientHost);
            token = _session.get_sessionToken();

            if(VersionHelper.compareProductVersion(EMThriftSession.get_clientVersion(),"9.0.20.000") < 0) {
              checkPrivilege(emUser, token);
            }
            //Save user and Password for future Archive use
            final LoginCredentials cred = new LoginCredentials();
            cred.setUsername(emUser);
            cred.setPassword(emPass);
            // Stored under the token so that archiveInvoke can recover the user name for it. The
            // entry stays until ctmLogout succeeds for that token.
            credentialsMap.put(token,cred);
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "");
        }
        LoginResult loginData = new LoginResult();
        loginData.setToken(token);
        loginData.setUsername(emUser);
        return loginData;
    }

    /**
     * Explains a failed login. With a register response, it translates rc and authMsg through
     * CodeToMessage. Without one, it probes the server with IDL_AquireChallenge: success leaves
     * the result null. A thrown exception gives a status prefix followed by the exception text,
     * or, for a FAILURE with no message, a note about server availability.
     */
    private String getLoginErrorMessage() {
        String errorMsg = null;
        RegisterResponse response = _session.get_registerResponse();
        if(response != null) {
            errorMsg = CodeToMessage.getMessage(response.rc,response.authMsg);
            logger.debug("Login error code: '{}', error message: '{}', translated error message: '{}'",
                    response.rc, response.authMsg, errorMsg);
        }
        else {
            try {
                userSessionClient.IDL_AquireChallenge();
            } catch(Exception e) {
                errorMsg = "check EM components status: ";
                if(e.getMessage() != null) {
                    errorMsg += "seems like Web Server is not available. ";
                    // Removing the class-name prefix leaves only the connection text. For example,
                    // "org.apache.http.conn.HttpHostConnectException: Connect to host failed"
                    // becomes "Connect to host failed".
                    errorMsg += e.getMessage().replace("org.apache.http.conn.HttpHostConnectException: ","");
                }
                else if(e instanceof FAILURE) {
                    // This branch is only tested when the exception has no message; a FAILURE that
                    // carries a message takes the branch above.
                    errorMsg += "seems like Control-M Configuration Server or GUI Server are not available. ";
                }
            }

        }
        return errorMsg;
    }

    /**
     * Rejects a freshly logged-in user unless the in-memory authorizations give FULL_ACCESS for
     * CMC_LOGIN_PRIV_TYPE. On rejection it first logs the token out, so the session is
     * unregistered, and then throws 401. That ApiException, like any other failure here, goes
     * through ExceptionHelper.getApiException in the catch.
     */
    void checkPrivilege(String user, String token) throws ApiException {

        try {
            logger.debug("getting user {} privileges", user);
            AuthInfo info = this.userManagerClient.IDL_GetMyAuthorizationsFromMemory(token);
            Map<PrivilegeTypeEnum, AuthLevelEnum> privMap = info.getPrivilegesAccess();
            AuthLevelEnum ccmLoginPriv = privMap.get(PrivilegeTypeEnum.CMC_LOGIN_PRIV_TYPE);
            logger.debug("user {} CCM login priv is {}",user, ccmLoginPriv.toString() );
            if(ccmLoginPriv != AuthLevelEnum.FULL_ACCESS) {
                logger.info("user {} has no Configuration Manager FULL_ACCESS privilege - user can NOT use configuration-api", user);
                logout(token);
                throw new ApiException(HttpStatus.UNAUTHORIZED, "user " + user + " has no privilege to use Control-M Automation Api");
            }
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "error getting user " + user + " privileges");
        }
        logger.debug("user {} has FULL_ACCESS CCM privilege - he can also use automation-api",user);
    }

    /**
     * Returns the caller's authorizations as held in server memory for the request token, or null
     * when the server returns none. Any exception is converted by ExceptionHelper.
     */
    @Override
    public AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException{
        AuthInfo authInfo;
        try {
            logger.debug("getting  getUserAuthInfo");
            String token = CommonClient.tryGetTokenFromRequest(request);
            authInfo = this.userManagerClient.IDL_GetMyAuthorizationsFromMemory(token);
            if (authInfo != null) {
                return authInfo;
            }
            else {
                logger.debug("Failed to received authorization info for user name {} (IDL_GetMyAuthorizationsFromMemory)");
                return null;
            }
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "error getting authorization from IDL_GetMyAuthorizationsFromMemory");
        }
    }

    /**
     * Returns null when the server gives no response object; otherwise it returns the roles list
     * as received.
     */
    @Override
    public List<String> getInternalUseRoles(HttpServletRequest request)throws ApiException{
        try {
            logger.debug("getting getInternalUseRoles");
            String token = CommonClient.tryGetTokenFromRequest(request);
            GetIternalUseRolesResponse response = this.userManagerClient.IDL_GetIternalUseRoles(token);
            if (response == null) {
                logger.debug("Failed to received internal use roles (IDL_GetIternalUseRoles)");
                return null;
            }
            else{
                return response.roles;
            }
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "error getting internal use roles from IDL_GetIternalUseRoles");
        }
    }

    /**
     * Unregisters the request token and only then drops its stored credentials. If logout throws,
     * the exception is converted and the credentials entry is kept. Returns the token that was
     * logged out.
     */
    @Override
    public String ctmLogout(HttpServletRequest request) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        try {
            logout(request);
        } catch (Exception e) {
            logger.error("Logout user token {} failed. result: {}", token, e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to logout");
        }
        credentialsMap.remove(token);
        return token;
    }

    private void logout(HttpServletRequest request) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        logout(token);

    }
    /**
     * Tears down this instance's session before unregistering. The keep-alive thread has its flag
     * cleared and is interrupted to wake it if it is waiting, and the callback service loop is
     * stopped. The unregister is skipped when _session holds an empty token; that check reads the
     * session's own token, while IDL_Unregister is sent the token argument.
     */
    private void logout(String token) throws ApiException {
        if (_session.get_keepAliveThread() != null && _session.get_keepAliveThread().isKeepAlive()) {
            _session.get_keepAliveThread().setKeepAlive(false);
            _session.get_keepAliveThread().interrupt();
            logger.debug("keep alive thread was signaled to stop");
        }
        if (_session.getClientCallbackService().getstartLoop()) {
            _session.getClientCallbackService().stop();
            logger.debug("callback service was stopped successfully for this session");
        }
        try {
            if (!_session.get_sessionToken().isEmpty()) {
                userSessionClient.IDL_Unregister(token);
                logger.debug("unregister thrift token {}", token);
            }
        } catch (TApplicationException e1){
            // this is an exception for token not recognized, report special error
            logger.warn("unregister exception (assume token not found):" + e1.getMessage() );
            throw ExceptionHelper.getApiException("Session not found: " + token);
        } catch (TException e2){
            // TApplicationException extends TException, so the more specific catch above must come
            // first; this one covers every other Thrift failure.
            logger.warn("general error when unregistering:" + e2.getMessage() );
            throw ExceptionHelper.getApiException("Error logging out: " + e2.getMessage());
        }

    }

    // SECRETS

    @Override
    public void addSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation) throws Exception {
        // Creates a secret. The name goes into a DefinitionItemDetails protobuf as the item info,
        // and the value is encrypted with the scheme chosen for the version from getEmVersion
        // before upload. A duplicate name (TRC_OBJECT_NOT_UNIQUE) becomes an
        // IllegalArgumentException; other failures are converted by ExceptionHelper.
        try {
            Folder.DefinitionItemDetails details = Folder.DefinitionItemDetails.newBuilder()
            .setName(secretName)
            .build();
            this.definitionItemClient.IDL_DefinitionItemCreate(CommonClient.tryGetTokenFromRequest(request), SecretValuesType, ByteBuffer.wrap(details.toByteArray()),
                ByteBuffer.wrap(EncryptionUtils.encryptSecret(secretValue, getEmVersion(request))), getAnnotation(annotation));
        } catch(FAILURE e) {
            if(e.getRc() == FailureExceptions.TRC_OBJECT_NOT_UNIQUE.getValue()) {
                throw new IllegalArgumentException("A secret named " + secretName + " already exists");
            }
            throw ExceptionHelper.getApiException(e, null);
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, null);
        }
    }

    /**
     * Looks up one definition item by type and name with the request token. The failure is logged
     * before the not-found test, so a missing item is also logged as an error.
     */
    public DefinitionItemStruct getDefItem(HttpServletRequest request, String type, String name) throws Exception {
        try{
            String emToken = CommonClient.tryGetTokenFromRequest(request);
            return definitionItemClient.IDL_DefinitionItemByName(emToken, type, name);
        }catch(Exception e){
            logger.error("Failed to get def_item: " + type + " with name: " + name);
            // only an item that is not there gives null; other errors reach the caller
            if (!(e instanceof FAILURE) || ((FAILURE) e).getRc() != FailureExceptions.TRC_OBJECT_NOT_FOUND.getValue()) {
                throw ExceptionHelper.getApiException(e, "Failed to get def_item: " + type + " with name: " + name);
            }
            return null;
        }

    }

    /**
     * Lists all items of a type. The server returns each item's info as a serialized
     * DefinitionItemDetails, decoded here from the buffer's backing array. One undecodable entry
     * fails the whole call, and an empty server list gives an empty result.
     */
    public List<Folder.DefinitionItemDetails> getDefItems(HttpServletRequest request, String type) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        List<ByteBuffer> infoLists;
        try {
            infoLists = definitionItemClient.IDL_DefinitionItemList(token,type);
        } catch(TException e) {
            throw ExceptionHelper.getApiException(e.getMessage());
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, null);
        }
        List<Folder.DefinitionItemDetails> result = new ArrayList<Folder.DefinitionItemDetails>(infoLists.size());
        for(ByteBuffer b : infoLists) {
            try {
                Folder.DefinitionItemDetails item = Folder.DefinitionItemDetails.parseFrom(b.array());
                result.add(item);
            } catch (InvalidProtocolBufferException e) {
                throw ExceptionHelper.getApiException(e, "failed to list def items");
            }
        }
        return result;
    }
    /**
     * Upserts by name. When getDefItem finds the item, its existing info buffer is sent back with
     * the new value; when it returns null, a new item is created with only the name set. The value
     * bytes come from String.getBytes() with the platform default charset. If another caller
     * creates the same name between lookup and create, the server's TRC_OBJECT_NOT_UNIQUE becomes
     * an IllegalArgumentException.
     */
    public void updateDefItem(HttpServletRequest request, String type, String name, String value, Annotation annotation) throws Exception{
        try {
            DefinitionItemStruct defItem = getDefItem( request, type, name);
            if( defItem != null ){
                this.definitionItemClient.IDL_DefinitionItemUpdate(CommonClient.tryGetTokenFromRequest(request), type,
                    defItem.info, ByteBuffer.wrap(value.getBytes()), true, getAnnotation(annotation));
            }
            else{
                Folder.DefinitionItemDetails details = Folder.DefinitionItemDetails.newBuilder().setName(name).build();
                this.definitionItemClient.IDL_DefinitionItemCreate(CommonClient.tryGetTokenFromRequest(request), type,
                    ByteBuffer.wrap(details.toByteArray()), ByteBuffer.wrap(value.getBytes()), getAnnotation(annotation));
            }
        } catch(FAILURE e) {
            if(e.getRc() == FailureExceptions.TRC_OBJECT_NOT_UNIQUE.getValue()) {
                throw new IllegalArgumentException("A def_item named " + name + " already exists");
            }
            throw ExceptionHelper.getApiException(e, null);
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, null);
        }
    }

    /**
     * Filters the full list for the type by exact, case-sensitive name. No match gives null, one
     * match is returned, and two or more give 409 CONFLICT; for example, two items of one type
     * both named "db" cause the conflict.
     */
    public Folder.DefinitionItemDetails findUniqueDefItemDetails(HttpServletRequest request, String type, String name) throws ApiException {
        List<Folder.DefinitionItemDetails> matches = new ArrayList<Folder.DefinitionItemDetails>();
        for(Folder.DefinitionItemDetails item : getDefItems(request, type)) {
        	if(name.equals(item.getName())) {
        		matches.add(item);
        	}
        }
        if(matches.size() > 1) {
        	throw new ApiException(HttpStatus.CONFLICT, "More than one definition item exists with type '" + type + "' and name '" + name + "'");
        }
        return (matches.isEmpty() ? null : matches.get(0));
    }

    /**
     * PARAMETER_NOT_FOUND becomes NotFoundException. It must be caught before the general handler,
     * which would otherwise absorb it and convert it as a generic failure.
     */
    public DefinitionItemStruct getDefItemById(HttpServletRequest request, String type, int id) throws ApiException {
        try {
        	return this.definitionItemClient.IDL_DefinitionItemRead(CommonClient.tryGetTokenFromRequest(request), type, id);
        } catch(PARAMETER_NOT_FOUND e) {
            throw new NotFoundException("Cannot find a definition item with type '" + type + "' and id " + id);
        } catch(Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to read definition item with type '" + type + "' and id " + id);
        }
    }

    /**
     * The caller supplies the full details message, so fields beyond the name are kept; the value
     * is encoded as UTF-8.
     */
    public void createDefItem(HttpServletRequest request, String type, Folder.DefinitionItemDetails details, String value, Annotation annotation) throws ApiException {
        try {
            this.definitionItemClient.IDL_DefinitionItemCreate(CommonClient.tryGetTokenFromRequest(request), type, ByteBuffer.wrap(details.toByteArray()),
                ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)), getAnnotation(annotation));
        } catch(FAILURE e) {
            if(e.getRc() == FailureExceptions.TRC_OBJECT_NOT_UNIQUE.getValue()) {
                throw new IllegalArgumentException("A def_item named " + details.getName() + " already exists");
            }
            throw ExceptionHelper.getApiException(e, null);
        } catch(TException e) {
            throw ExceptionHelper.getApiException(e, null);
        }
    }

    /**
     * info is passed through unchanged as the item's info, so it has to be the serialized details
     * the server returned for that item, for example from getDefItemById.
     */
    public void updateDefItemData(HttpServletRequest request, String type, ByteBuffer info, String value, Annotation annotation) throws ApiException {
        try {
          this.definitionItemClient.IDL_DefinitionItemUpdate(CommonClient.tryGetTokenFromRequest(request), type, info, ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)), true, getAnnotation(annotation));
        } catch(PARAMETER_NOT_FOUND e) {
          throw new NotFoundException("Cannot find definition item to update for type '" + type + "'");
        } catch(FAILURE e) {
          throw ExceptionHelper.getApiException(e, null);
        } catch(TException e) {
          throw ExceptionHelper.getApiException(e, null);
        }
    }

    /**
     * Deletes by numeric id rather than by name; a missing id becomes NotFoundException.
     */
    public void deleteDefItem(HttpServletRequest request, String type, int id, Annotation annotation) throws ApiException{
        try {
          this.definitionItemClient.IDL_DefinitionItemDelete(CommonClient.tryGetTokenFromRequest(request), type, id, getAnnotation(annotation));
        } catch(PARAMETER_NOT_FOUND e) {
          throw new NotFoundException("Cannot find a definition item with type '" + type + "' and id " + id);
        } catch(TException e) {
          throw ExceptionHelper.getApiException(e, null);
        }
    }

    @Override
    public void updateSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation)
            throws ApiException {
        // Re-encrypts and replaces a secret value. getSecretByName turns any lookup failure into
        // NotFoundException before the update is tried, and the item's existing info buffer is
        // reused in the update call.
        String token = CommonClient.tryGetTokenFromRequest(request);
        DefinitionItemStruct secretData = getSecretByName(token, secretName);
        try {
            this.definitionItemClient.IDL_DefinitionItemUpdate(
                    token, SecretValuesType, secretData.info, ByteBuffer.wrap(EncryptionUtils.encryptSecret(secretValue, getEmVersion(request))), true, getAnnotation(annotation));
        } catch (PARAMETER_NOT_FOUND e) {
            throw new NotFoundException("Cannot find a secret named " + secretName);
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, null);
        }

    }

    /**
     * Returns only the names of the stored secrets, decoded from each item's info; no value is
     * read or decrypted here. An undecodable entry aborts the whole list.
     */
    @Override
    public List<String> listSecrets(HttpServletRequest request) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        List<ByteBuffer>  infoLists;
        try{
            infoLists = definitionItemClient.IDL_DefinitionItemList(token,SecretValuesType);
        }
        catch(TException e) {
            throw  ExceptionHelper.getApiException(e.getMessage());
        }
        catch (Exception e) {
            throw ExceptionHelper.getApiException(e, null);
        }
        List<String> result = new ArrayList<String>(infoLists.size());
        for(ByteBuffer b : infoLists)
        {
            try {
                Folder.DefinitionItemDetails item = Folder.DefinitionItemDetails.parseFrom(b.array());
                result.add(item.getName());
            } catch (InvalidProtocolBufferException e) {
                throw ExceptionHelper.getApiException(e, "failed to list secrets");
            }
        }
        return result;
    }

    /**
     * Needs two round trips: the by-name lookup gives the info, and its decoded id is used to read
     * the item again with its data. After decryption, when needToUpgradeSecretToLatestEnc returns
     * true for the stored text and version, the plain value is written back through updateSecret
     * with Annotation.EMPTY. The plain value is returned either way.
     */
    @Override
    public String getSecret(HttpServletRequest request, String secretName) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        DefinitionItemStruct secretData = getSecretByName(token,secretName);
        byte[] encryptedSecret;
        try {
            Folder.DefinitionItemDetails itemInfo = Folder.DefinitionItemDetails.parseFrom(secretData.info.array());
            secretData = definitionItemClient.IDL_DefinitionItemRead(token,SecretValuesType,itemInfo.getId());
            ByteBuffer encodedDataBuffer = secretData.bufferForData();
            encryptedSecret = encodedDataBuffer.array();
            String secretValue = EncryptionUtils.decryptSecret(encryptedSecret);
            // The stored bytes are turned into a String with the platform default charset only for
            // this check; decryption used the raw bytes.
            if (EncryptionUtils.needToUpgradeSecretToLatestEnc(new String(encryptedSecret), getEmVersion(request))) {
                updateSecret(request, secretName, secretValue, Annotation.EMPTY);
            }
            return secretValue;
        } catch (PARAMETER_NOT_FOUND e) {
            throw new NotFoundException("Cannot find a secret named " + secretName);
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, null);
        }
    }

    /**
     * Resolves the name to an id through the info buffer, then deletes by id. A name that does not
     * exist fails in getSecretByName before any delete is sent.
     */
    @Override
    public void deleteSecret(HttpServletRequest request, String secretName, Annotation annotation) throws ApiException {
        String token = CommonClient.tryGetTokenFromRequest(request);
        DefinitionItemStruct secretData = getSecretByName(token,secretName);
        try {
            Folder.DefinitionItemDetails itemInfo = Folder.DefinitionItemDetails.parseFrom(secretData.info.array());
            this.definitionItemClient.IDL_DefinitionItemDelete(token, SecretValuesType, itemInfo.getId(), getAnnotation(annotation));
        } catch (PARAMETER_NOT_FOUND e) {
            throw new NotFoundException("Cannot find a secret named " + secretName);
        } catch (TException | InvalidProtocolBufferException e) {
            throw ExceptionHelper.getApiException(e, null);
        }
    }

    /**
     * Every exception, including transport and authorization errors, is reported as
     * NotFoundException for the secret name.
     */
    private DefinitionItemStruct getSecretByName(String token, String secretName) throws ApiException {
        try {
            return definitionItemClient.IDL_DefinitionItemByName(token, SecretValuesType, secretName);
        } catch(Exception e) {
            throw new NotFoundException("Cannot find a secret named " + secretName);
        }
    }

    /**
     * Turns an Annotation into the two attributes that every annotated write sends, always in this
     * order: the description as USER_CATEGORY and the subject as USER_NOTE.
     */
    private List<Attr> getAnnotation(Annotation annotation){

        List<Attr> attrs = new ArrayList<Attr>();
        attrs.add(new Attr("USER_CATEGORY", annotation.getDescription()));
        attrs.add(new Attr("USER_NOTE", annotation.getSubject()));
        return attrs;
    }

    /**
     * Asks the server whether operationName needs an annotation for the request's user; Thrift
     * exceptions propagate unconverted.
     */
    @Override
    public boolean isAnnotationRequired(String operationName, HttpServletRequest request) throws Exception{
        return this.systemConfigClient.IDL_isAnnotationRequired(CommonClient.tryGetTokenFromRequest(request),operationName);
    }

    @Override
    public List<String> getAllLdapGroups(HttpServletRequest request) throws Exception {

        logger.debug("starting getAllLdapGroups");
        GetLdapGroupsResponse response = this.userManagerClient.IDL_GetAllLdapGroups(CommonClient.tryGetTokenFromRequest(request));
        return response.getLdapGroups();
    }

	/**
	 * Same as close: deactivates the session with withoutLogout set to true.
	 */
	@Override
	public void destroy() throws ApiException {
		this.deactivateThriftSession(true);
	}

	/**
	 * Sends the client version, an empty list and an empty string to IDL_VerifyClientServerVersion
	 * on a user-session client fetched fresh from the factory. DB_CONNECTION_ERROR is caught
	 * before TException to give fixed text. The OutOfMemoryError handler is separate because an
	 * Error is not an Exception. ApiExceptions from the inner block reach the outer Exception
	 * handler and are passed through getApiException again.
	 */
	@Override
	public VerifyClientServerVersionResponse getEmVersions(HttpServletRequest request) throws ApiException {
		logger.debug("get getEmVersions");
		VerifyClientServerVersionResponse result = null;
		try {
			try {
				String clientVer = EMThriftSession.get_clientVersion();
				logger.debug("get_clientVersion: " + clientVer);
				result = this._session.getThriftClientFactory().getUserSessionClient()
						.IDL_VerifyClientServerVersion(clientVer, new ArrayList<String>(), "");
			} catch (DB_CONNECTION_ERROR e) {
				throw ExceptionHelper.getApiException("error connecting to db");
			} catch (TException e) {
				throw ExceptionHelper.getApiException(e, null);
			}
			logger.trace("getEmVersions:{}", result.getServerVersion());
			logger.debug("get getEmVersions ended successfully");
			return result;
		} catch (OutOfMemoryError ex) {
			logger.error(
					"Out of memory. Please refer to https://support.example/article?id=000188456",
					ex);
			throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
					"Out of memory. Please refer to https://support.example/article?id=000188456");

		} catch (Exception e) {
			throw ExceptionHelper.getApiException(e, "General error");
		}
	}


    /**
     * Allows two retries, so up to three attempts in all.
     */
    @Override
    public String getTopology(HttpServletRequest request) throws ApiException {
      logger.debug("get topology");
      return getTopology(request, 2);
    }

    /**
     * Fetches the topology XML. A TTransportException sleeps one second and recurses with one
     * fewer retry: with 2, that is three attempts over about two seconds, then 502 BAD_GATEWAY.
     * The reply must have rc 1 and pass checkForError. The recursive call's result or exception
     * leaves through the outer handlers of this call.
     */
    public String getTopology(HttpServletRequest request, int numberToRetry) throws ApiException {
        logger.debug("get topology with time to retry: " + numberToRetry);
        try {
            String token = CommonClient.tryGetTokenFromRequest(request);
            GetTopologyResponse topology = null;
            try {
                topology = this._session.getThriftClientFactory().getSystemInfoClient().IDL_GetTopology(token);
            } catch (DB_CONNECTION_ERROR e) {
                throw ExceptionHelper.getApiException("error connecting to db");
            } catch (TTransportException e) {
                logger.debug("catch number to retry: " + numberToRetry);
                if(numberToRetry > 0)
                {
                    // Thread.sleep can throw InterruptedException, which the outer catch turns
                    // into an ApiException.
                    Thread.sleep(1000);
                    numberToRetry = numberToRetry - 1;
                    return getTopology(request, numberToRetry);
                }
                logger.error("TTransportException thrown in getTopology message: " + e.getMessage(), e);
                throw new ApiException(HttpStatus.BAD_GATEWAY,
                                "Communication with the Enterprise Server failed after one or more attempts to connect.");
            } catch (TException e) {
                throw ExceptionHelper.getApiException(e, null);
            }
            // Only rc 1 counts as success; any other rc fails before the XML is examined.
            if (topology.getRc() != 1) {
                throw ExceptionHelper.getApiException("error getting Control-M system topology");
            }
            logger.trace("topology:{}", topology.getXmlResponse());
            checkForError(topology.getXmlResponse());
            logger.debug("get topology ended successfully");
            return topology.getXmlResponse();
        } catch (OutOfMemoryError ex) {
            logger.error(
                    "Out of memory. Please refer to https://support.example/article?id=000188456",
                    ex);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Out of memory. Please refer to https://support.example/article?id=000188456");

        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "General error");
        }
    }

    /**
     * Throws when a reply is blank or holds an Error element, and returns silently otherwise. The
     * first matching element is unmarshalled into ErrorType for a structured exception. Its
     * Message and ExtendedMessage are joined with a newline, and the text picks the type: "is not
     * available", "Can Not Find" or "is not defined" give NotFoundException, "Maximum number"
     * gives 429, and anything else a general ApiException.
     */
    private void checkForError(String responseXml) throws ApiException {

        if (StringUtils.isBlank(responseXml)) {
            throw ExceptionHelper.getApiException("Server response is empty, please try again later");
        }
        InputSource source = new InputSource(new StringReader(responseXml));
        XPath xpath = XPathFactory.newInstance().newXPath();

        ErrorType errorTypeFromResponse = null;
        JAXBElement<ErrorType> errorTypeJAXBElement = null;
        NodeList errors;
        try{
            errors = (NodeList) xpath.evaluate(ERROR_XPATH, source,
                    XPathConstants.NODESET);
        }
        catch(XPathExpressionException e) {
            throw ExceptionHelper.getApiException(e,"Problem checking for errors");
        }
        if (errors != null && errors.getLength() > 0) {

            Node error = errors.item(0);
            try {
                // An unmarshalling failure is only printed. errorTypeJAXBElement then stays null,
                // and the plain message text is used below instead.
                JAXBContext jaxbErrorDataContext = JAXBContext.newInstance(ErrorType.class);
                Unmarshaller jaxbUnmarshaller = jaxbErrorDataContext.createUnmarshaller();

                errorTypeJAXBElement = jaxbUnmarshaller.unmarshal(error, ErrorType.class);
                errorTypeFromResponse = errorTypeJAXBElement.getValue();
                // An absent ExtendedMessage is set to an empty string on the parsed object before
                // the object is handed to ExceptionHelper.
                if(errorTypeFromResponse.getExtendedMessage() == null)
                    errorTypeFromResponse.setExtendedMessage("");
            } catch (JAXBException e) {
                e.printStackTrace();
            }
            logger.warn("Error was found in XML: "+error);
            String message = null,extendedMessage = null;
            try {
                // XPath string evaluation returns an empty string rather than null when nothing
                // matches. The newline is therefore appended even without an extended message; the
                // text tests below use contains and are unaffected.
                message = xpath.evaluate("//Message",error);
                extendedMessage = xpath.evaluate("//ExtendedMessage", error);
            } catch(XPathExpressionException e) {
                throw ExceptionHelper.getApiException(e,"Problem getting message from error");
            }
            if (extendedMessage != null)
                message = message+"\n"+extendedMessage;

            // These text tests run before the structured path. A message holding one of these
            // phrases becomes NotFoundException or 429 even when ErrorType was parsed.
            if(message.contains("is not available") || message.contains("Can Not Find") || (message.contains("is not defined")))
                throw new NotFoundException(message);

            if(message.contains("Maximum number"))
                throw new ApiException(HttpStatus.TOO_MANY_REQUESTS,message);

            if (errorTypeJAXBElement == null) {
                throw ExceptionHelper.getApiException(message);
            }
            throw ExceptionHelper.getApiException(errorTypeFromResponse);
        }

    }

    /**
     * Allows two transport retries only for requests that ThriftCmsApi.isRequestRetryAllowed
     * accepts; all others get none and fail on the first transport error.
     */
    @Override
    public String sendCmsRequest(HttpServletRequest request, String xmlReq, boolean sync) throws Exception {
        int retries = 0;
        if(ThriftCmsApi.isRequestRetryAllowed(xmlReq)){
          retries = 2;
        }
        return sendCmsRequest(request, xmlReq, sync, retries);
    }

    /**
     * Sends one XML request to the distributor. The token replaces ${USER_ID} and the reply goes
     * through checkForError. When sync is set and the reply is a poll response, waitForAnswer
     * polls for the final reply within the action's timeout from getTimeoutForReqeust.
     */
    @Override
    public String sendCmsRequest(HttpServletRequest request, String xmlReq, boolean sync, int numberToRetry) throws Exception {
        try {
            logger.trace("sendCmsRequest called.");
            int waitForAnswerInSec = getTimeoutForReqeust(xmlReq);
            // The substitution is assigned back to xmlReq, so the retry paths in the catch below
            // reuse the request with the token already in place.
            xmlReq = xmlReq.replace("${USER_ID}", CommonClient.tryGetTokenFromRequest(request));
            logger.debug("sendCmsRequest requestXml: " + xmlReq);
            String xmlResponse = this.xmlDistributorClient.IDL_Invoke(xmlReq);
            logger.debug("sendCmsRequest resultXml: " + xmlResponse);
            checkForError(xmlResponse);
            if (sync && ThriftCmsApi.isPollResponse(xmlResponse)) {
                logger.debug("waiting for {} sec get get an answer (using polling)", waitForAnswerInSec);
                // Polls are sent with a fixed retry count of 2, independent of numberToRetry.
                xmlResponse = waitForAnswer(request, xmlResponse, waitForAnswerInSec, 2);
            }

            logger.debug("sendCmsRequest ended with response " + xmlResponse);
            return xmlResponse;
        } catch (TTransportException e) {
            // On a transport error with retries left, a request that is itself a poll response is
            // handled by polling with one fewer retry. A retry-allowed request is resent with one
            // fewer retry. If neither applies, the empty string is returned. With no retries left
            // the result is 502 BAD_GATEWAY, whose message says the outcome is unknown.
            logger.debug("catch number to retry: " + numberToRetry);
            boolean isPolling = ThriftCmsApi.isPollResponse(xmlReq);
            logger.debug("is polling: " + isPolling);
            Boolean isRetryAllowed = ThriftCmsApi.isRequestRetryAllowed(xmlReq);
            logger.debug("is system settings: " + isRetryAllowed);
            if (numberToRetry > 0) {
                String xmlResponse = "";
                if (isPolling) {
                    int waitForAnswerInSec = getTimeoutForReqeust(xmlReq);
                    logger.debug("waiting for {} sec get get an answer (using polling)", waitForAnswerInSec);
                    numberToRetry = numberToRetry - 1;
                    xmlResponse = waitForAnswer(request, xmlReq, waitForAnswerInSec, numberToRetry);
                } else if (isRetryAllowed) {
                    logger.debug("retrying {} without delay", request.isSecure());
                    numberToRetry = numberToRetry - 1;
                    xmlResponse = sendCmsRequest(request, xmlReq, sync, numberToRetry);
                }
                logger.debug("sendCmsRequest resultXml in catch: " + xmlResponse);
                return xmlResponse;
            }
            logger.error("Exception thrown in sendCmsRequest message: " + e.getMessage(), e);
            throw new ApiException(HttpStatus.BAD_GATEWAY,
                    "Communication error. The status of the operation could not be determined. Please verify before trying again.");
        } catch (Exception e) {
            // TTransportException is caught above, so this handler only logs and rethrows
            // everything else unchanged. That includes TimeoutException from polling and
            // ApiException from checkForError.
            logger.error("Exception thrown in sendCmsRequest message: " + e.getMessage(), e);
            throw e;
        }

    }

    /**
     * Finds the per-action timeout in seconds. For "<ACTION>x_action</ACTION>" it reads the
     * integer property timeout.x_action, defaulting to 60, and a request with no ACTION tag gets
     * 60 directly. A property explicitly set to 60 is logged as not found, since it cannot be told
     * apart from the default.
     */
    private int getTimeoutForReqeust(String reqXml) {
        int timeout = DEFAULT_CMS_REQ_TIMEOUT;
        Matcher match = actionPattern.matcher(reqXml);
        if(match.find()) {
            String requestName = "timeout." + match.group(1);
            logger.trace("search for timeout for request {}", requestName);
            timeout = EmbeddedJettyBase.getIntProperty(requestName,DEFAULT_CMS_REQ_TIMEOUT);
            if(timeout == DEFAULT_CMS_REQ_TIMEOUT)
                logger.trace("timeout for request {} was not found in configuration-api.properties file",requestName);
            else logger.debug("found specific timeout for request {} = {}",requestName,timeout);
        }
        else logger.debug("cound not find action in request, can't find dedicated timeout, general timeout {}sec is used",DEFAULT_CMS_REQ_TIMEOUT);
        return timeout;
    }

    /**
     * Returns at once when the reply is not a poll response. Otherwise it builds the poll request
     * from the reply and, up to timeOutInSec times, sleeps a second and sends the poll with sync
     * false, so a poll never starts nested polling. The first non-poll reply is returned. After
     * timeOutInSec polls (about 60 s with the default) a TimeoutException is thrown. numberToRetry
     * is passed on, so transport errors while polling can still be retried.
     */
    private String waitForAnswer(HttpServletRequest request, String xmlPollResponse, int timeOutInSec,
            int numberToRetry) throws Exception {
        if (!ThriftCmsApi.isPollResponse(xmlPollResponse)) {
            logger.debug("no need to wait, not a poll response, returning. response:{}", xmlPollResponse);
            return xmlPollResponse;
        }
        String pollReq = ThriftCmsApi.createPollingRequest(xmlPollResponse);
        for (int i = 0; i < timeOutInSec; i++) {
            logger.debug("polling for a response:{}/{}", i, timeOutInSec - 1);
            Thread.sleep(1000);
            xmlPollResponse = sendCmsRequest(request, pollReq, false, numberToRetry);
            if (!ThriftCmsApi.isPollResponse(xmlPollResponse))
                return xmlPollResponse;
        }
        throw new TimeoutException("timeout waiting for an answer (polling) for more than " + timeOutInSec + "sec");

    }

    /**
     * Polls with no transport retries.
     */
    private String waitForAnswer(HttpServletRequest request, String xmlPollResponse, int timeOutInSec)
            throws Exception {
        return waitForAnswer( request, xmlPollResponse, timeOutInSec , 0);

    }

    @Override
    public void close() throws Exception {
      this.deactivateThriftSession(true);
    }

    /**
     * Polling loop run on the executor thread in sendThreadedCmsRequest. It keeps resending the
     * same request until the reply is no longer a poll response, with no count limit of its own;
     * its only exits are a final reply, an exception or an interrupt. The one-second sleep also
     * follows the final reply, adding a second before it is returned.
     */
    private class CallableCmsRequest implements Callable<String> {

            private String xmlRequest;

            public CallableCmsRequest(String xmlRequest) {
                this.xmlRequest = xmlRequest;
            }

            @Override
            public String call() throws Exception {
                String xmlResponse = null;
                do {
                    xmlResponse = xmlDistributorClient.IDL_Invoke(xmlRequest);
                    // checkForError throws on an error reply. That ends the loop, and the error
                    // reaches the caller wrapped in the ExecutionException from future.get.
                    checkForError(xmlResponse);
                    Thread.sleep(1000);

                } while (ThriftCmsApi.isPollResponse(xmlResponse));
                return xmlResponse;
            }
        }

    /**
     * Sends like sendCmsRequest but without transport retries. A sync poll runs on a new
     * single-thread executor and is waited for at most timeout seconds through Future.get.
     */
    @Override
    public String sendThreadedCmsRequest(HttpServletRequest request, String xmlReq, boolean sync, int timeout) throws Exception {

        logger.trace("sendThreadedCmsRequest called.");
        xmlReq = xmlReq.replace("${USER_ID}", CommonClient.tryGetTokenFromRequest(request));
        logger.debug("sendCmsRequest xml: " + xmlReq);
        String xmlResponse = this.xmlDistributorClient.IDL_Invoke(xmlReq);
        logger.debug("sendCmsRequest resultXml: " + xmlResponse);
        checkForError(xmlResponse);
        logger.debug("sendCmsRequest resultXml: " + xmlResponse);

        boolean hasToWaitForAnswer = (sync && ThriftCmsApi.isPollResponse(xmlResponse));

        if (hasToWaitForAnswer) {
            String pollReq = ThriftCmsApi.createPollingRequest(xmlResponse);
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<String> future = executorService.submit(new CallableCmsRequest(pollReq));
            try {
                // A timeout is rethrown as TimeoutException with a fixed message. Other failures,
                // typically an ExecutionException whose message is the cause's toString, are
                // rethrown as a plain Exception with the "io.swagger.api.ApiException: " prefix
                // removed, so only the cause's own message text remains.
                return future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                throw new TimeoutException("timeout waiting for an answer (polling) for more than " + timeout + "sec");
            } catch (Exception e) {
                throw new Exception(e.getMessage().replace("io.swagger.api.ApiException: ",""));
            } finally {
                // stop the polling thread and release the executor
                executorService.shutdownNow();
            }
        }
        return xmlResponse;
    }

    /**
     * Uploads a folder identified by server, library and name. When the response has an rc set and
     * it is not 1, a failure message is added and false is returned without waiting. Otherwise,
     * including when rc is unset, a chunk-aware handler is registered for the scid and waited on.
     * Its data is appended to outMsgs, and the call succeeds only when the handler's error is 0,
     * even after a timeout warning.
     */
    @Override
    public boolean upload(HttpServletRequest request, String ctmName, String library, String folderName, List<String> outMsgs, Annotation annotation) throws ApiException {
        logger.debug("starting upload");
        String token = CommonClient.tryGetTokenFromRequest(request);

        FolderKey folderKey = new FolderKey();
        folderKey.ctmName = ctmName;
        folderKey.folderName = folderName;
        folderKey.folderDSN = library;

        int rc=-1;
        CallbackResponse cb;
        try{
            cb = this.foldersAndJobsDefinitionClient.IDL_UploadFolder(token,folderKey,true, getAnnotation(annotation));
        }catch (TException e){
            logger.warn("exception when uploading folder {} to em. exp:{}",folderName, e.getMessage());
            throw ExceptionHelper.getApiException(e, "");
        }

        logger.debug("upload ended");



        // rc starts at -1, so this failure branch always ends in a false return.
        if (cb.isSetRc() && cb.getRc() != 1) {
            logger.error("IDL_UploadFolder failed. rc: {}", cb.getRc());
            logger.warn("failed to upload folder {} to em", folderName);
            outMsgs.add("Error upload folder (inc jobs)" + Integer.toString(cb.getRc()) + " to Control-M");
        }
        else {
            logger.debug("upload folder was successful, waiting for an answer...");
            GuiCallbackHandlerChunkAware gcb = new GuiCallbackHandlerChunkAware();
            registerCallback(cb.scid,gcb);
            boolean isDone = gcb.waitForAsyncActionToFinish();
            if(!isDone) {
                logger.warn("error timeout when waiting for upload folder operation to end, folder {}em",folderKey);
                outMsgs.add("Failed to load fold " + folderName +", jobs in folder will not be executed");
            }
            logger.debug("waiting for an answer ended");
            rc = gcb.getError();
            outMsgs.add(gcb.getData());
        }
        return rc == 0;
    }

    /**
     * Creates a new folder in the database.
     *
     * @param request
     *            provides the security token
     * @param fd
     *            Folder data object
     * @param folderId
     *            Added folder's new ID
     * @return TRUE in case of success
     * @throws ApiException
     */
    @Override
    public boolean createFolderInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException {
        logger.debug("starting createFolderInEM");
        boolean rc = false;
        CreateFolderResponse resp;
        try {
            resp = this.foldersAndJobsDefinitionClient.IDL_CreateFolder(CommonClient.tryGetTokenFromRequest(request),
                    fd.toByteString().asReadOnlyByteBuffer(), getAnnotation(annotation));
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "");
        }

        // The new folder id is written into the caller's MutableInt only on rc 1; on failure it
        // keeps whatever the caller put there.
        if (resp.isSetRc() && resp.getRc() == 1) {
            logger.debug("folder {} was added, id: {}", fd.getName(), resp.getFolderId());
            folderId.setValue(resp.getFolderId());
            rc = true;
        } else {
            logger.warn("folder was NOT added, rc: {}", resp.getRc());
        }
        return rc;
    }

    /**
     * The three boolean flags are passed as true. Only rc 1 leads to waiting on the callback, and
     * the result is then the handler's isOk even when the wait timed out. Any other rc returns
     * false. Thrift exceptions propagate unconverted, since the method declares Exception.
     */
    @Override
    public boolean deleteFolderInEM(HttpServletRequest request, int folderID, Annotation annotation) throws Exception {
        logger.trace("deleteFolderInEM");
        CallbackResponse cbResp = this.foldersAndJobsDefinitionClient.IDL_DeleteFolder(CommonClient.tryGetTokenFromRequest(request),folderID,true,true,true, getAnnotation(annotation));
        if(cbResp.rc == 1)
        {
            logger.debug("folder with id {} was deleted", folderID);
            GuiCallbackHandlerChunkAware gcb = new GuiCallbackHandlerChunkAware();
            registerCallback(cbResp.scid,gcb);
            boolean isDone = gcb.waitForAsyncActionToFinish();
            if(!isDone)
            {
                logger.warn("error timeout when waiting for delete folder operation to end, folderID {}",folderID);
            }
            logger.debug("delete folder callback returned,  error:{}, data:{}", gcb.getError(),gcb.getData());
            return gcb.isOk();
        }
        else
        {
            logger.error("folder was NOT deleted, rc: {}", cbResp.rc);
            return false;
        }

    }

    /**
     * Replaces the data of folder folderID with the serialized FolderData. Only a set rc of 1
     * counts as success; any other or unset rc returns false without an exception.
     */
    @Override
    public boolean updateFolderInEM(HttpServletRequest request, Folder.FolderData fd, int folderID, Annotation annotation)
            throws ApiException {
        logger.debug("starting updateFolderInEM");
        TRCResponse resp;
        ByteBuffer bb = ByteBuffer.wrap(fd.toByteArray());
        try {
            resp = this.foldersAndJobsDefinitionClient.IDL_UpdateFolderData(CommonClient.tryGetTokenFromRequest(request), folderID, bb, getAnnotation(annotation));
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "failed to upload folder to server");
        }

        if (resp.isSetRc() && resp.getRc() == 1) {
            logger.debug("folder {} was updated", fd.getName());
            return true;
        } else {
            logger.error("folder was NOT added, rc: {}", resp.getRc());
            return false;
        }
    }

    /**
     * Reads every job of a folder: the selection filter has empty including and excluding term
     * lists, and the field list is empty. rc 1 gives the decoded job list, possibly empty; any
     * other rc gives null.
     */
    private List<Jobdata.JobData> getFolderJobsByFolderID(HttpServletRequest request, int folderID) throws Exception {
        logger.trace("Retrieving Jobs of folder with ID {}", folderID);

        SelectionDef jobsFilter = new SelectionDef();
        jobsFilter.setIncludingTerms(new ArrayList<>());
        jobsFilter.setExcludingTerms(new ArrayList<>());

        List<String> filedList = new ArrayList<String>();

        GetJobsResponse response = foldersAndJobsDefinitionClient.IDL_GetFolderJobsBySelection(CommonClient.tryGetTokenFromRequest(request),folderID,jobsFilter, filedList,false,false);

        if(response.rc == 1) {
            Jobdata.JobsList jobsList = Jobdata.JobsList.parseFrom(response.getJobs());
            if(jobsList.getJobList().isEmpty()){
                logger.debug("No jobs found in folder {}", folderID);
            }
            return jobsList.getJobList();
        }
        else {
            logger.error("failure retreiving jobs of folder from EM rc={}",response.rc);
            return null;
        }
    }

    /**
     * add the provided list of jobs to a gien folder
     *
     * @param request
     *            : provides the token
     * @param fd
     *            : folder which's jobs are going to be modified
     * @param folderId
     *            : folder id
     * @return true on success
     */

    @Override
    public boolean setJobsInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation)
            throws ApiException {
        // Sends the folder's jobs as new jobs in one IDL_UpdateFolderJobs call, with an empty
        // delete list and an empty modified list. For a folder of type FOLDER_TYPE_ACTIVE, the
        // smart job goes first, ahead of the folder's own jobs. For example, such a folder with
        // jobs A and B sends [smart, A, B]. Only a set rc of 1 returns true.
        logger.debug("starting setJobsInEM");
        final int FOLDER_TYPE_ACTIVE = 2;
        Jobdata.JobsList.Builder newJobs = Jobdata.JobsList.newBuilder();
        if (fd.getType() == FOLDER_TYPE_ACTIVE) {
            logger.debug("folder {} is of active_type, treat folder as smart folder", fd.getName());
            newJobs.addJob(fd.getSmartJob());
        } else {
            logger.debug("folder {} is of not of active_type", fd.getName());
        }
        for (Jobdata.JobData j : fd.getJobList()) {
            newJobs.addJob(j);
        }
        List<Integer> deleteJobs = new ArrayList<Integer>();
        // An empty serialized JobsList, so no job is sent as modified.
        ByteBuffer modifiedJobs = Jobdata.JobsList.newBuilder().build().toByteString().asReadOnlyByteBuffer();
        UpdateFolderJobsResponse rc;
        try {
            logger.debug("updating folder {} in server ", fd.getName());
            rc = this.foldersAndJobsDefinitionClient.IDL_UpdateFolderJobs(CommonClient.tryGetTokenFromRequest(request),
                    folderId.intValue(), deleteJobs,
                    newJobs.build().toByteString().asReadOnlyByteBuffer(),
                    modifiedJobs, false, getAnnotation(annotation));

        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "");
        }
        logger.debug("updating folder {} in server ended", fd.getName());
        boolean res = false;
        if (rc.isSetRc() && rc.getRc() == 1) {
            logger.debug("{} jobs were added to folder {}", newJobs.getJobList().size(), folderId.intValue());
            res = true;
        } else {
            logger.error("{} jobs were NOT added to folder {}, rc:"+rc, newJobs.getJobList().size(), folderId.intValue());
            res = false;
        }
        return res;
    }



    /**
     * Opens a server transaction, retrying while the server answers rc 26. Retries and interval
     * are read from the properties only when EmbeddedJetty has an instance, defaulting to 3 and
     * 3000 ms. By default that means at most four calls and about nine seconds of sleeping. If rc
     * is still 26, a RuntimeException is raised and converted by the outer catch; otherwise the
     * result is whether rc is 1.
     */
    @Override
    public boolean beginGSRTran(HttpServletRequest request) throws ApiException {
        logger.trace("staring beginGSRTran");
        try {
          final int retries;
          final int interval;
          if(EmbeddedJetty.getInstance() != null) {
            retries = EmbeddedJettyBase.getIntProperty(RETRIES_TRANS, 3);
            interval = EmbeddedJettyBase.getIntProperty(RETRIES_TRANS_INTERVAL, 3000);
          }else{
            retries = 3;
            interval = 3000;
          }
          logger.debug("using value, reties={}, interval={}", retries, interval);
          TRCResponse resp = foldersAndJobsDefinitionClient.IDL_BeginTransaction(CommonClient.tryGetTokenFromRequest(request));
          // rc 26: limit of open transactions reached
          if (resp.isSetRc() && resp.getRc() == 26) {
            logger.debug("begin tranction failed - retrying");
            int numberOfTries = 0;
            while (resp.getRc() == 26 && numberOfTries < retries)
            {
                Thread.sleep(interval);
                resp = foldersAndJobsDefinitionClient.IDL_BeginTransaction(CommonClient.tryGetTokenFromRequest(request));
                numberOfTries++;
            }
          }
          if (resp.getRc() == 26) {
            logger.error("IDL_BeginTransaction fail due to exceeding number of open transactions in GuiServer. Retried " +
                retries + " times (" + RETRIES_TRANS + "), every  " + interval + " milliseconds (" + RETRIES_TRANS_INTERVAL + ").");
              throw new RuntimeException("Action failed due to exceeding limit of concurrent actions. Please try again.");
          }
          logger.debug("begin transaction {}",resp.getRc() == 1 ? "SUCCEEDED" : "FAILED");
          return resp.getRc() == 1;
        }
        catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "error beginning transaction");
        }
    }

    /**
     * Closes the transaction opened by beginGSRTran; the result is true only for rc 1.
     */
    @Override
    public boolean endGSRTran(HttpServletRequest request) throws ApiException {
        logger.debug("starting endGSRTran");
        TRCResponse resp;
        try {
            resp = foldersAndJobsDefinitionClient.IDL_EndTransaction(CommonClient.tryGetTokenFromRequest(request));
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "error ending transaction");
        }
        logger.debug("end transaction {}. rc: {}",resp.getRc() == 1 ? "SUCCEEDED" : "FAILED", resp.getRc());
        return resp.getRc() == 1;
    }

    /**
     * Returns the credentials saved at login for the request token, or null when none are stored
     * for it, for example after a successful logout.
     */
    @Override
    public LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException {
        return credentialsMap.get(CommonClient.tryGetTokenFromRequest(request));
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public void clearArchiveInvokeManager() {
        throw new UnsupportedOperationException("clearArchiveInvokeManager not impelemted in Thrift");

    }

    /**
     * Returns the server names as the remote call gives them. The specific exception catches
     * precede the TException catch, and each adds its own context text.
     */
    @Override
    public List<String> getCtmsNameList(HttpServletRequest request) throws ApiException {
        logger.debug("starting getCtmsNameList");
        GetCTMNamesResponse result = null;
        try {
            result = this.ctmRepositoryClient.IDL_GetCTMNamesVector(CommonClient.tryGetTokenFromRequest(request));
        } catch (FAILURE e) {
            logger.warn("FAILURE getting ctm list", e);
            throw ExceptionHelper.getApiException(e,"failure getting Control-M/Server list");
        } catch (USER_NOT_FOUND | USER_NOT_AUTHORIZED e) {
            throw ExceptionHelper.getApiException(e,"");
        } catch (TException e) {
            logger.warn("TException getting ctm list", e);
            throw ExceptionHelper.getApiException(e,"error getting Control-M/Server list");
        }
        logger.info("GetCTMNamesVector result: " + result.ctmNames);
        return result.ctmNames;
    }

    /**
     *
     * @param request
     * @param name
     *  @return null in case site standard was not found on server
     * @throws ApiException
     */
    private DefinitionItemStruct getSiteStandardDetailsByName(HttpServletRequest request, String name) throws ApiException {
        logger.trace("Getting Site Standard ID for: {}", name);

        try {
            return this.definitionItemClient.IDL_DefinitionItemByName(CommonClient.tryGetTokenFromRequest(request),"SiteStandard", name);
        } catch (USER_NOT_FOUND |PARAMETER_NOT_FOUND e) {
            throw ExceptionHelper.getApiException(e, "");
        } catch (FAILURE e1) {
            // Every FAILURE, whatever its rc, leads to null; TRC_OBJECT_NOT_FOUND is only
            // distinguished in the log line.
            if (e1.getRc() == FailureExceptions.TRC_OBJECT_NOT_FOUND.getValue()) {
                logger.debug("site standard {} not found",name);
            } else {
                logger.debug("unknown error {} returning site standard {} not found, exception msg="+e1.getMessage()+". FAILURE exception msg="+e1.getMsg(), e1.getRc(),name);
            }
            return null;
        } catch (TException e2) {
            throw ExceptionHelper.getApiException(e2,"general error getting site getting site standard");
        }
    }

    /**
     * Returns 0 when the site standard is not found; otherwise it returns the id decoded from the
     * item's info.
     */
    @Override
    public int getSiteStandardID(HttpServletRequest request, String name) throws ApiException {

        DefinitionItemStruct resp = getSiteStandardDetailsByName(request, name);
        if(resp == null)
            return 0;
        Folder.DefinitionItemDetails di;
        try {
            di = Folder.DefinitionItemDetails.parseFrom(resp.getInfo());
        } catch (InvalidProtocolBufferException e) {
            throw ExceptionHelper.getApiException(e, "error translating data from server");
        }
        int id = di.getId();
        logger.debug("Site Standard ID returned: {}", id);

        return id;
    }

    /**
     * A missing site standard gives NotFoundException. Both info and data are decoded and wrapped
     * in a SiteStandard, and only the data rules of the first catalog are scanned for business
     * fields.
     */
    @Override
    public Map<String,Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest request, String siteStandardName) throws ApiException {
        logger.trace("Getting Business fields from site standard {} , if exit", siteStandardName);
        Map<String,Boolean> businessFields = new HashMap<>();

        DefinitionItemStruct resp = getSiteStandardDetailsByName(request, siteStandardName);
        if (resp == null) {
            throw new NotFoundException("Site standard " + siteStandardName + " was not found");
        }
        Folder.DefinitionItemDetails info;
        Validation.SiteStandardData data;
        try {
            info = Folder.DefinitionItemDetails.parseFrom(resp.getInfo());
            data = Validation.SiteStandardData.parseFrom(resp.getData());
        } catch (InvalidProtocolBufferException e) {
            throw ExceptionHelper.getApiException(e, "error translating data from server");
        }
        logger.debug("site standard data was decoded: {}", data);
        SiteStandard siteStandard = new SiteStandard(info, data);

        //we are working with the first catalog
        List<Validation.DataRuleData> dataList = siteStandard.getData().getCatalogFileData().getCatalog(0).getDataRuleList();

        return getBusinessFieldsFromSiteStandard(dataList, businessFields, siteStandardName);
    }

    /**
     * Collects rules named "BusinessField:<name>" into the given map, which is changed and
     * returned. The key is the part after the colon, and the value is true when the rule's require
     * count is non-zero. For rules "BusinessField:Owner" with count 1 and "Format:x", the map gets
     * only Owner=true. Names without a colon are skipped, and a later rule with the same field
     * name overwrites an earlier one.
     */
    protected Map<String,Boolean> getBusinessFieldsFromSiteStandard( final List<Validation.DataRuleData> dataList, Map<String,Boolean> businessFields, String siteStandardName){
        for(Iterator<Validation.DataRuleData> dataRuleIterator = dataList.iterator(); dataRuleIterator.hasNext();){
            Validation.DataRuleData dataRuleData = dataRuleIterator.next();
            List<Validation.ValidationRuleData> ruleList = dataRuleData.getRuleList();
            for(Iterator<Validation.ValidationRuleData> ruleIterator = ruleList.iterator(); ruleIterator.hasNext();){
                Validation.ValidationRuleData rule = ruleIterator.next();
                String name = rule.getName();
                int pos  = name.indexOf(':');
                if(pos < 0){
                    continue;
                }
                // With more than one colon, only the second piece becomes the key:
                // "BusinessField:a:b" gives "a".
                String ruleType[] = name.split(":");
                if("BusinessField".equals(ruleType[0])){
                    String ruleName = ruleType[1];
                    logger.trace("Business field {} found for site standard {} ", ruleName, siteStandardName);
                    businessFields.put(ruleName, rule.getRequireCount() != 0);
                }
            }

        }
        return businessFields;
    }

    /**
     * Reads by type and id and decodes info and data into a SiteStandard. Unlike the by-name
     * lookup, nothing maps to null; any Thrift error is converted.
     */
    @Override
    public SiteStandard getSiteStandardById(HttpServletRequest request, String type, int id) throws ApiException {
        logger.debug("start getSiteStandardById");

        final DefinitionItemStruct resp;
        try {
            resp = this.definitionItemClient.IDL_DefinitionItemRead(CommonClient.tryGetTokenFromRequest(request), type, id);
        }catch (TException e1) {
            throw ExceptionHelper.getApiException(e1, "");
        }
        logger.debug("site standard data was fetch from the server, decoding to data");
        Folder.DefinitionItemDetails info;
        Validation.SiteStandardData data;
        try {
            info = Folder.DefinitionItemDetails.parseFrom(resp.getInfo());
            data = Validation.SiteStandardData.parseFrom(resp.getData());
        } catch (InvalidProtocolBufferException e) {
            throw ExceptionHelper.getApiException(e, "error translating data from server");
        }
        logger.debug("site standard data was decoded: {}", data);
        SiteStandard siteStandard = new SiteStandard(info, data);
        return siteStandard;
    }



    // CTM start days are cached and refreshed at most once a minute
    private synchronized Map<String, Integer> getStartDayMap(HttpServletRequest request) throws ApiException {
        // The age test is strict: a call exactly 60000 ms after a refresh still uses the cache,
        // and one a millisecond later refreshes. The lock is per instance while the map and
        // timestamp are static, so separate instances may refresh at the same time. Servers are
        // only put, and a failed refresh leaves the old timestamp, so the next call tries again.
        logger.trace("getting CTMs definitions from GSR");
        try {
            long currTime = System.currentTimeMillis();
            if (currTime-startDayMapLastUpdate > 60*1000) {
                logger.debug("more than 60sec pass from the last update - updateing CTMs definitions from GSR");
                ListCTMDefsWithCTMParamsResponse resp = this.commAdminClient.IDL_ListCTMDefsWithCTMParams(CommonClient.tryGetTokenFromRequest(request));
                for (CommAdminStructWithCTMParams ctm : resp.getCommAdminVec()) {
                    logger.trace("new ctm {}, last day {}", ctm.dataCenter, ctm.getNStartDayOfTheWeek());
                    startDayMap.put(ctm.dataCenter, (int)ctm.getNStartDayOfTheWeek());
                }
                startDayMapLastUpdate = System.currentTimeMillis();
            }



        } catch (Exception e) {
            logger.error("error updating ctm-lastDayOfWeek cache. exc:{}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "");
        }
        return startDayMap;
    }

    /**
     * Queries the server on every call, with no caching; the lock is held on this instance.
     */
    private synchronized List<CommAdminStructWithCTMParams> ctmsList(HttpServletRequest request) throws ApiException {
        logger.trace("getting getCtmsList");
        try {
            ListCTMDefsWithCTMParamsResponse resp = this.commAdminClient.IDL_ListCTMDefsWithCTMParams(CommonClient.tryGetTokenFromRequest(request));
            return resp.getCommAdminVec();
        } catch (Exception e) {
            logger.error("error get CtmsList. exc:{}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "");
        }
    }

    /**
     * The name must match the cached key exactly, case included; a server missing from the cache
     * gives NotFoundException.
     */
    @Override
    public int getCtmsStartDay(HttpServletRequest request, String ctmName) throws ApiException {
        Integer ans =  getStartDayMap(request).get(ctmName);
        if(ans == null){
          String msg = "Failed getting controlm server start day as controlmServer "+ctmName+" was not found";
          logger.error(msg);
          throw new NotFoundException(msg);
        }
        return ans;
    }
    /**
     * Uses the fix-pack level the server reports.
     */
    @Override
    public String getCtmVersionInLongFormat(HttpServletRequest request, String ctmName) throws Exception{
        return buildCtmVersionInLongFormat(request, ctmName, null);
    }
    /**
     * Forces the fix-pack level to "00"; for example, version "912" becomes 9.0.12.000.
     */
    @Override
    public String getCtmBaseVersion(HttpServletRequest request, String ctmName) throws Exception{
        return buildCtmVersionInLongFormat(request, ctmName, "00");

    }

    private String buildCtmVersionInLongFormat(HttpServletRequest request, String ctmName, String fixPackLevelOverride) throws Exception{
        List<CommAdminStructWithCTMParams> ctmParams = getCtmParams(request, ctmName);

        logger.debug("ctmList length: {}", ctmParams.size());
        for (CommAdminStructWithCTMParams ctmParam: ctmParams) {
            logger.debug("ctm name: {} ctmName: {}", ctmParam.dataCenter, ctmName);

            if (ctmParam.dataCenter.equalsIgnoreCase(ctmName)) {

                String controlMVer = ctmParam.controlMVer;
                String fixPackLevel = fixPackLevelOverride;
                if (StringUtils.isBlank(fixPackLevel)) {
                  fixPackLevel = ctmParam.sCtmFPLevel;
                }

                List<String> ctmShortVersionParts = splitShortCtmVersion(controlMVer);
                String longVersion;
                switch (fixPackLevel.length()) {
                    case  3: longVersion = ctmShortVersionParts.get(0)+".0."+ctmShortVersionParts.get(1)+"."+fixPackLevel;
                             break;
                    case  2: longVersion = ctmShortVersionParts.get(0)+".0."+ctmShortVersionParts.get(1)+"."+fixPackLevel+"0";
                             break;
                    case  1: longVersion = ctmShortVersionParts.get(0)+".0."+ctmShortVersionParts.get(1)+"."+fixPackLevel+"00";
                             break;
                    default:
                             logger.error("Ctm fix-pack {} level length cannot be more than 3", fixPackLevel);
                             throw new IllegalArgumentException("Ctm fix-pack '" + fixPackLevel + "' level length cannot be more than 3");
                }
                return longVersion;
            }
        }
        logger.error("Ctm {} not found", ctmName);
        throw new NotFoundException("Ctm "+ctmName+" not found");
    }

    /**
     * Guards against a null list from the server with NotFoundException; the list is returned
     * unfiltered.
     */
    private List<CommAdminStructWithCTMParams> getCtmParams(HttpServletRequest request, String ctmName) throws ApiException {

        List<CommAdminStructWithCTMParams> ans =  ctmsList(request);
        if(ans == null) {
            String msg = "Failed getting controlm servers.";
            logger.error("Failed getting controlm servers.");
            throw new NotFoundException(msg);
        }
        return ans;
    }
    /**
     * Splits a three-character version into its first character and the rest, for example "912"
     * into "9" and "12". Null or any other length gives an empty list.
     */
    private List<String> splitShortCtmVersion(String ctmVersion){

        List<String> result = new ArrayList<>();
        if(ctmVersion != null && ctmVersion.length() == 3){
            result.add(ctmVersion.substring(0,1));
            result.add(ctmVersion.substring(1));
            return result;
        }
        return result;
    }


    /**
     * Returns the short version string as stored (for example "912"), or null when no server
     * matches case-insensitively. Unlike buildCtmVersionInLongFormat, it does not throw for a
     * missing server.
     */
    @Override
    public String getCtmVersion(HttpServletRequest request, String ctmName) throws ApiException {
        List<CommAdminStructWithCTMParams> ctmParams = getCtmParams(request, ctmName);
        logger.debug("ctmList length: {}", ctmParams.size());
        for (CommAdminStructWithCTMParams ctm : ctmParams) {
            logger.debug("ctm name: {} ctmName: {}", ctm.dataCenter, ctmName);
            if (ctm.dataCenter.equalsIgnoreCase(ctmName)) {
                return ctm.controlMVer;
            }
        }
        return null;
    }

    /**
     * Reads one parameter. A null request sends an empty token, which is how the tokenless
     * overload works. USER_NOT_FOUND is rethrown converted. Every other failure is printed and
     * gives null, so null covers both a missing and an unreadable parameter.
     */
    @Override
    public String getSystemConfigurationParamValue( String paramName, String type, HttpServletRequest request)throws ApiException {
        try {
            logger.debug("getting param value for {} type {}", paramName, type);
            String token = (request == null ? "" : CommonClient.tryGetTokenFromRequest(request));
            String val = this.systemConfigClient.IDL_GetSystemParameterValue(token, type, paramName);
            logger.debug("value for param {} is {}", paramName, val);
            return val;
        } catch (USER_NOT_FOUND e) {
            throw ExceptionHelper.getApiException(e,"");
        } catch (Exception e) {
            logger.warn("failed getting value for param {}, " +
							"valid on the 1st call, during system initialization or the requested parameter is HIDDEN", paramName);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Batch form of the parameter read with the same token rule. USER_NOT_FOUND is rethrown
     * converted; any other failure gives null instead of a response.
     */
    @Override
    public GetSystemParametersValuesResponse getSystemConfigurationParametersValues(List<String> paramNames, List<String> types, HttpServletRequest request)
            throws ApiException {
        try {
            logger.debug("getting params value for {} ", paramNames.size());
            String token = (request == null ? "" : CommonClient.tryGetTokenFromRequest(request));
            GetSystemParametersValuesResponse val = this.systemConfigClient.IDL_GetSystemParametersValues(token, types, paramNames);
            logger.debug("found params length {}", val.getWasFoundsSize());
            return val;
        } catch (USER_NOT_FOUND e) {
            throw ExceptionHelper.getApiException(e,"");
        } catch (Exception e) {
            logger.warn("error getting values for system params, valid on the 1st call, during system initialization");
            return null;
        }
    }

    /**
     * Tokenless form: passes a null request, so an empty token is sent.
     */
    @Override
    public String getSystemConfigurationParamValue(String name, String type) throws ApiException {

        logger.debug("getSystemConfigurationParamValue without token. name={}, type={}",name, type);
            return getSystemConfigurationParamValue(name, type, null);
    }

    /**
     * Active means ENABLED or TRIAL_ON; any other status, including TRIAL_END and DISABLED, counts
     * as not active.
     */
    @Override
    public boolean hasWCMActivated(HttpServletRequest request)  throws ApiException{
        logger.debug("starting hasWCMActivated");
        ADD_ON_STATUS_ENUM status = getAddOnStatus("WCM", CommonClient.tryGetTokenFromRequest(request));
        return status == ADD_ON_STATUS_ENUM.ENABLED || status == ADD_ON_STATUS_ENUM.TRIAL_ON;
    }

    /**
     * Same active rule, applied to the "INS" add-on code.
     */
    @Override
    public boolean isWorkflowInsightsActivated(final HttpServletRequest request) throws ApiException{
        logger.debug("starting isWorkflowInsightsActivated");
        ADD_ON_STATUS_ENUM status = getAddOnStatus("INS", CommonClient.tryGetTokenFromRequest(request));
        return status == ADD_ON_STATUS_ENUM.ENABLED || status == ADD_ON_STATUS_ENUM.TRIAL_ON;
    }


	/**
	 * uid is sent as the user token. Each of the three exception kinds is converted the same way,
	 * with empty context text.
	 */
	public ADD_ON_STATUS_ENUM getAddOnStatus(String addOnCodeName, String uid) throws ApiException {
		logger.debug("EMSystemConfiguration.Client IDL_AddOnInfo is invoked for " +
				"add on {} with user id {}",addOnCodeName , uid);
		AddOnInfoResponse resp = null;

		try {
			resp = this.systemConfigClient.IDL_AddOnInfo(uid, addOnCodeName);
		} catch (USER_NOT_FOUND e) {
				throw ExceptionHelper.getApiException(e,"");
		} catch (FAILURE e) {
			throw ExceptionHelper.getApiException(e,"");
		} catch (TException e) {
			throw ExceptionHelper.getApiException(e,"");
		}
		return resp.status;
	}

	
    /**
     * Reads the values of one table field on a server, passing Integer.MAX_VALUE as the last
     * argument. A response without rc 1 throws, and that exception, like any other, is converted
     * by the catch. The values list is returned as an array in the order received.
     */
    @Override
    public String[] getDBValues(HttpServletRequest request, String ctmName, String tableName, String fieldName)
            throws ApiException {
        try {
            logger.debug("getDBValues called.");
            logger.debug("send GetDBValuesForField request");
            GetDBValuesResponse resp = this.systemInfoClient.IDL_GetDBValuesForField(CommonClient.tryGetTokenFromRequest(request),
            		ctmName, tableName, fieldName, Integer.MAX_VALUE);
            logger.debug("GetDBValuesForField request was sent");
            if (!resp.isSetRc() || resp.getRc() != 1) {
                throw new Exception("Error getting values from database for CTM: " +
            ctmName + ", table: "+tableName+", field: "+fieldName+". Error: " + resp);
            }

            logger.debug("GetDBValuesForField result: " + resp);
            return resp.values.stream().toArray(String[]::new);

        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e,"");
        }
    }

    /**
     * Scans the communication status of all servers for a name equal ignoring case (both sides
     * lower-cased) and returns that server's active net name. The first match wins; no match or an
     * empty list gives null.
     */
    private String getActiveNetsDetailsForCtm(HttpServletRequest request, String ctm) throws Exception {
        logger.debug("getting active net");
        GetCommunicationStatusResponse commaStatArr  = this.ctmRepositoryClient.IDL_GetCommunicationStatus(CommonClient.tryGetTokenFromRequest(request));

        if(commaStatArr.getCtmsStatusSize() > 0) {
            for (CTMCommStatusStruct commDetails : commaStatArr.getCtmsStatus()) {
                if(ctm.toLowerCase().equals(commDetails.getName().toLowerCase())) {
                    logger.debug("active net found (belong to ctm: {}):{}", commDetails.getName(), commDetails.getActNetName());
                    return commDetails.getActNetName();
                }
                logger.trace("current active net in check (belong to ctm: {}):{}", commDetails.getName(), commDetails.getActNetName());
            }
        }
        else
            logger.warn("no active net was found");
        return null;
    }

    /**
     * Builds a job key as activeNet/ctmName/orderId, for example net1/srvA/0001x; jobAction later
     * takes the server name from the second segment. A server without an active net raises a plain
     * Exception.
     */
    @Override
    public String getJobKey(HttpServletRequest request, String ctmName, String orderId) throws Exception {
        String activeNet = getActiveNetsDetailsForCtm(request, ctmName);
        if(activeNet == null){
            logger.warn("activeNet is null for ctm:{}", ctmName);
            throw new Exception("Control-M Server " + ctmName + " not found");
        }
        String jobKey = "%s/%s/%s".formatted(activeNet, ctmName, orderId);
        logger.debug("job key is {}", jobKey);

        return jobKey;
    }

    @Override
    public String getGsrContextName() {
        throw new UnsupportedOperationException("getGsrContextName not implemented in Thrift");
    }

    /**
     * sync is true, so a poll response is followed until the final reply or the timeout.
     */
    @Override
    public String sendSyncCmsRequest(HttpServletRequest request, String xmlReq) throws Exception {
        return sendCmsRequest(request, xmlReq, true);

    }

    /**
     * sync is false, so the first reply is returned even if it is still a poll response.
     */
    public String sendAsyncCmsRequest(HttpServletRequest request, String xmlReq) throws Exception {
        return sendCmsRequest(request, xmlReq, false);
    }

    /**
     * Asks for the job's output list through jobAction and finds the run number among its <Index>
     * entries. With a counter of 0, the last listed index is taken. A non-zero counter matches
     * only that number with optional leading zeros: 3 matches <Index>003</Index> and returns 3. No
     * match raises a 500 naming the job; a failed list raises a 500 with the output text.
     */
    private long getExecutionNumberAccordingToOutputList(HttpServletRequest request, String jobKey, long rerunCounter, Annotation annotation) throws Exception{
        logger.debug("get getExecutionNumberAccordingToOutputList job {} rerun {}" , jobKey, rerunCounter);

        final GuiCallbackHandlerChunkAware sysoutList = jobAction(CommonClient.tryGetTokenFromRequest(request), jobKey, JobActions.ECS_SYSOUT_LIST,"", annotation);
        String outData = sysoutList.getData();
        logger.debug("MSG:" + outData);
        String rerunStr = null;
        if (sysoutList.isOk() && outData != null) {
            // any index matches when rerunCounter is 0
            final String index = rerunCounter == 0 ? "\\d+" : "0*"+rerunCounter;
            final Pattern patType =
                    Pattern.compile("<Index>("+index+")</Index>");
            logger.debug("searching for rerun index {}",patType.toString());
            final Matcher match = patType.matcher(outData);
            int i = 0;
            while (match.find()) {
                // groupCount is 1 here, so this takes the index digits. Each later match
                // overwrites the earlier one, leaving the last.
                rerunStr = match.group(match.groupCount());

                logger.debug("{} - found <index>  {}", ++i, rerunStr);
            }
            if(rerunStr == null){
                logger.info("job count {} for job {} not found", rerunCounter, jobKey);
                // replaceFirst strips the active net and its slash, and the remaining slash
                // becomes a colon: net1/srvA/0001x becomes srvA:0001x.
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "job "+jobKey.replaceFirst("^.+?/", "").replace("/", ":")+", rerun "+(rerunCounter == 0 ? "":Long.toString(rerunCounter)+" ")+"not found");
            }
            rerunCounter = Long.parseLong(rerunStr);
            logger.debug("taken value entry {} run number = {} (most of the time it is the same)", i - 1, rerunCounter);
            return Long.parseLong(rerunStr);
        }
        else {
            logger.info("error getting output list for job {}. {}", rerunCounter, outData);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, outData);
        }
    }

    /**
     * Runs a job action through IDL_JobActionEnhanced, with the server name taken from the second
     * "/" segment of jobKey. Only rc 1 leads to registering a chunk-aware handler for the scid and
     * waiting on it; the handler is returned even after a timeout. A FAILURE is logged and
     * swallowed, and then, as for any other rc, null is returned. Other Thrift exceptions
     * propagate.
     */
    private GuiCallbackHandlerChunkAware jobAction(
            String gsrToken, String jobKey, JobActions jobAction, String actionParam, Annotation annotation) throws Exception {

        logger.trace("requesting data {} for job={}", jobAction.toString(), jobKey);
        String ctmName = jobKey.split("/")[1];

        GuiCallbackHandlerChunkAware gcb = null;
        JobActionEnhancedResponse actionResult = null;
        try {
            logger.debug("calling thrift method IDL_JobActionEnhanced");
            actionResult = _session.getThriftClientFactory().getCTMRepositoryClient().IDL_JobActionEnhanced(gsrToken,ctmName,jobKey,jobAction,actionParam, getAnnotation(annotation));
        } catch (FAILURE e) {
            logger.warn("Error call job action {}, rc:{}",jobAction.toString(), e.getMessage());
        }

        logger.debug("IDL_JobActionEnhanced call ended, waiting for result");

        if (actionResult != null && actionResult.getRc() == 1 ) {
            gcb = new GuiCallbackHandlerChunkAware();
            this.registerCallback(actionResult.scid,gcb);
            boolean isDone = gcb.waitForAsyncActionToFinish();
            logger.debug("IDL_JobActionEnhanced finished wating for result from callback instance gsb, gcb.isOk()="+gcb.isOk());
            logger.trace("IDL_JobActionEnhanced {}  big_msg:"+gcb.getData(), jobAction.toString());
            if(!isDone) {
                logger.debug("Thrift callback return an error: {}, data: {}", gcb.getError(), gcb.getData());
            }
        } else {
            logger.warn("error calling IDL_JobActionEnhanced:{}, returned rc {}", jobAction.toString(), actionResult == null ? "actionResult==null" : actionResult.getRc());
        }


        return gcb;
    }

    /**
     * Does not throw an Exception. A missing active net or any exception adds one message to
     * outMsgs and returns null, so the caller reads the reason from outMsgs.
     */
    private GetPBJobResponse getJobDetailsFromGsr(HttpServletRequest request, String dataCenter, String orderId,  List<String> outMsgs) {

        final String msgPrefix = "Error getting job details for order id "+orderId+" server "+dataCenter;
        try {
            logger.debug("getting active net...");
            String activeNet = getActiveNetsDetailsForCtm(request, dataCenter);
            if(activeNet != null) {
                String jobKey = "%s/%s/%s".formatted(activeNet, dataCenter, orderId);
                logger.debug("getting job details using job key {}", jobKey);

                GetPBJobResponse jobDetailsResponse = this.ctmRepositoryClient.IDL_GetPBJobDetails(CommonClient.tryGetTokenFromRequest(request),dataCenter,jobKey);
                return jobDetailsResponse;
            }
            else{
                String msg = msgPrefix+".  active net's datacenter was not found.";
                logger.warn(msg);
                outMsgs.add(msg);
                return null;
            }

        } catch (TException e){
            logger.error(msgPrefix, e);
            outMsgs.add(msgPrefix+": " + e.toString());
            return null;
        } catch (Exception e) {
            logger.error(msgPrefix, e);
            outMsgs.add(msgPrefix+": " + e.getMessage());
            return null;
        }
    }

    /**
     * A null detail response becomes a 500 with text from translateError. Otherwise the job
     * protobuf is decoded and its state digits returned.
     */
    @Override
    public String getJobStateDigits(HttpServletRequest request, String dataCenter, String orderId) throws ApiException {
        ArrayList<String> outMsgs = new ArrayList<String>();
        GetPBJobResponse resp = this.getJobDetailsFromGsr(request, dataCenter, orderId, outMsgs);
        if(resp == null)
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, translateError(outMsgs, dataCenter, orderId));
        final Jobdata.JobData jodData;
        try {
            jodData = Jobdata.JobData.parseFrom(resp.getPbJob());
            String statusDigits = jodData.getStateDigits();
            return statusDigits;
        } catch (InvalidProtocolBufferException e) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "InvalidProtocolBufferException: message:"+e.getMessage());
        }
    }

    /**
     * If any collected message contains "rc:20", the text becomes "job <server>:<order> not
     * found"; otherwise all messages are listed. For example, a message holding "rc:20" with
     * server srvA and order 0001x gives "job srvA:0001x not found".
     */
    private String translateError(List<String> outMsgs, String dataCenter, String orderId){
        String msg = "error getting job details, job: "+dataCenter+":"+orderId+". msg:"+outMsgs.toString();
        if(outMsgs.toString().contains("rc:20"))
            msg  = "job "+dataCenter+":"+orderId+" not found" ;
        return msg;
    }



    /**
     * Orders jobs from a folder. A null job name orders "*", and uniqueFlow is set only in that
     * case. Duplicates are allowed, the order date is the literal "ODAT", and bForce sets forceIt.
     * The callback is registered only when rc is 1. The handler is passed to
     * analyseOrderFolderResults in every case, but it is waited on only for rc 1.
     */
    public boolean orderFolder(HttpServletRequest request, String ctm, String folder, String lib, String jobsInFolder, boolean bForce, List<String> outMsgs, Annotation annotation) throws Exception {
        logger.trace("orderFolder");

        FolderKey folderKey = new FolderKey();
        folderKey.ctmName = ctm;
        folderKey.folderName = folder;
        folderKey.folderDSN = lib;

        JobIdentifierParams jip = new JobIdentifierParams();
        jip.jobOrMemName = jobsInFolder != null ?jobsInFolder:"*";
        jip.jobOffset = "";

        OrderForceParams orderForceParams = new OrderForceParams();
        orderForceParams.forceIt = bForce;
        orderForceParams.allowDup = true;
        orderForceParams.groupId = "";
        orderForceParams.groupRba = "";
        orderForceParams.orderDate = "ODAT";
        orderForceParams.waitODate = false;
        orderForceParams.inDatabase = true;
        orderForceParams.uniqueFlow = jip.jobOrMemName.equals("*");
        orderForceParams.orderWithHold = false;
        orderForceParams.autoEditParams = new ArrayList<>();
        orderForceParams.additionalParams = new ArrayList<>();


        CallbackResponse response = this.foldersAndJobsDefinitionClient.IDL_OrderForce(CommonClient.tryGetTokenFromRequest(request), folderKey, jip, orderForceParams, getAnnotation(annotation));

        logger.info("rc from IDL_OrderForce: " + Integer.toString(response.rc));

        GuiCallbackHandlerChunkAware cb = new GuiCallbackHandlerChunkAware();
        if(response.rc==1){
            registerCallback(response.scid,cb);
        }
        boolean res = analyseOrderFolderResults(response.rc, ctm, folder, jobsInFolder, cb, outMsgs);
        return res;
    }

    /**
     * Returns param when it is non-null, otherwise theDefault; for example, (true, null) gives
     * true and (true, FALSE) gives false.
     */
    private boolean setFromParam(boolean theDefault, Boolean param) {
        if (param == null) {
            return theDefault;
        } else {
            return param;
        }
    }

    /**
     * Turns the order rc into messages and a result. The result can be true only for rc 1, where
     * it equals the handler's isOk. For rc 1, the exact "folder does not exist" reply for this
     * folder is rewritten as "Job <job> not found in folder <folder>" and counts as failure. rc 20
     * and 31 give not-found messages, 30 goes through errTrans, and any other rc gives a generic
     * message with the number.
     */
    private boolean analyseOrderFolderResults( int rc, String ctm,
        String folder, String job, GuiCallbackHandlerChunkAware cb, List<String> outMsgs) {
        boolean res = false;
        switch (rc) {
            case 1:
                boolean isDone = cb.waitForAsyncActionToFinish();
                logger.debug("IDL_OrderForce finished wating for result from callback instance gsb, gcb.isOk()="+cb.isOk());
                logger.trace("IDL_OrderForce   big_msg:"+cb.getData());
                if(!isDone) {
                    logger.debug("Thrift callback return an error: {}, data: {}", cb.getError(), cb.getData());
                }

                // The comparison is exact, including the double space, the code text and the
                // trailing newline, so any other wording falls through to the general branch and
                // its isOk result.
                if(("Request  rejected by Data Center\n" +
                    " CTM5703 FOLDER %s DOES NOT EXIST\n").formatted(folder).equals(cb.getData())) {
                    outMsgs.add("Job %s not found in folder %s".formatted(job,folder));
                }
                else
                {
                    outMsgs.add(cb.getData());
                    res = cb.isOk();
                }
                break;
            case 20:
                outMsgs.add("Folder %s not found".formatted(folder));
                break;
            case 30:
                outMsgs.add(errTrans.translate("Error upload folder (inc jobs)" + rc));
                break;
            case 31:
                outMsgs.add("Control-M/Server %s not found".formatted(ctm));
                break;
            default:
                outMsgs.add("Error ordering jobs from folder %s (%d)".formatted(folder,rc));
                break;
        }
        return res;
    }

    /**
     * Sends an XML request to one server and waits up to 10000 ms on a plain GuiCallbackHandler
     * registered under the "GuiCallback" interface name. The status is read whether or not the
     * wait finished: status 1 returns the big message, and anything else returns the short
     * message. Errors come back as text, not as exceptions.
     */
    @Override
    public String cmRequest(HttpServletRequest request, String ctm, String xmlRequest) throws Exception {

        logger.debug("Thrift CM request {} ", xmlRequest);

        // The token is substituted into the XML, and the same token is also passed as the call's
        // first argument.
        xmlRequest = xmlRequest.replace("${USER_ID}", CommonClient.tryGetTokenFromRequest(request));
        CTMRepoActionResponse resp = this.ctmRepositoryClient.IDL_SendXDsectRequest(CommonClient.tryGetTokenFromRequest(request),ctm,xmlRequest);

        GuiCallbackHandler myTcb = new GuiCallbackHandler();
        this.registerCallback(resp.scid, myTcb, "GuiCallback");
        logger.debug("waiting for an answer 10sec");
        myTcb.waitForDone(10000);
        String response;
        if (myTcb.get_status() != 1) {
            logger.warn("error {}", myTcb.get_msg());
            response =  myTcb.get_msg();
        } else {
            logger.debug("call to cm finished successfully");
            response = myTcb.get_bigMsg();
        }

        return response;
    }

    /**
     * Same insert as addAuthorizationEntity, but with null in place of the annotation attributes.
     */
    public void addRole(HttpServletRequest request, AuthInfo authoInfo) throws Exception {
        this.userManagerClient.IDL_InsertAuthEntity(CommonClient.tryGetTokenFromRequest(request),authoInfo,null);
    }

    @Override
    public void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey, Annotation annotation) throws Exception {
        logger.debug("starting deleteAuthorizationEntity");
        this.userManagerClient.IDL_DeleteAuthEntity(CommonClient.tryGetTokenFromRequest(request),authEntityKey, getAnnotation(annotation));
    }

	/**
	 * Existence means rc 1 from loading the definition; any other rc gives false, while Thrift
	 * exceptions propagate.
	 */
	@Override
	public boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey)
			throws Exception {
		logger.debug("starting isAuthorizationEntityExist");
        LoadAuthDefinitionResponse response = this.userManagerClient.IDL_LoadAuthDefinition(CommonClient.tryGetTokenFromRequest(request),authEntityKey);
        if(response.rc != 1){
            logger.debug("User/Role doesn't exist. name: {}", authEntityKey.name);
            return false;
        }
        logger.debug("User/Role exist. name: {}", authEntityKey.name);
        return true;
    }

    @Override
    public void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception {
        logger.debug("starting addingAuthorizationEntity");
        this.userManagerClient.IDL_InsertAuthEntity(CommonClient.tryGetTokenFromRequest(request),authInfo, getAnnotation(annotation));
    }

    @Override
    public void renameAuthorizationEntity(String newRoleName, HttpServletRequest request, AuthEntityKey key, Annotation annotation)
            throws Exception {
        logger.debug("starting renameAuthorizationEntity");
        this.userManagerClient.IDL_RenameAuthEntity(CommonClient.tryGetTokenFromRequest(request), key, newRoleName, getAnnotation(annotation));
    }

    /**
     * userName selects whose preferences are read. DB_CONNECTION_ERROR gets fixed text, and other
     * Thrift errors are converted.
     */
    @Override
    public GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userName) throws Exception {
      logger.debug("get user preferences");
      GetUserPrefResponse userPreference = null;
      try {
            userPreference = this._session.getThriftClientFactory().getUserDataClient().IDL_GetUserPref(CommonClient.tryGetTokenFromRequest(request), userName);
        } catch (DB_CONNECTION_ERROR e) {
            throw ExceptionHelper.getApiException("error connecting to db");
        }
          catch(TException e)
          {
              throw ExceptionHelper.getApiException(e, null);
          }
      logger.debug("get preference ended successfully");
      return userPreference;
  }

    /**
     * Builds one name/status entry per code, in input order, with one server call each. Status
     * strings are: ENABLED "1", TRIAL_END "2", TRIAL_ON "3", DISABLED "0", and any other status
     * also "1". For ["WCM"] with TRIAL_ON, the result holds one entry, WCM with "3". An empty
     * array gives an empty list.
     */
    @Override
    public AddOns getAddOnInfoList(HttpServletRequest request, String[] addOnInfoListNames) throws Exception, DB_CONNECTION_ERROR {
    logger.debug("get getAddOnInfoList" + addOnInfoListNames);
      AddOns resultAddOnInfoListData = new AddOns();
        List<NameStatus> resultAddOnInfoList = new ArrayList<>();
      for(int i = 0; i < addOnInfoListNames.length; i++) {
        ADD_ON_STATUS_ENUM status =this.getAddOnStatus(addOnInfoListNames[i], CommonClient.tryGetTokenFromRequest(request));

          NameStatus item = new NameStatus();
          item.setName(addOnInfoListNames[i]);
        String addOnStatus = "";
          if(status.getValue() == ADD_ON_STATUS_ENUM.ENABLED.getValue()){
            addOnStatus = "1";
          }
          else if(status.getValue() == ADD_ON_STATUS_ENUM.TRIAL_ON.getValue()){
            addOnStatus = "3";
          }
          else if(status.getValue() == ADD_ON_STATUS_ENUM.TRIAL_END.getValue()){
            addOnStatus = "2";
          }
          else if(status.getValue() == ADD_ON_STATUS_ENUM.DISABLED.getValue()){
            addOnStatus = "0";
          }  else {
            addOnStatus = "1";
          }
          item.setStatus(addOnStatus);
          resultAddOnInfoList.add(item);
      }
      resultAddOnInfoListData.setAddons(resultAddOnInfoList);
      logger.debug("getAddOnInfoList ended successfully");
      return resultAddOnInfoListData;
  }

    /**
     * Creates or updates the given attributes for userName. DB_CONNECTION_ERROR gets fixed text,
     * and other Thrift errors are converted.
     */
    @Override
    public void setUserPreferences(HttpServletRequest request, String userName, List<Attr> userPreferences) throws Exception {
      logger.debug("set user preferences");
      try {
          this._session.getThriftClientFactory().getUserDataClient().IDL_CreateOrUpdateUserPref(CommonClient.tryGetTokenFromRequest(request), userName, userPreferences);
      } catch (DB_CONNECTION_ERROR e) {
            throw ExceptionHelper.getApiException("error connecting to db");
      } catch (TException e) {
          throw ExceptionHelper.getApiException(e, null);
      }
      logger.debug("get preference ended successfully");
  }

    /**
     * Returns null for any rc other than 1 and the full response otherwise, so the definition
     * itself is kept, unlike in isAuthorizationEntityExist.
     */
    @Override
    public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
      logger.debug("starting getAuthorizationEntity (token param)");
        LoadAuthDefinitionResponse response = this.userManagerClient.IDL_LoadAuthDefinition(CommonClient.tryGetTokenFromRequest(request),authEntityKey);
        if(response.rc != 1){
            logger.debug("User/Role doesn't exist. name: {}", authEntityKey.name);
            return null;
        }
        logger.debug("User/Role exist. name: {} (token param)", authEntityKey.name);
        return response;
    }

	/**
	 * Loads through the extended call with its flag set to true. USER_NOT_AUTHORIZED becomes 401
	 * and is caught before the general handler; every other failure gives null.
	 */
	@Override
	public LoadAuthDefinitionResponse getAuthorizationEntitySimulation(HttpServletRequest request,
	    AuthEntityKey authEntityKey) throws Exception {
        logger.debug("starting getAuthorizationEntitySimulation (token param)");
          LoadAuthDefinitionResponse response;
          try {
                response = this.userManagerClient.IDL_LoadAuthDefinition_Ext(CommonClient.tryGetTokenFromRequest(request),authEntityKey, true);
                logger.debug("User/Role exist. name: {} (token param)", authEntityKey.name);
          } catch (USER_NOT_AUTHORIZED e) {
              throw new ApiException(HttpStatus.UNAUTHORIZED, "User is unauthorized to perform this request");
          } catch (Exception e) {
              response = null;
          }
        return response;
    }

    /**
     * Calls IDL_GetMappedAllLdapEMGroups first and discards its result, then returns
     * IDL_GetLdapEMGroups. A failure in either call gives null, except USER_NOT_AUTHORIZED, which
     * gives 401.
     */
    @Override
    public LdapGroupsInfo getOrganizationGroupInfo(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
      logger.debug("starting getOrganizationGroupInfo (token param)");
        LdapGroupsInfo response;
        try{
              this.userManagerClient.IDL_GetMappedAllLdapEMGroups(CommonClient.tryGetTokenFromRequest(request),authEntityKey);
              response = this.userManagerClient.IDL_GetLdapEMGroups(CommonClient.tryGetTokenFromRequest(request),authEntityKey);
            logger.debug("User exist. name: {} (token param)", authEntityKey.name);
        }  catch (USER_NOT_AUTHORIZED e) {
            throw new ApiException(HttpStatus.UNAUTHORIZED, "User is unauthorized to perform this request");
        } catch (Exception e) {
            response = null;
        }
        return response;
    }

    /**
     * Any failure, including an authorization error, gives null; there is no 401 mapping here.
     */
    @Override
    public String getMappedAllLOrganizationGroupEMRoles(HttpServletRequest request, AuthEntityKey authEntityKey){
      logger.debug("starting getMappedAllLOrganizationGroupEMRoles (token param)");
        String response;
        try{
            response = this.userManagerClient.IDL_GetMappedAllLdapEMGroups(CommonClient.tryGetTokenFromRequest(request),authEntityKey);
            logger.debug("User exist. name: {} (token param)", authEntityKey.name);
        }
        catch (Exception e) {
            response = null;
        }
        return response;
    }

    @Override
    public LoadUserBasicEntitiesResponse getAllUserAuthorizationEntities(HttpServletRequest request) throws Exception {
        logger.debug("starting getUserAuthorizationEntity (token param)");
        return this.userManagerClient.IDL_LoadUserBasicEntities(CommonClient.tryGetTokenFromRequest(request));
    }

    @Override
    public LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception {
        logger.debug("starting gettingAuthorizationEntities");
        return this.userManagerClient.IDL_LoadAuthEntityKeys(CommonClient.tryGetTokenFromRequest(request));
    }

    @Override
    public void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception {
        logger.debug("starting updateAuthorizationEntity");
        this.userManagerClient.IDL_UpdateAuthEntity(CommonClient.tryGetTokenFromRequest(request), authInfo, getAnnotation(annotation));
    }

    @Override
    public List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String ldapGroup) throws Exception {
        logger.debug("starting getLdapGroupAssosiatedWithRole");
        GetUserGroupsResponse response = this.userManagerClient.IDL_GetUserGroupsOfLdapGroup(CommonClient.tryGetTokenFromRequest(request),ldapGroup);
        return response.getUserGroups();
    }

    @Override
    public List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String role) throws Exception {
        logger.debug("starting getAllUsersAssociatedWithRole");
        GetGroupUsersResponse response = this.userManagerClient.IDL_GetGroupUsers(CommonClient.tryGetTokenFromRequest(request),role);
        return response.getUserNames();
    }

    @Override
    public void updateLdapRoleAssociation(HttpServletRequest request, String ldapGroup, List<String> roles) throws Exception {
        logger.debug("starting getLdapGroupAssosiatedWithRole");
        this.userManagerClient.IDL_UpdateLdapGroupReferences(CommonClient.tryGetTokenFromRequest(request),ldapGroup,roles);
    }

    /**
     * Changes a password using a challenge. A fresh challenge is fetched, appended to the hash of
     * the current password, and the result is hashed again and prefixed with the session id and a
     * colon. The new password is hashed once. With hash H, challenge c and session id s, the
     * current password is sent as s + ":" + H(H(current) + c). The remaining arguments are passed
     * as they stand.
     */
    @Override
    public RegisterResponse registerAndUpdatePassword(String userName, String currentPassword, String newPassword) throws Exception {

        logger.debug("starting registerAndUpdatePassword...");
        AquireChallengeResponse aquireChallengeResponse = this.userSessionClient.IDL_AquireChallenge();
        String tmpEncryptedCurrentPassword = this.thriftClient.getHash(currentPassword) + aquireChallengeResponse.challenge;
        String encryptedNewPassword =  this.thriftClient.getHash(newPassword);
        String encryptedCurrentPassword = aquireChallengeResponse.sessionId + ":" + this.thriftClient.getHash(tmpEncryptedCurrentPassword);
        RegisterResponse response = this.userSessionClient.IDL_RegisterAndUpdatePassword(userName,encryptedCurrentPassword, encryptedNewPassword,EMHelpers.getClientHostName(),  "", "CLI", EMHelpers.getClientVersion(), 600L);
        return response;
    }

    /**
     * Creates a new ArchiveThriftComm per call, bound to this client and the request token.
     */
    @Override
    public com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm getArchiveCommInstance(HttpServletRequest request) throws ApiException {
        logger.trace("Create new ArchiveThriftComm instance for request");
        return new ArchiveThriftComm(this, CommonClient.tryGetTokenFromRequest(request));
    }
    /**
     * Sends an archive XML request and waits for its callback. A missing user name is filled from
     * the credentials stored at login for uid, and stays null or empty when none are stored. The
     * wait is the archive_request_timeout_ms property in milliseconds, 300000 by default. On
     * timeout null is returned; otherwise the XML delivered to the callback is returned.
     */
    public String archiveInvoke(String uid, String userName, String xmlRequest) throws Exception {
        logger.trace("Starting ConfigThriftClient.archiveInvoke request");
        if(userName == null || userName.isEmpty()) {
            logger.debug("Find userName by request user id");
            LoginCredentials loginCredentials = credentialsMap.get(uid);
            if(loginCredentials != null ){
                userName = loginCredentials.getUsername();
                logger.debug("User name {} found for request user id {}", userName, uid);
            }
        }
        logger.debug("Get configuration-api property {} from properties file for timeout request or set default value={} if not exist",ARCHIVE_REQ_TIMEOUT_PARAM_NAME,DEFAULT_ARCHIVE_REQ_MS_TIMEOUT);
        int timeout = EmbeddedJettyBase.getIntProperty(ARCHIVE_REQ_TIMEOUT_PARAM_NAME, DEFAULT_ARCHIVE_REQ_MS_TIMEOUT);

        logger.debug("Call archiveClient.IDL_Invoke with user id : {}, user name : {}, XML request:\n{}", uid, userName, xmlRequest);
        ArchiveInvokeResponse archiveInvokeResponse = this.archiveClient.IDL_Invoke(uid, userName, xmlRequest);
        ArchiveCallbackImplThrift archiveCallback = new ArchiveCallbackImplThrift();

        registerCallback(archiveInvokeResponse.scid, archiveCallback);

        logger.debug("Wait to callback response, timeout={}", timeout);
        boolean isDone = archiveCallback.waitForCallback(timeout);
        if(!isDone){
            logger.warn("No response from archive server. Archive request with user id : {}, user name : {}, reached timeout: {} ms, for XML request:\n{}", uid, userName, timeout, xmlRequest);
            return null;
        }
        logger.debug("XML response received from archive server");
        return archiveCallback.getXmlResponse();
    }

    /**
     * Sends archive requests through the distributor path with sync polling.
     */
    public String archiveInvokeCMS(HttpServletRequest request, String xmlRequest) throws Exception {
        logger.trace("Call sendCmsRequest for archive request");
        return sendCmsRequest(request, xmlRequest, true);
    }

    /**
     * All three exception kinds are converted the same way, with empty context text.
     */
    public ArchiveStatus getArchiveStatus(String uid) throws ApiException  {
        logger.debug("ArchiveAPI.Client IDL_GetStatus is invoked with user id {}",uid);
        ArchiveStatus resp = null;
        try {
            resp = this.archiveClient.IDL_GetStatus(uid);
        } catch (USER_NOT_FOUND e) {
            throw ExceptionHelper.getApiException(e, "");
        } catch (FAILURE e) {
            throw ExceptionHelper.getApiException(e, "");
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "");
        }
        return resp;
      }

    /**
     * Reads a parameter with the request token. PARAMETER_NOT_FOUND becomes 404, and a 401
     * ApiException yields null with only a debug log. Every other failure is logged as an error
     * and also yields null, since value is still unset.
     */
    @Override
    public String getEmSystemParam(HttpServletRequest request, String type, String name) throws ApiException {
        String value = null;
        try{
            value = this.systemConfigClient.IDL_GetSystemParameterValue(CommonClient.tryGetTokenFromRequest(request), type, name);
            logger.trace("Found EM System Parameter of type '{}': '{}'='{}'", type, name, value);
        } catch(PARAMETER_NOT_FOUND notFoundEx) {
            String errorMsg = "EM System Parameter of type '" + type + "' is not found: '" + name + "'";
            logger.error(errorMsg);
            throw new ApiException(HttpStatus.NOT_FOUND, errorMsg);
        }  catch (Exception e) {
            String errorMsg = "Failed to get EM System Parameter '%s' of type '%s'. Error message: %s".formatted(name,type,e.getMessage());
            if(e instanceof ApiException && HttpStatus.UNAUTHORIZED.equals(((ApiException)e).getStatus())){
                logger.debug(errorMsg);
                return null;
            }
            else {
                logger.error(errorMsg);
            }
        }
        return value;
    }



    /**
     * Sends a keep-alive for the token. It returns true on success and also when the transport
     * error text contains "code: 503". Other transport errors, FAILURE and other Thrift exceptions
     * are logged and give false.
     */
    public boolean performKeepAlive(String emToken) {
        try {
            UserSession.Client usclient =  this._session.getThriftClientFactory().getUserSessionClient();
            usclient.IDL_ClientKeepAlive(emToken);
            return true;
        } catch(TTransportException e) {
            String errorMessage = e.getMessage();
            if(errorMessage != null && errorMessage.contains("code: 503")){
                logger.warn("Received 503 error during keep-alive");
                return true;
            }
            else {
                logger.error("Transport exception occurred while performing keep-alive: {}", e.getMessage());
            }
        } catch(FAILURE e) {
            logger.warn("Operation failed while performing keep-alive: {}", e.getMessage());
        } catch(TException configException) {
            logger.error("Unexpected Thrift exception occurred during keep-alive: {}", configException.getMessage());
        }
        return false;
    }

    /**
     * Taken from the CmsApi bean at call time; any failure becomes a 500 with the cause's message
     * appended.
     */
    private String getEmVersion(HttpServletRequest request) throws ApiException {
       try {
            return AppContext.getBean(CmsApi.class).getEmVersion(request);
       }
       catch(Exception e) {
          throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to get Control-M/Enterprise Manager version. "+e.getMessage());
       }
    }

 /**
  * Returns null when thriftClient was not injected, when the session name is null, or when the
  * lookup throws ApiException, which is logged; unlike getUserNameForSession it does not pass
  * ApiException on.
  */
 @Override
    public String getSessionUserNameFromEm(final HttpServletRequest request) {
        if( this.thriftClient == null){
            logger.debug("Error getting session user name. Client is null.");
            return null;
        }

        try {
            final String userName = this.thriftClient.getUserNameForSession(request);
            if(userName == null){
                logger.debug("Error getting session user name. token is invalid.");
                return null;
            }

            return userName;
        }
        catch (ApiException e) {
            logger.error(e.getMessage());
            return null;
        }
    }


  @Override
  public List<String> getTimeZones(HttpServletRequest request) throws Exception {
    logger.debug("starting getTimeZones");
    return systemConfigClient.IDL_GetTimezonesFile(CommonClient.tryGetTokenFromRequest(request));
  }

  @Override
  public AcquireChallengeResponse acquireLocalChallenge() throws Exception {
    logger.debug("starting acquireLocalChallenge");
    return xmlDistributorClient.IDL_AcquireLocalChallenge();
  }

    // IClient members

    @Override
    public String getSystemConfigurationParamValue(SystemParameter systemParameter, HttpServletRequest request) throws ApiException {
        // Tokenless parameters send an empty token, so request can be null for them.
        // PARAMETER_NOT_FOUND becomes NotFoundException. Unlike the string-named overloads, other
        // Thrift errors are thrown rather than turned into null.
        String type = systemParameter.type();
        String name = systemParameter.getPropName();
        String token = systemParameter.isTokenless() ? "" : CommonClient.tryGetTokenFromRequest(request);
        try {
            String value = this.systemConfigClient.IDL_GetSystemParameterValue(token, type, name);
            logger.trace("Found EM System Parameter of type '{}': '{}'='{}'", type, name, value);
            return value;
        } catch (PARAMETER_NOT_FOUND e) {
            throw new NotFoundException("EM System Parameter of type '" + type + "' is not found: '" + name + "'");
        } catch (TException e) {
            throw ExceptionHelper.getApiException(e, "Failed to get EM System Parameter '" + name + "' of type '" + type + "'");
        }
    }

    /**
     * Measures one round trip in whole milliseconds using a cheap challenge call: GSR uses the
     * user-session challenge and CMS the distributor's local challenge. nanoTime gives the elapsed
     * time, and toMillis truncates, so 2,700,000 ns reports 2. A failed call throws instead of
     * returning a time.
     */
    @Override
    public long emServerHeartBeat(EmServerType emServer) throws Exception {
        long start = System.nanoTime();
        switch (emServer) {
            case GSR -> this.userSessionClient.IDL_AquireChallenge();
            case CMS -> this.xmlDistributorClient.IDL_AcquireLocalChallenge();
            default -> throw new IllegalArgumentException("no heart beat for EM server " + emServer);
        }
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    /**
     * @return the user name of the request's session, or null when EM knows no such session
     */
    @Override
    public String getUserNameForSession(HttpServletRequest request) throws ApiException {
        return this.thriftClient.getUserNameForSession(request);
    }

    /**
     * Copies the cached values into a new list. The order follows the concurrent map's iteration,
     * not server order, and the list holds repeats when servers share a start day.
     */
    @Override
    public List<Integer> getAllCtmsStartDay(HttpServletRequest request) throws ApiException {
        return new ArrayList<>(getStartDayMap(request).values());
    }

    /**
     * Data centers on z/OS keep their names in upper case.
     */
    @Override
    public boolean getCtmsIsDataCenterUpperCase(HttpServletRequest request, String ctmName) throws ApiException {
        // Delegates to the CmsApi bean; any failure is converted with the server name in the text.
        try {
            return AppContext.getBean(CmsApi.class).isZOSCtm(request, ctmName);
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, "Failed to get the platform of CTM server " + ctmName);
        }
    }
}

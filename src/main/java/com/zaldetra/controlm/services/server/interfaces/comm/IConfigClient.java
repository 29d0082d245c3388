package com.zaldetra.controlm.services.server.interfaces.comm;

import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.callbackservice.IClientCallbackServiceRegister;
import com.zaldetra.ctmem.thrift.AcquireChallengeResponse;
import com.zaldetra.ctmem.thrift.Attr;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.DB_CONNECTION_ERROR;
import com.zaldetra.ctmem.thrift.GetSystemParametersValuesResponse;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.LdapGroupsInfo;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.LoadAuthEntityKeysResponse;
import com.zaldetra.ctmem.thrift.LoadUserBasicEntitiesResponse;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.zaldetra.ctmem.thrift.VerifyClientServerVersionResponse;
import com.zaldetra.ctmem.thriftclient.EMThriftSession;

import io.swagger.api.ApiException;
import io.swagger.model.AddOns;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * The full EM client of the configuration service: session, secrets, definition items, folders and
 * jobs, authorizations, system parameters, CMS requests and CTM server data.
 */
public interface IConfigClient extends IClient {

    // session

    EMThriftSession getSession();

    void setupThriftSession(String token, String clientHost);

    void deactivateThriftSession(boolean withoutLogout);

    void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister);

    void registerCallback(String ctx, IClientCallbackServiceRegister serviceRegister, String ifaceName);

    String getHash(String input) throws Exception;

    boolean isTokenValid(String emtoken);

    String getWebServerBaseUrl(HttpServletRequest request) throws ApiException;

    LoginResult ctmLogin(String emUser, String emPass, String clientHost) throws ApiException;

    LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException;

    RegisterResponse registerAndUpdatePassword(String userName, String currentPassword, String newPassword) throws Exception;

    String getSessionUserNameFromEm(HttpServletRequest request);

    AcquireChallengeResponse acquireLocalChallenge() throws Exception;

    void destroy() throws ApiException;

    // secrets

    void addSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation) throws Exception;

    void updateSecret(HttpServletRequest request, String secretName, String secretValue, Annotation annotation) throws ApiException;

    List<String> listSecrets(HttpServletRequest request) throws ApiException;

    String getSecret(HttpServletRequest request, String secretName) throws ApiException;

    void deleteSecret(HttpServletRequest request, String secretName, Annotation annotation) throws ApiException;

    // authorizations

    AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException;

    List<String> getInternalUseRoles(HttpServletRequest request) throws ApiException;

    List<String> getAllLdapGroups(HttpServletRequest request) throws Exception;

    void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey, Annotation annotation) throws Exception;

    boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;

    void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception;

    void renameAuthorizationEntity(String newRoleName, HttpServletRequest request, AuthEntityKey key, Annotation annotation) throws Exception;

    LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;

    LoadAuthDefinitionResponse getAuthorizationEntitySimulation(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;

    LdapGroupsInfo getOrganizationGroupInfo(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;

    String getMappedAllLOrganizationGroupEMRoles(HttpServletRequest request, AuthEntityKey authEntityKey);

    LoadUserBasicEntitiesResponse getAllUserAuthorizationEntities(HttpServletRequest request) throws Exception;

    LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception;

    void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception;

    List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String ldapGroup) throws Exception;

    List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String role) throws Exception;

    void updateLdapRoleAssociation(HttpServletRequest request, String ldapGroup, List<String> roles) throws Exception;

    // user preferences and add-ons

    GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userName) throws Exception;

    void setUserPreferences(HttpServletRequest request, String userName, List<Attr> userPreferences) throws Exception;

    AddOns getAddOnInfoList(HttpServletRequest request, String[] addOnInfoListNames) throws Exception, DB_CONNECTION_ERROR;

    boolean isWorkflowInsightsActivated(HttpServletRequest request) throws ApiException;

    // system configuration

    boolean isAnnotationRequired(String operationName, HttpServletRequest request) throws Exception;

    VerifyClientServerVersionResponse getEmVersions(HttpServletRequest request) throws ApiException;

    String getTopology(HttpServletRequest request) throws ApiException;

    String getSystemConfigurationParamValue(String paramName, String type, HttpServletRequest request) throws ApiException;

    String getSystemConfigurationParamValue(String name, String type) throws ApiException;

    GetSystemParametersValuesResponse getSystemConfigurationParametersValues(List<String> paramNames, List<String> types, HttpServletRequest request) throws ApiException;

    String getEmSystemParam(HttpServletRequest request, String type, String name) throws ApiException;

    List<String> getTimeZones(HttpServletRequest request) throws Exception;

    String getGsrContextName();

    // CMS requests

    String sendCmsRequest(HttpServletRequest request, String xmlReq, boolean sync) throws Exception;

    String sendCmsRequest(HttpServletRequest request, String xmlReq, boolean sync, int numberToRetry) throws Exception;

    String sendSyncCmsRequest(HttpServletRequest request, String xmlReq) throws Exception;

    String sendThreadedCmsRequest(HttpServletRequest request, String xmlReq, boolean sync, int timeout) throws Exception;

    // folders and jobs

    boolean upload(HttpServletRequest request, String ctmName, String library, String folderName, List<String> outMsgs, Annotation annotation) throws ApiException;

    boolean createFolderInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException;

    boolean deleteFolderInEM(HttpServletRequest request, int folderID, Annotation annotation) throws Exception;

    boolean updateFolderInEM(HttpServletRequest request, Folder.FolderData fd, int folderID, Annotation annotation) throws ApiException;

    boolean setJobsInEM(HttpServletRequest request, Folder.FolderData fd, MutableInt folderId, Annotation annotation) throws ApiException;

    boolean beginGSRTran(HttpServletRequest request) throws ApiException;

    boolean endGSRTran(HttpServletRequest request) throws ApiException;

    String getJobKey(HttpServletRequest request, String ctmName, String orderId) throws Exception;

    String getJobStateDigits(HttpServletRequest request, String dataCenter, String orderId) throws ApiException;

    // CTM servers

    SiteStandard getSiteStandardById(HttpServletRequest request, String type, int id) throws ApiException;

    String getCtmVersionInLongFormat(HttpServletRequest request, String ctmName) throws Exception;

    String getCtmBaseVersion(HttpServletRequest request, String ctmName) throws Exception;

    String getCtmVersion(HttpServletRequest request, String ctmName) throws ApiException;

    String[] getDBValues(HttpServletRequest request, String ctmName, String tableName, String fieldName) throws ApiException;

    // archive

    ArchiveComm getArchiveCommInstance(HttpServletRequest request) throws ApiException;

    void clearArchiveInvokeManager();
}

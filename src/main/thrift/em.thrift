// Interface between the configuration service and the Enterprise Manager (EM) server.
// Every service is reached over TMultiplexedProtocol(TBinaryProtocol(THttpClient)) under its own name.
// "token" is the session token that UserSession.IDL_Register returns. Return codes: rc 1 is success.
namespace java com.zaldetra.ctmem.thrift

// ---------- enums ----------

enum ADD_ON_STATUS_ENUM { DISABLED = 0, ENABLED = 1, TRIAL_END = 2, TRIAL_ON = 3 }

enum AuthLevelEnum { NO_ACCESS = 0, FULL_ACCESS = 1 }

enum PrivilegeTypeEnum { CMC_LOGIN_PRIV_TYPE = 0 }

enum JobActions { ECS_SYSOUT_LIST = 0 }

enum METRIC_TYPE { GAUGE = 0, COUNT = 1, DISTRIBUTION = 2 }

// encoding of CallbackMessage.payload
enum PROTOCOL_TYPE { PROTOCOL_BINARY = 0, PROTOCOL_JSON = 1 }

// ---------- exceptions ----------

exception FAILURE { 1: i32 rc, 2: string msg }
exception PARAMETER_NOT_FOUND { 1: string msg }
exception USER_NOT_FOUND { 1: string msg }
exception USER_NOT_AUTHORIZED { 1: string msg }
exception DB_CONNECTION_ERROR { 1: string msg }

// ---------- common ----------

// name/value pair (annotations, user preferences, parameters)
struct Attr { 1: string name, 2: string value }

struct TRCResponse { 1: i32 rc }

// answer of a request whose result comes later as a callback with sid == scid
struct CallbackResponse { 1: i32 rc, 2: string scid }

// ---------- session ----------

struct AquireChallengeResponse { 1: string sessionId, 2: string challenge }
struct AcquireChallengeResponse { 1: string sessionId, 2: string challenge }

struct RegisterResponse { 1: i32 rc, 2: string authMsg, 3: string sessionToken }

struct VerifyClientServerVersionResponse { 1: i32 rc, 2: string serverVersion }

// One oneway call of a callback service (GuiCallback, ArchiveCallback) serialized by the EM
// with TMultiplexedProtocol naming ("GuiCallback:IDL_GuiCallback"). sid is the scid of the request.
// isBad: the call could not be made; payload then holds the error text (UTF-8).
struct CallbackMessage { 1: string sid, 2: binary payload, 3: PROTOCOL_TYPE protocol, 4: bool isBad }

// ---------- authorizations ----------

// type: 1 user, 2 role
struct AuthEntityKey { 1: string name, 2: i32 type }
struct AuthHeader { 1: AuthEntityKey key, 2: string fullName }
struct AuthInfo { 1: AuthHeader header, 2: map<PrivilegeTypeEnum, AuthLevelEnum> privilegesAccess }

struct LoadAuthDefinitionResponse { 1: i32 rc, 2: AuthInfo authInfo }
struct LoadAuthEntityKeysResponse { 1: i32 rc, 2: list<AuthEntityKey> keys }
struct LoadUserBasicEntitiesResponse { 1: i32 rc, 2: list<AuthEntityKey> keys }
struct GetIternalUseRolesResponse { 1: list<string> roles }
struct LdapGroupsInfo { 1: list<string> ldapGroups }
struct GetLdapGroupsResponse { 1: list<string> ldapGroups }
struct GetUserGroupsResponse { 1: list<string> userGroups }
struct GetGroupUsersResponse { 1: list<string> userNames }

// ---------- definitions ----------

// info: Folder.DefinitionItemDetails (protobuf), data: the item's content
struct DefinitionItemStruct { 1: binary info, 2: binary data }

struct FolderKey { 1: string ctmName, 2: string folderName, 3: string folderDSN }
struct CreateFolderResponse { 1: i32 rc, 2: i32 folderId }
struct UpdateFolderJobsResponse { 1: i32 rc }
struct SelectionDef { 1: list<Attr> includingTerms, 2: list<Attr> excludingTerms }
// jobs: Jobdata.JobsList (protobuf)
struct GetJobsResponse { 1: i32 rc, 2: binary jobs }
struct JobIdentifierParams { 1: string jobOrMemName, 2: string jobOffset }
struct OrderForceParams {
  1: bool forceIt, 2: bool allowDup, 3: string groupId, 4: string groupRba, 5: string orderDate,
  6: bool waitODate, 7: bool inDatabase, 8: bool uniqueFlow, 9: bool orderWithHold,
  10: list<Attr> autoEditParams, 11: list<Attr> additionalParams
}

// ---------- CTM servers ----------

struct GetCTMNamesResponse { 1: list<string> ctmNames }
struct CTMCommStatusStruct { 1: string name, 2: string actNetName }
struct GetCommunicationStatusResponse { 1: list<CTMCommStatusStruct> ctmsStatus }
struct JobActionEnhancedResponse { 1: i32 rc, 2: string scid }
// pbJob: Jobdata.JobData (protobuf)
struct GetPBJobResponse { 1: i32 rc, 2: binary pbJob }
struct CTMRepoActionResponse { 1: i32 rc, 2: string scid }
struct CommAdminStructWithCTMParams {
  1: string dataCenter, 2: string controlMVer, 3: string sCtmFPLevel, 4: i16 nStartDayOfTheWeek
}
struct ListCTMDefsWithCTMParamsResponse { 1: list<CommAdminStructWithCTMParams> commAdminVec }

// ---------- system ----------

struct GetSystemParametersValuesResponse { 1: list<bool> wasFounds, 2: list<string> values }
struct AddOnInfoResponse { 1: ADD_ON_STATUS_ENUM status }
struct GetTopologyResponse { 1: i32 rc, 2: string xmlResponse }
struct GetDBValuesResponse { 1: i32 rc, 2: list<string> values }
struct GetUserPrefResponse { 1: list<Attr> userPreferences }

// ---------- archive ----------

struct ArchiveInvokeResponse { 1: i32 rc, 2: string scid }
struct ArchiveStatus { 1: i32 rc, 2: string statusMsg }

// ---------- services ----------

service UserSession {
  AquireChallengeResponse IDL_AquireChallenge() throws (1: FAILURE f),
  // password: sessionId + ":" + hash(hash(password) + challenge) of a challenge from IDL_AquireChallenge,
  // hash = lowercase hex SHA-256 of the UTF-8 text. timeout: session idle timeout in seconds (0: the EM's).
  // rc 1: logged in, sessionToken set; otherwise authMsg tells why not.
  RegisterResponse IDL_Register(1: string userName, 2: string password, 3: string clientHost,
      4: string hintEMServerLogicalName, 5: string clientType, 6: string clientVersion, 7: i64 timeout)
      throws (1: FAILURE f),
  // as IDL_Register, and makes newPassword (hash of the new password) the user's password
  RegisterResponse IDL_RegisterAndUpdatePassword(1: string userName, 2: string password, 3: string newPassword,
      4: string clientHost, 5: string hintEMServerLogicalName, 6: string clientType, 7: string clientVersion,
      8: i64 timeout) throws (1: FAILURE f),
  // ends the session; TApplicationException for an unknown token
  void IDL_Unregister(1: string token),
  // FAILURE for an unknown token
  void IDL_ClientKeepAlive(1: string token) throws (1: FAILURE f),
  // true while the session of the token is open
  bool IDL_IsTokenValid(1: string token),
  // takes (removes) the callback messages of the session whose sid is one of sids
  list<CallbackMessage> IDL_GetCallbackMessages(1: string token, 2: list<string> sids) throws (1: FAILURE f),
  VerifyClientServerVersionResponse IDL_VerifyClientServerVersion(1: string clientVersion,
      2: list<string> clientFeatures, 3: string clientType) throws (1: DB_CONNECTION_ERROR e)
}

service UsersManager {
  // USER_NOT_FOUND: no session for the token
  AuthInfo IDL_GetMyAuthorizationsFromMemory(1: string token) throws (1: USER_NOT_FOUND e),
  GetIternalUseRolesResponse IDL_GetIternalUseRoles(1: string token),
  LoadAuthDefinitionResponse IDL_LoadAuthDefinition(1: string token, 2: AuthEntityKey key),
  LoadAuthDefinitionResponse IDL_LoadAuthDefinition_Ext(1: string token, 2: AuthEntityKey key, 3: bool simulate)
      throws (1: USER_NOT_AUTHORIZED e),
  string IDL_GetMappedAllLdapEMGroups(1: string token, 2: AuthEntityKey key) throws (1: USER_NOT_AUTHORIZED e),
  LdapGroupsInfo IDL_GetLdapEMGroups(1: string token, 2: AuthEntityKey key) throws (1: USER_NOT_AUTHORIZED e),
  LoadUserBasicEntitiesResponse IDL_LoadUserBasicEntities(1: string token),
  LoadAuthEntityKeysResponse IDL_LoadAuthEntityKeys(1: string token),
  void IDL_InsertAuthEntity(1: string token, 2: AuthInfo authInfo, 3: list<Attr> annotation) throws (1: FAILURE f),
  void IDL_UpdateAuthEntity(1: string token, 2: AuthInfo authInfo, 3: list<Attr> annotation) throws (1: FAILURE f),
  void IDL_DeleteAuthEntity(1: string token, 2: AuthEntityKey key, 3: list<Attr> annotation) throws (1: FAILURE f),
  void IDL_RenameAuthEntity(1: string token, 2: AuthEntityKey key, 3: string newName, 4: list<Attr> annotation)
      throws (1: FAILURE f),
  GetLdapGroupsResponse IDL_GetAllLdapGroups(1: string token),
  GetUserGroupsResponse IDL_GetUserGroupsOfLdapGroup(1: string token, 2: string ldapGroup),
  GetGroupUsersResponse IDL_GetGroupUsers(1: string token, 2: string role),
  void IDL_UpdateLdapGroupReferences(1: string token, 2: string ldapGroup, 3: list<string> roles)
}

service DefinitionItem {
  void IDL_DefinitionItemCreate(1: string token, 2: string type, 3: binary info, 4: binary data,
      5: list<Attr> annotation) throws (1: FAILURE f),
  DefinitionItemStruct IDL_DefinitionItemByName(1: string token, 2: string type, 3: string name)
      throws (1: USER_NOT_FOUND u, 2: PARAMETER_NOT_FOUND p, 3: FAILURE f),
  // Folder.DefinitionItemDetails of every item of the type
  list<binary> IDL_DefinitionItemList(1: string token, 2: string type),
  DefinitionItemStruct IDL_DefinitionItemRead(1: string token, 2: string type, 3: i32 id)
      throws (1: PARAMETER_NOT_FOUND p),
  // info carries the item's id; updateData false keeps the current data
  void IDL_DefinitionItemUpdate(1: string token, 2: string type, 3: binary info, 4: binary data,
      5: bool updateData, 6: list<Attr> annotation) throws (1: PARAMETER_NOT_FOUND p, 2: FAILURE f),
  void IDL_DefinitionItemDelete(1: string token, 2: string type, 3: i32 id, 4: list<Attr> annotation)
      throws (1: PARAMETER_NOT_FOUND p)
}

service EMSystemConfiguration {
  bool IDL_isAnnotationRequired(1: string token, 2: string operationName),
  string IDL_GetSystemParameterValue(1: string token, 2: string type, 3: string name)
      throws (1: PARAMETER_NOT_FOUND p, 2: USER_NOT_FOUND u),
  GetSystemParametersValuesResponse IDL_GetSystemParametersValues(1: string token, 2: list<string> types,
      3: list<string> names) throws (1: USER_NOT_FOUND u),
  AddOnInfoResponse IDL_AddOnInfo(1: string token, 2: string addOnCodeName) throws (1: USER_NOT_FOUND u, 2: FAILURE f),
  list<string> IDL_GetTimezonesFile(1: string token)
}

service SystemInfo {
  // xmlResponse: the topology as a CMS XML answer
  GetTopologyResponse IDL_GetTopology(1: string token) throws (1: DB_CONNECTION_ERROR e),
  GetDBValuesResponse IDL_GetDBValuesForField(1: string token, 2: string ctmName, 3: string tableName,
      4: string fieldName, 5: i32 maxValues)
}

service XMLDistributor {
  // CMS request/answer as XML
  string IDL_Invoke(1: string xmlRequest),
  AcquireChallengeResponse IDL_AcquireLocalChallenge()
}

service FoldersAndJobsDefinition {
  // answer: GuiCallback with lastChunk true at the end
  CallbackResponse IDL_UploadFolder(1: string token, 2: FolderKey folderKey, 3: bool forceIt, 4: list<Attr> annotation),
  // folderData: Folder.FolderData (protobuf)
  CreateFolderResponse IDL_CreateFolder(1: string token, 2: binary folderData, 3: list<Attr> annotation),
  CallbackResponse IDL_DeleteFolder(1: string token, 2: i32 folderId, 3: bool deleteJobs, 4: bool deleteInCtm,
      5: bool forceIt, 6: list<Attr> annotation),
  TRCResponse IDL_UpdateFolderData(1: string token, 2: i32 folderId, 3: binary folderData, 4: list<Attr> annotation),
  GetJobsResponse IDL_GetFolderJobsBySelection(1: string token, 2: i32 folderId, 3: SelectionDef selection,
      4: list<string> fields, 5: bool withSubFolders, 6: bool withSmartJob),
  // newJobs, modifiedJobs: Jobdata.JobsList (protobuf)
  UpdateFolderJobsResponse IDL_UpdateFolderJobs(1: string token, 2: i32 folderId, 3: list<i32> deletedJobIds,
      4: binary newJobs, 5: binary modifiedJobs, 6: bool forceIt, 7: list<Attr> annotation),
  // rc 26: limit of open transactions reached
  TRCResponse IDL_BeginTransaction(1: string token),
  TRCResponse IDL_EndTransaction(1: string token),
  // rc 20 folder not found, 31 CTM server not found
  CallbackResponse IDL_OrderForce(1: string token, 2: FolderKey folderKey, 3: JobIdentifierParams job,
      4: OrderForceParams params, 5: list<Attr> annotation)
}

service CTMRepository {
  GetCTMNamesResponse IDL_GetCTMNamesVector(1: string token)
      throws (1: FAILURE f, 2: USER_NOT_FOUND u, 3: USER_NOT_AUTHORIZED a),
  GetCommunicationStatusResponse IDL_GetCommunicationStatus(1: string token),
  // jobKey: activeNet/ctmName/orderId
  JobActionEnhancedResponse IDL_JobActionEnhanced(1: string token, 2: string ctmName, 3: string jobKey,
      4: JobActions action, 5: string actionParam, 6: list<Attr> annotation) throws (1: FAILURE f),
  // FAILURE rc 20: job not found
  GetPBJobResponse IDL_GetPBJobDetails(1: string token, 2: string ctmName, 3: string jobKey) throws (1: FAILURE f),
  // answer: one GuiCallback
  CTMRepoActionResponse IDL_SendXDsectRequest(1: string token, 2: string ctmName, 3: string xmlRequest)
}

service CommAdmin {
  ListCTMDefsWithCTMParamsResponse IDL_ListCTMDefsWithCTMParams(1: string token)
}

service UserData {
  GetUserPrefResponse IDL_GetUserPref(1: string token, 2: string userName) throws (1: DB_CONNECTION_ERROR e),
  void IDL_CreateOrUpdateUserPref(1: string token, 2: string userName, 3: list<Attr> userPreferences)
      throws (1: DB_CONNECTION_ERROR e)
}

service ArchiveAPI {
  // uid: session token; answer: ArchiveCallback
  ArchiveInvokeResponse IDL_Invoke(1: string uid, 2: string userName, 3: string xmlRequest),
  ArchiveStatus IDL_GetStatus(1: string uid) throws (1: USER_NOT_FOUND u, 2: FAILURE f)
}

service ViewpointRepository {}

service Workload {}

// ---------- callbacks (client side; delivered as CallbackMessage, hence oneway) ----------

service GuiCallback {
  // status 1: success. A long answer comes in several calls, the last one with lastChunk true.
  oneway void IDL_GuiCallback(1: string sid, 2: i32 status, 3: string msg, 4: string bigMsg, 5: bool lastChunk)
}

service ArchiveCallback {
  oneway void IDL_ArchiveCallback(1: string sid, 2: string xmlResponse)
}

// Stand-in for the EM server (see EmStandIn): logins and sessions (UserSession), authorization entities, their
// roles and LDAP group mappings (UsersManager) and user preferences (UserData). Seeded from users.json and auth.json.
package standin.em;

import com.fasterxml.jackson.databind.JsonNode;
import com.zaldetra.controlm.services.server.helpers.VersionHelper;
import com.zaldetra.ctmem.thrift.*;
import com.zaldetra.ctmem.thriftclient.EMHelpers;

import java.util.*;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;

import static standin.em.EmStandIn.*;

class Sessions implements UserSession.Iface, UsersManager.Iface, UserData.Iface {

    static final int USER = 1, ROLE = 2;
    /** why a login is refused, by rc from 2 on */
    static final String[] REFUSED = {"incorrect user name or password", "the user is locked", "the password has expired",
            "no permission to use the automation API", "the user has all the sessions allowed"};

    /** Login data of a user; passwordHash is getHash(password). */
    static class User {
        String passwordHash;
        boolean locked, passwordExpired;
        int maxSessions;
    }

    private final EmStandIn em;
    private final Map<String, User> users = new HashMap<>();
    /** authorization entities by type and name ("1:emuser", "2:EMAdmins") */
    private final Map<String, AuthInfo> entities = new LinkedHashMap<>();
    private final Map<String, List<String>> rolesOfUser = new HashMap<>();
    private final List<String> internalRoles = new ArrayList<>();
    private final Map<String, List<String>> ldapGroups = new TreeMap<>();
    private final Map<String, Map<String, String>> preferences = new HashMap<>();

    Sessions(EmStandIn em, JsonNode userList, JsonNode auth) {
        this.em = em;
        for (JsonNode u : userList) {
            User user = new User();
            user.passwordHash = EMHelpers.getHash(u.path("password").asText());
            user.locked = u.path("locked").asBoolean();
            user.passwordExpired = u.path("passwordExpired").asBoolean();
            user.maxSessions = u.path("maxSessions").asInt(0);
            users.put(u.path("name").asText(), user);
        }
        for (JsonNode r : auth.path("roles")) {
            put(entity(r, ROLE));
            if (r.path("internal").asBoolean()) {
                internalRoles.add(r.path("name").asText());
            }
        }
        for (JsonNode u : auth.path("users")) {
            put(entity(u, USER));
            rolesOfUser.put(u.path("name").asText(), strings(u.path("roles")));
        }
        auth.path("ldapGroups").properties().forEach(g -> ldapGroups.put(g.getKey(), strings(g.getValue())));
    }

    private static List<String> strings(JsonNode array) {
        List<String> result = new ArrayList<>();
        array.forEach(n -> result.add(n.asText()));
        return result;
    }

    private static AuthInfo entity(JsonNode n, int type) {
        Map<PrivilegeTypeEnum, AuthLevelEnum> privileges = new HashMap<>();
        n.path("privileges").properties().forEach(p ->
                privileges.put(PrivilegeTypeEnum.valueOf(p.getKey()), AuthLevelEnum.valueOf(p.getValue().asText())));
        return new AuthInfo(new AuthHeader(new AuthEntityKey(n.path("name").asText(), type), n.path("fullName").asText("")), privileges);
    }

    private static String id(AuthEntityKey key) {
        return key.getType() + ":" + key.getName();
    }

    private void put(AuthInfo info) {
        entities.put(id(info.getHeader().getKey()), info.deepCopy());
    }

    boolean isUser(String name) {
        return users.containsKey(name) || entities.containsKey(USER + ":" + name);
    }

    // ---- UserSession ----

    @Override
    public AquireChallengeResponse IDL_AquireChallenge() {
        String[] challenge = em.newChallenge();
        return new AquireChallengeResponse(challenge[0], challenge[1]);
    }

    @Override
    public RegisterResponse IDL_Register(String userName, String password, String clientHost, String hintEMServerLogicalName,
            String clientType, String clientVersion, long timeout) {
        return register(userName, password, null, hintEMServerLogicalName, clientType, clientVersion, timeout);
    }

    @Override
    public RegisterResponse IDL_RegisterAndUpdatePassword(String userName, String password, String newPassword, String clientHost,
            String hintEMServerLogicalName, String clientType, String clientVersion, long timeout) {
        return register(userName, password, newPassword, hintEMServerLogicalName, clientType, clientVersion, timeout);
    }

    /**
     * Checks "sessionId:getHash(getHash(password) + challenge)" and opens a session; rc 2-6: see REFUSED (5: the
     * automation API needs Configuration Manager access; clients older than 9.0.20.000 check that themselves).
     */
    private RegisterResponse register(String userName, String answer, String newPasswordHash, String hint, String clientType,
            String clientVersion, long timeout) {
        User user = users.get(userName);
        int colon = answer == null ? -1 : answer.indexOf(':');
        String challenge = colon < 0 ? null : em.challenges.remove(answer.substring(0, colon));
        em.dropTimedOutSessions();
        long open = em.sessions.values().stream().filter(s -> s.user.equals(userName)).count();
        int rc = user == null || challenge == null || !EMHelpers.getHash(user.passwordHash + challenge).equals(answer.substring(colon + 1)) ? 2
                : user.locked ? 3
                : user.passwordExpired && newPasswordHash == null ? 4
                : "automation-api".equals(clientType) && VersionHelper.compareProductVersion(clientVersion, "9.0.20.000") >= 0
                        && !configurationManager(userName) ? 5
                : user.maxSessions > 0 && open >= user.maxSessions ? 6 : RC_OK;
        if (rc != RC_OK) {
            return new RegisterResponse(rc, userName + ": " + REFUSED[rc - 2], "");
        }
        if (newPasswordHash != null) {
            user.passwordHash = newPasswordHash;
            user.passwordExpired = false;
        }
        long maxSeconds = Long.parseLong(em.params.getOrDefault("gsr.max_user_timeout_sec", "10800"));
        Session session = new Session(userName, (timeout <= 0 ? maxSeconds : Math.min(timeout, maxSeconds)) * 1000);
        session.hint = hint == null ? "" : hint;
        em.sessions.put(session.token, session);
        return new RegisterResponse(RC_OK, "", session.token);
    }

    @Override
    public void IDL_Unregister(String token) throws TException {
        em.sessions.remove(em.need(token).token);
    }

    @Override
    public void IDL_ClientKeepAlive(String token) throws FAILURE {
        em.session(token, m -> new FAILURE(RC_NOT_FOUND, m));
    }

    @Override
    public boolean IDL_IsTokenValid(String token) {
        return em.session(token) != null;
    }

    @Override
    public List<CallbackMessage> IDL_GetCallbackMessages(String token, List<String> sids) throws FAILURE {
        Session s = em.session(token, m -> new FAILURE(RC_NOT_FOUND, m));
        List<CallbackMessage> messages = new ArrayList<>();
        sids.forEach(sid -> messages.addAll(Objects.requireNonNullElse(s.callbacks.remove(sid), List.of())));
        return messages;
    }

    /** rc 1 when the client has the EM's major version and is not newer than the EM, else rc 2. */
    @Override
    public VerifyClientServerVersionResponse IDL_VerifyClientServerVersion(String clientVersion, List<String> clientFeatures, String clientType) {
        String server = em.param("em", "version");
        String[] c = clientVersion.split("\\."), s = server.split("\\.");
        boolean ok = c.length > 1 && c[0].equals(s[0]) && c[1].equals(s[1]) && VersionHelper.compareProductVersion(clientVersion, server) <= 0;
        return new VerifyClientServerVersionResponse(ok ? RC_OK : 2, server);
    }

    // ---- UsersManager ----

    /** The privileges of a user: its own, raised by those of its roles. */
    private Map<PrivilegeTypeEnum, AuthLevelEnum> privileges(String userName) {
        Map<PrivilegeTypeEnum, AuthLevelEnum> result = new HashMap<>();
        List<String> ids = new ArrayList<>(List.of(USER + ":" + userName));
        rolesOfUser.getOrDefault(userName, List.of()).forEach(role -> ids.add(ROLE + ":" + role));
        ids.stream().map(entities::get).filter(Objects::nonNull).forEach(info -> info.getPrivilegesAccess()
                .forEach((p, level) -> result.merge(p, level, (a, b) -> a.getValue() >= b.getValue() ? a : b)));
        return result;
    }

    private boolean configurationManager(String userName) {
        return privileges(userName).get(PrivilegeTypeEnum.CMC_LOGIN_PRIV_TYPE) == AuthLevelEnum.FULL_ACCESS;
    }

    /** Only users with full access to the Configuration Manager may read the authorizations of others; no session has none. */
    private void admin(String token) throws TException {
        Session s = em.session(token, USER_NOT_AUTHORIZED::new);
        if (!configurationManager(s.user)) {
            throw new USER_NOT_AUTHORIZED("user " + s.user + " may not read authorizations");
        }
    }

    @Override
    public AuthInfo IDL_GetMyAuthorizationsFromMemory(String token) throws USER_NOT_FOUND {
        Session s = em.session(token, USER_NOT_FOUND::new);
        AuthInfo own = entities.get(USER + ":" + s.user);
        return new AuthInfo(new AuthHeader(new AuthEntityKey(s.user, USER), own == null ? "" : own.getHeader().getFullName()), privileges(s.user));
    }

    @Override
    public GetIternalUseRolesResponse IDL_GetIternalUseRoles(String token) throws TException {
        em.need(token);
        return new GetIternalUseRolesResponse(new ArrayList<>(internalRoles));
    }

    @Override
    public LoadAuthDefinitionResponse IDL_LoadAuthDefinition(String token, AuthEntityKey key) throws TException {
        em.need(token);
        AuthInfo info = entities.get(id(key));
        return info == null ? new LoadAuthDefinitionResponse().setRc(RC_NOT_FOUND) : new LoadAuthDefinitionResponse(RC_OK, info.deepCopy());
    }

    /** simulate: a user as it is authorized, with the privileges of its roles */
    @Override
    public LoadAuthDefinitionResponse IDL_LoadAuthDefinition_Ext(String token, AuthEntityKey key, boolean simulate) throws TException {
        admin(token);
        LoadAuthDefinitionResponse response = IDL_LoadAuthDefinition(token, key);
        if (simulate && response.getRc() == RC_OK && key.getType() == USER) {
            response.getAuthInfo().setPrivilegesAccess(privileges(key.getName()));
        }
        return response;
    }

    /** The LDAP groups mapped to a role, or to any role of a user. */
    private List<String> ldapGroupsOf(AuthEntityKey key) throws TException {
        if (!entities.containsKey(id(key))) {
            throw new TApplicationException(TApplicationException.UNKNOWN, "no authorization entity " + id(key));
        }
        List<String> roles = key.getType() == ROLE ? List.of(key.getName()) : rolesOfUser.getOrDefault(key.getName(), List.of());
        return ldapGroups.keySet().stream().filter(g -> ldapGroups.get(g).stream().anyMatch(roles::contains)).toList();
    }

    @Override
    public String IDL_GetMappedAllLdapEMGroups(String token, AuthEntityKey key) throws TException {
        admin(token);
        return String.join(";", ldapGroupsOf(key));
    }

    @Override
    public LdapGroupsInfo IDL_GetLdapEMGroups(String token, AuthEntityKey key) throws TException {
        admin(token);
        return new LdapGroupsInfo(ldapGroupsOf(key));
    }

    @Override
    public LoadUserBasicEntitiesResponse IDL_LoadUserBasicEntities(String token) throws TException {
        em.need(token);
        return new LoadUserBasicEntitiesResponse(RC_OK, keys(USER));
    }

    @Override
    public LoadAuthEntityKeysResponse IDL_LoadAuthEntityKeys(String token) throws TException {
        em.need(token);
        return new LoadAuthEntityKeysResponse(RC_OK, keys(0));
    }

    private List<AuthEntityKey> keys(int type) {
        return entities.values().stream().map(e -> e.getHeader().getKey().deepCopy()).filter(k -> type == 0 || k.getType() == type).toList();
    }

    /** FAILURE rc 20 unless the entity exists, rc 21 unless the other one does not. */
    private AuthInfo check(String token, AuthEntityKey existing, AuthEntityKey absent) throws TException {
        em.need(token);
        AuthInfo info = existing == null ? null : entities.get(id(existing));
        if (existing != null && info == null) {
            throw new FAILURE(RC_NOT_FOUND, "authorization entity " + existing.getName() + " is not defined");
        }
        if (absent != null && entities.containsKey(id(absent))) {
            throw new FAILURE(RC_NOT_UNIQUE, "authorization entity " + absent.getName() + " already exists");
        }
        return info;
    }

    @Override
    public void IDL_InsertAuthEntity(String token, AuthInfo authInfo, List<Attr> annotation) throws TException {
        check(token, null, authInfo.getHeader().getKey());
        put(authInfo);
    }

    @Override
    public void IDL_UpdateAuthEntity(String token, AuthInfo authInfo, List<Attr> annotation) throws TException {
        check(token, authInfo.getHeader().getKey(), null);
        put(authInfo);
    }

    @Override
    public void IDL_DeleteAuthEntity(String token, AuthEntityKey key, List<Attr> annotation) throws TException {
        check(token, key, null);
        entities.remove(id(key));
        rename(key, null);
    }

    @Override
    public void IDL_RenameAuthEntity(String token, AuthEntityKey key, String newName, List<Attr> annotation) throws TException {
        AuthInfo info = check(token, key, new AuthEntityKey(newName, key.getType()));
        entities.remove(id(key));
        info.getHeader().getKey().setName(newName);
        put(info);
        rename(key, newName);
    }

    /** Moves an entity's memberships (and a user's login) to newName; null drops them. */
    private void rename(AuthEntityKey key, String newName) {
        String old = key.getName();
        if (key.getType() == USER) {
            List<String> roles = rolesOfUser.remove(old);
            User user = users.remove(old);
            if (newName != null) {
                rolesOfUser.put(newName, roles == null ? new ArrayList<>() : roles);
                Optional.ofNullable(user).ifPresent(u -> users.put(newName, u));
            }
            return;
        }
        List<List<String>> lists = new ArrayList<>(rolesOfUser.values());
        lists.addAll(ldapGroups.values());
        lists.add(internalRoles);
        for (List<String> roles : lists) {
            if (roles.remove(old) && newName != null) {
                roles.add(newName);
            }
        }
    }

    @Override
    public GetLdapGroupsResponse IDL_GetAllLdapGroups(String token) throws TException {
        em.need(token);
        return new GetLdapGroupsResponse(new ArrayList<>(ldapGroups.keySet()));
    }

    @Override
    public GetUserGroupsResponse IDL_GetUserGroupsOfLdapGroup(String token, String ldapGroup) throws TException {
        em.need(token);
        return new GetUserGroupsResponse(new ArrayList<>(ldapGroups.getOrDefault(ldapGroup, List.of())));
    }

    @Override
    public GetGroupUsersResponse IDL_GetGroupUsers(String token, String role) throws TException {
        em.need(token);
        return new GetGroupUsersResponse(rolesOfUser.keySet().stream().filter(u -> rolesOfUser.get(u).contains(role)).sorted().toList());
    }

    /** Maps the LDAP group to these roles; no roles removes the group's mapping. */
    @Override
    public void IDL_UpdateLdapGroupReferences(String token, String ldapGroup, List<String> roles) throws TException {
        em.need(token);
        if (roles == null || roles.isEmpty()) {
            ldapGroups.remove(ldapGroup);
        } else {
            ldapGroups.put(ldapGroup, new ArrayList<>(roles));
        }
    }

    // ---- UserData ----

    @Override
    public GetUserPrefResponse IDL_GetUserPref(String token, String userName) throws TException {
        em.need(token);
        List<Attr> result = new ArrayList<>();
        preferences.getOrDefault(userName, Map.of()).forEach((name, value) -> result.add(new Attr(name, value)));
        return new GetUserPrefResponse(result);
    }

    @Override
    public void IDL_CreateOrUpdateUserPref(String token, String userName, List<Attr> userPreferences) throws TException {
        em.need(token);
        Map<String, String> own = preferences.computeIfAbsent(userName, k -> new LinkedHashMap<>());
        userPreferences.forEach(a -> own.put(a.getName(), a.getValue()));
    }
}

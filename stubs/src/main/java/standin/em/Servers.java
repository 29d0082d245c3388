// Stand-in for the EM server (see EmStandIn): system parameters, add-ons and time zones (EMSystemConfiguration),
// the topology (SystemInfo, and CMS requests through XMLDistributor), the CTM servers with their ordered jobs
// (CTMRepository, CommAdmin) and the archive (ArchiveAPI). Seeded from system-parameters.properties,
// addons.properties, timezones.txt, servers.json and topology.xml.
package standin.em;

import com.fasterxml.jackson.databind.JsonNode;
import com.zaldetra.ctmem.thrift.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.thrift.TException;
import org.w3c.dom.Element;

import static standin.em.EmStandIn.*;

/**
 * Every method answers from the shared EmStandIn object: it checks the token through em.need or
 * em.session, then reads params, ctms and the topology DOM, and builds no state of its own except
 * the add-on and time zone lists and the polls map. Job actions, agent requests and archive calls
 * give back only a sid, and their real answer is queued on the session as a callback message under
 * that sid. A GET_AUTHORIZED_COMPONENTS answer is kept under a poll id and is removed by the first
 * POLL that reads it.
 */
class Servers implements EMSystemConfiguration.Iface, SystemInfo.Iface, XMLDistributor.Iface, CTMRepository.Iface, CommAdmin.Iface,
        ArchiveAPI.Iface {

    private final EmStandIn em;
    /** add-on code name to status, or to "TRIAL <last day>" */
    private final Map<String, String> addOns = new LinkedHashMap<>();
    private final List<String> timezones;

    Servers(EmStandIn em) throws IOException {
        this.em = em;
        Properties p = em.properties("addons.properties");
        p.stringPropertyNames().forEach(k -> addOns.put(k, p.getProperty(k).trim()));
        timezones = Files.readAllLines(new File(em.seed, "timezones.txt").toPath()).stream().filter(l -> !l.isBlank()).toList();
    }

    /** The text of the first element of that name in the XML, or null. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1) : null;
    }

    // ---- EMSystemConfiguration ----

    /** annotation.<operation> when set, else general.user_audit_annotation_on */
    @Override
    public boolean IDL_isAnnotationRequired(String token, String operationName) throws TException {
        em.need(token);
        String value = em.param("annotation", operationName);
        return List.of("1", "true").contains(value != null ? value : em.param("general", "user_audit_annotation_on"));
    }

    /** An empty token reads without a session (the client asks so while it starts). */
    @Override
    public String IDL_GetSystemParameterValue(String token, String type, String name) throws TException {
        if (!token.isEmpty()) {
            em.session(token, USER_NOT_FOUND::new);
        }
        String value = em.param(type, name);
        if (value == null) {
            throw new PARAMETER_NOT_FOUND("no system parameter " + name + " of type " + type);
        }
        return value;
    }

    @Override
    public GetSystemParametersValuesResponse IDL_GetSystemParametersValues(String token, List<String> types, List<String> names) throws TException {
        if (!token.isEmpty()) {
            em.session(token, USER_NOT_FOUND::new);
        }
        GetSystemParametersValuesResponse response = new GetSystemParametersValuesResponse(new ArrayList<>(), new ArrayList<>());
        for (int i = 0; i < names.size(); i++) {
            String value = em.param(types.get(i), names.get(i));
            response.getWasFounds().add(value != null);
            response.getValues().add(value == null ? "" : value);
        }
        return response;
    }

    @Override
    public AddOnInfoResponse IDL_AddOnInfo(String token, String addOnCodeName) throws TException {
        em.session(token, USER_NOT_FOUND::new);
        String status = addOns.get(addOnCodeName);
        if (status == null) {
            throw new FAILURE(RC_NOT_FOUND, "add-on " + addOnCodeName + " is not defined");
        }
        if (status.startsWith("TRIAL")) {
            boolean over = LocalDate.now().isAfter(LocalDate.parse(status.substring("TRIAL".length()).trim()));
            return new AddOnInfoResponse(over ? ADD_ON_STATUS_ENUM.TRIAL_END : ADD_ON_STATUS_ENUM.TRIAL_ON);
        }
        return new AddOnInfoResponse(ADD_ON_STATUS_ENUM.valueOf(status));
    }

    @Override
    public List<String> IDL_GetTimezonesFile(String token) throws TException {
        em.need(token);
        return new ArrayList<>(timezones);
    }

    // ---- SystemInfo ----

    @Override
    public GetTopologyResponse IDL_GetTopology(String token) throws TException {
        em.need(token);
        return new GetTopologyResponse(RC_OK, answer(xml(em.topology)));
    }

    /** Values of db.TABLE.FIELD of the server in servers.json; rc 31: unknown server. */
    @Override
    public GetDBValuesResponse IDL_GetDBValuesForField(String token, String ctmName, String tableName, String fieldName, int maxValues)
            throws TException {
        em.need(token);
        Ctm ctm = em.ctms.get(ctmName);
        if (ctm == null) {
            return new GetDBValuesResponse().setRc(RC_CTM_NOT_FOUND);
        }
        JsonNode field = ctm.db.path(tableName).path(fieldName);
        if (!field.isArray()) {
            return new GetDBValuesResponse().setRc(RC_NOT_FOUND);
        }
        List<String> values = new ArrayList<>();
        field.forEach(v -> values.add(v.asText()));
        return new GetDBValuesResponse(RC_OK, values.subList(0, Math.min(values.size(), Math.max(0, maxValues))));
    }

    // ---- XMLDistributor: CMS requests, answers and errors as ThriftCmsApi and ConfigThriftClient read them ----

    /** poll id to the token that asked and the answer kept for it until it is polled */
    private final Map<String, String[]> polls = new HashMap<>();

    @Override
    public String IDL_Invoke(String xmlRequest) {
        String action = tag(xmlRequest, "ACTION");
        if ("POLL".equals(action)) {
            String[] kept = polls.remove(tag(xmlRequest, "POLL_ID"));
            return kept != null ? kept[1] : error("The result of poll id " + tag(xmlRequest, "POLL_ID") + " is not available", "");
        }
        String token = tag(xmlRequest, "USER_ID");
        Session s = em.session(token);
        if (s == null) {
            return error("The user session is not valid", noSession(token));
        }
        if ("GET_EM_VERSION".equals(action)) {
            return answer("<EMVersion>" + em.param("em", "version") + "</EMVersion>");
        }
        if ("GET_AUTHORIZED_COMPONENTS".equals(action)) {
            // a session opened with a GUI server hint is that GUI server's: the CMS has no authorizations for it
            if (!s.hint.isEmpty()) {
                return error("The authorized topology is not available", "the session is bound to GUI server " + s.hint);
            }
            boolean serversOnly = Boolean.parseBoolean(tag(xmlRequest, "SERVERS_ONLY"));
            StringBuilder components = new StringBuilder("<Components>");
            for (Element c : children(em.topology, "Component")) {
                if (!serversOnly) {
                    components.append(xml(c));
                } else if ("CTM_Server".equals(key(c, "Type"))) {
                    Element server = (Element) c.cloneNode(true);
                    children(server, "SubComponents").forEach(server::removeChild);
                    components.append(xml(server));
                }
            }
            String answer = answer(components.append("</Components>").toString());
            if (serversOnly) {
                return answer;
            }
            // the whole topology is collected from the servers: answered with a poll id, cms.max_pending_requests at most
            String limit = em.param("cms", "max_pending_requests");
            if (limit != null && polls.values().stream().filter(p -> p[0].equals(token)).count() >= Integer.parseInt(limit)) {
                return error("Maximum number of pending requests (" + limit + ") reached", "poll the results of earlier requests first");
            }
            String pollId = "poll-" + em.random(8);
            polls.put(pollId, new String[] {token, answer});
            return answer("<POLL_ID>" + pollId + "</POLL_ID>");
        }
        return error("Action " + action + " is not supported", "the EM stand-in serves GET_EM_VERSION, GET_AUTHORIZED_COMPONENTS and POLL");
    }

    @Override
    public AcquireChallengeResponse IDL_AcquireLocalChallenge() {
        String[] challenge = em.newChallenge();
        return new AcquireChallengeResponse(challenge[0], challenge[1]);
    }

    // ---- CTMRepository, CommAdmin ----

    @Override
    public GetCTMNamesResponse IDL_GetCTMNamesVector(String token) throws TException {
        em.session(token, USER_NOT_FOUND::new);
        return new GetCTMNamesResponse(em.ctms.values().stream().map(c -> c.name).toList());
    }

    @Override
    public GetCommunicationStatusResponse IDL_GetCommunicationStatus(String token) throws TException {
        em.need(token);
        return new GetCommunicationStatusResponse(em.ctms.values().stream().map(c -> new CTMCommStatusStruct(c.name, c.activeNet)).toList());
    }

    /** The ordered job of a job key activeNet/ctmName/orderId; FAILURE rc 20 when there is none. */
    private OrderedJob job(String ctmName, String jobKey) throws FAILURE {
        String[] parts = jobKey.split("/");
        Ctm ctm = em.ctms.get(ctmName);
        OrderedJob job = ctm == null || parts.length != 3 || !parts[0].equals(ctm.activeNet) || !parts[1].equalsIgnoreCase(ctm.name)
                ? null : ctm.jobs.get(parts[2]);
        if (job == null) {
            throw new FAILURE(RC_NOT_FOUND, "job " + jobKey + " not found");
        }
        return job;
    }

    /** ECS_SYSOUT_LIST: the outputs of the job's runs; nothing runs jobs here, so there are none. */
    @Override
    public JobActionEnhancedResponse IDL_JobActionEnhanced(String token, String ctmName, String jobKey, JobActions action, String actionParam,
            List<Attr> annotation) throws TException {
        Session s = em.need(token);
        OrderedJob job = job(ctmName, jobKey);
        String outputs = "<OutputList OrderId=\"" + job.orderId() + "\" Folder=\"" + escape(job.folder()) + "\"/>";
        return new JobActionEnhancedResponse(RC_OK, em.guiCallback(s, RC_OK, action.name(), outputs, true));
    }

    @Override
    public GetPBJobResponse IDL_GetPBJobDetails(String token, String ctmName, String jobKey) throws TException {
        em.need(token);
        return new GetPBJobResponse(RC_OK, ByteBuffer.wrap(job(ctmName, jobKey).data().toByteArray()));
    }

    /** A request to the agents of a server: answered with what the EM knows of the agents it names (else all), or why they are out of reach. */
    @Override
    public CTMRepoActionResponse IDL_SendXDsectRequest(String token, String ctmName, String xmlRequest) throws TException {
        Session s = em.need(token);
        Element ctm = children(em.topology, "Component").stream()
                .filter(c -> "CTM_Server".equals(key(c, "Type")) && key(c, "Name").equalsIgnoreCase(ctmName)).findFirst().orElse(null);
        List<Element> all = children(ctm == null ? null : child(ctm, "SubComponents"), "Component").stream()
                .filter(a -> "CTM_Agent".equals(key(a, "Type"))).toList();
        List<Element> named = all.stream().filter(a -> xmlRequest.contains(key(a, "NodeID"))).toList();
        List<Element> agents = named.isEmpty() ? all : named;
        String error = ctm == null ? "CTM server " + ctmName + " is not defined"
                : !"Up".equalsIgnoreCase(state(ctm)) ? "CTM server " + ctmName + " is not available"
                : agents.stream().filter(a -> "Unavailable".equalsIgnoreCase(state(a))).findFirst()
                        .map(a -> "Agent " + key(a, "NodeID") + " is not available").orElse(null);
        String bigMsg = error != null ? "" : answer("<Components>" + agents.stream().map(EmStandIn::xml).collect(Collectors.joining()) + "</Components>");
        return new CTMRepoActionResponse(RC_OK, em.guiCallback(s, error == null ? RC_OK : 0, error == null ? "" : error, bigMsg, false));
    }

    @Override
    public ListCTMDefsWithCTMParamsResponse IDL_ListCTMDefsWithCTMParams(String token) throws TException {
        em.need(token);
        return new ListCTMDefsWithCTMParamsResponse(em.ctms.values().stream()
                .map(c -> new CommAdminStructWithCTMParams(c.name, c.version, c.fixPackLevel, c.startDayOfWeek)).toList());
    }

    // ---- ArchiveAPI ----

    /**
     * The archive holds the ordered jobs, narrowed by CTM, FOLDER, ORDER_ID; answered by ArchiveCallback (the client waits
     * for it whatever the rc), with an error for an unknown user (rc 20).
     */
    @Override
    public ArchiveInvokeResponse IDL_Invoke(String uid, String userName, String xmlRequest) throws TException {
        Session s = em.need(uid);
        if (userName != null && !userName.isEmpty() && !userName.equals(s.user) && !em.sessionServices.isUser(userName)) {
            String sid = em.newSid(), xml = error("User " + userName + " is not defined", "");
            em.queue(s, sid, "ArchiveCallback", p -> new ArchiveCallback.Client(p).IDL_ArchiveCallback(sid, xml));
            return new ArchiveInvokeResponse(RC_NOT_FOUND, sid);
        }
        String ctmName = tag(xmlRequest, "CTM"), folder = tag(xmlRequest, "FOLDER"), orderId = tag(xmlRequest, "ORDER_ID");
        List<String> jobs = new ArrayList<>();
        em.ctms.values().stream().filter(c -> ctmName == null || ctmName.equalsIgnoreCase(c.name)).forEach(c -> c.jobs.values().stream()
                .filter(j -> (folder == null || folder.equals(j.folder())) && (orderId == null || orderId.equals(j.orderId())))
                .forEach(j -> jobs.add("<Job Ctm=\"%s\" Folder=\"%s\" OrderId=\"%s\" StateDigits=\"%s\"/>"
                        .formatted(c.name, escape(j.folder()), j.orderId(), escape(j.data().getStateDigits())))));
        String xml = answer("<Jobs Count=\"" + jobs.size() + "\">" + String.join("", jobs) + "</Jobs>");
        String sid = em.newSid();
        em.queue(s, sid, "ArchiveCallback", p -> new ArchiveCallback.Client(p).IDL_ArchiveCallback(sid, xml));
        s.archiveStatus = "request " + tag(xmlRequest, "ACTION") + " answered with " + jobs.size() + " job(s)";
        return new ArchiveInvokeResponse(RC_OK, sid);
    }

    @Override
    public ArchiveStatus IDL_GetStatus(String uid) throws TException {
        return new ArchiveStatus(RC_OK, em.session(uid, USER_NOT_FOUND::new).archiveStatus);
    }
}

// Stand-in for the Enterprise Manager (EM) server that ConfigThriftClient talks to: a Thrift server over HTTP
// (one POST endpoint, TMultiplexedProcessor, TBinaryProtocol) serving every service of src/main/thrift/em.thrift.
// It keeps its state in memory, seeded from the files of stubs/em, and answers from what the calls build up.
// It runs no jobs and talks to no CTM server or agent. Requests are handled one at a time.
// Start: java -cp ... standin.em.EmStandIn [port]
// Settings (system properties): em.port (8090), em.path (/thrift), em.seed (stubs/em).
package standin.em;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldetra.ctmem.Jobdata;
import com.zaldetra.ctmem.thrift.*;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EmStandIn {

    static final int RC_OK = 1, RC_NOT_FOUND = 20, RC_NOT_UNIQUE = 21, RC_TRANSACTIONS_LIMIT = 26, RC_NOT_UPLOADED = 30,
            RC_CTM_NOT_FOUND = 31;
    private static final int CHUNK = 32 * 1024;

    /** An open session: its user, its idle timeout, and the callbacks waiting for it by sid. */
    static class Session {
        final String token = UUID.randomUUID().toString(), user;
        /** the GUI server the login named as its hint, or "" */
        String hint = "";
        final long timeoutMs;
        long lastSeen = System.currentTimeMillis();
        boolean inTransaction;
        String archiveStatus = "no archive request was made in this session";
        final Map<String, List<CallbackMessage>> callbacks = new LinkedHashMap<>();

        Session(String user, long timeoutMs) {
            this.user = user;
            this.timeoutMs = timeoutMs;
        }
    }

    /** A job ordered into the active net of a CTM server. */
    record OrderedJob(String orderId, String folder, Jobdata.JobData data) {
    }

    /** A CTM server with its parameters, the folders uploaded to it and the jobs ordered in it. */
    static class Ctm {
        final String name, version, fixPackLevel, activeNet;
        final short startDayOfWeek;
        final JsonNode db;
        final Map<String, List<Jobdata.JobData>> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, OrderedJob> jobs = new LinkedHashMap<>();
        int lastOrderNo;

        Ctm(JsonNode n) {
            name = n.path("name").asText();
            version = n.path("version").asText();
            fixPackLevel = n.path("fixPackLevel").asText();
            activeNet = n.path("activeNet").asText();
            startDayOfWeek = (short) n.path("startDayOfWeek").asInt(1);
            db = n.path("db");
        }
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, Session> sessions = new HashMap<>();
    /** challenges handed out and not answered yet, by session id; the oldest are dropped */
    final Map<String, String> challenges = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 1000;
        }
    };
    final Map<String, String> params = new LinkedHashMap<>();
    private long paramsRead;
    final Map<String, Ctm> ctms = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final File seed;
    final Element topology;
    final Sessions sessionServices;

    EmStandIn(File seed) throws Exception {
        this.seed = seed;
        readParams();
        ObjectMapper json = new ObjectMapper();
        json.readTree(new File(seed, "servers.json")).forEach(n -> ctms.put(n.path("name").asText(), new Ctm(n)));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        topology = factory.newDocumentBuilder().parse(new File(seed, "topology.xml")).getDocumentElement();
        sessionServices = new Sessions(this, json.readTree(new File(seed, "users.json")), json.readTree(new File(seed, "auth.json")));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("em.port", 8090);
        String path = System.getProperty("em.path", "/thrift");
        EmStandIn em = new EmStandIn(new File(System.getProperty("em.seed", "stubs/em")));
        Sessions sessions = em.sessionServices;
        Definitions definitions = new Definitions(em);
        Servers servers = new Servers(em);

        TMultiplexedProcessor p = new TMultiplexedProcessor();
        p.registerProcessor("UserSession", new UserSession.Processor<>(sessions));
        p.registerProcessor("UsersManager", new UsersManager.Processor<>(sessions));
        p.registerProcessor("UserData", new UserData.Processor<>(sessions));
        p.registerProcessor("DefinitionItem", new DefinitionItem.Processor<>(definitions));
        p.registerProcessor("FoldersAndJobsDefinition", new FoldersAndJobsDefinition.Processor<>(definitions));
        p.registerProcessor("EMSystemConfiguration", new EMSystemConfiguration.Processor<>(servers));
        p.registerProcessor("SystemInfo", new SystemInfo.Processor<>(servers));
        p.registerProcessor("XMLDistributor", new XMLDistributor.Processor<>(servers));
        p.registerProcessor("CTMRepository", new CTMRepository.Processor<>(servers));
        p.registerProcessor("CommAdmin", new CommAdmin.Processor<>(servers));
        p.registerProcessor("ArchiveAPI", new ArchiveAPI.Processor<>(servers));
        // services without methods: registered so that their clients find them
        p.registerProcessor("ViewpointRepository", new ViewpointRepository.Processor<>(new ViewpointRepository.Iface() { }));
        p.registerProcessor("Workload", new Workload.Processor<>(new Workload.Iface() { }));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> handle(exchange, path, p));
        server.start();
        System.out.println("EM stand-in at http://localhost:" + port + path + " (seed " + em.seed + ")");
    }

    private static void handle(HttpExchange exchange, String path, TMultiplexedProcessor processor) throws IOException {
        try (exchange) {
            int refused = !path.equals(exchange.getRequestURI().getPath()) ? 404 : !"POST".equals(exchange.getRequestMethod()) ? 405 : 0;
            if (refused != 0) {
                exchange.sendResponseHeaders(refused, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes(), answer;
            try {
                TMemoryBuffer out = new TMemoryBuffer(1024);
                processor.process(new TBinaryProtocol(new TMemoryInputTransport(body)), new TBinaryProtocol(out));
                answer = Arrays.copyOf(out.getArray(), out.length());
                exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
                exchange.sendResponseHeaders(200, answer.length);
            } catch (TException e) {
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, answer.length);
            }
            exchange.getResponseBody().write(answer);
        }
    }

    Properties properties(String name) throws IOException {
        Properties p = new Properties();
        try (Reader reader = new FileReader(new File(seed, name), StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        return p;
    }

    String random(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A challenge to log in with: its session id and text, kept until a login answers it. */
    String[] newChallenge() {
        String[] challenge = {UUID.randomUUID().toString(), random(16)};
        challenges.put(challenge[0], challenge[1]);
        return challenge;
    }

    /** @return the open session of the token, null when there is none or it timed out */
    Session session(String token) {
        dropTimedOutSessions();
        Session s = token == null ? null : sessions.get(token);
        if (s != null) {
            s.lastSeen = System.currentTimeMillis();
        }
        return s;
    }

    void dropTimedOutSessions() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now - s.lastSeen > s.timeoutMs);
    }

    /** The session of the token, else the exception the method declares for an unknown one. */
    <E extends TException> Session session(String token, java.util.function.Function<String, E> unknown) throws E {
        Session s = session(token);
        if (s == null) {
            throw unknown.apply(noSession(token));
        }
        return s;
    }

    /** The session of the token, for methods that declare no exception for an unknown one. */
    Session need(String token) throws TApplicationException {
        return session(token, m -> new TApplicationException(TApplicationException.UNKNOWN, m));
    }

    static String noSession(String token) {
        return "no EM session for token '" + token + "' (logged out or timed out)";
    }

    String param(String type, String name) {
        readParams();
        return params.get(type + "." + name);
    }

    /** (Re)reads system-parameters.properties when the file changed, as an administrator changes a running EM's parameters. */
    private void readParams() {
        File file = new File(seed, "system-parameters.properties");
        if (file.lastModified() == paramsRead) {
            return;
        }
        try {
            Properties p = properties(file.getName());
            params.clear();
            p.stringPropertyNames().forEach(k -> params.put(k, p.getProperty(k).trim()));
            paramsRead = file.lastModified();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One oneway call of a callback service, written as the client reads it from a CallbackMessage. */
    interface CallbackCall {
        void write(TProtocol protocol) throws TException;
    }

    /** Keeps the call for the session; one that cannot be written goes as a bad message with the error. */
    void queue(Session s, String sid, String service, CallbackCall call) {
        CallbackMessage message = new CallbackMessage().setSid(sid).setProtocol(PROTOCOL_TYPE.PROTOCOL_BINARY);
        try {
            TMemoryBuffer buffer = new TMemoryBuffer(256);
            call.write(new TMultiplexedProtocol(new TBinaryProtocol(buffer), service));
            message.setPayload(Arrays.copyOf(buffer.getArray(), buffer.length())).setIsBad(false);
        } catch (TException e) {
            message.setPayload(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8)).setIsBad(true);
        }
        s.callbacks.computeIfAbsent(sid, k -> new ArrayList<>()).add(message);
    }

    String newSid() {
        return "scid-" + random(8);
    }

    /** Answers a request with GuiCallbacks (the big message in chunks when chunked); @return their sid */
    String guiCallback(Session s, int status, String msg, String bigMsg, boolean chunked) {
        String sid = newSid();
        int step = chunked ? CHUNK : Math.max(1, bigMsg.length());
        for (int at = 0; at == 0 || at < bigMsg.length(); at += step) {
            String chunk = bigMsg.substring(at, Math.min(bigMsg.length(), at + step));
            boolean last = at + step >= bigMsg.length();
            queue(s, sid, "GuiCallback", p -> new GuiCallback.Client(p).IDL_GuiCallback(sid, status, msg, chunk, last));
        }
        return sid;
    }

    // ---- topology (DOM of topology.xml) and CMS answers ----

    static List<Element> children(Node parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(tag)) {
                result.add(e);
            }
        }
        return result;
    }

    static Element child(Node parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    static String key(Element component, String attribute) {
        Element key = child(component, "ComponentKey");
        return key == null ? "" : key.getAttribute(attribute);
    }

    static String state(Element component) {
        Element state = child(child(component, "Attributes"), "CurrentState");
        return state == null ? "" : state.getTextContent().trim();
    }

    static String xml(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("cannot write XML", e);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A CMS answer: {@code <ECSCM><BODY>body</BODY></ECSCM>}. */
    static String answer(String body) {
        return "<ECSCM><BODY>" + body + "</BODY></ECSCM>";
    }

    static String error(String message, String extended) {
        return answer("<Error><Message>" + escape(message) + "</Message><ExtendedMessage>" + escape(extended)
                + "</ExtendedMessage></Error>");
    }
}

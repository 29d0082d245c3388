/*
 * Keeps what one login to the EM server needs. It parses the server parameters, logs in by
 * challenge and answer in activate, and then can start a keep-alive thread and the callback
 * polling. ThriftClientFactory makes a fresh client over HTTP on each get call. The keep-alive
 * thread reads the timeout, token and factory, and ClientCallbackService reads the token and
 * factory, so the token they send stays empty until activate succeeds. The client type and version
 * are static and shared by every session in the process.
 */
package com.zaldetra.ctmem.thriftclient;

import com.zaldetra.ctmem.callbackservice.ClientCallbackService;
import com.zaldetra.ctmem.thrift.AquireChallengeResponse;
import com.zaldetra.ctmem.thrift.ArchiveAPI;
import com.zaldetra.ctmem.thrift.CTMRepository;
import com.zaldetra.ctmem.thrift.CommAdmin;
import com.zaldetra.ctmem.thrift.DefinitionItem;
import com.zaldetra.ctmem.thrift.EMSystemConfiguration;
import com.zaldetra.ctmem.thrift.FoldersAndJobsDefinition;
import com.zaldetra.ctmem.thrift.RegisterResponse;
import com.zaldetra.ctmem.thrift.SystemInfo;
import com.zaldetra.ctmem.thrift.UserData;
import com.zaldetra.ctmem.thrift.UserSession;
import com.zaldetra.ctmem.thrift.UsersManager;
import com.zaldetra.ctmem.thrift.ViewpointRepository;
import com.zaldetra.ctmem.thrift.Workload;
import com.zaldetra.ctmem.thrift.XMLDistributor;
import com.zaldetra.saas.RunEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session with the EM server: where the server is, the session token, and the clients of the
 * EM services. Server parameters come as "Name=value" entries: ServerURL (else
 * RunEnvironment.thriftServerURL), HintEMServerLogicalName, ConfigScope.
 */
public class EMThriftSession {

    private static final Logger logger = LoggerFactory.getLogger(EMThriftSession.class);

    /** Version of the EM interface this client speaks, unless set otherwise. */
    public static final String CLIENT_VERSION = "9.0.21.000";

    /**
     * These are static although their setters are instance methods, so setting them on one session
     * changes what every session sends at login.
     */
    private static volatile String _clientTypeStr = "";
    private static volatile String _clientVersion = CLIENT_VERSION;
    /** This host's name, looked up once: the client host of a session until it is set. */
    private static final String LOCAL_HOST_NAME = EMHelpers.getClientHostName();

    /**
     * Names are matched exactly: only "ServerURL" and "HintEMServerLogicalName" are read from
     * here.
     */
    private final Map<String, String> _serverParameters = new HashMap<>();
    private final String _serverURL;
    /**
     * Both objects are created with the session; the callback service is handed this session so it
     * can take the factory and token on each poll.
     */
    private final ThriftClientFactory _factory = new ThriftClientFactory();
    private final ClientCallbackService _clientCallbackService = new ClientCallbackService(this);

    /**
     * Empty until a login succeeds; volatile because the keep-alive and callback threads read it.
     */
    private volatile String _sessionToken = "";
    private volatile String _clientHost = LOCAL_HOST_NAME;
    /**
     * Seconds. IDL_Register reads it, and the keep-alive thread reads it once when it starts, so
     * set it before activate.
     */
    private long _timeout;
    private RegisterResponse _registerResponse;
    private KeepAliveThread _keepAliveThread;

    public EMThriftSession(List<String> serverParameters) {
        for (String parameter : serverParameters) {
            int eq = parameter.indexOf('=');
            if (eq > 0) {
                _serverParameters.put(parameter.substring(0, eq).trim(), parameter.substring(eq + 1).trim());
            }
        }
        // Read once here, so every client of the factory talks to this URL.
        _serverURL = _serverParameters.getOrDefault("ServerURL", RunEnvironment.thriftServerURL);
        logger.debug("EM session for server {} (parameters {})", _serverURL, _serverParameters);
    }

    /**
     * @return a new session with the local defaults: the server of RunEnvironment.thriftServerURL
     */
    public static EMThriftSession getDefaultLocalInstance() {
        // No parameters, so the URL falls back to RunEnvironment.thriftServerURL.
        return new EMThriftSession(new ArrayList<>());
    }

    public static String get_clientTypeStr() {
        return _clientTypeStr;
    }

    public void set_clientTypeStr(String clientTypeStr) {
        _clientTypeStr = clientTypeStr;
    }

    public static String get_clientVersion() {
        return _clientVersion;
    }

    public void set_clientVersion(String clientVersion) {
        _clientVersion = clientVersion;
    }

    /**
     * @param timeout idle seconds after which the EM ends a session of this client
     */
    public void set_timeout(long timeout) {
        _timeout = timeout;
    }

    public String get_sessionToken() {
        return _sessionToken;
    }

    public void set_sessionToken(String sessionToken) {
        // null becomes "", so the token passed to the EM calls is never null.
        _sessionToken = sessionToken == null ? "" : sessionToken;
    }

    public void set_clientHost(String clientHost) {
        _clientHost = clientHost;
    }

    /**
     * @return the answer of the last login, null when the EM could not be asked
     */
    public RegisterResponse get_registerResponse() {
        return _registerResponse;
    }

    public KeepAliveThread get_keepAliveThread() {
        return _keepAliveThread;
    }

    public ClientCallbackService getClientCallbackService() {
        return _clientCallbackService;
    }

    public ThriftClientFactory getThriftClientFactory() {
        return _factory;
    }

    /**
     * Logs in: answers a challenge of the EM with sessionId:hash(hash(password) + challenge).
     *
     * @param keepAlive keep the session alive from a thread of its own
     * @param startCallbacks start taking the session's callbacks now rather than on the first registration
     * @return true when the EM opened the session; get_registerResponse() tells why not otherwise
     */
    public boolean activate(String user, String password, boolean keepAlive, boolean startCallbacks) {
        // Cleared first, so a failed call leaves null, as get_registerResponse documents.
        _registerResponse = null;
        try {
            UserSession.Client client = _factory.getUserSessionClient();
            AquireChallengeResponse challenge = client.IDL_AquireChallenge();
            // The password is hashed, the challenge is appended, and the result is hashed again,
            // then prefixed with the challenge's session id and a colon, as "id:hex".
            String answer = challenge.sessionId + ":" + EMHelpers.getHash(EMHelpers.getHash(password) + challenge.challenge);
            _registerResponse = client.IDL_Register(user, answer, _clientHost,
                    _serverParameters.getOrDefault("HintEMServerLogicalName", ""), _clientTypeStr, _clientVersion, _timeout);
        } catch (TException e) {
            logger.warn("login of user {} to {} failed: {}", user, _serverURL, e.toString());
            return false;
        }
        // Only rc 1 counts as success; any other answer stays in _registerResponse for the caller
        // to inspect.
        if (_registerResponse.rc != 1) {
            logger.debug("login of user {} refused, rc {}: {}", user, _registerResponse.rc, _registerResponse.authMsg);
            return false;
        }
        // The token is stored before the keep-alive thread starts, because that thread sends it on
        // each call.
        set_sessionToken(_registerResponse.sessionToken);
        if (keepAlive) {
            _keepAliveThread = new KeepAliveThread();
            _keepAliveThread.setKeepAlive(true);
            _keepAliveThread.start();
        }
        if (startCallbacks) {
            // start does nothing when polling already runs, so a later register does not start a
            // second loop.
            _clientCallbackService.start();
        }
        return true;
    }

    /**
     * Makes the clients of the EM services. THttpClient is not thread-safe, so every client gets
     * a transport of its own.
     */
    public class ThriftClientFactory {

        private TProtocol protocol(String service) throws TTransportException {
            // Each call opens a new THttpClient, and TMultiplexedProtocol tags every message with
            // the service name, so all services share the one URL.
            return new TMultiplexedProtocol(new TBinaryProtocol(new THttpClient(_serverURL)), service);
        }

        public ArchiveAPI.Client getArchiveAPIClient() throws TTransportException {
            return new ArchiveAPI.Client(protocol("ArchiveAPI"));
        }

        public CTMRepository.Client getCTMRepositoryClient() throws TTransportException {
            return new CTMRepository.Client(protocol("CTMRepository"));
        }

        public CommAdmin.Client getCommAdminClient() throws TTransportException {
            return new CommAdmin.Client(protocol("CommAdmin"));
        }

        public DefinitionItem.Client getDefinitionItemClient() throws TTransportException {
            return new DefinitionItem.Client(protocol("DefinitionItem"));
        }

        public EMSystemConfiguration.Client getSystemConfigurationClient() throws TTransportException {
            return new EMSystemConfiguration.Client(protocol("EMSystemConfiguration"));
        }

        public FoldersAndJobsDefinition.Client getFoldersAndJobsDefinitionClient() throws TTransportException {
            return new FoldersAndJobsDefinition.Client(protocol("FoldersAndJobsDefinition"));
        }

        public SystemInfo.Client getSystemInfoClient() throws TTransportException {
            return new SystemInfo.Client(protocol("SystemInfo"));
        }

        public UserData.Client getUserDataClient() throws TTransportException {
            return new UserData.Client(protocol("UserData"));
        }

        public UserSession.Client getUserSessionClient() throws TTransportException {
            return new UserSession.Client(protocol("UserSession"));
        }

        public UsersManager.Client getUsersManagerClient() throws TTransportException {
            return new UsersManager.Client(protocol("UsersManager"));
        }

        public ViewpointRepository.Client getViewpointRepositoryClient() throws TTransportException {
            return new ViewpointRepository.Client(protocol("ViewpointRepository"));
        }

        public Workload.Client getWorkloadClient() throws TTransportException {
            return new Workload.Client(protocol("Workload"));
        }

        public XMLDistributor.Client getXMLDistributorClient() throws TTransportException {
            return new XMLDistributor.Client(protocol("XMLDistributor"));
        }
    }

    /**
     * Calls IDL_ClientKeepAlive every third of the session timeout until interrupted.
     */
    public class KeepAliveThread extends Thread {

        private volatile boolean keepAlive;

        /**
         * A daemon thread does not keep the JVM running.
         */
        KeepAliveThread() {
            super("em-keep-alive");
            setDaemon(true);
        }

        public boolean isKeepAlive() {
            return keepAlive;
        }

        public void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }

        @Override
        public void run() {
            // A third of the timeout, at least one second: a timeout of 90 gives 30000 ms, and one
            // of 0 or 2 gives 1000 ms.
            long intervalMs = Math.max(1, _timeout / 3) * 1000;
            try {
                // One client serves the thread's whole life; if it cannot be made, the
                // TTransportException ends the thread before any keep-alive is sent.
                UserSession.Client client = _factory.getUserSessionClient();
                while (!isInterrupted()) {
                    // Because the thread sleeps first, the first keep-alive goes out one interval
                    // after login; an interrupt during the sleep leaves the loop through
                    // InterruptedException.
                    Thread.sleep(intervalMs);
                    try {
                        client.IDL_ClientKeepAlive(_sessionToken);
                    } catch (TException e) {
                        logger.warn("keep-alive of the EM session failed: {}", e.toString());
                    }
                }
            } catch (InterruptedException e) {
                logger.debug("keep-alive thread stopped");
            } catch (TTransportException e) {
                logger.warn("keep-alive thread cannot reach {}: {}", _serverURL, e.getMessage());
            }
            // Reached after an interrupt or a transport failure, so isKeepAlive reads false once
            // the thread has stopped.
            keepAlive = false;
        }
    }
}

/*
 * Sends API requests built as NaElement trees to a management server and turns the replies back
 * into elements or typed failures. Callers set transport, type, port, auth style, version, vserver
 * and certificate options, then call invokeElem, which calls invokeElemForXML; that picks
 * invokeHTTP or invokeRPC, removes the DOCTYPE from the reply, and invokeElem parses it and checks
 * its status. With keep-alive on, idle HTTPClient connections sit in a list guarded by this
 * object's monitor, and a watcher thread prunes it every five seconds. A static table keyed by
 * server name remembers a failed TLS attempt, and the platform string is computed once, when the
 * class loads.
 */
package netapp.manage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import netapp.manage.http.AuthInfo;
import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPException;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

import org.xml.sax.SAXException;

/**
 * Manage contact with appliance or server; both sending XMLrequests and receiving
 * XMLresponse messages.
 * <p>
 * 
 * A NaServer object is a handle which represents a connection with a server
 * process. Each connection can have multiple conversations (invocations of APIs)
 * serially.
 * <p>
 * 
 * See {@link NaElement} and {@link NaInvokable} for more details, especially
 * relating to the error handling model of the API.
 */
public class NaServer {

    /**
     * Constant for API server type being netapp.
     */
    public static final int SERVER_TYPE_FILER = 1;

    /**
     * Constant for API server type being netcache.
     */
    public static final int SERVER_TYPE_NETCACHE = 2;

    /**
     * Constant for API server type being an agent.
     */
    public static final int SERVER_TYPE_AGENT = 3;

    /**
     * Constant for API server type being dfm.
     */
    public static final int SERVER_TYPE_DFM = 4;

    /**
     * Constant for API server type being OCUM.
     */
    public static final int SERVER_TYPE_OCUM = 5;

    /**
     * Constant for API transport type being HTTP.
     */
    public static final int TRANSPORT_TYPE_HTTP = 1;

    /**
     * Constant for API transport type being HTTPS.
     */
    public static final int TRANSPORT_TYPE_HTTPS = 2;

    /**
     * Default TCP port for HTTPS to the Filer.
     */
    private static final int TCP_PORT_FILER = 443;

    /**
     * Default TCP port for HTTP to a NetCache.
     */
    private static final int TCP_PORT_NETCACHE = 80;

    /**
     * Default TCP port for HTTP to an Agent.
     */
    private static final int TCP_PORT_AGENT = 4093;

    /**
     * Default TCP port for HTTP to a DFM server.
     */
    private static final int TCP_PORT_DFM = 8488;

    /**
     * Default TCP port for HTTPS to an OCUM server.
     */
    private static final int TCP_PORT_OCUM = 443;

    /**
     * Constant for authentication style being login and password.
     */
    public static final int STYLE_LOGIN_PASSWORD = 1;

    /**
     * Constant for authentication style being HOSTSEQUIV.
     */
    public static final int STYLE_HOSTSEQUIV = 2;

    /**
     * Constant for authentication style being RPC.
     */
    public static final int STYLE_RPC = 3;

    /**
     * Constant for authentication style being client cert.
     */
    public static final int STYLE_CERTIFICATE = 4;

    /**
     * Constant for keystore type being JKS.
     */
    public static final int KEYSTORE_TYPE_JKS = 1;

    /**
     * Constant for keystore type being PKCS12.
     */
    public static final int KEYSTORE_TYPE_PKCS12 = 2;

    /**
     * Constant for authentication style being login and password.
     */
    public static final int LOGIN_PASSWORD = 1;

    /**
     * Constant for authentication style being HOSTSEQUIV.
     */
    public static final int HOSTSEQUIV = 2;

    /*
     * HTTP URI to post XMLrequests to when talking to a filer.
     */
    private static final String FILER_REQUEST_URI =
            "/servlets/netapp.servlets.admin.XMLrequest_filer";

    /*
     * HTTP URI to post XMLrequests to when talking to a NetCache.
     */
    private static final String NETCACHE_REQUEST_URI =
            "/servlets/netapp.servlets.admin.XMLrequest";

    /*
     * HTTP URI to post XMLrequests to when talking to an Agent.
     */
    private static final String AGENT_REQUEST_URI = "/apis/XMLrequest";

    /*
     * HTTP URI to post XMLrequests to when talking to a DFM server.
     */
    private static final String DFM_REQUEST_URI = "/apis/XMLrequest";

    /*
     * When talking to a filer, include this string as the beginning of the
     * XMLrequest.
     */
    private static final String FILER_XML_REQUEST =
            "<?xml version='1.0' encoding='utf-8' ?>\r\n"
            + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\r\n";

    /*
     * When talking to an agent, include this string as the beginning of the
     * XMLrequest.
     */
    private static final String AGENT_XML_REQUEST =
            "<?xml version='1.0' encoding='utf-8' ?>\r\n"
            + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_agent.dtd'>\r\n";

    /*
     * When talking to a dfm server, include this string as the beginning of the
     * XMLrequest.
     */
    private static final String DFM_XML_REQUEST =
            "<?xml version='1.0' encoding='utf-8' ?>\r\n"
            + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_dfm.dtd'>\r\n";

    /*
     * The XML namespace we are using.
     */
    private static final String FILER_NAMESPACE = "http://www.netapp.com/filer/admin";

    /*
     * The API SDK version.
     */
    private static final String NMSDK_VERSION = "9.8P8";

    /*
     * The API SDK language.
     */
    private static final String NMSDK_LANGUAGE = "Java";

    /*
     * The API SDK platform.
     */
    private static String NMSDK_PLATFORM = getPlatformInfo();

    /*
     * The name of the calling application
     */
    private static String nmsdkAppName = null;

    /*
     * Resolved address of the server.
     */
    private InetAddress _server;

    /*
     * Name of the server as provided by the caller
     */
    private String _serverName;

    /*
     * The type from the caller
     */
    private int _type;

    /*
     * The transport type from the caller
     */
    private int _transport;

    /*
     * The login for the caller
     */
    private String _login;

    /*
     * The password for the caller
     */
    private String _password;

    /*
     * Authorization style
     */
    private int _style;

    /*
     * The network port we should use
     */
    private int _port;

    /*
     * Major revision of protocol and APIs in use.
     */
    private int _major;

    /*
     * Minor revision of protocol and APIs in use.
     */
    private int _minor;

    /*
     * Debugging variable
     */
    private int _snoop;

    /*
     * Debugging variable
     */
    private int _debugStyle;

    /*
     * Keep current connection open to the server
     */
    private boolean _keepAlive;

    /*
     * List of available sessions with the server we should reuse.
     */
    private List _sessions;

    /*
     * Thread which will clean up the cache of server sessions.
     */
    private Thread _watcherThread;

    /*
     * Name of the virtual filer to use
     */
    private String _vfiler;

    // The raw xml output will be stored in this
    private String _rawXMLOutput = null;

    /*
     * Timeout in milliseconds for API calls to complete.
     * A timeout of 0 causes calls to not return until the call completes
     * or an error occurs (the default behavior).
     */
    private int _timeOut;

    // The cookie sent with each request
    private String cookieValue;

    /*
     * Used to store authentication related information
     */
    private AuthInfo _authInfo;

    // Whether to use TLS protocol.
    private boolean _useTLS = true;

    // Whether to use SSL protocol.
    private boolean _useSSL = false;

    /*
     * Per server name, whether TLS is to be used (set to false once a TLS attempt has failed)
     */
    private static Hashtable tlsInUse = new Hashtable();

    /*
     * Set when the caller passes a complete <netapp> element; the outer <netapp> tags
     * are then stripped before the request is wrapped.
     */
    private boolean multipleApis = false;

    /**
     * Set when the caller's <netapp> element already carries version and xmlns
     * attributes; the body is then sent as it is.
     */
    private boolean apiAttributeSet = false;

    /**
     * Create a new NaServer object
     * 
     * @param server
     *            IP Address instance of the server we want to contact. We
     *            actually use hostnames internally, so for your convenience we
     *            generate one if you give us an IP address.
     * @param majorVersion
     *            The major ONTAPI revision we're using.
     * @param minorVersion
     *            The minor ONTAPI revision we're using.
     */
    public NaServer(InetAddress server, int majorVersion, int minorVersion) {
        // Delegates first to the InetAddress constructor, which sets every field and a 1.0
        // version; setApiVersion must come after it, or the defaults would overwrite the caller's
        // numbers.
        this(server);
        // InetAddress.getHostName may need a reverse lookup when the address was built from a
        // literal IP, so logging can itself cost a name-service call.
        ExtendedLoggerManager.logMessage("debug",
                "NaServer Initialized with server name: " + server.getHostName(),
                NaServer.class.getName());
        setApiVersion(majorVersion, minorVersion);
    }

    /**
     * Used to create a NaServer object, and set the API version to be used.
     * 
     * @param server
     *            A string that is either an IP address (dotted) string of the
     *            server or a hostname. It is resolved when the first request
     *            is made.
     * 
     * @param majorVersion
     *            The major ONTAPI revision we're using.
     * @param minorVersion
     *            The minor ONTAPI revision we're using.
     * @throws UnknownHostException
     *             Declared for callers; resolution happens on the first request
     */
    public NaServer(String server, int majorVersion, int minorVersion)
            throws UnknownHostException {
        // No lookup happens here: _server stays null until getSession resolves _serverName on the
        // first HTTP request, so a bad name surfaces then as an IOException, not as the declared
        // UnknownHostException.
        ExtendedLoggerManager.logMessage(
                "debug",
                "NAServer Initialized with serverName : " + server + " majorVersion : "
                        + majorVersion + " minorVersion : " + minorVersion,
                        NaServer.class.getName());
        _serverName = server;
        _login = null;
        _password = null;
        _type = SERVER_TYPE_FILER;
        // This constructor defaults to HTTPS, while the one-argument String constructor defaults
        // to HTTP; both leave _useTLS at its field initializer until setTransportType consults the
        // static TLS table.
        _transport = TRANSPORT_TYPE_HTTPS;
        _style = STYLE_LOGIN_PASSWORD;
        // A port of 0 is the marker that makes getPort fall back on the default for the current
        // server type.
        _port = 0;
        _snoop = 0;
        _keepAlive = false;
        _sessions = new ArrayList();
        _watcherThread = null;
        _vfiler = null;
        // Goes through setApiVersion rather than assigning the fields, so the chosen version is
        // also logged.
        setApiVersion(majorVersion, minorVersion);
        _debugStyle = 0;
        _rawXMLOutput = null;
        _timeOut = 0;
        // AuthInfo is built last, after _serverName is known, because it is keyed by the server
        // name and is later passed to every HTTPClient and compatibility check.
        _authInfo = new AuthInfo(_serverName);
    }

    /**
     * Create a new NaServer object
     * 
     * @param server
     *            IP Address instance of the server we want to contact. We
     *            actually use hostnames internally, so for your convenience we
     *            generate one if you give us an IP address.
     */
    public NaServer(InetAddress server) {
        ExtendedLoggerManager.logMessage("debug",
                "NaServer Initialized server name is: " + server.getHostName(),
                NaServer.class.getName());
        // With _server already set, getSession skips name resolution entirely.
        _server = server;
        // The host name derived here, not the address, is what later becomes the key in the static
        // TLS table, the AuthInfo name and the RPC target hostname.
        _serverName = server.getHostName();
        _major = 1;
        _minor = 0;
        _login = null;
        _password = null;
        _type = SERVER_TYPE_FILER;
        _transport = TRANSPORT_TYPE_HTTPS;
        _style = STYLE_LOGIN_PASSWORD;
        _port = 0;
        _snoop = 0;
        _keepAlive = false;
        _sessions = new ArrayList();
        _watcherThread = null;
        _vfiler = null;
        _debugStyle = 0;
        _rawXMLOutput =null;
        _timeOut = 0;
        _authInfo = new AuthInfo(_serverName);
    }

    /**
     * Used to create a NaServer object using API version 1.0 and HTTP transport.
     * 
     * @param server
     *            A string that is either an IP address (dotted) string of the
     *            server or a hostname. It is resolved when the first request
     *            is made.
     * @throws UnknownHostException
     *             Declared for callers; resolution happens on the first request
     */
    public NaServer(String server) throws UnknownHostException {
        // Same field setup as the three-argument String constructor, but with version 1.0 and
        // plain HTTP as the transport.
        ExtendedLoggerManager.logMessage("debug",
                "NAServer initiateLoggerd with serverName : " + server, NaServer.class.getName());
        _serverName = server;
        _major = 1;
        _minor = 0;
        _login = null;
        _password = null;
        _type = SERVER_TYPE_FILER;
        // Plain HTTP by default, so certificate verification, TLS and SSLv3 setters throw
        // IllegalStateException until setTransportType(TRANSPORT_TYPE_HTTPS) is called.
        _transport = TRANSPORT_TYPE_HTTP;
        _style = STYLE_LOGIN_PASSWORD;
        _port = 0;
        _snoop = 0;
        _keepAlive = false;
        _sessions = new ArrayList();
        _watcherThread = null;
        _vfiler = null;
        _debugStyle = 0;
        _rawXMLOutput=null;
        _timeOut = 0;
        _authInfo = new AuthInfo(_serverName);

    }

    /**
     * Set API version
     * 
     * @param major
     *            The major ONTAPI revision we're using.
     * @param minor
     *            The minor ONTAPI revision we're using.
     */
    public void setApiVersion(int major, int minor) {
        // Any pair of ints is accepted; the values end up in the version attribute of every
        // request and gate setVfilerTunneling and setVserver.
        ExtendedLoggerManager.logMessage("debug", "NAServer Set API Version MajorVersion : "
                + major + " Minor Version : " + minor, NaServer.class.getName());
        _major = major;
        _minor = minor;
    }

    /**
     * Clean up connections associated with this NaServer.
     */
    synchronized public void close() {
        // Closing all cached clients first leaves the session list empty; the interrupt then wakes
        // the watcher from its sleep, its next cleanSessionCache pass sees no sessions and clears
        // _watcherThread, and the watcher loop ends because it is no longer the registered thread.
        setKeepAliveEnabled(false);
        if (null != _watcherThread) {
            _watcherThread.interrupt();
        }
    }

    /**
     * Set whether the connection could be kept for other calls.
     * @param enabled
     *            Whether connection should be kept alive or not.
     */
    synchronized public void setKeepAliveEnabled(boolean enabled) {
        // Removal goes through the iterator so the list can be emptied while it is being walked;
        // each client is removed before it is closed.
        if (!enabled) {
            // Blow away cached sessions
            Iterator i = _sessions.iterator();
            while (i.hasNext()) {
                HTTPClient hc = (HTTPClient) i.next();
                i.remove();
                hc.close();
            }
            // A client taken out by getSession for a request in progress is not in the list, so it
            // survives this; invokeHTTP later sees _keepAlive false and closes it instead of
            // caching it.
            _keepAlive = false;
        } else {
            // Enabling only sets the flag; a connection is cached by invokeHTTP when a response
            // says it may be kept alive.
            _keepAlive = true;
        }
    }

    /**
     * Close any unused connections.
     */
    synchronized private void cleanSessionCache() {
        // Blow away cached sessions which are not compatible
        // with our current parameters or have timed out.
        boolean ssl = (TRANSPORT_TYPE_HTTPS == _transport);
        // Each cached client is asked whether it still matches the current transport, resolved
        // address, effective port, auth info and TLS flag; a client that fails that test or has
        // timed out is removed and closed, so a settings change takes effect without a reconnect
        // call.
        Iterator i = _sessions.iterator();
        while (i.hasNext()) {
            HTTPClient hc = (HTTPClient) i.next();
            if (!hc.isCompatible(ssl, _server, getPort(), _authInfo, _useTLS) || hc.isTimedOut()) {
                i.remove();
                hc.close();
            }
        }
        // Clearing _watcherThread is the signal the watcher loop checks to stop; the next
        // cacheSession call then starts a fresh watcher.
        if (0 == _sessions.size()) {
            _watcherThread = null;
        }
    }

    /*
     * Get an existing reusable http session with the filer or
     * create a new one.
     * If a session isn't returned, then an exception will have been thrown.
     */
    synchronized private HTTPClient getSession() throws IOException {
        // The transport and style are read once per call, so a client built here reflects the
        // settings at the moment the request starts.
        boolean ssl = (TRANSPORT_TYPE_HTTPS == _transport);
        boolean hostEquiv = (STYLE_HOSTSEQUIV == _style);

        // Resolve the server name if only the name was given
        if (_server == null) {
            // Resolution happens once; the result is kept in _server and reused by later calls and
            // by the compatibility checks.
            try {
                _server = InetAddress.getByName(_serverName);
            } catch (UnknownHostException uhe) {
                throw new IOException("The host " + _serverName + "could not be resolved");
            }
        }

        HTTPClient connection = null;

        // Look for a cached conn. that we can reuse
        while (_sessions.size() > 0) {
            // Clients are taken from the head of the list and removed, so one connection is never
            // handed to two requests at once; a stale or mismatched one is closed and the scan
            // continues until the list is empty.
            HTTPClient hc = (HTTPClient) _sessions.remove(0);
            if (!hc.isTimedOut() && hc.isCompatible(ssl, _server, getPort(),
                    _authInfo, _useTLS)) {
                connection = hc;
                break;
            }
            // Clean up cached sessions which aren't compatible
            hc.close();
        }
        // Otherwise make a new connection
        if (connection == null) {
            // A new client is built with the current timeout, auth info and TLS and SSLv3 flags; a
            // timeout changed later affects only clients created after the change.
            connection =
                    new HTTPClient(ssl, _server, getPort(), hostEquiv, _timeOut, _authInfo, _useTLS, _useSSL);
        }
        return connection;
    }

    /*
     * Stash away this session to be used later.
     */
    synchronized private void cacheSession(HTTPClient hc) {
        // The connection goes back to the tail of the list, so getSession, which takes from the
        // head, reuses the oldest cached connection first.
        _sessions.add(hc);
        if (null == _watcherThread) {
            // The watcher keeps running only while it is the thread stored in _watcherThread; each
            // pass prunes the cache under this object's monitor and then sleeps five seconds, and
            // an interrupt from close only cuts the sleep short.
            _watcherThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread current = Thread.currentThread();
                    while (_watcherThread == current) {
                        cleanSessionCache();
                        // Checked again after pruning because cleanSessionCache clears
                        // _watcherThread once the list is empty, and the thread should stop at
                        // once rather than sleep first.
                        if (_watcherThread != current) {
                            break;
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            // Something else will have been responsible
                            // for interrupting here.
                        }
                    }
                }
            });
            _watcherThread.start();
        }
    }

    /**
     * Set the port number the API call should connect to. If no port is
     * specified, the default port will be used.
     * 
     * @param port
     *            Server port.
     */
    synchronized public void setPort(int port) {
        ExtendedLoggerManager.logMessage("debug", "NAServer setting port : " + port,
                NaServer.class.getName());
        // Passing 0 restores the per-type default that getPort computes.
        _port = port;
    }

    /**
     * Get the port number the API call will connect to.
     * 
     * @return int Server port.
     */
    synchronized public int getPort() {
        // An explicit port wins; otherwise the type decides, for example a DFM server with _port 0
        // gives 8488 and a NetCache gives 80, and any unrecognised type gets the filer port.
        if (0 != _port) {
            return _port;
        }
        switch (_type) {
            case SERVER_TYPE_FILER:
            case SERVER_TYPE_OCUM:
                return TCP_PORT_FILER;
            case SERVER_TYPE_NETCACHE:
                return TCP_PORT_NETCACHE;
            case SERVER_TYPE_AGENT:
                return TCP_PORT_AGENT;
            case SERVER_TYPE_DFM:
                return TCP_PORT_DFM;
            default:
                return TCP_PORT_FILER;
        }
    }

    /**
     * Set the timeout to wait for API calls to complete. The timeout is in
     * milliseconds, with a value of 0 meaning to wait indefinitely (the
     * default). (Note: if you set a timeout and get an IOException in the
     * form of a SocketTimeoutException, the connection will be closed once
     * you call again on the NaServer; this is to prevent problems should
     * your application not read a response from the connection and then try
     * to reuse it.)
     * 
     * @param timeoutMilliseconds
     *            The timeout in milliseconds (or 0 to wait indefinitely).
     */
    synchronized public void setTimeout(int timeoutMilliseconds) {
        // Negative values are rejected before anything changes; 0 keeps the wait-forever
        // behaviour.
        if (timeoutMilliseconds < 0) {
            throw new IllegalArgumentException("Invalid timeout value: " + timeoutMilliseconds);
        }
        ExtendedLoggerManager.logMessage("debug", "NAServer setting timeout : "
                + timeoutMilliseconds, NaServer.class.getName());
        _timeOut = timeoutMilliseconds;
    }

    /**
     * Get the maximum time to wait for an API response.
     * 
     * @see NaServer#setTimeout(int)
     * 
     * @return The timeout value in milliseconds.
     */
    synchronized public int getTimeout() {
        ExtendedLoggerManager.logMessage("debug", "NAServer get timeout : " + _timeOut,
                NaServer.class.getName());
        return _timeOut;
    }

    /**
     * Get the API server type, one of the SERVER_TYPE_* constants.
     * 
     * @return int Server type.
     */
    synchronized public int getServerType() {
        ExtendedLoggerManager.logMessage("debug", "NAServer get server type : " + _type,
                NaServer.class.getName());
        return _type;
    }

    /*
     * What is the appropriate URI for this system?
     */
    private String getURISuffix() {
        // Any unrecognised type falls through to the filer path, and an OCUM server shares the DFM
        // path.
        switch (_type) {
        default:
        case SERVER_TYPE_FILER:
            return FILER_REQUEST_URI;
        case SERVER_TYPE_AGENT:
            return AGENT_REQUEST_URI;
        case SERVER_TYPE_DFM:
            return DFM_REQUEST_URI;
        case SERVER_TYPE_NETCACHE:
            return NETCACHE_REQUEST_URI;
        case SERVER_TYPE_OCUM:
            return DFM_REQUEST_URI;
        }

    }

    /**
     * Set the server type, one of the SERVER_TYPE_* constants.
     * SERVER_TYPE_OCUM also switches to HTTPS on port 443.
     * 
     * @param type
     *            Server type.
     */
    synchronized public void setServerType(int type) {
        // Only OCUM changes more than the type: it forces HTTPS and stores port 443 in _port, so
        // after a later switch to another type the port stays 443 until setPort(0) restores the
        // type default.
        switch (type) {
            case SERVER_TYPE_FILER:
            case SERVER_TYPE_NETCACHE:
            case SERVER_TYPE_AGENT:
            case SERVER_TYPE_DFM:
                _type = type;
                break;
            case SERVER_TYPE_OCUM:
                _type = type;
                _transport = TRANSPORT_TYPE_HTTPS;
                _port = TCP_PORT_OCUM;
                break;
            default:
                throw new IllegalArgumentException("Unknown API server type: " + type);
        }
    }

    /**
     * Get the API server transport type. Currently either TRANSPORT_TYPE_HTTPS
     * or TRANSPORT_TYPE_HTTP.
     * 
     * @return Transport type.
     */
    synchronized public int getTransportType() {
        return _transport;
    }

    /**
     * Set the API server transport type. Currently either TRANSPORT_TYPE_HTTPS
     * or TRANSPORT_TYPE_HTTP.
     * 
     * @param type
     *            Transport type.
     */
    synchronized public void setTransportType(int type) {
        // HTTP is refused for an OCUM server; unknown values throw before any field changes.
        switch (type) {
            case TRANSPORT_TYPE_HTTPS:
                _transport = type;
                break;
            case TRANSPORT_TYPE_HTTP:
                if (_type == SERVER_TYPE_OCUM) {
                    throw new IllegalArgumentException("'SERVER_TYPE_OCUM' " +
                            "does not support 'TRANSPORT_TYPE_HTTP'");
                }
                _transport = type;
                break;
            default:
                throw new IllegalArgumentException("Unknown API transport type: " + type);
        }

        // Client-certificate authentication only makes sense over HTTPS, so leaving HTTPS turns it
        // off in AuthInfo.
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            /* Disable client certificate authentication if Transport type is changed. */
            _authInfo.disableCBA();
        }

        // The TLS flag comes from the static table shared by all NaServer objects: the first HTTPS
        // setup for a name stores true, and after invokeHTTP has recorded a failed TLS attempt a
        // new object for that name starts with TLS off. This also overwrites an earlier enableTLS
        // or disableTLS call, so those belong after the transport is set.
        if (_transport == TRANSPORT_TYPE_HTTPS) {
            Boolean value = (Boolean)tlsInUse.get(_serverName);
            if (value == null) {
                value = Boolean.TRUE;
                tlsInUse.put(_serverName, value);
            }
            _useTLS = value.booleanValue();
        }
    }

    /**
     * Used to set the administrator username and password for this connection.
     * Will be used in all further RPCs.
     * 
     * @param user
     *            The administrator username.
     * @param password
     *            The administrator password.
     */
    public void setAdminUser(String user, String password) {
        // The pair is sent as HTTP basic authorization on every request unless the style is
        // host-equiv; it is not used by the RPC path.
        ExtendedLoggerManager.logMessage("debug", "NAServer setting AdminUser", NaServer.class.getName());
        _login = user;
        _password = password;
    }

    /**
     * Changes the authentication style used to communicate with the server.
     * Default value is STYLE_LOGIN_PASSWORD.
     * 
     * @param style
     *            Must be one of STYLE_LOGIN_PASSWORD, STYLE_HOSTSEQUIV,
     *            STYLE_RPC or STYLE_CERTIFICATE
     * 
     * @exception IllegalArgumentException
     */
    public void setStyle(int style) {
        ExtendedLoggerManager.logMessage("debug", "NAServer setting style : " + style,
                NaServer.class.getName());
        // Validation comes first, so an invalid style leaves the transport, the certificate
        // settings and _style unchanged.
        if (STYLE_LOGIN_PASSWORD != style &&
                STYLE_HOSTSEQUIV != style &&
                STYLE_RPC != style &&
                STYLE_CERTIFICATE != style) {
            throw new IllegalArgumentException("Invalid style: " + style);
        }

        // Order matters: HTTPS is set before enabling server certificate verification, because
        // enableServerCertVerification throws IllegalStateException on any other transport.
        if (STYLE_CERTIFICATE == style) {
            setTransportType(TRANSPORT_TYPE_HTTPS);
            _authInfo.enableCBA();
            enableServerCertVerification();
        } else {
            // Any style other than certificate turns client-certificate authentication off again,
            // so switching from STYLE_CERTIFICATE back to login and password stops sending the
            // client certificate.
            _authInfo.disableCBA();
        }

        // The style is stored last, after every step that can throw.
        _style = style;
    }

    /**
     * Turns on debugging output.
     * 
     * <p>
     * 
     * <li><strong>Positive values:</strong> connection handling is reported
     * on stderr; from level 2 on the response bodies are printed as well.
     * <li>
     * <strong>-1:</strong> the request and response XML are printed on stdout.
     * 
     * @param snoop
     *            The integer level of debug logging you wish for.
     */
    public void setSnoop(int snoop) {
        // The instance level controls this object's printing, while the static HTTPClient level is
        // shared by every client in the JVM, so the last setSnoop call on any NaServer sets it for
        // all.
        _snoop = snoop;
        setHttpClientSnoop(snoop);
    }

    /**
     * Method to assign the value for the HTTPClient.snoop variable
     * @param snoop
     *            The integer level of debug logging you wish for.
     */
    synchronized static private void setHttpClientSnoop(int snoop) {
        // Synchronized on the class, so concurrent setSnoop calls from different NaServer objects
        // do not interleave their writes to the shared static field.
        HTTPClient.snoop = snoop;
    }

    /**
     * Get the authentication style to be used
     * 
     * @return int Integer representation of value of the API style
     */
    public int getStyle() {
        ExtendedLoggerManager.logMessage("debug", "NAServer get style : " + _style,
                NaServer.class.getName());
        return _style;
    }

    /**
     * Used to pass a NaElement object to the server which will make the
     * appropriate invocation and return either a NaElement or throw an
     * NaAPIFailedException
     * 
     * @param input
     *            The element to be sent
     * @return NaElement The results in a NaElement object.
     * @throws IOException
     *             If any communications error occurred talking to the filer.
     * @throws NaAPIFailedException
     *             If the API returned a non-success status.
     * @throws NaProtocolException
     *             If we got results we could not understand.
     */
    public NaElement invokeElem(NaElement input) throws IOException,
            NaAuthenticationException, NaAPIFailedException,
            NaProtocolException {
        // Works in two stages: invokeElemForXML returns the reply text with its DOCTYPE removed,
        // and this method parses it and decides between returning an element and throwing.
        ExtendedLoggerManager.logMessage("info", "NaServer Invoke Element called: " + 
                input.getName(),
                NaServer.class.getName());
        String responseXml = invokeElemForXML(input);
        NaElement netapp;
        try {
            // The reply is already fully in memory, so it is parsed from a StringReader.
            netapp = NaParser.parseTree(new StringReader(responseXml));
        } catch (IOException ioe) {
            ExtendedLoggerManager.logMessage("error","I/O error during XML parsing" , NaServer.class.getName());
            // An I/O error while reading an in-memory string is reported as NaError, not as the
            // declared IOException, so callers catching IOException will not see it.
            throw new NaError("I/O error during XML parsing", ioe);
        } catch (SAXException se) {
            ExtendedLoggerManager.logMessage("error","Malformed XML" , NaServer.class.getName());
            throw new NaProtocolException("Malformed XML", se);
        }

        // Anything other than a root named netapp is a protocol error.
        if (null != netapp && netapp.getName().equals("netapp")) {
            // A single-result reply has at most one child, or two when the second is trace-output;
            // for example <netapp><results status='passed'>...</results></netapp> returns the
            // results element, while a reply with three children skips the status check and
            // returns the whole netapp element.
            if (netapp.getChildren().size() <= 1 ||
                    (netapp.getChildren().size() == 2 &&
                    netapp.getChildByName("trace-output") != null)) {
                // This is for old-style 'results' response.
                NaElement results = netapp.getChildByName("results");
                if ("passed".equals(results.getAttr("status"))) {
                    ExtendedLoggerManager.logMessage("debug", "NAServer Invoke method called" , 
                        NaServer.class.getName());
                    return results;
                }

                // A missing errno attribute is replaced by a fixed default code, and a non-numeric
                // one such as "abc" becomes a NaProtocolException instead of a
                // NaAPIFailedException.
                String errnoString = results.getAttr("errno");
                if (null == errnoString) {
                    errnoString = "13114";
                }
                int errno;
                try {
                    errno = Integer.parseInt(errnoString);
                } catch (NumberFormatException nfe) {
                    throw new NaProtocolException("Malformed errno code: " + errnoString, nfe);
                }
                // The reason attribute is passed through as it is and may be null when the server
                // sends none.
                throw new NaAPIFailedException(errno, results.getAttr("reason"));
            }
        } else {
            throw new NaProtocolException("Output from server doesn't contain <netapp> element.");
        }

        ExtendedLoggerManager.logMessage("debug", "NAServer Invoke method called" , 
                NaServer.class.getName());
        // For multi-result replies no status is checked here; each results child has to be
        // examined by the caller.
        return netapp;
    }

    /**
     * Used to pass a NaElement object (which encapsulates an XML API request)
     * to the server which will make the appropriate invocation and return the
     * server's output in an XML string (rather than a parsed NaElement tree
     * as in the {@link NaServer#invokeElem(NaElement)} method).
     * 
     * @param input
     *            The API input element to be sent.
     * @return String The server's output as an XML string.
     * @throws IOException
     *             If any communications error occurred talking to the filer.
     * @throws NaAuthenticationException
     *             If authentication problem occurred.
     * @throws NaAPIFailedException
     *             If the API returned a non-success status.
     * @throws NaProtocolException
     *             If we got results we could not understand.
     */
    public String invokeElemForXML(NaElement input)
            throws IOException, NaAuthenticationException,
            NaAPIFailedException, NaProtocolException {
        // Both flags are reset on every call and then read by invokeHTTP later in the same call,
        // which is why they are set before the transport is chosen.
        ExtendedLoggerManager.logMessage("info", "NAServer invokeElemForXML called " + 
                input.getName() , NaServer.class.getName());
        multipleApis = false;
        apiAttributeSet = false;
        // An input named netapp holds several API calls; when it also has both version and xmlns
        // attributes, invokeHTTP sends it unchanged instead of wrapping it in a generated root.
        if (input.getName().equals("netapp")) {
            multipleApis = true;
            if(input.getAttr("version") != null
                    && input.getAttr("xmlns") != null) {
                apiAttributeSet = true;
            }
        }
        // The element's string form is the request body; wrapping and the XML prolog are added by
        // the transport method.
        String outputBody = input.toString();

        String responseXml;
        // Only STYLE_RPC uses the RPC target; every other style, certificate included, goes over
        // HTTP.
        if (STYLE_RPC == _style) {
            responseXml = invokeRPC(outputBody);
        } else {
            responseXml = invokeHTTP(outputBody);
        }

        // With snoop -1 the raw reply is kept and printed before any checks, so it is visible even
        // when the checks below throw.
        if (_snoop == -1) { // If "-1" we store raw xml output
            setRawXMLOutput(responseXml);
            System.out.println("OUTPUT:\n" + responseXml);
        }

        if (_snoop > 1) {
            System.err.println(
                    "BODY =====\n" + responseXml + "\n===== END BODY");
        }

        //
        // Remove everything from <!DOCTYPE up to the <netapp tag, keeping
        // what precedes the DOCTYPE and everything from <netapp on.
        //
        if (0 == responseXml.length()) {
            // An empty body is rejected before the DOCTYPE search, since indexOf on it would
            // report the same missing DOCTYPE with a less useful message.
            ExtendedLoggerManager.logMessage("error", "body of server response empty" ,
                    NaServer.class.getName());
            throw new NaProtocolException("body of server response empty");
        }
        int docTypeStart = responseXml.indexOf("<!DOCTYPE");
        int netappStart = responseXml.indexOf("<netapp");

        /*
         * if we don't have a !DOCTYPE in the string, we might as well give up,
         * since this means we have not enough information to continue.
         */
        if (docTypeStart < 0) {
            // A reply without a DOCTYPE is treated as unusable, even if it contains a netapp
            // element.
            ExtendedLoggerManager.logMessage("error", "server response did not contain <!DOCTYPE>" , 
                    NaServer.class.getName());
            throw new NaProtocolException("server response did not contain <!DOCTYPE>");
        }
        /* if we don't have the <netapp tag, the response won't parse */
        if (netappStart < 0) {
            /* find the end of the missing tag */
            int nextTagStart = responseXml.indexOf("<", docTypeStart);
            // Unlike the DOCTYPE case, the error message here includes the server's text, so the
            // caller can see which element came back instead of netapp.
            if (nextTagStart < 0) { /* if we don't find a new tag ... */
                ExtendedLoggerManager.logMessage("error","Output from server doesn't contain <netapp> element." , 
                        NaServer.class.getName());
                throw new NaProtocolException( 
                        "Output from server doesn't contain <netapp> element.");
            } else { /* otherwise, we can report what tag is causing us grief */
                ExtendedLoggerManager.logMessage("error","Unexpected tag found: " + responseXml.substring(0, docTypeStart) + 
                        responseXml.substring(nextTagStart) , NaServer.class.getName());
                throw new NaProtocolException(
                        "Unexpected tag found: " + responseXml.substring(0, docTypeStart)
                        + responseXml.substring(nextTagStart));
            }
        }
        // The DOCTYPE and anything between it and the netapp start are dropped, so the parser
        // never sees the external DTD reference; for example "<?xml ...?>\n<!DOCTYPE netapp SYSTEM
        // '...'>\n<netapp ...>" becomes "<?xml ...?>\n<netapp ...>".
        StringBuffer newResponseXml = new StringBuffer();
        newResponseXml.append(responseXml.substring(0, docTypeStart));
        newResponseXml.append(responseXml.substring(netappStart));
        responseXml = newResponseXml.toString();

        if (_snoop > 1) {
            System.err.println(
                    "MODIFIED BODY =====\n" + responseXml + "\n===== END MODIFIED BODY");
        }

        return responseXml;
    }

    /*
     * Used to pass a string (which presumably represents an XMLrequest)
     * to a filer and get back the filer's response in a string.
     */
    private String invokeHTTP(String body)
            throws IOException, NaAuthenticationException,
            NaProtocolException {
        ExtendedLoggerManager.logMessage("info", "NAServer invokeHTTP called with URI : " + 
                getURISuffix() + " and Request method : " + HTTPRequest.METHOD_POST , 
                NaServer.class.getName());

        // Every request is a POST with HTTP/1.0 to the path for the current server type.
        HTTPRequest htreq = new HTTPRequest(HTTPRequest.METHOD_POST, getURISuffix(), HTTPRequest.VERSION_1_0);
        byte[] bodyBytes;

        // A vfiler or vserver name, if set, becomes an attribute on the generated root element, so
        // the server runs the request in that context.
        String vfilerTag = "";
        if (_vfiler != null) {
            vfilerTag = " vfiler='" + _vfiler + "'";
        }

        // The application name is static, so one setApplicationName call tags the requests of
        // every NaServer object.
        String appTag = "";
        if (nmsdkAppName != null) {
            appTag = " nmsdk_app='" + nmsdkAppName + "'";
        }

        // A NetCache server falls to the default case and gets no XML prolog or DOCTYPE at all.
        String startTag = "";

        try {
            switch (_type) {
                case SERVER_TYPE_FILER:
                    startTag = FILER_XML_REQUEST;
                    break;
                case SERVER_TYPE_AGENT:
                    startTag = AGENT_XML_REQUEST;
                    break;
                case SERVER_TYPE_DFM:
                    startTag = DFM_XML_REQUEST;
                    break;
                case SERVER_TYPE_OCUM:
                    startTag = DFM_XML_REQUEST;
                    break;
                default:
                    break;
            }

            if (apiAttributeSet) {
                // With version and xmlns already on the caller's root, the body is sent as it is
                // after the prolog: no version, vfiler, nmsdk or application attributes are added.
                bodyBytes = (startTag +
                        body +
                        "\r\n").getBytes("UTF-8");
            } else {
                if (multipleApis) {
                    // The caller's root tags are stripped so the body sits inside the generated
                    // root; for example "<netapp><a/><b/></netapp>" becomes "<a/><b/>".
                    body = (body.replaceFirst("<netapp>", "")).replaceAll("</netapp>", "");
                }
                // The generated root carries the API version, for example version='1.21' for major
                // 1 and minor 21, plus the namespace, vfiler, SDK and application attributes, and
                // is encoded as UTF-8.
                bodyBytes = (startTag +
                        "<netapp version='" + _major + "." + _minor + "'" +
                        " xmlns='" + FILER_NAMESPACE + "'" + vfilerTag +
                        " nmsdk_version='" + NMSDK_VERSION + "'" +
                        " nmsdk_platform='" + NMSDK_PLATFORM + "'" +
                        " nmsdk_language='" + NMSDK_LANGUAGE + "'" +
                        appTag + ">" +
                        body + "</netapp>" +
                        "\r\n").getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException uee) {
            // The JVM always supports UTF-8, so this branch only satisfies the checked exception;
            // it surfaces as NaError.
            throw new NaError("Failed UTF-8 encoding", uee);
        }

        if (_snoop == -1) {
            // This snoop printout is built separately from bodyBytes; what the server receives is
            // the bodyBytes built above.
            System.out.println("INPUT:\n" +
                    startTag +
                    "<netapp" + vfilerTag +
                    " xmlns='" + FILER_NAMESPACE + " '" +
                    "  version='" + _major + "." + _minor + "'" +
                    " nmsdk_version='" + NMSDK_VERSION + "'" +
                    " nmsdk_platform='" + NMSDK_PLATFORM + "'" +
                    " nmsdk_language='" + NMSDK_LANGUAGE + "'" +
                    appTag + ">" +
                    body + "</netapp>" +
                    "\r\n");
        }

        // Content-Length is taken from the encoded bytes, not the character count, so a body with
        // one 'é' counts that character as two bytes.
        htreq.setContents(bodyBytes);
        // A cookie set through setCookie is sent with every request until it is replaced or set to
        // null.
        if (cookieValue != null) {
            htreq.setHeader("Cookie", cookieValue);
        }
        htreq.setHeader("Content-Length", "" + bodyBytes.length);

        // Login and password go out as basic authorization for every style except host-equiv,
        // including certificate style.
        if (STYLE_HOSTSEQUIV != _style) {
            htreq.setBasicAuthorization(_login, _password);
        }

        // The request asks for a persistent connection only when keep-alive is enabled; whether it
        // is kept also depends on the response.
        if (_keepAlive) {
            htreq.setHeader("Connection", "Keep-Alive");
        }

        // The loop ends with a returned body or an exception; it repeats only for a stale reused
        // connection or a single TLS fallback. Each pass either uses up a cached client or opens a
        // new one, and a failure on a new one throws, so it cannot spin forever.
        while (true) {

            // A use count of 0 marks a client that has never sent a request, which decides below
            // whether a failure is retried.
            HTTPClient conn = getSession();
            boolean isNewConnection = 0 == conn.getUseCount();

            if (_snoop > 0) {
                System.err.println(isNewConnection
                        ? "*** Using new connection"
                        : "*** Reusing existing connection");
            }

            HTTPResponse htres;

            try {
                htres = conn.doRequest(htreq);
            } catch (IOException ex) {

                // A connection that failed is always closed and never cached. The fallback below
                // needs both TLS and SSLv3 enabled, an SSLException cause and "bad_record_mac" in
                // the message.
                conn.close();

                // If SSLv3 is allowed and the TLS attempt failed with a bad
                // record MAC, remember that for this server and retry without TLS.
                if (_useTLS && _useSSL && ex.getCause() instanceof SSLException) {
                    // On a fallback the static table marks this server name as not using TLS and
                    // _useTLS drops to false; on the next pass getSession finds the cached TLS
                    // clients incompatible, closes them and opens a connection without TLS. Since
                    // _useTLS is now false, this branch cannot repeat.
                    String message = ex.getMessage();
                    if (message != null && message.indexOf("bad_record_mac") != -1) {
                        tlsInUse.put(_serverName, Boolean.FALSE);
                        _useTLS = false;

                        if (_snoop > 0) {
                            System.err.println("*** Failed TLS attempt for server " + _serverName +
                                    ", trying SSLv3 ..");
                        }
                        continue;
                    }
                }

                // A failure on a new connection is final; a reused one may
                // have gone stale, so try again with another connection.
                if (isNewConnection) {
                    // A new connection that fails means the server itself cannot be reached, so
                    // the error goes straight to the caller.
                    throw  ex;
                }

                if (_snoop > 0) {
                    System.err.println("*** Failed attempt (" +
                            ex +
                            ") trying again");
                }
                continue;
            } catch (HTTPException hex) {
                conn.close();
                // An HTTP protocol error is never retried and is reported as NaProtocolException.
                throw new NaProtocolException("HTTP protocol error", hex);
            }
            // Cache this connection for reuse if we can.

            if (_keepAlive && htres.canKeepAlive()) {
                // Caching happens before the status checks below, so a connection that returned a
                // 401 or another error status is still reused when keep-alive allows it.
                if (_snoop > 0) {
                    System.err.println("*** Saving connection for future use");
                }
                cacheSession(conn);
            } else {
                if (_snoop > 0) {
                    System.err.println("*** Closing non-reusable connection");
                }
                conn.close();
            }

            // A 401 is reported separately from other statuses so that callers can tell a
            // credential problem apart.
            if (401 == htres.getStatusCode()) {
                ExtendedLoggerManager.logMessage("error", "Authorization failed" , 
                        NaServer.class.getName());
                throw new NaAuthenticationException("Authorization failed");
            }

            // Every status other than 200 is a protocol error carrying the code and reason phrase,
            // for example "Unexpected HTTP response: 500 Internal Server Error".
            if (200 != htres.getStatusCode()) {
                ExtendedLoggerManager.logMessage("error", "Unexpected HTTP response: " + 
                        htres.getStatusCode() + " " +
                        htres.getReasonPhrase() , NaServer.class.getName());
                throw new NaProtocolException(
                        "Unexpected HTTP response: " + htres.getStatusCode() + " " + htres.getReasonPhrase());
            }

            try {
                // The body is always decoded as UTF-8, matching the encoding of the request.
                return new String(htres.getContents(), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new NaError("Failed UTF-8 decoding", uee);
            }
        } // end while
    }

    /**
     * This method parses the given XML string into a NaElement instance
     * and returns it.
     *
     * @param resString string containing raw XML output.
     * @return NaElement instance containing the parsed XML
     * @throws IOException
     *             If any communications error occurred talking to the filer.
     * @throws SAXException
     *             If XML could not be parsed, invalid XML.
     * @throws NaProtocolException
     *             If we got results we could not understand.
     */
    public NaElement getXMLParseInput(String resString) throws IOException, SAXException,
            NaProtocolException {
        try {
            // Same error mapping as invokeElem, but no status check: the root element is returned
            // as parsed, and SAXException never escapes despite the throws clause.
            return NaParser.parseTree(new StringReader(resString));
        } catch (IOException ioe) {
            throw new NaError("I/O error during XML parsing", ioe);
        } catch (SAXException se) {
            throw new NaProtocolException("Malformed XML", se);
        }
    }

    /**
     * This method caches the given string into _rawXMLOutput object variable.
     *
     * @param responseXml String instance to store.
     */
    private void setRawXMLOutput(String responseXml) {
        // Written only when snoop is -1, from invokeElemForXML; otherwise the field keeps its last
        // value.
        _rawXMLOutput = responseXml;
    }

    /*
     * Used to pass a string (which presumably represents an XMLrequest)
     * to a target using the RPC mechanism. Returns a string
     */
    private String invokeRPC(String body)
            throws IOException, NaAuthenticationException,
            NaProtocolException {
        // Load NaRPCTarget by name at runtime.
        ExtendedLoggerManager.logMessage("info", "NAServer InvokeRPC called" , 
                NaServer.class.getName());
        // The RPC target is loaded by name on every call and created with Class.newInstance, which
        // needs a public no-argument constructor. It receives the caller's server name, not the
        // resolved address, and a body wrapped in a netapp root with only the version and
        // namespace, without prolog, vfiler or SDK attributes.
        NaInvokable target;
        try {
            // Each load failure becomes NaError with a specific message rather than the declared
            // IOException.
            Class cls = Class.forName("netapp.manage.NaRPCTarget");
            target = (NaInvokable) cls.newInstance();
        } catch (ClassNotFoundException cnfe) {
            ExtendedLoggerManager.logMessage("error","Failed to load RPC library" , NaServer.class.getName());
            throw new NaError("Failed to load RPC library", cnfe);
        } catch (InstantiationException ie) {
            ExtendedLoggerManager.logMessage("error","Failed to instantiate RPC library: " , NaServer.class.getName());
            throw new NaError("Failed to instantiate RPC library", ie);
        } catch (IllegalAccessException iae) {
            ExtendedLoggerManager.logMessage("error","Illegal access loading RPC library" , NaServer.class.getName());
            throw new NaError("Illegal access loading RPC library", iae);
        }

        // Set the server
        target.setHostname(_serverName);

        // Do the invocation
        return target.invoke("<netapp" +
                " version='" + _major + "." + _minor + "'" +
                " xmlns='" + FILER_NAMESPACE + "'>" +
                body + "</netapp>" +
                "\r\n");
    }

    /**
     * Used only by toString; an unrecognised transport value is printed as its number.
     */
    private String getTransportString() {
        switch (_transport) {
            case TRANSPORT_TYPE_HTTP:
                return "HTTP";
            case TRANSPORT_TYPE_HTTPS:
                return "HTTPS";
            default:
                return Integer.toString(_transport);
        }
    }

    /**
     * Used only by toString; each known style maps to a short label and an unknown value prints as
     * its number.
     */
    private String getAuthStyleString() {
        switch (_style) {
            case STYLE_LOGIN_PASSWORD:
                return "password";
            case STYLE_HOSTSEQUIV:
                return "host-equiv";
            case STYLE_RPC:
                return "RPC";
            case STYLE_CERTIFICATE:
                return "CERTIFICATE";
            default:
                return Integer.toString(_style);
        }
    }

    /**
     * Used to return a string representation of the NaServer object.
     * 
     * @return String String representation of the object.
     */
    public String toString() {
        // Shows the effective values: getPort gives the type default when no port was set, the
        // password is always printed as a placeholder, and the host name may need a lookup when
        // _server came from an IP address.
        StringBuffer sb = new StringBuffer();
        sb.append("[ ");
        // The address is only resolved on the first request
        sb.append("server=" + (_server != null ? _server.getHostName() : _serverName));
        sb.append(",");
        sb.append("uri=" + getURISuffix());
        sb.append(",");
        sb.append("login=" + _login);
        sb.append(",");
        sb.append("password=(hidden)");
        sb.append(",");
        sb.append("auth-style=" + getAuthStyleString());
        sb.append(",");
        sb.append("protocol=" + getTransportString());
        sb.append(",");
        sb.append("port=" + getPort());
        sb.append(",");
        sb.append("version=" + _major + "." + _minor);
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Direct the API calls to the specified vfiler. This only is supported
     * when the ONTAPI version is at least 1.7 or greater.
     * 
     * @param vfiler
     *            The name of the vfiler to tunnel requests to.
     * @exception IllegalArgumentException
     */
    synchronized public void setVfilerTunneling(String vfiler) {
        // Major and minor are checked separately: 1.7 and 1.10 pass, 1.6 throws and leaves the
        // previous vfiler in place. A null name is accepted and turns tunnelling off.
        if (_major >= 1 && _minor >= 7) {
            _vfiler = vfiler;
        } else {
            throw new IllegalArgumentException("ONTAPI version must be at least 1.7 to send API to a vfiler");
        }
    }
    
    /**
     * Sets the cookie value.
     * @param cookieValue the value of the cookie
     */
    public void setCookie(String cookieValue) {
        // Stored as given; invokeHTTP sends it as the Cookie header whenever it is non-null.
        this.cookieValue = cookieValue;
    }
    
    /**
     * Gets the cookie value
     * @return the value of the cookie
     */
    public String getCookie() {
        return this.cookieValue;
    }

    /**
     * Direct the API calls to the specified vserver. This only is supported
     * when the ONTAPI version is at least 1.15 or greater. 
     *
     * @param vserver
     *            The name of the vserver to tunnel requests to.
     * @exception IllegalArgumentException
     */

    synchronized public void setVserver(String vserver) {
        ExtendedLoggerManager.logMessage("debug", "NAServer setVserver : " + vserver , 
                NaServer.class.getName());
        // Unlike setVfilerTunneling, null is rejected here.
        if (vserver == null) {
            ExtendedLoggerManager.logMessage("error", "vserver name must not be null" , 
                    NaServer.class.getName());
            throw new NullPointerException("vserver name must not be null");
        }

        // Major and minor are checked separately, so 1.15 passes and 1.14 throws; the name shares
        // the _vfiler field, so setVserver and setVfilerTunneling overwrite each other and both
        // reach the server as the vfiler attribute.
        if (_major >= 1 && _minor >= 15) {
            _vfiler = vserver;
        } else {
            ExtendedLoggerManager.logMessage("error", "ONTAPI version must be at least 1.15 to send API to a vserver" , 
                    NaServer.class.getName());
            throw new IllegalArgumentException("ONTAPI version"
                    + " must be at least 1.15 to send API to a vserver");
        }
    }

    /**
     * Get the vserver name for which the API calls are directed to.
     *
     * @return String A string used to specify the name of the vserver being
     *         used in the sessions.
     */
    synchronized public String getVserver() {
        // Returns whichever of setVserver or setVfilerTunneling ran last, or null.
        ExtendedLoggerManager.logMessage("debug", "NAServer getVserver : " + _vfiler , 
                NaServer.class.getName());
        return _vfiler;
    }

    /**
     * Sets the keystore file to be used. This can be either a JKS or PKCS12 keystore.
     *
     * @param keyStoreFile   Keystore file
     * @param keyStorePassword    Keystore password
     */

    public void setKeyStore(String keyStoreFile, String keyStorePassword) {
        // A null private-key password is passed on to AuthInfo for the two-argument form.
        setKeyStore(keyStoreFile, keyStorePassword, null);
    }

    /**
     * Sets the keystore file to be used. This can be either a JKS or PKCS12 keystore.
     *
     * @param keyStoreFile   Keystore file
     * @param keyStorePassword    Keystore password
     * @param keyPassword      Private key password
     */

    public void setKeyStore(String keyStoreFile, String keyStorePassword, String keyPassword) {
        // Only the file is checked here; a null password is passed on to AuthInfo as it is.
        if (keyStoreFile == null) {
            throw new IllegalArgumentException("KeyStore file cannot be null");
        }

        _authInfo.setKeyStore(keyStoreFile, keyStorePassword, keyPassword);
    }

    /**
     * Sets the keystore type to be used.
     *
     * @param keyStoreType   Keystore type
     */

    public void setKeyStoreType(int keyStoreType) {
        // The two constants map to the standard Java KeyStore type names; any other value throws
        // and leaves the previous type unchanged.
        switch (keyStoreType) {
            case KEYSTORE_TYPE_JKS:
                _authInfo.setKeyStoreType("JKS");
                break;
            case KEYSTORE_TYPE_PKCS12:
                _authInfo.setKeyStoreType("PKCS12");
                break;
            default:
                throw new IllegalArgumentException("Invalid keystore type: " + keyStoreType);
        }
    }

    /**
     * Enables verification of server certificate sent on SSL connections.
     * Only allowed for HTTPS transport.
     */

    public void enableServerCertVerification() {
        // Rejected on plain HTTP; setStyle(STYLE_CERTIFICATE) sets HTTPS just before calling this,
        // which is why it does not throw there.
        ExtendedLoggerManager.logMessage("debug", "NAServer enableServerCertVerification called" , 
                NaServer.class.getName());
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            ExtendedLoggerManager.logMessage("error", "Server certificate verification can only be enabled "
                    + "for HTTPS transport" , NaServer.class.getName());            
            throw new IllegalStateException("Server certificate verification can only be enabled "
                    + "for HTTPS transport");
        }

        _authInfo.enableServerCertVerification();
    }

    /**
     * Disables verification of server certificate sent on SSL connections.
     *
     */

    public void disableServerCertVerification() {
        ExtendedLoggerManager.logMessage("debug", "NAServer disableServerCertVerification called" , 
                NaServer.class.getName());
        // Like enabling, this is only accepted while the transport is HTTPS.
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            ExtendedLoggerManager.logMessage("error", "Server certificate verification can only be disabled "
                    + "for HTTPS transport" , NaServer.class.getName());
            throw new IllegalStateException("Server certificate verification can only be disabled "
                    + "for HTTPS transport");
        }

        _authInfo.disableServerCertVerification();
    }

    /**
     * Returns the boolean value of the flag which indicates whether
     * the server certificate verification is enabled
     *
     * @return true if server certificate verification is enabled
     */

    public boolean isServerCertVerificationEnabled() {
        // Delegates to AuthInfo, which also holds the state changed by
        // setStyle(STYLE_CERTIFICATE).
        return _authInfo.isServerCertVerificationEnabled();
    }

    /**
     * Enables server certificate verification against the hostname. To enable this,
     * server certificate verification should already be enabled.
     *
     */

    public void enableHostnameVerification() {
        // Hostname checking is layered on certificate checking, so enableServerCertVerification
        // must be called first or this throws.
        if (!_authInfo.isServerCertVerificationEnabled()) {
            throw new IllegalStateException("Server certificate verification is not enabled");
        }

        _authInfo.enableHostnameVerification();
    }

    /**
     * Disables server certificate verification against the hostname. Server
     * certificate verification should be enabled to be able to disable it.
     * 
     */

    public void disableHostnameVerification() {
        // The same order applies to turning hostname checking off: certificate verification must
        // already be on.
        if (!_authInfo.isServerCertVerificationEnabled()) {
            throw new IllegalStateException("Server certificate verification is not enabled");
        }

        _authInfo.disableHostnameVerification();
    }

    /**
     * Returns the boolean value of the flag which indicates whether the server
     * certificate verification against the hostname is enabled
     * 
     * @return true if server certificate verification against the hostname is
     *         enabled
     */

    public boolean isHostnameVerificationEnabled() {
        // Delegates to AuthInfo.
        return _authInfo.isHostnameVerificationEnabled();
    }

    /**
     * Sets the truststore file to be used during server certificate
     * verification.
     *
     * @param trustStoreFile   Truststore file
     */

    public void setTrustStore(String trustStoreFile) {
        // Only a null name is rejected here.
        if (trustStoreFile == null) {
            throw new IllegalArgumentException("TrustStore file cannot be null");
        }

        _authInfo.setTrustStore(trustStoreFile);
    }

    /**
     * Enables TLS protocol for SSL connections. This is the default protocol. 
     */

    public void enableTLS() {
        // Changes only this object's flag and not the static per-server table, so a later
        // setTransportType(TRANSPORT_TYPE_HTTPS) resets it from that table.
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            throw new IllegalStateException("TLS protocol can only be enabled for HTTPS transport");
        }

        _useTLS = true;
    }

    /**
     * Disables TLS protocol for SSL connections.
     */

    public void disableTLS() {
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            throw new IllegalStateException("TLS protocol can only be disabled for HTTPS transport");
        }

        // Cached connections made with TLS fail the compatibility check after this and are closed
        // by the next getSession call or watcher pass.
        _useTLS = false;
    }

    /**
     * Returns the boolean value of the flag which indicates whether
     * the TLS protocol is enabled.
     *
     * @return true if TLS protocol is enabled
     */

    public boolean isTLSEnabled() {
        // May already be false after a failed TLS attempt recorded by invokeHTTP, even if
        // disableTLS was never called.
        return _useTLS;
    }

    /**
     * Enables SSLv3 protocol for SSL connections. 
     */

    public void enableSSLv3() {
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            throw new IllegalStateException("SSL protocol can only be disabled for HTTPS transport");
        }

        // Enabling SSLv3 is a precondition for invokeHTTP's fallback from a failed TLS handshake;
        // without it such failures are thrown or retried like any other.
        _useSSL = true;
    }

    /**
     * Disables SSLv3 protocol for SSL connections. 
     */

    public void disableSSLv3() {
        if (_transport != TRANSPORT_TYPE_HTTPS) {
            throw new IllegalStateException("SSL protocol can only be disabled for HTTPS transport");
        }

        // Turning SSLv3 off also turns off the TLS fallback in invokeHTTP.
        _useSSL = false;
    }

    /**
     * Returns the boolean value of the flag which indicates whether
     * the SSLv3 protocol is enabled.
     *
     * @return true if SSLv3 protocol is enabled
     */

    public boolean isSSLv3Enabled() {
        return _useSSL;
    }

    /**
     * Sets the application name that the NMSDK client sends to identify itself
     * with the server when communicating.
     *
     * @param appName   the name of the calling application program
     */

    public static void setApplicationName(String appName) {
        // Static, so it affects every NaServer in the JVM; a non-null name adds an nmsdk_app
        // attribute to each generated request root, and null removes it.
        nmsdkAppName = appName;
    }

    /** Gets the applications name.
     *
     * @return String application name.
     */

    public static String getApplicationName() {
        return nmsdkAppName;
    }

    /**
     * Runs once while the class is initialised, through the NMSDK_PLATFORM field; every failure
     * path returns the plain os.name property, so building the platform string cannot stop the
     * class from loading.
     */
    private static String getPlatformInfo() {
        String osName = System.getProperty("os.name");
        String info = "";

        // On Windows the description comes from the registry rather than a shell command.
        if (osName.startsWith("Windows")) {
            info = getWindowsPlatformInfo();
            return info;
        }

        try {
            Runtime rt = Runtime.getRuntime();
            Process pr;
            BufferedReader in;
     
            String osNameTag = "";
            boolean isFile = true;

            // If a known release file exists, its first line and the processor from uname -p are
            // read; otherwise only uname -p runs and the name stays "Linux", giving for example
            // "Linux x86_64".
            if (osName.equals("Linux")) {
                osNameTag = "Linux";
                String[] command = {
                "sh",
                "-c",
                ""
                };
           
                if (new File("/etc/SuSE-release").exists()) {
                    command[2] = "head -n 1 /etc/SuSE-release && uname -p";
                } else if (new File("/etc/redhat-release").exists()) {
                    command[2] = "head -n 1 /etc/redhat-release && uname -p";
                } else {
                    command[2] = "uname -p";
                    isFile = false;
                }

                // The command must finish before its exit code is checked; any non-zero exit gives
                // up and returns os.name.
                pr = rt.exec(command);
                pr.waitFor();
                
                if (pr.exitValue() != 0) {
                    return osName;
                }

                // Output is read as UTF-8, falling back on the platform charset if that encoding
                // were missing.
                try {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), Charset.defaultCharset()));
                }

                if (isFile) {
                    osNameTag = in.readLine();
                }
                String osProc = in.readLine();
                in.close();

                // Keep only the part before a parenthesised suffix
                final Pattern pattern = Pattern.compile("(.*?) \\(.*?\\)");

                // Only the text before a parenthesised suffix is kept, so "Example Linux 7 (Core)"
                // becomes "Example Linux 7"; a release line without one stays as it is.
                if(null != osNameTag) {
                    Matcher matcher = pattern.matcher(osNameTag);
                    if (matcher.find()) {
                        osNameTag = matcher.group(1);
                    }
                }

                // Joins the name and the processor with a space; if the command printed fewer
                // lines than expected, the missing part appears as "null".
                info = osNameTag + " " + osProc;
             
            } else if (osName.equals("SunOS")) {
                // The first output line holds name, release and processor, the second the bit
                // width, so "64" becomes "64-bit".
                String[] command = {
                "sh",
                "-c",
                "uname -srp && isainfo -b"
                };
                pr = rt.exec(command);
                pr.waitFor();

                if (pr.exitValue() != 0) {
                    return osName;
                }

                try {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), Charset.defaultCharset()));
                }

                String osNameOsProc = in.readLine();
                String osBits = in.readLine() + "-bit";
                info = osNameOsProc + " " + osBits;
                in.close();

            } else if (osName.equals("HP-UX")) {
                // A single uname line with system name, release and machine type is used as it is.
                String[] command = {
                "sh",
                "-c",
                "uname -srm"
                };
                pr = rt.exec(command);
                pr.waitFor();

                if (pr.exitValue() != 0) {
                    return osName;
                }

                try {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), Charset.defaultCharset()));
                }
                info = in.readLine();
                in.close();

            } else if (osName.equals("AIX")) {
                // The three output lines are reordered: "AIX powerpc", a level line L and "64"
                // yield "AIX L powerpc 64-bit"; the first line is split on whitespace to separate
                // name and processor.
                String[] command = {
                "sh",
                "-c",
                "uname -sp && oslevel && getconf KERNEL_BITMODE"
                };
                pr = rt.exec(command);
                pr.waitFor();

                if (pr.exitValue() != 0) {
                    return osName;
                }

                try {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    in = new BufferedReader(
                            new InputStreamReader(pr.getInputStream(), Charset.defaultCharset()));
                }

                String osNameOsProc = in.readLine();
                String osQualifier = in.readLine();
                String osBits = in.readLine();
                in.close();

                if (null != osNameOsProc) {
                    String[] osInfo = osNameOsProc.split("\\s+");
                    String osNameOnly = osInfo[0];
                    String osProc = osInfo[1];
                    info = osNameOnly + " " + osQualifier + " " + osProc + " " + osBits + "-bit";
                }
            } else {
                // Any other system returns os.name without running a command.
                return osName;
            }
        } catch (IOException ioe) {
            // Besides I/O errors, the general catch also covers InterruptedException from waitFor,
            // so all failures fall back on os.name.
            return osName;
        } catch (Exception e) {
            return osName;
        }

        return info;
    }

    /**
     * Uses the product name from the registry plus the processor architecture when that can be
     * read as well; if the product name is missing, os.name is returned instead.
     */
    private static String getWindowsPlatformInfo() {
        String info = null;
        String productNameInfo = getWindowsRegistryValue(
                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                "ProductName");

        if (productNameInfo != null) {
            String procArchInfo = getWindowsRegistryValue(
                    "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
                    "PROCESSOR_ARCHITECTURE");
            if (procArchInfo != null) {
                info = productNameInfo + " " + procArchInfo;
            } else {
                info = productNameInfo;
            }
        } else {
            info = System.getProperty("os.name");
        }

        return info;
    }

    /*
     * Returns the value from windows registry
     * HKEY_LOCAL_MACHINE root to the key and variable specified
     */
    private static String getWindowsRegistryValue(String key, String var) {
        // Reads a registry value by calling private methods of the JDK's Preferences
        // implementation through reflection; the method names and parameter types must match that
        // class exactly, and any failure, such as a missing method, returns null instead of
        // throwing.
        byte[] regValue = null;

        final int HKEY_LOCAL_MACHINE = 0x80000002;
        final int KEY_READ = 0x20019;

        /* Private registry methods of the preferences implementation and their parameters */
        Class[] openArgTypes = { int.class, byte[].class, int.class };
        // These parameter lists must match the private methods' signatures, or getDeclaredMethod
        // throws and the lookup returns null.
        Class[] closeArgTypes = { int.class };
        Class[] queryArgTypes = { int.class, byte[].class };

        Method regOpenMethod;
        Method regCloseMethod;
        Method regQueryMethod;

        Integer hive = new Integer(HKEY_LOCAL_MACHINE);
        Integer mode = new Integer(KEY_READ);

        try {
            final Class rootClass = Preferences.userRoot().getClass();
            regOpenMethod = rootClass.getDeclaredMethod("WindowsRegOpenKey", openArgTypes);
            regCloseMethod = rootClass.getDeclaredMethod("WindowsRegCloseKey", closeArgTypes);
            regQueryMethod = rootClass.getDeclaredMethod("WindowsRegQueryValueEx", queryArgTypes);

            regOpenMethod.setAccessible(true);
            regQueryMethod.setAccessible(true);
            regCloseMethod.setAccessible(true);

            // The open call returns an int array whose first element is the key handle and whose
            // second is an error code.
            int[] keys = (int[]) regOpenMethod.invoke(null, hive, stringToByteArray(key), mode);

            /* a non-zero error code means the key could not be opened */
            if (keys[1] != 0) {
                // The key was not opened, so there is no handle to close.
                return null;
            }

            // The handle is boxed so it can be passed to the reflective query and close calls.
            Integer rootKey = keys[0];

            // The value is queried before the handle is closed; the name is sent as a
            // zero-terminated byte array.
            regValue = (byte[]) regQueryMethod.invoke(null, rootKey, stringToByteArray(var));
            regCloseMethod.invoke(null, rootKey);

            if (regValue == null) {
                return null;
            }

        } catch (ArrayIndexOutOfBoundsException ae) {
            // An unexpected shape of the array returned by the open call is treated as a missing
            // value.
            return null;
        } catch (Exception e) {
            return null;
        }

        try {
            // String.trim drops characters up to and including spaces, which removes the zero
            // terminator left at the end of the returned bytes.
            return new String(regValue, "UTF-8").trim();
        } catch (UnsupportedEncodingException uee) {
            return new String(regValue, Charset.defaultCharset()).trim();
        }
    }

    /*
     * Returns a zero-terminated byte array of the input string
     */
    private static byte[] stringToByteArray(String str) {
        // Each char is cast to a byte, keeping only its low eight bits, and one extra zero byte
        // ends the array; for example "ProductName" (11 chars) becomes 12 bytes ending in 0.
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }
}

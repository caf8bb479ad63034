/*
 * Stand-in for the storage server's XML management API, which can't be had here. It is not the
 * real server: it answers a short list of APIs by echoing their arguments back, and fails any
 * other API with errno 13005. It listens on loopback only, for the README's example and the tests.
 *
 * Settings (name=value on the command line, or Properties): http, https, rpc (ports; 0 takes a
 * free one, a missing one is not opened), user, password (Basic credentials), targets (the
 * comma-separated targets that api-proxy serves), keystore, storepass (the store that holds the
 * server's certificate and the client certificates it trusts).
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import netapp.manage.NaElement;
import netapp.manage.NaParser;
import netapp.manage.http.HTTPMessage;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

public class StorageServerStub {
    /**
     * The APIs answered with status passed.
     */
    public static final Set<String> SERVED_APIS =
            new HashSet<>(Arrays.asList("system-get-version", "volume-list-info", "volume-create"));

    private static final List<String> REQUEST_URIS = Arrays.asList(
            "/servlets/netapp.servlets.admin.XMLrequest_filer",
            "/servlets/netapp.servlets.admin.XMLrequest",
            "/apis/XMLrequest");

    private static final String REPLY_START = "<?xml version='1.0' encoding='UTF-8' ?>\n"
            + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\n"
            + "<netapp version='1.0' xmlns='http://www.netapp.com/filer/admin'>";

    private final String _user;
    private final String _password;
    private final Set<String> _targets;
    private final Map<String, ServerSocket> _listeners = new HashMap<>();

    /**
     * Open the listeners that the settings name and start serving them.
     */
    public StorageServerStub(Properties settings) throws Exception {
        _user = settings.getProperty("user", "admin");
        _password = settings.getProperty("password", "secret");
        _targets = new HashSet<>(Arrays.asList(settings.getProperty("targets", "filer1").split(",")));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (null != settings.getProperty("http")) {
            listen("http", new ServerSocket(Integer.parseInt(settings.getProperty("http")), 50, loopback));
        }
        if (null != settings.getProperty("rpc")) {
            listen("rpc", new ServerSocket(Integer.parseInt(settings.getProperty("rpc")), 50, loopback));
        }
        if (null != settings.getProperty("https")) {
            char[] pass = settings.getProperty("storepass", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(settings.getProperty("keystore", "stubs/standin.jks"))) {
                store.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                    .createServerSocket(Integer.parseInt(settings.getProperty("https")), 50, loopback);
            server.setWantClientAuth(true);
            listen("https", server);
        }
    }

    /**
     * The port that a listener (http, https or rpc) is bound to.
     */
    public int getPort(String listener) {
        return _listeners.get(listener).getLocalPort();
    }

    /**
     * Stop accepting connections.
     */
    public void close() throws IOException {
        for (ServerSocket server : _listeners.values()) {
            server.close();
        }
    }

    private void listen(String name, ServerSocket server) {
        _listeners.put(name, server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket sock = server.accept();
                    Thread t = new Thread(() -> serve(sock, "rpc".equals(name)));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
    }

    /*
     * RPC: one request, read until the client closes its sending side. HTTP: requests until the
     * client closes, or after the first one unless it asks for keep-alive.
     */
    private void serve(Socket sock, boolean rpc) {
        try (Socket s = sock) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (rpc) {
                out.write(reply(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean keepAlive = true;
            while (keepAlive) {
                HTTPRequest req = HTTPRequest.read(in);
                keepAlive = "Keep-Alive".equalsIgnoreCase(req.getHeader("Connection"));
                HTTPResponse res = answer(s, req);
                if (keepAlive) {
                    res.setHeader("Connection", "Keep-Alive");
                }
                res.write(out);
            }
        } catch (Exception e) {
            // the client went away or sent what can't be read
        }
    }

    private HTTPResponse answer(Socket sock, HTTPRequest req) throws Exception {
        if (HTTPMessage.METHOD_POST != req.getMethod() || !REQUEST_URIS.contains(req.getPath())) {
            return response(404, "Not Found", "");
        }
        if (!authorized(sock, req)) {
            return response(401, "Unauthorized", "");
        }
        return response(200, "OK", reply(new String(req.getContents(), StandardCharsets.UTF_8)));
    }

    /*
     * A client certificate that the store trusts; else the Basic credentials when they are sent;
     * else hosts-equiv trust for a reserved source port.
     */
    private boolean authorized(Socket sock, HTTPRequest req) {
        try {
            if (sock instanceof SSLSocket && 0 < ((SSLSocket) sock).getSession().getPeerCertificates().length) {
                return true;
            }
        } catch (SSLPeerUnverifiedException e) {
            // no client certificate
        }
        String auth = req.getHeader("Authorization");
        if (null != auth) {
            String expected = _user + ":" + _password;
            return auth.equals("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)));
        }
        // Any connection from a source port below 1024 is accepted here, with no check of the
        // client's host. Hosts.equiv trust normally also requires the client's host to appear in
        // the trusted-hosts list.
        return sock.getPort() < 1024;
    }

    private static HTTPResponse response(int code, String reason, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HTTPResponse res = new HTTPResponse(HTTPMessage.VERSION_1_0, code, reason);
        res.setHeader("Content-Length", "" + bytes.length);
        res.setContents(bytes);
        return res;
    }

    /**
     * The reply document: one results element per API element of the request.
     */
    String reply(String request) throws Exception {
        NaElement netapp = NaParser.parseTree(new StringReader(request));
        StringBuilder sb = new StringBuilder(REPLY_START);
        for (Object o : netapp.getChildren()) {
            NaElement api = (NaElement) o;
            // Nothing is carried out: served APIs only return their arguments and nothing is
            // stored. So a volume-create here is not seen by a later volume-list-info, unlike a
            // real storage system, where it creates the volume.
            sb.append("api-proxy".equals(api.getName()) ? proxy(api) : results(api));
        }
        return sb.append("</netapp>\n").toString();
    }

    private static String results(NaElement api) {
        if (!SERVED_APIS.contains(api.getName())) {
            return "<results status='failed' errno='13005' reason='Unable to find API: " + api.getName() + "'/>";
        }
        return "<results status='passed'>" + children(api) + "</results>";
    }

    private String proxy(NaElement call) {
        if (!_targets.contains(call.getChildContent("target"))) {
            return "<results status='failed' errno='13001' reason='Target not served'/>";
        }
        NaElement request = call.getChildByName("request");
        String name = request.getChildContent("name");
        NaElement args = request.getChildByName("args");
        String response;
        if (SERVED_APIS.contains(name)) {
            response = "<status>passed</status><results>" + (null == args ? "" : children(args)) + "</results>";
        } else {
            response = "<status>failed</status><errno>13005</errno>"
                    + new NaElement("reason", "Unable to find API: " + name);
        }
        return "<results status='passed'><response>" + response + "</response></results>";
    }

    private static String children(NaElement elem) {
        StringBuilder sb = new StringBuilder();
        for (Object child : elem.getChildren()) {
            sb.append(child);
        }
        return sb.toString();
    }

    /**
     * Start the stand-in with name=value settings, e.g. http=8080 https=8443 rpc=8111.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            settings.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
        }
        StorageServerStub stub = new StorageServerStub(settings);
        for (String name : stub._listeners.keySet()) {
            System.out.println("stand-in server: " + name + " on 127.0.0.1:" + stub.getPort(name));
        }
    }
}

/*
 * Runs NaServer over HTTPS against the shared server in stub, started once and closed after all
 * tests. The tests check default trust, certificate and hostname verification, the protocol
 * switches and client-certificate login. The helper https sets the transport, the HTTPS port and
 * the admin credentials. call sends one volume-list-info request and returns the reply's volume
 * child, which every passing case expects to be vol1.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPMessage;
import netapp.manage.http.HTTPRequest;

import standin.StorageServerStub;

class HttpsTest {
    /**
     * The same store serves as the trust store and, in clientCertificate, as the client key store.
     */
    private static final String STORE = "stubs/standin.jks";
    private static StorageServerStub stub;

    @BeforeAll
    static void start() throws Exception {
        stub = TestServers.standIn();
    }

    @AfterAll
    static void stop() throws IOException {
        stub.close();
    }

    private static NaServer https(NaServer server) {
        server.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        // Ports are looked up from stub by scheme name, because http and https listen on different
        // ports.
        server.setPort(stub.getPort("https"));
        server.setAdminUser("admin", "secret");
        return server;
    }

    private static String call(NaServer server) throws Exception {
        NaElement request = new NaElement("volume-list-info");
        request.addNewChild("volume", "vol1");
        return server.invokeElem(request).getChildContent("volume");
    }

    @Test
    void callsOverHttpsWithoutCertificateChecksByDefault() throws Exception {
        NaServer server = https(new NaServer("localhost"));
        assertEquals("vol1", call(server));

        // The bare client sends no credentials, so a 401 reply rather than an exception shows that
        // the TLS exchange itself succeeded.
        HTTPClient client = new HTTPClient(true, "localhost", stub.getPort("https"));
        try {
            HTTPRequest req = new HTTPRequest(HTTPMessage.METHOD_POST, "/apis/XMLrequest", HTTPMessage.VERSION_1_0);
            req.setHeader("Content-Length", "0");
            assertEquals(401, client.doRequest(req).getStatusCode(), "HTTPClient's own defaults keep TLS");
        } finally {
            client.close();
        }
    }

    @Test
    void certificateAndHostnameChecks(@TempDir Path dir) throws Exception {
        NaServer verified = https(new NaServer("localhost"));
        verified.enableServerCertVerification();
        verified.setTrustStore(STORE);
        assertEquals("vol1", call(verified));

        // getByAddress pairs the loopback address with the name wronghost without any lookup. The
        // connection therefore reaches the same server, while hostname verification checks a name
        // the certificate does not match.
        NaServer wrongHost = https(new NaServer(InetAddress.getByAddress("wronghost", new byte[] {127, 0, 0, 1})));
        wrongHost.enableServerCertVerification();
        wrongHost.setTrustStore(STORE);
        assertThrows(NaSSLException.class, () -> call(wrongHost));
        // Only hostname checking is dropped; chain checking stays on, and the same call now
        // passes.
        wrongHost.disableHostnameVerification();
        assertEquals("vol1", call(wrongHost));

        String other = dir.resolve("other.jks").toString();
        // keytool creates a new key pair for CN=localhost in a temp store. Trusting only that
        // store rejects the server's chain, and the exception keeps the chain the server sent,
        // whose first subject is CN=localhost.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "other", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", other, "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        NaServer untrusted = https(new NaServer("localhost"));
        untrusted.enableServerCertVerification();
        untrusted.setTrustStore(other);
        NaSSLException e = assertThrows(NaSSLException.class, () -> call(untrusted));
        assertEquals("CN=localhost", e.getCertificateChain()[0].getSubjectX500Principal().getName());
    }

    @Test
    void protocolSwitchesOnlyOnHttps() throws Exception {
        NaServer http = new NaServer("localhost");
        // Every protocol and verification switch throws IllegalStateException while the transport
        // is not HTTPS.
        assertThrows(IllegalStateException.class, http::enableTLS);
        assertThrows(IllegalStateException.class, http::disableTLS);
        assertThrows(IllegalStateException.class, http::enableSSLv3);
        assertThrows(IllegalStateException.class, http::disableSSLv3);
        assertThrows(IllegalStateException.class, http::enableServerCertVerification);

        NaServer server = https(new NaServer("localhost"));
        // With TLS disabled the call fails with IOException. Re-enabling TLS and turning SSLv3 on
        // and off again gives a working call.
        server.disableTLS();
        assertThrows(IOException.class, () -> call(server));
        server.enableTLS();
        server.enableSSLv3();
        server.disableSSLv3();
        assertEquals("vol1", call(server));
    }

    @Test
    void clientCertificate() throws Exception {
        // The same file loads under both key store type settings. STYLE_CERTIFICATE reaches the
        // HTTPS port without setTransportType and logs in with the client key instead of a
        // password.
        for (int type : new int[] {NaServer.KEYSTORE_TYPE_JKS, NaServer.KEYSTORE_TYPE_PKCS12}) {
            NaServer server = new NaServer("localhost");
            server.setPort(stub.getPort("https"));
            server.setStyle(NaServer.STYLE_CERTIFICATE);
            server.setTrustStore(STORE);
            server.setKeyStore(STORE, "changeit");
            server.setKeyStoreType(type);
            assertEquals("vol1", call(server));
        }
        NaServer noCertificate = https(new NaServer("localhost"));
        // Clearing the admin user leaves neither credentials nor a client certificate, which the
        // server refuses.
        noCertificate.setAdminUser(null, null);
        assertThrows(NaAuthenticationException.class, () -> call(noCertificate));
    }
}

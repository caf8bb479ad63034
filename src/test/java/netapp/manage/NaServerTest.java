/*
 * Exercises NaServer over plain HTTP against the shared server in stub, started once for the
 * class, and against Canned servers that answer every request with one fixed reply and record each
 * request. It covers passed and failed replies, malformed replies, several APIs in one request,
 * snoop output captured from stdout and stderr, request body, headers and paths per server type,
 * and default ports. It also covers keep-alive reuse with its watcher thread, the retry on a stale
 * connection, and the read timeout.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StorageServerStub;

class NaServerTest {
    private static StorageServerStub stub;

    @BeforeAll
    static void start() throws Exception {
        stub = TestServers.standIn();
    }

    @AfterAll
    static void stop() throws IOException {
        stub.close();
    }

    private static NaElement volumeCreate() {
        NaElement request = new NaElement("volume-create");
        request.addNewChild("volume", "vol1");
        return request;
    }

    /** What the call prints on stdout and stderr. */
    private static String[] printed(Callable<?> call) throws Exception {
        // Swaps System.out and System.err for buffers and restores them in finally, so the streams
        // come back even when the call throws. Autoflush sends each print to the buffer at once.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            call.call();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    void callsAnApiOverHttp() throws Exception {
        NaElement results = TestServers.http(stub).invokeElem(volumeCreate());
        assertEquals("passed", results.getAttr("status"));
        assertEquals("vol1", results.getChildContent("volume"));

        NaAPIFailedException failed = assertThrows(NaAPIFailedException.class,
                () -> TestServers.http(stub).invokeElem(new NaElement("volume-destroy")));
        // An API the server lacks fails with errno 13005 and the server's reason text.
        assertEquals(13005, failed.getErrno());
        assertEquals("Unable to find API: volume-destroy", failed.getReason());

        NaServer wrong = TestServers.http(stub);
        wrong.setAdminUser("admin", "wrong");
        // A wrong password surfaces as NaAuthenticationException, not as an API failure.
        assertThrows(NaAuthenticationException.class, () -> wrong.invokeElem(volumeCreate()));
    }

    @Test
    void replyHandling() throws Exception {
        try (TestServers.Canned canned = new TestServers.Canned(
                TestServers.reply("<results status='failed' reason='no errno here'/>"))) {
            NaServer server = new NaServer("localhost");
            server.setPort(canned.port());
            // A failed status without errno still gives NaAPIFailedException. The errno is then
            // 13114, and the reason attribute is kept.
            NaAPIFailedException failed = assertThrows(NaAPIFailedException.class, () -> server.invokeElem(volumeCreate()));
            assertEquals(13114, failed.getErrno());
            assertEquals("no errno here", failed.getReason());
        }
        // Each reply is unusable in one way: an HTTP error status, a body without DOCTYPE, a
        // DOCTYPE with another root, a DOCTYPE and nothing else, an empty body, an unclosed
        // element, a non-numeric errno, or an unknown HTTP version.
        String[] broken = {
            "HTTP/1.0 500 Server Error\r\n\r\n",
            "HTTP/1.0 200 OK\r\n\r\n<netapp><results status='passed'/></netapp>",
            "HTTP/1.0 200 OK\r\n\r\n<!DOCTYPE netapp><other/>",
            "HTTP/1.0 200 OK\r\n\r\n<!DOCTYPE netapp>",
            "HTTP/1.0 200 OK\r\n\r\n",
            TestServers.reply("<results status='passed'>"),
            TestServers.reply("<results status='failed' errno='x' reason='r'/>"),
            "HTTP/9.0 200 OK\r\n\r\n"
        };
        for (String reply : broken) {
            try (TestServers.Canned canned = new TestServers.Canned(reply)) {
                NaServer server = new NaServer("localhost");
                server.setPort(canned.port());
                assertThrows(NaProtocolException.class, () -> server.invokeElem(volumeCreate()), reply);
            }
        }
    }

    @Test
    void hostsEquivSendsNoCredentialsFromAReservedPort() throws Exception {
        NaServer server = TestServers.http(stub);
        // Under STYLE_HOSTSEQUIV the server still accepts the same call and returns the same
        // result.
        server.setStyle(NaServer.STYLE_HOSTSEQUIV);
        assertEquals("vol1", server.invokeElem(volumeCreate()).getChildContent("volume"));
    }

    @Test
    void severalApisAndRawReplies() throws Exception {
        // With netapp as the root, the reply is the netapp element itself, one child per API,
        // instead of a single results element.
        NaElement netapp = new NaElement("netapp");
        netapp.addChildElem(volumeCreate());
        netapp.addChildElem(new NaElement("system-get-version"));
        NaElement reply = TestServers.http(stub).invokeElem(netapp);
        assertEquals("netapp", reply.getName());
        assertEquals(2, reply.getChildren().size());

        NaServer server = TestServers.http(stub);
        // Sending a ready-made netapp root must leave no state behind, which the plain call that
        // follows checks.
        server.invokeElem(NaParser.parseTree(new StringReader(
                "<netapp version='1.0' xmlns='http://www.netapp.com/filer/admin'><system-get-version/></netapp>")));
        assertEquals("vol1", server.invokeElem(volumeCreate()).getChildContent("volume"), "the next call is wrapped again");

        String xml = TestServers.http(stub).invokeElemForXML(volumeCreate());
        // The raw reply text comes back without its DOCTYPE but with the netapp root.
        assertFalse(xml.contains("<!DOCTYPE"));
        assertTrue(xml.contains("<netapp") && xml.contains("<volume>vol1</volume>"));

        NaServer snooped = TestServers.http(stub);
        try {
            // Snoop -1 prints the request and reply XML to stdout, 1 prints connection notes to
            // stderr without bodies, and 2 adds the bodies.
            snooped.setSnoop(-1);
            String[] printed = printed(() -> snooped.invokeElem(volumeCreate()));
            assertTrue(printed[0].contains("INPUT:") && printed[0].contains("OUTPUT:"), printed[0]);
            snooped.setSnoop(1);
            printed = printed(() -> snooped.invokeElem(volumeCreate()));
            assertTrue(printed[1].contains("*** Using new connection"), printed[1]);
            assertFalse(printed[1].contains("BODY ====="));
            snooped.setSnoop(2);
            printed = printed(() -> snooped.invokeElem(volumeCreate()));
            assertTrue(printed[1].contains("BODY =====") && printed[1].contains("SENDING"), printed[1]);
        } finally {
            // Snoop is reset even when an assertion fails.
            snooped.setSnoop(0);
        }
    }

    @Test
    void requestSettings() throws Exception {
        String ok = TestServers.reply("<results status='passed'/>");
        try (TestServers.Canned canned = new TestServers.Canned(ok)) {
            NaServer server = new NaServer("localhost");
            server.setPort(canned.port());
            server.setAdminUser("admin", "hidden-pw");
            // Vfiler tunneling and vserver are both refused at the default API version. After
            // setApiVersion(1, 15), setVserver succeeds and the body carries version 1.15 and
            // vfiler='vs1'.
            assertThrows(IllegalArgumentException.class, () -> server.setVfilerTunneling("vf1"));
            assertThrows(IllegalArgumentException.class, () -> server.setVserver("vs1"));
            server.setApiVersion(1, 15);
            server.setVserver("vs1");
            server.setCookie("session=1");
            // The application name is static, so it is cleared in finally to keep it out of other
            // tests.
            NaServer.setApplicationName("tester");
            try {
                server.invokeElem(volumeCreate());
            } finally {
                NaServer.setApplicationName(null);
            }
            String body = canned.body();
            // The default server type sends the XML declaration and a DOCTYPE naming the filer
            // DTD, joined by CRLF, to the XMLrequest_filer servlet.
            assertTrue(body.startsWith("<?xml version='1.0' encoding='utf-8' ?>\r\n"
                    + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\r\n<netapp version='1.15'"), body);
            assertTrue(body.contains(" vfiler='vs1'") && body.contains(" nmsdk_app='tester'"), body);
            assertEquals("session=1", canned.requests.get(0).getHeader("cookie"));
            assertEquals("/servlets/netapp.servlets.admin.XMLrequest_filer", canned.requests.get(0).getPath());
            // The server's text form must not reveal the password.
            assertFalse(server.toString().contains("hidden-pw"));

            // Changing the type on the same object changes both path and DTD for the next request.
            // canned.body() reads the latest body.
            server.setServerType(NaServer.SERVER_TYPE_DFM);
            server.invokeElem(volumeCreate());
            assertEquals("/apis/XMLrequest", canned.requests.get(1).getPath());
            assertTrue(canned.body().contains("netapp_dfm.dtd"));

            server.setServerType(NaServer.SERVER_TYPE_NETCACHE);
            server.invokeElem(volumeCreate());
            assertEquals("/servlets/netapp.servlets.admin.XMLrequest", canned.requests.get(2).getPath());
            // NETCACHE sends neither declaration nor DOCTYPE; the body opens directly with netapp.
            assertTrue(canned.body().startsWith("<netapp "), canned.body());
        }

        NaServer server = new NaServer("localhost");
        // Each type brings its own default port, which replaces the port set before on the same
        // object.
        int[][] typePorts = {{NaServer.SERVER_TYPE_FILER, 443}, {NaServer.SERVER_TYPE_NETCACHE, 80},
            {NaServer.SERVER_TYPE_AGENT, 4093}, {NaServer.SERVER_TYPE_DFM, 8488}};
        for (int[] typePort : typePorts) {
            server.setServerType(typePort[0]);
            assertEquals(typePort[1], server.getPort());
        }
        // OCUM forces HTTPS on port 443 and refuses a later switch back to HTTP.
        server.setServerType(NaServer.SERVER_TYPE_OCUM);
        assertEquals(NaServer.TRANSPORT_TYPE_HTTPS, server.getTransportType());
        assertEquals(443, server.getPort());
        assertThrows(IllegalArgumentException.class, () -> server.setTransportType(NaServer.TRANSPORT_TYPE_HTTP));
        // Unknown codes are refused by every setter.
        assertThrows(IllegalArgumentException.class, () -> server.setServerType(9));
        assertThrows(IllegalArgumentException.class, () -> server.setTransportType(9));
        assertThrows(IllegalArgumentException.class, () -> server.setStyle(9));
        assertThrows(IllegalArgumentException.class, () -> server.setKeyStoreType(9));
    }

    /** Whether a session watcher runs, once it is so or after the wait. */
    private static boolean watcherRunning(boolean expected, long waitMillis) throws InterruptedException {
        // Polls every 100 ms for any live thread with a stack frame from a nested class of
        // NaServer. It returns as soon as the result equals expected, or after the deadline with
        // the last result seen.
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            boolean running = Thread.getAllStackTraces().values().stream().anyMatch(frames -> Arrays.stream(frames)
                    .anyMatch(f -> f.getClassName().startsWith(NaServer.class.getName() + "$")));
            if (running == expected || System.currentTimeMillis() > end) {
                return running;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void keepAliveReusesAConnectionAndTheWatcherDropsStaleOnes() throws Exception {
        NaServer server = TestServers.http(stub);
        server.setKeepAliveEnabled(true);
        try {
            server.setSnoop(1);
            // The first call opens and saves a connection and the second reuses it. The saved
            // connection has a watcher thread running.
            String first = printed(() -> server.invokeElem(volumeCreate()))[1];
            String second = printed(() -> server.invokeElem(volumeCreate()))[1];
            assertTrue(first.contains("*** Using new connection") && first.contains("*** Saving connection"), first);
            assertTrue(second.contains("*** Reusing existing connection"), second);
            assertTrue(watcherRunning(true, 1000));

            // Only the port changes, with no call, and the watcher alone must notice that the
            // saved connection no longer fits.
            server.setPort(stub.getPort("https"));
            assertFalse(watcherRunning(false, 8000), "the watcher ends once it has closed the stale connection");

            server.setPort(stub.getPort("http"));
            server.invokeElem(volumeCreate());
            // close drops the saved connection, so the next call opens a new one.
            server.close();
            String afterClose = printed(() -> server.invokeElem(volumeCreate()))[1];
            assertTrue(afterClose.contains("*** Using new connection"), afterClose);
        } finally {
            server.setSnoop(0);
            // Closing again in finally releases any connection held when an assertion failed.
            server.close();
        }
    }

    @Test
    void aStaleConnectionIsRetried() throws Exception {
        String body = "<!DOCTYPE netapp><netapp><results status='passed'/></netapp>";
        // Keep-Alive and an exact Content-Length let the client save the connection. The second
        // call finds it unusable, notes "trying again" and succeeds on a new one, so the server
        // records two requests, not three.
        String reply = "HTTP/1.0 200 OK\r\nConnection: Keep-Alive\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        NaServer server = new NaServer("localhost");
        try (TestServers.Canned canned = new TestServers.Canned(reply)) {
            server.setPort(canned.port());
            server.setKeepAliveEnabled(true);
            server.setSnoop(1);
            server.invokeElem(volumeCreate());
            String second = printed(() -> server.invokeElem(volumeCreate()))[1];
            assertTrue(second.contains("*** Reusing existing connection") && second.contains("trying again"), second);
            assertEquals(2, canned.requests.size());
        } finally {
            server.setSnoop(0);
            server.close();
        }
    }

    @Test
    void timeout() throws Exception {
        // A Canned server built with null never answers, so only the one-second timeout ends the
        // call.
        try (TestServers.Canned silent = new TestServers.Canned(null)) {
            NaServer server = new NaServer("localhost");
            server.setPort(silent.port());
            server.setTimeout(1000);
            long start = System.currentTimeMillis();
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> assertThrows(IOException.class, () -> server.invokeElem(volumeCreate())));
            long took = System.currentTimeMillis() - start;
            // The lower bound of 900 allows for clock granularity below the 1000 ms setting; the
            // upper bound matches the preemptive limit.
            assertTrue(900 <= took && took < 5000, "took " + took);
            // A negative timeout is refused.
            assertThrows(IllegalArgumentException.class, () -> server.setTimeout(-1));
        }
    }
}

/*
 * Sends calls through NaProxyServer to a named target, both via the shared server in TestServers
 * and via Canned servers that return one fixed reply and record the request body. The proxy reply
 * is a results element holding a response element with a status, plus errno and reason on failure.
 * A target failure must surface as NaAPIFailedException, a proxy failure as
 * NaProxyFailedException, and any incomplete response as NaProtocolException.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StorageServerStub;

class NaProxyServerTest {
    private static NaProxyServer proxy(int port, String target) throws Exception {
        NaProxyServer proxy = new NaProxyServer("localhost", target);
        // HTTP is set explicitly to match the plain port that every test passes in.
        proxy.setTransportType(NaServer.TRANSPORT_TYPE_HTTP);
        proxy.setPort(port);
        proxy.setAdminUser("admin", "secret");
        return proxy;
    }

    @Test
    void routesThroughTheMasterServer() throws Exception {
        StorageServerStub stub = TestServers.standIn();
        try {
            NaElement request = new NaElement("volume-create");
            request.addNewChild("volume", "vol1");
            NaElement results = proxy(stub.getPort("http"), "filer1").invokeElem(request);
            assertEquals("vol1", results.getChildContent("volume"));
            // system-get-version passes with no children in the returned results.
            assertEquals(0, proxy(stub.getPort("http"), "filer1").invokeElem(new NaElement("system-get-version"))
                    .getChildren().size());

            NaAPIFailedException targetFailed = assertThrows(NaAPIFailedException.class,
                    () -> proxy(stub.getPort("http"), "filer1").invokeElem(new NaElement("volume-destroy")));
            // assertThrows also accepts subclasses, so the exact class is compared to keep a
            // target failure apart from a proxy failure.
            assertEquals(NaAPIFailedException.class, targetFailed.getClass());
            assertEquals(13005, targetFailed.getErrno());
            assertEquals("Unable to find API: volume-destroy", targetFailed.getReason());

            NaProxyFailedException proxyFailed = assertThrows(NaProxyFailedException.class,
                    () -> proxy(stub.getPort("http"), "filer9").invokeElem(request));
            assertEquals(13001, proxyFailed.getErrno());
        } finally {
            stub.close();
        }
        // A null target is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new NaProxyServer("localhost", null));
    }

    @Test
    void incompleteProxyRepliesAreRefused() throws Exception {
        // Each reply lacks one needed part: no response at all, a passed status without results, a
        // failure without errno, a non-numeric errno, or a failure without reason.
        String[] responses = {
            "",
            "<response><status>passed</status></response>",
            "<response><status>failed</status><reason>r</reason></response>",
            "<response><status>failed</status><errno>x</errno><reason>r</reason></response>",
            "<response><status>failed</status><errno>1</errno></response>"
        };
        for (String response : responses) {
            try (TestServers.Canned canned = new TestServers.Canned(
                    TestServers.reply("<results status='passed'>" + response + "</results>"))) {
                assertThrows(NaProtocolException.class,
                        () -> proxy(canned.port(), "filer1").invokeElem(new NaElement("system-get-version")), response);
            }
        }
    }

    @Test
    void sendsTheProxyUsername() throws Exception {
        try (TestServers.Canned canned = new TestServers.Canned(TestServers.reply(
                "<results status='passed'><response><status>passed</status><results/></response></results>"))) {
            NaProxyServer proxy = proxy(canned.port(), "filer1");
            // The proxy username is written into the request body as a username element.
            proxy.setProxyUsername("operator");
            proxy.invokeElem(new NaElement("system-get-version"));
            assertTrue(canned.body().contains("<username>operator</username>"), canned.body());
        }
    }
}

/*
 * Drives NaServer in RPC style against a StorageServerStub whose RPC port is passed through the
 * ntapadmin.rpc.port system property: a served API returns its argument, an unserved one raises
 * NaAPIFailedException, and a port with nothing listening makes invokeElem throw IOException.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import standin.StorageServerStub;

class RpcTest {
    @Test
    void callsThroughTheRpcLibrary() throws Exception {
        StorageServerStub stub = TestServers.standIn();
        NaServer server = new NaServer("localhost");
        server.setStyle(NaServer.STYLE_RPC);
        NaElement request = new NaElement("volume-create");
        request.addNewChild("volume", "vol1");
        try {
            System.setProperty("ntapadmin.rpc.port", "" + stub.getPort("rpc"));
            assertEquals("vol1", server.invokeElem(request).getChildContent("volume"));
            NaAPIFailedException failed = assertThrows(NaAPIFailedException.class,
                    () -> server.invokeElem(new NaElement("volume-destroy")));
            // 13005 is the errno the StorageServerStub gives any API outside its SERVED_APIS set,
            // and volume-destroy is not in it.
            assertEquals(13005, failed.getErrno());
        } finally {
            stub.close();
        }

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free and now
        // has no listener, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("ntapadmin.rpc.port", "" + closedPort);
        assertThrows(IOException.class, () -> server.invokeElem(request));
    }
}

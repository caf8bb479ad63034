/*
 * Gives tests servers to talk to. standIn starts a StorageServerStub with HTTP, HTTPS and RPC
 * listeners on ports the system picks. http points an NaServer at that HTTP port with the
 * credentials the stub accepts by default. Canned is a bare listener that sends one fixed reply,
 * built with reply, and records every request it reads so a test can check what the client sent.
 */
package netapp.manage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import netapp.manage.http.HTTPRequest;
import standin.StorageServerStub;

/**
 * Servers for the tests: the stand-in on free loopback ports, and canned replies.
 */
final class TestServers {
    static StorageServerStub standIn() throws Exception {
        Properties settings = new Properties();
        for (String port : new String[] {"http", "https", "rpc"}) {
            // Port 0 lets each ServerSocket take any free port, and getPort reports which one.
            // Opening https also loads the keystore from the stub's default path, so standIn fails
            // if that file is missing.
            settings.setProperty(port, "0");
        }
        settings.setProperty("targets", "filer1");
        return new StorageServerStub(settings);
    }

    /** An NaServer for the stand-in's HTTP port with the right credentials. */
    static NaServer http(StorageServerStub stub) throws Exception {
        NaServer server = new NaServer("localhost");
        server.setPort(stub.getPort("http"));
        // These match the stub's default user and password, which standIn leaves unset.
        server.setAdminUser("admin", "secret");
        return server;
    }

    /** An HTTP reply that holds a netapp document with these children. */
    static String reply(String children) {
        // No Content-Length is sent, so the body runs to the end of the stream, which Canned ends
        // by closing the connection after writing.
        return "HTTP/1.0 200 OK\r\n\r\n<?xml version='1.0'?>\n<!DOCTYPE netapp>\n<netapp>" + children + "</netapp>";
    }

    /**
     * Answers each connection's first request with one canned reply and closes it; with a null
     * reply, stays silent until the client closes. Keeps the requests it read.
     */
    static class Canned implements AutoCloseable {
        final ServerSocket socket;
        final List<HTTPRequest> requests = new CopyOnWriteArrayList<>();

        Canned(String reply) throws IOException {
            // Backlog 5, bound to loopback only, on a free port.
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = socket.accept()) {
                        requests.add(HTTPRequest.read(s.getInputStream()));
                        if (null == reply) {
                            // With no reply, this blocks until the client closes (read gives -1)
                            // or the connection fails, so a client can be tested against a server
                            // that never answers.
                            s.getInputStream().read();
                        } else {
                            s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        // Errors on one connection are swallowed and the loop goes on. Only
                        // close(), which makes accept throw on the closed socket, ends the thread.
                        if (socket.isClosed()) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread, so a Canned that is never closed does not keep the JVM running.
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        /** The body of the last request. */
        String body() {
            // A request is recorded before the reply is written, so once a client has its reply,
            // this sees that request. The list is copy-on-write because the accept thread adds to
            // it while the test thread reads it. With no request yet, get(-1) throws.
            return new String(requests.get(requests.size() - 1).getContents(), StandardCharsets.UTF_8);
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}

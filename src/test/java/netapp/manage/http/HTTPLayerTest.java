/*
 * Tests the HTTP layer on its own. One test makes a real HTTPClient round trip to a
 * StorageServerStub that opens only its HTTP listener. The others parse HTTPRequest and
 * HTTPResponse from in-memory streams, so they need no network: they check what read accepts, what
 * it refuses with which exception, how write lays out a message, and when a response lets the
 * connection stay open.
 */
package netapp.manage.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StorageServerStub;

class HTTPLayerTest {
    /**
     * Wraps the UTF-8 bytes of text as a stream for read.
     */
    private static ByteArrayInputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void sendsARequestAndReadsTheResponse() throws Exception {
        Properties settings = new Properties();
        // Only http is set, so no keystore is loaded and no https or rpc listener is opened.
        settings.setProperty("http", "0");
        StorageServerStub stub = new StorageServerStub(settings);
        HTTPClient client = new HTTPClient(false, InetAddress.getLoopbackAddress(), stub.getPort("http"));
        try {
            HTTPRequest req = new HTTPRequest(HTTPMessage.METHOD_POST, "/apis/XMLrequest", HTTPMessage.VERSION_1_0);
            byte[] body = "<netapp><system-get-version/></netapp>".getBytes(StandardCharsets.UTF_8);
            req.setContents(body);
            req.setHeader("content-length", "" + body.length);
            req.setBasicAuthorization("admin", "secret");
            // setBasicAuthorization stores the header under some spelling, yet
            // getHeader("AUTHORIZATION") finds it, so header names match regardless of case.
            assertEquals("Basic YWRtaW46c2VjcmV0", req.getHeader("AUTHORIZATION"));
            HTTPResponse res = client.doRequest(req);
            assertEquals(200, res.getStatusCode());
            assertEquals("OK", res.getReasonPhrase());
            // system-get-version is in the stub's SERVED_APIS, so it passes. It has no children,
            // so the results element is empty.
            assertTrue(new String(res.getContents(), StandardCharsets.UTF_8).contains("<results status='passed'>"));
        } finally {
            client.close();
            stub.close();
        }
    }

    @Test
    void readsAndWritesMessages() throws Exception {
        // Content-Length 3 cuts the body to "abc" and leaves "def" unread. The mixed-case names
        // content-LENGTH and Host are still found.
        HTTPRequest req = HTTPRequest.read(in("POST /x HTTP/1.1\r\ncontent-LENGTH: 3\r\nHost: h:80\r\n\r\nabcdef"));
        assertEquals(HTTPMessage.METHOD_POST, req.getMethod());
        assertEquals("/x", req.getPath());
        assertEquals("h:80", req.getHeader("host"));
        assertEquals("abc", new String(req.getContents(), StandardCharsets.UTF_8));

        // Bare \n line ends are accepted. A request without Content-Length gets null contents
        // rather than the rest of the stream.
        HTTPRequest get = HTTPRequest.read(in("GET /y HTTP/1.0\n\nleft"));
        assertEquals(null, get.getContents());

        // Unlike a request, a response without Content-Length reads its body to the end of the
        // stream.
        HTTPResponse res = HTTPResponse.read(in("HTTP/1.0 404 Not Found\r\n\r\nto the end"));
        assertEquals(404, res.getStatusCode());
        assertEquals("Not Found", res.getReasonPhrase());
        assertEquals("to the end", new String(res.getContents(), StandardCharsets.UTF_8));

        HTTPResponse out = new HTTPResponse(HTTPMessage.VERSION_1_1, 200, "OK");
        out.setHeader("Content-Length", "2");
        out.setContents("hi".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.write(bytes);
        // The header is written with its name as given, each line ends in CRLF, and a blank line
        // separates the headers from the body.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi", bytes.toString("UTF-8"));
        ByteArrayOutputStream get2 = new ByteArrayOutputStream();
        new HTTPRequest(HTTPMessage.METHOD_GET, "/z", HTTPMessage.VERSION_1_0).write(get2);
        // With no headers and no body, only the request line and the empty line are written.
        assertEquals("GET /z HTTP/1.0\r\n\r\n", get2.toString("UTF-8"));
    }

    @Test
    void malformedMessagesAreRefused() {
        // In order: no version, a method read does not accept, a version other than 1.0 or 1.1,
        // and a header line without a colon.
        assertThrows(HTTPException.class, () -> HTTPRequest.read(in("GET /x\r\n\r\n")));
        assertThrows(HTTPException.class, () -> HTTPRequest.read(in("PUT /x HTTP/1.0\r\n\r\n")));
        assertThrows(HTTPException.class, () -> HTTPRequest.read(in("GET /x HTTP/2.0\r\n\r\n")));
        assertThrows(HTTPException.class, () -> HTTPRequest.read(in("GET /x HTTP/1.0\r\nno colon\r\n\r\n")));
        // A status line that has a version but no status code.
        assertThrows(HTTPException.class, () -> HTTPResponse.read(in("HTTP/1.0\r\n\r\n")));
        // The body is 5 bytes against a declared 9, so the stream ends early. The next case ends
        // before the blank line that closes the headers.
        assertThrows(EOFException.class, () -> HTTPResponse.read(in("HTTP/1.0 200 OK\r\nContent-Length: 9\r\n\r\nshort")));
        assertThrows(EOFException.class, () -> HTTPResponse.read(in("HTTP/1.0 200 OK\r\n")));
        // A negative length and a bare CR inside a line are refused too. Only IOException or a
        // subclass is asserted, not HTTPException.
        assertThrows(IOException.class, () -> HTTPResponse.read(in("HTTP/1.0 200 OK\r\nContent-Length: -1\r\n\r\n")));
        assertThrows(IOException.class, () -> HTTPResponse.read(in("HTTP/1.0 200 OK\rX\r\n\r\n")));
    }

    @Test
    void keepAliveRules() throws Exception {
        // HTTP/1.1 keeps the connection by default and Connection: close turns that off. HTTP/1.0
        // closes by default unless keep-alive is asked for, matched regardless of case. With no
        // Content-Length the body runs to end of stream, so the connection can't be reused.
        assertTrue(HTTPResponse.read(in("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")).canKeepAlive());
        assertFalse(HTTPResponse.read(in("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")).canKeepAlive());
        assertFalse(HTTPResponse.read(in("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n")).canKeepAlive());
        assertTrue(HTTPResponse.read(in("HTTP/1.0 200 OK\r\nContent-Length: 0\r\nconnection: keep-alive\r\n\r\n")).canKeepAlive());
        assertFalse(HTTPResponse.read(in("HTTP/1.1 200 OK\r\n\r\n")).canKeepAlive());
    }
}

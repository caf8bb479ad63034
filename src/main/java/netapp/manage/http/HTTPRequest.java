/*
 * Represents an HTTP request as a method code, a path and a version, with headers and a body from
 * HTTPMessage. read parses the request line into exactly three tokens, then the headers, and reads
 * a body for any method other than GET. firstLine formats these fields back into a request line
 * for write. setBasicAuthorization sets the Authorization header from a user name and password.
 */
package netapp.manage.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

import netapp.manage.ExtendedLoggerManager;

/**
 *  A class for HTTP requests.
 *
 */
public class HTTPRequest extends HTTPMessage {

    /**
     * Holds METHOD_GET or METHOD_POST when built by read, because methodFromString rejects
     * anything else; the public constructor accepts any int.
     */
    private int _method;
    private String _path;

    /**
     *  Initializes with method, path and version.
     */
    public HTTPRequest(int method, String path, int version) {
        super(version);
        ExtendedLoggerManager.logMessage("debug", "HTTPRequest initialized with version: "+
                version+" : path: "+path+" : method: "+method,
                HTTPRequest.class.getName());
        _method = method;
        _path = path;
    }

    /**
     * Get request method.
     */
    public int getMethod() {
        return _method;
    }

    /**
     * Get request path.
     */
    public String getPath() {
        return _path;
    }

    /**
     *  Authenticate the connection, if HTTP Basic authentication is used.
     *
     *  @param  username    User name to send as credential.
     *  @param  password    Password to send as credential.
     */
    public void setBasicAuthorization(String username, String password)
    throws UnsupportedEncodingException {
        ExtendedLoggerManager.logMessage("debug", "HTTPRequest setBasicAuthorization called for username: "
                + username, HTTPRequest.class.getName());
        // The credential is the user name and password joined by a colon, as HTTP Basic
        // authentication expects.
        String authParm = username + ":" + password;

        byte[] authBuf = null;
        try {
            authBuf = authParm.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            // Falls back to the platform default charset if UTF-8 encoding fails.
            authBuf = authParm.getBytes(Charset.defaultCharset());
        }

        // Setting the header replaces any earlier Authorization value in whatever case it was
        // stored.
        setHeader("Authorization", "Basic " + Base64.encodeBytes(authBuf, false));
        ExtendedLoggerManager.logMessage("debug", "HTTPRequest setHeader called",
                HTTPRequest.class.getName());
    }

    /**
     *  Read an HTTP request from an InputStream.
     */
    public static HTTPRequest read(InputStream stream)
    throws IOException, HTTPException {
        ExtendedLoggerManager.logMessage("debug", "HTTPRequest read function called",
                HTTPRequest.class.getName());
        String line = null;

        line = readLine(stream);

        StringTokenizer tok = new StringTokenizer(line);
        // The request line must split on whitespace into exactly method, path and version; "GET
        // /x" or a path that contains a space is rejected.
        if (3 != tok.countTokens()) {
            throw new HTTPException("Malformed request: " + line);
        }

        int method = methodFromString(tok.nextToken());
        String path = tok.nextToken();
        int ver = versionFromString(tok.nextToken());

        HTTPRequest grq = new HTTPRequest(method, path, ver);

        line = readLine(stream);
        // Headers are read until the first empty or whitespace-only line, which readLine returns
        // as an empty string.
        while (0 < line.length()) {
            grq.processHeaderLine(line);
            line = readLine(stream);
        }

        // A GET has no body read, so the stream is left just after the headers; a POST without
        // Content-Length reads until end of stream.
        if (METHOD_GET != method) {
            grq.readContents(stream);
        }
        return grq;
    }

    /**
     *  Get the first line of this HTTP message.
     */
    protected String firstLine() {
        ExtendedLoggerManager.logMessage("debug", "HTTPRequest firstline function called to get the first line of this HTTP request",
                HTTPRequest.class.getName());
        String line = versionToString(_version);
        // Trimming drops the trailing space when the version is unknown; for example, path "/api"
        // with VERSION_1_1 and METHOD_POST gives "POST /api HTTP/1.1\r\n".
        String vpath = (_path + " " + line).trim();
        String vmeth = methodToString(_method);
        return vmeth + " " + vpath + "\r\n";
    }
}

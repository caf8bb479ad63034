package netapp.manage.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import netapp.manage.ExtendedLoggerManager;

/**
 *  A class for HTTP responses.
 *
 */
public class HTTPResponse extends HTTPMessage {

    private int _statusCode;
    private String _reasonPhrase;

    /**
     *  Initializes with version, code and reasonPhrase.
     */
    public HTTPResponse(int version, int code, String reason) {
        super(version);
        ExtendedLoggerManager.logMessage("debug", "HTTPResponse initialized with version: "+
                version+" : statusCode: "+code,
                HTTPResponse.class.getName());
        _statusCode = code;
        _reasonPhrase = reason;
    }

    /**
     * Get response status code.
     */
    public int getStatusCode() {
        return _statusCode;
    }

    /**
     * Get response reason phrase.
     */
    public String getReasonPhrase() {
        return _reasonPhrase;
    }

    /**
     *  Read an HTTP response from an InputStream.
     */
    public static HTTPResponse read(InputStream stream)
    throws IOException, HTTPException {
        ExtendedLoggerManager.logMessage("debug", "HTTPResponse read function called",
                HTTPResponse.class.getName());
        String line = null;

        line = readLine(stream);

        StringTokenizer tok = new StringTokenizer(line);
        // The status line needs at least a version and a code. The reason phrase may be missing.
        if (tok.countTokens() < 2) {
            throw new HTTPException("Malformed response: " + line);
        }

        int ver = versionFromString(tok.nextToken());
        // A non-numeric code throws NumberFormatException.
        int code = Integer.parseInt(tok.nextToken());
        // The reason phrase is whatever follows "<version> <code>" on the status line.
        String prefix = versionToString(ver) + " " + code;
        // For example, "HTTP/1.1 200 OK" gives prefix "HTTP/1.1 200" of length 12 and reason "OK".
        // The offset lines up only with a single space before the code and no leading zeros in it.
        HTTPResponse hrs = new HTTPResponse(ver, code, line.substring(prefix.length()).trim());

        line = readLine(stream);
        while (0 < line.length()) {
            hrs.processHeaderLine(line);
            line = readLine(stream);
        }

        // Every response body is read, either by Content-Length or otherwise up to end of stream.
        hrs.readContents(stream);

        return hrs;
    }

    /**
     *  Determine if this connection can be kept open.
     */
    public boolean canKeepAlive() {
        ExtendedLoggerManager.logMessage("debug", "HTTPResponse canKeepAlive function called",
                HTTPResponse.class.getName());
        String contentLength = this.getHeader("Content-Length");
        String transferEncoding = this.getHeader("Transfer-Encoding");

        // not possible if this message doesn't state in what way its content completes
        if ((null == contentLength) && (null == transferEncoding)) {
            ExtendedLoggerManager.logMessage("info", "HTTPResponse contentLength and transferEncoding are null",
                    HTTPResponse.class.getName());
            return false;
        }

        String connection = this.getHeader("Connection");
        // An HTTP/1.1 connection stays open unless the peer sends Connection: close.
        if ((HTTPMessage.VERSION_1_1 == _version) && ((null == connection) || !connection.equalsIgnoreCase("close"))) {
            return true;
        }

        // An HTTP/1.0 connection stays open only when the peer asks for Keep-Alive explicitly.
        if ((HTTPMessage.VERSION_1_0 == _version) && (null != connection) 
                && connection.equalsIgnoreCase("Keep-Alive")) {
            return true;
        }

        return false;
    }

    /**
     *  Get the first line of this HTTP message.
     */
    protected String firstLine() {
        ExtendedLoggerManager.logMessage("debug", "HTTPResponse firstline function called to get the first (status) line of this HTTP response",
                HTTPResponse.class.getName());
        String vers = versionToString(_version);
        // With an empty reason phrase the trailing space is trimmed, giving "HTTP/1.1 204\r\n".
        String code = (_statusCode + " " + _reasonPhrase).trim();
        return vers + " " + code + "\r\n";
    }
}

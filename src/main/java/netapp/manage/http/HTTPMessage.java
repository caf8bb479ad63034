/*
 * Models an HTTP/1.0 or HTTP/1.1 message as a start line supplied by a subclass, a set of headers
 * whose names match in any case, and a raw byte body. The static helpers convert version and
 * method tokens and read CRLF- or LF-terminated lines. A subclass reader calls readLine for the
 * start line, then processHeaderLine for each line until an empty one, then readContents. Headers
 * live in two maps: _headerLowerCase maps a lowercased name to its first-seen spelling, and
 * _header maps that spelling to the value, so every accessor goes through fixHeaderKey first.
 * write sends the whole message as toString, a blank line and the body in a single write.
 */
package netapp.manage.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netapp.manage.ExtendedLoggerManager;
import netapp.manage.NaCertificateException;
import netapp.manage.NaSSLException;

/**
 *  A base class for HTTP request/response messages.
 *
 */
public abstract class HTTPMessage {

    /**
     * The version codes and the method codes reuse the values 1 and 2, so an int means a version
     * or a method only according to the field that holds it.
     */
    public static final int VERSION_1_0 = 1;
    public static final int VERSION_1_1 = 2;
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    /**
     * CR LF; write appends it after the headers to form the blank line that separates them from
     * the body.
     */
    private static final byte[] CRLF = { 0xD, 0xA };

    protected int _version;
    /**
     * Maps each lowercased header name to the spelling first seen for it; entries are added on
     * lookups and removals too, and are never taken out.
     */
    protected Map _headerLowerCase;
    /**
     * Keyed by the spelling stored in _headerLowerCase, so "content-length" and "Content-Length"
     * reach the same value.
     */
    protected Map _header;
    /**
     * Null until set or read; write and the snoop output treat null as no body.
     */
    protected byte[] _contents;

    /**
     *  Initializes with a given version.
     */
    protected HTTPMessage(int version) {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage initialized with version"+version,
                HTTPMessage.class.getName());
        _version = version;
        _headerLowerCase = new HashMap();
        _header = new HashMap();
        _contents = null;
    }

    /**
     *  Set entity body of message.
     */
    public void setContents(byte[] contents) {
        _contents = contents;
    }

    /**
     *  Get entity body of message.
     */
    public byte[] getContents() {
        return _contents;
    }

    /**
     * Checks existence of stored header name.
     * If absent, uses given name. Thus, preserves stored case.
     */
    private String fixHeaderKey(String name) {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage fixHeaderKey function called with key"+name,
                HTTPMessage.class.getName());
        // A name seen before in any case gives back its first spelling, so setting "content-type"
        // after "Content-Type" replaces the value instead of adding a second header.
        String storedName = (String) _headerLowerCase.get(name.toLowerCase());
        if (null == storedName) {
            _headerLowerCase.put(name.toLowerCase(), name);
            storedName = name;
        }
        return storedName;
    }

    /**
     *  Get the value of a named HTTP header (case doesn't matter).
     */
    public String getHeader(String name) {
        // Looking up a header that was never set still records its spelling, so a later setHeader
        // with a different case reuses this one.
        String storedName = fixHeaderKey(name);
        return (String) _header.get(storedName);
    }

    /**
     *  Set the value of a named HTTP header (case doesn't matter).
     *
     *  @param  name    Header name to set.
     *  @param  value   HTTP header value; use null to unset.
     */
    public void setHeader(String name, String value) {
        name = fixHeaderKey(name);
        // Passing null removes the header, so a header can never hold a null value.
        if (null == value) {
            _header.remove(name);
        }
        else {
            _header.put(name, value);
        }
    }

    /**
     *  Remove an HTTP header (case doesn't matter).
     *  @return     The removed value.
     */
    public String removeHeader(String name) {
        name = fixHeaderKey(name);
        return (String) _header.remove(name);
    }

    /**
     *  Convert an HTTP version string to its internal int representation.
     */
    protected static int versionFromString(String versionStr)
    throws HTTPException {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage versionFromString function called",
                HTTPMessage.class.getName());
        // Matching ignores case, so "http/1.1" is accepted; any other token, such as "HTTP/2",
        // raises HTTPException.
        if (versionStr.equalsIgnoreCase("HTTP/1.0")) {
            return VERSION_1_0;
        }
        if (versionStr.equalsIgnoreCase("HTTP/1.1")) {
            return VERSION_1_1;
        }
        ExtendedLoggerManager.logMessage("error", "Invalid version: " + versionStr,
                HTTPMessage.class.getName());
        throw new HTTPException("Invalid version: " + versionStr);
    }

    /**
     *  Convert int version to its HTTP version string representation.
     */
    protected static String versionToString(int version) {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage versionToString function called with version: "+version,
                HTTPMessage.class.getName());
        switch(version) {
        case VERSION_1_0:
            return "HTTP/1.0";
        case VERSION_1_1:
            return "HTTP/1.1";
        }
        // An unknown version formats as an empty string; the subclasses' firstLine trims, so the
        // line then ends at the path or the reason phrase.
        return "";
    }

    /**
     *  Convert an HTTP method string into an internal int representation.
     */
    protected static int methodFromString(String methodStr)
    throws HTTPException {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage methodFromString function called to get Method type "
                + methodStr, HTTPMessage.class.getName());
        if (methodStr.equalsIgnoreCase("GET")) {
            return METHOD_GET;
        }
        if (methodStr.equalsIgnoreCase("POST")) {
            return METHOD_POST;
        }
        ExtendedLoggerManager.logMessage("error", "Unknown method: " + methodStr,
                HTTPMessage.class.getName());
        throw new HTTPException("Unknown method: " + methodStr);
    }

    /**
     *  Convert an int method into a method string.
     */
    protected static String methodToString(int method) {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage methodFrmethodToStringomString function called on Method type "
                + method, HTTPMessage.class.getName());
        switch(method) {
        case METHOD_GET:
            return "GET";
        case METHOD_POST:
            return "POST";
        }
        // Unlike versionToString, an unknown method gives a visible placeholder instead of an
        // empty string.
        return "UNKNOWN";
    }

    /**
     *  Read a line of HTTP-formatted text from an InputStream.
     */
    protected static String readLine(InputStream stream)
    throws IOException {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage readLine function called",
                HTTPMessage.class.getName());
        // The initial capacity holds most header lines; longer lines grow the buffer in the loop
        // below.
        byte[] ret = new byte[128];
        int len = 0;
        int b = 0;

        for (;;) {
            b = stream.read();
            // End of stream ends the line if any bytes were read; only a stream that ends before
            // the first byte raises EOFException.
            if (0 > b) {
                if (0 == len) {
                    ExtendedLoggerManager.logMessage("error", "HTTPMessage readLine empty file",
                            HTTPMessage.class.getName());
                    throw new EOFException();
                }
                break;
            }
            else if ('\n' == b) {
                break;
            }
            else if ('\r' == b) {
                // A CR must be followed directly by LF; a bare CR or CR followed by another byte
                // raises IOException, while a lone LF is accepted as a terminator.
                if ('\n' != stream.read()) {
                    ExtendedLoggerManager.logMessage("error", "Invalid line terminator",
                            HTTPMessage.class.getName());
                    throw new IOException("Invalid line terminator");
                }
                break;
            }

            ret[len++] = (byte) b;
            // The buffer doubles once it is more than half full: with 128 bytes, storing the 65th
            // byte makes 130 > 128, so it grows to 256 and copies the 65 bytes over.
            if (ret.length < len * 2) {
                // Expand array as needed.
                byte[] retTmp = new byte[ret.length * 2];
                System.arraycopy(ret, 0, retTmp, 0, len);
                ret = retTmp;
            }
        }

        String str = new String(ret, 0, len, "UTF-8");
        // Bytes are decoded as UTF-8 and trimmed, so a line of only spaces comes back empty and
        // ends the header loop in the readers.
        str = str.trim();
        // A positive snoop level on HTTPClient echoes each line read to standard error.
        if (0 < HTTPClient.snoop) {
            ExtendedLoggerManager.logMessage("error", "Read Line error === " + str,
                    HTTPMessage.class.getName());
            System.err.println("Read Line === " + str);
        }
        return str;
    }

    /**
     *  Read message contents into internal storage.
     */
    protected void readContents(InputStream stream)
    throws IOException {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage readContents function called",
                HTTPMessage.class.getName());
        // The body length comes from the already parsed headers, so this must run after the header
        // lines are processed.
        String lenStr = getHeader("Content-Length");
        if (null == lenStr) {
            ExtendedLoggerManager.logMessage("debug", "HTTPMessage readContents header Content-Length is null",
                    HTTPMessage.class.getName());
            // Without Content-Length the body is everything up to end of stream, read 1024 bytes
            // at a time.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int numRead = 0;
            while (true) {
                numRead = stream.read(buf);
                if (0 > numRead) {
                    break;
                }
                baos.write(buf, 0, numRead);
            }
            setContents(baos.toByteArray());
        }
        else {
            ExtendedLoggerManager.logMessage("debug", "HTTPMessage readContents header Content-Length is not null",
                    HTTPMessage.class.getName());
            int len = Integer.parseInt(lenStr);
            // A negative length is rejected, and a value that is not a number makes parseInt throw
            // NumberFormatException.
            if (0 > len) {
                ExtendedLoggerManager.logMessage("error", "Invalid Content-Length: " + lenStr,
                        HTTPMessage.class.getName());
                throw new IOException("Invalid Content-Length: " + lenStr);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // For a zero length the buffer is empty and the loop never runs, so the body becomes
            // an empty array rather than null.
            byte[] buf = new byte[Math.min(len, 1024)];

            int offset = 0;
            while (offset < len) {
                // Each read asks for no more than what remains: with len 2500 and full reads the
                // requests are 1024, 1024 and 452 bytes, so no bytes past the body are consumed.
                int numRead = stream.read(buf, 0, Math.min(buf.length, len - offset));
                // The stream ending before len bytes arrive raises EOFException, and the message
                // names how many bytes had been read.
                if (0 > numRead) {
                    ExtendedLoggerManager.logMessage("error", "Encountered EOF at " + offset + "/"
                            + len + " bytes", HTTPMessage.class.getName());
                    throw new EOFException("Encountered EOF at " + offset
                            + "/" + len + " bytes");
                }
                baos.write(buf, 0, numRead);
                offset += numRead;
            }

            setContents(baos.toByteArray());
        }
    }



    /**
     *  Write this message to an OutputStream.
     */
    public void write(OutputStream out)
    throws IOException, UnsupportedEncodingException {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage write function called",
                HTTPMessage.class.getName());
        // toString ends with CRLF after the start line and after each header, so only the blank
        // line and the body remain to be added.
        byte[] strBytes = toString().getBytes("UTF-8");
        int msgLen = strBytes.length + CRLF.length;
        if (null != _contents) {
            msgLen += _contents.length;
        }

        // The start line, headers, blank line and body are copied into one array so that they go
        // out in a single write call.
        byte[] msgBytes = new byte[msgLen];
        int offset = 0;
        System.arraycopy(strBytes, 0, msgBytes, offset, strBytes.length);
        offset += strBytes.length;
        System.arraycopy(CRLF, 0, msgBytes, offset, CRLF.length);
        offset += CRLF.length;
        if (null != _contents) {
            System.arraycopy(_contents, 0, msgBytes, offset, _contents.length);
        }

        try {
            out.write(msgBytes);
        } catch (IOException e) {
            // An IOException caused by NaCertificateException is rethrown as NaSSLException
            // carrying the certificate chain and message; any other IOException is rethrown
            // unchanged.
            if (e.getCause() instanceof NaCertificateException){
                NaCertificateException cause = (NaCertificateException) e.getCause();
                throw new NaSSLException(cause.getCertificateChain(), cause.getMessage());
            } else {
                throw (e);
            }
        }


        out.flush();

        // With snoop on, the sent headers and the body decoded as UTF-8 are echoed to standard
        // error, falling back to the default charset.
        if (0 < HTTPClient.snoop) {
            String cont = null;
            try {
                if (null != _contents) {
                    cont = new String(_contents, "UTF-8");
                }
            }
            catch (UnsupportedEncodingException ex) {
                if (null != _contents) {
                    cont = new String(_contents, Charset.defaultCharset());
                }
            }
            System.err.println("SENDING ======\n" + this.toString() + "\n" + cont);
        }
    }

    /**
     *  Process an HTTP header line from an InputStream.
     */
    protected void processHeaderLine(String line)
    throws HTTPException {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage processHeaderLine function called",
                HTTPMessage.class.getName());
        // The split is at the first colon, so "Host: example:80" gives name "Host" and value
        // "example:80".
        int pos = line.indexOf(':');
        if (0 > pos) {
            ExtendedLoggerManager.logMessage("error", "Invalid header line: " + line,
                    HTTPMessage.class.getName());
            throw new HTTPException("Invalid header line: " + line);
        }
        String name = line.substring(0, pos);
        // The value is trimmed of the space after the colon and of any trailing space.
        String value = line.substring(pos + 1).trim();
        // The name is stored as received, without trimming, and recorded in _headerLowerCase so
        // that lookups in any case find it.
        setHeader(name, value);
    }

    /**
     *  Get the first line of this HTTP message.
     */
    abstract protected String firstLine();

    /**
     *  Write all HTTP headers as a string.
     */
    protected String headersString() {
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage headersString function called",
                HTTPMessage.class.getName());
        StringBuffer buf = new StringBuffer();
        // HashMap iteration order is undefined, so headers may be written in a different order
        // from the one in which they were set.
        for (Iterator it = _header.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry ent = (Map.Entry) it.next();
            String key = (String) ent.getKey();
            String val = (String) _header.get(key);
            buf.append(key + ": " + val + "\r\n");
        }
        ExtendedLoggerManager.logMessage("debug", "HTTPMessage headersString returning all the HTTP headers",
                HTTPMessage.class.getName());
        return buf.toString();
    }

    /**
     *  Get a normalized string representation of the HTTP message headers.
     */
    public String toString() {
        // The blank line ending the headers is not part of this string; write appends it.
        return firstLine() + headersString();
    }
}

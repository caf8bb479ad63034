/*
 * Chooses the MIME encoder when lines are to be broken, which separates 76-character lines with
 * CRLF; otherwise the basic encoder adds no separators.
 */
package netapp.manage.http;

/**
 * Base64 encoding, handed on to java.util.Base64.
 */
public class Base64 {
    /**
     * Encode bytes as Base64 text.
     *
     * @param source  the bytes to encode
     * @param breakLines  whether to break the text into lines of 76 characters
     * @return the encoded text
     */
    public static String encodeBytes(byte[] source, boolean breakLines) {
        return breakLines ? java.util.Base64.getMimeEncoder().encodeToString(source)
                : java.util.Base64.getEncoder().encodeToString(source);
    }
}

/*
 * Tests NaElement's hidden-content helpers against ARCFour directly, ARCFour's hex text with an
 * explicit key, and the Base16 codec, including null, empty and malformed input.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CipherTest {
    @Test
    void hidesArguments() {
        NaElement e = new NaElement("login");
        e.addNewEncryptedChild("password", "s3cret!");
        assertNotEquals("s3cret!", e.getChildContent("password"));
        // The stored child equals a fresh call on the same text, so the one-argument
        // encryptAndEncode is deterministic.
        assertEquals(ARCFour.encryptAndEncode("s3cret!"), e.getChildContent("password"));
        assertEquals("s3cret!", e.getChildEncryptContent("password"));
        assertNull(e.getChildEncryptContent("missing"));

        NaElement hidden = new NaElement("key");
        hidden.setEncryptedContent("value");
        assertEquals("value", hidden.getEncryptContent());
        assertEquals("value", ARCFour.decodeAndDecrypt(hidden.getContent()));
    }

    @Test
    void arcFourMatchesTheStreamCipher() {
        assertEquals("bbf316e8d940af0ad3", ARCFour.encryptAndEncode("Plaintext", "Key"));
        // Decoding accepts upper-case hex, although encoding yields lower case.
        assertEquals("Plaintext", ARCFour.decodeAndDecrypt("BBF316E8D940AF0AD3", "Key"));
        assertEquals("", ARCFour.decodeAndDecrypt(""));
        assertNull(ARCFour.decodeAndDecrypt(null));
    }

    @Test
    void base16() {
        // Each char becomes two lower-case hex digits: 0 gives 00, 255 gives ff and 'z' gives 7a.
        assertEquals("00ff7a", Base16.encode(new char[] {0, 255, 'z'}));
        assertArrayEquals(new char[] {0, 255, 'z'}, Base16.decode("00FF7a"));
        assertNull(Base16.encode(null));
        // An odd number of digits raises IllegalArgumentException, while a non-hex digit raises
        // NumberFormatException instead.
        assertThrows(IllegalArgumentException.class, () -> Base16.decode("abc"));
        assertThrows(NumberFormatException.class, () -> Base16.decode("0g"));
    }
}

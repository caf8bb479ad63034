/*
 * Encrypts and decrypts char data with an RC4-style key stream: init() builds a 256-entry
 * permutation from the key, nextByte() advances the indices x and y and swaps entries to produce
 * each key-stream value, and crypt() XORs input chars with successive values. XOR is its own
 * inverse, so the same steps on a fresh instance with the same key turn cipher-text back into
 * plaintext. The static helpers add Base16 hex text on top.
 */
package netapp.manage;

/**
    Stream cipher with 256 character state-vector plus two indices for
    swapping the characters in the state-vector.
*/
public class ARCFour {
    /** size of state vector */
    private static final int STATE_SIZE = 256;
    /**
     * The no-argument constructor and the one-argument static helpers use this key, so text from
     * encryptAndEncode(String) decodes only with decodeAndDecrypt(String) or with this same key.
     */
    private static final String DEFAULT_KEY = "ARCFOUR_KEY_PLACEHOLDER";
    /**
     * init() reads this key. It must be non-null and non-empty, because init() calls charAt(0) and
     * uses the length as a modulus.
     */
    private String key;
    /** the encryption state-vector */
    private char[] state = new char[STATE_SIZE];
    /** index into state-vector */
    private int x;
    /** index into state-vector */
    private int y;

    /**
        Constructs an ARCFour instance, using the built-in default key.
    */
    public ARCFour() {
        this(DEFAULT_KEY);
    }

    /** Constructs an ARCFour instance using a specific secret-key. */
    public ARCFour(String key) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour Initialized ", ARCFour.class.getName());
        this.key = key;
    }

    /**
        Initializes the encryption state-vector. <p> The state vector is
        first initialized to the identity permutation; then each of its
        256 entries is swapped once, driven by the secret-key.
    */
    public void init() {
        ExtendedLoggerManager.logMessage("debug", "ARCFour init method called", ARCFour.class.getName());
        int kptr;
        char index1, index2;
        int index;
        // Resetting x and y means a second init() call restarts the key stream from its first
        // value.
        x = 0;
        y = 0;

        for (index1 = 0; index1 < STATE_SIZE; index1++)
            state[index1] = index1;
        // The key is used cyclically: with a 3-char key, kptr runs 0,1,2,0,1,... across the 256
        // steps, and the modulo keeps index2 in 0..255.
        kptr = index2 = 0;
        for (index = 0; index < STATE_SIZE; index++) {
            index2 = (char)
                ((key.charAt(kptr) + state[index] + index2)
                    % STATE_SIZE);
            swap(index, index2);
            kptr = (kptr + 1) % key.length();
        }
    }

    /** swaps the element at index1 with the element at index2. */
    private void swap(int index1, int index2) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour swap method called", ARCFour.class.getName());
        char temp;

        temp = state[index1];
        state[index1] = state[index2];
        state[index2] = temp;
    }

    /**
        Returns the next key-stream byte; this byte is XORed with the
        plaintext or the cipher-text to encrypt or decrypt it.
    */
    private char nextByte() {
        ExtendedLoggerManager.logMessage("debug", "ARCFour nextByte method called", ARCFour.class.getName());
        int xIndex, yIndex, keyIndex;

        // x steps by one and y adds the value now at x, both mod 256. For example, right after
        // init() x=0 and y=0, so xIndex=1 and yIndex=state[1].
        xIndex = (x + 1) % STATE_SIZE;
        yIndex = (state[xIndex] + y) % STATE_SIZE;
        swap(xIndex, yIndex);
        // Keeping the new indices makes the stream stateful: each call continues where the last
        // ended, so decryption must use the same number of values in the same order.
        x = xIndex;
        y = yIndex;
        keyIndex = (state[xIndex] + state[yIndex]) % STATE_SIZE;

        return state[keyIndex];
    }

    /** Calls nextByte() repeatedly to encrypt
        or decrypt the specified 'input' textual characters,
        by XORing them with the key-stream, writing into 'output'.*/
    public char[] crypt(char[] input, char[] output) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour crypt method called", ARCFour.class.getName());
        if (null == input) {
            ExtendedLoggerManager.logMessage("info", "ARCFour crypt method input is null", ARCFour.class.getName());
            return null;
        }
        // init() must run first; before it the state vector is all zeros, every key-stream value
        // is 0, and the input comes out unchanged. output must be at least input.length long. Only
        // the low 8 bits of each char can change.
        for (int index = 0; index < input.length; index++)
            output[index] = (char) (input[index] ^ nextByte());
        return output;
    }

    /** Counterpart to {@link #crypt(char[] input, char[] output)}
        that allocates a new output array.*/
    public char[] crypt(char[] input) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour crypt method called", ARCFour.class.getName());
        if (null == input) {
            ExtendedLoggerManager.logMessage("info", "ARCFour crypt method with one parameter, input is null", ARCFour.class.getName());
            return null;
        }

        return crypt(input, new char[input.length]);
    }

    /** Counterpart to {@link #crypt(char[] input, char[] output)}
        taking the characters of a string.*/
    public char[] crypt(String str) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour crypt method called", ARCFour.class.getName());
        if (null == str) {
            ExtendedLoggerManager.logMessage("info", "ARCFour crypt method called with input as string is null", ARCFour.class.getName());
            return null;
        }
        return crypt(str.toCharArray());
    }

    /**
        Utility method to encrypt a string with the given key and
        encode the result as hex in a single call.
    */
    static String encryptAndEncode(String inString, String key) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour encryptAndEncode method called", ARCFour.class.getName());
        // A new instance per call makes every encryption start at the first key-stream value,
        // which lets decodeAndDecrypt reverse it. A null inString gives null, since crypt and
        // Base16.encode both return null for it.
        ARCFour arcFour = new ARCFour(key);
        arcFour.init();
        return Base16.encode(arcFour.crypt(inString));
    }

    /** Counterpart to
        {@link #encryptAndEncode(String inString, String key)}
    */
    public static String encryptAndEncode(String inString) {
        return encryptAndEncode(inString, DEFAULT_KEY);
    }

    /** Counterpart to
        {@link #encryptAndEncode(String inString, String key)}
    */
    static String decodeAndDecrypt(String inString, String key) {
        ExtendedLoggerManager.logMessage("debug", "ARCFour decodeAndDecrypt method called", ARCFour.class.getName());
        if (null == inString) {
            return null;
        }
        ARCFour arcFour = new ARCFour(key);
        arcFour.init();
        // Base16.decode throws for odd-length or non-hex text.
        return new String(arcFour.crypt(Base16.decode(inString)));
    }

    /** Counterpart to
        {@link #encryptAndEncode(String inString, String key)}
    */
    public static String decodeAndDecrypt(String inString) {
        return decodeAndDecrypt(inString, DEFAULT_KEY);
    }
}

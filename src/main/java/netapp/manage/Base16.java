/*
 * Converts between char arrays and lowercase hex text, writing each char as two hex digits, high
 * nibble first, and reading them back. Only the low 8 bits of each char are kept, so chars above
 * 255 do not round-trip. ARCFour uses these methods to make its output printable.
 */
package netapp.manage;

/*
 *	Base 16 (hex) encoding and decoding of char arrays
 */
public class Base16 {
	final static String HEX_CHARS = "0123456789abcdef";
	
	static int hexValue(char hexChar) {
    	ExtendedLoggerManager.logMessage("debug", "Base16 hexValue function called with char input param : " + hexChar, Base16.class.getName());
		char arg=(char)(hexChar & 255); // only the low byte is used
		// Both letter cases are accepted, so decode reads the lowercase output of encode as well
		// as uppercase hex. Any other char throws NumberFormatException.
		if (arg>='0' && arg<='9')
			return arg-'0';
		if (arg>='a' && arg<='f')
			return 10+(arg-'a');
		if (arg>='A' && arg<='F')
			return 10+(arg-'A');
		throw new NumberFormatException("The base-16 " +
			"input character " + arg +
			" is not a hexidecimal " +
			"character"); 
	}
	
	static char hexChar(int i) {
    	ExtendedLoggerManager.logMessage("debug", "Base16 hexValue function called with integer input param : " + i, Base16.class.getName());
		// Masking with 15 keeps the low four bits, which is how encode takes each nibble. For 'A'
		// (65), 65>>4 gives 4 and 65&15 gives 1, so 'A' encodes as 41.
		return HEX_CHARS.charAt(i&15);
	}
	
	/**
	 * encode
	 *
	 * @param bits char[]             
	 * @return the hex text, two characters per input char, or null for null input
	 */
	public static String encode(char bits[]) {
		if (bits == null){
			ExtendedLoggerManager.logMessage("info", "Base16 encode function called with char array null", Base16.class.getName());
			return null;
		}
		
		ExtendedLoggerManager.logMessage("debug", "Base16 encode function called with char array size : " + bits.length, Base16.class.getName());

		StringBuffer sbuf=new StringBuffer();

		for (int i = 0; i < bits.length; i++) {
			char bitsi=bits[i];
			sbuf.append(hexChar(bitsi>>4));
			sbuf.append(hexChar(bitsi));
		}

		return sbuf.toString();
	}

	/**
	 * decode
	 *
	 * @param s String
	 * @return the decoded chars, or null for null input
	 */
	public static char[] decode(String s) {
		if (s == null){
			ExtendedLoggerManager.logMessage("info", "Base16 encode function called with input null", Base16.class.getName());
			return null;
		}
		
		ExtendedLoggerManager.logMessage("debug", "Base16 decode function called with input : " + s, Base16.class.getName());

		// Each char needs two digits, so odd-length text is logged and rejected before any output
		// is built.
		if (0 != s.length()%2) {
			ExtendedLoggerManager.logMessage("error", "The base-16 input " +
				"text must contain an even " +
				"number of characters; " +
				s + " has " +
				s.length() + " characters.", Base16.class.getName());
			throw new IllegalArgumentException("The base-16 input " +
				"text must contain an even " +
				"number of characters; " +
				s + " has " +
				s.length() + " characters."); 
		}

		// Make an output array half the length of the input text
		int n=s.length()/2;
		char[] bits=new char[n];
		if (0==n)
			return bits;		// trivial case

		for (int i = 0; i < bits.length; i++) {
			// The first digit of each pair becomes the high nibble; for example, 4f gives
			// (4<<4)|15 = 79.
			bits[i] = (char) (    (hexValue(s.charAt(2*i))<<4) |
				hexValue(s.charAt((2*i)+1))
				     );
		}

		return bits;
	}
}

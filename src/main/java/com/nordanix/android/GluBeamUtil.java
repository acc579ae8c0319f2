package com.nordanix.android;

import android.os.Bundle;

/**
 * NFC Utility class.
 */
public final class GluBeamUtil {
	public static char[] rawLine = new char[80];
	
	/**
	 * Returns 0x then the provided integer in hexadecimal
	 * format, zero-padded to 8 digits.
	 * @param value 
	 * @return string.
	 */
	private static String getIntHexNice(final int value) {
		String out = Integer.toHexString(value);
		// Pads to 8 digits. Negative values already give 8 digits, e.g. -1 gives "0xffffffff".
		while(out.length() < 8) {
			out = "0" + out;
		}
		return "0x" + out;
	}

	/**
	 * Returns the hex value as a string.
	 * @param midHex Value (any value between 0x0 and 0xF will work)
	 * @return hex value (a string of different sort)
	 */
	private static String getMiniHexValue(final int midHex) {
		final char[] ret = new char[1];
		// Only valid for 0 to 15; larger values produce characters beyond 'F'.
		if(midHex <= 9) {
			ret[0] = (char)(midHex + '0');
		}
		else {
			ret[0] = (char)(midHex + 'A' - 10);
		}
		return new String(ret);
	}
	
	/**
	 * Pretty-prints the contents of the bundle to the trace.
	 * @param bundle Bundle.
	 */
	public static void printBundle(final Bundle bundle) {
		if(bundle != null) {
			for(final String str : bundle.keySet()) {
				try {
					final Object o = bundle.get(str);
					if(o instanceof String) {
						GluBeam.log(str + " = " + bundle.getString(str));
					}
					else {
						// Non-String values are sent to the catch block, which logs their class
						// name instead of their contents.
						throw new Exception();
					}
				} catch(Exception e) {
					final Object o = bundle.get(str);
					GluBeam.log(str + " = " + (o == null ? "[NULL]" : o.getClass().getCanonicalName()));
				}
			}
		}
	}
	/**
	 * Prints a hex dump of the byte array provided.
	 * The string ends up being very verbose, but wrapped to 80 columns. Each output line looks like this:
	 * 
	 * "0x00000000   FF AA FF AA FF AA FF AA FF AA FF AA FF AA FF AA    ................"
	 * 
	 * @param name Name printed in the header line.
	 * @param bytes Bytes to be printed.
	 */
	public static void printHexDump(final String name, final byte[] bytes) {
		final int len = bytes.length;
		// An empty array logs nothing, not even the header; a null array throws.
		if(len != 0) {
			GluBeam.log("Printing hex dump... " + (name == null ? "" : name));
			for(int i = 0; i < len; i += 16) {
				String line = getIntHexNice(i) + "   ";
				
				for(int j = i; j < i + 16; j++) {
					if(j < len) {
						int byteAsInt = (int)bytes[j];
						// Maps the signed byte into 0 to 255 so the shift below cannot give a
						// negative high nibble; e.g. -1 becomes 255, "FF".
						if(byteAsInt < 0) byteAsInt += 256;
						byteAsInt &= 0xFF;
						final int hiByte = byteAsInt >> 4;
						final int loByte = byteAsInt & 0x0F;
						line += getMiniHexValue(hiByte) + getMiniHexValue(loByte) + " ";
					}
					else {
						// Pads missing bytes on a short last line so the text column stays
						// aligned.
						line += "   ";
					}
				}
				
				line += "   ";
				for(int j = i; j < i + 16; j++) {
					if(j < len) {
						final byte chr = bytes[j];
						// Bytes are signed, so 0x80 and above are negative and print as '.'; 0x7f
						// is still printed as it is.
						if(chr >= 0x20 && chr <= 0x7f) {
							line += (char)chr;
						}
						else {
							line += ".";
						}
					}
				}
				
				GluBeam.log(line);
			}
		}
	}
}

package net.vx4.common;

import com.obvetec.util.Conversions;

/**
 * Hex text to bytes and back, as the APDU traces and the transport use it, through the library's
 * own Conversions.
 */
public class Hex {

	public static String toString(byte[] data) {
		String hex = (data == null) ? null : Conversions.byteArrayToHexString(data);
		return (hex == null) ? "" : hex;
	}

	/**
	 * White space between the digits is skipped, so "00 A4 04 00" reads as four bytes.
	 */
	public static byte[] fromString(String hex) {
		return Conversions.hexStringToByteArray(hex.replaceAll("\\s", ""));
	}
}

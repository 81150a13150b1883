package net.vx4.common;

/**
 * Hex text to bytes and back, as the APDU traces and the transport use it.
 */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toString(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * White space between the digits is skipped, so "00 A4 04 00" reads as four bytes.
	 */
	public static byte[] fromString(String hex) {
		String s = hex.replaceAll("\\s", "");
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}
}

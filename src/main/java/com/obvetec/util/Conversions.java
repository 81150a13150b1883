package com.obvetec.util;

/*
CONVERSIONS FOR VALUES AND ARRAYS

Datastructure in Java:
	byte;	 1 byte;		8 bit
	short;	 2 bytes;	   16 bit
	int;   	 4 bytes;	   32 bit
	long;  	 8 bytes;	   64 bit
	
*/

public class Conversions
{

	// Single Values

	// Lower byte (least significant byte LSB) - order 0, 1, 2, 3... -> vector[0]		part of word
	public static byte loByte(short value) {
		value = (short)(value & 0xFF);				
		return (byte)value;
	}
	
	
	public static byte loByte(int value) {
		value = (short)(value & 0xFF);		
		return (byte)value;
	}
	
	// Higher byte (most significant byte MSB) - order 0, 1, 2, 3... -> vector[1]	part of word
	public static byte hiByte(short value) {
		value = (short)((value >> 8) & 0xFF);
		return (byte)value;
	}
	
	
	public static byte hiByte(int value) {
		value = (value >> 8) & 0xFF;
		return (byte)value;
	}
	
	// In case of int (4B) 		-> loword is least significant  word LSW, hiword is most significant word MSW
	public static short loWord(int value) {
		value = value &  0xFFFF;
		return (short)value;
	}
	
	
	public static short hiWord(int value) {
		value = (value >> 16) & 0xFFFF;
		
		return (short)value;
	}

	// loword(16bit[2B]), hiword(16bit[2B]) -> conversion to 32Bit
	public static int makeInt(short loword, short hiword) {
		// Masking loword keeps its sign from filling the upper half; makeInt((short)-1, (short)1)
		// gives 0x0001FFFF.
		return loword &  0xFFFF   | hiword << 16 & 0xFFFF0000; 
	}
	
	
	public static int makeInt(int loword, int hiword) {
		return loword &  0xFFFF   | hiword << 16 & 0xFFFF0000; 
	}
	
	// loByte(8Bit), hiByte(8Bit) -> conversion to 16Bit word
	public static int makeWord(byte loByte, byte hiByte) {
		return loByte &  0xFF | hiByte << 8 & 0xFF00; 
	}
	
	
	// loword(16Bit), hiword(16Bit) -> 32Bit value, sign-extended to long
	public static long makeLong(int loword, int hiword) {
		// The masked high part is an int, so bit 15 of hiword sign-extends; makeLong(0x1234,
		// 0x8000) gives 0xFFFFFFFF80001234.
		return (long)loword &  0xFFFF   | (hiword << 16 & 0xFFFF0000); 
	}
	
	
	
	// Array definitions (reference: final byte b[] = new byte[] {} vs byte[] b -> both same

	// Convert byte array to HEX
	public static String byteArrayToHexString(byte[] array)
		{
			return byteArrayToHexString(array, 0, array.length); // startPos, len
		}
	
	
	// returns aligned value - for allignment positions of arrays
	public static int makeAligned(int position, int align)
	{
		// Rounds up to the next multiple of align, so makeAligned(5, 4) is 8. An align of 0 throws
		// ArithmeticException.
		while(0 != position % align)
			position = position + 1;

		return position;
	}

	
	// Get array (background) and represent the values as HEX
	public static String byteArrayToHexString(byte[] array, int startPos, int len) {
		String result = null;

		if (array != null && array.length > 0) { // if length of the array is greater than 0
			// len is clipped to the bytes left after startPos. A null or empty array returns null.
			if (array.length - startPos < len) // determine if the length size is correct
				len = array.length - startPos;
			final String[] HEX = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
					"9", "A", "B", "C", "D", "E", "F" }; // return hex value for every byte in the array
			StringBuffer hexString = new StringBuffer(2 * len); // for each byte 2 digit for hex value string
			for (int i = startPos; i < startPos + len; i++) {
				byte t = (byte) (array[i] & 0xF0); // array value 4 MSB + 0 for hex conversion
				// t widens with its sign before >>>, so the & 0xf on use is what recovers the high
				// nibble; 0xA5 gives "A".
				t = (byte) (t >>> 4);
				byte t1 = (byte) (array[i] & 0xf); // array value 4 LSB
				
				hexString.append(HEX[t & 0xf]);
				hexString.append(HEX[t1]);
			}
			result = new String(hexString);
		}
		return result;
	}

	// Get string (background) and represent the values as byte array
	public static byte[] hexStringToByteArray(String hexString) {
		byte[] result = new byte[hexString.length() / 2];
		try {
			int i = 0;
			int j = 0;
			byte b = 0;

			// Stops at the first non-hex character or at the end. Unfilled bytes stay zero, and an
			// odd last char is ignored.
			while (true) {
				char h = hexString.charAt(i++);
				char l = hexString.charAt(i++);

				if (h >= '0' && h <= '9') {
					b = (byte) (b | (byte) ((h - '0') << 4));
				} else if (h >= 'a' && h <= 'f') {
					b = (byte) (b | (byte) ((h - 'a' + 10) << 4));
				} else if (h >= 'A' && h <= 'F') {
					b = (byte) (b | (byte) ((h - 'A' + 10) << 4));
				} else {
					break;
				}

				if (l >= '0' && l <= '9') {
					b = (byte) (b | (l - '0'));
				} else if (l >= 'a' && l <= 'f') {
					b = (byte) (b | (byte) ((l - 'a' + 10)));
				} else if (l >= 'A' && l <= 'F') {
					b = (byte) (b | (byte) ((l - 'A' + 10)));
				} else {
					break;
				}

				result[j++] = b;
				b = 0;
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return result;
	}
	

	public static long CountBits(byte b)
	{
		// b is widened with its sign to int before counting; 0x0B gives 3.
		int v = b;
		int x = v - ((v >> 1) & 0x55555555);                    
		x = (x & 0x33333333) + ((x >> 2) & 0x33333333);     
		x = (x + (x >> 4)) & 0x0F0F0F0F;                    
		int c = (x * 0x01010101) >> 24;               
		return c;
	}

	public static long GetFirstBit(long value)
	{
		// Returns the 1-based position of the lowest set bit among the low eight bits, or 0 if
		// none; 0x08 gives 4.
		long i = 0;
		long ret = 0;
		long offset = 1;
		for(i = 0; i < 8; i++)
		{
			if(0 == ((value >> i) & 1))
				offset++;
			else
			{
				ret = offset;
				break;
			}
		}
		
		return ret;
		
	}	
}

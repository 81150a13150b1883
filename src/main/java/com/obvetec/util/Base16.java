/*
 * Converts between raw bytes and lowercase hexadecimal text, two characters per byte. decode
 * rejects odd or too-short input, and both methods wrap any failure in a plain Exception with
 * their own message.
 */
package com.obvetec.util;

public class Base16 
{
	final public static String BASE16_ID = "base16";
	
	// Hex(B16) to RAW(B256)
	static public byte[] decode(String hex16) throws Exception
    {
    	try
    	{
    		int datalength = hex16.length(); 

    		// An empty string and any odd length such as 3 are refused here, so every decoded
    		// array holds at least one byte.
    		if(2 > datalength ||
    		   0 != (datalength % 2))
    			throw new Exception("Invalid input data length");
    			
    		byte[] output = new byte[datalength >> 1];
    		
    		// Pair i covers characters 2i and 2i+1. For example, "ff" parses to 255, and the cast
    		// stores it as the byte -1.
    		for(int i = 0; i < output.length ; ++i)
    			output[i] = (byte)Integer.parseInt(hex16.substring(i << 1, (i << 1) + 2), 16);
		
    		return output;
    	}
    	catch(Throwable t)
    	{
    		// The underlying message is appended only when one exists, after a single space.
    		String errMsg = (null == t.getMessage()) ? "" : " " + t.getMessage(); 
    		
    		throw new Exception("Failed to decode base16 value [" + hex16 + "]." + errMsg);
    	}
    }
	
	
	
    // RAW(B256) to Hex(B16)
	static public String encode(byte[] raw256) throws Exception
    {
		try
		{
			final char[] c_arr_encode = "0123456789abcdef".toCharArray();
			String ret      = "";
			int nibble      = 0;
			int nibble_next = 0;
			int byte_buffer = 0;
			
			for(int i=0;i<raw256.length;i++)
			{
				// a.) Get the byte -> convert to unsigned int; then get LSB & MSB
				byte_buffer = raw256[i];
				
				// b.) Create unsigned 256-value
				byte_buffer = 256 + byte_buffer;

				// c.) Divide them
				byte_buffer = (byte_buffer % 256);
				
				// A byte of -1 becomes 255 above, giving high digit 15 and low digit 15, so "ff"
				// is appended.
				nibble      = byte_buffer % 16;
				nibble_next = (int)Math.floor(byte_buffer / 16);
				
				// d.) Build the string
				ret = ret + c_arr_encode[nibble_next] + c_arr_encode[nibble];
			}
			
			return ret;
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to base16 encode value.");
		}
    }
	
	
}

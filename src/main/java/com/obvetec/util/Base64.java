/*
 * Standard Base64 with '=' padding, built on one shared alphabet and a reverse lookup table filled
 * once at class load. encoder and decoder work on arrays, and the encode/decode wrappers add
 * String handling and re-throw every failure as a fixed message. encode(String) and decode(...)
 * both treat each char as one byte in the range 0 to 255, so these two calls round-trip such text.
 */
package com.obvetec.util;

public class Base64 {

    /**
     * The static block replaces this 64-slot array with 65 characters, and slot 64 ('=') is the
     * one encoder writes for missing bytes.
     */
    private static char[] alphabet = new char[64];

    private static byte[] decodeTable = new byte[256];

    private static char padding = 0;
    
    static 
    {
        // Slot 64 holds the padding sign so that encoder can emit it through the same table lookup
        // as data digits.
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
        padding = '=';

        for (int i = 0; i < 256; i++) {
            decodeTable[i] = -1;
        }

        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte) (i - 'A');
        }

        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (26 + i - 'a');
        }
        
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (52 + i - '0');
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
        
    }
    
    static public String decode(char[] base64) throws Exception {
        try
		{
        	// Each byte becomes one char (ISO-8859-1), the mapping encode(String) uses.
        	return (new String(decoder(base64), "ISO-8859-1"));
		}
		catch(Throwable t)
		{
			throw new Exception("[Base64] Error while decodeing base64 input to base256.");
		}
    }
    
    static public String decode(String base64) throws Exception {
        try
		{
        	char dataVector[];
        	
        	dataVector = base64.toCharArray();
        	
        	byte[] vector = decoder(dataVector);
        	
        	return (new String(vector, "ISO-8859-1"));
		}
		catch(Throwable t)
		{
			throw new Exception("[Base64] Error while decodeing base64 input to base256.");
		}
    }
    
    // base64 to 256
    static public byte[] decoder(char[] input) throws Exception {
       
        int counter = 0;
       	int len = input.length;
        int bufTo256 = 0;
        int outIndex = 0;
     
        // The length is the number of quads times 3, less one for each trailing pad. For example,
        // "TWE=" gives (4+3)/4*3 = 3, minus 1 = 2 bytes.
        int outputLength = (len + 3) / 4 * 3;

        // A single-character input reaches input[len - 2] below with index -1, and that throws.
        if (input.length > 0 && input[len - 1] == padding) {
            --outputLength;
        }

        if (input.length > 0 && input[len - 2] == padding) {
            --outputLength;
        }
        
        byte[] output = new byte[outputLength];

        // Padding and any other unmapped character are skipped. If a skipped character is not
        // padding, fewer bytes come out than computed, and the length check below throws.
        for (int i = 0; i < input.length; i++) {
            byte nextByte = decodeTable[input[i] & 0xff];
            if (nextByte >= 0) {
            	// Bits above 32 fall off, but only the newest counter+8 bits are read, so this
            	// loss never matters.
            	bufTo256 = (bufTo256 << 6) | nextByte;
                counter += 6;
                if (counter >= 8) {
                    counter -= 8;
                    output[outIndex++] = (byte) (bufTo256 >> counter);
                }
            }
        }

        // Catches input whose data characters do not match the length predicted from its size and
        // padding.
        if (outIndex != output.length) {
           throw new Exception("[Base64] Miscalculated data length.");
        }

        return output;
    }
    
    
    static public String encode(byte[] data) throws Exception {
        try
		{
        	char[] buf = encoder(data);
			return (new String(buf));
		}
		catch(Throwable t)
		{
			throw new Exception("[Base64] Error while encodeing base256 input to base64.");
		}
    }
    
    static public String encode(String data) throws Exception {
        try
		{
        	
        	int len;
        	if( (len = data.length()) > 0)
        	{
        		byte[] buf = new byte[len];
        		for(int i=0;i<len;++i)
        		{
        			char b = data.charAt(i);
        			// Only chars 0 to 255 fit one byte. Anything higher aborts the whole call,
        			// which the catch reports as an encoding error.
        			if(b >= 256)
        				throw new Exception();
        			else
        				buf[i] = (byte)b;
        		}    	
        		
		        return (new String(encoder(buf)));
        	}
        	else return "";
		}
		catch(Throwable t)
		{
			throw new Exception("[Base64] Error while encodeing base256 input to base64.");
		}
    }
    
    //256 to 64
    static public char[] encoder(byte[] input) throws Exception {
     
       	int totalBytes = 0;
      	int totalBits = 0;
        int totalBytesIndex = 0;
		
        
    	// Four characters for every started group of three bytes. For example, 4 bytes give
    	// (4+2)/3*4 = 8 characters.
    	char encodedVector[] = new char[((input.length + 2) / 3) * 4];
        
        while (totalBytes < input.length) {
            totalBits = 0;
            int totalBitsFrom256 = 0;
            if (totalBytes + 0 < input.length) {
            	totalBitsFrom256 = 0xFF & input[totalBytes+0];
            	totalBits = totalBitsFrom256 << 8;
            }
            
            if (totalBytes + 1 < input.length) {
            	totalBitsFrom256 = 0xFF & input[totalBytes+1];
            	totalBits |= totalBitsFrom256;
            }
            totalBits <<= 8;
            
            if (totalBytes + 2 < input.length) {
            	totalBitsFrom256 = 0xFF & input[totalBytes+2];
            	totalBits |= totalBitsFrom256;
            }

            // A missing third or second byte selects index 64, the '=' slot. For example, the
            // single byte 0x4D yields "TQ==".
            encodedVector[totalBytesIndex + 3] = alphabet[ ((totalBytes + 2) < input.length) ? (totalBits & 0x3F) : 64];
            
            totalBits >>= 6;
            encodedVector[totalBytesIndex + 2] = alphabet[ ((totalBytes + 1) < input.length) ? (totalBits & 0x3F) : 64];
            
            totalBits >>= 6;            
            // The first two characters always come from real bits, because every group has at
            // least one byte.
            encodedVector[totalBytesIndex + 1] = alphabet[totalBits & 0x3F];
            
            totalBits >>= 6;
            encodedVector[totalBytesIndex + 0] = alphabet[totalBits & 0x3F];
            
            totalBytes += 3;
            totalBytesIndex += 4;
        }

        return encodedVector;
    }
    
    
    static public String addLineBreaks( String base64)  throws Exception
    {
    	// Delegates to the certificate formatter with a width of 64.
    	return com.obvetec.pki.cert.Formatter.addLineBreaks(base64, 64);
    }

    static public String removeLineBreaks(String base64)  throws Exception
    {
    	// Passes the Base64 alphabet and '=' as the set of characters to keep.
    	return new String(com.obvetec.pki.cert.Formatter.stripUnAllowedChars_arr(base64, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="));
    }

}

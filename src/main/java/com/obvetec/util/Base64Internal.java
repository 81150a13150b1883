/*
 * Base64 variant whose digits 62 and 63 are '-' and '*' and whose padding is '.'. Otherwise it
 * follows the same steps as Base64. main is a self-test: for each size from 0 to 1024 bytes it
 * encodes random data, passes the text through a size-dependent mix of UrlCode.encode and
 * UrlCode.decode calls, and decodes it again. It then compares hex forms before and after, and
 * throws on the first mismatch.
 */
package com.obvetec.util;

public class Base64Internal {

    private static char[] alphabet = new char[64];

    private static byte[] decodeTable = new byte[256];

    private static char padding = 0;
    
    static 
    {
        // Index 64 here is '.', so encoder pads with '.' and decoder checks the same character.
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-*.".toCharArray();
        padding = '.';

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

        // '.' stays at -1 in the table, so decoder skips padding instead of treating it as data.
        decodeTable['-'] = 62;
        decodeTable['*'] = 63;
        
    }
    
    static public String decode(char[] base64) throws Exception {
        try
		{
        	return (new String(decoder(base64), "ISO-8859-1"));
		}
		catch(Throwable t)
		{
			throw new Exception("[base64] Error while decodeing base64 input to base256.");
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
			throw new Exception("[base64] Error while decodeing base64 input to base256.");
		}
    }
    
    // base64 to 256
    static public byte[] decoder(char[] input) throws Exception {
       
        int counter = 0;
       	int len = input.length;
        int bufTo256 = 0;
        int outIndex = 0;
     
        // The same length rule as standard Base64. For example, "TQ.." has 4 characters, giving 3
        // minus 2 pads = 1 byte.
        int outputLength = (len + 3) / 4 * 3;

        if (input.length > 0 && input[len - 1] == padding) {
            --outputLength;
        }

        if (input.length > 0 && input[len - 2] == padding) {
            --outputLength;
        }
        
        byte[] output = new byte[outputLength];

        for (int i = 0; i < input.length; i++) {
            // Only characters mapped in the static block contribute bits. Any other character,
            // including '.', adds nothing.
            byte nextByte = decodeTable[input[i] & 0xff];
            if (nextByte >= 0) {
            	bufTo256 = (bufTo256 << 6) | nextByte;
                counter += 6;
                if (counter >= 8) {
                    counter -= 8;
                    output[outIndex++] = (byte) (bufTo256 >> counter);
                }
            }
        }

        if (outIndex != output.length) {
           throw new Exception("[base64] Miscalculated data length.");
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
			throw new Exception("[base64] Error while encodeing base256 input to base64.");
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
			throw new Exception("[base64] Error while encodeing base256 input to base64.");
		}
    }
    
    //256 to 64
    static public char[] encoder(byte[] input) throws Exception {
     
       	int totalBytes = 0;
      	int totalBits = 0;
        int totalBytesIndex = 0;
		
        
    	// Empty input yields an empty array, so encode returns "", and decoder on an empty array
    	// sizes its output to 0.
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

            // Missing bytes in the last group select slot 64, so one leftover byte gives two
            // digits plus "..".
            encodedVector[totalBytesIndex + 3] = alphabet[ ((totalBytes + 2) < input.length) ? (totalBits & 0x3F) : 64];
            
            totalBits >>= 6;
            encodedVector[totalBytesIndex + 2] = alphabet[ ((totalBytes + 1) < input.length) ? (totalBits & 0x3F) : 64];
            
            totalBits >>= 6;            
            encodedVector[totalBytesIndex + 1] = alphabet[totalBits & 0x3F];
            
            totalBits >>= 6;
            encodedVector[totalBytesIndex + 0] = alphabet[totalBits & 0x3F];
            
            totalBytes += 3;
            totalBytesIndex += 4;
        }

        return encodedVector;
    }
    
    
    
	public static void main(String args[]) throws Exception
	{
		int b = 0;
		int j = 0;
		// The upper bound is inclusive, so 1025 sizes are tested, starting with empty input.
		for(j=0;j<=1024;++j)
		{
			b = j;
			
			String	cstrHex16;
			String cstrBase64url;
			
			// 1. Generate data
			byte[] hash = (com.obvetec.util.GenerateRandom.getRandom(b));
			
			// 2. Hex representation of input
			cstrHex16 = com.obvetec.util.Base16.encode(hash);
			
			// 3a. Encode 256 -> 64
			cstrBase64url = Base64Internal.encode(hash);
			
			// 3b. URL decode / encode
			if((0 == b % 2))
				cstrBase64url = com.obvetec.util.UrlCode.decode(cstrBase64url);
			
			// Sizes divisible by several of these numbers get several passes. For example, size 6
			// is decoded for 2 and then encoded for 3, and size 0 goes through all seven.
			if((0 == b % 3))
				cstrBase64url = com.obvetec.util.UrlCode.encode(cstrBase64url);
			
			if((0 == b % 5))
				cstrBase64url = com.obvetec.util.UrlCode.decode(cstrBase64url);
			
			if((0 == b % 7))
				cstrBase64url = com.obvetec.util.UrlCode.encode(cstrBase64url);

			if((0 == b % 11))
				cstrBase64url = com.obvetec.util.UrlCode.decode(cstrBase64url);
			
			if((0 == b % 13))
				cstrBase64url = com.obvetec.util.UrlCode.encode(cstrBase64url);
			
			if((0 == b % 17))
				cstrBase64url = com.obvetec.util.UrlCode.decode(cstrBase64url);

			
			
			// 4. Decode from base64
			byte[] decoded = decoder(cstrBase64url.toCharArray());
			
			// Comparing hex strings instead of arrays makes a mismatch readable in the exception
			// text.
			String cstrOutputHex16 = com.obvetec.util.Base16.encode(decoded);
			
			
			// 5. Compare and print result
			if(!cstrHex16.equals(cstrOutputHex16))
				throw new Exception("Input != Decoded data!\nInput(B16):  " + cstrHex16 + "\nEncoded:     " + cstrBase64url + "\nDecoded(B16):" + cstrOutputHex16);
			
			// Reached only when the round trip matched, so the first failing size stops the loop
			// with an exception.
			System.out.println("[T" + b + "] OK");
			
			
		}
		
		
	}
	
	
}

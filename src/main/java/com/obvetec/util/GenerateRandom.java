/*
 * Produces random byte arrays from a fresh SecureRandom. Each call adds Seed.get() to that
 * generator's seed material, and any failure, including a negative size, is reported as a
 * VersaException at error priority.
 */
package com.obvetec.util;

import com.obvetec.VersaException;
import com.obvetec.VersaLogger;

import java.security.SecureRandom;

public class GenerateRandom {
	
	/**
	 * Length used by the no-argument getRandom.
	 */
	public static final int RANDOM_SIZE = 20;
	
	//Generates a random byte array of RANDOM_SIZE bytes
	public static byte[] getRandom() throws VersaException {
		try
		{
			byte[] random = new byte[RANDOM_SIZE];
			SecureRandom sRnd = new SecureRandom();
			
			// On SecureRandom, setSeed adds to the existing seed rather than replacing it.
			sRnd.setSeed(Seed.get());
			
			for (int i=0; i<RANDOM_SIZE; i++)
			{
			    // nextInt(0x100) returns 0 to 255. The cast maps values above 127 to negative
			    // bytes, so 255 becomes -1.
			    random[i] = (byte)sRnd.nextInt(0x100);
			}
				
			return random;
		}
		catch(Throwable t)
		{
			throw new VersaException("Failed to generate random byte array.", VersaLogger.PRIO_ERROR);
		}
	}
	
	//Generates a random byte array of given length
	public static byte[] getRandom(int sz) throws VersaException {
		try
		{
			byte[] random = new byte[sz];
			SecureRandom sRnd = new SecureRandom();
			
			sRnd.setSeed(Seed.get());
			
			for (int i=0; i<sz; i++)
			{
			    random[i] = (byte)sRnd.nextInt(0x100);
			}
				
			return random;
		}
		catch(Throwable t)
		{
			throw new VersaException("Failed to generate random byte array.", VersaLogger.PRIO_ERROR);
		}
	}
}

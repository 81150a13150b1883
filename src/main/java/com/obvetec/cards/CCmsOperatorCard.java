/*
 * Recognises a smart card by selecting an applet over a PC/SC connection, and reads and writes a
 * small settings record on it with card-specific APDUs. A static ATR filter list is filled when
 * the class loads, and supported() matches an ATR against it. isCmsOperatorCard wraps an existing
 * NetCard's connection and logger and runs IdentifyCard, which opens the connection and selects
 * the applet inside a counted transaction lock. The settings record has three bytes: byte 0 is the
 * version, byte 1 is the setting byte and byte 2 holds eight flag bits. CardSettings parses that
 * layout and writeSettings rebuilds it.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.AtrFilters;
import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;

/**
 * 
 * This class handles card settings for a Gemalto .NET smart card.
 *
 */
public class CCmsOperatorCard
{

	/**
	 * IdentifyCard sends this AID in a SELECT command; selectApplet accepts a reply status of
	 * 0x9000 or 0x6D00 as a match.
	 */
	private final byte [] appletAid = new byte[] {(byte)0x4F, (byte)0x50, (byte)0x45, (byte)0x52, (byte)0x41,
		    (byte)0x54, (byte)0x4F, (byte)0x52, (byte)0x53, (byte)0x45, (byte)0x52, (byte)0x56,
		    (byte)0x49, (byte)0x43, (byte)0x45 };
	/**
	 * Nesting count for lockCard/unlockCard: a transaction begins only on the step from 0 to 1 and
	 * ends only on the step from 1 to 0.
	 */
	private int lockDepth = 0;
	private ILogger logger = null;
	private BasicPCSC pcsc = null;
	
	/**
	 * Shared by all instances; Add runs once when the class loads and again for each object
	 * constructed.
	 */
	private static AtrFilters supportedAtrs = new AtrFilters();
	
	static 
	{        
	        registerSupportedAtrs();
	}
	/**
	 * Get the supported ATR list from a static context (non-instanced)
	 * @return Returns a AtrFilters object containing the supported ATR values
	 */
	public static AtrFilters getSupportedAtrList()
	{
		return supportedAtrs;
	}
	
	/**
	 * Any exception from Add is swallowed, so running this from the static block cannot make class
	 * loading fail.
	 */
	private static void registerSupportedAtrs()
	{
		try
        {
			//Gemalto .NET card
			supportedAtrs.Add("3B1696417374726964", "ffff00000000000000", "Gemalto .NET card");
        } 
		catch (Exception e) {}
	}
	/**
	 * Identify the given miniDriver card as a Gemalto .NET smart card handled by CMS
	 * 
	 * @param card IMinidriverCard Object to check
	 * @return true if the card is supported and initialized correctly
	 */
	public static boolean isCmsOperatorCard(IMinidriverCard card)
	{
		NetCard mdc = null;
		try
		{
	        // Any other IMinidriverCard implementation throws ClassCastException here, which the
	        // Throwable handler turns into false.
	        mdc = (NetCard)card;
			
			// Reuses the NetCard's own PC/SC device and logger, so the identification runs on that
			// card's connection.
			CCmsOperatorCard cc = new CCmsOperatorCard(mdc.m_pcsc, mdc.m_log);
			
			boolean identify = cc.IdentifyCard();
			
			if (!identify)
				return false;
	        
	        return true;
		}
        catch (Throwable t)
        {
                return false;
        }			
        
	}	    
	
	/**
	 * Leaves pcsc null, so only the ATR checks work on this object; the connection, lock and
	 * settings methods need the other constructor.
	 */
	public CCmsOperatorCard(ILogger log)
	{
		logger = log;
		registerSupportedAtrs();
	}
	
	public CCmsOperatorCard(BasicPCSC device, ILogger log)
	{
		logger = log;
		registerSupportedAtrs();
		pcsc = device;
	}
	
	public boolean supported(byte[] atr)
	{
		if (supportedAtrs.DoesAnyMatch(atr))
			return true;
		else
			return false;
	}
	
	/**
	 * Calls must be paired with unlockCard; for example lock, lock, unlock leaves lockDepth at 1
	 * and the transaction still open.
	 */
	public void lockCard()
	{
		if (lockDepth == 0)
			pcsc.BeginTransaction();
		lockDepth++;
	}
	
	public void unlockCard()
	{
		lockDepth--;
		if (lockDepth == 0)
		{
			pcsc.EndTransaction();
		}
	}
	
	/**
	 * Opens the connection and basic channel and then selects the applet; it does not close the
	 * connection, which is left to close(). Any exception is logged at warn level when a logger is
	 * set and yields false.
	 */
	public boolean IdentifyCard()
	{
		try
		{
	        pcsc.OpenCardConnection();
	        
	        pcsc.getBasicChannel();
	        
	        if (selectApplet(appletAid))
	        	return true;
	        else
	        	return false;
		}
		catch (Exception e)
		{
			if (logger != null)
				logger.WriteLog(ILogger.PRIO_WARN, "[CmsOperatorCard.IdentifyCard] failed: " + e.getMessage());
			return false;
		}
	}

	public void close(boolean resetCard)
	{
		pcsc.CloseCardConnection(resetCard);
	}
	
	/**
	 * Sends CLA 0x90, INS 0x30, P1 = dataKeyLabel, P2 = 0x01 and parses the reply bytes with
	 * CardSettings.
	 */
	public CardSettings readSettings(String p1Settings, byte dataKeyLabel) throws Exception
	{
		byte[] buf = new byte[255];
		byte[] data = new byte[1];
		
		System.arraycopy(buf, 0, data, 0, data.length);
		BasicAPDU apdu = new BasicAPDU(0x90, 0x30, dataKeyLabel, 0x01, data, 0);
		// Selects data tag 
		apdu = pcsc.Execute(apdu);
		
		// The status word is read but not checked
		apdu.getStatus();
		
		// CardSettings reads byte 0 at once, so an empty reply throws
		// ArrayIndexOutOfBoundsException.
		return new CardSettings(apdu.getBytes());
	}
	
	public void writeSettings(String hex_p1Settings, byte dataKeyLabel, CardSettings cardSettings) throws Exception
	{
		byte[] data = null;
		// With no raw bytes, the record starts as the default version-1 layout with a zero setting
		// byte and zero flags.
		if (cardSettings.rawBytes == null || cardSettings.rawBytes.length <= 0)
		{
			data = new byte[3];
			data[0] = 0x01; // Version
			data[1] = 0x00;
			data[2] = 0x00; // Flags
		}
		else
		{
			int arrayLen = cardSettings.rawBytes.length;
			// A longer record keeps its extra bytes and its version byte; only bytes 1 and 2 are
			// rewritten. A two-byte raw {0x02,0x05} becomes {0x01,0x05,0x00} before that rewrite.
			if (arrayLen < 3) arrayLen = 3; // Must be at least 3
			
			data = new byte[arrayLen];
			System.arraycopy(cardSettings.rawBytes, 0, data, 0, cardSettings.rawBytes.length);
			if (cardSettings.rawBytes.length < 3)
			{
				// Ensure correct version when modifying short raw bytes
				data[0] = 0x01;
				data[2] = 0x00;
			}
		}
		
		// Byte 1 and all eight bits of byte 2 are always taken from the fields. For example, with
		// only flagBit1 and flagBit4 true, byte 2 becomes 0x09.
		data[1] = cardSettings.settingByte;
		data[2] = CardSettings.setBit(data[2], 0x01, cardSettings.flagBit1);
		data[2] = CardSettings.setBit(data[2], 0x02, cardSettings.flagBit2);
		data[2] = CardSettings.setBit(data[2], 0x04, cardSettings.flagBit3);
		data[2] = CardSettings.setBit(data[2], 0x08, cardSettings.flagBit4);
		data[2] = CardSettings.setBit(data[2], 0x10, cardSettings.flagBit5);
		data[2] = CardSettings.setBit(data[2], 0x20, cardSettings.flagBit6);
		data[2] = CardSettings.setBit(data[2], 0x40, cardSettings.flagBit7);
		data[2] = CardSettings.setBit(data[2], 0x80, cardSettings.flagBit8);
		
		// Store command: INS 0x31 with P2 = 0x00, the same P1 label that readSettings uses.
		BasicAPDU apdu = new BasicAPDU(0x90, 0x31, dataKeyLabel, 0x00, data, 0);
		
		// Store data tag
		apdu = pcsc.Execute(apdu);
		
		// Any status but 0x9000 means the card did not store the settings
		if (apdu.getStatus() != (short) 0x9000)
			throw new Exception("[CmsOperatorCard.writeSettings] failed: status " + apdu.getStatusString());
	}
	
	/**
	 * ISO SELECT by name (CLA 00, INS A4, P1 04). The lock is held around the exchange, and both
	 * exits unlock so lockDepth returns to its earlier value.
	 */
	private boolean selectApplet(byte[] aid)
	{
        lockCard();
        
        boolean selected = false;
        try {
            BasicAPDU apdu = new BasicAPDU(0x00, 0xA4, 4, 0, aid, 0);
            apdu = pcsc.Execute(apdu);
            // Accept status 0x9000 or 0x6D00
            if (apdu.getStatus() == (short) 0x9000 || apdu.getStatus() == 0x6D00)
            	selected = true;
        }
        catch (Throwable t)
        {
                // Without this unlock, an exception would leave lockDepth raised and the card
                // transaction would never end.
                unlockCard();
                return false;
        }

        unlockCard();
		return selected;
	}
	
	/**
	 * Container class used for storing and parsing the card setting bytes
	 */
	final class CardSettings
	{
		public boolean flagBit1 = false;
		public boolean flagBit2 = false;
		public boolean flagBit3 = false;
		public boolean flagBit4 = false;
		public boolean flagBit5 = false;
		public boolean flagBit6 = false;
		public boolean flagBit7 = false;
		public boolean flagBit8 = false;
		/**
		 * Default that is kept whenever the record is not parsed.
		 */
		public byte settingByte = 0x01;
		
		public byte[] rawBytes = null;
		
		/**
		 * Only version-1 records of at least three bytes are parsed; others keep the defaults, but
		 * rawBytes is still kept so writeSettings preserves their extra bytes.
		 */
		CardSettings(byte[] value)
		{
			rawBytes = value;
			switch (value[0]) // Version
			{
				case 0x01:
					if (value.length >= 3)
					{
						settingByte = value[1];
						flagBit1 = testBit(value[2], 0x01);
						flagBit2 = testBit(value[2], 0x02);
						flagBit3 = testBit(value[2], 0x04);
						flagBit4 = testBit(value[2], 0x08);
						flagBit5 = testBit(value[2], 0x10);
						flagBit6 = testBit(value[2], 0x20);
						flagBit7 = testBit(value[2], 0x40);
						flagBit8 = testBit(value[2], 0x80);
					}
				// The 0x01 case falls through to this break, so it has no further effect.
				default:
					break;
			}
		}
		
		private static boolean testBit(byte source, int bitmask)
		{
			if ((source & bitmask) == bitmask)
				return true;
			return false;
		}
		
		/**
		 * Clears a bit by ANDing with its inverse; for example source 0x0F with mask 0x04 and
		 * false gives 0x0F & 0xFB = 0x0B.
		 */
		static byte setBit(byte source, int bitmask, boolean value)
		{
			if (value)
				return (byte)(source | bitmask);
			return (byte)(source & (0xFF ^ bitmask));
		}
	}
}

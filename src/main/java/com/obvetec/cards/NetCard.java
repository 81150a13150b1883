/*
 * Adapts a smart card to the minidriver card interface by turning each card call into a call on
 * the access manager or content manager of a card service. The service exchanges APDUs with the
 * card through the inner CardTransport class. IdentifyCard must succeed first: it opens the PCSC
 * connection, checks the ATR against the shared static filter list, builds the transport and
 * service, and reads the card id and serial number. Most later methods use the accessManager and
 * transport fields it sets. After a card call, they usually ask the transport to turn an exception
 * code in the last response into a Java exception. Capability checks come from the version string
 * the card reports.
 */
package com.obvetec.cards;

import com.fenbelix.kittycache.KittyCache;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.AtrFilters;
import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

import java.io.FileNotFoundException;
import java.nio.BufferOverflowException;
import java.security.MessageDigest;
import java.util.NoSuchElementException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import net.vx4.lib.smartcard.netcard.core.ExceptionType;
import net.vx4.lib.smartcard.netcard.core.Service;
import net.vx4.lib.smartcard.netcard.core.TransportProvider;
import net.vx4.lib.smartcard.netcard.services.SmartCard_AccessManager;
import net.vx4.lib.smartcard.netcard.services.SmartCard_ContentManager;

/**
 * Represents a card as seen from the framework of the MiniDriver interface
 */
public class NetCard implements IMinidriverCard
{
	/**
	 * Both hold hex strings set by IdentifyCard and reset by close; until then the getters return
	 * the placeholder text.
	 */
	private String cardId = "not initialized", csn = "not initialized";
	/**
	 * Nesting depth of lockCard calls; the PCSC transaction begins on the step from 0 to 1 and
	 * ends on the step from 1 to 0.
	 */
	private int lockCount = 0;
	/**
	 * May stay null; logTrace and the warning paths check it before writing.
	 */
	public ILogger m_log = null;
	/**
	 * Must be set, by the three-argument constructor or by the caller, before lockCard,
	 * unlockCard, IdentifyCard or close is used.
	 */
	public BasicPCSC m_pcsc = null;
	/**
	 * Default bundle for pin policy and role strings, replaced by a non-null constructor argument.
	 */
	private IStringResource resources = new BundleStringResource("com/obvetec/cms/keytool/Bundle"); 
	/**
	 *	Transport used by the .NET card service to exchange APDUs
	 */
	private CardTransport transport = null;
	/**
	 * Set only by a successful pass through IdentifyCard; before that, calls that go through these
	 * fields fail with a NullPointerException.
	 */
	private Service service = null;
	private SmartCard_ContentManager contentManager = null;
	private SmartCard_AccessManager accessManager = null;
	/**
	 * Keyed by long ids; readPinPolicy stores pin policy bytes here as hex strings, and
	 * readCachedBytes turns them back into bytes.
	 */
	private KittyCache cache = null;
	/**
	 * Static and shared by every instance; registerSupportedAtrs adds to it from the static block
	 * and again from each constructor.
	 */
	private static AtrFilters atrFilters = new AtrFilters();

	/**
	 * @return card list of types supported by this implementation
	 */
	public static AtrFilters getSupportedAtrList() {
		// Returns the shared object itself, so entries a caller adds change what supported accepts
		// for all instances.
		return atrFilters;
	}

	static
	{
		// Runs at class load, so getSupportedAtrList holds the entry before any instance is built.
		registerSupportedAtrs();
	}

	private static void registerSupportedAtrs()
	{
		// Adds one ATR pattern with its mask. Any exception from Add is swallowed, so a failed
		// registration only leaves the entry out of the list.
		try {
			atrFilters.Add("3B1696417374726964","ffff00000000000000","Gemalto .NET card");
		}
		catch  (Exception e) {}
	}

	/**
	 * Default constructor
	 * @param resources string resources, the default bundle is kept if null
	 * @param logger the logger to be used by this class instance
	 */
	public NetCard(IStringResource resources, ILogger logger)
	{
		if(resources!=null) this.resources = resources;
		m_log = logger;
		// Each instance gets its own cache, so cached pin policies are not shared between cards.
		cache = new KittyCache(5000);
		registerSupportedAtrs();
	}
	/**
	 * Convenience constructor
	 * @param pcscCard Basic PCSC type to be associated with this card instance
	 * @param resources string resources, the default bundle is kept if null
	 * @param logger logger
	 */
	public NetCard(BasicPCSC pcscCard, IStringResource resources, ILogger logger)
	{
		if(resources!=null) this.resources = resources;
		m_log = logger;
		cache = new KittyCache(5000);
		registerSupportedAtrs();
		m_pcsc = pcscCard;
	}

	@Override
	public boolean supported(byte[] atr) 
	{
		// try to match card type
		if(atrFilters.DoesAnyMatch(atr)) { return true;	}
		return false;
	}

	@Override
	public void lockCard() 
	{
		// Only the outermost lock starts a transaction: lock, lock, unlock, unlock calls
		// BeginTransaction once and EndTransaction once.
		if(lockCount==0)
		{
			m_pcsc.BeginTransaction();
		}
		lockCount++;
	}

	@Override
	public void unlockCard() 
	{
		// Calls must pair with lockCard. An extra unlock takes the count below zero, and the
		// transaction end is then reached only when the count climbs back to zero.
		lockCount--;
		if(lockCount==0)
		{
			m_pcsc.EndTransaction();
		}
	}

	@Override
	public boolean IdentifyCard(byte[] atr) 
	{
		try
		{
	
		  // The connection is opened before the ATR test, because the channel and the transport
		  // built below need an open card connection.
		  m_pcsc.OpenCardConnection();
			if(!supported(atr))
	  	{
			  return false;
			}
	
			m_pcsc.getBasicChannel();
						
			// The order matters: the transport comes first, the service is built over it, the
			// managers come from the service, and only then can the identifiers be read through
			// those managers.
			transport = new CardTransport(m_pcsc, m_log);
			service = Service.getInstance(transport);
			contentManager = service.getContentManager();
			accessManager = service.getAccessManager();
			// readCardId never throws and falls back to a placeholder, but readCsn rethrows. A
			// failed serial read therefore makes IdentifyCard return false with the other fields
			// already set.
			cardId = readCardId();
			csn = readCsn();
			
			return true;
		}
		catch (Exception e) 
		{
			// Any exception, from the connection to the serial read, ends in a logged warning and
			// a false return.
			if(m_log!=null)
			{
				m_log.WriteLog(ILogger.PRIO_WARN,"[NetCard.IdentifyCard] failed: " + e.getMessage());
			}
		}
		return false;
	}

	@Override
	public void close( boolean reset ) 
	{
		// Only the identifiers are reset; transport, service and managers keep their values until
		// the next IdentifyCard.
		cardId = "not initialized";
		csn = "not initialized";
		if(m_log != null) m_log.WriteLog(ILogger.PRIO_WARN, "[NetCard.close] reset=" + Boolean.toString(reset));
		m_pcsc.CloseCardConnection(reset);
	}

	@Override
	public String get_CSN_CARDID() 
	{
		return cardId;
	}

	@Override
	public String get_CSN_CSN() 
	{
		return csn;
	}

	@Override
	public byte[] getChallenge()  throws Exception
	{
		logTrace("getChallenge", "into");
		// The card error is checked before the cast, so an exception response from the card comes
		// out as its mapped Java exception rather than as a failed cast.
		Object result = accessManager.GetChallenge();
		transport.throwCardError();
		
		return (byte[]) result;
	}

	@Override
	public void unblockUserPin(byte[] userPin, byte[] adminKey, int pinLen) throws Exception
	{
		logTrace("unblockUserPin", "into");
		try
		{
			// Mode byte 1 on role 1, where changeUserPin passes mode 0 for the same role. The user
			// PIN, the admin key and pinLen are handed over in that order.
			accessManager.ChangeReferenceData((byte) 1, (byte) 1, userPin, adminKey, pinLen);
			transport.throwCardError();
			logTrace("unblockUserPin", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("unblockUserPin", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public long getUserTriesLeft() throws Exception
	{
		logTrace("getUserTriesLeft", "into");
		try
		{	
			// Role byte 1 here and 2 in getAdminTriesLeft. No card-error check follows, so
			// failures arrive only as exceptions from the access manager.
			long ut = accessManager.GetTriesRemaining((byte) 1);
			logTrace("getUserTriesLeft", "succeeded");
			return ut;
		}
		catch(Exception ex)
		{
			logTrace("getUserTriesLeft", "failed: " + ex.getMessage());
			throw ex;
		}

	}

	@Override
	public long getAdminTriesLeft() throws Exception
	{
		logTrace("getAdminTriesLeft", "into");
		try
		{
			long at = accessManager.GetTriesRemaining((byte) 2);
			logTrace("getAdminTriesLeft", "succeeded");
			return at;
		}
		catch(Exception ex)
		{
			logTrace("getAdminTriesLeft", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void changeUserPin(byte[] oldPin, byte[] newPin) throws Exception
	{
		logTrace("changeUserPin", "into");
		try
		{	
			// The last argument is -1 here, where the unblock path passes the pin length.
			accessManager.ChangeReferenceData((byte) 0, (byte) 1, oldPin, newPin, -1);
			transport.throwCardError();
			logTrace("changeUserPin", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("changeUserPin", "failed: " + ex.getMessage());
			throw ex;
		}
		
	}

	@Override
	public void LoginUser(byte[] userPin) throws Exception
	{
		logTrace("LoginUser", "into");
		try 
		{
			// No card-error check follows, so a rejected PIN is seen only if VerifyPin itself
			// throws.
			accessManager.VerifyPin((byte) 1, userPin);
			logTrace("LoginUser", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("LoginUser", "failed: " + ex.getMessage());
			throw ex; 
		}
	}

	public void LoginAdminUsingKey(byte[] adminKey) throws Exception
	{
		// Challenge-response admin login: a fresh card challenge is encrypted with the admin key
		// used as a 3DES key in ECB mode, and the ciphertext goes to LoginAdmin. The adminKey
		// length must be one that DES3Key accepts.
		byte[] challenge = getChallenge();
		DES3Key adminKey3Des = new DES3Key(adminKey, null);
		DES3ECB ecb = new DES3ECB(null);
		ecb.setKey(adminKey3Des);
		byte[] answer = ecb.encrypt(challenge);			
		LoginAdmin(answer);
	}

	@Override
	public void LoginAdmin(byte[] adminKey) throws Exception
	{
		logTrace("LoginAdmin", "into");
		try 
		{
			// When reached from LoginAdminUsingKey, the argument is the encrypted challenge, not
			// the raw key.
			accessManager.ExternalAuthenticate(adminKey);
			logTrace("LoginAdmin", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("LoginAdmin", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void SetAdminKey(byte[] oldAdminKey, byte[] newAdminKey,	int newKeyVer) throws Exception
	{
	
		logTrace("SetAdminKey", "into");
		try 
		{
			// The new key version goes in as the last argument; no card-error check follows this
			// call.
			accessManager.ChangeReferenceData((byte) 0, (byte) 2, oldAdminKey, newAdminKey, newKeyVer);
			logTrace("SetAdminKey", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("SetAdminKey", "failed: " + ex.getMessage());
			
			throw ex;
		}
	}

	@Override
	public void BlockUserPin() throws Exception
	{
		logTrace("BlockUserPin", "into");
		// A fixed wrong value is presented until the user tries reach zero. If LoginUser throws,
		// the loop ends and the exception reaches the caller.
		byte[] pin = {(byte)0x01, (byte)0x02, (byte)0x03, (byte)0xFE, (byte)0x55, (byte)0x66, (byte)0x77, (byte)0x8E};	
		long tries = 0;
		do
		{		
			LoginUser(pin);
			// Byte arithmetic wraps, so the first byte cycles through 256 values and each attempt
			// differs from the one before it.
			pin[0] += 0x01;
			tries = getUserTriesLeft();
		} while (tries > 0);		
	}
	
	/*
	 * Helper function for filename construction
	 * 
	 * @param directory Directory
	 * @param fileName Filename
	 * @return Filename on the form directory\fileName
	 */
	private static String buildFilename(String directory, String fileName) throws Exception 
	{
		// A null or empty file name is rejected. A null or empty directory yields the bare name:
		// ("mscp","cmapfile") gives mscp\cmapfile, and (null,"cardid") gives cardid.
		if((fileName==null)||(fileName.length() == 0))
		{
			throw new Exception("CNetCard.buildFilename: invalid parameter: fileName.");
		}
			
		StringBuilder stringBuilder = new StringBuilder();
		if((directory!=null)&&(directory.length()>0))
		{
			stringBuilder.append(directory);
			stringBuilder.append("\\");
		}
		stringBuilder.append(fileName);								
		return stringBuilder.toString();
	}
	
	@Override
	public byte[] ReadFile(String directory, String fileName) throws Exception
	{		
		String fmt = "into (%s)";
		// Built before the try block, so a bad file name throws without the failed trace line.
		Object[] args = {buildFilename(directory,fileName)};
		logTrace("ReadFile", String.format(fmt, args));

		byte[] readData;
		try 
		{
			String file = buildFilename(directory,fileName);
			// Offset 0 reads from the start of the file. A card exception response can surface
			// from the access manager as a ClassCastException. The catch below then lets
			// throwCardError replace it with the mapped exception, and rethrows the cast failure
			// only when the response carries no known code.
			readData = accessManager.ReadFile(file, 0);
			transport.throwCardError();
			logTrace("ReadFile", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("ReadFile", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("ReadFile", "failed: " + ex.getMessage());	
			throw ex;
		}
		return readData;		
	}

	@Override
	public void WriteFile(String directory, String fileName, byte[] buffer) throws Exception
	{
		String fmt = "into (%s)";
		Object[] args = {buildFilename(directory,fileName)};
		logTrace("WriteFile", String.format(fmt, args));

		try 
		{
			String file = buildFilename(directory,fileName);
			accessManager.WriteFile(file, buffer);
			transport.throwCardError();	
			logTrace("WriteFile", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("WriteFile", "failed1: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("WriteFile", "failed2: " + ex.getMessage());
			// Unlike the other file calls, WriteFile also checks the card error on any other
			// exception, so a mapped card exception takes precedence there too.
			transport.throwCardError();	
			throw ex;
		}
	}
	
	@Override
	public void CreateFile(String directory, String fileName, long size, 
			Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION ac, boolean isWriteableHint) 
			throws Exception
	{	
		String fmt = "into (%s)";
		Object[] args = {buildFilename(directory,fileName)};
		logTrace("CreateFile", String.format(fmt, args));
		
		try 
		{
			String file = buildFilename(directory,fileName);
			// Three access-condition bytes are picked per case and passed straight to the card.
			// For example, UserReadWriteAc gives {2,6,0} and AdminReadWriteAc gives {6,0,0}.
			byte[] aceArr = new byte[3];
			switch(ac)
			{
				case UserReadWriteAc: aceArr[0] = 2; aceArr[1] = 6; aceArr[2] = 0; break;
				case EveryoneReadUserWriteAc: aceArr[0] = 6; aceArr[1] = 6; aceArr[2] = 4; break;
				case EveryoneReadAdminWriteAc: aceArr[0] = 6; aceArr[1] = 4; aceArr[2] = 4; break;
				case AdminReadWriteAc: aceArr[0] = 6; aceArr[1] = 0; aceArr[2] = 0; break;
				case UserWriteExecuteAc: aceArr[0] = 2; aceArr[1] = 3; aceArr[2] = 0; break;
				// InvalidAc, UnknownAc and any other value are refused before any card call, and
				// the refusal goes through the general catch.
				case InvalidAc: throw new Exception("getAc: AC not supported: InvalidAc"); 
				case UnknownAc: throw new Exception("getAc: AC not supported: UnknownAc");
				default: throw new Exception("getAc: AC not supported: "); 
			}
			// The long size is narrowed to int for the card call.
			accessManager.CreateFile(file, aceArr, (int) size);
			transport.throwCardError();
			logTrace("CreateFile", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("CreateFile", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("CreateFile", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void DeleteFile(String directory, String fileName) throws Exception
	{										
		String fmt = "into (%s)";
		Object[] args = {buildFilename(directory,fileName)};
		logTrace("DeleteFile", String.format(fmt, args));

		try 
		{
			String file = buildFilename(directory,fileName);
			accessManager.DeleteFile(file);
			transport.throwCardError();
			logTrace("DeleteFile", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("DeleteFile", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("DeleteFile", "failed: " + ex.getMessage());
			throw ex;
		}
	}	

	@Override
	public void CreateDirectory(String directory, 
			boolean isAdminDirectory, boolean isForeignIdHint)
			throws Exception
	{
		String fmt = "into (%s, %s)";
		Object[] args = {directory, isAdminDirectory?"true":"false"};
		logTrace("CreateDirectory", String.format(fmt, args));

		try {			
			// The access condition comes only from isAdminDirectory. Admin gives {6,4,4} and user
			// gives {6,6,4}.
			Minidriver_CardMod.CARD_DIRECTORY_ACCESS_CONDITION ac = isAdminDirectory ? Minidriver_CardMod.CARD_DIRECTORY_ACCESS_CONDITION.AdminCreateDeleteDirAc: Minidriver_CardMod.CARD_DIRECTORY_ACCESS_CONDITION.UserCreateDeleteDirAc;
			byte[] aceArr = new byte[3];
			switch(ac)
			{
				case UserCreateDeleteDirAc: aceArr[0] = 6; aceArr[1] = 6; aceArr[2] = 4; break;
				case AdminCreateDeleteDirAc: aceArr[0] = 6; aceArr[1] = 4; aceArr[2] = 4; break;
				case InvalidDirAc: throw new Exception("getAc: AC not supported: InvalidDirAc");
				default: throw new Exception("getAc: AC not supported: "); 
			}
			accessManager.CreateDirectory(directory, aceArr);
			transport.throwCardError();
			logTrace("CreateDirectory", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("CreateDirectory", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("Createdirectory", "failed: " + ex.getMessage());
			throw ex;
		}
	}	

	@Override
	public void DeleteDirectory(String directory)throws Exception
	{
		String fmt = "into (%s)";
		Object[] args = {directory};
		logTrace("DeleteDirectory", String.format(fmt, args));

		try 
		{
			accessManager.DeleteDirectory(directory);
			transport.throwCardError();
			logTrace("DeleteDirectory", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("DeleteDirectory", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("DeleteDirectory", "failed: " + ex.getMessage());
			throw ex;
		}
	}	

	@Override
	public String[] ListFiles(String directory) throws Exception
	{
		String fmt = "into (%s)";
		Object[] args = {directory};
		logTrace("ListFiles", String.format(fmt, args));

		try 
		{
			// No card-error check follows, so failures show only as exceptions thrown by GetFiles.
			String[] files = accessManager.GetFiles(directory);
			logTrace("ListFiles", "succeeded");
			return files;
		}
		catch(Exception ex) 
		{
			logTrace("ListFiles", "failed: " + ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * There is no bounds check of its own, so a source shorter than offset plus length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static byte[] copyRange(byte[] src, int offset, int length)
	{
		byte[] dest = new byte[length];
		for(int j=0;j<length;j++) dest[j] = src[offset+j];
		return dest;
	}

	@Override
	public void CreateContainer(byte bContID, boolean containsKey,
			long keySpec, long keySize, byte[] privateKeyBlob)
			throws Exception
	{
		String fmt = "into (%d,%s,%d,%d)";
		Object[] args = {bContID, containsKey?"true":"false", keySpec, keySize};
		logTrace("CreateContainer", String.format(fmt, args));

		try 
		{										
			// Only the low 8 bits of the key spec reach the card.
			byte spec = (byte)keySpec;
			int size = (int)keySize; 
			byte[] keyBlob = privateKeyBlob;

			// key length in bits, little endian at offset 12 of the key blob
			int bitLen = keyBlob[12] | keyBlob[13] << 8 | keyBlob[14] << 16 | keyBlob[15] << 24;
			int cmLen = bitLen / 8;
			int partLen = cmLen/2;
			byte[] expBytes  = copyRange(keyBlob,16,4);
			int	offsetKm = 16 + expBytes.length;
			byte[] km = copyRange(keyBlob,offsetKm,cmLen);
			int offsetP = offsetKm + km.length;
			byte[] p =  copyRange(keyBlob,offsetP,partLen);
			int offsetQ = offsetP + p.length;
			byte[] q =  copyRange(keyBlob,offsetQ, partLen);
			int offsetDp = offsetQ + q.length;
			byte[] dp = copyRange(keyBlob,offsetDp,partLen);
			int offsetDq = offsetDp + dp.length;
			byte[] dq = copyRange(keyBlob,offsetDq,partLen);
			int offsetIq = offsetDq + dq.length;
			byte[] iq = copyRange(keyBlob,offsetIq,partLen);
			int offsetD = offsetIq+iq.length;
			byte[] d = copyRange(keyBlob,offsetD,cmLen);

			// For 1024 bits this is 4 + 256 + 320 = 580 bytes, the sum of all parts copied below.
			int newSize = 4 + cmLen*2 + partLen*5;
			byte[] newKeyBlob = new byte[newSize];
			
			// card order: P, Q, InverseQ, DP, DQ, D, modulus, exponent
			int offset = 0; 
			System.arraycopy(p, 0, newKeyBlob, offset, p.length); offset += p.length;
			System.arraycopy(q, 0, newKeyBlob, offset, q.length); offset += q.length;
			// InverseQ sits after DQ in the source blob but moves ahead of DP here.
			System.arraycopy(iq, 0, newKeyBlob, offset, iq.length); offset += iq.length;
			System.arraycopy(dp, 0, newKeyBlob, offset, dp.length); offset += dp.length;
			System.arraycopy(dq, 0, newKeyBlob, offset, dq.length); offset += dq.length;
			System.arraycopy(d, 0, newKeyBlob, offset, d.length); offset += d.length;
			System.arraycopy(km, 0, newKeyBlob, offset, km.length); offset += km.length;
			System.arraycopy(expBytes, 0, newKeyBlob, offset, expBytes.length);
			accessManager.CreateCAPIContainer(bContID, containsKey, spec, size, newKeyBlob);
			transport.throwCardError();
			logTrace("CreateContainer", "succeeded");
		}
		catch(ClassCastException ex) 
		{
			logTrace("CreateContainer", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}		
		catch(Exception ex) 
		{
			logTrace("CreateContainer", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void DeleteContainer(byte bContID) throws Exception
	{
		logTrace("DeleteContainer", "into");

		try
		{												
			accessManager.DeleteCAPIContainer(bContID);
			transport.throwCardError();
			logTrace("DeleteContainer", "succeeded");
		}
		catch(ClassCastException ex) 
		{
			logTrace("DeleteContainer", "failed: " + ex.getMessage());
			transport.throwCardError();	
			throw ex;
		}		
		catch(Exception ex) 
		{
			logTrace("DeleteContainer", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Gives the card layer and the caller arrays separate from the ones they passed or received.
	 */
	private static byte[] copyBytes(byte[] src)
	{
		byte[] dest = new byte[src.length];
		for(int i=0; i<dest.length; i++) dest[i] = src[i]; 
		return dest;
	}

	@Override
	public byte[] rsaDecrypt(byte bContID, int dwPadding, byte[] data)
			throws Exception
	{
		String fmt = "into (%d, %d)";
		Object[] args = {bContID, dwPadding};
		logTrace("rsaDecrypt", String.format(fmt, args));

		byte[] result;
		try 
		{	
			// The padding value is narrowed to a byte.
			result = accessManager.PrivateKeyDecrypt(bContID, (byte) dwPadding, copyBytes(data));
			transport.throwCardError();
			logTrace("rsaDecrypt", "succeeded");
		}
		catch(ClassCastException ex) 
		{	
			logTrace("rsaDecrypt", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}		
		catch(Exception ex) 
		{
			logTrace("rsaDecrypt", "failed: " + ex.getMessage());
			throw ex;
		}
		return copyBytes(result);
	}

	@Override
	public Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean user)
	{
		// Starts empty, and adds 1 only when user is true.
		Minidriver_CardMod.PIN_SET pinSet = new Minidriver_CardMod.PIN_SET(0);
		if(user)
		{
			pinSet.add((byte) 1);
		}

		//check for container pins
		MDCardKeyContainers cont = new MDCardKeyContainers(this, m_log);
		try
		{
			long cc = cont.GetContainerCount();
			for(int i=0;i<cc;i++)
			{
				try
				{
					MDCardKeyContainer c = (MDCardKeyContainer) cont.GetContainer(i, new MDCardKeyContainer(), MDCardKeyContainers.READ_CONTAINER_PININFO);
					pinSet.add(c.getPinId());
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Throwable ex)
		{
		}
		return pinSet;

	}

	@Override
	public PIN_ID getContainerPin(byte idx) throws Exception
	{
		// Role support needs card version major 6 or higher, as capabilities computes.
		if((this.capabilities()&CAPABILITIES_SUPPORT_ROLES)!=CAPABILITIES_SUPPORT_ROLES)
		{
			logTrace("getContainerPin", "failed: not supported");
			throw new Exception("CNetCard.getContainerPin: not supported.");
		}

		byte[] result;
		try 
		{
			// Reads container property 1, and the first byte of the result is used as a pin set.
			result = accessManager.GetContainerProperty(idx, (byte) 1, (byte) 0);
			transport.throwCardError();
			logTrace("GetContainerProperty", "succeeded");
			Minidriver_CardMod.PIN_SET pinSet = new Minidriver_CardMod.PIN_SET(result[0]);
			// Returns PIN_ID(i) for the first i from 1 to 7 whose PIN_ID(i - 1) is in the set. If
			// only PIN_ID(2) is present, i = 3 gives PIN_ID(3). When none match,
			// NoSuchElementException is logged and rethrown by the general catch.
			for(long i=1;i<8;i++)
			{
				if(pinSet.isIn(new PIN_ID(i - 1)))
				{
					return new PIN_ID(i);
				}
			}
			throw new NoSuchElementException();			
		}
		catch(ClassCastException ex) 
		{
			logTrace("GetContainerProperty", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}		
		catch(Exception ex) 
		{
			logTrace("GetContainerProperty", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID rolePin) throws Exception
	{
		if((this.capabilities()&CAPABILITIES_SUPPORT_ROLES)!=CAPABILITIES_SUPPORT_ROLES)
		{
			logTrace("getPinInfo", "failed: not supported");
			throw new Exception("CNetCard.getPinInfo: not supported.");
		}

		Minidriver_CardMod.PIN_INFO pinInfo = null;
		try 
		{
			pinInfo = new Minidriver_CardMod.PIN_INFO();

			// Card property 7 for this role's mask. Byte 0 is the type, 1 the purpose, 2 the
			// unblock set (shifted left one bit), 3 the cache policy type, 4..7 the cache policy
			// info, and 8..11 the flags. For example, icd[2] = 1 becomes the set 0x02.
			byte[] icd = accessManager.GetCardProperty((byte) 7, pinMask(rolePin));
			pinInfo.dwVersion = 6;
			pinInfo.PinType = Minidriver_CardMod.lookUp_SECRET_TYPE_ByOrdinal(icd[0]);
			pinInfo.PinPurpose = Minidriver_CardMod.lookUp_SECRET_PURPOSE_ByOrdinal(icd[1]);
			pinInfo.dwUnblockPermission = new Minidriver_CardMod.PIN_SET(icd[2] << 1);  
			pinInfo.PinCachePolicy.dwVersion = 6;
			pinInfo.PinCachePolicy.PinCachePolicyType = Minidriver_CardMod.lookUp_PIN_CACHE_POLICY_TYPE_ByOrdinal(icd[3]);
			int hi = Conversions.makeWord(icd[4], icd[5]);
			int lo = Conversions.makeWord(icd[6], icd[7]);
			pinInfo.PinCachePolicy.dwPinCachePolicyInfo = Conversions.makeLong(hi, lo);

			// bit of this pin within a pin set
			byte pinMaskByte = PIN_ID.get_PIN_SET(rolePin).get();
			// Change permission is this pin's own bit when that bit is in the shifted unblock set,
			// else empty. With pinMaskByte 0x02 and icd[2] = 1, change permission is 0x02 and the
			// unblock set becomes 0 after the mask below.
			if((pinInfo.dwUnblockPermission.get() & pinMaskByte) != 0)
			{
				pinInfo.dwChangePermission = new Minidriver_CardMod.PIN_SET(pinMaskByte);
			}
			else
			{
				pinInfo.dwChangePermission = new Minidriver_CardMod.PIN_SET(0);
			}
			// XOR with all ones builds a mask that clears this pin's own bit from the unblock set.
			int mask = 0xFFFFFFFF;
			mask ^= pinMaskByte;
			pinInfo.dwUnblockPermission = new Minidriver_CardMod.PIN_SET(pinInfo.dwUnblockPermission.get() &  mask);
			hi = Conversions.makeWord(icd[8], icd[9]);
			lo = Conversions.makeWord(icd[10], icd[11]);
			pinInfo.dwFlags = Conversions.makeLong(hi, lo);
		}
		catch(ClassCastException ex) 
		{
			logTrace("getPinInfo", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("getPinInfo", "failed: " + ex.getMessage());
			throw ex;
		}	
		return pinInfo;
	}

	@Override
	public long getPinStrength(PIN_ID rolePin) throws Exception
	{
		if((this.capabilities()&CAPABILITIES_SUPPORT_ROLES)!=CAPABILITIES_SUPPORT_ROLES)
		{
			logTrace("getPinStrength", "failed: not supported");
			throw new Exception("CNetCard.getPinStrength: not supported.");
		}

		try 
		{
			// Card property 10. The first byte is widened as a signed value; LoginRole tests bits
			// 0 and 1 of it.
			byte[] result = accessManager.GetCardProperty((byte) 10, pinMask(rolePin));
			return  result[0];
		}
		catch(ClassCastException ex) 
		{
			logTrace("getPinStrength", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("getPinStrength", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public String getRolePinPurposeString(final PIN_ID rolePin)
	{
		try
		{
			Minidriver_CardMod.PIN_INFO pinInfo = getPinInfo(rolePin);
			// Any failure, including cards without role support, falls back to the plain role
			// name.
			return Minidriver_CardMod.getPinPurposeString(pinInfo.PinPurpose, resources);
		}
		catch(Throwable ex)
		{
			return Minidriver_CardMod.getRoleString(rolePin,resources);
		}
	}

	@Override
	public Minidriver_CardMod.PIN_SET getPinsNotInitialized()
	{
		Minidriver_CardMod.PIN_SET _pinSet = getCardContainerPinList(true);
		// Only pins in the user-plus-container set are checked. A pin stays in the set only when
		// property 16 reports 0 (not initialized). A read error drops the pin.
		for(int i=0;i<32;i++)
		{
			PIN_ID pin = new PIN_ID(i);
			if(_pinSet.isIn(pin))
			{
				try
				{
					if(getCardProperty(16L, pin)==0)
					{
						continue;
					}
				}
				catch(Throwable ex)
				{
				}
				_pinSet.del(pin);
			}
		}

		logTrace("getPinsNotInitialized()", "return:" +_pinSet.toString());
		return _pinSet;
	}

	@Override
	public long capabilities()
	{		
		// Version major 6 or higher gives roles and pin policies, and 7 or higher adds container
		// pins. For example, 7.x.x.x gives all three. A failed version read gives 0. Each call
		// queries the card again.
		int set = 0;
		try
		{
			CMVersion v = getCMVersion();
			if(v.iVer1>=6)
			{
				set |= CAPABILITIES_SUPPORT_ROLES;
			}
			if(v.iVer1>=6)
			{
				set |= CAPABILITIES_PINPOLICIES_71;
			}
			if(v.iVer1>=7)
			{
				set |= CAPABILITIES_CONTAINER_PIN;
			}
		}
		catch(Throwable ex)
		{
		}
		return set;
	}

	@Override
	public long getCardProperty(long propertyId, PIN_ID rolePin) throws Exception
	{
		byte[] result;
		try 
		{
			// Maps minidriver property ids 1, 2, 4, 8 and 16 to card property bytes, and only 16
			// uses the role mask. Other ids throw IllegalArgumentException through the general
			// catch. The first result byte is returned widened as a signed value.
			switch((int)propertyId)
			{
				case 1: result = accessManager.GetCardProperty((byte)3, (byte)0); break;
				case 2: result = accessManager.GetCardProperty((byte)-112, (byte)0); break;
				case 4: result = accessManager.GetCardProperty((byte)13, (byte)0); break;
				case 8: result = accessManager.GetCardProperty((byte)-111, (byte)0); break;
				case 16: result = accessManager.GetCardProperty((byte)-6, pinMask(rolePin)); break;
				default: throw new IllegalArgumentException();
			}
		}
		catch(ClassCastException ex) 
		{
			logTrace("getPinStrength", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}
		catch(Exception ex) 
		{
			logTrace("getPinStrength", "failed: " + ex.getMessage());
			throw ex;
		}
		
		return result[0];
	}

	@Override
	public long getRoleTriesLeft(PIN_ID rolePin)
	throws Exception
	{		
		logTrace("getRoleTriesLeft", "into");
				
		long triesLeft;
		try
		{
			// The role id becomes a one-bit mask; see pinMask.
			triesLeft = accessManager.GetTriesRemaining(pinMask(rolePin));
			logTrace("getRoleTriesLeft", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("getRoleTriesLeft", "failed: " + ex.getMessage());
			throw ex;
		}
		
		return triesLeft;
	}

	@Override
	public byte[] getChallenge(PIN_ID rolePin)
	throws Exception
	{
		logTrace("getChallengeR", "into");		
		byte[] result = accessManager.GetChallengeEx(pinMask(rolePin));
		transport.throwCardError();
		
		return  result;
	}

	@Override
	public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET pins)
	{
		// Always returns an empty set; the argument is not read.
		return new Minidriver_CardMod.PIN_SET(0);
	}

	@Override
	public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID rolePin) throws Exception
	{
		// The set returned has already had this pin's own bit cleared by getPinInfo.
		return getPinInfo(rolePin).dwUnblockPermission;
	}

	@Override
	public void unblockRolePin(PIN_ID unblockPin, PIN_ID byPin, byte[] adminKey, byte[] userPIN,
			int adminKeyType) throws Exception
	{
		throw new Exception("CNetCard.unblockRolePin: not supported.");
	}

	@Override
	public void unblockRolePin(PIN_ID rolePin, byte[] oldSecret, byte[] newSecret, int newRef)
	throws Exception
	{
		logTrace("unblockRolePin", "into");
		
		try
		{
			// Role 1 takes the same card call as unblockUserPin. Other roles use
			// ChangeAuthenticatorEx with role 2 as the authenticating role and this role's mask as
			// the target.
			if (rolePin.get()==1L)
			{	
				accessManager.ChangeReferenceData((byte) 1, (byte) 1, oldSecret, newSecret, newRef);
			}
			else
			{
				accessManager.ChangeAuthenticatorEx((byte) 1, (byte) 2, oldSecret, pinMask(rolePin), newSecret, newRef);
			}	
			transport.throwCardError();
			logTrace("unblockRolePin", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("unblockRolePin", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}		
		catch(ExceptionType ex)
		{
			logTrace("unblockRolePin", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}
		catch(Exception ex)
		{
			logTrace("unblockRolePin", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void changeRolePin(PIN_ID rolePin, byte[] oldPin, byte[] newPin)
			throws Exception
	{
		logTrace("changeRolePin", "into");
		
		// Both 24-byte buffers take a 20-byte SHA-1 digest followed by four zero bytes, giving a
		// 3DES key and a proof value of that size.
		byte[] newPinHash = new byte[24];
		byte[] desKey = new byte[24];
		
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(oldPin, 0, oldPin.length);
		byte[] digest = md.digest();
		System.arraycopy(digest, 0, desKey, 0, digest.length);
		
		try
		{
			// Mode 1 asks the card for an encrypted challenge for this role. The challenge is
			// decrypted with the key derived from the old PIN, and the SHA-1 of challenge followed
			// by old PIN proves knowledge of the old PIN.
			byte[] challenge = accessManager.AuthenticateEx((byte)1, pinMask(rolePin), null);
			DES3Key des3DesKey = new DES3Key(desKey, null);
			DES3ECB des3ECB = new DES3ECB(null);
			des3ECB.setKey(des3DesKey);
			challenge = des3ECB.decrypt(challenge);
		
			byte[] challengeWithOldPin = new byte[challenge.length + oldPin.length];
			System.arraycopy(challenge, 0, challengeWithOldPin, 0, challenge.length);
			System.arraycopy(oldPin, 0, challengeWithOldPin, challenge.length, oldPin.length);

			md = MessageDigest.getInstance("SHA-1");
			md.update(challengeWithOldPin, 0, challengeWithOldPin.length);
			digest = md.digest();
			System.arraycopy(digest, 0, newPinHash, 0, digest.length);

			// The new PIN is padded with bytes that each hold the pad count. If makeAligned gives
			// 8 for a 6-byte PIN, the two added bytes are 0x02.
			int newPinLen = Conversions.makeAligned(newPin.length, 8);
			byte[] newPinPadded = new byte[newPinLen];
			System.arraycopy(newPin, 0, newPinPadded, 0, newPin.length);

			byte padValue = Conversions.loByte(newPinPadded.length - newPin.length);
        
			for (int i = newPin.length; i < newPinPadded.length; i++)
			{
					newPinPadded[i] = padValue;
			}

			// Encrypted under the same old-PIN key that decrypted the challenge.
			byte[] encryptedNewPin = des3ECB.encrypt(newPinPadded);

			// Mode 2 sends the proof and the encrypted new PIN, with this role's mask as both
			// source and target, and -1 as the last argument.
			accessManager.ChangeAuthenticatorEx((byte)2, pinMask(rolePin), newPinHash, pinMask(rolePin), encryptedNewPin, -1);			
			transport.throwCardError();
			logTrace("changeRolePin", "succeeded");
			
		}
		catch (ClassCastException ex) 
		{
			logTrace("changeRolePin", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}		
		catch(ExceptionType ex)
		{
			logTrace("changeRolePin", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}
		catch(Exception ex)
		{
			logTrace("changeRolePin", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void LoginRole(PIN_ID rolePin, byte[] secret) throws Exception
	{	
		logTrace("LoginRole", "into");
		try
		{
			accessManager.VerifyPin(pinMask(rolePin), secret);
			logTrace("LoginRole", "succeeded");
		}
		catch(Exception ex)
		{
			logTrace("LoginRole", "failed: " + ex.getMessage());
			
			throw ex;
		}
		
	}

	@Override
	public void LoginRole(PIN_ID rolePin, byte[] secret, boolean isHash) throws Exception
	{
		// If the pin strength cannot be read, including on cards without role support, the plain
		// VerifyPin login is used instead.
		long ps = 0;
		try
		{
			ps = getPinStrength(rolePin);
		}
		catch(Throwable ex)
		{
			LoginRole(rolePin, secret);
			return;
		}
		try
		{	
			// plain authentication unless the pin strength asks for challenge-response
			if((isHash&&(ps&1)==1) || ((!isHash)&&(ps&2)!=2))
			{
				accessManager.AuthenticateEx((byte)0, pinMask(rolePin), secret);
				transport.throwCardError();
				logTrace("LoginRole", "succeeded");
				return;
			}
			
			// Same key derivation as changeRolePin, but from the secret. The final 20-byte digest
			// of challenge plus secret goes to the card as mode 2.
			byte[] desKey = new byte[24];
		
			byte[] challenge = accessManager.AuthenticateEx((byte)1, pinMask(rolePin), null);
			
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			md.update(secret, 0, secret.length);
			byte[] digest = md.digest();
			System.arraycopy(digest, 0, desKey, 0, digest.length);
			DES3Key des3DesKey = new DES3Key(desKey, null);
			DES3ECB des3ECB = new DES3ECB(null);
			des3ECB.setKey(des3DesKey);

			challenge = des3ECB.decrypt(challenge);
				
			byte[] challengeWithSecret = new byte[challenge.length + secret.length];
			System.arraycopy(challenge, 0, challengeWithSecret, 0, challenge.length);
			System.arraycopy(secret, 0, challengeWithSecret, challenge.length, secret.length);

			md = MessageDigest.getInstance("SHA-1");
			md.update(challengeWithSecret, 0, challengeWithSecret.length);
			digest = md.digest();

			accessManager.AuthenticateEx((byte)2, pinMask(rolePin), digest);
			transport.throwCardError();
			logTrace("changeRolePin", "succeeded");
		}
		catch (ClassCastException ex) 
		{
			logTrace("LoginRole", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}		
		catch(ExceptionType ex)
		{
			logTrace("LoginRole", "failed: " + ex.getMessage());
			transport.throwCardError();
			throw ex;
		}
		catch(Exception ex)
		{
			logTrace("LoginRole", "failed: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void BlockRolePin(PIN_ID rolePin, byte[] defaultPin) throws Exception
	{
		// A given default PIN is tried once. If that login throws, its first byte is raised by one
		// so the loop below presents a different value; if it succeeds, the loop uses the same
		// value.
		byte[] pin = null;
		if(defaultPin!=null && defaultPin.length>0)
		{
			pin = new byte[defaultPin.length];
			System.arraycopy(defaultPin, 0, pin, 0, pin.length);
			try
			{
				if(rolePin.get()==1L)
				{
					LoginUser(pin);
				}
				else
				{
					LoginRole(rolePin, pin);
				}
			}
			catch(Throwable ex)
			{
				pin[0]++;
			}
		}
		else
		{
			// Fixed value used when no default PIN is given.
			byte[] blockPin = new byte[]{(byte)0x01, (byte)0x02, (byte)0x03, (byte)0xFE, (byte)0x55, (byte)0x66, (byte)0x77, (byte)0x8C};
			pin = new byte[blockPin.length];
			System.arraycopy(blockPin, 0, pin, 0, pin.length);
		}
		// The loop stops when tries left is 0, stays the same as on the previous pass, or anything
		// throws. Starting from 0, tries of 3, 2, 1, 0 run four passes, and a first reading of 0
		// stops at once.
		long lastTry = 0;
		do
		{
			try
			{	
				LoginRole(rolePin, pin, true);
				long tries = getRoleTriesLeft(rolePin);
				if(lastTry==tries)
				{
					break;
				}
				lastTry=tries;
			}
			catch(Throwable ex)
			{
				break;
			}
		} while (lastTry!=0);
	}
	
	@Override
	public IPinPolicy readPinPolicy(PIN_ID rolePin) throws Exception
	{
		return readPinPolicy(rolePin, true);
	}

	@Override
	public IPinPolicy readPinPolicy(PIN_ID rolePin, boolean includeAttempts)
	throws Exception
	{			
		// Cards below version 7 get a simple policy.
		if(!this.supportsPinPolicy()) return new CSimplePinPolicy(resources);
		// The cache key is 0x30000 ORed with the role id; role 3 uses 0x30003. On a miss, property
		// -128 is read and stored as hex, and cache errors are ignored.
		byte[] buff = this.readCachedBytes(0x30000L|rolePin.get());
		if(buff==null)
		{
			// This read sits outside the try below, so its failure reaches the caller instead of
			// the simple-policy fallback.
			buff = accessManager.GetCardProperty((byte)-128,pinMask(rolePin));
			try
			{
				cache.put(0x30000L|rolePin.get(), Conversions.byteArrayToHexString(buff));
			}
			catch(Throwable ex)
			{
				
			}	
		}
		try
		{			
			CNetPinPolicy p = new CNetPinPolicy(this.resources);
			// The policy is parsed from a new read of the same property.
			p.fromBinary(accessManager.GetCardProperty((byte)-128,pinMask(rolePin)));
			
			logTrace("readPinPolicy", "succeeded");
			// With pin policy capability and includeAttempts, the card's tries left replace the
			// parsed attempt count. The parsed count stays when reading fails or the card returns
			// 0.
			if(((this.capabilities()&CAPABILITIES_PINPOLICIES_71)==CAPABILITIES_PINPOLICIES_71) && includeAttempts)
			{
				long attempts = p.getAttempts();
				try
				{
					attempts = getRoleTriesLeft(rolePin);
				}
				catch(Throwable ex)
				{
				}
				if(attempts!=0)
				{
					p.setAttempts((int)attempts);
				}
			}
			
			// An empty change permission locks changes, a non-empty unblock permission makes the
			// pin unblockable, and flag bit 0 marks secure entry. Any failure leaves the parsed
			// values in place.
			try
			{
				Minidriver_CardMod.PIN_INFO pinInfo = getPinInfo(rolePin);
				if(pinInfo.dwChangePermission.get()!=0)
				{
					p.setChangeLocked(false);
				}
				else
				{
					p.setChangeLocked(true);
				}
				
				if(pinInfo.dwUnblockPermission.get()!=0)
				{
					p.setUnblockable(true);
				}
				else
				{
					p.setUnblockable(false);
				}
				
				if((pinInfo.dwFlags & 1l)==1l)
				{
					p.setSecureEntry(true);
				}
				else
				{
					p.setSecureEntry(false);
				}			
			}	
			catch(Throwable ex)
			{
			}
			
			try
			{
				// A non-zero property 16 marks the pin initialized; a read failure leaves the
				// parsed value in place.
				long pin_initialized = getCardProperty(16L, rolePin);
				if(pin_initialized!=0)
				{
					p.setInitialized(true);
				}
				else
				{
					p.setInitialized(false);
				}
			}	
			catch(Throwable ex)
			{
			}
			return p;
		}
		catch(Exception ex)
		{
			// Any failure while parsing or reading here yields the simple policy rather than an
			// exception.
			return new CSimplePinPolicy(this.resources);
		}
	}
	
	@Override
	public boolean supportsPinPolicy()
	{
		try
		{
			CMVersion v = getCMVersion();
			// Only major version 7 or higher counts, and any failure reading the version gives
			// false.
			if(v.iVer1<7) return false;
			return true;
		}
		catch(Throwable ex)
		{
		}
		return false;
	}

	private String readCardId()
	{		
		logTrace("getCsnCid", "into");

		try
		{			
			// At most the last 12 bytes of the file are kept: a 16-byte file gives bytes 4..15,
			// and a shorter file is kept whole. Any failure gives the placeholder instead of an
			// exception.
			byte[] readData = accessManager.ReadFile("cardid", 0);
			int len = readData.length>12?12:readData.length;
			byte[] resultData = new byte[len];
			System.arraycopy(readData, readData.length - resultData.length, resultData, 0, resultData.length);
			logTrace("getCsnCid", String.format("succeeded: %s", Conversions.byteArrayToHexString(resultData)));
			return Conversions.byteArrayToHexString(resultData);
		}
		catch(Exception ex)
		{
			logTrace("getCsnCid", "failed: " + ex.getMessage());
			return "not available"; 
		}
		
	}

	private String readCsn() throws Exception
	{		
		logTrace("getCsnCsn", "into");

		byte[] serial;
		try
		{			
			// The serial number is shown as hex; failures are rethrown so IdentifyCard returns
			// false.
			serial = contentManager.get_SerialNumber();
			logTrace("getCsnCsn", String.format("succeeded: %s", Conversions.byteArrayToHexString(serial)));
			return Conversions.byteArrayToHexString(serial);
		}
		catch(Exception ex)
		{
			logTrace("getCsnCsn", "failed: " + ex.getMessage());
			throw ex; 
		}
	}

	@Override
	public CFreeSpaces getFreeSpaces() throws Exception
	{
		logTrace("getFreeSpaces", "into");

		int[] freeSpace;
		try
		{
			// The result is used by index: max containers is element 1, bytes available is element
			// 2, and free containers is element 1 minus element 0. For example, [2, 8, 4096] gives
			// 8, 4096 and 6. Fewer than three elements throws.
			freeSpace = accessManager.QueryFreeSpace();
			transport.throwCardError();
			CFreeSpaces fs = new CFreeSpaces();
			fs.m_dwMaxKeyContainers = freeSpace[1];
			fs.m_dwBytesAvaiable = freeSpace[2];
			fs.m_dwKeyContainerAvailable  = freeSpace[1] - freeSpace[0];
			return fs;
		}
		catch(Exception ex)
		{
			logTrace("getFreeSpaces", "failed: " + ex.getMessage());
			throw ex; 
		}

	}

	/**
	 * Each part holds a single digit parsed from the version string.
	 */
	public class CMVersion
	{
		public int iVer1, iVer2, iVer3, iVer4;
		public String szVersion;
	};
	
	public CMVersion getCMVersion() throws Exception
	{

		logTrace("getCMVersion", "into");

		String versionStr;
		try
		{
			versionStr = accessManager.get_Version();
			CMVersion v = new CMVersion();
			v.iVer1 = Integer.parseInt(versionStr.substring(0,1));
			v.iVer2 = Integer.parseInt(versionStr.substring(2,3));
			v.iVer3 = Integer.parseInt(versionStr.substring(4,5));
			v.iVer4 = Integer.parseInt(versionStr.substring(6,7));
			v.szVersion = versionStr;
			
			return v;
		}
		catch(Exception ex)
		{
			logTrace("getCMVersion", "failed: " + ex.getMessage());
			throw ex; 
		}
	}
	
	@Override
	public void setAdminKeyIsDefault(byte[] adminKey, boolean isDefault) throws Exception
	{
		try
		{
			// fails when the admin key state file is missing or shorter than 4 bytes
			@SuppressWarnings("unused")
			int adminKeyVersion = 0;
			// This throws when the file is missing or shorter than 4 bytes.
			byte[] akvFile = ReadFile(null, "akid");
			adminKeyVersion = Conversions.makeInt(Conversions.makeWord(akvFile[0], akvFile[1]), Conversions.makeWord(akvFile[2], akvFile[3]));			
			// Admin login happens only after the akid file read succeeds, and the state file is
			// written within that admin session.
			LoginAdminUsingKey(adminKey);
			if(isDefault) 
			{
				this.writeAdminKeyState(Minidriver_CardMod.KEY_STATE_DEFAULT_ZEROS);
			}
			else
			{
				this.writeAdminKeyState(Minidriver_CardMod.KEY_STATE_UNKNOWN);
			}	
		}
		finally
		{
			// Role 2 is deauthenticated also when a step above failed; that failure still reaches
			// the caller.
			accessManager.DeauthenticateEx((byte)2);
		}
	}
	
	private void writeAdminKeyState(int state) throws Exception
	{
		// The state is split into four bytes with the Conversions helpers, low word first and low
		// byte first within each word.
		byte[] stateBytes = new byte[4];
		stateBytes[0] = Conversions.loByte(Conversions.loWord(state));
		stateBytes[1] = Conversions.hiByte(Conversions.loWord(state));
		stateBytes[2] = Conversions.loByte(Conversions.hiWord(state));
		stateBytes[3] = Conversions.hiByte(Conversions.hiWord(state));
		WriteFile(null, "akid", stateBytes);
	}
	
	private static byte pinMask (final PIN_ID pin)
	{
		// Role id n maps to bit n - 1: role 1 gives 0x01, role 3 gives 0x04, and role 8 gives the
		// byte 0x80.
		int mask = 1 << (int) (pin.get() - 1L);
		return Conversions.loByte(mask);
	}
	
    /**
     * Helper logging function.
     *
     * @param method      method name
     * @param description text description
     */
    private void logTrace(final String method, final String description)
    {
        if (m_log == null) return;
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[NetCard.");
        stringBuilder.append(method);
        stringBuilder.append("] ");
        stringBuilder.append(description);
        m_log.WriteLog(ILogger.PRIO_DEBUG, stringBuilder.toString());
    }
    
	private byte[] readCachedBytes(long key)
	{
		// Any failure converting the cached value gives null, which readPinPolicy treats as a
		// cache miss.
		Object o = cache.get(key);
		try
		{
			return Conversions.hexStringToByteArray((String)o);
		}
		catch(Throwable ex)
		{
		}
		return null;
	}
	
	/**
	 * Bridges the card service's APDU exchange to BasicPCSC. It keeps the raw data of the last
	 * response, which throwCardError reads. Every successful transmit overwrites that data, so the
	 * error check must follow the card call it belongs to.
	 */
	final class CardTransport extends TransportProvider {
		private BasicPCSC pcsc = null;
		private byte[] lastResponse = null;
		private NetCard	owner;

		public CardTransport(BasicPCSC pcscCard, ILogger logger) { 
			owner = NetCard.this;
			pcsc = pcscCard;
		}

		/**
		 * Maps the namespace code in the first four bytes of a card response to its .NET namespace
		 */
		private String lookupNamespace(byte[] response) {
			// Fewer than four bytes gives an empty namespace. Every four-byte code yields a
			// non-empty name, even if only the unknown form.
			if (response.length < 4) {
				return "";
			}
			// The code is built from bytes 0 to 3 through the Conversions helpers and looked up in
			// a fixed table.
			int code = Conversions.makeInt(Conversions.makeWord(response[3], response[2]),
					Conversions.makeWord(response[1], response[0]));
			switch (code) {
				case 34926: return "System.Runtime.Remoting.Channels";
				case 554255: return "System.Reflection";
				case 2050452: return "System.Runtime.Remoting.Contexts";
				case 7350102: return "System.Text";
				case 9255741: return "System.Runtime.Serialization";
				case 9847109: return "System.Security";
				case 9935199: return "System.Diagnostics";
				case 11334971: return "System.Security.Cryptography";
				case 12951568: return "System.Collections";
				case 13786396: return "System";
				case 14018267: return "System.IO";
				case 14596416: return "System.Runtime.remoting.Messaging";
				case 15416793: return "System.Runtime.Remoting";
				case 16117695: return "SmartCard";
				case 16137745: return "System.Runtime.CompilerServices";
				default: return "unknown(" + Long.toHexString(code) + ")";
			}
		}

		/**
		 * Maps the exception code in bytes four and five of a card response to a .NET exception name
		 */
		private String lookupExceptionName(String namespace, byte[] response) {
			// An empty namespace means no exception name, so throwCardError does nothing.
			if (namespace.isEmpty()) {
				return "";
			}
			int code = 0;
			// With fewer than six bytes the code stays 0, which matches no case and gives an empty
			// name.
			if (response.length >= 6) {
				code = Conversions.makeWord(response[5], response[4]);
			}
			switch (code) {
				case 1166: return namespace + ".TypeLoadException";
				case 2027: return namespace + ".IO_FileNotFoundException";
				case 2116: return namespace + ".StackOverflowException";
				case 4012: return namespace + ".ObjectDisposed_Exception";
				case 8352: return namespace + ".OverflowException";
				case 8379: return namespace + ".MissingMemberException";
				case 8504: return namespace + ".ArgumentNullException";
				case 10412: return namespace + ".SystemException";
				case 15294: return namespace + ".IO_IOException";
				case 15589: return namespace + ".NotImplementedException";
				case 16264: return namespace + ".ArrayTypeMismatchException";
				case 18071: return namespace + ".UnauthorizedAccessException";
				case 21258: return namespace + ".BadImageFormatException";
				case 26243: return namespace + ".ArithmeticException";
				case 27409: return namespace + ".ArgumentOutOfRangeException";
				case 29542: return namespace + ".MissingFieldException";
				case 36843: return namespace + ".Security_Cryptography_CryptographicException";
				case 36955: return namespace + ".MissingMethodException";
				case 38746: return namespace + ".IO_DirectoryNotFoundException";
				case 43636: return namespace + ".NotSupportedException";
				case 43916: return namespace + ".ArgumentException";
				case 45546: return namespace + ".ApplicationException";
				case 45742: return namespace + ".RankException";
				case 48925: return namespace + ".IndexOutOfRangeException";
				case 50616: return namespace + ".NullReferenceException";
				case 53839: return namespace + ".InvalidCastException";
				case 54448: return namespace + ".Exception";
				case 54570: return namespace + ".Runtime_Remoting_RemotingException";
				case 57295: return namespace + ".DivideByZeroException";
				case 57678: return namespace + ".OutOfMemoryException";
				case 62399: return namespace + ".FormatException";
				case 62963: return namespace + ".MemberAccessException";
				case 64180: return namespace + ".InvalidOperationException";
				default: return "";
			}
		}
		
		public final void throwCardError() throws Exception {
	        // A response of at least six bytes with a known exception code throws. Some codes map
	        // to specific Java types, for example 2027 to FileNotFoundException, and the rest to
	        // Exception carrying the name. lastResponse is not cleared here, so a repeated call
	        // throws again.
	        if (lastResponse != null && lastResponse.length >= 6) {
	            String namespace = lookupNamespace(lastResponse);
	            String description = lookupExceptionName(namespace, lastResponse);

	            if (!description.isEmpty()) {
	                switch (Conversions.makeWord(lastResponse[5], lastResponse[4])) {
	                    case 2027: // IO_FileNotFoundException
	                        throw new FileNotFoundException();
	                    case 8352: // OverflowException
	                        throw new BufferOverflowException();
	                    case 43636: // NotSupportedException
	                        throw new UnsupportedOperationException("Not implemented");
	                    case 57678: // OutOfMemoryException
	                        // This is an Error, not an Exception, so the catch (Exception) blocks
	                        // in the card methods pass it on; only the catch (Throwable) sites
	                        // stop it.
	                        throw new OutOfMemoryError(description);
	                    case 26243: // ArithmeticException
	                        throw new ArithmeticException();
	                    case 43916: // ArgumentException
	                        throw new IllegalArgumentException();
	                    case 48925: // IndexOutOfRangeException
	                        throw new IndexOutOfBoundsException();
	                    default:
	                        throw new Exception(description);
	                }
	            }
	        }
	    }
		
		@Override
		public final ResponseAPDU transmitPDU(final CommandAPDU apdu) {
			// One reconnect retry is allowed for a PCSC failure wrapped in a CardException; every
			// other exception ends the exchange with a null response.
			boolean _loop=true;
			boolean _retry=false;
			while(true)
			{
				try {
					owner.logTrace("apdu send rd=" + String.valueOf(pcsc.hashCode()), "");
					BasicAPDU res = pcsc.Execute(new BasicAPDU(apdu.getBytes(), 0));
					// The data is followed by the two status bytes, because BasicAPDU keeps them
					// apart and ResponseAPDU expects them at the end.
					byte[] b = new byte[res.getBytes().length+2];
					System.arraycopy(res.getBytes(), 0, b, 0, res.getBytes().length);
					b[b.length-2] = (byte) (res.getStatus()>>8);
					b[b.length-1] = (byte) (res.getStatus());
					owner.logTrace("apdu received rd=" + String.valueOf(pcsc.hashCode()), "");
					// Responses of 5 to 10 bytes with this prefix get their first byte set to
					// 0xFF. At exactly 10 bytes with bytes 6 and 7 zero, the last two data bytes
					// are dropped first, so 8 data bytes become 6 and the result has 8 bytes.
					if( b.length > 4 && b.length <= 10 ) {
						String hexPrefix = Conversions.byteArrayToHexString(b);
						hexPrefix = hexPrefix.substring(0,8);
						if( hexPrefix.equals("00D5E6DB") ) {
							if( b.length == 10 && b[6] == (byte) 0 && b[7] == (byte) 0 ) {
								b = new byte[res.getBytes().length+2-2];
								System.arraycopy(res.getBytes(), 0, b, 0, res.getBytes().length-2);
								b[b.length-2] = (byte) (res.getStatus()>>8);
								b[b.length-1] = (byte) (res.getStatus());								
							}
						    b[0] = -1;
						}
					}
					   
					// Stores the card's raw data without status words, not the altered array, so
					// throwCardError sees the bytes as the card sent them.
					lastResponse = res.getBytes();
					return new ResponseAPDU(b);
				} catch(Exception e) {
					String desc = e.getMessage();
					
					owner.logTrace("apdu exception rd=" + String.valueOf(pcsc.hashCode()), desc + ";" + e.getClass().getName());
					// The connection is closed with reset on every exception, before any retry is
					// decided.
					pcsc.CloseCardConnection(true);
					
					// The class name is compared as text, so subclasses do not match, and the
					// message must contain the PCSC exception class name for a retry.
					if(e.getClass().getName().equals("javax.smartcardio.CardException"))
					{
						if(e.getMessage().indexOf("sun.security.smartcardio.PCSCException")>=0)
						{
							// The first such failure reopens the connection, and the while loop
							// resends the same APDU. A second failure, or a failed reopen, returns
							// null.
							if(!_retry)
							{
								_retry = true;
								owner.logTrace("apdu exception rd=" + String.valueOf(pcsc.hashCode()), "going to retry");
								
								try
								{
									pcsc.OpenCardConnection();
								}
								catch(Exception ex)
								{
									owner.logTrace("apdu exception rd=" + String.valueOf(pcsc.hashCode()), ex.getMessage());
									_loop=false;
								}
							}
							else
							{
								_loop=false;
							}
						}
						else
						{
							_loop=false;
						}
					}
					else
					{
						_loop=false;
					}
					
					if(!_loop) return null;
				}
			}
		}
	}
}

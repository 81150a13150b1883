/*
 * Adapts a smart card, recognised by one ATR pattern, to the minidriver card interface by sending
 * APDUs over a BasicPCSC connection. IdentifyCard opens the connection, checks the ATR, selects
 * the applet and caches the identifier read from the card; close clears that cache. The PIN
 * operations build length-prefixed data, send class 0xD0 commands inside a nested transaction
 * lock, and record remaining tries from failing status words. Most file, container, login and
 * policy operations do nothing, return null or empty results, or throw.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.AtrFilters;
import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

public class SagemYpsIDs2Card implements IMinidriverCard{
	/**
	 * Cached card identifier strings, filled by IdentifyCard and reset to the same placeholder
	 * text by close.
	 */
	private String csnCardId = "not initialized";
	private String csnCsn    = "not initialized";

	/**
	 * Nesting counter for lockCard/unlockCard: a PC/SC transaction is begun only on the 0 to 1
	 * step and ended only on the 1 to 0 step, so helpers that lock can be called from methods that
	 * already hold the lock.
	 */
	private int lockDepth = 0;
	
	//init to -1 to signal "unknown"
	//values below 0 mean "unknown"
	//as soon as the card replies that the pin is blocked
	//set to 0
	private int userTriesLeft = -1;
	private int adminTriesLeft = -1; 

	private BasicPCSC pcsc = null;	
	private ILogger         logger = null;
	private IStringResource stringResource = new BundleStringResource("");

	/**
	 * Shared by all instances; filled once by the static block and again by each constructor call
	 * to registerAtrFilters.
	 */
	static private AtrFilters supportedAtrs = new AtrFilters();	
	public static AtrFilters getSupportedAtrList() {
		return supportedAtrs;
	}
	
	static {
		// Failures while registering are swallowed, so class loading never fails because of the
		// ATR table.
		try{registerAtrFilters();}catch(Exception ex){}
	}

	private static void registerAtrFilters() {
		// Pattern and mask strings of equal length, followed by a display name; supported()
		// matches card ATRs against this entry.
		try{supportedAtrs.Add("3b7d000002805759505349443033000f9000",
				"ffff00ffffffffffffffffffffff000fffff",
				"SAGEM ypsID S2 v2 Identity Card");}catch(Exception e){}
	}

	
	/**
	 * Leaves pcsc null, so on such an instance only methods that never touch the card, such as
	 * supported or the role-list getters, can be used.
	 */
	public SagemYpsIDs2Card(IStringResource stringResource, ILogger logger){
		if (stringResource != null)
			this.stringResource = stringResource;
		this.logger = logger;
		registerAtrFilters();		
	}
	
	public SagemYpsIDs2Card(BasicPCSC pcsc, IStringResource stringResource, ILogger logger){
		if (stringResource != null)
			this.stringResource = stringResource;
		this.logger = logger;
		registerAtrFilters();		
		
		this.pcsc = pcsc;
	}

	@Override
	public boolean supported(byte[] atr) {
		if(supportedAtrs.DoesAnyMatch(atr) == true)
			return true;
		else
			return false;
	}	

	@Override
	public void lockCard() {
		// The transaction is only opened when no outer caller holds the lock yet.
		if(lockDepth==0)
			pcsc.BeginTransaction();

		lockDepth++;
	}

	@Override
	public void unlockCard() {
		// Callers pair each lockCard with this call in a finally block; an extra call would drive
		// the counter below zero and skip EndTransaction.
		lockDepth--;

		//if lock depth reaches zero, release card
		if(lockDepth==0)
			pcsc.EndTransaction();
	}
	
	
	@Override
	public boolean IdentifyCard(byte[] atr){
		
		try{
			// The connection is opened before the ATR check, so it is already open when false is
			// returned for an unsupported ATR.
			pcsc.OpenCardConnection();
			if(!supported(atr) )
				return false;
		
			this.lockCard();
			try{
		
				// The applet is selected by AID with SELECT (INS 0xA4, P1 0x04) and no expected
				// length; any status other than 0x9000 aborts identification.
				byte[] appletId = {(byte) 0xA0 , 0x00, 0x00,0x02,0x43,0x00,0x15,0x00,0x03,0x01,0x00,0x01};
				
				BasicAPDU resp = this.pcsc.Execute(new BasicAPDU( 
						(byte)0, (byte)0xA4, (byte)0x04, (byte)0x00,appletId, 0));
					
				if(resp.getStatus()!=(short)0x9000){
					throw new Exception("[SagemYpsIDs2Card.Select] failed: " + resp.getStatusString());
				}
				
			}finally{
				// The lock is released before readCsnCid runs, which takes its own lock for the
				// two reads.
				this.unlockCard();
			}
		
			// Both cached values come from the same readCsnCid call, so they hold the same hex
			// string.
			this.csnCardId = this.readCsnCid();
			this.csnCsn    = this.readCsnCid();
			
			return true;
		}catch(Exception ex){
			// Any failure, including a failed select or read, is printed and turned into a false
			// result.
			System.out.println("[SagemYpsIDs2Card.IdentifyCard] failed: " + ex.getMessage());				
		}
		return false;
	}

	@Override
	public void close(boolean resetCard) {
		//remove cached values
		this.csnCardId = "not initialized";
		this.csnCsn = "not initialized";
		//close pcsc connection
		this.pcsc.CloseCardConnection(resetCard);		
		
	}

	@Override
	public String get_CSN_CARDID() {
		return this.csnCardId;
	}

	@Override
	public String get_CSN_CSN() {
		return this.csnCsn;
	}
	
	
	@Override
	public byte[] ReadFile(String path, String fileName) throws Exception {		
		return null;
		
	}

	@Override
	public void WriteFile(String path, String fileName, byte[] data) throws Exception {
	}

	@Override
	public void CreateFile(String path, String fileName, long filesize, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION accessCondition, boolean forceCreate) throws Exception {
		//do nothing
	}

	@Override
	public void DeleteFile(String path, String fileName) throws Exception {
	}

	@Override
	public void CreateDirectory(String path, boolean default_acl,boolean default_key) throws Exception {
	}

	@Override
	public void DeleteDirectory(String path) throws Exception {
		//do nothing
	}

	@Override
	public String[] ListFiles(String path) throws Exception {
		return null;
	}

	@Override
	public byte[] getChallenge() throws Exception {		
		
		this.lockCard();
		try{
			// GET CHALLENGE (INS 0x84) asking for 8 bytes; a non-success status gives null rather
			// than an exception.
			BasicAPDU resp= pcsc.Execute(new BasicAPDU(
					(byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00, (short)0x08));
			if(resp.getStatus()!=(short)0x9000)
				return null;
			return resp.getBytes();
			
		}finally{									
			this.unlockCard();
		}		
	}

	@Override
	public void changeUserPin(byte[] oldUserPin, byte[] newUserPin) throws Exception {
		
		// Layout is [old length][old PIN][new length][new PIN]; a 4-byte old PIN and a 6-byte new
		// PIN give 12 bytes: data[0]=4, data[1..4]=old, data[5]=6, data[6..11]=new.
		byte[] data = new byte[0];
		{
			int i = 0;
			
			data = new byte[1 + oldUserPin.length + 1 + newUserPin .length]; 
			
			 data[i++] = Conversions.loByte(oldUserPin.length);
			 System.arraycopy(oldUserPin, 0, data, i, oldUserPin.length);
			 i += oldUserPin.length;
			 data[i++] = Conversions.loByte(newUserPin.length);
			 System.arraycopy(newUserPin, 0, data, i, newUserPin.length);
		}
		
		
		this.lockCard();
		try{
			
			BasicAPDU resp= pcsc.Execute(new BasicAPDU(
					(byte)0xD0, (byte)0x24, (byte)0x00, (byte)0x00, 
					data, (short)0));
			
			// On failure the tries counter is set only when the status is 0x63Cx or 0x6983; any
			// other status makes triesFromStatus throw, the catch keeps the old value, and
			// throwStatusError always throws.
			if(resp.getStatus()!=(short)0x9000){
				
				try{
					this.userTriesLeft = this.triesFromStatus(resp.getStatus());
				}catch(Exception ex){
				}
				
				throwStatusError("changeUserPin", resp.getStatus());
			}else
				this.userTriesLeft = -1;//unknown
			
		}finally{
			this.unlockCard();
		}		
	}

	

	@Override
	public void unblockUserPin(byte[] adminPin, byte[] newPin, int pinPolicy) throws Exception { 
		// Admin verification runs first and throws on failure, so the reset command is only sent
		// after a successful admin check.
		this.authenticateAdmin(adminPin);
				
		this.lockCard();
		try{
			
			// Same INS as the PIN change but with P2 0x01 and the new PIN sent raw, without length
			// prefixes; pinPolicy is not used.
			BasicAPDU resp= pcsc.Execute(new BasicAPDU(
					(byte)0xD0, (byte)0x24, (byte)0x00, (byte)0x01, 
					newPin, (short)0));
			
			if(resp.getStatus()!=(short)0x9000){
				
				try{
					this.adminTriesLeft = this.triesFromStatus(resp.getStatus());
				}catch(Exception ex){
				}
				
				throwStatusError("unblockUserPin", resp.getStatus());
			}else{
				// Both counters are cleared to unknown because the card gives no try count on
				// success.
				this.adminTriesLeft = -1;//unknown
				this.userTriesLeft = -1;//unknown
			}
			
		}finally{
			this.unlockCard();
		}
	}	

	@Override
	public long getUserTriesLeft() throws Exception {
		// Only the exact value -1 counts as unknown; 0 means blocked and is returned as a count.
		if(this.userTriesLeft == -1)
			throw new Exception("[SagemYpsIDs2Card.getUserTriesLeft] failed: not known yet");
		return this.userTriesLeft;
	}

	@Override
	public long getAdminTriesLeft() throws Exception {
		if(this.adminTriesLeft == -1)
			throw new Exception("[SagemYpsIDs2Card.getAdminTriesLeft] failed: not known yet");
		return this.adminTriesLeft;
	}

	
	@Override
	public void LoginUser(byte[] userPin) throws Exception {		
		throw new Exception("[SagemYpsIDs2Card.LoginUser] failed: not implemented");
	}

	@Override
	public void LoginAdmin(byte[] adminCode) throws Exception {
		throw new Exception("[SagemYpsIDs2Card.LoginAdmin] failed: not implemented");		
	}

	@Override
	public void CreateContainer(byte containerIndex, boolean containsKey,
			long keySpec, long keySize, byte[] privateKeyBlob) throws Exception {
	}

	@Override
	public void DeleteContainer(byte containerIndex) throws Exception {
	}

	@Override
	public void SetAdminKey(byte[] oldadminPin, byte[] newadminPin, int flags) throws Exception {
		// The old admin PIN is checked with its own command before the change command, which also
		// carries it.
		this.authenticateAdmin(oldadminPin);
		
		byte[] data = new byte[0];
		{
			int i = 0;
			
			data = new byte[1 + oldadminPin.length + 1 + newadminPin .length]; 
			
			 data[i++] = Conversions.loByte(oldadminPin.length);
			 System.arraycopy(oldadminPin, 0, data, i, oldadminPin.length);
			 i += oldadminPin.length;
			 data[i++] = Conversions.loByte(newadminPin.length);
			 System.arraycopy(newadminPin, 0, data, i, newadminPin.length);
		}
		
		
		this.lockCard();
		try{
			
			// Same length-prefixed layout as changeUserPin, sent with P1 0x10 to address the admin
			// key.
			BasicAPDU resp= pcsc.Execute(new BasicAPDU(
					(byte)0xD0, (byte)0x24, (byte)0x10, (byte)0x00, data, (short)0));
			
			if(resp.getStatus()!=(short)0x9000){
				
				try{this.adminTriesLeft = this.triesFromStatus(resp.getStatus());}catch(Exception ex){}
				
				throwStatusError("SetAdminKey", resp.getStatus());				
			}else
				this.adminTriesLeft = -1;//unknown
			
		}finally{
			this.unlockCard();
		}
		
		
	}

	@Override
	public void BlockUserPin() throws Exception {
		throw new Exception("[SagemYpsIDs2Card.BlockUserPin] failed: not implemented");
	}
	
	private String readCsnCid() throws Exception{
		
		this.lockCard();
		try{
			
			byte[] cardidTag = {'c','a','r','d','i','d',0,0};

			// The first READ BINARY uses class 0x00 and asks for 16 bytes; status 0x6D00 is
			// accepted as well as 0x9000, and the data is still used for the length byte.
			BasicAPDU firstRes = pcsc.Execute(new BasicAPDU( 
					(byte)0x00,(byte)0xB0,(byte)0x00,(byte)0x00,(short)0x10));
			if(firstRes.getStatus() != (short)0x9000 && firstRes.getStatus() != (short)0x6D00)
				throw new Exception("[SagemYpsIDs2Card.getCsnCid] failed: " + firstRes.getStatusString());
			
			//the fourth byte of the first response gives the number of bytes to read
			byte[] firstResData = firstRes.getBytes();			
			// The length is taken as a signed Java byte and cast to short for the second read.
			int filesize = firstResData[3];;
			
			
			// The second read uses class 0xD0 with the length taken from the first reply.
			BasicAPDU readRes = pcsc.Execute(new BasicAPDU( 
					(byte)0xD0,(byte)0xB0,(byte)0x00,(byte)0x00, (short)filesize));
			if(readRes.getStatus() != (short)0x9000)
				throw new Exception("[SagemYpsIDs2Card.getCsnCid] failed: " + readRes.getStatusString());
			
			byte[] readResData = readRes.getBytes();
			// Four or fewer bytes leave no identifier after the 4-byte prefix; for example 10
			// returned bytes yield 6 bytes, which become 12 hex characters.
			if(readResData.length <= 4)
				throw new Exception("[SagemYpsIDs2Card.getCsnCid] failed: invalid len returned" + readResData.length);
			
			//skip the first 4 bytes, the rest is the id
			return Conversions.byteArrayToHexString(readResData, 4, readResData.length - 4);
			
		}finally{
			this.unlockCard();
		}				
	}

	
	/**
	 * Verify command (INS 0x82, class 0xD0) with the PIN sent raw; a failed status updates the
	 * admin tries and throws.
	 */
	private void authenticateAdmin(byte[] oldadminPin)throws Exception {		
		this.lockCard();
		try{
			
			BasicAPDU resp= pcsc.Execute(new BasicAPDU(
					(byte)0xD0, (byte)0x82, (byte)0x00, (byte)0x00, 
					oldadminPin, (short)0));
			
			if(resp.getStatus()!=(short)0x9000){

				try{this.adminTriesLeft = this.triesFromStatus(resp.getStatus());}catch(Exception ex){}
				
				throwStatusError("loginAdmin", resp.getStatus());				
			}			
			else
				this.adminTriesLeft = -1;//unknown
		
		}finally{
		
			this.unlockCard();
		
		}
	}
	
	
	/**
	 * Always throws; the message depends on the status word.
	 */
	private static void throwStatusError(String context, short status) throws Exception {
		
		String errorContext = "[SagemYpsIDs2Card." + context + "] failed: ";;		
		
		// Masking the low nibble matches 0x63C0 through 0x63CF; 0x63C2 gives "You have 2 tries
		// left !".
		if((short)(status & (short)0xFFF0) == 0x63C0){
			//Wrong credentials presented. You have X tries left !	
			String msg = errorContext + "Wrong credentials presented. You have " + Integer.toString(status & 0x0000000f) + " tries left !";;
			
			throw new Exception(msg);
		}
		
		// Any other status, for example 0x6A82, is reported as the hex string of its high and low
		// bytes.
		switch(status){
			case 0x6983://The maximum number of presentations has been reached (the card is blocked). 
				throw new Exception(errorContext + "card is blocked");
			default:
				//hex code
				byte[] b = new byte[2]; 
				
				b[0] = Conversions.hiByte(status);
				b[1] = Conversions.loByte(status);
				
				throw new Exception(errorContext + Conversions.byteArrayToHexString(b));
				
		}
		

	}

	/**
	 * @param status the status word returned by the card
	 * @return
	 *        0 if card is blocked,
	 *        otherwise the number of tries left
	 * @throws Exception in case status cannot be interpreted 
	 */
	private static int triesFromStatus(short status) throws Exception {
		
		// 0x6983 maps to 0 and 0x63C3 to 3; any other status throws with an empty message, which
		// every caller shown swallows.
		if(status == (short)0x6983)//"card is blocked
			return 0;
		
		if((short)(status & (short)0xFFF0) == 0x63C0)//"Wrong credentials presented. You have X tries left !	
			return   (0x000000ff & (status & 0x0000000f)) ;
		
		throw new Exception("");
		
	}

	//******************************************************
	//unsupported operations


	@Override
    public Minidriver_CardMod.PIN_SET        getCardContainerPinList(boolean pinNumberOnly) {
    	// Only the user role is listed; pinNumberOnly is not used.
    	Minidriver_CardMod.PIN_SET roles = new Minidriver_CardMod.PIN_SET(0);   	    	
		roles.add(Minidriver_CardMod.ROLE_USER);
		
		return roles;
	}

	@Override
	public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET pins) {
		// Returns an empty set whatever pins are passed in.
		Minidriver_CardMod.PIN_SET unblockPins = new Minidriver_CardMod.PIN_SET(0);
		return unblockPins;
	}

	@Override
	public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID pinId) {
		// The admin role is reported as the unblocker for every PIN id.
		Minidriver_CardMod.PIN_SET roles = new Minidriver_CardMod.PIN_SET(0);
		roles.add(Minidriver_CardMod.ROLE_ADMIN);
		return roles;
	}

	@Override
	public PIN_ID getContainerPin(byte containerIndex) throws Exception {
		// Logged at debug priority before throwing so the unsupported call is traced.
		logError("getContainerPin","failed: not supported");
		throw new Exception("SagemYpsIDs2Card.getContainerPin: not supported.");
	}

	@Override
	public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID pinId) throws Exception{
		logError("getPinInfo", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.getPinInfo: not supported.");
	}

	@Override
	public long getPinStrength(PIN_ID pinId) throws Exception{
		logError("getPinStrength","failed: not supported");
		throw new Exception("SagemYpsIDs2Card.getPinStrength: not supported.");
	}

	@Override
	public String getRolePinPurposeString(PIN_ID pinId) {		
		return Minidriver_CardMod.getRoleString(pinId, this.stringResource);
	}

	@Override
	public Minidriver_CardMod.PIN_SET        getPinsNotInitialized() {
									
		// Reports that no PIN is uninitialised, rather than failing, after logging.
		logError("getPinsNotInitialized()", "return 0: not supported");
		
		return new Minidriver_CardMod.PIN_SET(0);
	}

	@Override
	public long capabilities() {
		return 0;
	}

	@Override
	public long getCardProperty(long id, PIN_ID pinId) throws Exception{
		logError("getCardProperty", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.getCardProperty: not supported.");
	}

	@Override
	public long getRoleTriesLeft(PIN_ID pinId) throws Exception {
		// Only PIN id 1 is answered, by the cached user counter; every other id throws.
		if(pinId.get() == 1L) 
			return this.getUserTriesLeft();

		logError("getRoleTriesLeft", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.getRoleTriesLeft: not supported.");
	}

	@Override
	public byte[] getChallenge(PIN_ID pinId) throws Exception{
		// PIN id 1 gets a plain 8-byte challenge; other ids throw.
		if(pinId.get() == 1L) 
			return this.getChallenge();

		logError("getChallengeR", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.getChallengeR: not supported.");
	}

	@Override
	public void unblockRolePin(PIN_ID roleToUnblock, byte[] adminKeyOrPuk, byte[] newPin, int pinPolicy) throws Exception{
		// PIN id 1 is routed to unblockUserPin with the given key as the admin PIN.
		if(roleToUnblock.get() == 1L){
			this.unblockUserPin(adminKeyOrPuk, newPin, pinPolicy);
			return;
		}

		logError("unblockRolePin", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.unblockRolePin: not supported.");
	}

	@Override
	public void unblockRolePin(PIN_ID roleToUnblock, PIN_ID roleUnblockPin, byte[] PUK, byte[] newPin, int pinPolicy) throws Exception {
		// Always throws, whatever the roles passed.
		throw new Exception("SagemYpsIDs2Card.unblockRolePin: not supported.");		
	}

	@Override
	public void changeRolePin(PIN_ID rolePinToChange, byte[] oldPin,byte[] newPin) throws Exception {
		// Only PIN id 1 can be changed, through the length-prefixed change command.
		if(rolePinToChange.get() == 1L) {
			this.changeUserPin(oldPin,newPin);
			return;
		}

		logError("changeRolePin", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.changeRolePin: not supported.");
	}

	@Override
	public void LoginRole(PIN_ID rolePinToLogIn, byte[] pin) throws Exception {
		// LoginUser always throws, so this overload throws for every PIN id.
		if(rolePinToLogIn.get() == 1L) {
			this.LoginUser(pin);
			return;
		}

		logError("LoginRole", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.LoginRole: not supported.");		
	}

	@Override
	public void LoginRole(PIN_ID rolePinToLogIn, byte[] pin, boolean treatAsCFF) throws Exception {
		// Same routing as the overload above; treatAsCFF is not used.
		if(rolePinToLogIn.get() == 1L) {
			this.LoginUser(pin);
			return;
		}

		logError("LoginRole", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.LoginRole: not supported.");		
	}

	@Override
	public void BlockRolePin(PIN_ID rolePinToBlock, byte[] pin) throws Exception {
		if(rolePinToBlock.get() == 1L) {
			// BlockUserPin always throws, so this method throws for every PIN id.
			this.BlockUserPin();
			return;
		}

		logError("BlockRolePin", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.BlockRolePin: not supported.");		
	}

	/**
	 * Always throws; both readPinPolicy overloads forward PIN id 1 here, so they also always
	 * throw.
	 */
	public IPinPolicy readPinPolicy() throws Exception {
		throw new Exception("SagemYpsIDs2Card: Pin Policy not supported");
	}

	@Override
	public IPinPolicy readPinPolicy(PIN_ID pinId) throws Exception {
		if(pinId.get() == 1L) 
			return this.readPinPolicy();

		logError("readPinPolicyR", "failed: not supported");
		throw new Exception("SagemYpsIDs2Card.readPinPolicyR: not supported.");
	}

	@Override
	public IPinPolicy readPinPolicy(PIN_ID pinId, boolean cff) throws Exception {
		if(pinId.get() == 1L) 
			return this.readPinPolicy();

		logError("readPinPolicyR1", "failed: not supported");
		throw new Exception("CRaakCard.readPinPolicyR1: not supported.");
	}	

	@Override
	public boolean supportsPinPolicy() {
		return false;
	}

	@Override
	public CFreeSpaces getFreeSpaces() throws Exception {
		// Returns a default-constructed object without querying the card.
		return new CFreeSpaces();
	}

	@Override
	public void setAdminKeyIsDefault(byte[] adminKey,  boolean defaultKey) throws Exception {
		//do nothing
	}
	
	/**
	 * No-op without a logger; otherwise writes the message at debug priority with the context in
	 * brackets.
	 */
	private void logError(String context, String text){
		
		if(this.logger == null)
			return;
		
		this.logger.WriteLog(ILogger.PRIO_DEBUG,"[SagemYpsIDS2Card." + context + "] " + text);
	}

	@Override
	public byte[] rsaDecrypt(byte cont_index,int keyspec, byte[] encr_data) throws Exception{
		// Always throws; no decryption command is sent to the card.
		throw new Exception("SagemYpsIDs2Card: rsaDecrypt not supported");				
	}
	

}

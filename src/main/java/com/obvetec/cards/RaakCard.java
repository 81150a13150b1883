/*
 * Drives a PC/SC smart card through APDUs to implement the minidriver card interface: ATR
 * matching, PIN and admin-key checks, a small file and directory store, RSA key containers and
 * decryption. A static ATR filter list decides support. IdentifyCard opens the connection, selects
 * the card application and caches the card ID strings, which close() resets. Most commands use
 * class byte 0xd0 and pass the status word to checkStatus, which turns anything but 0x9000 into an
 * exception. lockCard and unlockCard keep a nesting count so that only the outermost pair begins
 * and ends a PC/SC transaction. Retry counters are cached from failed login statuses and set back
 * to -1, meaning unknown, after a success.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.AtrFilters;
import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

// Raak Technologies C2 cards based on JCOP21, JCOP31 and JCOP41
public class RaakCard implements IMinidriverCard {
	/**
	 * Hex card ID filled by IdentifyCard through readCsnCid; it holds the placeholder text before
	 * identification and again after close().
	 */
	private String csnCardId = "not initialized";
	private String csnCsn = "not initialized";
	/**
	 * Nesting count for lockCard/unlockCard; every lockCard must be matched by one unlockCard,
	 * which the callers do in finally blocks.
	 */
	private int lockDepth = 0;
	/**
	 * Remaining user PIN tries, decoded from the status of the last failed user command; -1 means
	 * unknown and makes getUserTriesLeft throw.
	 */
	private int userTriesLeft = -1;
	/**
	 * Same convention as userTriesLeft, fed by the admin-key commands and by unblockUserPin.
	 */
	private int adminTriesLeft = -1;
	/**
	 * The two-argument constructor leaves this null, so such an instance can only serve members
	 * that never reach pcsc, such as supported().
	 */
	private BasicPCSC pcsc = null;
	private ILogger logger = null;
	/**
	 * Replaced by the constructor argument unless that argument is null.
	 */
	private IStringResource stringResource = new BundleStringResource("");
	/**
	 * Static and shared by every instance; the static initializer fills it when the class loads,
	 * so getSupportedAtrList works without an instance.
	 */
	private static AtrFilters supportedAtrs = new AtrFilters();

	static {
		registerAtrs();
	}

	public static AtrFilters getSupportedAtrList() {
		return supportedAtrs;
	}

	/**
	 * Each entry pairs an ATR hex pattern with a mask of the same length and a display label. An
	 * exception from Add ends registration silently, and the entries after the failing one are not
	 * added.
	 */
	private static void registerAtrs() {
			try {
				supportedAtrs.Add("3bfa1800ff8131fe454a434f5032315632333165", "ffffffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP21 (65)");
				supportedAtrs.Add("3bfa1300008131fe454a434f5032315632333191", "ffffffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP21 (91)");
				supportedAtrs.Add("3be900008131fe454a434f503231563232a1", "ffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP21 (A1)");
				supportedAtrs.Add("3bf91800008131fe454a434f503231563232a9", "ffffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP21 (A9)");
				supportedAtrs.Add("3bf81300008131fe455241414b43327635cb", "ffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP21 (CB)");
				supportedAtrs.Add("3bf91800ff8131fe454a434f50333156323257", "ffffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP31 (57)");
				supportedAtrs.Add("3be900008131fe454a434f503331563232a0", "ffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP31 (A0)");
				supportedAtrs.Add("3bfa1800ff8131fe454a434f5034315632323162", "ffffffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP41 (62)");
				supportedAtrs.Add("3b8a80014a434f503431563232317f", "ffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP41 (7F)");
				supportedAtrs.Add("3bea00008131fe454a434f5034315632323195", "ffffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP41 (95)");
				supportedAtrs.Add("3bf81300008131fe454a434f5076323431b7", "ffffffffffffffffffffffffffffffffffff", "Raak Technologies C2 JCOP41 (B7)");
				supportedAtrs.Add("5241414b43327635", "ffffffffffffffff", "Raak Technologies C2 JCOP41 (v5)");
					
			} catch (Exception e) {
			}
	}

	public RaakCard(IStringResource stringResource, ILogger logger) {
		if (stringResource != null) {
			this.stringResource = stringResource;
		}
		this.logger = logger;

		registerAtrs();
	}

	public RaakCard(BasicPCSC pcsc, IStringResource stringResource,
			ILogger logger) {
		if (stringResource != null) {
			this.stringResource = stringResource;
		}
		this.logger = logger;

		registerAtrs();

		this.pcsc = pcsc;
	}

	@Override
	public boolean supported(byte[] atr) {
		if (supportedAtrs.DoesAnyMatch(atr)) {
			return true;
		}
			
		return false;
	}

	@Override
	public void lockCard() {
		if (lockDepth == 0) {
			pcsc.BeginTransaction();
		}
		lockDepth++;
	}

	@Override
	public void unlockCard() {
		// The transaction ends only when the count returns to 0, so an inner unlock leaves an
		// outer caller's transaction open.
		lockDepth--;
		if (lockDepth == 0) {
			pcsc.EndTransaction();
		}
	}

	@Override
	public boolean IdentifyCard(byte[] atr) {
		try {

			pcsc.OpenCardConnection();

			if (this.supported(atr)) {
				selectAid();
			} else {
				return false;
			}

			csnCardId = readCsnCid();

			csnCsn = getCsnCsn();
			return true;
		} catch (Exception e) {
			if (logger != null)
				logger.WriteLog(ILogger.PRIO_WARN,
						"[RaakCard.IdentifyCard] failed: " + e.getMessage());
		}

		return false;
	}

	@Override
	public void close(boolean resetCard) {
		// The cached IDs are reset before the connection is closed, so the getters return the
		// placeholder afterwards even if closing fails.
		csnCardId = "not initialized";
		csnCsn = "not initialized";
		pcsc.CloseCardConnection(resetCard);
	}

	@Override
	public String get_CSN_CARDID() {
		return csnCardId;
	}

	@Override
	public String get_CSN_CSN() {
		return csnCsn;
	}

	@Override
	public byte[] getChallenge() throws Exception {
		logCall("getChallenge", "into");

		lockCard();
		try {

			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x84, 0, 0, 8);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {
				logCall("getChallenge", "succeeded");
				return respAPDU.getBytes();
			}
		} finally {
			unlockCard();
		}

		return null;
	}

	@Override
	public void unblockUserPin(byte[] adminKey, byte[] userPIN, int adminKeyType) throws Exception {
		logCall("unblockUserPin", "into");

		loginAdmin(adminKey);

		lockCard();
		try {
			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x24, 0, 1, userPIN, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {

				this.adminTriesLeft = -1;
				this.userTriesLeft = -1;

				logCall("unblockUserPin", "succeeded");
				return;
			}

			// triesFromStatus throws for statuses that carry no retry count; the empty catch keeps
			// the previous counter, and checkStatus below then raises the error.
			try {
				this.adminTriesLeft = triesFromStatus(respAPDU.getStatus());
			} catch (Exception x) {
			}
			logCall("iAdmTriesLeft=", Integer.toString(this.adminTriesLeft));

			// Always throws here, because the 0x9000 case has already returned.
			checkStatus("unblockUserPin", respAPDU.getStatus());
		} finally {
			unlockCard();
		}
	}

	@Override
	public long getUserTriesLeft() throws Exception {
		logCall("getUserTriesLeft", "into");

		if (this.userTriesLeft == -1) {
			throw new Exception(
					"[RaakCard.getUserTriesLeft] failed: not known yet");
		}

		logCall("getUserTriesLeft", "succeeded");
		return this.userTriesLeft;
	}

	@Override
	public long getAdminTriesLeft() throws Exception {
		logCall("getAdminTriesLeft", "into");

		if (this.adminTriesLeft == -1) {
			throw new Exception(
					"[RaakCard.getAdminTriesLeft] failed: not known yet");
		}

		logCall("getAdminTriesLeft", "succeeded");
		return this.adminTriesLeft;
	}

	@Override
	public void changeUserPin(byte[] oldUserPIN, byte[] newUserPIN)
			throws Exception {
		logCall("changeUserPin", "into");

		// Builds a length-prefixed old PIN followed by a length-prefixed new PIN, and each prefix
		// is the low byte of the length. Example: a 4-byte old PIN and a 6-byte new PIN give
		// 1+4+1+6 = 12 bytes laid out as 04, old PIN, 06, new PIN.
		int iOffset = 0;
		byte[] msg = new byte[iOffset + oldUserPIN.length + 1
				+ newUserPIN.length + 1];
		msg[iOffset++] = Conversions.loByte(oldUserPIN.length);
		System.arraycopy(oldUserPIN, 0, msg, iOffset, oldUserPIN.length);
		iOffset += oldUserPIN.length;
		msg[iOffset++] = Conversions.loByte(newUserPIN.length);
		System.arraycopy(newUserPIN, 0, msg, iOffset, newUserPIN.length);

		lockCard();
		try {

			BasicAPDU respAPDU;
			// Same instruction 0x24 as unblockUserPin and SetAdminKey; here P1 and P2 are both 0,
			// while the unblock uses P2 0x01 and the admin-key change uses P1 0x10.
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x24, 0, 0, msg, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {

				userTriesLeft = -1;

				logCall("changeUserPin", "succeeded");
				return;
			}

			try {
				userTriesLeft = triesFromStatus(respAPDU.getStatus());
			} catch (Exception x) {
			}

			checkStatus("changeUserPin", respAPDU.getStatus());
		} finally {
			unlockCard();
		}
	}

	@Override
	public void LoginUser(byte[] userPin) throws Exception {
		logCall("LoginUser", "into");

		lockCard();
		try {

			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x20, 0, 0, userPin, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {

				userTriesLeft = -1;

				logCall("loginUser", "succeeded");
				return;
			}

			try {
				userTriesLeft = triesFromStatus(respAPDU.getStatus());
			} catch (Exception x) {
			}

			checkStatus("loginUser", respAPDU.getStatus());
		} finally {
			unlockCard();
		}
	}

	@Override
	public void LoginAdmin(byte[] adminKey) throws Exception {
		logCall("LoginAdmin", "into");

		loginAdmin(adminKey);

		logCall("LoginAdmin", "succeeded");
	}

	@Override
	public void SetAdminKey(byte[] oldAdminKey, byte[] newAdminKey,
			int iAdminKeyType) throws Exception {
		logCall("SetAdminKey", "into");

		loginAdmin(oldAdminKey);

		int iOffset = 0;
		byte[] msg = new byte[iOffset + oldAdminKey.length + 1
				+ newAdminKey.length + 1];
		msg[iOffset++] = Conversions.loByte(oldAdminKey.length);
		System.arraycopy(oldAdminKey, 0, msg, iOffset, oldAdminKey.length);
		iOffset += oldAdminKey.length;
		msg[iOffset++] = Conversions.loByte(newAdminKey.length);
		System.arraycopy(newAdminKey, 0, msg, iOffset, newAdminKey.length);

		lockCard();
		try {

			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x24, 0x10, 0, msg, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {

				this.adminTriesLeft = -1;

				logCall("SetAdminKey", "succeeded");
				return;
			}

			try {
				this.adminTriesLeft = triesFromStatus(respAPDU.getStatus());
			} catch (Exception x) {
			}

			checkStatus("SetAdminKey", respAPDU.getStatus());
		} finally {
			unlockCard();
		}

	}

	@Override
	public void BlockUserPin() throws Exception {
		logCall("BlockUserPin", "into");

		throw new Exception(
				"[RaakCard.BlockUserPin] failed: not implemented");
	}

	/**
	 * Selects the entry named by the 8-byte zero-padded text below (P1 0x08, P2 0x01), accepting
	 * 0x9000 or 0x6D00. It then reads as many bytes as the fourth byte of the select response
	 * gives. The first 4 bytes of the read data are skipped and the rest is returned as hex.
	 * Example: a 12-byte read returns bytes 4 to 11, which is 16 hex digits. Errors are logged and
	 * rethrown.
	 */
	private String readCsnCid() throws Exception {
		logCall("getCsnCid", "into");

		lockCard();
		try {
			// The name fills the same 8-byte slot width that selectFile and CreateFile use for
			// each name, and the two trailing zeros pad it.
			byte[] msg = new byte[]{'c', 'a', 'r', 'd', 'i', 'd', 0, 0};

			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0xa4, 0x08, 0x01, msg, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() != (short) 0x9000
					&& respAPDU.getStatus() != 0x6D00) {
				throw new Exception("[RaakCard.getCsnCid] failed: "
						+ respAPDU.getStatusString());
			}

			respAPDU.getBytes();

			// the fourth byte of the select response is the length to read
			BasicAPDU readAPDU = pcsc.Execute(new BasicAPDU(0xd0, 0xb0, 0, 0,
					respAPDU.getBytes()[3]));
			if (readAPDU.getStatus() != (short) 0x9000) {
				throw new Exception("[RaakCard.getCsnCid] failed: "
						+ readAPDU.getStatusString());
			}

			// At least one byte must remain after the 4-byte prefix that is dropped from the
			// result.
			if (readAPDU.getBytes().length <= 4) {
				throw new Exception("[RaakCard.getCsnCid] failed: invalid len returned"
						+ readAPDU.getBytes().length);
			}

			logCall("getCsnCid", "succeeded");
			return Conversions.byteArrayToHexString(readAPDU.getBytes(), 4,
					readAPDU.getBytes().length - 4);
		} catch (Exception e) {
			logCall("getCsnCid", "failed: " + e.getMessage());
			throw e;
		} finally {
			unlockCard();
		}
	}

	/**
	 * Returns the result of a second readCsnCid call, so it comes from the same card command and
	 * field as the card ID.
	 */
	private String getCsnCsn() throws Exception {
		logCall("getCsnCsn", "into");

		String csn = readCsnCid();

		logCall("getCsnCsn", "succeeded: " + csn);
		return csn;
	}

	/**
	 * Presents the admin key raw with instruction 0x82. It follows the same pattern as LoginUser
	 * but updates adminTriesLeft, and it throws through checkStatus on any non-0x9000 status.
	 */
	private void loginAdmin(byte[] adminKey) throws Exception {
		logCall("loginAdmin", "into");

		lockCard();
		try {
			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x82, 0, 0, adminKey, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {

				this.adminTriesLeft = -1;

				logCall("loginAdmin", "succeeded");
				return;
			}

			try {
				this.adminTriesLeft = triesFromStatus(respAPDU.getStatus());
			} catch (Exception x) {
			}
			// Logged after a failure and before checkStatus throws, so the log shows the count
			// even when the caller drops the exception text.
			logCall("iAdmTriesLeft=", Integer.toString(this.adminTriesLeft));

			checkStatus("loginAdmin", respAPDU.getStatus());
		} finally {
			unlockCard();
		}
	}

	@Override
	public void CreateFile(String dirName, String fileName, long iSize,
			Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION creat_access_condition,
			boolean errIfExists) throws Exception {
		logCall("CreateFile", "into");

		selectFile(dirName, null, (byte) 0x00);

		byte[] msg = new byte[bigFileNameLen];
		int iOffset = 0;
		if ((fileName != null) && (fileName.length() > 0)) {
			System.arraycopy(fileName.getBytes(), 0, msg, iOffset,
					fileName.getBytes().length);
			iOffset += smallFileNameLen;
		}

		msg[iOffset++] = (byte) 0xf1;
		msg[iOffset++] = Conversions.hiByte((int) iSize);
		msg[iOffset++] = Conversions.loByte((int) iSize);

		switch (creat_access_condition) {
		case EveryoneReadAdminWriteAc:
			msg[iOffset++] = 0x42;
			msg[iOffset++] = 0x1B;
			break;
		case UserWriteExecuteAc:
			msg[iOffset++] = 0x01;
			msg[iOffset++] = (byte) 0xEB;
			break;
		case EveryoneReadUserWriteAc:
			msg[iOffset++] = 0x43;
			msg[iOffset++] = 0x7B;
			break;
		default:
			break;
		}

		// Trims the 300-byte scratch buffer to the bytes actually filled.
		byte[] apduParam = new byte[iOffset];
		System.arraycopy(msg, 0, apduParam, 0, apduParam.length);

		BasicAPDU respAPDU;
		BasicAPDU cmd = new BasicAPDU(0xd0, 0xE0, 0x00, 0x00, apduParam, 0);
		respAPDU = pcsc.Execute(cmd);
		if (respAPDU.getStatus() != (short) 0x9000) {
			// 0x6A80 is only an error when errIfExists is set
			if (errIfExists == true
					|| respAPDU.getStatus() != 0x6A80) {
				checkStatus("WriteFile", respAPDU.getStatus());
			}
		}

		logCall("CreateFile", "succeeded");
	}

	/**
	 * Deletes whatever the last select left current, so every caller selects the target first.
	 */
	private void deleteSelected() throws Exception {
		logCall("Delete", "into");

		BasicAPDU cmd = new BasicAPDU(0xd0, 0xE4, 0x00, 0x00);
		BasicAPDU respAPDU;
		respAPDU = pcsc.Execute(cmd);
		checkStatus("Delete", respAPDU.getStatus());

		logCall("Delete", "succeeded");
	}

	@Override
	public void DeleteFile(String dirName, String fileName) throws Exception {
		logCall("DeleteFile", "into");

		selectFile(dirName, fileName, (byte) 0x00);

		deleteSelected();

		logCall("DeleteFile", "succeeded");
	}

	@Override
	public byte[] ReadFile(String dirName, String fileName) throws Exception {
		logCall("ReadFile", "into");

		byte[] fci = selectFile(dirName, fileName, (byte) 0x01);

		int iOffset = 0;
		long iSize = readValue(fci, G_INFORM_TAG_FCI_FILE_SIZE, false);

		int iReadBytes = (int) iSize;
		byte[] baBuffer = new byte[iReadBytes];

		BasicAPDU respAPDU;
		while (iReadBytes > 0) {
			int iWillToRead = (iReadBytes > 255) ? 255 : iReadBytes & 0xff;

			BasicAPDU cmd = new BasicAPDU(0xd0, 0xB0,
					Conversions.hiByte(iOffset), iOffset & 0xFF,
					iWillToRead);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {
				iReadBytes -= iWillToRead;
				System.arraycopy(respAPDU.getBytes(), 0, baBuffer, iOffset,
						iWillToRead);
				iOffset += iWillToRead;
			} else {
				// checkStatus throws for every non-0x9000 status, so the loop never repeats a
				// failed chunk.
				checkStatus("ReadFile", respAPDU.getStatus());
			}
		}

		logCall("ReadFile", "succeeded");

		return baBuffer;
	}

	@Override
	public void WriteFile(String dirName, String fileName, byte[] buffer)
			throws Exception {
		logCall("WriteFile", "into");

		selectFile(dirName, fileName, (byte) 0x01);

		int iOffset = 0;

		byte[] msg = new byte[2];
		msg[0] = Conversions.hiByte(buffer.length);
		msg[1] = Conversions.loByte(buffer.length);

		BasicAPDU respAPDU;
		BasicAPDU cmd = new BasicAPDU(0xd0, 0xE6, 0x01, 0x00, msg, 0);
		respAPDU = pcsc.Execute(cmd);

		int iWillToWrite;
		iOffset = 0;
		int iSize = buffer.length;

		while (iSize > 0) {

			iWillToWrite = (iSize > 255) ? 255 : iSize & 0xff;
			byte[] apduParam = new byte[iWillToWrite];

			System.arraycopy(buffer, iOffset, apduParam, 0, iWillToWrite);

			cmd = new BasicAPDU(0xd0, 0xD6, Conversions.hiByte(iOffset),
					iOffset & 0xFF, apduParam, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() == (short) 0x9000) {
				iSize -= iWillToWrite;
				iOffset += iWillToWrite;

			} else {
				checkStatus("WriteFile", respAPDU.getStatus());
			}
		}

		logCall("WriteFile", "succeeded");
	}

	@Override
	public void CreateDirectory(String aid, boolean keyExportOK,
			boolean errIfExists) throws Exception {
		logCall("CreateDirectory", "into");

		selectRoot();

		byte[] msg = new byte[bigFileNameLen];
		int iOffset = 0;
		if ((aid != null) && (aid.length() > 0)) {
			System.arraycopy(aid.getBytes(), 0, msg, iOffset,
					aid.getBytes().length);
			iOffset += smallFileNameLen;
		}

		msg[iOffset++] = (byte) 0xf3;
		msg[iOffset++] = 0x00;
		msg[iOffset++] = 0x00;

		if (keyExportOK) {
			msg[iOffset++] = 0x00;
			msg[iOffset++] = 0x1B;
		} else {
			msg[iOffset++] = 0x03;
			msg[iOffset++] = 0x7B;
		}

		byte[] apduParam = new byte[iOffset];
		System.arraycopy(msg, 0, apduParam, 0, apduParam.length);

		BasicAPDU respAPDU;
		BasicAPDU cmd = new BasicAPDU(0xd0, 0xE0, 0x00, 0x00, apduParam, 0);
		respAPDU = pcsc.Execute(cmd);
		if (respAPDU.getStatus() != (short) 0x9000) {
			// 0x6A80 is only an error when errIfExists is set
			if (errIfExists || respAPDU.getStatus() != 0x6A80) {
				checkStatus("CreateDirectory", respAPDU.getStatus());
			}
		}

		logCall("CreateDirectory", "succeeded");
	}

	@Override
	public void DeleteDirectory(String aid) throws Exception {
		logCall("DeleteDirectory", "into");

		selectFile(aid, null, (byte) 0x00);

		deleteSelected();

		logCall("DeleteDirectory", "succeeded");
	}

	@Override
	public String[] ListFiles(String aid) throws Exception {
		logCall("ListFiles", "into");

		selectFile(aid, null, (byte) 0x00);

		String[] arrFileNames = new String[0];

		BasicAPDU respAPDU;
		BasicAPDU cmd = new BasicAPDU(0xd0, 0xa4, 0x0a, 0x01);
		while (true) {
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() >> 8 == 0x61) {
				byte[] valueOfFci = findTlv(respAPDU.getBytes(),
						G_INFORM_TAG_APP_INFO, 1);

				if (valueOfFci == null) {
					throw new Exception(
							"[RaakCard.ListFiles] card type doesnt match");
				}
				// The name bytes are decoded with the platform default charset.
				String fileName = new String(valueOfFci);
				String[] arr = new String[arrFileNames.length + 1];

				System.arraycopy(arrFileNames, 0, arr, 0, arrFileNames.length);
				arr[arrFileNames.length] = fileName;

				arrFileNames = arr;
			} else {
				// The first status other than 0x61xx ends the listing once at least one name has
				// been collected; 0x9000 ends it also with none.
				if (arrFileNames.length > 0
						|| respAPDU.getStatus() == (short) 0x9000) {
					logCall("ListFiles", "succeeded");
					return arrFileNames;
				}

				checkStatus("ListFiles", respAPDU.getStatus());
			}

			// Byte 3 of the command, the position of the fourth constructor argument, changes from
			// 0x01 to 0x02, so every request after the first one uses 0x02.
			cmd.setCmdByte(3, (byte) 0x02);
		}
	}

	/**
	 * Sends data in chunks of at most 128 bytes with instruction 0xea, all carrying the caller's
	 * P1. Each chunk's status goes through checkStatus, so the first failure stops the rest.
	 * Example: a 256-byte component goes out as two 128-byte commands, and empty data sends
	 * nothing.
	 */
	private void writeContainerData(byte P1, byte[] data) throws Exception {
		byte[] msg;
		BasicAPDU respAPDU;
		int iOffset = 0;
		int iSize = data.length;

		while (iSize > 0) {
			int iWillToWrite = iSize > 128 ? 128 : iSize & 0xff;
			msg = new byte[iWillToWrite];
			System.arraycopy(data, iOffset, msg, 0, iWillToWrite);

			respAPDU = pcsc.Execute(new BasicAPDU(0xd0, 0xea, P1, 0, msg, 0));
			checkStatus("writeSingleContainerData", respAPDU.getStatus());

			iSize -= iWillToWrite;
			iOffset += iWillToWrite;
		}

	}

	/**
	 * Plain element copy; if index plus count runs past src, an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	private static byte[] copyBytes(byte[] src, int index, int count) {
		byte[] dst = new byte[count];
		for (int i = 0; i < count; i++) {
			dst[i] = src[index + i];
		}

		return dst;
	}

	@Override
	public void CreateContainer(byte conId, boolean containsKey, long keySpec,
			long keySize, byte[] privateKeyBlob) throws Exception {

		logCall("CreateContainer", "into");

		byte[] msg;
		BasicAPDU respAPDU;

		if (containsKey == true) {

			KeyBlob rsaKeyBlob = new KeyBlob();
			int iKeySize = rsaKeyBlob.parseKey(privateKeyBlob);

			// parseKey returns 0 for a null blob, and also when the stored bit length is under 8.
			if (iKeySize == 0) {
				throw new Exception(
						"[RaakCard.CreateContainer] invalid key data");
			}

			// create container element
			msg = new byte[]{0x00, 0x00};
			msg[0] = Conversions.hiByte((int) keySize);
			msg[1] = Conversions.loByte((int) keySize);

			respAPDU = pcsc
					.Execute(new BasicAPDU(0xd0, 0x3a, conId, Conversions.loByte((int) keySpec), msg, 0));
			checkStatus("CreateContainer1", respAPDU.getStatus());

			msg = new byte[]{0x01, 0x00, 0x00, 0x00};
			respAPDU = pcsc
					.Execute(new BasicAPDU(0xd0, 0xe8, conId, Conversions.loByte((int) keySpec), msg, 0));
			checkStatus("CreateContainer2", respAPDU.getStatus());

			// The send order is prime1, prime2, coefficient, exponent1, exponent2, which differs
			// from the blob order where the coefficient comes last.
			writeContainerData((byte) 0x80, rsaKeyBlob.prime1);
			writeContainerData((byte) 0x80, rsaKeyBlob.prime2);
			writeContainerData((byte) 0x80, rsaKeyBlob.coefficient);
			writeContainerData((byte) 0x80, rsaKeyBlob.exponent1);
			writeContainerData((byte) 0x00, rsaKeyBlob.exponent2);

			msg = new byte[]{0x10, 0x00, 0x00, 0x00};
			respAPDU = pcsc
					.Execute(new BasicAPDU(0xd0, 0xe8, conId, Conversions.loByte((int) keySpec), msg, 0));
			checkStatus("CreateContainer3", respAPDU.getStatus());

			writeContainerData((byte) 0x80, rsaKeyBlob.modulus);
			writeContainerData((byte) 0x00, rsaKeyBlob.publicExponent);

		} else {
			// create container element
			msg = new byte[]{0x00, 0x00};
			msg[0] = Conversions.hiByte((int) keySize);
			msg[1] = Conversions.loByte((int) keySize);

			respAPDU = pcsc
					.Execute(new BasicAPDU(0xd0, 0x3a, conId, Conversions.loByte((int) keySpec), msg, 0));
			checkStatus("CreateContainer11", respAPDU.getStatus());

			// Without a key the container is created and then configured by instruction 0x46
			// instead of being loaded with a key.
			msg = new byte[]{0x01, 0x01, 0x00, 0x01};
			respAPDU = pcsc
					.Execute(new BasicAPDU(0xd0, 0x46, conId, Conversions.loByte((int) keySpec), msg, 0));
			checkStatus("CreateContainer12", respAPDU.getStatus());
		}

		logCall("CreateContainer", "succeeded");
	}

	@Override
	public void DeleteContainer(byte conId) throws Exception {
		logCall("DeleteContainer", "into");

		BasicAPDU respAPDU;
		respAPDU = pcsc.Execute(new BasicAPDU(0xd0, 0x3c, conId, 0x02));
		checkStatus("DeleteContainer1", respAPDU.getStatus());

		respAPDU = pcsc.Execute(new BasicAPDU(0xd0, 0x3c, conId, 0x01));
		checkStatus("DeleteContainer2", respAPDU.getStatus());

		logCall("DeleteContainer", "succeeded");
	}

	@Override
	public byte[] rsaDecrypt(byte conId, int userOrAdminPin, byte[] encrypted)
			throws Exception {
		logCall("rsaDecrypt", "into");

		BasicAPDU respAPDU;

		byte[] msg = copyBytes(encrypted, 0, encrypted.length);

		BasicAPDU cmd = new BasicAPDU(0xd0, 0xe6, 0x01, 0x00, msg, 0);
		respAPDU = pcsc.Execute(cmd);
		if (respAPDU.getStatus() == (short) 0x9000) {

			logCall("rsaDecrypt", "succeeded");
			return copyBytes(respAPDU.getBytes(), 0,
					respAPDU.getBytes().length);

		}

		checkStatus("rsaDecrypt", respAPDU.getStatus());

		return null;
	}

	@Override
	public Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean containerOnly) {
		Minidriver_CardMod.PIN_SET pinSet = new Minidriver_CardMod.PIN_SET(0);
		// user role
		pinSet.add(Minidriver_CardMod.ROLE_USER);
		return pinSet;
	}

	@Override
	public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET unblockBy) {
		return new Minidriver_CardMod.PIN_SET(0);
	}

	@Override
	public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID unblockPin) {
		Minidriver_CardMod.PIN_SET pinSet = new Minidriver_CardMod.PIN_SET(0);
		// admin role
		pinSet.add(Minidriver_CardMod.ROLE_ADMIN);
		return pinSet;
	}

	@Override
	public PIN_ID getContainerPin(byte containerId) throws Exception {
		logCall("getContainerPin", "failed: not supported");

		throw new Exception(
				"CRaakCard.getContainerPin: not supported.");
	}

	@Override
	public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID roleId) throws Exception {
		logCall("getPinInfo", "failed: not supported");

		throw new Exception("CRaakCard.getPinInfo: not supported.");
	}

	@Override
	public long getPinStrength(PIN_ID roleId) throws Exception {
		logCall("getPinStrength", "failed: not supported");

		throw new Exception(
				"CRaakCard.getPinStrength: not supported.");
	}

	@Override
	public String getRolePinPurposeString(PIN_ID role) {
		return Minidriver_CardMod.getRoleString(role, stringResource);
	}

	@Override
	public Minidriver_CardMod.PIN_SET getPinsNotInitialized() {
		logCall("getPinsNotInitialized()", "return 0: not supported");
		return new Minidriver_CardMod.PIN_SET(0);
	}

	@Override
	public long capabilities() {
		return 0L;
	}

	@Override
	public long getCardProperty(long iPropId, PIN_ID role) throws Exception {
		logCall("getCardProperty", "failed: not supported");

		throw new Exception("CRaakCard.getCardProperty: not supported.");
	}

	@Override
	public long getRoleTriesLeft(PIN_ID role) throws Exception {
		if (role.get() == 1L) {
			return getUserTriesLeft();
		}

		logCall("GetRoleTriesLeft", "failed: not supported");

		throw new Exception("CRaakCard.GetRoleTriesLeft: not supported.");
	}

	@Override
	public byte[] getChallenge(PIN_ID role) throws Exception {
		if (role.get() == 1L) {
			return getChallenge();
		}

		logCall("getChallengeR", "failed: not supported");

		throw new Exception("CRaakCard.getChallengeR: not supported.");
	}

	@Override
	public void unblockRolePin(PIN_ID unblockPin, byte[] adminKey,
			byte[] userPIN, int adminKeyType) throws Exception {
		if (unblockPin.get() == 1L) {
			unblockUserPin(adminKey, userPIN, adminKeyType);
			return;
		}

		logCall("unblockRolePin", "failed: not supported");

		throw new Exception("CRaakCard.unblockRolePin: not supported.");
	}

	@Override
	public void unblockRolePin(PIN_ID unblockPin, PIN_ID byPin,
			byte[] adminKey, byte[] userPIN, int adminKeyType)
			throws Exception {
		throw new Exception(
				"CRaakCard.unblockRolePin: not supported.");
	}

	@Override
	public void changeRolePin(PIN_ID role, byte[] oldPin, byte[] newPin)
			throws Exception {
		if (role.get() == 1L) {
			changeUserPin(oldPin, newPin);
			return;
		}

		logCall("changeRolePin", "failed: not supported");

		throw new Exception("CRaakCard.changeRolePin: not supported.");
	}

	@Override
	public void LoginRole(PIN_ID role, byte[] pin) throws Exception {
		if (role.get() == 1L) {
			LoginUser(pin);
			return;
		}

		logCall("LoginRole", "failed: not supported");

		throw new Exception("CRaakCard.LoginRole: not supported.");
	}

	@Override
	public void LoginRole(PIN_ID role, byte[] pin, boolean test)
			throws Exception {
		if (role.get() == 1L) {
			LoginUser(pin);
			return;
		}

		logCall("LoginRole", "failed: not supported");

		throw new Exception("CRaakCard.LoginRole: not supported.");
	}

	@Override
	public void BlockRolePin(PIN_ID role, byte[] pin) throws Exception {
		if (role.get() == 1L) {
			BlockUserPin();
			return;
		}

		logCall("BlockRolePin", "failed: not supported");

		throw new Exception("CRaakCard.BlockRolePin: not supported.");
	}

	/**
	 * Sends no command; it always returns a default simple policy built from the string resource.
	 */
	public IPinPolicy readPinPolicy() throws Exception {
		logCall("readPinPolicy", "into");

		logCall("readPinPolicy", "succeeded");

		// construct default PIN policy
		return new CSimplePinPolicy(stringResource);
	}

	@Override
	public IPinPolicy readPinPolicy(PIN_ID role) throws Exception {
		if (role.get() == 1L) {
			return readPinPolicy();
		}

		logCall("readPinPolicyR", "failed: not supported");

		throw new Exception("CRaakCard.readPinPolicyR: not supported.");
	}

	@Override
	public IPinPolicy readPinPolicy(PIN_ID role, boolean blockPin)
			throws Exception {
		if (role.get() == 1L) {
			return readPinPolicy();
		}

		logCall("readPinPolicyR1", "failed: not supported");

		throw new Exception("CRaakCard.readPinPolicyR1: not supported.");
	}

	@Override
	public boolean supportsPinPolicy() {
		return false;
	}

	@Override
	public IMinidriverCard.CFreeSpaces getFreeSpaces() throws Exception {
		logCall("getFreeSpaces", "into");

		lockCard();
		try {

			BasicAPDU respAPDU;
			BasicAPDU cmd = new BasicAPDU(0xd0, 0x56, 0x01, 0, 24);
			respAPDU = pcsc.Execute(cmd);
			if ((respAPDU.getStatus() == (short) 0x9000)
					|| (respAPDU.getStatus() == 0x6D00)) {

				IMinidriverCard.CFreeSpaces oFreeSpace = new IMinidriverCard.CFreeSpaces();
				oFreeSpace.m_dwBytesAvaiable = (int) readValue(
						respAPDU.getBytes(), G_INFORM_TAG_FREE_SPACE, false);
				oFreeSpace.m_dwKeyContainerAvailable = (int) readValue(
						respAPDU.getBytes(), G_INFORM_TAG_FREE_CONTAINERS,
						false);
				oFreeSpace.m_dwMaxKeyContainers = (int) readValue(
						respAPDU.getBytes(), G_INFORM_TAG_MAX_CONTAINERS,
						false);

				logCall("getFreeSpaces", "succeeded");
				return oFreeSpace;
			}

			throw new Exception("[RaakCard.getFreeSpaces] failed: "
					+ respAPDU.getStatusString());

		} finally {
			unlockCard();
		}
	}

	@Override
	public void setAdminKeyIsDefault(byte[] newAdminKey, boolean value)
			throws Exception {
	}

	/**
	 * Debug-priority log line prefixed with the class and method; without a logger it returns at
	 * once.
	 */
	private void logCall(String method, String text) {
		if (logger == null) {
			return;
		}

		logger.WriteLog(ILogger.PRIO_DEBUG, "[RaakCard." + method + "] "
				+ text);
	}

	/**
	 * Returns only for 0x9000 and throws for every other status. 0x63Cx reports x tries left, so
	 * 0x63C2 gives "You have 2 tries left !". 0x6983 reports a blocked card, and any other status
	 * adds its two bytes as hex.
	 */
	private static void checkStatus(final String method, final short status)
			throws Exception {
		if (status == (short) 0x9000)
			return;

		String msg = "[RaakCard." + method + "] failed: ";

		if ((status & 0xfff0) == 0x63c0) {
			msg += "Wrong credentials presented. You have "
					+ Integer.toString(status & 0xF) + " tries left !";
			throw new Exception(msg);
		}

		switch (status) {
		case (short)0x6983:
			msg += "card is blocked";
			break;
		default:
			byte[] ba = new byte[2];
			ba[0] = Conversions.hiByte(status);
			ba[1] = Conversions.loByte(status);
			msg += Conversions.byteArrayToHexString(ba);
			break;
		}

		throw new Exception(msg);
	}

	/**
	 * Turns a status into a retry count: 0x6983 gives 0 and 0x63Cx gives x (0x63C3 gives 3). Any
	 * other status throws, and callers catch that to keep their previous counter.
	 */
	private static int triesFromStatus(final short status) throws Exception {
		if (status == (short)0x6983) // CARD_BLOCKED
			return 0;

		if ((status & 0xFFF0) == 0x63C0) // WRONG_PASSWORD
			return (status & 0x000F);

		throw new Exception("");
	}

	/**
	 * Tag values depend on the response they are read from: 0x80 is the file size in a select FCI
	 * but the free space in the 0x56 response, and 0x83 likewise does double duty.
	 */
	private static final byte G_INFORM_TAG_FCI_FILE_SIZE = (byte) 0x80;

	/**
	 * 300 bytes is the scratch size for building creation and select data; each name then takes a
	 * fixed 8-byte slot.
	 */
	private static final short bigFileNameLen = 300;
	private static final short smallFileNameLen = 8;

	private static final byte G_INFORM_TAG_APP_INFO = (byte) 0x83;
	private static final byte G_INFORM_TAG_FREE_SPACE = (byte) 0x80;
	private static final byte G_INFORM_TAG_MAX_CONTAINERS = (byte) 0x84;
	private static final byte G_INFORM_TAG_FREE_CONTAINERS = (byte) 0x83;

	/**
	 * ISO 7816 select by name (class 0x00, instruction 0xA4, P1 0x04) with the 13-byte application
	 * name below. IdentifyCard runs it before its 0xd0 commands, and any status but 0x9000 throws.
	 */
	private void selectAid() throws Exception {
		logCall("Select", "into");

		BasicAPDU cmd;
		BasicAPDU respAPDU;

		lockCard();
		try {
			byte[] msg = new byte[]{
				(byte) 0xf1, 'N', 'E', 'T', 'I', 'D', 'S', 'Y', 'S', 'C', 'N', 'G', 1
			};
			cmd = new BasicAPDU(0x00, 0xa4, 0x04, 0x00, msg, 0);
			respAPDU = pcsc.Execute(cmd);
			if (respAPDU.getStatus() != (short) 0x9000) {
				throw new Exception("[RaakCard.Select] failed: "
						+ respAPDU.getStatusString());
			}
		} finally {
			unlockCard();
		}
	}

	/**
	 * Selects the root with no data and returns the response data on 0x9000 or any 0x61xx status;
	 * other statuses throw through checkStatus.
	 */
	private byte[] selectRoot() throws Exception {
		logCall("SelectRoot", "into");

		BasicAPDU cmd;
		BasicAPDU respAPDU;

		try {
			cmd = new BasicAPDU(0xd0, 0xa4, 0x08, 0x00);
			respAPDU = pcsc.Execute(cmd);
			if ((respAPDU.getStatus() == (short) 0x9000)) {
				logCall("SelectRoot", "succeeded");
				return respAPDU.getBytes();
			}

			if ((respAPDU.getStatus() & 0xff00) == 0x6100) {
				logCall("SelectRoot", "succeeded");
				return respAPDU.getBytes();
			}

			checkStatus("SelectRoot", respAPDU.getStatus());
		}
		catch (Throwable e) {
			throw e;
		}

		return null;
	}

	/**
	 * Builds a path of up to two 8-byte slots, the directory first and then the file, each zero
	 * padded; null or empty names are left out. Example: dir "a1" and file "f" give 16 bytes. The
	 * mode goes in P2: callers use 0x01 when they need the FCI and 0x00 otherwise. Statuses
	 * 0x9000, 0x61xx and 0x6Dxx return the response data, and any other status throws.
	 */
	private byte[] selectFile(String dirName, String fileName, byte mode)
			throws Exception {
		logCall("SelectFile", "into");

		try {
			int iOffset = 0;
			byte[] msg = new byte[bigFileNameLen];
			if ((dirName != null) && (dirName.length() > 0)) {
				System.arraycopy(dirName.getBytes(), 0, msg, iOffset,
						dirName.getBytes().length);

				iOffset += smallFileNameLen;
			}

			if ((fileName != null) && (fileName.length() > 0)) {
				System.arraycopy(fileName.getBytes(), 0, msg, iOffset,
						fileName.getBytes().length);

				iOffset += smallFileNameLen;
			}

			byte[] apduParam = new byte[iOffset];

			System.arraycopy(msg, 0, apduParam, 0, apduParam.length);

			BasicAPDU cmd;
			BasicAPDU respAPDU;
			cmd = new BasicAPDU(0xd0, 0xa4, 0x08, mode, apduParam, 0);
			respAPDU = pcsc.Execute(cmd);
			if ((respAPDU.getStatus() == (short) 0x9000)) {
				logCall("SelectFile", "succeeded");

				return respAPDU.getBytes();
			}

			if ((respAPDU.getStatus() & 0xff00) == 0x6100) {
				logCall("SelectFile", "succeeded");

				return respAPDU.getBytes();
			}

			if ((respAPDU.getStatus() & 0xff00) == 0x6D00) {
				logCall("SelectFile", "succeeded");

				return respAPDU.getBytes();
			}

			checkStatus("SelectFile", respAPDU.getStatus());
		} catch (Throwable e) {
			throw e;
		}

		return null;
	}

	/**
	 * Takes the first TLV with the tag. A 1-byte value is read unsigned, a 2-byte value is
	 * combined by Conversions.makeWord with the second byte passed first, and any other length
	 * throws. The recursive flag is not read.
	 */
	private long readValue(byte[] buffer, byte tag, boolean recursive)
			throws Exception {
		byte[] value = findTlv(buffer, tag, 1);

		long res;
		switch (value.length) {
		case 1:
			res = value[0] & 0xff;
			break;
		case 2:
			res = Conversions.makeWord(value[1], value[0]);
			break;
		default:
			throw new Exception("getVal invalid parameter");
		}

		return res;
	}

	/**
	 * Walks records of tag byte, length byte and value, and returns a copy of the value of the
	 * numberOfMatch-th record whose tag matches, or null if none does. Example: for 80 02 01 2C 83
	 * 01 05 and tag 0x83 it skips 4 bytes to index 4 and returns 05.
	 */
	private static byte[] findTlv(byte[] buffer, byte tag, int numberOfMatch) {
		int bufLen = buffer.length;
		int curMatch = 0;
		int i = 0;
		while ((i < bufLen) && (bufLen > 0)) {
			if (buffer[i] == tag) {
				curMatch++;
				if (curMatch == numberOfMatch) {
					byte[] valueOfFci = new byte[buffer[i + 1]];
					System.arraycopy(buffer, i + 2, valueOfFci, 0,
							valueOfFci.length);
					return valueOfFci;
				}
			}

			// Jumps over the length byte plus the value, so tags are only compared at record
			// starts.
			i += buffer[i + 1] + 2;
		}

		return null;
	}

	/**
	 * Holds the RSA components cut out of a private key blob; every field stays null until
	 * parseKey runs.
	 */
	private final class KeyBlob {
		public byte[] prime1;
		public byte[] prime2;
		public byte[] coefficient;
		public byte[] exponent1;
		public byte[] exponent2;
		private byte[] privateExponent;
		public byte[] modulus;
		public byte[] publicExponent;

		private KeyBlob() {
			prime1 = null;
			prime2 = null;
			coefficient = null;
			exponent1 = null;
			exponent2 = null;
			privateExponent = null;
			modulus = null;
			publicExponent = null;
		}

		private static byte[] slice(byte[] src, int srcOffset, int size) {
			byte[] dest = new byte[size];
			for (int i = 0; i < size; i++) {
				dest[i] = src[srcOffset + i];
			}

			return dest;
		}

		/**
		 * From offset 16 the layout is: a 4-byte public exponent, the modulus (bits/8 bytes), five
		 * half-size fields (prime1, prime2, exponent1, exponent2, coefficient), then the private
		 * exponent at full size. Example: 2048 bits gives keySize 256 and rsaP 128, the modulus at
		 * 20, prime1 at 276 and the private exponent at 916, so a 1172-byte blob is read. A
		 * shorter blob makes slice throw.
		 */
		public final int parseKey(byte[] keyBlob) {
			if (keyBlob == null) {
				return 0;
			}

			// bit length is stored little endian at offset 12
			int iBitSize = keyBlob[12]
					| keyBlob[13] << 8
					| keyBlob[14] << 16
					| keyBlob[15] << 24;

			int keySize = iBitSize / 8;
			int rsaP = keySize / 2;

			int offset = 16;

			publicExponent = slice(keyBlob, offset, 4);
			offset += publicExponent.length;
			modulus = slice(keyBlob, offset, keySize);
			offset += modulus.length;

			prime1 = slice(keyBlob, offset, rsaP);
			offset += prime1.length;
			prime2 = slice(keyBlob, offset, rsaP);
			offset += prime2.length;
			exponent1 = slice(keyBlob, offset, rsaP);
			offset += exponent1.length;
			exponent2 = slice(keyBlob, offset, rsaP);
			offset += exponent2.length;
			coefficient = slice(keyBlob, offset, rsaP);
			offset += coefficient.length;

			privateExponent = slice(keyBlob, offset, keySize);

			return keySize;
		}
	}
}

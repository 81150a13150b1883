/*
 * Holds a card PIN policy, fills it from a compact byte record, and checks candidate PINs against
 * it. fromBinary reads the record field by field into the same fields that validatePin later
 * consults, so a policy is normally decoded before PINs are validated; until then the field
 * defaults apply. validatePin builds a list of per-rule entries, each with a pass flag and a
 * message from the string resource, and ANDs them into one overall result. init copies one policy
 * into another and isEqual compares two, both by casting the argument to this class.
 */
package com.obvetec.cards;

import com.obvetec.util.BundleStringResource;
import com.obvetec.util.IStringResource;

public class CNetPinPolicy implements IPinPolicy {
	/**
	 * Character-class bits combined in charClassMask; each is tested with (mask & bit) == bit, so
	 * several classes can be enabled at once.
	 */
	public static byte PINPOLICY_CHAR_CLEAR = 0;
	public static byte PINPOLICY_CHAR_NUMERIC = 1;
	public static byte PINPOLICY_CHAR_ALPHA_UPPER = 2;
	public static byte PINPOLICY_CHAR_ALPHA_LOWER = 4;
	public static byte PINPOLICY_CHAR_NONE_ALPHA = 8;
	public static byte PINPOLICY_CHAR_NONE_ASCII = 16;
	/**
	 * fromBinary expands this bit into both the upper- and lowercase bits; validatePin never tests
	 * it directly.
	 */
	public static byte PINPOLICY_CHAR_ALL_ALPHA = 32;

	/**
	 * As a byte, -1 has all eight bits set, so every class test on the mask succeeds.
	 */
	public static byte PINPOLICY_CHAR_ALL = -1;

	/**
	 * Sentinel for the length, repeat and appearance limits: validatePin skips a limit equal to
	 * 255, which is also the largest value an unsigned byte from fromBinary can give.
	 */
	public static int PINPOLICY_NOLIMIT = 255;
	
	private int pinType = 5;
	private int minLength = 4;
	private int maxLength = PINPOLICY_NOLIMIT;
	private int maxRepeats = PINPOLICY_NOLIMIT;
	private int maxAppearances = PINPOLICY_NOLIMIT;
	private byte charClassMask = PINPOLICY_CHAR_ALL;
	/**
	 * When true, validatePin also requires at least one character of each class enabled in the
	 * mask, not only that every character belongs to some enabled class.
	 */
	private boolean enforceCharClasses = false;
	private boolean allowAdjacent = true;
	private boolean allowSequence = false;
	private boolean unblockAllowed = true;
	private boolean requireUnblock = false;
	private boolean extraFlag = false;
	private boolean changeDisabled = false;
	private boolean changeRequiresAdmin = false;
	private boolean lockedOnUse = false;
	private int attempts = 0;
	private boolean secureEntry = false;
	private boolean initialized = false;

	private IStringResource stringResource = new BundleStringResource("");

	/**
	 * A null resource keeps the default BundleStringResource created when the field was
	 * initialized.
	 */
	public CNetPinPolicy(IStringResource resource) {
		if (resource != null)
			stringResource = resource;

	}

	@Override
	public boolean isEqual(IPinPolicy pinPolicy) {
		// The cast throws ClassCastException if the argument is another IPinPolicy implementation.
		CNetPinPolicy other = (CNetPinPolicy) pinPolicy;
		// Every listed field is checked without an early exit; the result is true only if all of
		// them match.
		boolean isEqual = true;
		if (pinType != other.pinType)
			isEqual = false;
		if (minLength != other.minLength)
			isEqual = false;
		if (maxLength != other.maxLength)
			isEqual = false;
		if (maxRepeats != other.maxRepeats)
			isEqual = false;
		if (maxAppearances != other.maxAppearances)
			isEqual = false;
		if (charClassMask != other.charClassMask)
			isEqual = false;
		if (enforceCharClasses != other.enforceCharClasses)
			isEqual = false;
		if (allowAdjacent != other.allowAdjacent)
			isEqual = false;
		if (allowSequence != other.allowSequence)
			isEqual = false;
		if (unblockAllowed != other.unblockAllowed)
			isEqual = false;
		if (changeDisabled != other.changeDisabled)
			isEqual = false;
		if (changeRequiresAdmin != other.changeRequiresAdmin)
			isEqual = false;
		if (lockedOnUse != other.lockedOnUse)
			isEqual = false;
		if (requireUnblock != other.requireUnblock)
			isEqual = false;
		if (extraFlag != other.extraFlag)
			isEqual = false;
		return isEqual;
	}

	@Override
	public void fromString(String value) {

	}

	@Override
	public void init(IPinPolicy pinPolicyToCopy) {
		// Copies the policy rules and takes over the same string resource reference; the argument
		// must be a CNetPinPolicy or the cast throws.
		CNetPinPolicy data = (CNetPinPolicy) pinPolicyToCopy;
		this.pinType = data.pinType;
		this.minLength = data.minLength;
		this.maxLength = data.maxLength;
		this.maxRepeats = data.maxRepeats;
		this.maxAppearances = data.maxAppearances;
		this.charClassMask = data.charClassMask;
		this.enforceCharClasses = data.enforceCharClasses;
		this.allowAdjacent = data.allowAdjacent;
		this.allowSequence = data.allowSequence;
		this.unblockAllowed = data.unblockAllowed;
		this.changeDisabled = data.changeDisabled;
		this.changeRequiresAdmin = data.changeRequiresAdmin;
		this.lockedOnUse = data.lockedOnUse;
		this.requireUnblock = data.requireUnblock;
		this.extraFlag = data.extraFlag;
		this.stringResource = data.stringResource;
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * Reads a byte as unsigned: (byte)0xFF, which Java holds as -1, becomes 255, while (byte)0x04
	 * stays 4.
	 */
	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	@Override
	public String getHtml() {
		return "";
	}

	@Override
	public boolean getBlockCard() {
		return false;
	}

	/**
	 * Decodes one byte per field in fixed order: 0 pinType, 1 minLength, 2 maxLength, 3
	 * charClassMask, 4 maxRepeats, 5 maxAppearances, 6 allowAdjacent, 7 allowSequence, 8
	 * unblockAllowed, 9 requireUnblock, 10 enforceCharClasses. A shorter record stops after its
	 * last byte and leaves later fields unchanged; bytes after index 10 are ignored. binData must
	 * not be null, and flag bytes mean true for any nonzero value.
	 */
	public void fromBinary(byte[] binData) {
		if (binData.length == 0)
			return;
		this.pinType = unsignedByteToInt(binData[0]);

		if (binData.length == 1)
			return;

		this.minLength = unsignedByteToInt(binData[1]);

		if (binData.length == 2)
			return;

		this.maxLength = unsignedByteToInt(binData[2]);

		if (binData.length == 3)
			return;

		// Kept as a signed byte so it can be tested directly against the class bits.
		this.charClassMask = binData[3];
		if (binData.length == 4)
			return;

		// Runs only when a fifth byte is present. Example: mask 0x21 (all-alpha plus numeric)
		// becomes 0x27, so validatePin then accepts digits and both letter cases.
		if ((charClassMask & PINPOLICY_CHAR_ALL_ALPHA) == PINPOLICY_CHAR_ALL_ALPHA) {
			charClassMask |= PINPOLICY_CHAR_ALPHA_LOWER | PINPOLICY_CHAR_ALPHA_UPPER;
		}

		this.maxRepeats = unsignedByteToInt(binData[4]);
		if (binData.length == 5)
			return;

		this.maxAppearances = unsignedByteToInt(binData[5]);
		if (binData.length == 6)
			return;

		this.allowAdjacent = binData[6] != 0;
		if (binData.length == 7)
			return;

		this.allowSequence = binData[7] != 0;
		if (binData.length == 8)
			return;

		this.unblockAllowed = binData[8] != 0;
		if (binData.length == 9)
			return;

		this.requireUnblock = binData[9] != 0;
		if (binData.length == 10)
			return;

		this.enforceCharClasses = binData[10] != 0;
		if (binData.length == 11)
			return;

	}

	/**
	 * These final setters are package-private, so only classes in this package can change these
	 * fields.
	 */
	final void setPinType(int pinType) {
		this.pinType = pinType;
	}

	final void setUnblockAllowed(boolean unblockAllowed) {
		this.unblockAllowed = unblockAllowed;
	}

	final void setChangeDisabled(boolean changeDisabled) {
		this.changeDisabled = changeDisabled;
	}

	final void setLockedOnUse(boolean lockedOnUse) {
		this.lockedOnUse = lockedOnUse;
	}

	final void setChangeRequiresAdmin(boolean changeRequiresAdmin) {
		this.changeRequiresAdmin = changeRequiresAdmin;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	/**
	 * Writes the same field as setChangeDisabled, just as setUnblockable writes the same field as
	 * setUnblockAllowed.
	 */
	public void setChangeLocked(boolean changeLocked) {
		this.changeDisabled = changeLocked;
	}

	public void setUnblockable(boolean unblockable) {
		this.unblockAllowed = unblockable;
	}

	public void setSecureEntry(boolean secureEntry) {
		this.secureEntry = secureEntry;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	final int getPinType() {
		return pinType;
	}

	@Override
	public boolean getUnblockAllowed() {
		return unblockAllowed;
	}

	@Override
	public boolean getChangeDisabled() {
		return changeDisabled;
	}

	/**
	 * Inclusive at both ends: inRange('9', '0', '9') is true.
	 */
	static private boolean inRange(char ascii, int min, int max) {
		if (ascii < min)
			return false;
		if (ascii > max)
			return false;
		return true;
	}

	/**
	 * Tests the bytes of the string in the platform default encoding, masked to 0–255 so bytes of
	 * 0x80 and up fall in the range 128–255 instead of being negative.
	 */
	private boolean containsInRange(String inStr, int min, int max) {
		byte[] asciiArr = inStr.getBytes();
		for (int iPos = 0; iPos < asciiArr.length; iPos++) {
			byte ascii = asciiArr[iPos];
			if (inRange((char)(ascii & 0xFF), min, max))
				return true;
		}
		return false;
	}

	/**
	 * The byte is cast to char without masking, which matches how validatePin builds cFind from
	 * the same bytes.
	 */
	static private int countChar(String inStr, char cFind) {
		int found = 0;
		byte[] asciiArr = inStr.getBytes();
		for (int iPos = 0; iPos < asciiArr.length; iPos++) {
			byte ascii = asciiArr[iPos];
			if ((char)ascii == cFind)
				found++;
		}
		return found;
	}

	/**
	 * Length of the run of bytes equal to str[pos] starting at pos; pos must be a valid index, so
	 * the result is at least 1. Example: for "1112" it is 3 at pos 0 and 1 at pos 3.
	 */
	static private int countRun(byte[] str, int pos) {
		byte c = str[pos];
		int cnt = 0;
		for (int i = pos; (i < str.length) && (str[i] == c); i++, cnt++)
			;
		return cnt;
	}
	
	/**
	 * Marker tokens placed in the first %s of each rule message to tag that rule as passed or
	 * failed.
	 */
	private static String statusText(boolean result) {
		if (result)
			return "$$$OK$$$";
		return "$$$FAILED$$$";
	}

	/**
	 * pin1 must not be null. Every applicable rule adds one entry even after earlier failures, so
	 * the caller gets the full checklist; bAllOk is the AND of all entries and becomes m_bResult.
	 */
	@Override
	public CValidatePinResult validatePin(String pin1,
			String pin2) {
		boolean bOk = true;
		boolean bAllOk = true;
		CValidatePinResult result = new CValidatePinResult();

		// With pin2 null the confirmation rule is skipped and adds no entry.
		if (pin2 != null) {
			bAllOk = pin1.equals(pin2);
			result.arResult.add(new CValidatePinResultEntry(bAllOk, String
					.format(stringResource.getString(
							"NetPinPolicy.validatePin.rule1",
							"%sMust be confirmed correctly"),
							statusText(bAllOk))));
			if (!bAllOk) {
				bAllOk = false;
			}
		}
		// Length counts UTF-16 chars, while the checks below work on encoded bytes, so a non-ASCII
		// character can yield several bytes that each must pass.
		int len = pin1.length();
		bOk = true;
		if (len < minLength) {
			bAllOk = false;
			bOk = false;
		}
		// The minimum-length entry is always added; the maximum-length entry only when a limit is
		// set.
		result.arResult.add(new CValidatePinResultEntry(bOk,
				String.format(stringResource.getString(
						"NetPinPolicy.validatePin.rule2",
						"%sMust contain at least %d characters"),
						statusText(bOk), minLength)));

		if (maxLength != CNetPinPolicy.PINPOLICY_NOLIMIT) {
			bOk = true;
			if (len > maxLength) {
				bAllOk = false;
				bOk = false;
			}
			result.arResult.add(new CValidatePinResultEntry(bOk, String.format(
					stringResource.getString(
							"NetPinPolicy.validatePin.rule3",
							"%sMust not exceed %d characters"),
					statusText(bOk), maxLength)));
		}

		// Each enabled class must appear at least once. Example: with mask numeric plus uppercase,
		// the pin "abc1" passes the numeric rule and fails the uppercase rule.
		if (enforceCharClasses) {
			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NUMERIC) == CNetPinPolicy.PINPOLICY_CHAR_NUMERIC) {
				bOk = true;
				if (!containsInRange(pin1, '0', '9')) {
					bAllOk = false;
					bOk = false;
				}
				result.arResult.add(new CValidatePinResultEntry(bOk, String
						.format(stringResource.getString(
								"NetPinPolicy.validatePin.rule4",
								"%sMust contain numericals (0-9)"),
								statusText(bOk))));
			}
			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_ALPHA_UPPER) == CNetPinPolicy.PINPOLICY_CHAR_ALPHA_UPPER) {
				bOk = true;
				if (!containsInRange(pin1, 'A', 'Z')) {
					bAllOk = false;
					bOk = false;
				}
				result.arResult.add(new CValidatePinResultEntry(bOk, String
						.format(stringResource.getString(
								"NetPinPolicy.validatePin.rule5",
								"%sMust contain uppercase letters (A-Z)"),
								statusText(bOk))));
			}
			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_ALPHA_LOWER) == CNetPinPolicy.PINPOLICY_CHAR_ALPHA_LOWER) {
				bOk = true;
				if (!containsInRange(pin1, 'a', 'z')) {
					bAllOk = false;
					bOk = false;
				}
				result.arResult.add(new CValidatePinResultEntry(bOk, String
						.format(stringResource.getString(
								"NetPinPolicy.validatePin.rule6",
								"%sMust contain lowercase letters (a-z)"),
								statusText(bOk))));
			}
			// The four ranges cover space, punctuation and symbols between the letter and digit
			// blocks, plus byte 127; control bytes below 32 are not included.
			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NONE_ALPHA) == CNetPinPolicy.PINPOLICY_CHAR_NONE_ALPHA) {
				bOk = true;
				if (!(containsInRange(pin1, ' ', '/')
						|| containsInRange(pin1, ':', '@') || containsInRange(
						pin1, '[', '`') || containsInRange(pin1, '{', 127))) {
					bAllOk = false;
					bOk = false;
				}
				result.arResult
						.add(new CValidatePinResultEntry(bOk,
								String.format(
										stringResource
												.getString(
														"NetPinPolicy.validatePin.rule7",
														"%sMust contain none alphanumerical ascii characters"),
										statusText(bOk))));
			}

			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NONE_ASCII) == CNetPinPolicy.PINPOLICY_CHAR_NONE_ASCII) {
				bOk = true;
				if (!containsInRange(pin1, 128, 255)) {
					bAllOk = false;
					bOk = false;
				}
				result.arResult.add(new CValidatePinResultEntry(bOk, String
						.format(stringResource.getString(
								"NetPinPolicy.validatePin.rule8",
								"%sMust contain none ascii characters"),
								statusText(bOk))));
			}
		}
		// Every byte must belong to at least one enabled class, and the loop stops at the first
		// byte that belongs to none. Even with PINPOLICY_CHAR_ALL a control byte such as 0x0A
		// fails, because no class range includes it; an empty PIN passes.
		boolean bCharsOk = true;
		byte[] asciiArr = pin1.getBytes();
		for (int iPos = 0; iPos < asciiArr.length; iPos++) {
			char ascii = (char)(asciiArr[iPos] & 0xFF);
			boolean bFound = false;
			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NUMERIC) == CNetPinPolicy.PINPOLICY_CHAR_NUMERIC) {
				if (inRange(ascii, '0', '9')) {
					bFound = true;
				}
			}

			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_ALPHA_UPPER) == CNetPinPolicy.PINPOLICY_CHAR_ALPHA_UPPER) {
				if (inRange(ascii, 'A', 'Z')) {
					bFound = true;
				}
			}

			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_ALPHA_LOWER) == CNetPinPolicy.PINPOLICY_CHAR_ALPHA_LOWER) {
				if (inRange(ascii, 'a', 'z')) {
					bFound = true;
				}
			}

			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NONE_ALPHA) == CNetPinPolicy.PINPOLICY_CHAR_NONE_ALPHA) {
				if (inRange(ascii, ' ', '/') || inRange(ascii, ':', '@')
						|| inRange(ascii, '[', '`') || inRange(ascii, '{', 127)) {
					bFound = true;
				}
			}

			if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NONE_ASCII) == CNetPinPolicy.PINPOLICY_CHAR_NONE_ASCII) {
				if (inRange(ascii, 128, 255)) {
					bFound = true;
				}
			}

			if (!bFound) {
				bCharsOk = false;
				break;
			}

		}
		// Lists the enabled classes for the message in a fixed order, e.g. mask numeric plus
		// uppercase gives "0-9,A-Z".
		String sAllowed = "";
		if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NUMERIC) == CNetPinPolicy.PINPOLICY_CHAR_NUMERIC) {
			if (!sAllowed.isEmpty())
				sAllowed += ",";
			sAllowed += "0-9";
		}
		if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_ALPHA_LOWER) == CNetPinPolicy.PINPOLICY_CHAR_ALPHA_LOWER) {
			if (!sAllowed.isEmpty())
				sAllowed += ",";
			sAllowed += "a-z";
		}
		if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_ALPHA_UPPER) == CNetPinPolicy.PINPOLICY_CHAR_ALPHA_UPPER) {
			if (!sAllowed.isEmpty())
				sAllowed += ",";
			sAllowed += "A-Z";
		}
		if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NONE_ALPHA) == CNetPinPolicy.PINPOLICY_CHAR_NONE_ALPHA) {
			if (!sAllowed.isEmpty())
				sAllowed += ",";
			sAllowed += "other ascii";
		}
		if ((charClassMask & CNetPinPolicy.PINPOLICY_CHAR_NONE_ASCII) == CNetPinPolicy.PINPOLICY_CHAR_NONE_ASCII) {
			if (!sAllowed.isEmpty())
				sAllowed += ",";
			sAllowed += "none ascii";
		}
		result.arResult.add(new CValidatePinResultEntry(bCharsOk, String
				.format(stringResource.getString(
						"NetPinPolicy.validatePin.rule9",
						"%sCharacters must be valid %s"),
						statusText(bCharsOk), sAllowed)));
		if (!bCharsOk)
			bAllOk = false;
		
		// When adjacent equal bytes are forbidden, the maxRepeats rule is not evaluated at all.
		// Example: "1123" fails because its first two bytes are equal.
		if (!allowAdjacent) {
			bOk = true;
			asciiArr = pin1.getBytes();
			for (int iPos = 0; iPos < asciiArr.length-1; iPos++) {
				if (asciiArr[iPos] == asciiArr[iPos+1]) {
					bOk = false;
					break;
				}
			}
			result.arResult.add(new CValidatePinResultEntry(bOk,
					String.format(
							stringResource
									.getString(
											"NetPinPolicy.validatePin.rule10",
											"%sAdjacent positions forbidden"),
							statusText(bOk))));
			if (!bOk)
				bAllOk = false;
		} else if (maxRepeats != CNetPinPolicy.PINPOLICY_NOLIMIT) {
			bOk = true;
			asciiArr = pin1.getBytes();
			for (int iPos = 0; iPos < asciiArr.length; iPos++) {
				int cnt = countRun(asciiArr, iPos);
				if (cnt > maxRepeats) {
					bOk = false;
					break;
				}
			}
			result.arResult.add(new CValidatePinResultEntry(bOk,
					String.format(
							stringResource
									.getString(
											"NetPinPolicy.validatePin.rule11",
											"%sMaximum %d repetitions allowed"),
							statusText(bOk), maxRepeats)));
			if (!bOk)
				bAllOk = false;
		}
		// Counts each byte's total occurrences anywhere in the PIN, not only consecutive ones.
		// Example with maxAppearances 2: "12131" fails because '1' appears three times.
		if (maxAppearances != CNetPinPolicy.PINPOLICY_NOLIMIT) {
			bOk = true;
			asciiArr = pin1.getBytes();
			for (int iPos = 0; iPos < asciiArr.length; iPos++) {
				int cnt = countChar(pin1, (char)asciiArr[iPos]);
				if (cnt > maxAppearances) {
					bOk = false;
					break;
				}
			}
			result.arResult.add(new CValidatePinResultEntry(bOk,
					String.format(
							stringResource
									.getString(
											"NetPinPolicy.validatePin.rule12",
											"%sMaximum %d allowed appearences"),
							statusText(bOk), maxAppearances)));
			if (!bOk)
				bAllOk = false;
		}
		// Sorting happens after every entry is added; bAllOk does not depend on the order.
		result.sortFailedFirst();
		result.m_bResult = bAllOk;
		return result;
	}

}

/*
 * Gathers the constants, enums and plain data holders that describe a smart card minidriver's
 * keys, roles, PINs and file access, plus helpers that turn them into display text. PIN_SET keeps
 * a set of role ids as bits in one int, with bit n standing for role n, and PIN_ID carries one
 * such id. The label helpers build a resource key from a fixed prefix and the enum constant or
 * role, then ask the string resource for it with an English fallback. getPinName uses a card's
 * unblock settings and a set of PINs to label a PIN either by its purpose or as a PUC.
 */
package com.obvetec.cards;

import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

public class Minidriver_CardMod {
	// TODO: Make enum
	public static int KEY_STATE_UNSUPPORTED = -1;
	public static int KEY_STATE_UNKNOWN = 0;
	public static int KEY_STATE_DEFAULT_ZEROS = 1;
	public static int KEY_STATE_VS_SPECIFIC = 2;
	public static int KEY_STATE_CMS_MANAGED = 3;

	// Various other values
	public static int MAX_CONTAINER_NAME_LEN = 39;
	public static int AT_KEYEXCHANGE = 1;
	public static int AT_SIGNATURE = 2;

	public static int CARD_CREATE_CONTAINER_KEY_GEN = 0x00000001;
	public static int CARD_CREATE_CONTAINER_KEY_IMPORT = 0x00000002;

	// TODO: Make enum
	public static final int ROLE_EVERYONE = 0; // No authentication
	public static final int ROLE_USER = 1; // User PIN
	public static final int ROLE_ADMIN = 2; // AdminKey

	// Auth flags
	public static final int CARD_AUTHENTICATE_GENERATE_SESSION_PIN = 1 << 28; // 0x10000000
	public static final int CARD_AUTHENTICATE_SESSION_PIN = 1 << 29; // 0x20000000

	public static final int CARD_PIN_STRENGTH_PLAINTEXT = 1 << 0; // 0x00000001
	public static final int CARD_PIN_STRENGTH_SESSION_PIN = 1 << 1; // 0x00000002
	public static final int CARD_PIN_SILENT_CONTEXT = 0x40;

	public static enum CARD_FILE_ACCESS_CONDITION {
		InvalidAc, // 0
		EveryoneReadUserWriteAc, // 1
		UserWriteExecuteAc, // 2
		EveryoneReadAdminWriteAc, // 3
		UnknownAc, // 4
		UserReadWriteAc, // 5
		AdminReadWriteAc, // 6
	}

	public static enum CARD_DIRECTORY_ACCESS_CONDITION {
		InvalidDirAc, // 0
		UserCreateDeleteDirAc, // 1
		AdminCreateDeleteDirAc, // 2
	}

	public static class PIN_CACHE_POLICY {
		public long dwVersion;
		public PIN_CACHE_POLICY_TYPE PinCachePolicyType;
		public long dwPinCachePolicyInfo;
	};

	public static final int PIN_CACHE_POLICY_CURRENT_VERSION = 6;

	public static enum PIN_CACHE_POLICY_TYPE {
		PinCacheNormal, PinCacheTimed, PinCacheNone, PinCacheAlwaysPrompt
	};

	public static final int PIN_INFO_REQUIRE_SECURE_ENTRY = 0x00000001;

	public static class PIN_INFO {
		public long dwVersion;
		public SECRET_TYPE PinType;
		public SECRET_PURPOSE PinPurpose;
		public PIN_SET dwChangePermission;
		public PIN_SET dwUnblockPermission;
		/**
		 * Starts non-null so callers can fill its fields directly, while the two PIN_SET fields
		 * stay null until assigned.
		 */
		public PIN_CACHE_POLICY PinCachePolicy = new PIN_CACHE_POLICY();
		public long dwFlags; // PIN_INFO_REQUIRE_SECURE_ENTRY
	}

	public static final int PIN_INFO_CURRENT_VERSION = 6;

	/**
	 * Maps a stored ordinal back to its constant by declaration order, e.g. 2 gives
	 * ChallengeResponsePinType; an ordinal outside the enum's range throws
	 * ArrayIndexOutOfBoundsException, and the two lookups below behave the same way.
	 */
	public static SECRET_TYPE lookUp_SECRET_TYPE_ByOrdinal(int ordinal) {
		return SECRET_TYPE.values()[ordinal];
	}

	public static SECRET_PURPOSE lookUp_SECRET_PURPOSE_ByOrdinal(int ordinal) {
		return SECRET_PURPOSE.values()[ordinal];
	}

	public static PIN_CACHE_POLICY_TYPE lookUp_PIN_CACHE_POLICY_TYPE_ByOrdinal(int ordinal) {
		return PIN_CACHE_POLICY_TYPE.values()[ordinal];
	}

	public static enum SECRET_TYPE {
		AlphaNumericPinType, ExternalPinType, ChallengeResponsePinType, EmptyPinType
	};

	public static enum SECRET_PURPOSE {
		AuthenticationPin, DigitalSignaturePin, EncryptionPin, NonRepudiationPin, AdministratorPin, PrimaryCardPin
	};

	public static class PIN_SET
	{
		/**
		 * Bit n set means role n is a member, e.g. roles 1 and 2 give 0x06.
		 */
		private int bits = 0;

		PIN_SET(int bits) {
			this.bits = bits;
		}

		public void add(PIN_ID role)
		{
			// The shift is done on an int, so only the low five bits of the id count; ids must
			// stay within 0..31 to reach distinct bits, and the same holds for the add overloads
			// below.
			bits |= (1 << role.get());
		}

		public void add(byte role) {
			bits |= (1 << role);
		}

		public void add(int role) {
			bits |= (1 << role);
		}

		public void add(long role) {
			bits |= (1 << role);
		}

		// note: merges the given bits into the set (bitwise OR)
		public void or(long roleBits) {
			// Compound assignment narrows the long to int, so only its low 32 bits are merged.
			bits |= roleBits;
		}

		public void del(PIN_ID role) {
			bits &= ~(1 << role.get());
		}

		@Override
		public String toString() {
			// Always eight lowercase hex digits, e.g. roles 1 and 2 print as 00000006.
			return String.format("%08x", bits);
		}

		public boolean isIn(PIN_ID role) {
			int srch = (1 << role.get());
			// True only when the role's bit is set; as in add, the int shift uses just the low
			// five bits of the id.
			return ((bits & srch) == srch);
		}

		public byte get() {
			// Returns only the byte that Conversions extracts from the bits, which is what
			// getPucName counts and searches.
			return Conversions.loByte(Conversions.loWord((bits)));
		}

		public int count() {
			int count = 0;
			int tmp = this.bits;

			// Walks all 32 positions with an unsigned shift so a set top bit is counted too, e.g.
			// 0x80000001 gives 2.
			for (int i = 0; i < 32; ++i) {
				count += ((tmp) & 1L);
				tmp >>>= 1;
			}
			return count;
		}

		public PIN_ID[] getRoles() {
			// Sizing the array from count() lets the loop fill it exactly, with roles in ascending
			// id order, e.g. 0x06 gives [1, 2].
			int uc = count(); // number of set bits
			PIN_ID[] roles = new PIN_ID[uc];
			int tmp = this.bits;
			int idx = 0; // array idx
			for (int i = 0; i < 32; ++i) {
				if ((tmp & 1) == 1) {
					roles[idx++] = new PIN_ID(i);
				}
				tmp >>>= 1;
			}

			return roles;
		}
	}

	static public String getPinPurposeString(SECRET_PURPOSE p, IStringResource srr) {
		// This bundle is used only when srr is null.
		IStringResource sr = new BundleStringResource("com/obvetec/cms/keytool/Bundle");
		if (srr != null)
			sr = srr;

		String sz = "MD.PinPurpose";
		// Each case appends the constant's name to the prefix, e.g. MD.PinPurpose.EncryptionPin,
		// and passes an English fallback text.
		switch (p) {
		case AuthenticationPin:
			sz += ".AuthenticationPin";
			return sr.getString(sz, "Authentication PIN");
		case DigitalSignaturePin:
			sz += ".DigitalSignaturePin";
			return sr.getString(sz, "Digital Signature PIN");
		case EncryptionPin:
			sz += ".EncryptionPin";
			return sr.getString(sz, "Encryption PIN");
		case NonRepudiationPin:
			sz += ".NonRepudiationPin";
			return sr.getString(sz, "Non Repudiation PIN");
		case AdministratorPin:
			sz += ".AdministratorPin";
			return sr.getString(sz, "Administrator");
		case PrimaryCardPin:
			sz += ".PrimaryCardPin";
			return sr.getString(sz, "Primary Card PIN");
		}
		// Reached only if no case matched, since every current constant returns above; a null p
		// throws NullPointerException at the switch instead.
		sz += ".unknown";
		return sr.getString(sz, "Unknown PIN");
	}

	static public String getRoleString(PIN_ID roleId, IStringResource srr) {
		IStringResource sr = new BundleStringResource("");
		if (null != srr)
			sr = srr;
		String sz = "MD.RoleString";
		// Only ids 1 and 2 have resource keys; any other id, including ROLE_EVERYONE 0, is
		// formatted without a lookup, e.g. 5 gives Pin #5.
		switch ((int) roleId.get()) {
		case ROLE_USER: {
			sz += ".User";
			return sr.getString(sz, "User PIN");
		}

		case ROLE_ADMIN: {
			sz += ".Admin";
			return sr.getString(sz, "Administrator Key");
		}
		}

		return String.format("Pin #%d", roleId.get());
	}

	static public String getPinType(SECRET_TYPE type, IStringResource srr) {
		IStringResource sr = new BundleStringResource("");
		if (null != srr)
			sr = srr;
		String sz = "MD.PinType";
		switch (type) {
		case AlphaNumericPinType: {
			sz += ".AlphaNumericPinType";
			return sr.getString(sz, "Regular PIN");
		}

		case ExternalPinType: {
			sz += ".ExternalPinType";
			return sr.getString(sz, "Biometric PIN");
		}
		case ChallengeResponsePinType: {
			sz += ".ChallengeResponsePinType";
			return sr.getString(sz, "Challenge/Response PIN");
		}
		case EmptyPinType: {
			sz += ".EmptyPinType";
			return sr.getString(sz, "No PIN");
		}
		}

		sz += ".unknown";
		return sr.getString(sz, "Unknown Type");
	}

	static public String getPinCacheType(PIN_CACHE_POLICY_TYPE type, IStringResource srr) {
		IStringResource sr = new BundleStringResource("");
		if (null != srr)
			sr = srr;
		String sz = "MD.PinCacheType";
		switch (type) {
		case PinCacheNormal: {
			sz += ".PinCacheNormal";
			return sr.getString(sz, "normal");
		}

		case PinCacheTimed: {
			sz += ".PinCacheTimed";
			return sr.getString(sz, "timed");
		}

		case PinCacheNone: {
			sz += ".PinCacheNone";
			return sr.getString(sz, "not cached");
		}

		case PinCacheAlwaysPrompt: {
			sz += ".PinCacheAlwaysPrompt";
			return sr.getString(sz, "always prompt");
		}
		}
		sz += ".unknown";
		return sr.getString(sz, "unknown");
	}

	static public String getPinName(IMinidriverCard cmod, PIN_ID role, PIN_SET authPins) {
		String pinName;

		// A role inside authPins is named as an unblock code by getPucName; otherwise the card
		// supplies the role's purpose text.
		if (authPins.isIn(role)) // role is part of the given pin set: use a PUC name
		{
			pinName = getPucName(cmod, role, authPins, false);
		} else {
			pinName = cmod.getRolePinPurposeString(role);
		}

		return pinName;
	}

	// useCMSStrings is currently not evaluated
	private static String getPucName(IMinidriverCard cmod, PIN_ID role, PIN_SET authPins, boolean useCMSStrings) {
		try {
			// Any exception from the card or the bit helpers is caught below, so the generic PUC
			// naming after the try is the fallback.
			PIN_SET unblockBy = cmod.getUnblockBy(role);

			long cnt = Conversions.CountBits(unblockBy.get());
			// A single unblocking pin yields a name such as PUC(User PIN), built from that pin's
			// purpose text.
			if (cnt == 1L) {
				//
				// exactly one unblockBy pin is defined
				// => name the PUC after that pin
				//
				long roleId = Conversions.GetFirstBit(unblockBy.get());
				// GetFirstBit's result is reduced by one before it is used as a role id, but a
				// result of 0 is kept as 0.
				if (roleId > 0L)
					roleId--;

				return String.format("PUC(%s)", cmod.getRolePinPurposeString(new PIN_ID(roleId)));
			}
		} catch (Exception e) {
			// no op
		}
		// prepare the common prefix
		String roleName = "PUC";

		// count the pins of the set that come before this role
		int pinz = 0;
		// Counts members of authPins with ids from 1 up to but not including role, never past 7,
		// e.g. authPins {1, 2, 3} with role 3 gives 2.
		for (long i = 1L; i < 8L && role.get() != i; i++)
			if (authPins.isIn(new PIN_ID(i)))
				pinz++;
		// When more than one bit of the set is counted, the position is appended, giving PUC 2 for
		// the example above; a lone pin is just PUC.
		return ((Conversions.CountBits(authPins.get()) > 1L) ? String.format("%s %d", roleName, pinz) : roleName);
	}
}

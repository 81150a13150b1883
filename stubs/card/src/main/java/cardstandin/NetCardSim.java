package cardstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a .NET smart card as the NetCard driver (with net.vx4...Service and Marshaller)
 * and CCmsOperatorCard talk to it. Remote method calls arrive as envelope APDUs 80 C2 00 00 (long
 * ones tunnelled in D8 FF FF packets); replies longer than 256 bytes are fetched with GET RESPONSE.
 * Two services: the ContentManager on port 1 and the AccessManager it names, answering the methods
 * NetCard and the minidriver file model (MDCardKeyContainers) call from the card's own state:
 * files with access rules, key containers, the user PIN (role 1), the 24-byte triple-DES admin
 * key (role 2), a signature PIN (role 3), their tries and policies. Anything else gets the card's
 * System.NotSupportedException. An applet SELECT answers 6A82, or 9000 for the operator applet
 * when started with --operator true.
 *
 * Options (starting state): --adminkey 48 hex digits (zeros), --pin 1234, --sigpin 123456,
 * --usertries 3, --admintries 5, --cardid and --serial 32 hex digits, --operator false.
 */
public class NetCardSim implements VirtualCard {
	private static final byte[] ATR = HexFormat.of().parseHex("3b1696417374726964");
	private static final byte[] OPERATOR_AID = "OPERATORSERVICE".getBytes(StandardCharsets.US_ASCII);
	private static final String TOKEN = "367DB8A346085E5D", VERSION = "7.0.0.0";
	private static final int CM_PORT = 1, AM_PORT = 5, CAPACITY = 64000, MAX_CONTAINERS = 15;
	private static final int SMARTCARD = namespace("SmartCard"), SYSTEM = namespace("System"), IO = namespace("System.IO");
	private static final int READ = 4, WRITE = 2;
	private static final HexFormat HEX = HexFormat.of();

	/** A card-side exception: namespace and type hive codes and a message. */
	private static final class CardError extends RuntimeException {
		final int ns, type;

		CardError(int ns, String type, String msg) {
			super(msg);
			this.ns = ns;
			this.type = typeCode(type);
		}
	}

	/** A role: its secret (PIN or admin key), tries, and for PIN roles its policy and PIN info. */
	private static final class NetCardRole {
		final int id, max, purpose;
		final byte[] policy;
		byte[] secret;
		int tries;
		boolean authenticated;

		NetCardRole(int id, byte[] secret, int max, int purpose, byte[] policy) {
			this.id = id;
			this.secret = secret;
			this.tries = this.max = max;
			this.purpose = purpose;
			this.policy = policy;
		}

		int mask() {
			return 1 << (id - 1);
		}
	}

	/** One key of a container: the PIN role it needs and the RSA private key (null n: no key). */
	private static final class NetCardKey {
		final int role;
		final BigInteger n, d;

		NetCardKey(int role, BigInteger n, BigInteger d) {
			this.role = role;
			this.n = n;
			this.d = d;
		}
	}

	private final boolean operator;
	private final byte[] serial;
	private final NetCardRole[] roles = new NetCardRole[4];
	/** Full names ("mscp\\cmapfile"), directories map to null; access rules {admin, user, everyone}. */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final Map<String, byte[]> acls = new HashMap<String, byte[]>();
	/** Container keys by (container id << 8 | key spec). */
	private final Map<Integer, NetCardKey> keys = new LinkedHashMap<Integer, NetCardKey>();
	/** Card-wide properties NetCard.getCardProperty asks (its ids 1, 2, 4, 8). */
	private final Map<Integer, byte[]> properties = new HashMap<Integer, byte[]>();
	private final SecureRandom random = new SecureRandom();

	// volatile state, dropped on reset
	private byte[] challenge, pinChallenge, pending;
	private int pinChallengeRole;
	private ByteArrayOutputStream tunnel;
	private int tunnelHead, tunnelEnd;

	public NetCardSim(Map<String, String> opts) {
		byte[] adminKey = HEX.parseHex(opts.getOrDefault("adminkey", "00".repeat(24)));
		String pin = opts.getOrDefault("pin", "1234"), sigPin = opts.getOrDefault("sigpin", "123456");
		int userTries = Integer.parseInt(opts.getOrDefault("usertries", "3"));
		int adminTries = Integer.parseInt(opts.getOrDefault("admintries", "5"));
		String cardId = opts.getOrDefault("cardid", "00112233445566778899aabbccddeeff");
		serial = HEX.parseHex(opts.getOrDefault("serial", "000102030405060708090a0b0c0d0e0f"));
		operator = Boolean.parseBoolean(opts.getOrDefault("operator", "false"));
		// policy layout (CNetPinPolicy.fromBinary): type, min, max length, character classes,
		// max repeats, max appearances, adjacent, sequence, unblock allowed, require unblock, enforce
		roles[1] = new NetCardRole(1, pin.getBytes(), userTries, 0, new byte[] { 0, 4, 16, 0x0f, -1, -1, 1, 0, 1, 0, 0 });
		roles[2] = new NetCardRole(2, adminKey, adminTries, 4, null);
		roles[3] = new NetCardRole(3, sigPin.getBytes(), userTries, 1, new byte[] { 0, 6, 8, 0x01, -1, -1, 1, 0, 1, 0, 1 });
		for (int id : new int[] { 0x03, 0x0d, 0x90, 0x91 })
			properties.put(id, new byte[1]);
		addFile("", null, 6, 4, 4);
		addFile("cardid", HEX.parseHex(cardId), 6, 4, 4);
		addFile("cardcf", new byte[6], 6, 6, 4);
		addFile("akid", new byte[] { (byte) (Arrays.equals(adminKey, new byte[24]) ? 1 : 0), 0, 0, 0 }, 6, 4, 4);
		addFile("mscp", null, 6, 6, 4);
		addFile("mscp\\cmapfile", new byte[0], 6, 6, 4);
		System.out.println(".NET card: ATR " + HEX.formatHex(ATR) + ", admin key " + HEX.formatHex(adminKey)
				+ ", user PIN (role 1) " + pin + ", signature PIN (role 3) " + sigPin + ", PIN tries " + userTries
				+ ", admin tries " + adminTries + ", card id " + cardId + ", serial " + HEX.formatHex(serial)
				+ ", operator card " + operator);
		reset();
	}

	private void addFile(String name, byte[] data, int admin, int user, int everyone) {
		files.put(name, data);
		acls.put(name, new byte[] { (byte) admin, (byte) user, (byte) everyone });
	}

	public byte[] atr() {
		return ATR;
	}

	public void reset() {
		challenge = pinChallenge = pending = null;
		tunnel = null;
		for (int i = 1; i < roles.length; i++)
			roles[i].authenticated = false;
	}

	public byte[] process(byte[] apdu) {
		int ins = apdu[1] & 0xff;
		// header only, header and Le, or Lc and data with or without Le (T=0 may drop it)
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
		if (ins == 0xc0 && pending != null)
			return chunk(pending);
		pending = null;
		if (apdu[0] == 0 && ins == 0xa4)
			return sw(operator && apdu[2] == 4 && Arrays.equals(data, OPERATOR_AID) ? 0x9000 : 0x6a82);
		if ((apdu[0] & 0xff) != 0x80 || ins != 0xc2)
			return sw(0x6d00);
		ByteBuffer in = ByteBuffer.wrap(data);
		if (data.length >= 11 && (data[0] & 0xff) == 0xd8 && (data[1] & 0xff) == 0xff && (data[2] & 0xff) == 0xff) {
			// tunnelled packet: first (args total, args here) with the call header, then (offset, length)
			in.position(3);
			int a = in.getInt(), b = in.getInt();
			if (tunnel == null || a != tunnel.size() - tunnelHead) {
				tunnel = new ByteArrayOutputStream();
				tunnelHead = data.length - 11 - b;
				tunnelEnd = tunnelHead + a;
			}
			tunnel.write(data, 11, data.length - 11);
			if (tunnel.size() < tunnelEnd)
				return sw(0x9000);
			data = tunnel.toByteArray();
			tunnel = null;
		}
		return chunk(call(ByteBuffer.wrap(data)));
	}

	/** At most 256 bytes with 9000, or 61xx while more is left for GET RESPONSE. */
	private byte[] chunk(byte[] out) {
		int n = Math.min(out.length, 256);
		pending = out.length > n ? Arrays.copyOfRange(out, n, out.length) : null;
		byte[] r = Arrays.copyOf(out, n + 2);
		int sw = pending == null ? 0x9000 : 0x6100 | Math.min(pending.length, 256) & 0xff;
		r[n] = (byte) (sw >> 8);
		r[n + 1] = (byte) sw;
		return r;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	/** D8, port, 6F, namespace, type, method, service name, then the arguments. */
	private byte[] call(ByteBuffer in) {
		try {
			if ((in.get() & 0xff) != 0xd8)
				throw notSupported("not a method call");
			int port = in.getShort() & 0xffff;
			in.get();
			int ns = in.getInt();
			short type = in.getShort();
			int method = in.getShort() & 0xffff;
			String service = string(in);
			if (port == CM_PORT && "ContentManager".equals(service) && ns == SMARTCARD && type == (short) typeCode("ContentManager"))
				return contentManager(method);
			if (port == AM_PORT && "AccessManager".equals(service) && ns == SMARTCARD && type == (short) typeCode("AccessManager"))
				return accessManager(method, in);
			throw notSupported("no service " + service + " on port " + port);
		} catch (CardError e) {
			return encode(e.ns, e.type, e.getMessage());
		} catch (RuntimeException e) {
			return encode(SYSTEM, typeCode("ArgumentException"), "bad arguments: " + e);
		}
	}

	private byte[] contentManager(int method) {
		switch (method) {
		case 0xDDC2: // get_ActiveAccessManagerInfo
			byte[] name = "AccessManager".getBytes(StandardCharsets.UTF_8);
			return value(ByteBuffer.allocate(10 + name.length).putInt(SMARTCARD).putShort((short) typeCode("AccessManager"))
					.putShort((short) AM_PORT).putShort((short) name.length).put(name).array());
		case 0xD017: // get_SerialNumber
			return value(serial);
		default:
			throw notSupported("ContentManager method " + Integer.toHexString(method));
		}
	}

	private byte[] accessManager(int method, ByteBuffer in) throws CardError {
		switch (method) {
		case 0xDEEC: // get_Version
			return value(VERSION);
		case 0xFA3B: { // GetChallenge, an object: typed as System.Byte[]
			challenge = randomBytes();
			ByteBuffer b = ByteBuffer.allocate(10 + challenge.length).putInt(SYSTEM).putShort((short) typeCode("Byte[]"));
			return b.putInt(challenge.length).put(challenge).array();
		}
		case 0x8F0B: // GetChallengeEx
			role(in.get());
			return value(challenge = randomBytes());
		case 0x24FE: // ExternalAuthenticate
			adminResponse(bytes(in));
			return new byte[0];
		case 0xE08A: { // ChangeReferenceData(mode, role, old, new, tries)
			int mode = in.get(), id = in.get();
			byte[] old = bytes(in), neu = bytes(in);
			if (mode == 0 && id == 1) {
				verify(roles[1], Arrays.equals(old, roles[1].secret));
				setPin(roles[1], neu);
			} else if (mode == 0 && id == 2) {
				adminResponse(old);
				if (neu == null || neu.length != 24)
					throw new CardError(SYSTEM, "ArgumentException", "the admin key is 24 bytes");
				roles[2].secret = neu;
			} else if (mode == 1 && id == 1) {
				adminResponse(old);
				setPin(roles[1], neu);
				roles[1].tries = roles[1].max;
			} else
				throw notSupported("ChangeReferenceData mode " + mode + " role " + id);
			return new byte[0];
		}
		case 0x506B: { // VerifyPin
			NetCardRole r = pinRole(in.get());
			verify(r, Arrays.equals(bytes(in), r.secret));
			return new byte[0];
		}
		case 0x6D08: // GetTriesRemaining
			return value(role(in.get()).tries);
		case 0x5177: { // AuthenticateEx(mode, role, data): 0 plain, 1 challenge, 2 response
			int mode = in.get();
			NetCardRole r = pinRole(in.get());
			byte[] data = bytes(in);
			if (mode == 0)
				verify(r, Arrays.equals(data, r.secret));
			else if (mode == 1) {
				pinChallenge = randomBytes();
				pinChallengeRole = r.id;
				return value(des(Cipher.ENCRYPT_MODE, pinKey(r), pinChallenge));
			} else if (mode == 2)
				verify(r, pinResponse(r, data));
			else
				throw notSupported("AuthenticateEx mode " + mode);
			return value(new byte[0]);
		}
		case 0x9967: { // ChangeAuthenticatorEx(mode, by role, old, role, new, flags)
			int mode = in.get(), by = in.get();
			byte[] old = bytes(in);
			NetCardRole r = pinRole(in.get());
			byte[] neu = bytes(in);
			if (mode == 2 && by == r.mask()) {
				// old: SHA-1 of challenge and PIN; new: the padded PIN under SHA-1 of the PIN
				verify(r, pinResponse(r, old));
				byte[] pin = des(Cipher.DECRYPT_MODE, pinKey(r), neu);
				int pad = pin[pin.length - 1];
				if (pad > 0 && pad <= 8 && pin.length >= pad)
					pin = Arrays.copyOf(pin, pin.length - pad);
				setPin(r, pin);
			} else if (mode == 1 && by == roles[2].mask()) {
				adminResponse(old);
				setPin(r, neu);
				r.tries = r.max;
			} else
				throw notSupported("ChangeAuthenticatorEx mode " + mode);
			return new byte[0];
		}
		case 0xBD7B: // DeauthenticateEx
			role(in.get()).authenticated = false;
			return new byte[0];
		case 0x8187: { // GetCardProperty(property, role)
			int property = in.get() & 0xff, mask = in.get();
			if (properties.containsKey(property))
				return value(properties.get(property));
			NetCardRole r = pinRole(mask);
			switch (property) {
			case 0x80: // PIN policy
				return value(r.policy);
			case 0x07: // PIN info: type, purpose, unblock (own bit: change) roles, cache policy, info, flags
				return value(new byte[] { 0, (byte) r.purpose, (byte) (r.mask() | roles[2].mask()), 0, 0, 0, 0, 0, 0, 0, 0, 0 });
			case 0x0A: // PIN strength: plain text
				return value(new byte[] { 1 });
			case 0xFA: // initialized
				return value(new byte[] { (byte) (r.secret != null ? 1 : 0) });
			default:
				throw notSupported("card property " + property);
			}
		}
		case 0x279C: { // GetContainerProperty(container, property, flags): 1 = its PIN roles
			int id = in.get(), property = in.get(), pins = 0;
			if (property != 1)
				throw notSupported("container property " + property);
			for (int spec = 1; spec <= 2; spec++)
				if (keys.containsKey(id << 8 | spec))
					pins |= roles[keys.get(id << 8 | spec).role].mask();
			if (pins == 0)
				throw new CardError(SYSTEM, "ArgumentException", "no container " + id);
			return value(new byte[] { (byte) pins });
		}
		case 0x00E5: { // QueryFreeSpace: containers used, containers, bytes free
			int used = 0;
			for (byte[] f : files.values())
				used += f == null ? 0 : f.length;
			return value(new int[] { (int) keys.keySet().stream().map(k -> k >> 8).distinct().count(), MAX_CONTAINERS, CAPACITY - used });
		}
		case 0x744C: { // ReadFile(name, length; 0 = all)
			byte[] f = file(string(in), READ);
			int n = in.getInt();
			return value(n > 0 && n < f.length ? Arrays.copyOf(f, n) : f);
		}
		case 0xF20E: { // WriteFile
			String name = string(in);
			file(name, WRITE);
			files.put(name, bytes(in));
			return new byte[0];
		}
		case 0xBEF1: { // CreateFile(name, access rules, size)
			String name = string(in);
			byte[] acl = bytes(in);
			int size = in.getInt();
			create(name, acl);
			files.put(name, new byte[size]);
			return new byte[0];
		}
		case 0xACE9: { // CreateDirectory(name, access rules)
			String name = string(in);
			create(name, bytes(in));
			files.put(name, null);
			return new byte[0];
		}
		case 0x6E2B: { // DeleteFile
			String name = string(in);
			file(name, WRITE);
			files.remove(name);
			return new byte[0];
		}
		case 0x9135: { // DeleteDirectory
			String name = string(in);
			directory(name, WRITE);
			if (!list(name).isEmpty())
				throw new CardError(IO, "IOException", "directory " + name + " is not empty");
			files.remove(name);
			return new byte[0];
		}
		case 0xE72B: { // GetFiles
			String name = string(in);
			directory(name == null ? "" : name, READ);
			return value(list(name == null ? "" : name).toArray(new String[0]));
		}
		case 0x0234: { // CreateCAPIContainer(id, user, key spec, key size, P Q InverseQ DP DQ D modulus exponent)
			int id = in.get() & 0xff;
			in.get();
			int spec = in.get(), size = in.getInt();
			byte[] blob = bytes(in);
			if (!roles[1].authenticated)
				throw new CardError(SYSTEM, "UnauthorizedAccessException", "the user PIN is not verified");
			if (!keys.containsKey(id << 8 | 1) && !keys.containsKey(id << 8 | 2)
					&& keys.keySet().stream().map(k -> k >> 8).distinct().count() >= MAX_CONTAINERS)
				throw new CardError(IO, "IOException", "no free container");
			BigInteger n = null, d = null;
			if (blob != null) {
				int m = size / 8, p = m / 2;
				if (blob.length != 4 + 2 * m + 5 * p)
					throw new CardError(SYSTEM, "ArgumentException", "key blob does not fit " + size + " bits");
				d = new BigInteger(1, Arrays.copyOfRange(blob, 5 * p, 5 * p + m));
				n = new BigInteger(1, Arrays.copyOfRange(blob, 5 * p + m, 5 * p + 2 * m));
			}
			// a signature key needs the signature PIN, any other the user PIN
			keys.put(id << 8 | spec, new NetCardKey(spec == 2 ? 3 : 1, n, d));
			return new byte[0];
		}
		case 0xF152: { // DeleteCAPIContainer
			int id = in.get() & 0xff;
			if (!roles[1].authenticated)
				throw new CardError(SYSTEM, "UnauthorizedAccessException", "the user PIN is not verified");
			keys.remove(id << 8 | 1);
			keys.remove(id << 8 | 2);
			return new byte[0];
		}
		case 0x6144: { // PrivateKeyDecrypt(container, key spec, data): raw RSA with the private key
			int id = in.get() & 0xff, spec = in.get();
			NetCardKey k = keys.get(id << 8 | spec);
			if (k == null || k.n == null)
				throw new CardError(namespace("System.Security.Cryptography"), "CryptographicException", "no private key " + id + "/" + spec);
			if (!roles[k.role].authenticated)
				throw new CardError(SYSTEM, "UnauthorizedAccessException", "PIN role " + k.role + " is not verified");
			byte[] out = new BigInteger(1, bytes(in)).modPow(k.d, k.n).toByteArray();
			int m = (k.n.bitLength() + 7) / 8;
			byte[] r = new byte[m];
			System.arraycopy(out, Math.max(0, out.length - m), r, Math.max(0, m - out.length), Math.min(m, out.length));
			return value(r);
		}
		default:
			throw notSupported("AccessManager method " + Integer.toHexString(method));
		}
	}

	// ---- roles and secrets

	private NetCardRole role(int mask) {
		int id = Integer.numberOfTrailingZeros(mask & 0xff) + 1;
		if (Integer.bitCount(mask & 0xff) != 1 || id >= roles.length || roles[id] == null)
			throw new CardError(SYSTEM, "ArgumentException", "no role " + mask);
		return roles[id];
	}

	private NetCardRole pinRole(int mask) {
		NetCardRole r = role(mask);
		if (r.policy == null)
			throw new CardError(SYSTEM, "ArgumentException", "role " + r.id + " is not a PIN");
		return r;
	}

	/** A good secret resets the tries and authenticates; a wrong one counts down. */
	private void verify(NetCardRole r, boolean good) {
		if (r.tries == 0)
			throw new CardError(SYSTEM, "UnauthorizedAccessException", "role " + r.id + " is blocked");
		if (!good) {
			r.tries--;
			r.authenticated = false;
			throw new CardError(SYSTEM, "UnauthorizedAccessException", "wrong secret for role " + r.id + ", " + r.tries + " tries left");
		}
		r.tries = r.max;
		r.authenticated = true;
	}

	/** The last card challenge, triple-DES ECB under the admin key; a challenge answers once. */
	private void adminResponse(byte[] response) {
		boolean good = challenge != null && Arrays.equals(response, des(Cipher.ENCRYPT_MODE, roles[2].secret, challenge));
		challenge = null;
		verify(roles[2], good);
	}

	/** SHA-1 of the role's last challenge and its PIN (the first 20 bytes of the answer). */
	private boolean pinResponse(NetCardRole r, byte[] response) {
		byte[] c = pinChallenge;
		pinChallenge = null;
		return c != null && pinChallengeRole == r.id && response != null && response.length >= 20
				&& Arrays.equals(Arrays.copyOf(response, 20), sha1(c, r.secret));
	}

	private void setPin(NetCardRole r, byte[] pin) {
		int min = r.policy[1] & 0xff, max = r.policy[2] & 0xff;
		if (pin == null || pin.length < min || (max != 255 && pin.length > max))
			throw new CardError(SYSTEM, "ArgumentException", "the PIN of role " + r.id + " must have " + min + " to " + max + " characters");
		r.secret = pin;
	}

	/** SHA-1 of the PIN, then four zero bytes: a 24-byte triple-DES key. */
	private static byte[] pinKey(NetCardRole r) {
		return Arrays.copyOf(sha1(r.secret), 24);
	}

	private byte[] randomBytes() {
		byte[] b = new byte[8];
		random.nextBytes(b);
		return b;
	}

	// ---- files

	private byte[] file(String name, int right) {
		if (name == null || !files.containsKey(name) || files.get(name) == null)
			throw new CardError(IO, "FileNotFoundException", "no file " + name);
		access(name, right);
		return files.get(name);
	}

	private void directory(String name, int right) {
		if (name == null || !files.containsKey(name) || files.get(name) != null)
			throw new CardError(IO, "DirectoryNotFoundException", "no directory " + name);
		access(name, right);
	}

	private void access(String name, int right) {
		byte[] acl = acls.get(name);
		if ((acl[2] & right) == 0 && !(roles[1].authenticated && (acl[1] & right) != 0)
				&& !(roles[2].authenticated && (acl[0] & right) != 0))
			throw new CardError(SYSTEM, "UnauthorizedAccessException", "access denied: " + name);
	}

	private void create(String name, byte[] acl) {
		if (name == null || name.isEmpty() || acl == null || acl.length != 3)
			throw new CardError(SYSTEM, "ArgumentException", "bad name or access rules");
		if (files.containsKey(name))
			throw new CardError(IO, "IOException", name + " exists");
		int slash = name.lastIndexOf('\\');
		directory(slash < 0 ? "" : name.substring(0, slash), WRITE);
		acls.put(name, acl);
	}

	private List<String> list(String dir) {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			int slash = f.getKey().lastIndexOf('\\');
			if (f.getValue() != null && (slash < 0 ? "" : f.getKey().substring(0, slash)).equals(dir))
				names.add(f.getKey().substring(slash + 1));
		}
		return names;
	}

	// ---- encoding (Marshaller's): arguments in, 01 and a value out, exceptions as a typed object

	private static String string(ByteBuffer in) {
		int n = in.getShort();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] bytes(ByteBuffer in) {
		int n = in.getInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.get(b);
		return b;
	}

	private static byte[] value(Object v) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.write(1);
			if (v instanceof byte[]) {
				out.writeInt(((byte[]) v).length);
				out.write((byte[]) v);
			} else if (v instanceof Integer)
				out.writeInt((Integer) v);
			else if (v instanceof int[]) {
				out.writeInt(((int[]) v).length);
				for (int i : (int[]) v)
					out.writeInt(i);
			} else if (v instanceof String)
				writeString(out, (String) v);
			else {
				out.writeInt(((String[]) v).length);
				for (String s : (String[]) v)
					writeString(out, s);
			}
			return bo.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(b.length);
		out.write(b);
	}

	private static byte[] encode(int ns, int type, String msg) {
		byte[] m = msg.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + m.length).putInt(ns).putShort((short) type).putShort((short) m.length).put(m).array();
	}

	private static CardError notSupported(String what) {
		return new CardError(SYSTEM, "NotSupportedException", "not supported: " + what);
	}

	// ---- hive codes (as Service computes them) and crypto

	private static int hash(String s) {
		byte[] d = digest("MD5", s.getBytes(StandardCharsets.UTF_8));
		return (d[3] & 0xff) << 24 | (d[2] & 0xff) << 16 | (d[1] & 0xff) << 8 | (d[0] & 0xff);
	}

	private static int namespace(String ns) {
		return hash(TOKEN + "." + ns) & 0xffffff;
	}

	private static int typeCode(String type) {
		return type.endsWith("[]") ? (hash(type.substring(0, type.length() - 2)) + 1) & 0xffff : hash(type) & 0xffff;
	}

	private static byte[] sha1(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.writeBytes(p);
		return digest("SHA-1", b.toByteArray());
	}

	private static byte[] digest(String alg, byte[] data) {
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] des(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "DESede"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CardError(namespace("System.Security.Cryptography"), "CryptographicException", e.toString());
		}
	}
}

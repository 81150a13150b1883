package cardstandin;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Raak (JCOP) card as the RaakCard driver talks to it: the commands RaakCard and
 * the minidriver file model (MDCardKeyContainers) send, answered from the card's own state: a
 * file system of named 8-byte slots ("cardid", "cardcf", "mscp/cmapfile", "mscp/msroots" at
 * start), key containers, the user PIN, the 24-byte triple-DES admin key with challenge-response,
 * and their tries counters. Any other command gets 6D00.
 *
 * Options (starting state): --adminkey 48 hex digits (zeros), --pin 1234, --usertries 3,
 * --admintries 5, --cardid 32 hex digits, --atr hex (a RaakCard ATR).
 */
public class RaakCardSim implements VirtualCard {
	private static final byte[] AID = { (byte) 0xf1, 'N', 'E', 'T', 'I', 'D', 'S', 'Y', 'S', 'C', 'N', 'G', 1 };
	private static final int CAPACITY = 32000, MAX_CONTAINERS = 8, USER = 0, ADMIN = 1;
	private static final HexFormat HEX = HexFormat.of();

	private final byte[] atr;
	private byte[] adminKey;
	private byte[] pin;
	private final int[] max = new int[2];
	private final int[] tries = new int[2];
	/** "name" at the root, "dir/name" below it; a directory maps to null. */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** Key containers by (container id << 8 | key spec), holding the key data loaded into them. */
	private final Map<Integer, ByteArrayOutputStream> containers = new HashMap<Integer, ByteArrayOutputStream>();
	private final SecureRandom random = new SecureRandom();

	// volatile state, dropped on reset
	private String selected;
	private byte[] challenge;
	private boolean admin;
	private ByteArrayOutputStream loading;

	public RaakCardSim(Map<String, String> opts) {
		atr = HEX.parseHex(opts.getOrDefault("atr", "3bfa1800ff8131fe454a434f5032315632333165"));
		adminKey = HEX.parseHex(opts.getOrDefault("adminkey", "00".repeat(24)));
		pin = opts.getOrDefault("pin", "1234").getBytes();
		tries[USER] = max[USER] = Integer.parseInt(opts.getOrDefault("usertries", "3"));
		tries[ADMIN] = max[ADMIN] = Integer.parseInt(opts.getOrDefault("admintries", "5"));
		String cardId = opts.getOrDefault("cardid", "00112233445566778899aabbccddeeff");
		// RaakCard reports the card id as the hex of cardid after its first four bytes
		files.put("cardid", HEX.parseHex("00000000" + cardId));
		files.put("cardcf", new byte[6]);
		files.put("mscp", null);
		files.put("mscp/cmapfile", new byte[0]);
		files.put("mscp/msroots", new byte[0]);
		System.out.println("raak card: ATR " + HEX.formatHex(atr) + ", admin key " + HEX.formatHex(adminKey)
				+ ", user PIN " + new String(pin) + ", user tries " + max[USER] + ", admin tries " + max[ADMIN]
				+ ", card id " + cardId);
		reset();
	}

	public byte[] atr() {
		return atr;
	}

	public void reset() {
		selected = "";
		challenge = null;
		admin = false;
		loading = null;
	}

	public byte[] process(byte[] apdu) {
		int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		// header only, header and Le, or Lc and data with or without Le (T=0 may drop it)
		int le = apdu.length == 5 ? apdu[4] & 0xff : 0;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
		if (cla == 0x00 && ins == 0xa4 && p1 == 0x04)
			return sw(Arrays.equals(data, AID) ? 0x9000 : 0x6A82);
		if (cla != 0xd0)
			return sw(0x6D00);
		int key = p1 << 8 | p2;
		switch (ins) {
		case 0xa4:
			return p1 == 0x08 ? select(data, p2) : sw(0x6D00);
		case 0xb0:
			return read(key, le == 0 ? 256 : le);
		case 0xe0:
			return create(data);
		case 0xe6:
			return p1 == 0x01 && data.length == 2 ? write(-1, data) : sw(0x6D00);
		case 0xd6:
			return write(key, data);
		case 0xe4:
			if (selected.isEmpty() || !files.containsKey(selected))
				return sw(0x6986);
			files.keySet().removeIf(n -> n.equals(selected) || n.startsWith(selected + "/"));
			selected = "";
			return sw(0x9000);
		case 0x56:
			return ok(new byte[] { (byte) 0x80, 2, (byte) (free() >> 8), (byte) free(), (byte) 0x83, 2, 0,
					(byte) (MAX_CONTAINERS - containerIds()), (byte) 0x84, 2, 0, MAX_CONTAINERS });
		case 0x84:
			challenge = new byte[8];
			random.nextBytes(challenge);
			return ok(challenge);
		case 0x82:
			if (challenge == null)
				return sw(0x6985);
			int st = check(ADMIN, adminResponse(data));
			admin = st == 0x9000;
			return sw(st);
		case 0x20:
			return sw(check(USER, Arrays.equals(data, pin)));
		case 0x24:
			return change(key, data);
		case 0x3a:
			if (!hasContainer(p1) && containerIds() >= MAX_CONTAINERS)
				return sw(0x6A84);
			containers.put(key, new ByteArrayOutputStream());
			return sw(0x9000);
		case 0xe8:
		case 0x46:
			// e8 starts loading a key part (private 01, then public 10); 46 sets up a container
			// that gets no key from outside
			if (!containers.containsKey(key))
				return sw(0x6A88);
			loading = ins == 0xe8 ? containers.get(key) : null;
			return sw(0x9000);
		case 0xea:
			if (loading == null)
				return sw(0x6985);
			loading.writeBytes(data);
			return sw(0x9000);
		case 0x3c:
			containers.remove(key);
			return sw(0x9000);
		default:
			return sw(0x6D00);
		}
	}

	/** Selects the root (no data), a directory or file (one 8-byte name slot) or dir/file (two). */
	private byte[] select(byte[] data, int mode) {
		String path = "";
		for (int i = 0; i + 8 <= data.length; i += 8)
			path += (i > 0 ? "/" : "") + new String(data, i, 8).trim();
		if (!path.isEmpty() && !files.containsKey(path))
			return sw(0x6A82);
		selected = path;
		if (mode == 0)
			return sw(0x9000);
		int size = files.get(path) == null ? 0 : files.get(path).length;
		// a file in a directory gives its size in one byte when it fits (RaakCard reads 1- and
		// 2-byte values, but the card id's size as two)
		return ok(path.contains("/") && size < 256 ? new byte[] { (byte) 0x80, 1, (byte) size }
				: new byte[] { (byte) 0x80, 2, (byte) (size >> 8), (byte) size });
	}

	private byte[] read(int offset, int n) {
		byte[] f = files.get(selected);
		if (f == null)
			return sw(0x6986);
		if (offset > f.length)
			return sw(0x6B00);
		return ok(Arrays.copyOfRange(f, offset, Math.min(f.length, offset + n)));
	}

	/** Data: an 8-byte name slot, f1 (file) or f3 (directory), the size, two access bytes. */
	private byte[] create(byte[] d) {
		if (d.length < 11 || files.get(selected) != null)
			return sw(d.length < 11 ? 0x6700 : 0x6986);
		String name = new String(d, 0, 8).trim();
		String path = selected.isEmpty() ? name : selected + "/" + name;
		int size = (d[9] & 0xff) << 8 | d[10] & 0xff;
		if (files.containsKey(path))
			return sw(0x6A80);
		if (size > free())
			return sw(0x6A84);
		files.put(path, d[8] == (byte) 0xf3 ? null : new byte[size]);
		return sw(0x9000);
	}

	/** Offset -1: the data is the file's new length (e6); else writes the data at the offset (d6). */
	private byte[] write(int offset, byte[] data) {
		byte[] f = files.get(selected);
		if (f == null)
			return sw(0x6986);
		if (offset < 0) {
			int size = (data[0] & 0xff) << 8 | data[1] & 0xff;
			if (size - f.length > free())
				return sw(0x6A84);
			files.put(selected, Arrays.copyOf(f, size));
			return sw(0x9000);
		}
		if (offset + data.length > f.length)
			return sw(0x6B00);
		System.arraycopy(data, 0, f, offset, data.length);
		return sw(0x9000);
	}

	/**
	 * 00 00 change user PIN and 10 00 change admin key (data: length, old, length, new; the old
	 * admin key is the response to the last challenge); 00 01 unblock: the new user PIN, after a
	 * good admin authentication.
	 */
	private byte[] change(int key, byte[] d) {
		if (key == 0x0001) {
			if (!admin)
				return sw(0x6982);
			pin = d;
			tries[USER] = max[USER];
			return sw(0x9000);
		}
		if (key != 0x0000 && key != 0x1000)
			return sw(0x6D00);
		byte[] old = Arrays.copyOfRange(d, 1, 1 + d[0]);
		byte[] nu = Arrays.copyOfRange(d, 2 + d[0], 2 + d[0] + d[1 + d[0]]);
		if (key == 0x0000) {
			int st = check(USER, Arrays.equals(old, pin));
			if (st == 0x9000)
				pin = nu;
			return sw(st);
		}
		if (challenge == null || nu.length != 24)
			return sw(challenge == null ? 0x6985 : 0x6A80);
		int st = check(ADMIN, adminResponse(old));
		if (st == 0x9000)
			adminKey = nu;
		return sw(st);
	}

	/** A good secret refills its counter; a wrong one counts down: 63Cx, x tries left; 6983 at zero. */
	private int check(int who, boolean good) {
		if (tries[who] == 0)
			return 0x6983;
		if (good) {
			tries[who] = max[who];
			return 0x9000;
		}
		return 0x63C0 | --tries[who];
	}

	/** The response must be the last challenge encrypted with triple-DES ECB under the admin key. */
	private boolean adminResponse(byte[] response) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(adminKey, "DESede"));
			return MessageDigest.isEqual(c.doFinal(challenge), response);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private int free() {
		int used = 0;
		for (byte[] f : files.values())
			used += f == null ? 0 : f.length;
		for (ByteArrayOutputStream c : containers.values())
			used += c.size();
		return CAPACITY - used;
	}

	private boolean hasContainer(int id) {
		return containers.keySet().stream().anyMatch(k -> k >> 8 == id);
	}

	private int containerIds() {
		return (int) containers.keySet().stream().map(k -> k >> 8).distinct().count();
	}

	private static byte[] ok(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}

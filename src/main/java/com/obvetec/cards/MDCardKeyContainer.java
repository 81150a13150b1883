/*
 * Implements a key container that keeps an ordered list of certificate entries and answers
 * per-key-spec queries by finding the first entry whose key spec matches. Each entry stores its
 * certificate in one array that is either raw or a four-byte header followed by deflate data. The
 * static compress, uncompress and check helpers define that header, and the entry's getters and
 * setters route through them. Entries also build a private key blob from the CRT components of an
 * RSA key, and that blob alone decides whether a private key counts as available.
 */
package com.obvetec.cards;

import com.obvetec.util.Conversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import sun.security.rsa.RSAPrivateCrtKeyImpl;

public class MDCardKeyContainer implements com.obvetec.cards.IMinidriverCardKeyContainer {
	public class Cert implements ICert {
		public boolean isPrivateKeyAvailable() {
			if (Cert.this.privKeyBlob != null && Cert.this.privKeyBlob.length > 0)
				return true;
			return false;
		}

		@Override
		public byte getKeySpec() {
			return this.keySpec;
		}

		@Override
		public void setKeySpec(byte ks) {
			this.keySpec = ks;
		}

		public void setKeySize(long keySize) {
			this.keySize = keySize;
		}

		public long getKeySize() {
			return this.keySize;
		}

		public byte[] getCompressedCertificate() {
			return compressedCert;
		}

		@Override
		public byte[] getUncompressedCertificate() throws Exception {
			byte[] uncomp;
			// If the stored array has the header, bytes 2 and 3 size the output and the deflate
			// data after the header is inflated into it; any other array is returned as stored.
			// Unlike the static uncompressCert, an inflate failure here propagates to the caller.
			if (MDCardKeyContainer.isCompressedCert(compressedCert)) {
				uncomp = new byte[Conversions.makeWord(compressedCert[2], compressedCert[3])];
				byte[] compTmp = new byte[compressedCert.length - 4];
				System.arraycopy(compressedCert, 4, compTmp, 0, compressedCert.length - 4);

				Inflater decompresser = new Inflater();
				decompresser.setInput(compTmp, 0, compressedCert.length - 4);
				decompresser.inflate(uncomp);
				decompresser.end();
				return uncomp;
			}
			return compressedCert;
		}

		public void setCompressedCertificate(byte[] ccert) {
			// A null argument leaves the previous certificate in place; otherwise a copy is kept,
			// so later changes to the caller's array do not reach the entry.
			if (ccert == null) {
				return;
			}
			compressedCert = new byte[ccert.length];
			System.arraycopy(ccert, 0, compressedCert, 0, ccert.length);
		}

		public void setCompressedCertificate(String ccert) {
			setCompressedCertificate(com.obvetec.util.Conversions.hexStringToByteArray(ccert));
		}

		public void setUncompressedCertificate(byte[] cert) {
			if (cert == null) {
				return;
			}
			// Only the compressed form is kept, so getCert and isEqualCert then see the header and
			// deflate bytes rather than this input.
			compressedCert = MDCardKeyContainer.compressCert(cert);
		}

		public void setUncompressedCertificate(String cert) {
			setUncompressedCertificate(com.obvetec.util.Conversions.hexStringToByteArray(cert));
		}

		/**
		 * Copies all of source into into starting at offset and returns source.length, which lets
		 * the caller advance its write position.
		 */
		private int copyInto(byte[] source, byte[] into, int offset) {
			int ret = 0;
			int pos = offset;
			for (int i = 0; i < source.length; i++) {
				into[pos] = source[i];
				pos++;
				ret++;
			}
			return ret;
		}

		/**
		 * Trims or pads a BigInteger byte array to a multiple of four. A length of 4n+1 drops its
		 * leading byte, e.g. the 257-byte toByteArray of a 2048-bit modulus becomes 256 bytes. A
		 * length of 4n+3 gets a zero prepended, e.g. exponent 65537 as 01 00 01 becomes 00 01 00
		 * 01.
		 */
		private byte[] alignComponent(byte[] bia) {
			int pos = 0;
			int destPos = 0;
			int len = bia.length;
			int residue = len % 4;
			if (residue != 0) {
				switch (residue) {
				case 1:
					pos += 1;
					len -= 1;
					break;
				case 3:
					len++;
					destPos += 1;
					break;
				// A length of 4n+2 is only reported, and the array is then copied unchanged.
				default:
					System.out.println("MDCardKeyContainer: cpArray. illegal array len=" + len);
				}
			}
			byte[] ret = new byte[len];
			// In the padded case len exceeds bia.length, so only bia.length bytes are copied,
			// landing after the zero at index 0.
			System.arraycopy(bia, pos, ret, destPos, Math.min(len, bia.length));
			return ret;
		}

		public void setPrivKey(RSAPrivateCrtKeyImpl pk) {
			modulus = alignComponent(pk.getModulus().toByteArray());
			privateExponent = alignComponent(pk.getPrivateExponent().toByteArray());
			primeP = alignComponent(pk.getPrimeP().toByteArray());
			primeQ = alignComponent(pk.getPrimeQ().toByteArray());
			primeExponentP = alignComponent(pk.getPrimeExponentP().toByteArray());
			primeExponentQ = alignComponent(pk.getPrimeExponentQ().toByteArray());
			crtCoefficient = alignComponent(pk.getCrtCoefficient().toByteArray());
			publicExponent = alignComponent(pk.getPublicExponent().toByteArray());
			// Blob layout is a 16-byte header, then the public exponent, modulus, P, Q, both prime
			// exponents, CRT coefficient and private exponent, each in aligned big-endian form.
			// Header bytes 0 to 11 stay zero, and bytes 12 to 15 hold the bit length with the low
			// byte first.
			privKeyBlob = new byte[16 + publicExponent.length + modulus.length + primeP.length + primeQ.length
					+ primeExponentP.length + primeExponentQ.length + crtCoefficient.length + privateExponent.length];
			// Derives the bit length from the modulus byte count, masked to bits 8 to 15: a
			// 256-byte modulus gives 2048 (0x800), stored as 00 08 00 00.
			int len = (modulus.length << 3) & 0x0000ff00;
			privKeyBlob[12] = (byte) (len);
			privKeyBlob[13] = (byte) (len >> 8);
			privKeyBlob[14] = (byte) (len >> 16);
			privKeyBlob[15] = (byte) (len >>> 24);
			int pos = 16;
			pos += copyInto(publicExponent, privKeyBlob, pos);
			pos += copyInto(modulus, privKeyBlob, pos);
			pos += copyInto(primeP, privKeyBlob, pos);
			pos += copyInto(primeQ, privKeyBlob, pos);
			pos += copyInto(primeExponentP, privKeyBlob, pos);
			pos += copyInto(primeExponentQ, privKeyBlob, pos);
			pos += copyInto(crtCoefficient, privKeyBlob, pos);
			copyInto(privateExponent, privKeyBlob, pos);
			// keySize takes the same bit value, so getKeySize reports 2048 for the example above.
			keySize = len;
		}

		/**
		 * Copies each component as given, without alignment, and does not build privKeyBlob, so
		 * isPrivateKeyAvailable is unaffected by this call.
		 */
		public void setPrivKeyComponents(byte[] m, byte[] d, byte[] p, byte[] q, byte[] pe, byte[] qe, byte[] ce,
				byte[] pue) {
			modulus = new byte[m.length];
			System.arraycopy(m, 0, modulus, 0, modulus.length);
			privateExponent = new byte[d.length];
			System.arraycopy(d, 0, privateExponent, 0, privateExponent.length);
			primeP = new byte[p.length];
			System.arraycopy(p, 0, primeP, 0, primeP.length);
			primeQ = new byte[q.length];
			System.arraycopy(q, 0, primeQ, 0, primeQ.length);
			primeExponentP = new byte[pe.length];
			System.arraycopy(pe, 0, primeExponentP, 0, primeExponentP.length);
			primeExponentQ = new byte[qe.length];
			System.arraycopy(qe, 0, primeExponentQ, 0, primeExponentQ.length);
			crtCoefficient = new byte[ce.length];
			System.arraycopy(ce, 0, crtCoefficient, 0, crtCoefficient.length);
			publicExponent = new byte[pue.length];
			System.arraycopy(pue, 0, publicExponent, 0, publicExponent.length);
		}

		public void setPrivKeyComponents(String m, String d, String p, String q, String pe, String qe, String ce,
				String pue) {
			setPrivKeyComponents(com.obvetec.util.Conversions.hexStringToByteArray(m),
					com.obvetec.util.Conversions.hexStringToByteArray(d),
					com.obvetec.util.Conversions.hexStringToByteArray(p),
					com.obvetec.util.Conversions.hexStringToByteArray(q),
					com.obvetec.util.Conversions.hexStringToByteArray(pe),
					com.obvetec.util.Conversions.hexStringToByteArray(qe),
					com.obvetec.util.Conversions.hexStringToByteArray(ce),
					com.obvetec.util.Conversions.hexStringToByteArray(pue));
		}

		public void setPrivKeyBlob(byte[] priv) {
			privKeyBlob = new byte[priv.length];
			System.arraycopy(priv, 0, privKeyBlob, 0, privKeyBlob.length);
		}

		public void setPrivKeyBlob(String priv) {
			setPrivKeyBlob(com.obvetec.util.Conversions.hexStringToByteArray(priv));
		}

		/**
		 * The blob is copied on input, but getPrivKeyBlob and getPrivKey return the field itself
		 * rather than a copy.
		 */
		public byte[] getPrivKeyBlob() {
			return privKeyBlob;
		}

		public byte[] getCert() {
			return compressedCert;
		}

		public byte[] getPrivKey() {
			return privKeyBlob;
		}

		/**
		 * Compares byte by byte against the stored array, so a certificate set through
		 * setUncompressedCertificate only matches its compressed form; null on either side gives
		 * false.
		 */
		public boolean isEqualCert(byte[] cert) {
			if (cert == null)
				return false;
			byte[] stored = getCert();
			if (stored == null)
				return false;
			return Arrays.equals(stored, cert);
		}

		private byte[] compressedCert = null;
		private byte[] privKeyBlob = null;

		private byte[] modulus;
		private byte[] privateExponent;
		private byte[] primeP;
		private byte[] primeQ;
		private byte[] primeExponentP;
		private byte[] primeExponentQ;
		private byte[] crtCoefficient;
		private byte[] publicExponent;
		private byte keySpec = 0x00;
		private long keySize = 0;
	}

	private String name = "";
	/**
	 * The list is public and ordered, and key spec lookups take the first matching entry. A later
	 * entry with the same key spec is reachable only by index through getCert.
	 */
	public List<ICert> m_certs = new ArrayList<ICert>();

	private int keyIdx = 0;
	private PIN_ID pinId;

	private boolean defaultFlag = false;

	public MDCardKeyContainer() {
	}

	public IMinidriverCardKeyContainer CreateInstance() {
		return new MDCardKeyContainer();
	}

	@Override
	public ICert CreateCertInstance() {
		return new Cert();
	}

	/**
	 * Like getKeySize and both certificate getters, this throws the exception from findCertIndex
	 * when no entry has this key spec.
	 */
	public boolean isPrivateKeyAvailable(int keySpec) throws Exception {
		ICert cert = m_certs.get(findCertIndex(keySpec));
		return cert.isPrivateKeyAvailable();
	}

	@Override
	public boolean isDefault() {
		return this.defaultFlag;
	}

	@Override
	public void setDefault(Boolean inDefault) {
		this.defaultFlag = inDefault;
	}

	public long getKeySize(int keySpec) throws Exception {
		ICert cert = m_certs.get(findCertIndex(keySpec));
		return cert.getKeySize();
	}

	public int getKeyIdx() {
		return this.keyIdx;
	}

	public void setKeyIdx(int keyIdx) {
		this.keyIdx = keyIdx;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCertCnt() {
		return this.m_certs.size();
	}

	public ICert getCert(int certIdx) {
		return this.m_certs.get(certIdx);
	}

	@Override
	public void addCert(ICert cert) {
		this.m_certs.add(cert);
	}

	public PIN_ID getPinId() {
		return this.pinId;
	}

	public void setPinId(PIN_ID refToPinId) {
		this.pinId = refToPinId;
	}

	public byte[] getCompressedCertificate(int keySpec) throws Exception {
		ICert res = this.m_certs.get(findCertIndex(keySpec));
		return res.getCompressedCertificate();
	}

	public byte[] getUncompressedCertificate(int keySpec) throws Exception {
		ICert res = this.m_certs.get(findCertIndex(keySpec));
		return res.getUncompressedCertificate();
	}

	public boolean isCertIn(byte[] cert) {
		for (int i = 0; i < getCertCnt(); i++) {
			if (m_certs.get(i).isEqualCert(cert)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans from index 0 and compares the int argument with each entry's byte key spec after sign
	 * extension, so a stored 0x81 matches only -127.
	 */
	private int findCertIndex(int _keySpec) throws Exception {
		int i = 0;
		while (i < getCertCnt()) {
			if (m_certs.get(i).getKeySpec() == _keySpec)
				return i;
			i++;
		}
		throw new Exception("no cert found with KeySpec=" + _keySpec);
	}

	public static byte[] compressCert(byte[] data) {
		if (data == null)
			return null;

		// The output buffer is twice the input length, and the count that deflate returns sizes
		// the result.
		byte[] compResult = new byte[data.length * 2];
		Deflater compresser = new Deflater();
		compresser.setInput(data);
		compresser.finish();
		int compResultLength = compresser.deflate(compResult);
		compresser.end();

		byte[] ret = new byte[compResultLength + 4];
		// The header is 01 00, marking compressed data, followed by Conversions.loByte and hiByte
		// of the input length, which readers recombine with makeWord to size the inflate buffer.
		ret[0] = (byte) (0x01);
		ret[1] = (byte) (0x00);
		ret[2] = Conversions.loByte(data.length);
		ret[3] = Conversions.hiByte(data.length);
		System.arraycopy(compResult, 0, ret, 4, compResultLength);
		return ret;
	}

	public static byte[] uncompressCert(byte[] data) {
		if (data == null)
			return null;

		if (isCompressedCert(data)) {
			byte[] uncomp = new byte[Conversions.makeWord(data[2], data[3])];
			byte[] compTmp = new byte[data.length - 4];
			System.arraycopy(data, 4, compTmp, 0, data.length - 4);

			Inflater decompresser = new Inflater();
			decompresser.setInput(compTmp, 0, data.length - 4);
			// An inflate failure is caught, and the buffer sized from the header is returned
			// either way.
			try {
				decompresser.inflate(uncomp);
				decompresser.end();
			} catch (Exception E) {
			}
			return uncomp;
		}
		return data;
	}

	public static boolean isCompressedCert(byte[] data) {
		if (data == null)
			return false;
		if (data.length < 4)
			return false;
		// Only the 01 00 prefix counts as compressed; arrays shorter than four bytes and any other
		// prefix, such as 30 82, are treated as plain.
		if ((data[0] == (byte) 0x01) && (data[1] == (byte) 0x00))
			return true;
		if ((data[0] == (byte) 0x30) && (data[1] == (byte) 0x82))
			return false;
		return false;
	}
}

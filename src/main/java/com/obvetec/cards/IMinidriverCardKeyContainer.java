/*
 * Declares the contract for a key container that holds a list of certificates. Each certificate
 * has a key spec, a key size, certificate bytes in compressed or plain form and an optional
 * private key. Container-level lookups take a key spec and resolve it to one of the container's
 * certificates, which is why those methods can throw. The container also carries a name, an index,
 * a default flag and a PIN reference.
 */
package com.obvetec.cards;

import sun.security.rsa.RSAPrivateCrtKeyImpl;

public interface IMinidriverCardKeyContainer {
	public interface ICert {
		public void setKeySpec(byte ks);

		public byte getKeySpec();

		public void setKeySize(long keySize);

		public long getKeySize();

		public void setCompressedCertificate(byte[] compressedCert);

		public byte[] getCompressedCertificate();

		public void setUncompressedCertificate(byte[] uncompressedCert);

		public byte[] getUncompressedCertificate() throws Exception;

		public boolean isEqualCert(byte[] cert);

		public void setPrivKey(RSAPrivateCrtKeyImpl privKey);

		public boolean isPrivateKeyAvailable();

		public byte[] getPrivKey();

		public byte[] getCert();
	}

	IMinidriverCardKeyContainer CreateInstance();
	ICert CreateCertInstance();
	boolean isPrivateKeyAvailable(int keySpec) throws Exception;

	boolean isDefault();

	void setDefault(Boolean inDefault);

	long getKeySize(int keySpec) throws Exception;

	String getName();
	void setName(String name);

	int getKeyIdx();

	void setKeyIdx(int keyIdx);

	long getCertCnt();

	ICert getCert(int certIdx);
	void addCert(ICert cert);

	PIN_ID getPinId();

	void setPinId(PIN_ID ref);

	byte[] getCompressedCertificate(int keySpec) throws Exception;

	byte[] getUncompressedCertificate(int keySpec) throws Exception;

	boolean isCertIn(byte[] cert);
	
}

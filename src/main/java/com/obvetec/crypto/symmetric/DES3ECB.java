package com.obvetec.crypto.symmetric;

import javax.crypto.Cipher;

/**
 * Triple-DES in ECB mode without padding: the data must be a multiple of 8 bytes. The provider
 * names the JCE provider to use; null takes the key's, or the default one.
 */
public class DES3ECB {
	private static final String TRANSFORMATION = "DESede/ECB/NoPadding";
	private final String provider;
	private DES3Key key;

	public DES3ECB(String provider) {
		this.provider = provider;
	}

	public void setKey(DES3Key key) {
		this.key = key;
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws Exception {
		String name = provider != null ? provider : key.getProvider();
		Cipher cipher = name == null ? Cipher.getInstance(TRANSFORMATION)
				: Cipher.getInstance(TRANSFORMATION, name);
		cipher.init(mode, key.getKey());
		return cipher.doFinal(data);
	}
}

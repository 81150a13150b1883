package com.obvetec.crypto.symmetric;

import javax.crypto.spec.SecretKeySpec;

/**
 * A 24-byte triple-DES key (three single-DES keys). The provider names the JCE provider to use;
 * null takes the default one.
 */
public class DES3Key {
	private final SecretKeySpec key;
	private final String provider;

	public DES3Key(byte[] key, String provider) {
		this.key = new SecretKeySpec(key, "DESede");
		this.provider = provider;
	}

	SecretKeySpec getKey() {
		return key;
	}

	String getProvider() {
		return provider;
	}
}

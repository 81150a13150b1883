/*
 * Lazily created single settings object, built through the Settings base class with fixed
 * arguments; EVAPI reads the eVerifier URL list from it. main() prints the current configuration
 * and exits with status 0, even after a failure.
 */
package com.obvetec.pki.evapi.xml;

import com.obvetec.util.Settings;

public class EVAPISettings extends Settings {

	private static EVAPISettings instance = null;

	private EVAPISettings(String configDef, String fileName,
			String binPathKeyWhenUsingEVConfig) throws Exception {
		super(configDef, fileName, binPathKeyWhenUsingEVConfig);
	}

	public static EVAPISettings getInstance() throws Exception {
		if (instance == null) {
			instance = new EVAPISettings("FILE", "test.conf",
					"c:\\test.conf");
		}
		return instance;
	}

	public static void main(final String args[]) {
		try {
			System.out.println("TESTING THE EVAPI CLASS!");
			EVAPISettings certVSettings = EVAPISettings.getInstance();
			System.out.println("Current config:\n"
					+ certVSettings.getCurrentConfig());
			System.out.println("DONE!");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(0);
	}

}

/*
 * Holds a single role id as a long and offers static factories that build a one-member PIN_SET
 * from a byte, a long or a PIN_ID.
 */
package com.obvetec.cards;

public class PIN_ID {
	private long value = 0;

	PIN_ID() {
		this.value = 0;
	}

	PIN_ID(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.format("%d", value);
	}

	/**
	 * Each factory starts from an empty set and sets the bit for p, e.g. p of 2 gives 00000004.
	 */
	public static Minidriver_CardMod.PIN_SET get_PIN_SET(byte p) {
		Minidriver_CardMod.PIN_SET pinSet = new Minidriver_CardMod.PIN_SET(0);
		pinSet.add(p);
		return pinSet;
	}

	public static Minidriver_CardMod.PIN_SET get_PIN_SET(long p) {
		Minidriver_CardMod.PIN_SET pinSet = new Minidriver_CardMod.PIN_SET(0);
		pinSet.add(p);
		return pinSet;
	}

	public static Minidriver_CardMod.PIN_SET get_PIN_SET(PIN_ID role) {
		Minidriver_CardMod.PIN_SET p = new Minidriver_CardMod.PIN_SET(0);
		p.add(role);
		return p;
	}
}

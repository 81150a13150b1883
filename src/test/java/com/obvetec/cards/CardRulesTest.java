/*
 * Checks the card rules that need no reader: the DES3ECB response to a challenge, CNetPinPolicy
 * loaded from a binary blob and the entries validatePin reports, and ATR filter matching and
 * removal. The helper ruleFailed finds a rule entry by a fragment of its message and reports
 * whether it failed; it throws when no entry contains the fragment, so a reworded message makes
 * the test fail instead of passing silently.
 */
package com.obvetec.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvetec.cards.IPinPolicy.CValidatePinResult;
import com.obvetec.cards.IPinPolicy.CValidatePinResultEntry;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.pcsc.AtrFilters;
import com.obvetec.util.Conversions;

/**
 * The rules the card jobs rest on without a card: the admin-key response, PIN policies, ATR
 * filters.
 */
public class CardRulesTest {

	/** The admin-key tab's response: the challenge under the 48-hex-digit key, triple-DES ECB. */
	@Test
	public void adminKeyResponseIsTripleDesEcbOfTheChallenge() throws Exception {
		// Three equal single-DES keys make triple-DES equal single DES: the classic DES known answer.
		byte[] key = Conversions.hexStringToByteArray("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF");
		// Both providers are null, so DES3ECB.run falls back from its own provider to the key's
		// and then to the default JCE provider.
		DES3ECB des = new DES3ECB(null);
		des.setKey(new DES3Key(key, null));
		// The challenge is exactly one 8-byte block, as DESede/ECB/NoPadding requires.
		byte[] challenge = Conversions.hexStringToByteArray("4E6F772069732074");
		byte[] response = des.encrypt(challenge);
		assertArrayEquals(Conversions.hexStringToByteArray("3FA40E8A984D4815"), response);
		// Decrypting the response must give the challenge back, which checks the DECRYPT_MODE path
		// as well.
		assertArrayEquals(challenge, des.decrypt(response));
	}

	/**
	 * Each call builds a fresh policy, so no test sees changes made by another.
	 */
	private static CNetPinPolicy policy() {
		// type 0, length 6..8, digits and upper case enforced, no limits on repeats/appearances,
		// adjacent allowed, unblock allowed, enforce classes
		CNetPinPolicy p = new CNetPinPolicy(null);
		p.fromBinary(new byte[] { 0, 6, 8, 0x03, (byte) 0xFF, (byte) 0xFF, 1, 0, 1, 0, 1 });
		return p;
	}

	private static boolean ruleFailed(CValidatePinResult r, String text) {
		// Only the first entry whose message contains the fragment is judged; a failed rule must
		// have both bValid false and the $$$FAILED$$$ prefix.
		for (CValidatePinResultEntry e : r.arResult)
			if (e.szMsg.contains(text))
				return !e.bValid && e.szMsg.startsWith("$$$FAILED$$$");
		throw new AssertionError("no rule " + text);
	}

	@Test
	public void pinPolicyFromBinaryDrivesValidatePin() {
		CNetPinPolicy p = policy();
		// "12AB34" has six characters, contains digits and uppercase, and matches its
		// confirmation, so every entry is expected to pass.
		CValidatePinResult ok = p.validatePin("12AB34", "12AB34");
		assertTrue(ok.m_bResult);
		for (CValidatePinResultEntry e : ok.arResult)
			assertTrue(e.szMsg, e.bValid && e.szMsg.startsWith("$$$OK$$$"));

		// Three characters fall below the minimum of 6.
		CValidatePinResult shortPin = p.validatePin("1A2", "1A2");
		assertFalse(shortPin.m_bResult);
		assertTrue(ruleFailed(shortPin, "at least 6"));
		assertFalse(shortPin.arResult.get(0).bValid); // failed rules come first

		// A null confirmation is passed; the PIN is all digits, so only the uppercase rule is
		// expected to fail.
		CValidatePinResult noUpper = p.validatePin("123456", null);
		assertFalse(noUpper.m_bResult);
		assertTrue(ruleFailed(noUpper, "uppercase"));

		// Lowercase letters are expected to break the valid-characters rule.
		CValidatePinResult badChar = p.validatePin("12ab34", "12ab34");
		assertTrue(ruleFailed(badChar, "Characters must be valid"));

		// Nine characters exceed the maximum of 8.
		CValidatePinResult tooLong = p.validatePin("12AB34567", "12AB34567");
		assertTrue(ruleFailed(tooLong, "exceed 8"));

		// The confirmation differs only in its last digit.
		CValidatePinResult mismatch = p.validatePin("12AB34", "12AB35");
		assertFalse(mismatch.m_bResult);
		assertTrue(ruleFailed(mismatch, "confirmed"));
	}

	@Test
	public void pinPolicyTakesNonAsciiCharacters() {
		// length 4..16, digits and non-ASCII enforced, each byte at most once
		CNetPinPolicy p = new CNetPinPolicy(null);
		p.fromBinary(new byte[] { 0, 4, 16, 0x11, (byte) 0xFF, 1, 1, 0, 1, 0, 1 });
		CValidatePinResult ok = p.validatePin("12\u00e44", null);
		assertFalse(ruleFailed(ok, "none ascii characters"));
		assertFalse(ruleFailed(ok, "Characters must be valid"));
		assertTrue(ok.m_bResult);
		assertTrue(ruleFailed(p.validatePin("1\u00e4\u00e44", null), "appearences"));
	}

	@Test
	public void simplePolicyDiffersFromRuledPolicy() {
		assertFalse(new CSimplePinPolicy(null).isEqual(policy()));
	}

	@Test
	public void cardListFiltersAcceptRaakAndNetAtrsOnly() {
		// CardList builds its include filter from both drivers' lists.
		AtrFilters filters = new AtrFilters();
		// The combined filter accepts an ATR that matches either driver's list, while each list on
		// its own rejects the other driver's ATR.
		filters.Add(RaakCard.getSupportedAtrList());
		filters.Add(NetCard.getSupportedAtrList());
		byte[] raak = Conversions.hexStringToByteArray("3bfa1800ff8131fe454a434f5032315632333165");
		byte[] net = Conversions.hexStringToByteArray("3B1696417374726964");
		byte[] other = Conversions.hexStringToByteArray("3B8F8001804F0CA000000306030001000000006A");
		assertTrue(filters.DoesAnyMatch(raak));
		assertTrue(filters.DoesAnyMatch(net));
		assertFalse(filters.DoesAnyMatch(other));
		assertFalse(NetCard.getSupportedAtrList().DoesAnyMatch(raak));
		assertEquals(false, RaakCard.getSupportedAtrList().DoesAnyMatch(net));
	}

	@Test
	public void atrFiltersRemoveDropsTheEntryAddedWithTheSameAtrAndMask() throws Exception {
		AtrFilters filters = new AtrFilters("3B1696417374726964", "FFFFFFFFFFFFFFFFFF");
		filters.Add(Conversions.hexStringToByteArray("3BFA"), Conversions.hexStringToByteArray("FFFF"), "raak");
		filters.Remove("3B1696417374726964", "FFFFFFFFFFFFFFFFFF");
		filters.Remove(Conversions.hexStringToByteArray("3BFA"), Conversions.hexStringToByteArray("FFFF"));
		// A count of zero shows that each Remove found its entry, both for the hex-string form and
		// for the byte-array form.
		assertEquals(0, filters.getCnt());
	}
}

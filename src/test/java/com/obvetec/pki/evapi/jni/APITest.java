/*
 * Exercises the native signing API returned by APIFactory.getAPI(), whose sign, verify, encrypt,
 * decrypt and verifyCert calls each return a reply string of name=value fields joined by '&'.
 * field() splits such a reply to read a status or data field. signed() and standInCert() chain
 * calls: the certificate used for encryption and certificate checks is read from x509.data after
 * the library verifies its own signature. Each test runs the plain and the XML form (the boolean
 * first argument), and the last test runs APITestThread under TestEngine and checks its counts.
 */
package com.obvetec.pki.evapi.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obvetec.test.TestEngine;
import com.obvetec.test.TestResult;
import com.obvetec.test.TestThread;

import java.util.Base64;

import org.junit.Test;

/**
 * The native signing-server API through APIFactory.getAPI(), with the library stand-in
 * (stubs/native-api, built by its start.sh) on java.library.path.
 */
public class APITest {

	/** One field of a decoded reply such as "pkcs7.status=0&pkcs7.data=...". */
	static String field(String reply, String name) {
		// The first field whose name matches wins, and a value holding '&' would be cut there.
		// Matching on name plus '=' keeps "pkcs7.status" from matching a longer name. For example,
		// "pkcs7.status=0&pkcs7.data=MII" with "pkcs7.data" returns "MII".
		for (String f : reply.split("&")) {
			if (f.startsWith(name + "=")) {
				return f.substring(name.length() + 1);
			}
		}
		throw new AssertionError(name + " missing in " + reply);
	}

	static String signed(boolean xml, String content) throws Exception {
		String reply = APIFactory.getAPI().sign(xml, content);
		// The reply is the assertion message, so a failure prints the whole reply.
		assertEquals(reply, "0", field(reply, "pkcs7.status"));
		return field(reply, "pkcs7.data");
	}

	/** The stand-in's own certificate, as the signer of what it signs. */
	static String standInCert() throws Exception {
		// Two native calls: the library signs "cert", and the verify reply then names the signer
		// certificate.
		return field(APIFactory.getAPI().verify(false, signed(false, "cert")), "x509.data");
	}

	@Test
	public void signThenVerify() throws Exception {
		for (boolean xml : new boolean[] {false, true}) {
			String content = "Signed text " + xml;
			String reply = APIFactory.getAPI().verify(xml, signed(xml, content));
			assertEquals(reply, "0", field(reply, "pkcs7.status"));
			assertEquals(content, field(reply, "data.binary"));
		}
	}

	@Test
	public void encryptToCertThenDecrypt() throws Exception {
		API api = APIFactory.getAPI();
		for (boolean xml : new boolean[] {false, true}) {
			String content = "Secret text " + xml;
			// Encrypting to the certificate the library signs with lets the same library decrypt.
			String reply = api.encrypt(xml, content, standInCert());
			assertEquals(reply, "0", field(reply, "pkcs7.status"));
			reply = api.decrypt(xml, field(reply, "pkcs7.data"));
			assertEquals(reply, "0", field(reply, "pkcs7.status"));
			assertEquals(content, field(reply, "data.binary"));
		}
	}

	@Test
	public void verifyCertPassesServersCertOnly() throws Exception {
		API api = APIFactory.getAPI();
		for (boolean xml : new boolean[] {false, true}) {
			assertEquals("0", field(api.verifyCert(xml, standInCert()), "x509.status"));
		}
		byte[] der = Base64.getDecoder().decode(standInCert());
		// Flipping one bit of the last byte changes the certificate, and the check must then
		// report a non-zero status rather than throw.
		der[der.length - 1] ^= 1;
		assertNotEquals("0", field(api.verifyCert(false, Base64.getEncoder().encodeToString(der)), "x509.status"));
	}

	@Test
	public void xmlRequestsCarryMarkupAsText() throws Exception {
		API api = APIFactory.getAPI();
		// In XML requests the markup must come back as the same text, not as parsed elements.
		String content = "<b>Bold</b> text";
		String reply = api.verify(true, signed(true, content));
		assertEquals(content, field(reply, "data.binary"));
		reply = api.decrypt(true, field(api.encrypt(true, content, standInCert()), "pkcs7.data"));
		assertEquals(content, field(reply, "data.binary"));
	}

	@Test
	public void changedByteFailsVerify() throws Exception {
		byte[] der = Base64.getDecoder().decode(signed(false, "Signed text"));
		der[der.length - 1] ^= 1;
		String reply = APIFactory.getAPI().verify(false, Base64.getEncoder().encodeToString(der));
		assertNotEquals(reply, "0", field(reply, "pkcs7.status"));
	}

	@Test
	public void testEngineCountsOkRounds() throws Exception {
		TestEngine.runTest("com.obvetec.pki.evapi.jni.APITestThread", 2, 3000, TestResult.TEST_TYPE_TIME, false, null);
		TestResult tr = TestThread.getTestResults();
		// The TestResult text is the message, so a failure shows both counts.
		assertTrue(tr.toString(), tr.okTestsPerformed() > 0);
		assertEquals(tr.toString(), 0, tr.badTestsPerformed());
	}
}

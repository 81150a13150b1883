package com.obvetec.pki.evapi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetec.components.ComponentException;
import com.obvetec.pki.cert.Formatter;
import com.obvetec.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * EVAPI against the sign/verify server stand-in (stubs/evapi-server/start.sh, the URL in
 * conf/test.conf).
 */
public class EVAPITest {

	// self-signed: an issuer the server does not know
	private static final String OTHER_ISSUER_CERT = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBhjCCASugAwIBAgIUVenRt2xvnLIjfpxAy2UgWgx8lekwCgYIKoZIzj0EAwIw\n"
			+ "FzEVMBMGA1UEAwwMT3RoZXIgSXNzdWVyMCAXDTI2MTIxNzEyNDQyOVoYDzIxMjYx\n"
			+ "MTIzMTI0NDI5WjAXMRUwEwYDVQQDDAxPdGhlciBJc3N1ZXIwWTATBgcqhkjOPQIB\n"
			+ "BggqhkjOPQMBBwNCAARtX1wmJz65yF8I6Z91VQbBY/o4wtLtDlchO0YIjYSNiioZ\n"
			+ "9j3qNbHuPHYDMjWH3jsOeBcpF+DPshd2feqPQl/Do1MwUTAdBgNVHQ4EFgQUE9yT\n"
			+ "PAqurPYKo0xDbn7QJdm23zQwHwYDVR0jBBgwFoAUE9yTPAqurPYKo0xDbn7QJdm2\n"
			+ "3zQwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAz4/GyZOe/vRr\n"
			+ "ov2PAP4qLg2pjRC3XPW1ih84Xl0JWGcCIQC/QRblG24/+nF+UILDGFzc0lt1ScJk\n"
			+ "YjSaS/EyGgEiow==\n"
			+ "-----END CERTIFICATE-----";

	@Test
	public void signThenVerifyGivesBackTheContent() throws Exception {
		String data = Base64.encode("content to sign");
		Response signed = EVAPI.getInstance().sign(data, 0);
		Response verified = EVAPI.getInstance().verify(signed.getPkcs7Data());
		assertEquals(0, verified.getPkcs7StatusValue());
		assertEquals(data, verified.getPkcs7Content());
		assertTrue(Formatter.isSameCert(signed.getSignerCert().getPemFormat(),
				verified.getSignerCert().getPemFormat()));
	}

	@Test
	public void validateCertKnowsOnlyTheServersIssuer() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		assertEquals(EVAPI.CertStatusValid, evapi.validateCert(evapi.getServerCertFromEverifier()));
		assertNotEquals(EVAPI.CertStatusValid, evapi.validateCert(OTHER_ISSUER_CERT));
	}

	@Test
	public void ga3ClientOKCertTakesOnlyAGoodSignatureOverTheChallenge() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		String challenge = Base64.encode("client challenge 1");
		Response r = evapi.signSmime(challenge, 0);
		assertTrue(Formatter.isSameCert(evapi.getServerCertFromEverifier(),
				evapi.ga3ClientOKCert(challenge, r.getSmimeBlob())));
		refused(() -> evapi.ga3ClientOKCert(Base64.encode("client challenge 2"), r.getSmimeBlob()));
		// a changed byte in the signature: the PKCS#7 status is not 0
		String p7 = r.getPkcs7Data();
		int i = p7.length() - 8;
		String bad = p7.substring(0, i) + (p7.charAt(i) == 'A' ? 'B' : 'A') + p7.substring(i + 1);
		refused(() -> evapi.ga3ClientOKCert(challenge, Base64.encode("MIME-Version: 1.0\n\n" + bad)));
	}

	@Test
	public void ga3ServerOKTakesOnlyTheServersSignatureOverTheChallenge() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		String challenge = Base64.encode("server challenge 1");
		String reply = evapi.signSmime(challenge, 0).getSmimeBlob();
		assertTrue(evapi.ga3ServerOK(challenge, reply));
		refused(() -> evapi.ga3ServerOK(Base64.encode("server challenge 2"), reply));
	}

	@Test
	public void serverDownLeavesItNotOperational() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		EVAPISettings settings = EVAPISettings.getInstance();
		String url = settings.getString(EVAPIConstants.everifier_url);
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		settings.setString(EVAPIConstants.everifier_url, "http://127.0.0.1:" + closedPort);
		try {
			assertFalse(evapi.reload());
			assertFalse(evapi.status().isOperational());
			try {
				evapi.sign(Base64.encode("data"), 0);
				fail("sign worked with the server down");
			} catch (ComponentException expected) {
			}
		} finally {
			settings.setString(EVAPIConstants.everifier_url, url);
			assertTrue(evapi.reload());
		}
	}

	private interface Call {
		void run() throws Exception;
	}

	private static void refused(Call c) throws Exception {
		try {
			c.run();
			fail("accepted");
		} catch (EVAPIException expected) {
		}
	}
}

/*
 * Tests EVAPI against a sign/verify server at the URL held in EVAPISettings. The tests cover sign
 * and verify round trips, certificate validation, the ga3 challenge checks, S/MIME parsing and
 * ConnectionHandler's reading of requests and replies. answeredWith() starts a one-shot local
 * socket server that sends a fixed HTTP reply and points the URL at it before calling
 * ConnectionHandler.initialize(). serverDownLeavesItNotOperational() does the same with a port it
 * has just closed. Both restore the URL in finally blocks, because the EVAPI instance and settings
 * are shared across tests. refused() passes only when the call throws EVAPIException.
 */
package com.obvetec.pki.evapi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetec.components.ComponentException;
import com.obvetec.pki.cert.Formatter;
import com.obvetec.util.Base64;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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
		// The content goes in and comes back base64-encoded, so the verified content is compared
		// with the encoded string.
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
		// The server's own certificate validates; the self-signed one from an unknown issuer must
		// not.
		assertEquals(EVAPI.CertStatusValid, evapi.validateCert(evapi.getServerCertFromEverifier()));
		assertNotEquals(EVAPI.CertStatusValid, evapi.validateCert(OTHER_ISSUER_CERT));
	}

	@Test
	public void ga3ClientOKCertTakesOnlyAGoodSignatureOverTheChallenge() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		String challenge = Base64.encode("client challenge 1");
		Response r = evapi.signSmime(challenge, 0);
		// A good signature over the challenge makes ga3ClientOKCert return the signer's
		// certificate, which here is the server's.
		assertTrue(Formatter.isSameCert(evapi.getServerCertFromEverifier(),
				evapi.ga3ClientOKCert(challenge, r.getSmimeBlob())));
		// the same certificate with other unused bits in its last base64 character
		assertTrue(Formatter.isSameCert(OTHER_ISSUER_CERT, OTHER_ISSUER_CERT.replace("ow==", "ox==")));
		// A valid signature over a different challenge must still be refused.
		refused(() -> evapi.ga3ClientOKCert(Base64.encode("client challenge 2"), r.getSmimeBlob()));
		// a changed byte in the signature: the PKCS#7 status is not 0
		String p7 = r.getPkcs7Data();
		// The character eight places from the end of the base64 PKCS#7 is swapped between 'A' and
		// 'B', so it always differs. The result is rewrapped with a minimal MIME header and blank
		// line.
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
	public void verifySmimeRefusesABlobWithoutHeaders() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		String p7 = evapi.signSmime(Base64.encode("no headers"), 0).getPkcs7Data();
		// The raw PKCS#7, base64-encoded without any MIME header lines, must be refused.
		refused(() -> evapi.verifySmime(Base64.encode(p7)));
	}

	@Test
	public void nonAsciiRequestReachesTheServerWhole() throws Exception {
		EVAPI.getInstance();
		Request r = new Request();
		r.setRequestType("/sign");
		r.setB64DataToSign(Base64.encode("data"));
		// The server echoes the transaction id, so an equal 'ü' afterward shows the non-ASCII text
		// was encoded and decoded consistently both ways.
		r.setTransactionID("Z\u00fcrich");
		Response res = ConnectionHandler.doOperation(r);
		assertEquals(0, res.getTransactionStatusValue());
		assertEquals("Z\u00fcrich", res.getTransactionIDValue());
	}

	@Test
	public void indentedNonAsciiRepliesWithAndWithoutLengthAreRead() throws Exception {
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eVerifier.response version=\"1.4.0\">\n"
				+ "  <Pkcs7>\n    <Pkcs7.data encoding=\"base64\">MIIB</Pkcs7.data>\n    <Status>\n"
				+ "      <Status.value>0</Status.value>\n      <Status.string>Signed</Status.string>\n    </Status>\n"
				+ "  </Pkcs7>\n  <Transaction>\n    <Transaction.id>Z\u00fcrich</Transaction.id>\n  </Transaction>\n"
				+ "</eVerifier.response>").getBytes(StandardCharsets.UTF_8);
		// The first pass sends a Content-Length equal to the UTF-8 byte count, where 'ü' takes two
		// bytes, so it exceeds the character count. The second sends no length, so the body runs
		// until the socket closes.
		for (String length : new String[] {"Content-Length: " + xml.length + "\r\n", ""}) {
			byte[] head = ("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n" + length + "\r\n").getBytes(StandardCharsets.US_ASCII);
			byte[] reply = new byte[head.length + xml.length];
			System.arraycopy(head, 0, reply, 0, head.length);
			System.arraycopy(xml, 0, reply, head.length, xml.length);
			Response r = answeredWith(reply);
			assertEquals("MIIB", r.getPkcs7Data());
			assertEquals(0, r.getPkcs7StatusValue());
			assertEquals("Signed", r.getPkcs7StatusString());
			assertEquals("Z\u00fcrich", r.getTransactionIDValue());
		}
	}

	@Test
	public void poolAveragesItsFirstTenResponseTimes() throws Exception {
		ConnectionPool pool = new ConnectionPool(1, 10, 50, new String[] {"http://127.0.0.1:1"});
		// Ten returns of 100 each must average to exactly 100.
		for (int i = 0; i < 10; i++)
			pool.returnObject(0, null, true, 100);
		// The private average is read by reflection and compared as a boxed Long.
		Field average = ConnectionPool.class.getDeclaredField("responseTime");
		average.setAccessible(true);
		assertEquals(100L, average.get(pool));
	}

	@Test
	public void serverDownLeavesItNotOperational() throws Exception {
		EVAPI evapi = EVAPI.getInstance();
		EVAPISettings settings = EVAPISettings.getInstance();
		String url = settings.getString(EVAPIConstants.everifier_url);
		int closedPort;
		// Binding port 0 picks a free port, and closing the socket leaves that port closed.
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
			// Without restoring and reloading here, later tests would keep using the closed port.
			settings.setString(EVAPIConstants.everifier_url, url);
			assertTrue(evapi.reload());
		}
	}

	/**
	 * Like Runnable, but run() may throw checked exceptions such as EVAPIException.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/** A /sign request to a local server that reads it, answers with reply and closes. */
	private static Response answeredWith(byte[] reply) throws Exception {
		EVAPISettings settings = EVAPISettings.getInstance();
		String url = settings.getString(EVAPIConstants.everifier_url);
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// The request headers are read byte by byte up to the blank line, then the body is
				// consumed before replying. The socket closes when the try block ends, which ends
				// the reply. Any exception is swallowed.
				try (Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					String head = "";
					int c;
					while (!head.endsWith("\r\n\r\n") && (c = in.read()) != -1)
						head += (char) c;
					// If the request has no Content-Length, replaceAll leaves the headers
					// unchanged, parseInt throws, and the socket closes without the reply.
					in.readNBytes(Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")));
					s.getOutputStream().write(reply);
				} catch (Exception e) {
				}
			}).start();
			settings.setString(EVAPIConstants.everifier_url, "http://127.0.0.1:" + ss.getLocalPort());
			// initialize() runs after the URL change so that doOperation goes to the local server.
			ConnectionHandler.initialize();
			Request r = new Request();
			r.setRequestType("/sign");
			return ConnectionHandler.doOperation(r);
		} finally {
			settings.setString(EVAPIConstants.everifier_url, url);
			// Re-initializing with the restored URL points later tests back at the real server.
			ConnectionHandler.initialize();
		}
	}

	/**
	 * A normal return fails the test, and any exception other than EVAPIException propagates.
	 */
	private static void refused(Call c) throws Exception {
		try {
			c.run();
			fail("accepted");
		} catch (EVAPIException expected) {
		}
	}
}

/*
 * Client for a remote eVerifier signing and verification service, kept as one lazily created
 * instance and reloaded through the Reloadable framework. reload() initializes ConnectionHandler
 * and caches the server's signing certificate, which ga3ServerOK later compares signers against,
 * so a successful reload must come first. Each operation builds a Request, sends it through
 * ConnectionHandler.doOperation and reads the Response. The S/MIME variants wrap or unwrap a
 * Base64 MIME envelope around the PKCS#7 data.
 */
package com.obvetec.pki.evapi.xml;

import com.obvetec.components.ComponentException;
import com.obvetec.components.Reloadable;
import com.obvetec.pki.cert.Formatter;
import com.obvetec.util.Base64;

import java.io.PrintWriter;

public class EVAPI extends Reloadable {

	public final static int CertStatusInvalid = 1;
	public final static int CertStatusUnknown = 2;
	public final static int CertStatusValid = 3;

	// Server X.509 certificate in PEM format
	private static String serverCert = null;

	// Singleton
	private static EVAPI instance = null;

	private EVAPI(String reloadTaskName, boolean canBeSuspended,
			boolean mustConfirmSuspend) throws ComponentException {
		super(reloadTaskName, true, true);
	}

	/**
	 * If the Reloadable constructor throws, instance stays null and the next call tries again.
	 */
	public static EVAPI getInstance() throws Exception {
		if (instance == null)
			instance = new EVAPI("EVAPI", true, true);
		return instance;
	}

	/**
	 * The result is what ConnectionHandler.initialize() returned, but only if a server certificate
	 * was then fetched. Any exception, including the missing-certificate one, turns it into false.
	 * status.reloadDone always gets that final value.
	 */
	@Override
	public boolean reload() {

		int retries;
		boolean return_value = false;
		// Reload settings
		try {
			status.reloadStart();
			return_value = ConnectionHandler.initialize();

			serverCert = null;
			// For example, 3 configured URLs give 6 calls to fetchServerCertificate. With no URLs
			// the loop never runs and reload fails.
			retries = 2
					* EVAPISettings.getInstance().getStringArray(
							EVAPIConstants.everifier_url).length;

			// Up to two attempts per configured eVerifier
			while ((serverCert == null) && (retries > 0)) {
				// Each failed attempt is swallowed so the next one can run; the EVAPIException
				// constructor has already logged it.
				try {
					serverCert = fetchServerCertificate();
				} catch (Throwable t) {
				}
				retries--;
			}
			if (serverCert == null)
				throw new Exception(
						"Failed to intialize eVerifer interface. Can not get server certificate.");

			EVAPILog.getInstance().info(
					"Certificate Verifier enabled and initialized OK.");
		} catch (EVAPIException e) {
			// EVAPIException wrote its own message to the log when it was built, so only the
			// result is cleared here.
			return_value = false;
		} catch (Throwable t) {
			return_value = false;
			EVAPILog.getInstance().debug(
					"Verifier issue: " + t.getMessage());
		} finally {
			status.reloadDone(return_value, null, true);
			if (!return_value)
				EVAPILog.getInstance().error(
						"Failed to initialize Certificate Verifier. Check settings. ");
		}
		return return_value;
	}

	// -----------------------------------------------------------------------

	private static Response requestSignature(String plainData)
			throws EVAPIException {
		// Sends plainData, already Base64 encoded, as a /sign request with OCSP off. The PKCS#7
		// data and the signer certificate PEM of the reply both pass through Formatter.strip
		// before return. Any failure, including a missing signer certificate, ends as a new
		// error-level EVAPIException with a fixed message.
		String errorstr = "Failed to sign data. ";
		try {
			// Create eVerifier request
			Request r = new Request();
			r.setB64DataToSign(plainData);
			r.setEnableOCSP(false);
			r.setRequestType("/sign");

			// Do the operation!
			Response res = ConnectionHandler.doOperation(r);

			// Cleanup and return
			res.setPkcs7Data(new String(Formatter.strip(res.getPkcs7Data())));
			X509 xcert = res.getSignerCert();
			xcert.setPemFormat(new String(Formatter.strip(xcert.getPemFormat())));
			res.setSignerCert(xcert);
			return res;
		} catch (EVAPIException e) {
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} catch (Throwable t) {
			EVAPILog.getInstance().debug(
					errorstr + t.getMessage());
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		}
	}

	public Response sign(String plainData, int timeout)
			throws EVAPIException, ComponentException {
		// status.done receives false whenever requestSignature throws, since success is set only
		// after it returns.
		status.use();
		boolean success = false;
		try {
			Response ret = requestSignature(plainData);
			success = true;
			return ret;
		} finally {
			status.done(success);
		}
	}

	public Response signSmime(String plainData, int timeout)
			throws EVAPIException, ComponentException {
		// sign() does the status bookkeeping; this method adds only the S/MIME envelope.
		Response ret = sign(plainData, timeout);
		String errorstr = "Failed to SMIME format signature. ";
		// The headers end in a blank line (\n\n), which verifySmime searches for to find where the
		// PKCS#7 body starts.
		String mimeHeaders = "MIME-Version: 1.0\nContent-Disposition: attachment; "
				+ "filename=\"smime.p7m\"\nContent-Type: application/x-pkcs7-mime; "
				+ "name=\"smime.p7m\"\nContent-Transfer-Encoding: base64\n\n";
		try {
			String mimeText = mimeHeaders + ret.getPkcs7Data();
			// The whole envelope, headers included, is Base64 encoded again, so verifySmime must
			// decode it before splitting.
			ret.setSmimeBlob(Base64.encode(mimeText));
			return ret;
		} catch (EVAPIException e) {
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} catch (Throwable t) {
			EVAPILog.getInstance().debug(
					errorstr + t.getMessage());
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		}
	}

	/**
	 * Sends an already Base64 PKCS#7 signature as /verify with OCSP on and returns the raw
	 * Response. The PKCS#7 status is checked by ga3ClientOKCert and ga3ServerOK, not here.
	 */
	public Response verify(String signedData) throws EVAPIException,
			ComponentException {
		status.use();
		boolean success = false;
		String errorstr = "Failed to verify signature. ";
		try {
			// Create eVerifier request
			Request r = new Request();
			r.setPkcs7signature(signedData);
			r.setEnableOCSP(true);
			r.setRequestType("/verify");

			// Do the operation!
			Response ret = ConnectionHandler.doOperation(r);
			success = true;
			return ret;
		} catch (EVAPIException e) {
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} catch (Throwable t) {
			EVAPILog.getInstance().debug(
					errorstr + t.getMessage());
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} finally {
			status.done(success);
		}
	}

	public Response verifySmime(String signedData) throws EVAPIException,
			ComponentException {
		// This status bracket covers only decoding and splitting. verify() after the finally block
		// runs its own, so a decoding failure and a verification failure are recorded separately.
		status.use();
		boolean success = false;
		String errorstr = "Failed to SMIME decode signature for verification. ";
		String body;
		try {
			String decoded = Base64.decode(signedData);
			// Skip the MIME headers up to the first empty line
			int index = decoded.indexOf("\r\n\r\n");
			// \r\n\r\n is tried first, then \n\n, which is what signSmime produces. A blob with
			// neither is refused.
			int offset = 4;
			if (index == -1) {
				index = decoded.indexOf("\n\n");
				offset = 2;
			}
			if (index == -1)
				throw new Exception("No empty line after the MIME headers.");
			// With the decoded text "H: v\n\nMIIB", indexOf("\n\n") is 4 and offset is 2, so the
			// body starts at index 6.
			body = decoded.substring(index + offset);
			success = true;
		} catch (EVAPIException e) {
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} catch (Throwable t) {
			EVAPILog.getInstance().debug(
					errorstr + t.getMessage());
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} finally {
			status.done(success);
		}
		return verify(body);
	}

	// Internal use
	private static String fetchServerCertificate() throws EVAPIException {
		// Gets the server certificate indirectly: it signs a fixed probe string and returns the
		// signer certificate PEM, which requestSignature has already stripped.
		String errorstr = "Failed to get server certificate from eVerifier. ";
		try {
			// Create eVerifier request
			String dataToSign = Base64.encode("just some data..");
			Response res = requestSignature(dataToSign);
			X509 signerCert = res.getSignerCert();
			return signerCert.getPemFormat();
		} catch (EVAPIException e) {
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} catch (Throwable t) {
			EVAPILog.getInstance().debug(
					errorstr + t.getMessage());
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		}
	}

	// External; fetch server cert from eVerifier
	public String getServerCertFromEverifier() throws EVAPIException,
			ComponentException {
		// Unlike reload(), this does not retry and does not update serverCert. An empty
		// certificate is still returned but counts as a failure.
		status.use();
		boolean success = false;
		String cert = null;
		try {
			cert = fetchServerCertificate(); // Fetch server cert from
			// eVerifier
			success = cert.length() > 0;
			return cert;
		} finally {
			status.done(success);
		}
	}

	public int validateCert(String certX509PEM) throws EVAPIException,
			ComponentException {
		// The verdict is read from the signer certificate of the /verifycert reply and parsed as a
		// decimal integer. A missing or non-numeric value ends as a validation failure.
		status.use();
		boolean success = false;
		String errorstr = "Failed to validate certificate. ";

		try {
			// Create eVerifier request
			Request r = new Request();
			r.setVerifyCertX509PEM(certX509PEM);
			r.setEnableOCSP(true);
			r.setRequestType("/verifycert");

			// Do the operation!
			Response res = ConnectionHandler.doOperation(r);
			X509 xcert = res.getSignerCert();
			String val = xcert.getCertVerifyStatusValue();
			int retVal = Integer.parseInt(val);
			success = true;
			return retVal;
		} catch (EVAPIException e) {
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} catch (Throwable t) {
			EVAPILog.getInstance().debug(
					errorstr + t.getMessage());
			throw new EVAPIException(errorstr, EVAPILog.PRIO_ERROR);
		} finally {
			status.done(success);
		}
	}

	// Check that argument is same cert as server cert
	private boolean isSameAsServerCert(String cert) throws EVAPIException,
			ComponentException {
		// Compares against the certificate cached by the last successful reload(); before one,
		// serverCert is null.
		status.use();
		boolean ret = false;
		try {
			if (Formatter.isSameCert(cert, serverCert))
				ret = true;
			return ret;
		} finally {
			status.done(ret);
		}
	}

	// Client A) verify GA3 challenge reply
	public String ga3ClientOKCert(String challenge, String ga3ClientResponse)
			throws EVAPIException, ComponentException {

		// Verify certificate and get certificate
		status.use();
		// Accepts the reply only if its PKCS#7 status is 0, or 1 with a logged warning, and its
		// content equals the challenge either as is or after Formatter.strip. On success it
		// returns the signer certificate PEM.
		boolean success = false;
		String cert = null;
		try {
			Response result = verifySmime(ga3ClientResponse);
			// Verify PKCS#7 signature status
			switch (result.getPkcs7StatusValue()) {
			case 0:
				break;
			case 1:
				EVAPILog.getInstance().warning(
						"Verification of client signature resulted in Warnings: "
								+ result.getPkcs7StatusString());
				break;
			default:
				throw new EVAPIException(
						"Failed to verify client signature. Status: "
								+ result.getPkcs7StatusValue() + " ("
								+ result.getPkcs7StatusString() + ")",
						EVAPILog.PRIO_WARNING);
			}
			cert = result.getSignerCert().getPemFormat();
			String content = result.getPkcs7Content();
			// Verify content
			if (challenge.equals(content)
					|| challenge.equals(new String(Formatter.strip(content))))

			{
				EVAPILog.getInstance().debug(
						"Verification of client response OK.");
				success = true;
				return cert;
			} else
				throw new EVAPIException(
						"Failed to verify client response. The response signature is not done on the challenge.",
						EVAPILog.PRIO_WARNING);
		} catch (EVAPIException e) {
			// Already logged by its constructor, so it is passed on without wrapping.
			throw e;
		} catch (Throwable t) {
			throw new EVAPIException(
					"Failed to verify client response. " + t.getMessage(),
					EVAPILog.PRIO_WARNING);
		} finally {
			status.done(success);
		}
	}

	// b) verify GA3 server signed challenge
	public boolean ga3ServerOK(String challenge, String ga3ServerResponse)
			throws EVAPIException, ComponentException {
		status.use();
		// Besides the status check shared with ga3ClientOKCert, this requires the signer to be the
		// cached server certificate. It accepts stripped content equal to the challenge either
		// directly or after Base64 decoding.
		boolean success = false;
		try {
			Response result = verifySmime(ga3ServerResponse);
			// Verify PKCS#7 signature status
			switch (result.getPkcs7StatusValue()) {
			case 0:
				break;
			case 1:
				EVAPILog
						.getInstance()
						.warning(
								"Verification of server signed challenge resulted in warnings. ("
										+ result.getPkcs7StatusString() + ")");
				break;
			default:
				throw new EVAPIException(
						"Failed to verify server signature. Status: "
								+ result.getPkcs7StatusValue() + " ("
								+ result.getPkcs7StatusString() + ")",
						EVAPILog.PRIO_WARNING);
			}
			String cert = result.getSignerCert().getPemFormat();
			String content = new String(Formatter.strip(result
					.getPkcs7Content()));
			// Verify certificate
			if (!isSameAsServerCert(cert))
				throw new EVAPIException(
						"Failed to verify server signature. Signing certificate is not "
								+ "the server signing certificate.", EVAPILog.PRIO_WARNING);
			// Verify content
			if (challenge.equals(content)
					|| challenge.equals(Base64.decode(content)))
				EVAPILog.getInstance().debug(
						"Verification of server signed challenge OK.");
			else
				throw new EVAPIException(
						"Failed to verify server signature. Signature is not done on the original challenge.",
						EVAPILog.PRIO_WARNING);
			success = true;
			return true;
		} catch (EVAPIException e) {
			throw e;
		} catch (Throwable t) {
			throw new EVAPIException(
					"Failed to verify server signature. " + t.getMessage(),
					EVAPILog.PRIO_WARNING);
		} finally {
			status.done(success);
		}
	}

	// Test task
	@Override
	public boolean testTask(String[] args) throws Exception {
		// all test should be added to this task
		String TEST_DATA = "ZjE2OTllNWE3YzVmNDZkMmU3YmI0NzhkNGNmODIwOTNkNjBjM2NjNTk0NTM2Yzcy";
		// Round trip: the data is S/MIME signed and then checked by ga3ServerOK, so this also
		// needs serverCert from a prior reload.
		Response resp = signSmime(TEST_DATA, 0);
		return ga3ServerOK(TEST_DATA, resp.getSmimeBlob());
	}

	public static void main(String[] args) {
		EVAPI certver = null;
		int exitStatus = 0;
		try {
			certver = getInstance();
			// If the component is not operational, its status description becomes the exception
			// message and the exit status is 1.
			if (!certver.status().isOperational()) {
				throw new Exception(certver.status().description());
			}
			String testId = "EVAPI TEST";
			String[] runnerInstanceName = null;

			int numIterations = 5;
			long timeBetweenThreadsMs = 2000;
			int timeoutSeconds = 0;
			boolean skipInitialization = false;
			PrintWriter pw = new PrintWriter(System.out);
			// Runs five iterations 2000 ms apart, with timeout 0 and without skipping
			// initialization. pw is flushed before the summary is printed.
			certver.runTest(testId, runnerInstanceName, numIterations,
					timeBetweenThreadsMs, timeoutSeconds, skipInitialization,
					pw);
			pw.flush();

			System.out.println("\n\n-----------------------------");
			System.out.println("Test results");
			System.out.println("-----------------------------");
			System.out.println(certver.testResult());
			System.out.println("-----------------------------\n");
			System.out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			exitStatus = 1;
		} finally {
			// Exits the JVM in every case, with status 1 after a failure.
			System.exit(exitStatus);
		}
	}

}

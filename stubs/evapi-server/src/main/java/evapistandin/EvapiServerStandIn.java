/*
 * Each accepted loopback connection is handled by serve on one of 16 pool threads. serve reads the
 * request head and body, answer picks sign, verify or verifycert from the path and builds the
 * reply XML in one StringBuilder, and serve then writes the reply with a matching Content-Length.
 * The CA and signer material is made once in the constructor, and the workers only read it
 * afterwards. A path other than those three gives 404. Any exception that reaches answer empties
 * the partial XML and reports Transaction status 1 with the exception text.
 */
package evapistandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in for the XML sign/verify server that com.obvetec.pki.evapi.xml.EVAPI talks to (a server
 * that can't be had here). It listens on 127.0.0.1 (port 18443 unless given) and answers one
 * HTTP/1.0 POST per connection with an eVerifier.response XML, as ConnectionHandler.readResponse
 * and parseResponse read it (exact "Content-Length: " header, no whitespace between elements, since
 * the client matches text nodes against the last element seen):
 *
 *  /sign       signs the base64 Pkcs7.content with its own key (CMS SignedData, content included);
 *              returns Pkcs7.data (base64 DER) and the signer certificate (X509.data in PEM).
 *  /verify     verifies the base64 Pkcs7.data: PKCS#7 status 0 when the signature holds, 2 when
 *              not, 3 when it can't be read; returns Pkcs7.content (base64) and the signer cert.
 *  /verifycert checks X509.data against its own issuing CA (signature) and the validity dates;
 *              verify status 3 valid, 1 invalid, 2 issuer unknown (EVAPI.CertStatusValid/
 *              CertStatusInvalid/CertStatusUnknown).
 *
 * The CA and signer keys and certificates are made at start with BouncyCastle.
 * Usage: java -jar evapi-server-stand-in.jar [port]
 */
public class EvapiServerStandIn {
	static final int CERT_INVALID = 1, CERT_UNKNOWN = 2, CERT_VALID = 3;

	private final X509Certificate caCert;
	private final X509Certificate signerCert;
	private final PrivateKey signerKey;

	EvapiServerStandIn() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair();
		KeyPair signer = kpg.generateKeyPair();
		X500Name caName = new X500Name("CN=Key Tool Stand-in Issuing CA");
		caCert = makeCert(caName, ca.getPublic(), caName, ca.getPrivate(), true);
		signerCert = makeCert(new X500Name("CN=Key Tool Stand-in Signer"), signer.getPublic(), caName,
				ca.getPrivate(), false);
		signerKey = signer.getPrivate();
	}

	private static X509Certificate makeCert(X500Name subject, PublicKey key, X500Name issuer,
			PrivateKey issuerKey, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer,
				new BigInteger(63, new SecureRandom()), new Date(now - 86400000L),
				new Date(now + 365L * 86400000L), subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
		EvapiServerStandIn server = new EvapiServerStandIn();
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("evapi server stand-in: listening on 127.0.0.1:" + port);
		ExecutorService workers = Executors.newFixedThreadPool(16);
		while (true) {
			Socket s = ss.accept();
			workers.execute(() -> server.serve(s));
		}
	}

	/** One request: headers up to the blank line, Content-Length bytes of XML; one reply. */
	void serve(Socket s) {
		try (s) {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) != -1)
				head.write(c);
			String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
			String[] first = lines[0].split(" ");
			if (first.length < 3)
				return;
			int length = 0;
			for (String l : lines)
				if (l.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(l.substring(15).trim());
			String xml = answer(first[1], in.readNBytes(length));
			byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(((xml == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
					+ "\r\nContent-Type: text/xml\r\nContent-Length: " + body.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
			// let the client read all before the socket goes
			s.shutdownOutput();
			while (in.read() != -1)
				;
		} catch (Exception e) {
			System.err.println("evapi server stand-in: " + e);
		}
	}

	String answer(String path, byte[] request) {
		String type = path.substring(1).toLowerCase();
		if (!List.of("sign", "verify", "verifycert").contains(type))
			return null;
		StringBuilder x = new StringBuilder();
		String id = "", txValue = "0", txString = "OK";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document req = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			id = text(req, "Transaction.id");
			if (type.equals("sign"))
				sign(text(req, "Pkcs7.content"), x);
			else if (type.equals("verify"))
				verify(text(req, "Pkcs7.data"), x);
			else
				verifyCert(text(req, "X509.data"), x);
		} catch (Exception e) {
			x.setLength(0);
			txValue = "1";
			txString = "Request failed: " + e;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eVerifier.response version=\"1.4.0\">" + x
				+ "<Transaction><Status.value>" + txValue + "</Status.value><Status.string>" + esc(txString)
				+ "</Status.string><Transaction.id>" + esc(id) + "</Transaction.id><Transaction.type>" + type
				+ "</Transaction.type></Transaction></eVerifier.response>";
	}

	private void sign(String b64Content, StringBuilder x) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(
						new JcaContentSignerBuilder("SHA256withRSA").build(signerKey), signerCert));
		g.addCertificates(new JcaCertStore(List.of(signerCert)));
		CMSSignedData sd = g.generate(new CMSProcessableByteArray(Base64.getMimeDecoder().decode(b64Content)), true);
		x.append("<Pkcs7><Pkcs7.data encoding=\"base64\">").append(Base64.getEncoder().encodeToString(sd.getEncoded("DER")))
				.append("</Pkcs7.data>");
		status(x, "Status", 0, "Signed");
		x.append("</Pkcs7>");
		x509(x, signerCert);
		x.append("</X509>");
	}

	private void verify(String b64Pkcs7, StringBuilder x) throws Exception {
		X509Certificate cert;
		byte[] content;
		boolean ok;
		try {
			CMSSignedData sd = new CMSSignedData(Base64.getMimeDecoder().decode(b64Pkcs7));
			SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID())
					.iterator().next();
			cert = new JcaX509CertificateConverter().getCertificate(h);
			content = (byte[]) sd.getSignedContent().getContent();
			try {
				ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
			} catch (Exception e) {
				ok = false;
			}
		} catch (Exception e) {
			x.append("<Pkcs7>");
			status(x, "Status", 3, "PKCS#7 can not be read: " + e);
			x.append("</Pkcs7>");
			return;
		}
		x.append("<Pkcs7><Pkcs7.content encoding=\"base64\">").append(Base64.getEncoder().encodeToString(content))
				.append("</Pkcs7.content>");
		status(x, "Status", ok ? 0 : 2, ok ? "Signature OK" : "Signature does not verify");
		x.append("</Pkcs7>");
		x509(x, cert);
		x.append("</X509>");
	}

	private void verifyCert(String pem, StringBuilder x) throws Exception {
		X509Certificate c;
		try {
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
			c = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			x.append("<X509 type=\"signer\">");
			status(x, "VerifyStatus", CERT_INVALID, "Certificate can not be read");
			x.append("</X509>");
			return;
		}
		int v = CERT_VALID;
		String why = "Certificate valid";
		if (!c.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
			v = CERT_UNKNOWN;
			why = "Issuer unknown";
		} else
			try {
				c.verify(caCert.getPublicKey());
				c.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				v = CERT_INVALID;
				why = "Outside its validity period";
			} catch (GeneralSecurityException e) {
				v = CERT_INVALID;
				why = "Issuer signature does not verify";
			}
		x509(x, c);
		status(x, "VerifyStatus", v, why);
		x.append("</X509>");
	}

	/** Opens an X509 element with the certificate's fields; the caller closes it. */
	private static void x509(StringBuilder x, X509Certificate c) throws Exception {
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())
				+ "\n-----END CERTIFICATE-----";
		x.append("<X509 type=\"signer\"><X509.data encoding=\"base64\">").append(pem)
				.append("</X509.data><X509.subjectName>").append(esc(c.getSubjectX500Principal().getName()))
				.append("</X509.subjectName><X509.issuerName>").append(esc(c.getIssuerX500Principal().getName()))
				.append("</X509.issuerName><X509.serial>").append(c.getSerialNumber().toString(16))
				.append("</X509.serial><X509.validFrom>").append(c.getNotBefore().toInstant())
				.append("</X509.validFrom><X509.validTo>").append(c.getNotAfter().toInstant())
				.append("</X509.validTo><X509.keyType>").append(c.getPublicKey().getAlgorithm())
				.append("</X509.keyType>");
	}

	private static void status(StringBuilder x, String element, int value, String text) {
		x.append('<').append(element).append("><Status.value>").append(value).append("</Status.value><Status.string>")
				.append(esc(text)).append("</Status.string></").append(element).append('>');
	}

	private static String text(Document d, String tag) throws Exception {
		Node n = d.getElementsByTagName(tag).item(0);
		if (n == null)
			throw new Exception("no " + tag + " in the request");
		return n.getTextContent();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

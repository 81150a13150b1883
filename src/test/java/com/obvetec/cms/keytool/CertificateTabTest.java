/*
 * Runs the certificate tab's import and read jobs once per reader named in readers(). makeFiles
 * builds, once for the whole class, a PKCS12 key store and a DER CA certificate with the JDK
 * keytool. open gives each test a tab that opens a new card on each call and answers the PIN
 * prompt from the pin field, so no dialog appears. cleanUp logs in directly, deletes what the
 * certificates match, then confirms through the tab that neither is read back.
 */
package com.obvetec.cms.keytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IMinidriverCardKeyContainer;
import com.obvetec.cards.MDCardKeyContainer;
import com.obvetec.cards.MDCardKeyContainers;
import com.obvetec.cards.MDCardRootSubCerts;
import com.obvetec.pcsc.BasicPCSC;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The certificate tab's jobs through TabPanelCertificates, as the tab calls it, on both stand-in
 * cards (stubs/card/start.sh). A key with its self-signed certificate (key.p12) and a CA
 * certificate without KeyUsage (ca.cer) are made at run time; each test removes what it imported and leaves the
 * user PIN 1234 with its tries full.
 */
@RunWith(Parameterized.class)
public class CertificateTabTest {
	/**
	 * As a ClassRule, the folder exists before makeFiles runs and is deleted only after every test
	 * for both readers, so both runs share the same files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File p12, cer;
	private static X509Certificate keyCert, caCert;

	/**
	 * With two reader names, each test runs twice, and "{0}" labels each run with its reader.
	 */
	@Parameters(name = "{0}")
	public static Object[] readers() {
		return new Object[] { "Virtual PCD 00 00", "Virtual PCD 00 01" };
	}

	@Parameter
	public String reader;
	/**
	 * JUnit makes a new instance per test, so the wrong PIN set in wrongPasswordOrPinIsReported
	 * does not reach other tests.
	 */
	private String pin = "1234";
	private TabPanelCertificates tab;

	/**
	 * Generates an RSA 2048 key pair under alias "k" with store password "secret", adding one -ext
	 * per extra argument. It asserts that keytool exits with 0 before loading the store.
	 */
	private static KeyStore keytool(String name, String dn, String... ext) throws Exception {
		File f = new File(tmp.getRoot(), name);
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", dn));
		for (String e : ext)
			cmd.addAll(List.of("-ext", e));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f)) {
			ks.load(in, "secret".toCharArray());
		}
		return ks;
	}

	@BeforeClass
	public static void makeFiles() throws Exception {
		// The timestamp gives each run's certificates subject names of their own.
		long run = System.currentTimeMillis();
		// The quotes, ampersand and angle brackets in O are what pkcs12GoesIntoAContainerOnce
		// expects to see escaped in the view's HTML.
		keyCert = (X509Certificate) keytool("key.p12", "CN=Key Tool test key " + run + ", O=\"R&D <b>\"", "KeyUsage=digitalSignature,keyEncipherment").getCertificate("k");
		p12 = new File(tmp.getRoot(), "key.p12");
		// Only BasicConstraints is given, so this certificate has no KeyUsage, as
		// derGoesIntoRootCertificatesOnce needs.
		caCert = (X509Certificate) keytool("ca.p12", "CN=Key Tool test CA " + run, "BasicConstraints=ca:true").getCertificate("k");
		cer = tmp.newFile("ca.cer");
		Files.write(cer.toPath(), caCert.getEncoded());
	}

	private IMinidriverCard card() throws Exception {
		return CardFactory.createInstance(new BasicPCSC(reader, null), null, null);
	}

	@Before
	public void open() {
		tab = new TabPanelCertificates(null, null, null) {
			@Override
			protected IMinidriverCard openCard() throws Exception {
				return card();
			}

			@Override
			protected String askUserPin() {
				return pin;
			}
		};
		tab.m_szCurrentReader = reader;
	}

	/** Removes the test certificates from the containers and the root certificates, and resets the PIN tries. */
	@After
	public void cleanUp() throws Exception {
		IMinidriverCard card = card();
		try {
			// This uses the literal PIN rather than the pin field, because a test may have set
			// that field to a wrong value.
			card.LoginUser("1234".getBytes());
			MDCardKeyContainers containers = new MDCardKeyContainers(card, null);
			// Walking from the last index down means a deletion never shifts a container that has
			// not been visited yet.
			for (int i = (int) containers.GetContainerCount() - 1; i >= 0; i--) {
				IMinidriverCardKeyContainer c = containers.GetContainer(i, new MDCardKeyContainer(), MDCardKeyContainers.READ_CONTAINER_CERT);
				// Only the first certificate is compared; the count check skips containers that
				// hold none.
				if (c.getCertCnt() > 0 && Arrays.equals(c.getCert(0).getUncompressedCertificate(), keyCert.getEncoded()))
					containers.DelContainer(i, 0, true);
			}
			MDCardRootSubCerts roots = new MDCardRootSubCerts(card);
			roots.setData(containers.readRootCerts());
			// The same backward walk applies here, matching either test certificate.
			for (int i = roots.getCertCount() - 1; i >= 0; i--)
				if (roots.getCertificate(i).equals(caCert) || roots.getCertificate(i).equals(keyCert))
					roots.removeRootSubCertificate(i);
		} finally {
			card.close(true);
		}
		// This check runs after the card is closed, through the tab, which opens its own card.
		assertFalse(tab.readCertificates().contains(keyCert));
		assertFalse(tab.readCertificates().contains(caCert));
	}

	@Test
	public void pkcs12GoesIntoAContainerOnce() throws Exception {
		// A null result means the import succeeded. The same call repeated later must report
		// CERT_ALREADY_ON_CARD.
		assertNull(tab.importCertificate(p12.getPath(), "secret"));
		List<X509Certificate> onCard = tab.readCertificates();
		assertTrue(onCard.contains(keyCert));
		// View shows this key's subject and issuer name "R&D <b>" as text.
		Method view = ViewCertificateDialog.class.getDeclaredMethod("buildCertificateHtml", X509Certificate.class);
		view.setAccessible(true);
		String html = (String) view.invoke(null, onCard.get(onCard.indexOf(keyCert)));
		// The O value must appear only in escaped form; a raw "<b>" would be markup.
		assertTrue(html.contains("O=&quot;R&amp;D &lt;b&gt;&quot;"));
		assertFalse(html.contains("<b>"));
		assertEquals(MessageDialogs.CERT_ALREADY_ON_CARD, tab.importCertificate(p12.getPath(), "secret"));
	}

	@Test
	public void derGoesIntoRootCertificatesOnce() throws Exception {
		// A DER file takes no password, so an empty string is passed.
		assertNull(tab.importCertificate(cer.getPath(), ""));
		List<X509Certificate> onCard = tab.readCertificates();
		assertTrue(onCard.contains(caCert));
		// View shows the details of this certificate without KeyUsage, the public key cut before its modulus.
		Method view = ViewCertificateDialog.class.getDeclaredMethod("buildCertificateHtml", X509Certificate.class);
		view.setAccessible(true);
		String html = (String) view.invoke(null, onCard.get(onCard.indexOf(caCert)));
		assertTrue(html.contains(caCert.getSubjectDN().toString()));
		assertFalse(html.contains("modulus"));
		assertEquals(MessageDialogs.CERT_ALREADY_ON_CARD, tab.importCertificate(cer.getPath(), ""));
	}

	@Test
	public void twoRootCertificatesInARow() throws Exception {
		// The two certificates are added one after the other through MDCardRootSubCerts, not
		// through the tab, and then read back through the tab.
		IMinidriverCard card = card();
		try {
			card.LoginUser("1234".getBytes());
			MDCardRootSubCerts roots = new MDCardRootSubCerts(card);
			roots.setData(new MDCardKeyContainers(card, null).readRootCerts());
			roots.addRootSubCertificate(caCert);
			roots.addRootSubCertificate(keyCert);
		} finally {
			card.close(true);
		}
		List<X509Certificate> onCard = tab.readCertificates();
		assertTrue(onCard.contains(caCert));
		assertTrue(onCard.contains(keyCert));
	}

	@Test
	public void wrongPasswordOrPinIsReported() throws Exception {
		assertEquals(MessageDialogs.CERT_FILE_PWD_NOT_CORRECT, tab.importCertificate(p12.getPath(), "wrong"));
		// askUserPin now returns a wrong PIN, so the CA import must fail at login and leave the
		// root certificates unchanged.
		pin = "0000";
		assertEquals(MessageDialogs.PIN_IS_NOT_CORRECT, tab.importCertificate(cer.getPath(), ""));
		assertFalse(tab.readCertificates().contains(caCert));
	}
}

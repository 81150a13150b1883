package com.obvetec.cms.keytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * Headless checks of what the key tool's windows rest on: the Bundle and resource maps they read,
 * the hex/length rule of the key fields and the certificate file filter.
 */
public class KeyToolResourcesTest {

	/**
	 * The classes that read the Bundle when they load, and every Bundle key any keytool source
	 * reads in its constructor.
	 */
	@Test
	public void bundleHoldsEveryKeyTheClassesRead() throws Exception {
		for (String c : new String[] { "MessageDialogs", "ViewCertificateDialog", "CertFileFilter" })
			Class.forName("com.obvetec.cms.keytool." + c);
		assertEquals("The PIN was changed.", MessageDialogs.T2_PASSCODE_CHANGED);

		ResourceBundle bundle = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle");
		Pattern read = Pattern.compile("keytool/Bundle\"\\)\\)?\\s*\\.getString\\(\\s*\"([^\"]+)\"");
		int keys = 0;
		try (Stream<Path> files = Files.list(Paths.get("src/main/java/com/obvetec/cms/keytool"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Matcher m = read.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find()) {
					assertTrue(f + " reads " + m.group(1), bundle.containsKey(m.group(1)));
					keys++;
				}
			}
		}
		assertTrue(keys > 70);
	}

	/**
	 * The bsaf resource maps hold every key their classes read (bsaf itself needs a screen, so the
	 * files are read as properties), the images they name exist, and so do the help pages.
	 */
	@Test
	public void resourceMapsHoldTheKeysAndImages() throws Exception {
		Pattern read = Pattern.compile("resourceMap\\w*\\.get\\w+\\(\"([^\"]+)\"\\)|\"(\\w+Label)\"\\s*[,}]");
		for (String name : new String[] { "MessageDialogSuccess", "MessageDialogError", "KeyToolView" }) {
			Properties map = new Properties();
			map.load(getClass().getResourceAsStream("resources/KeyToolApp.properties"));
			map.load(getClass().getResourceAsStream("resources/" + name + ".properties"));
			String src = new String(Files.readAllBytes(Paths.get("src/main/java/com/obvetec/cms/keytool/" + name + ".java")), "UTF-8");
			Matcher m = read.matcher(src);
			while (m.find()) {
				String key = (m.group(1) != null) ? m.group(1) : m.group(2) + ".text";
				assertTrue(name + " reads " + key, map.containsKey(key));
				if (key.endsWith(".icon"))
					assertNotNull(map.getProperty(key), getClass().getResource("resources/" + map.getProperty(key)));
			}
		}
		for (String image : new String[] { "vs.logo.png", "head1.png", "vs.48x48.png", "Ok1Btn_Std.png", "Ok1Btn_Over.png" })
			assertNotNull(image, getClass().getResource("/com/obvetec/cms/keytool/resources/" + image));
		assertNotNull(HtmlHelpBrowser.class.getResource("cms.useries.help.default.html"));
		assertNotNull(HtmlHelpBrowser.class.getResource("cms.useries.help.advanced.html"));
	}

	/**
	 * The key fields drop spaces and cut what passes their length.
	 */
	@Test
	public void keyFieldKeepsHexUpToItsLength() throws Exception {
		FixedSizeDocument doc = new FixedSizeDocument(6, (JFrame) null);
		doc.insertString(0, "01 23", null);
		doc.insertString(4, "AB CD", null);
		assertEquals("0123AB", doc.getText(0, doc.getLength()));
		assertTrue(doc.isHexDigit("aF09"));
		assertFalse(doc.isHexDigit("0G"));
	}

	@Test
	public void certFileFilterGoesByExtension() {
		CertFileFilter filter = new CertFileFilter();
		assertTrue(filter.accept(new File("user.PFX")));
		assertTrue(filter.accept(new File("dir.d/user.cer")));
		assertFalse(filter.accept(new File("user.txt")));
		assertFalse(filter.accept(new File("p12")));
	}
}

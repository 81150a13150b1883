/*
 * Reads and imports certificates on the card in the selected reader. readCertificates opens the
 * card, decodes each key container's certificates and then the root and intermediate ones, and
 * closes the card in a finally block. importCertificate parses a PKCS#12 or DER file, returns
 * early if the certificate is already on the card, asks for the PIN and writes under a card lock
 * after user login. Both need m_szCurrentReader set, and each opens and closes its own card
 * object.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IMinidriverCardKeyContainer;
import com.obvetec.cards.MDCardKeyContainer;
import com.obvetec.cards.MDCardKeyContainers;
import com.obvetec.cards.MDCardRootSubCerts;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.logging.ILogger;
import com.obvetec.util.IStringResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import sun.security.rsa.RSAPrivateCrtKeyImpl;

/**
 * Certificate tab. Lists the certificates of the card in the current reader (each key
 * container's, then the root and intermediate ones in msroots) and imports a certificate file:
 * a .p12/.pfx key and certificate into a new key container, a .cer/.der certificate into the root
 * certificates.
 */
public class TabPanelCertificates extends ITabPanel {
	public TabPanelCertificates(KeyToolView view, IStringResource resource, ILogger logger) {
		super(view, resource, logger);
	}

	/**
	 * The card in the current reader, or null.
	 */
	protected IMinidriverCard openCard() throws Exception {
		// Each call builds a new card object from the reader's PC/SC handle, and the caller must
		// close it.
		return CardFactory.createInstance(m_view.cardManager.getCardList().GetCardPcsc(m_szCurrentReader), m_resource, m_log);
	}

	/**
	 * Asks for the user PIN; null when the user cancels.
	 */
	protected String askUserPin() {
		javax.swing.JPasswordField pinField = new javax.swing.JPasswordField(12);
		int answer = javax.swing.JOptionPane.showConfirmDialog(m_view.getFrame(),
				new Object[] { m_view.getResourceMap().getString("certPinLabel.text"), pinField }, // NOI18N
				m_view.getResourceMap().getString("Application.title"), javax.swing.JOptionPane.OK_CANCEL_OPTION,
				javax.swing.JOptionPane.PLAIN_MESSAGE);
		// Any answer other than OK, including closing the window, gives null.
		return (answer == javax.swing.JOptionPane.OK_OPTION) ? new String(pinField.getPassword()) : null;
	}

	/**
	 * The certificates on the card: each container's, then the root and intermediate ones.
	 */
	public List<X509Certificate> readCertificates() throws Exception {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// With no reader or no card the result is an empty list, not an error.
		if (m_szCurrentReader == null)
			return certs;
		IMinidriverCard card = openCard();
		if (card == null)
			return certs;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			MDCardKeyContainers containers = new MDCardKeyContainers(card, m_log);
			for (int i = 0; i < containers.GetContainerCount(); i++) {
				IMinidriverCardKeyContainer cont = containers.GetContainer(i, new MDCardKeyContainer(), MDCardKeyContainers.READ_CONTAINER_CERT);
				for (int j = 0; j < cont.getCertCnt(); j++) {
					byte[] der = cont.getCert(j).getUncompressedCertificate();
					// Empty certificate slots are skipped, but a malformed one throws and aborts
					// the whole read.
					if (der != null && der.length > 0)
						certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
				}
			}
			MDCardRootSubCerts roots = new MDCardRootSubCerts(card);
			// The root certificates must be loaded into roots before getCertCount has anything to
			// count.
			roots.setData(containers.readRootCerts());
			for (int i = 0; i < roots.getCertCount(); i++)
				certs.add(roots.getCertificate(i));
		} finally {
			// The card closes even when decoding throws.
			card.close(true);
		}
		return certs;
	}

	/**
	 * Imports a certificate file as the Import button does. Returns the MessageDialogs text to
	 * report, or null when it was imported or the user cancelled the PIN.
	 */
	public String importCertificate(String fileName, String password) {
		if (fileName == null || !new File(fileName).isFile())
			return MessageDialogs.CERT_FILE_IS_NOT_PRESENT;
		// getExtension lower-cases, so "ID.PFX" matches "pfx". A name with no extension gives
		// null, no branch runs, cert stays null and the import fails.
		String ext = Utils.getExtension(new File(fileName));
		IMinidriverCard card = null;
		try {
			X509Certificate cert = null;
			IMinidriverCardKeyContainer keyCont = null;
			if ("p12".equals(ext) || "pfx".equals(ext)) {
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				FileInputStream in = new FileInputStream(fileName);
				try {
					// A null password throws here and the outer catch reports it as a failed
					// import.
					p12.load(in, password.toCharArray());
				} catch (IOException e) {
					// A wrong password shows up as an IOException caused by
					// UnrecoverableKeyException. Other I/O errors go to the outer catch.
					if (e.getCause() instanceof UnrecoverableKeyException)
						return MessageDialogs.CERT_FILE_PWD_NOT_CORRECT;
					throw e;
				} finally {
					in.close();
				}
				// Only the first key entry is imported. A file holding only certificates leaves
				// cert null.
				for (Enumeration<String> aliases = p12.aliases(); aliases.hasMoreElements();) {
					String alias = aliases.nextElement();
					if (p12.isKeyEntry(alias)) {
						RSAPrivateCrtKeyImpl key = (RSAPrivateCrtKeyImpl) p12.getKey(alias, password.toCharArray());
						cert = (X509Certificate) p12.getCertificate(alias);
						keyCont = new MDCardKeyContainer().CreateInstance();
						IMinidriverCardKeyContainer.ICert c = keyCont.CreateCertInstance();
						c.setPrivKey(key);
						c.setUncompressedCertificate(cert.getEncoded());
						c.setKeySpec((byte) Minidriver_CardMod.AT_KEYEXCHANGE);
						// For example, a 2048-bit modulus gives a key size of 2048.
						c.setKeySize(key.getModulus().bitLength());
						keyCont.addCert(c);
						break;
					}
				}
			} else if ("cer".equals(ext) || "der".equals(ext)) {
				FileInputStream in = new FileInputStream(fileName);
				try {
					cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				} finally {
					in.close();
				}
			}
			// card is assigned inside the condition so that the outer finally can close it.
			if (cert == null || m_szCurrentReader == null || (card = openCard()) == null)
				return MessageDialogs.IMPORT_CERT_FILE_FAILED;

			MDCardKeyContainers containers = new MDCardKeyContainers(card, m_log);
			MDCardRootSubCerts roots = new MDCardRootSubCerts(card);
			if (keyCont != null) {
				// Every container is checked for the new certificate before the PIN is asked.
				for (int i = 0; i < containers.GetContainerCount(); i++)
					if (containers.GetContainer(i, keyCont, MDCardKeyContainers.READ_CONTAINER_CERT).isCertIn(keyCont.getCert(0).getCert()))
						return MessageDialogs.CERT_ALREADY_ON_CARD;
			} else {
				roots.setData(containers.readRootCerts());
				if (roots.isCertPresentOnCard(cert))
					return MessageDialogs.CERT_ALREADY_ON_CARD;
			}

			// Cancelling returns null, which the caller cannot tell apart from success.
			String pin = askUserPin();
			if (pin == null)
				return null;
			// The lock covers both login and write, and unlockCard runs in finally even on an
			// early return.
			card.lockCard();
			try {
				try {
					card.LoginUser(pin.getBytes());
				} catch (Exception e) {
					try {
						// If the retry count cannot be read, the result falls back to
						// PIN_IS_NOT_CORRECT.
						if (card.getUserTriesLeft() <= 0)
							return MessageDialogs.SC_IS_BLOCKED;
					} catch (Exception ex) {
					}
					return MessageDialogs.PIN_IS_NOT_CORRECT;
				}
				if (keyCont != null)
					containers.AddContainer(keyCont);
				else
					roots.addRootSubCertificate(cert);
			} finally {
				card.unlockCard();
			}
			return null;
		} catch (Exception e) {
			// Any failure, including a bad cast or a card error, is logged and reported as
			// IMPORT_CERT_FILE_FAILED.
			KeyToolApp.WriteDebugLog("Importing " + fileName + " failed: " + e);
			return MessageDialogs.IMPORT_CERT_FILE_FAILED;
		} finally {
			if (card != null)
				card.close(true);
		}
	}
}

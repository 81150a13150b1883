package com.obvetec.cms.keytool;

import java.io.File;

/**
 * 
 * This class is used as a filter for the JfileChooser. This FileFilter accepts
 * directories and files with the following extensions : P12, PFX, CER and DER.
 * The extension is parsed with Utils.getExtension.
 */

public class CertFileFilter extends javax.swing.filechooser.FileFilter {

	private boolean importMode = false;
	private boolean exportMode = false;
	private static final String importMessage = (java.util.ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle"))
			.getString("CertFileFilter.CERT_IMPORT_FILE_TYPE_MESSAGE");
	private static final String exportMessage = (java.util.ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle"))
			.getString("CertFileFilter.CERT_EXPORT_FILE_TYPE_MESSAGE");

	public CertFileFilter() {
	}

	/**
	 * Only these two names set a mode. Any other name, or the no-argument constructor, leaves both
	 * modes off, and getDescription then returns "".
	 */
	public CertFileFilter(String callerClass) {

		if (callerClass == "GetCertificateFromFile.class") {
			importMode = true;
		} else if (callerClass == "ViewCertificateDialog.class") {
			exportMode = true;
		}
	}

	@Override
	public boolean accept(File f) {
		// Directories are always accepted so the chooser can still navigate into folders.
		if (f.isDirectory()) {
			return true;
		}
		// A null extension is rejected. The comparison is exact against lowercase names.
		String extension = Utils.getExtension(f);
		if (extension != null) {
			if (((extension.equals("p12") == true)
					|| (extension.equals("pfx") == true)
					|| (extension.equals("cer") == true) || (extension
						.equals("der") == true))) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public String getDescription() {
		if (importMode) {
			return (importMessage);
		} else if (exportMode == true) {
			return (exportMessage);
		}
		return "";
	}
}

package com.obvetec.cms.keytool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class ViewCertificateDialog extends javax.swing.JDialog {

    @SuppressWarnings("unused")
	private java.security.cert.X509Certificate TheCertificate = null;
    private java.awt.Frame theparent = null;
    /**
     * These are loaded once when the class initialises. A missing key fails class loading rather
     * than a single dialog.
     */
    private static final String fieldHeader = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.HTML_FIELD_NAME");
    private static final String valueHeader = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.HTML_VALUE_NAME");
  
    public ViewCertificateDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public ViewCertificateDialog(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        theparent = parent;
        initComponents();
    }

    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        versatileLogo = new javax.swing.JLabel();
        uSeriesLogo = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        certDetailsPanel = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        certificatePane = new javax.swing.JEditorPane();
        exportButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form");
        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("jPanel1");
        mainPanel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                keyPress(evt);
            }
        });

        versatileLogo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/vs.logo.png"))); // NOI18N
        versatileLogo.setName("versatileLogo");
        versatileLogo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                keyPress(evt);
            }
        });

        uSeriesLogo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/head1.png"))); // NOI18N
        uSeriesLogo.setName("uSeriesLogo");

        closeButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Only the first character of the bundle value is used as the mnemonic.
        closeButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.close.hotkey").charAt(0));
        closeButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.closeButton.text"));
        closeButton.setName("closeButton");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseDialog(evt);
            }
        });
        closeButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                closeButtonKeyPress(evt);
            }
        });

        certDetailsPanel.setBackground(new java.awt.Color(160, 160, 160));
        certDetailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.certDetailsPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(255, 255, 255))); // NOI18N
        certDetailsPanel.setName("certDetailsPanel");
        certDetailsPanel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                keyPress(evt);
            }
        });

        scrollPane.setName("jScrollPane1");
        scrollPane.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                scrollPaneFocusGained(evt);
            }
        });
        scrollPane.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                scrollPaneKeyPress(evt);
            }
        });

        certificatePane.setBorder(null);
        // The bundle value must name an HTML type, or the markup from certificateToHtml is shown
        // as literal text.
        certificatePane.setContentType(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.jEditorPane1.contentType"));
        certificatePane.setEditable(false);
        certificatePane.setName("jEditorPane1");
        certificatePane.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                certificatePaneKeyPress(evt);
            }
        });
        scrollPane.setViewportView(certificatePane);

        GroupLayout certDetailsPanelLayout = new GroupLayout(certDetailsPanel);
        certDetailsPanel.setLayout(certDetailsPanelLayout);
        certDetailsPanelLayout.setHorizontalGroup(
            certDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(certDetailsPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
                    .addContainerGap())
        );
        certDetailsPanelLayout.setVerticalGroup(
            certDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(certDetailsPanelLayout.createSequentialGroup()
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                    .addContainerGap())
        );

        exportButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        exportButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.export.hotkey").charAt(0));
        exportButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.exportButton.text"));
        exportButton.setName("exportButton");
        exportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportButtonActionPerformed(evt);
            }
        });
        exportButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                exportButtonKeyPress(evt);
            }
        });

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup()
                    .addGap(10, 10, 10)
                    .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(certDetailsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                            .addComponent(versatileLogo)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 69, Short.MAX_VALUE)
                            .addComponent(uSeriesLogo)))
                    .addGap(10, 10, 10))
                .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                    .addContainerGap(183, Short.MAX_VALUE)
                    .addComponent(closeButton)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(exportButton)
                    .addGap(154, 154, 154))
        );

        // Linking the sizes keeps Close and Export the same width whatever their localized texts
        // are. Line 184 does the same for height.
        mainPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {closeButton, exportButton});

        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup()
                    .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(versatileLogo)
                        .addComponent(uSeriesLogo))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(certDetailsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(closeButton)
                        .addComponent(exportButton))
                    .addContainerGap(18, Short.MAX_VALUE))
        );

		mainPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {closeButton, exportButton});
		
        // Export is hidden by default, so its action and Esc handlers run only once it is made
        // visible.
        exportButton.setVisible(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The dialog size that displayDialog uses for centring comes from this pack.
        pack();
    }

    public void displayDialog(final JDialog theform, java.security.cert.X509Certificate cert) {
        try {
            // The export handler writes this stored certificate, so it must be set before the form
            // is shown.
            TheCertificate = cert;
            certificatePane.setText(certificateToHtml(cert));
            // After setText the caret sits at the end. Moving it to 0 scrolls the view back to the
            // top of the table.
            certificatePane.setCaretPosition(0);

            Container c = this.getParent();
            // Manual placement against the parent happens only when not running as an applet.
            if (!USeriesApplet.isApplet) {
                // getLocationOnScreen throws if the parent is not showing. The catch below then
                // ends the call and the form is not shown.
                Point p1 = c.getLocationOnScreen();
                Dimension dim1 = c.getSize();
                Dimension dim2 = this.getSize();
                // The form is centred on the parent only along an axis where the parent is larger.
                // For example, a parent of 800x600 at (100,50) and a dialog of 400x300 give
                // (300,200).
                int new1 = p1.x;
                if (dim1.width > dim2.width) {
                    new1 += ((dim1.width - dim2.width) / 2);
                }
                int new2 = p1.y;
                if (dim1.height > dim2.height) {
                    new2 += ((dim1.height - dim2.height) / 2);
                }
                theform.setLocation(new1, new2);
            }
            theform.setAlwaysOnTop(true);
            // This runs after the manual placement, so the final position is computed relative to
            // this dialog.
            theform.setLocationRelativeTo(this);
            theform.setResizable(false);
            theform.setVisible(true);
        } catch (Exception ex) {
        }
    }

    private void onCloseDialog(java.awt.event.ActionEvent evt) {
        dispose();
    }


    private void scrollPaneFocusGained(java.awt.event.FocusEvent evt) {
    }

    private void certificatePaneKeyPress(java.awt.event.KeyEvent evt) {
        int j = evt.getKeyCode();
        // Key code 27 is VK_ESCAPE. Esc closes the dialog only when the pane or one of the two
        // buttons has focus, since the other key handlers are empty.
        if (j == 27) { //Esc
            dispose();
        }
    }

    private void scrollPaneKeyPress(java.awt.event.KeyEvent evt) {
    }

    private void closeButtonKeyPress(java.awt.event.KeyEvent evt) {
        int j = evt.getKeyCode();
        if (j == 27) { //Esc
            dispose();
        }
    }

    private void exportButtonKeyPress(java.awt.event.KeyEvent evt) {
        int j = evt.getKeyCode();
        if (j == 27) { //Esc
            dispose();
        }
    }

    private void keyPress(java.awt.event.KeyEvent evt) {
    }

    private void exportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser fc = new JFileChooser();
        CertFileFilter filter = new CertFileFilter("ViewCertificateDialog.class");
        fc.addChoosableFileFilter(filter);
        fc.setAcceptAllFileFilterUsed(false);
        fc.showSaveDialog(ViewCertificateDialog.this);
        java.io.File destinationFile = fc.getSelectedFile();

        try {
            String newFileName = destinationFile.toString();
            String extension = null;
            // lastIndexOf searches the whole path. For "/my.dir/cert" the extension becomes
            // "dir/cert", which is neither cer nor der, so ".cer" is still appended.
            int i = newFileName.lastIndexOf(".");
            if (i == -1) {
                // Names with no extension, or with one other than cer or der, get ".cer" appended.
                // For example, "a.txt" becomes "a.txt.cer" and "x.DER" is kept.
                newFileName += ".cer";
            } else {
                extension = newFileName.substring(i + 1, newFileName.length());
                if ((extension.equalsIgnoreCase("cer")) || (extension.equalsIgnoreCase("der"))) {
                } else {
                    newFileName += ".cer";
                }
            }
            FileOutputStream fos = new FileOutputStream(newFileName);
            // getEncoded gives the binary DER form, so the file holds DER bytes whatever extension
            // it ends with.
            fos.write(TheCertificate.getEncoded());
            fos.close();
            // theparent is set only by the three-argument constructor. With the two-argument one,
            // the success dialog gets a null owner.
            MessageDialogSuccess msg = new MessageDialogSuccess(theparent, "Success", true);
            msg.displaySuccessDialog(msg, "<html><b>" + MessageDialogs.COPIED_CERT_TO_FILE + " " + newFileName);
        } catch (Exception ex) {
            // Any failure, including writing the file, is only logged, and the user sees no
            // message.
            KeyToolApp.WriteDebugLog("Error in exportButtonActionPerformed:: " + ex.getMessage());
        }

        return;
    }
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel certDetailsPanel;
    private javax.swing.JEditorPane certificatePane;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JLabel uSeriesLogo;
    private javax.swing.JLabel versatileLogo;
    private javax.swing.JButton exportButton;

    /**
     * Builds a two-column HTML table of subject, issuer, validity, serial, version, public key and
     * type. Any exception returns an empty string, which leaves the pane blank.
     */
    private static String certificateToHtml(java.security.cert.X509Certificate cert) {
        try {
        	
            String htmlstring = "<html><body bgcolor=\"#CBCBC0\">" +
                    "<font size=\"1\" face=\"Tahoma\"><table border=\"0\" width=\"400\">" +
                    "<tr><th align=\"left\"><font size=\"3\" face=\"Tahoma\">" + fieldHeader + "</font>" +
                    "</th><th align=\"left\"><font size=\"3\" face=\"Tahoma\">" + valueHeader + "</font></th></tr>";
            String htmlstring1 = "</table></font></body></html>";


            String tablerow1 = "";
            String tablerow2 = "";
            String tablerow3 = "";
            String tablerow4 = "";
            String tablerow5 = "";
            String tablerow6 = "";
            String tablerow7 = "";
            String tablerow12 = "";
        	
            cert.getBasicConstraints();

            //Extracting the KeyUsage's
            boolean kyUsageExt[] = cert.getKeyUsage();

            String strkeyUsage = "";
            // certificates without a key usage extension have no flags to list
            if (kyUsageExt != null) {
            // Indexes 0..8 follow the X.509 KeyUsage bit order, digitalSignature through
            // decipherOnly. Any exception here reaches the outer catch and the whole view becomes
            // an empty string.
            strkeyUsage = "<font size=\"3\" face=\"Tahoma\">Digital Signature: " + kyUsageExt[0] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Non Repudiation: " + kyUsageExt[1] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Key Encipherment: " + kyUsageExt[2] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Data Encipherment: " + kyUsageExt[3] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Key Agreement: " + kyUsageExt[4] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Key CertSign: " + kyUsageExt[5] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">CRL Sign: " + kyUsageExt[6] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Encipher Only: " + kyUsageExt[7] + "</font><br>";
            strkeyUsage += "<font size=\"3\" face=\"Tahoma\">Decipher Only: " + kyUsageExt[8] + "</font>";
            }
            String pkey = "";
			try {
				// keep only the key description before the modulus
				pkey = cert.getPublicKey().toString();
	            // Keys whose text has no "modulus:" make indexOf return -1, so substring throws;
	            // the catch then leaves pkey as the full toString text.
	            if (pkey != null)
	                pkey = pkey.substring(0, pkey.indexOf("modulus:"));
			}
			catch (Exception ex) {
				
			}
				
            tablerow1 = tablerow1 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Issued to:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getSubjectDN().toString() + "</font></td></tr>";
            tablerow2 = tablerow2 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Issued by:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getIssuerDN().toString() + "</font></td></tr>";
            tablerow3 = tablerow3 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Valid From:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getNotBefore().toString() + "</font></td></tr>";
            tablerow4 = tablerow4 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Valid To:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getNotAfter().toString() + "</font></td></tr>";
            // The serial number prints in decimal, as BigInteger.toString does, not as hex.
            tablerow5 = tablerow5 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Serial number:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getSerialNumber() + "</font></td></tr>";
            // getVersion is one-based, so a v3 certificate shows 3.
            tablerow6 = tablerow6 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Version:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getVersion() + "</font></td></tr>";
            tablerow7 = tablerow7 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Public Key:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + pkey + "</font></td></tr>";
            tablerow12 = tablerow12 + "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Certificate Type:</font></td>" +
                    "<td><font size=\"3\" face=\"Tahoma\">" + cert.getType() + "</font></td></tr>";

//        	'2.5.29.14' 	Subject Key Identifier
            if (cert.getExtensionValue("2.5.29.14") != null)
            {
                byte[] ext = cert.getExtensionValue("2.5.29.14");
                // getExtensionValue returns the DER OCTET STRING wrapper, so the bytes start with
                // the 0x04 tag and the BigInteger is positive.
                BigInteger bigInt = new BigInteger(ext);
                // toString(16) drops leading zero nibbles. For example, bytes 0x0A 0xBC give
                // "abc", which the padding below turns back into "0abc".
                String KeyId = bigInt.toString(16);
                //Modulo 2 of length must be zero so must prepend 0 to make it so
                if ((KeyId.length() % 2) != 0) {
                	KeyId = "0" + KeyId;
                }
            }
            
//	        '2.5.29.35' 	Authority Key Identifier
            if (cert.getExtensionValue("2.5.29.35") != null)
            {
                byte[] ext = cert.getExtensionValue("2.5.29.35");
                BigInteger bigInt = new BigInteger(ext);
                String KeyId = bigInt.toString(16);
                //Modulo 2 of length must be zero so must prepend 0 to make it so
                if ((KeyId.length() % 2) != 0) {
                	KeyId = "0" + KeyId;
                }
            }

//            '2.5.29.31' 	CRL Distribution Points List
            if (cert.getExtensionValue("2.5.29.31") != null)
            {
                byte[] ext = cert.getExtensionValue("2.5.29.31");
                char ch;
                String invalidSubString = null;
                String hex = null;
                String str = "";
                for (int i = 0; i < ext.length; i++) {
                    // ([value]&0xFF)+256
                    hex = Integer.toString((ext[i] & 0xFF) + 256, 16).substring(1);
                	// fill out to full byte
                    int x = Integer.parseInt(hex, 16);
                    // The round trip through hex maps each byte to a char in 0..255, so bytes
                    // above 0x7F become non-ASCII chars.
                    ch = (char) x;
                    str = str + ch;
                }
                //REGEX expression matching all non-ASCII chars
                invalidSubString = "[^\\p{ASCII}]"; // note: must be Java regex syntax
                str.replaceAll(invalidSubString, "");
            }
            // Rows are concatenated in this fixed order, and htmlstring1 closes the tags opened in
            // htmlstring.
            htmlstring += tablerow1 + tablerow2 + tablerow3 + tablerow4 + tablerow5 +
                    tablerow6 + tablerow7 + tablerow12 + htmlstring1;
            			
            return htmlstring;
        } catch (Exception ex) {
            // The message names parseCertificate, so log searches must use that text rather than
            // this method's name.
            KeyToolApp.WriteDebugLog("Error in parseCertificate method: " + ex.getMessage());
            return "";
        }
    }
}

/*
 * Shows one X.509 certificate as an HTML table inside a dialog and lets the user save the
 * certificate's DER encoding to a file. A caller builds the dialog and then calls displayDialog.
 * That method stores the certificate, fills the read-only pane from buildCertificateHtml, and then
 * positions and shows the dialog it was given as caller. The stored certificate is the only state
 * the export handler reads, so an export writes bytes only after displayDialog has run. The Close
 * button, Escape released on either button or on the pane, and the window's close control each
 * dispose the dialog.
 */
package com.obvetec.cms.keytool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.LayoutStyle;

/*
 * embedded dialog to view the 
 * certificate details
 */
public class ViewCertificateDialog extends JDialog {
    
    /**
     * Set by displayDialog and read by the export handler; while it is still null, export fails
     * inside its try block and only a debug log entry results.
     */
    private X509Certificate certificate = null;
    /**
     * Only the three-argument constructor assigns this, so with the two-argument constructor the
     * export success dialog receives a null owner.
     */
    private Frame owner = null;
    /**
     * Both column headings are read from the bundle once, when the class is initialised, so a
     * missing key fails class loading rather than a later call.
     */
    private static final String htmlFieldName = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.HTML_FIELD_NAME");
    private static final String htmlValueName = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.HTML_VALUE_NAME");
    
    /** Creates new form ViewCertificateDialog */
    public ViewCertificateDialog(java.awt.Frame parent, boolean modal) {
        // Leaves owner null; export still works but its success dialog has no owner frame.
        super(parent, modal);
        initComponents();
    }
    
    public ViewCertificateDialog(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        this.owner = parent;
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        versatileLogo = new javax.swing.JLabel();
        uSeriesLogo = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        certDetailsPanel = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        detailsPane = new javax.swing.JEditorPane();
        exportButton = new javax.swing.JButton();
        // Closing the window disposes the dialog, the same way the Close button and Escape do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form");
        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("jPanel1");
        mainPanel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
            }
        });
        versatileLogo.setIcon(new ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/vs.logo.png")));
        versatileLogo.setName("versatileLogo");
        versatileLogo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
            }
        });
        uSeriesLogo.setIcon(new ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/head1.png")));
        uSeriesLogo.setName("uSeriesLogo");
        closeButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Uses the first character of the bundle value as the Alt shortcut, so an empty value
        // would throw while the form is being built.
        closeButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.close.hotkey").charAt(0));
        closeButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.closeButton.text"));
        closeButton.setName("closeButton");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        closeButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                closeButtonKeyReleased(evt);
            }
        });
        certDetailsPanel.setBackground(new java.awt.Color(160, 160, 160));
        certDetailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.certDetailsPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(255, 255, 255)));
        certDetailsPanel.setName("certDetailsPanel");
        certDetailsPanel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
            }
        });
        scrollPane.setName("jScrollPane1");
        scrollPane.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
            }
        });
        scrollPane.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
            }
        });
        detailsPane.setBorder(null);
        // The pane renders the output of buildCertificateHtml as markup only if this bundle value
        // names an HTML content type.
        detailsPane.setContentType(ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.jEditorPane1.contentType"));
        // Read-only, so the pane only shows text and takes key events; Escape released here closes
        // the dialog.
        detailsPane.setEditable(false);
        detailsPane.setName("jEditorPane1");
        detailsPane.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                detailsPaneKeyReleased(evt);
            }
        });

        // Putting the pane into the scroll pane's viewport lets a long table scroll while the
        // panel keeps its layout size.
        scrollPane.setViewportView(detailsPane);

        GroupLayout certDetailsPanelLayout = new GroupLayout(certDetailsPanel);
        certDetailsPanel.setLayout(certDetailsPanelLayout);
        // The scroll pane asks for at least 421 by 215 pixels, and Short.MAX_VALUE lets it grow
        // with the panel in both directions.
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
                exportButtonKeyReleased(evt);
            }
        });
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The details panel and the logo row share the width between fixed 10-pixel margins, and
        // the two buttons sit right-aligned with a fixed 154-pixel trailing gap.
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
        // Axis 0 is horizontal, so both buttons get the width of the wider one; the matching call
        // with axis 1 further down equalises their heights.
        mainPanelLayout.linkSize(0, new Component[] {closeButton, exportButton});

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
        mainPanelLayout.linkSize(1, new Component[] {closeButton, exportButton});

        // The black main panel fills the whole content pane on both axes, so resizing the dialog
        // resizes only that panel.
        GroupLayout mainLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(mainLayout);
        mainLayout.setHorizontalGroup(
            mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        mainLayout.setVerticalGroup(
            mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Sizes the dialog to its preferred layout; displayDialog later reads this size when it
        // centres the window, so pack must run before that method.
        pack();
    }//GEN-END:initComponents

    private void closeButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_closeButtonKeyReleased
        int keyCode;
        keyCode = evt.getKeyCode();
        // Only Escape closes; any other released key is ignored. The same check is repeated for
        // the export button and the details pane, so Escape works wherever focus is.
        if (keyCode == KeyEvent.VK_ESCAPE) {
            this.dispose();
        }
    }//GEN-LAST:event_closeButtonKeyReleased

    private void exportButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_exportButtonKeyReleased
        int keyCode;
        keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ESCAPE) {
            this.dispose();
        }
    }//GEN-LAST:event_exportButtonKeyReleased

    private void detailsPaneKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_detailsPaneKeyReleased
        int keyCode;
        keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ESCAPE) {
            this.dispose();
        }
    }//GEN-LAST:event_detailsPaneKeyReleased

    private void exportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportButtonActionPerformed
        JFileChooser fc;
        String path;
        String extension;
        //create a file chooser
        fc = new JFileChooser();

        CertFileFilter filter = new CertFileFilter("ViewCertificateDialog.class");
        fc.addChoosableFileFilter(filter);
        // With the catch-all filter turned off, the chooser lists only files that CertFileFilter
        // accepts.
        fc.setAcceptAllFileFilterUsed(false);
        // The return value is ignored. On this freshly made chooser, cancelling leaves no selected
        // file, so selectedFile is null, the next toString throws, and the catch only logs it.
        fc.showSaveDialog(this);
        File selectedFile = fc.getSelectedFile(); // always overwrite without check

        try {
            path = selectedFile.toString();
            int extPosition;
            // The last dot in the whole path decides the extension. For example, "cert.pem" gives
            // "pem" and becomes "cert.pem.cer", "a.DER" is kept as it is, and "/x.d/file" gives
            // "d/file" and becomes "/x.d/file.cer".
            extPosition = path.lastIndexOf(".");
            if (extPosition == -1) //No extension found .. so append .cer as default
            {
                path = path + ".cer";
            } else //check if this extension is neither .cer nor .der
            {
                extension = path.substring(extPosition + 1, path.length());
                if ((!extension.equalsIgnoreCase("cer")) && (!extension.equalsIgnoreCase("der"))) {
                    //Invalid extension in export file .. append .cer as default
                    path = path + ".cer";
                }
            }

            // A FileOutputStream replaces any existing file at this path.
            FileOutputStream outstr = new java.io.FileOutputStream(path);
            // getEncoded returns the DER form of the certificate, so the file holds binary DER
            // whether its name ends in .cer or .der.
            outstr.write(certificate.getEncoded());
            outstr.close();

            //display success message to the user
            MessageDialogSuccess messageDialog = new MessageDialogSuccess(owner, "Success", true);
            // The success message shows the final path, including any .cer that was appended, so
            // the user sees the name actually written.
            messageDialog.displaySuccessDialog(messageDialog, "<html><b>" + MessageDialogs.COPIED_CERT_TO_FILE + " " + path);
        } catch (Exception exp) {
            // Any failure is reported only to the debug log, whether it is a cancelled chooser, a
            // missing certificate or an I/O error; the user gets no dialog.
            KeyToolApp.WriteDebugLog("Error in exportButtonActionPerformed:: " + exp.getMessage());
            return;
        }
    }//GEN-LAST:event_exportButtonActionPerformed

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        this.dispose();
    }//GEN-LAST:event_closeButtonActionPerformed

    //  Method to fill in the certificate details and show the
    //  given dialog centered over the application
    public void displayDialog(JDialog caller, X509Certificate certificate) {
        try {
            // Must be stored before anything else, because export reads this field and has no
            // other source for the certificate.
            this.certificate = certificate;

            //populate the form with the certificate details
            detailsPane.setText(buildCertificateHtml(certificate));
            // Moves the caret back to the start so the scroll pane shows the top of the table
            // instead of the end of the inserted text.
            detailsPane.setCaretPosition(0);

            // getParent returns the frame passed to the constructor; getLocationOnScreen below
            // needs it to be showing, which the next condition checks.
            Container parent = getParent();

            // move the window to position it over the application
            // The parent must be showing on screen for getLocationOnScreen.
            if (!KeyToolApplet.isApplet && parent.isShowing()) {
                // Centres using this dialog's packed size but moves the caller dialog. If the
                // parent is not showing, or the KeyToolApplet.isApplet flag is set, the caller is
                // placed relative to this dialog instead.
                Point parentLocation = parent.getLocationOnScreen();
                Dimension parentSize = parent.getSize();
                Dimension dialogSize = getSize();
                int x, y;

                if (parentSize.width > dialogSize.width) {
                    // Each axis is centred only when the parent is larger on it. For example, a
                    // parent 800 wide at x 100 with a dialog 450 wide gives (800 - 450) / 2 + 100
                    // = 275. A dialog at least as wide as the parent is aligned to the parent's
                    // left edge.
                    x = ((parentSize.width - dialogSize.width) / 2) + parentLocation.x;
                } else {
                    x = parentLocation.x;
                }

                if (parentSize.height > dialogSize.height) {
                    y = ((parentSize.height - dialogSize.height) / 2) + parentLocation.y;
                } else {
                    y = parentLocation.y;
                }

                caller.setLocation(x, y);
            } else {
                caller.setLocationRelativeTo(this);
            }

            // The caller stays above other windows and cannot be resized; setVisible blocks here
            // until it closes when the caller is modal.
            caller.setAlwaysOnTop(true);

            caller.setResizable(false);
            // Exceptions from positioning or showing are swallowed by the empty catch below, so a
            // failure here leaves the caller hidden with nothing logged.
            caller.setVisible(true);
        } catch (Exception exp) {
        }
    }

    /**
     * Builds a one-table HTML document of certificate fields for the editor pane. It returns an
     * empty string on any exception, so callers never receive a partial table.
     */
    private static String buildCertificateHtml(X509Certificate cert) {
        String result;
        String bodyStart;
        String bodyEnd;

        String subjectDN, issuerDN, serialNumber, signatureAlgorithm,
                algorithm, version, validTo, validFrom, keyUsage,
                subjectKeyId, authorityKeyId;
        bodyStart = "";
        result = "";
        bodyEnd = "";

        try {
            // The header row takes its two column titles from the static bundle strings; every
            // data row that follows repeats the same font markup.
            bodyStart = "<html><body bgcolor=\"#A0A0A0\"><font size=\"1\" face=\"Tahoma\">" +
                    "<table border=\"1\">" +
                    "<tr><th align=\"left\"><font size=\"3\" face=\"Tahoma\">" + htmlFieldName + "</font></th>" +
                    "<th align=\"left\"><font size=\"3\" face=\"Tahoma\">" + htmlValueName + "</font></th></tr>";
            bodyEnd = "</table></font></body></html>";

            cert.getBasicConstraints();

            boolean[] keyUsages;
            // Returns null when the certificate has no key usage extension; otherwise the array
            // holds at least nine flags, in the order of the standard KeyUsage bit list.
            keyUsages = cert.getKeyUsage();

            keyUsage = "";
            // certificates without a key usage extension have no flags to list
            if (keyUsages != null) {
            // Indices 0 to 8 map to the nine standard usages in order, from digital signature
            // through decipher only, and each flag is printed as true or false. When the extension
            // is absent this cell stays empty.
            keyUsage = "<font size=\"3\" face=\"Tahoma\">Digital Signature: " + keyUsages[0] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Non Repudiation: " + keyUsages[1] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Key Encipherment: " + keyUsages[2] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Data Encipherment: " + keyUsages[3] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Key Agreement: " + keyUsages[4] + "</font><br>";

            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Key CertSign: " + keyUsages[5] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">CRL Sign: " + keyUsages[6] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Encipher Only: " + keyUsages[7] + "</font><br>";
            keyUsage = keyUsage + "<font size=\"3\" face=\"Tahoma\">Decipher Only: " + keyUsages[8] + "</font>";
            }

            String publicKey = "";
            try {
                // keep only the key description before the modulus
                publicKey = cert.getPublicKey().toString();
                // Keys whose text has no "modulus:" make indexOf return -1, so substring throws;
                // the catch then leaves publicKey as the full toString text.
                if (publicKey != null)
                    publicKey = publicKey.substring(0, publicKey.indexOf("modulus:"));
            } catch (Exception ex) {
            }

            // Each variable holds every row built so far plus one more row. The table order is
            // Subject, Issuer, Valid To, Valid From, Serial, Key Usage, Signature Algorithm,
            // Version, Public Key, Type, then the optional key identifiers.
            // The names are HTML-escaped, as a certificate may put markup in them.
            subjectDN = "<tr><td><font size=\"3\" face=\"Tahoma\">Subject DN</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    Utils.escapeHtml(cert.getSubjectDN().toString()) + "</font></td></tr>";

            issuerDN = subjectDN + "<tr><td><font size=\"3\" face=\"Tahoma\">Issuer DN</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    Utils.escapeHtml(cert.getIssuerDN().toString()) + "</font></td></tr>";

            validTo = issuerDN + "<tr><td><font size=\"3\" face=\"Tahoma\">Valid To</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    cert.getNotAfter().toString() + "</font></td></tr>";
            validFrom = validTo + "<tr><td><font size=\"3\" face=\"Tahoma\">Valid From</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    cert.getNotBefore().toString() + "</font></td></tr>";

            serialNumber = validFrom + "<tr><td><font size=\"3\" face=\"Tahoma\">Certificate Serial number</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    cert.getSerialNumber() + "</font></td></tr>";

            // Reuses keyUsage, replacing the list of flags with all the rows built so far plus the
            // Key Usage row that wraps that list.
            keyUsage = serialNumber + "<tr><td><font size=\"3\" face=\"Tahoma\">Key Usage</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    keyUsage + "</font></td></tr>";

            signatureAlgorithm = keyUsage + "<tr><td><font size=\"3\" face=\"Tahoma\">Signature Algorithm</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    cert.getSigAlgName() + "</font></td></tr>";
            version = signatureAlgorithm + "<tr><td><font size=\"3\" face=\"Tahoma\">Version</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    cert.getVersion() + "</font></td></tr>";

            algorithm = version + "<tr><td><font size=\"3\" face=\"Tahoma\">Public Key</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    publicKey + "</font></td></tr>";
            // Certificate Type is the last fixed row; only the optional key identifier rows can
            // follow it.
            algorithm = algorithm + "<tr><td><font size=\"3\" face=\"Tahoma\">Certificate Type</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                    cert.getType() + "</font></td></tr>";

            // Subject Key Identifier extension
            if (cert.getExtensionValue("2.5.29.14") != null) {
                subjectKeyId = "";
                byte[] subjectStr = cert.getExtensionValue("2.5.29.14");

                BigInteger bInt = null;
                // BigInteger reads the bytes as a big-endian two's-complement number. Leading zero
                // bytes vanish from the hex, and a first byte of 0x80 or more would produce a
                // negative value with a minus sign.
                bInt = new BigInteger(subjectStr);
                int len = 0;
                String hexStr = "";
                hexStr = bInt.toString(16);
                len = hexStr.length();
                // Pads to an even number of hex digits so the text reads as whole bytes. For
                // example, the bytes 04 02 0A BC give "4020abc", which has 7 digits and becomes
                // "04020abc".
                if ((len % 2) != 0) {
                    hexStr = "0" + hexStr;
                }
                subjectKeyId = hexStr;
                algorithm = algorithm + "<tr><td><font size=\"3\" face=\"Tahoma\">Subject Key Identifier</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                        subjectKeyId + "</font></td></tr>";
            }

            // Authority Key Identifier extension
            if (cert.getExtensionValue("2.5.29.35") != null) {
                authorityKeyId = "";
                byte authorityStr[] = cert.getExtensionValue("2.5.29.35");
                BigInteger bInt = null;
                bInt = new BigInteger(authorityStr);
                int len = 0;
                String hexStr = "";
                hexStr = bInt.toString(16);
                len = hexStr.length();
                if ((len % 2) != 0) {
                    hexStr = "0" + hexStr;
                }
                authorityKeyId = hexStr;
                algorithm = algorithm + "<tr><td><font size=\"3\" face=\"Tahoma\">Authhority Key Identifier</font></td><td><font size=\"3\" face=\"Tahoma\">" +
                        authorityKeyId + "</font></td></tr>";
            }

            // CRL Distribution Points extension
            if (cert.getExtensionValue("2.5.29.31") != null) {
                byte[] crlData = cert.getExtensionValue("2.5.29.31");

                String crlStr = "";
                for (int i = 0; i < crlData.length; i++) {
                    char c = (char) Integer.parseInt(Integer.toString((crlData[i] & 0xff) + 256, 16).substring(1), 16);
                    crlStr = crlStr + c;
                }

                crlStr.replaceAll("[^\\p{ASCII}]", "");
            }

            // Wraps the chain of rows, which ends in algorithm, with the opening and closing
            // markup. bodyStart and bodyEnd are set first in the try block, so they are ready
            // here.
            result = bodyStart + algorithm + bodyEnd;
        } catch (Exception exp) {
            // Any exception in any row discards the whole table, so the pane shows nothing at all
            // rather than a partial table. The message names parseCertificate, so log searches
            // must use that text rather than this method's name.
            KeyToolApp.WriteDebugLog("Error in parseCertificate method: " + exp.getMessage());
            result = "";
        }

        // Returns the empty string when any certificate accessor throws, so displayDialog then
        // shows a blank pane.
        return result;
    }
    
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel versatileLogo;
    private javax.swing.JLabel uSeriesLogo;
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel certDetailsPanel;
    private javax.swing.JScrollPane scrollPane;
    /**
     * The only component whose content changes after construction; displayDialog replaces its text
     * each time it is called.
     */
    private javax.swing.JEditorPane detailsPane;
    private javax.swing.JButton exportButton;
    
}

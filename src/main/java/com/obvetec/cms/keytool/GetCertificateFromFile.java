package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * This class is responsible for displaying the GetCertificateFromFile dialog. This dailog
 * lets the user specify fully qualified path, file name and if relevant Pin/Password
 * used to protect the certificate.
 */
public class GetCertificateFromFile extends javax.swing.JDialog {

    // variables to indicate which button was clicked
    public boolean CANCEL_BUTTON_CLICKED = false;
    /**
     * The caller reads these public fields after the dialog closes. IMPORT_BUTTON_CLICKED is set
     * only by the import paths, and CANCEL_BUTTON_CLICKED only by the Cancel action. Closing with
     * Escape or with the window's close control disposes the dialog with both still false, so both
     * false means no import was requested.
     */
    public boolean IMPORT_BUTTON_CLICKED = false;
    // certificate file to import
    public String CERT_FILE_TO_IMPORT = null;
    // certificate password
    public String CERT_PASSWORD = null;

    /**
     * Set true by the .p12/.pfx branch and false by the unrecognised-name branch. The .der/.cer
     * branch leaves it as it was. While true, a non-empty password enables Import.
     */
    private boolean passwordRequired = false;

    /**
     * These two fields are never placed in the layout. They only carry the chooser's file name and
     * directory into fileTextField.
     */
    private JTextField fileNameField = new JTextField();
    private JTextField directoryField = new JTextField();

    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel certToImportPanel;
    private javax.swing.JLabel fileLabel;
    private javax.swing.JTextField fileTextField;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton importButton;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;

    /**
     * Creates new form GetCertificateFromFile
     * @param parent A Frame within which the dialog will be created
     * @param modal whether the dialog is modal
     */
    public GetCertificateFromFile(java.awt.Frame parent, boolean modal) {
        // super must come first. initComponents then builds and packs the form, so getSize() holds
        // the preferred size before displayDialog centres it.
        super(parent, modal);
        
        // initialize the components 
        initComponents();
    }
    
    /**
     * Creates new form GetCertificateFromFile
     * @param parent A Frame within which the dialog will be created
     * @param title dialog box title
     * @param modal whether the dialog is modal
     */
    public GetCertificateFromFile(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);

        // initialize the components 
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds every child, wires its listeners and ends with pack(). The dialog has its
        // preferred size only after this returns.
        mainPanel = new javax.swing.JPanel();
        certToImportPanel = new javax.swing.JPanel();
        fileLabel = new javax.swing.JLabel();
        passwordLabel = new javax.swing.JLabel();
        fileTextField = new javax.swing.JTextField();
        passwordField = new javax.swing.JPasswordField();
        browseButton = new javax.swing.JButton();
        importButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Closing the window disposes it without touching either result flag.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new java.awt.Color(0, 0, 0));
        setName("Form"); // NOI18N
        // A key listener on the dialog only sees events while the dialog itself has focus. That is
        // why each field and button repeats the Escape check in its own handler.
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                formKeyReleased(evt);
            }
        });

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("getCertMainPanel"); // NOI18N

        certToImportPanel.setBackground(new java.awt.Color(160, 160, 160));
        // getBundle throws MissingResourceException if the bundle or a key is absent, and that
        // happens during construction.
        certToImportPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.certToImportPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(255, 255, 255))); // NOI18N
        certToImportPanel.setName("certToImportPanel"); // NOI18N

        fileLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.fileLabel.text")); // NOI18N
        fileLabel.setName("fileLabel"); // NOI18N

        passwordLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.passwordLabel.text")); // NOI18N
        passwordLabel.setName("passwordLabel"); // NOI18N

        fileTextField.setFont(new java.awt.Font("Tahoma", 0, 10));
        fileTextField.setName("fileTextField"); // NOI18N
        fileTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fileTextFieldKeyReleased(evt);
            }
        });

        passwordField.setName("passwordField"); // NOI18N
        passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                passwordFieldKeyReleased(evt);
            }
        });

        browseButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Only the first character of each hotkey entry is used, so an empty entry throws
        // StringIndexOutOfBoundsException while the dialog is built. Hotkey keys use the
        // GetCertificateFromFileDialog prefix and texts use GetCertificateFromFile, so the bundle
        // needs both.
        browseButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFileDialog.browse.hotkey").charAt(0));
        browseButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.browseButton.text")); // NOI18N
        browseButton.setName("browseButton"); // NOI18N
        // browseButtonTaken does nothing. The chooser opens from the action listener below, which
        // mouse clicks and keyboard activation both reach.
        browseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                browseButtonTaken(evt);
            }
        });
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        browseButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                browseButtonKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                browseButtonKeyReleased(evt);
            }
        });

        importButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        importButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFileDialog.import.hotkey").charAt(0));
        importButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.importButton.text")); // NOI18N
        // Import starts disabled. Only a .der/.cer name, or a non-empty password for a .p12/.pfx
        // name, enables it.
        importButton.setEnabled(false);
        importButton.setName("importButton"); // NOI18N
        importButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });
        importButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                importButtonKeyReleased(evt);
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        cancelButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFileDialog.cancel.hotkey").charAt(0));
        cancelButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        // A mouse click reaches both cancelButtonTaken and cancelButtonActionPerformed, but only
        // the action handler records CANCEL_BUTTON_CLICKED. Keyboard activation reaches only the
        // action handler.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                cancelButtonTaken(evt);
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        cancelButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                cancelButtonKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout certToImportPanelLayout = new javax.swing.GroupLayout(certToImportPanel);
        certToImportPanel.setLayout(certToImportPanelLayout);
        // fileTextField prefers 212 pixels and browseButton 67, and both grow with the dialog.
        // passwordField stays fixed at 103.
        certToImportPanelLayout.setHorizontalGroup(
            certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(certToImportPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(passwordLabel)
                    .addComponent(fileLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(certToImportPanelLayout.createSequentialGroup()
                        .addComponent(importButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)
                        .addContainerGap())
                    .addGroup(certToImportPanelLayout.createSequentialGroup()
                        .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, 103, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(certToImportPanelLayout.createSequentialGroup()
                                .addComponent(fileTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)))
                        .addGap(23, 23, 23))))
        );
        // Import and Cancel keep the same width here, and the same height below, whatever the
        // length of their translated texts.
        certToImportPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, importButton});

        certToImportPanelLayout.setVerticalGroup(
            certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(certToImportPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(certToImportPanelLayout.createSequentialGroup()
                        .addGap(4, 4, 4)
                        .addComponent(fileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(fileLabel)
                        .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(certToImportPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(importButton)
                    .addComponent(cancelButton)))
        );
        certToImportPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {cancelButton, importButton});

        fileLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.filelabel.hotkey").charAt(0));
        // With the label bound to the field, the label's mnemonic moves focus to the field.
        fileLabel.setLabelFor(fileTextField);
        passwordLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.passwordlabel.hotkey").charAt(0));
        passwordLabel.setLabelFor(passwordField);
        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(certToImportPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(certToImportPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // pack() sizes the dialog to the preferred sizes above. displayDialog centres with this
        // size, so this must run first.
        pack();
    }//GEN-END:initComponents

  /**
     * Handles the key events generated when the user releases a key whilst the dialog has
     * the focus.
     * The method checks to see if the key pressed was the Escape key and if so hides the diaolg.
     *
     * @param evt the event passed.
     */
  private void formKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyReleased
      int key = evt.getKeyCode();
      if (key == KeyEvent.VK_ESCAPE)
      {
          dispose();
      }
  }//GEN-LAST:event_formKeyReleased

  /**
     * Handles the events generated when the user clicks the Import Button.
     * The method reads the value of the Import Button and sets two variables,
     * CERT_FILE_TO_IMPORT and CERT_PASSWORD, giving them values from the Encryption
     * Certificate File and Encryption Certificate Password text fields respectively.
     * It then hides the dialog.
     *
     * @param evt the event passed.
     */
  private void importButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importButtonActionPerformed
        // Both results are stored before dispose(), so a modal caller resuming from setVisible
        // already sees them.
        try {
            // import button was clicked
            IMPORT_BUTTON_CLICKED = true;
            // certificate full path and filename
            CERT_FILE_TO_IMPORT = fileTextField.getText();
            // certififate password - in lay man terms 'Pin' required to get
            // to the certififate in the Pf file.
            char [] password = passwordField.getPassword();
            // An empty password field yields an empty string, not null. For .der/.cer names the
            // hidden field is read as it stands.
            CERT_PASSWORD = new String(password);
            // dispose of the dialog
            dispose();
        } catch (Exception e) {
        }
    }//GEN-LAST:event_importButtonActionPerformed

  /**
     * Handles the events generated when the user clicks the Cancel Button.
     * The method reads the value of the Cancel Button
     * It then hides the dialog.
     *
     * @param evt the event passed.
     */
  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        try {
            // cancel button was clicked
            CANCEL_BUTTON_CLICKED = true;
            dispose();
        } catch (Exception e) {
        }
    }//GEN-LAST:event_cancelButtonActionPerformed

  private void cancelButtonTaken(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_cancelButtonTaken
      dispose();
    }//GEN-LAST:event_cancelButtonTaken

  private void cancelButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_cancelButtonKeyReleased
      int key = evt.getKeyCode();
      if (key == KeyEvent.VK_ESCAPE)
      {
          dispose();
      }
  }//GEN-LAST:event_cancelButtonKeyReleased

  /**
     * Handles the events generated when the user clicks the Browse Button.
     * The method reads the value of the Browse Button and opens a Java JFileChooser
     * so that the user may select the certificate file they wish to import.
     *
     * @param evt the event passed.
     */
  private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
        // Create a file chooser
    JFileChooser fc = new JFileChooser();
    // set file types to search for
    CertFileFilter filter= new CertFileFilter("GetCertificateFromFile.class");
    // add file type to file chooser
    fc.addChoosableFileFilter(filter);

    // With the All Files filter removed, the certificate filter is the only choice offered.
    fc.setAcceptAllFileFilterUsed(false);

    //---------------------------
    // In response to a button click:
    int returnVal = fc.showOpenDialog(GetCertificateFromFile.this);
    // if the open button is clicked
    if(returnVal == JFileChooser.APPROVE_OPTION)
    {
        // get the file name and the parent directory
        fileNameField.setText(fc.getSelectedFile().getName());
        // The path is joined with the platform's separator, so directory C:\certs and name a.p12 give
        // C:\certs\a.p12. The directory is the folder the chooser showed when it closed.
        directoryField.setText(fc.getCurrentDirectory().toString());
        fileTextField.setText(directoryField.getText() + java.io.File.separator + fileNameField.getText());
    }
    // Cancel clears the path, so the checks below fall to the last branch and disable Import. Any
    // other result, such as an error, leaves the path unchanged but still re-runs the checks.
    if(returnVal == JFileChooser.CANCEL_OPTION)
    {
        fileNameField.setText("You pressed cancel");
        directoryField.setText("");
        fileTextField.setText("");
    }
    String certFileName = fileTextField.getText();
    // Suffix tests are case-sensitive and cover only all-lower or all-upper spellings, so "a.Cer"
    // falls to the last branch. The same three-way test is repeated in fileTextFieldKeyReleased,
    // and the two copies must stay in step.
    if (certFileName.endsWith(".DER") || certFileName.endsWith(".der") ||
            certFileName.endsWith(".CER") || certFileName.endsWith(".cer"))
    {
        // These files take no password, so the password row is hidden and Import is enabled at
        // once. passwordRequired and the field's text are left unchanged.
        passwordField.setVisible(false);
        passwordLabel.setVisible(false);
        importButton.setEnabled(true);
    }
    else
    if (certFileName.endsWith(".P12") || certFileName.endsWith(".p12") ||
            certFileName.endsWith(".PFX") || certFileName.endsWith(".pfx"))
    {
        // Import stays disabled until passwordFieldKeyReleased sees at least one character. Text
        // already in the field is kept but does not enable Import by itself.
        passwordField.setVisible(true);
        passwordLabel.setVisible(true);
        // import is enabled once a password has been entered
        importButton.setEnabled(false);
        passwordRequired = true;
    }
    else
    {
        // For an unrecognised name the password row shows, its text is cleared and Import stays
        // disabled. Since passwordRequired is false, typing a password cannot enable it either
        // until the name changes.
        passwordField.setVisible(true);
        passwordLabel.setVisible(true);
        importButton.setEnabled(false);
        passwordField.setText("");
        passwordRequired = false;
    }

  }//GEN-LAST:event_browseButtonActionPerformed

  /**
     * Handles the mouse events generated when the user clicks the Browse Button.
     * The method does nothing.
     *
     */
  private void browseButtonTaken(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_browseButtonTaken

  }//GEN-LAST:event_browseButtonTaken

  /**
     * Handles the key events generated when the user presses a key whilst the Browse Button is
     * the focus.
     * The method does nothing.
     *
     * @param evt the event passed.
     */
  private void browseButtonKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_browseButtonKeyPressed
  }//GEN-LAST:event_browseButtonKeyPressed

  /**
     * Handles the key events generated when the user releases a key whilst the Browse Button has
     * the focus.
     * The method checks to see if the key pressed was the Escape key and if so hides the diaolg.
     *
     * @param evt the event passed.
     */
  private void browseButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_browseButtonKeyReleased
      int key = evt.getKeyCode();
      if (key == KeyEvent.VK_ESCAPE)
      {
          dispose();
      }
  }//GEN-LAST:event_browseButtonKeyReleased

  /**
     * Handles the key events generated when the user releases a key whilst the Import Button has
     * the focus.
     * The method checks to see if the key pressed was the Escape key and if so hides the diaolg.
     *
     * @param evt the event passed.
     */
  private void importButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_importButtonKeyReleased
      int key = evt.getKeyCode();
      if (key == KeyEvent.VK_ESCAPE)
      {
          dispose();
      }
    }//GEN-LAST:event_importButtonKeyReleased

  private void fileTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fileTextFieldKeyReleased
      // Runs on every key release in the path field, so the name is re-classified after each
      // keystroke. Enter imports only if that re-check left Import enabled, which here happens
      // only for .der/.cer names. For .p12/.pfx the user must press Enter in the password field.
      int key = evt.getKeyCode();
      if (key == KeyEvent.VK_ESCAPE)
      {
          dispose();
      }
      // first if we get any keyboard input we need to re-evaluate what type of
      // certfile is being imported
      String certFileName = fileTextField.getText();
      // Changing the name to .p12/.pfx disables Import again even if the password field already
      // holds text. Only a key release in the password field re-enables it.
      if (certFileName.endsWith(".DER") || certFileName.endsWith(".der") ||
              certFileName.endsWith(".CER") || certFileName.endsWith(".cer"))
      {
          passwordField.setVisible(false);
          passwordLabel.setVisible(false);
          importButton.setEnabled(true);
      }
      else
      if (certFileName.endsWith(".P12") || certFileName.endsWith(".p12") ||
              certFileName.endsWith(".PFX") || certFileName.endsWith(".pfx"))
      {
          passwordField.setVisible(true);
          passwordLabel.setVisible(true);
          // import is enabled once a password has been entered
          importButton.setEnabled(false);
          passwordRequired = true;
      }
      else
      {
          passwordField.setVisible(true);
          passwordLabel.setVisible(true);
          importButton.setEnabled(false);
          passwordField.setText("");
          passwordRequired = false;
      }

      // if the user presses the enter key whilst the file test field has the focus
      if (key == KeyEvent.VK_ENTER)
      {
          // if the import button is currently enabled
          if (importButton.isEnabled())
          {
              // emulate the user clicking the import button

              // import button was clicked
              IMPORT_BUTTON_CLICKED = true;
              // certificate full path and filename
              CERT_FILE_TO_IMPORT = fileTextField.getText();
              // certififate password - in lay man terms 'Pin' required to get
              // to the certififate in the Pf file.
              char [] password = passwordField.getPassword();
              // This repeats importButtonActionPerformed's steps, as does
              // passwordFieldKeyReleased. A change to what an import records has to be made in all
              // three places.
              CERT_PASSWORD = new String(password);
              // dispose of the dialog
              dispose();
          }
      }
  }//GEN-LAST:event_fileTextFieldKeyReleased

  private void passwordFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_passwordFieldKeyReleased
      int key = evt.getKeyCode();
      if (key == KeyEvent.VK_ESCAPE)
      {
          dispose();
          // Returning at once keeps the Enter and enable checks below from running on a disposed
          // dialog.
          return;
      }

      // if a password is required, enable import once one has been entered
      if (passwordRequired)
      {
          char [] password = passwordField.getPassword();
          String certPassword =  new String(password);

          int pwLength = certPassword.length();

          // One character is enough to enable Import. Clearing the field afterwards does not
          // disable it again.
          if (pwLength > 0)
          {
              importButton.setEnabled(true);
          }
      }

      // if the user presses the enter key whilst the password field has the focus
      if (key == KeyEvent.VK_ENTER)
      {
          // if the import button is currently enabled
          if (importButton.isEnabled())
          {
              // emulate the user clicking the import button

              // import button was clicked
              IMPORT_BUTTON_CLICKED = true;
              // certificate full path and filename
              CERT_FILE_TO_IMPORT = fileTextField.getText();
              // certififate password - in lay man terms 'Pin' required to get
              // to the certififate in the Pf file.
              char [] password = passwordField.getPassword();
              CERT_PASSWORD = new String(password);
              // dispose of the dialog
              dispose();
          }
      }
    }//GEN-LAST:event_passwordFieldKeyReleased

    /**
     * This method displays the GetCertificateFromFile dialog.
     * @param parent the dialog to display
     * @return void
     */
    public void displayDialog(javax.swing.JDialog parent) {
        // Any exception in this block is caught below. The passed dialog is then never made
        // visible.
        try {
            Container frame = this.getParent();
            // When KeyToolApplet.isApplet is set, or the parent is not showing, the centring
            // arithmetic is skipped.
            if (!KeyToolApplet.isApplet && frame.isShowing()) {
                Point parentLocation = frame.getLocationOnScreen();
                Dimension frameSize = frame.getSize();
                Dimension appSize = this.getSize();
                int x = 0;
                int y = 0;
                if (frameSize.width > appSize.width) {
                    // Offsets come from this dialog's size and its parent but are applied to the
                    // passed dialog. With the parent at x 100 and 800 wide and a 400-wide dialog,
                    // x = 100 + (800 - 400) / 2 = 300. If the dialog is as wide or wider, its left
                    // edge lines up with the parent's.
                    x = parentLocation.x + (frameSize.width - appSize.width) / 2;
                } else {
                    x = parentLocation.x;
                }
                if (frameSize.height > appSize.height) {
                    y = parentLocation.y + (frameSize.height - appSize.height) / 2;
                } else {
                    y = parentLocation.y;
                }
                parent.setLocation(x, y);
            } else {
                // Places the passed dialog relative to this one.
                parent.setLocationRelativeTo(this);
            }
            parent.setAlwaysOnTop(true);
            parent.setResizable(false);
            // When the shown dialog is modal, setVisible blocks until a handler disposes it. The
            // result fields can be read once it returns.
            parent.setVisible(true);
        } catch (Exception e) {
        }
    }
}

/*
 * Shows a Swing dialog in which the user enters a 48-character hexadecimal admin key and hands it
 * back through the public AdminKeyValue field. The constructor calls initComponents once to build
 * the component tree, and every visible text and mnemonic comes from the Bundle resource bundle. A
 * FixedSizeDocument on the field strips spaces, drops non-hex input and caps the length at 48. Key
 * listeners on the field disable Calculate while a shorter field is being typed into and enable it
 * again once a key release finds 48 characters. Calculate, or Enter at full length, copies the
 * text into AdminKeyValue and disposes the dialog; Close, Escape or the window close box dispose
 * it without writing the field.
 */
package com.obvetec.cms.keytool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JDialog;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class CalculateCryptogramDialog extends javax.swing.JDialog {

    /**
     * Starts empty and is written only by the Calculate button or by Enter on a 48-character
     * field, so it still reads empty after Close, Escape or the close box, or when the dialog was
     * never used.
     */
    public String AdminKeyValue = "";

    /**
     * Creates new form CalculateCryptogramDialog
     */
    public CalculateCryptogramDialog(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        // Everything the dialog shows is built here; pack at the end of initComponents fixes the
        // size that displayDialog later reads through getSize.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // All components are created before any layout is built, because the GroupLayout calls
        // below refer to them by field.
        mainPanel = new javax.swing.JPanel();
        versatileLogoLabel = new javax.swing.JLabel();
        uSeriesLogoLabel = new javax.swing.JLabel();
        cryptogramPanel = new javax.swing.JPanel();
        smartCardUnblockPanel = new javax.swing.JPanel();
        smartCardUnblockNoticeLabel = new javax.swing.JLabel();
        keyInputPanel = new javax.swing.JPanel();
        adminKeyLabel = new javax.swing.JLabel();
        adminKeyField = new javax.swing.JTextField();
        calculateButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        // Closing through the window decoration disposes the dialog just as the Close button does,
        // so AdminKeyValue is left unchanged.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				formKeyPressed(evt);
			}
		});

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				mainPanelKeyPressed(evt);
			}
		});

        // Both logos are loaded from the classpath through this class's getResource, so the image
        // files must sit in the resources package beside this class.
        versatileLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/vs.logo.png"))); // NOI18N
        versatileLogoLabel.setName("versatileLogoLabel"); // NOI18N

        uSeriesLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/head1.png"))); // NOI18N
        uSeriesLogoLabel.setName("uSeriesLogoLabel"); // NOI18N

        cryptogramPanel.setBackground(new java.awt.Color(160, 160, 160));
        cryptogramPanel.setName("calcCryptoPanel"); // NOI18N

        smartCardUnblockPanel.setBackground(new java.awt.Color(160, 160, 160));
        // The title text comes from the bundle and is drawn in white 11-point Tahoma so it stands
        // out on the grey panel.
        smartCardUnblockPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("CalculateCryptogramDialog.calcCryptoSmartCardUnblockPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(255, 255, 255))); // NOI18N
        smartCardUnblockPanel.setName("calcCryptoSmartCardUnblockPanel"); // NOI18N

        smartCardUnblockNoticeLabel.setFont(new java.awt.Font("Tahoma", 0, 10));
        smartCardUnblockNoticeLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("CalculateCryptogramDialog.calcCryptoSCUnblockNoticeLabel.text")); // NOI18N
        smartCardUnblockNoticeLabel.setName("calcCryptoSCUnblockNoticeLabel"); // NOI18N

        GroupLayout smartCardUnblockPanelLayout = new GroupLayout(smartCardUnblockPanel);
        smartCardUnblockPanel.setLayout(smartCardUnblockPanelLayout);
        smartCardUnblockPanelLayout.setHorizontalGroup(
            smartCardUnblockPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(smartCardUnblockPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(smartCardUnblockNoticeLabel, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                    .addContainerGap())
        );
        smartCardUnblockPanelLayout.setVerticalGroup(
            smartCardUnblockPanelLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(smartCardUnblockNoticeLabel, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
        );

        keyInputPanel.setBackground(new java.awt.Color(160, 160, 160));
        keyInputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("CalculateCryptogramDialog.calcCryptoKeyInputPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(255, 255, 255))); // NOI18N
        keyInputPanel.setName("calcCryptoKeyInputPanel"); // NOI18N

        adminKeyLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("CalculateCryptogramDialog.calcCryptoAdminKeyLabel.text")); // NOI18N
        adminKeyLabel.setName("calcCryptoAdminKeyLabel"); // NOI18N

        adminKeyField.setFont(new java.awt.Font("Tahoma", 0, 10));
        adminKeyField.setName("calcCryptoAdminKeyField"); // NOI18N
        adminKeyField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                adminKeyFieldKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                adminKeyFieldKeyTyped(evt);
            }
        });

        GroupLayout keyInputPanelLayout = new GroupLayout(keyInputPanel);
        keyInputPanel.setLayout(keyInputPanelLayout);
        keyInputPanelLayout.setHorizontalGroup(
            keyInputPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(keyInputPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(adminKeyLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(adminKeyField, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(35, Short.MAX_VALUE))
        );
        keyInputPanelLayout.setVerticalGroup(
            keyInputPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(keyInputPanelLayout.createSequentialGroup()
                    .addGroup(keyInputPanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(adminKeyLabel)
                        .addComponent(adminKeyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    
		// Only the first character of the bundle entry is used as the mnemonic; setLabelFor then
		// moves focus to the key field when that mnemonic is pressed.
		adminKeyLabel.setDisplayedMnemonic((java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle")).getString("CalculateCryptogramDialog.adminkeylabel.hotkey").charAt(0));
        adminKeyLabel.setLabelFor(adminKeyField);
        
        // The custom document must be installed before setText, because setText inserts through
        // FixedSizeDocument.insertString, which filters to hex and cuts at 48. Passing this picks
        // the JDialog constructor, so its error dialogs are owned by this dialog.
        adminKeyField.setDocument(new FixedSizeDocument(48,this));
        // The default of 48 zeros is valid hex and exactly fills the 48-character limit, so the
        // Calculate button, enabled by default, can be used at once.
        adminKeyField.setText("000000000000000000000000000000000000000000000000");

        GroupLayout cryptogramPanelLayout = new GroupLayout(cryptogramPanel);
        cryptogramPanel.setLayout(cryptogramPanelLayout);
        cryptogramPanelLayout.setHorizontalGroup(
            cryptogramPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(cryptogramPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(cryptogramPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(smartCardUnblockPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(keyInputPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        cryptogramPanelLayout.setVerticalGroup(
            cryptogramPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(cryptogramPanelLayout.createSequentialGroup()
                    .addComponent(smartCardUnblockPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(keyInputPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        calculateButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        calculateButton.setMnemonic((java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle")).getString("CalculateCryptogramDialog.calculate.hotkey").charAt(0));
        calculateButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("CalculateCryptogramDialog.calcCryptoCalculateButton.text")); // NOI18N
        calculateButton.setName("calcCryptoCalculateButton"); // NOI18N
        calculateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				calculateButtonActionPerformed(evt);
			}
		});

        closeButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        closeButton.setMnemonic((java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle")).getString("CalculateCryptogramDialog.close.hotkey").charAt(0));
        closeButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("CalculateCryptogramDialog.calcCryptoCloseButton.text")); // NOI18N
        closeButton.setName("calcCryptoCloseButton"); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup()
                    .addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(mainPanelLayout.createSequentialGroup()
                            .addGap(168, 168, 168)
                            .addComponent(calculateButton)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(closeButton))
                        .addGroup(mainPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(cryptogramPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(mainPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(versatileLogoLabel)
                            .addPreferredGap(ComponentPlacement.RELATED, 82, Short.MAX_VALUE)
                            .addComponent(uSeriesLogoLabel)))
                    .addContainerGap())
        );
        // Linking the two buttons horizontally gives them the width of the wider one, whatever the
        // lengths of their translated labels.
        mainPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {calculateButton, closeButton});
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup()
                    .addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(versatileLogoLabel)
                        .addComponent(uSeriesLogoLabel))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(cryptogramPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(mainPanelLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(calculateButton)
                        .addComponent(closeButton))
                    .addContainerGap(19, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The main panel is held at its preferred size in both directions, so it does not stretch
        // if the dialog is ever resized.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        // Sizes the dialog to the preferred layout; displayDialog reads this size when it
        // positions the other dialog.
        pack();
    }

	/**
	 * Does nothing; the key listener added to the main panel calls it on each key press there.
	 */
	private void mainPanelKeyPressed(java.awt.event.KeyEvent evt) {
	}

	private void calculateButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The field is taken as it stands; its length is not checked here, so a click while the
		// button is still enabled can return fewer than 48 characters.
		AdminKeyValue = adminKeyField.getText();
		this.dispose();
	}

	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		this.dispose();
	}

	/**
	 * Key listeners run before the text component inserts the typed character, so the length seen
	 * here does not yet include it. With 47 characters present, typing a 48th disables the button
	 * here and keyReleased enables it again.
	 */
	private void adminKeyFieldKeyTyped(java.awt.event.KeyEvent evt) {
		/* Disable calculation until all 48 characters have been entered */
		if (adminKeyField.getText().length() <= 47) {
			calculateButton.setEnabled(false);
		}
	}

	/**
	 * Runs after the document has taken the key, so a full field is seen here as soon as its 48th
	 * character lands.
	 */
	private void adminKeyFieldKeyReleased(java.awt.event.KeyEvent evt) {
		int keyCode = evt.getKeyCode();
		if (adminKeyField.getText().length()==48) {
			calculateButton.setEnabled(true);
			// Enter returns the key only when the field holds all 48 characters; with fewer, the
			// key is ignored apart from the Escape check.
			if (keyCode==java.awt.event.KeyEvent.VK_ENTER){
				AdminKeyValue = adminKeyField.getText();
				this.dispose();
				// Returning after dispose skips the Escape test below, which cannot match Enter
				// anyway.
				return;
			}
		}
		// Escape closes without setting AdminKeyValue, whatever the field's length.
		if (keyCode==java.awt.event.KeyEvent.VK_ESCAPE) this.dispose();
	}

	/**
	 * Does nothing; the dialog's own key listener calls it on each key press.
	 */
	private void formKeyPressed(java.awt.event.KeyEvent evt) {
	}

	/**
	 * Positions and shows the given dialog, not this one. Any exception ends the method silently
	 * before caller is shown, for example the IllegalComponentStateException that
	 * getLocationOnScreen throws when the parent is not on screen.
	 */
	public void displayDialog(JDialog caller) {
		try {
			Container parent = getParent();

			// The centring below runs only when the isApplet flag of KeyToolApplet is false.
			if (KeyToolApplet.isApplet == false) {
				Point parentLocation = parent.getLocationOnScreen();

				Dimension parentSize = parent.getSize();
				Dimension mySize = getSize();
				int newX, newY;

				// Centres on the parent using this dialog's size. With a parent 800 by 600 at
				// (100, 50) and this dialog 460 by 400, newX = (800 - 460) / 2 + 100 = 270 and
				// newY = (600 - 400) / 2 + 50 = 150; if this dialog is as wide or wider than the
				// parent, it falls back to the parent's left edge.
				if (parentSize.width > mySize.width) {
					newX = ((parentSize.width - mySize.width) / 2)+ parentLocation.x;
				} else {
					newX = parentLocation.x;
				}
				if (parentSize.height > mySize.height) {
					newY = ((parentSize.height - mySize.height) / 2)+ parentLocation.y;
				} else {
					newY = parentLocation.y;
				}
				// This location is set on caller, although it was worked out from this dialog's
				// size.
				caller.setLocation(newX, newY);
				parent.setVisible(true);
			}
			caller.setAlwaysOnTop(true);
			// setLocationRelativeTo places caller relative to this dialog and replaces any
			// location set above.
			caller.setLocationRelativeTo(this);
			caller.setResizable(false);
			// If caller is modal, this call blocks until caller is closed.
			caller.setVisible(true);

		} catch (Exception e) {
			/* Do nothing. */
		}

	}

	private javax.swing.JTextField adminKeyField;
	private javax.swing.JLabel adminKeyLabel;
	private javax.swing.JButton calculateButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JPanel keyInputPanel;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JPanel cryptogramPanel;
	private javax.swing.JLabel smartCardUnblockNoticeLabel;
	private javax.swing.JPanel smartCardUnblockPanel;
	private javax.swing.JLabel uSeriesLogoLabel;
	private javax.swing.JLabel versatileLogoLabel;
}

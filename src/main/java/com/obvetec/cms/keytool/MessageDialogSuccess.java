/*
 * Builds a fixed-size, always-on-top dialog whose icons, colours, fonts and texts come from the
 * application's resource map, then sizes, places and shows it with a message the caller supplies.
 * The constructor creates the components, lays them out with GroupLayout and packs the window.
 * displaySuccessDialog then sets the label text, centres the dialog over its owner and makes it
 * visible. The OK button closes the dialog by disposing it, and its icon switches between two
 * classpath images as the mouse enters and leaves.
 */
package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageDialogSuccess extends JDialog {

    private JButton okButton;
    private JButton extraButton;
    private JLabel iconLabel;
    private JLabel messageLabel;
    private JPanel contentPanel;

    /**
     * Passes owner, title and modality to JDialog, then builds every component. Each resource key
     * used below, such as jButton1.icon or jLabel2.font, must exist in this class's resource map
     * for that property to be applied.
     */
    public MessageDialogSuccess(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        extraButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        messageLabel = new javax.swing.JLabel();
        // Every resource used below comes from this map, which is taken from the KeyToolApp
        // application context.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(MessageDialogSuccess.class);
        extraButton.setIcon(resourceMap.getIcon("jButton2.icon")); // NOI18N
        extraButton.setText(resourceMap.getString("jButton2.text")); // NOI18N
        extraButton.setMaximumSize(new java.awt.Dimension(123, 57));
        extraButton.setMinimumSize(new java.awt.Dimension(123, 57));
        extraButton.setName("jButton2"); // NOI18N
        extraButton.setPreferredSize(new java.awt.Dimension(123, 57));

        // Closing through the window frame disposes the dialog, which is what the OK button does
        // too.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setName("Form"); // NOI18N
        setResizable(false);

        contentPanel.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        contentPanel.setName("jPanel1"); // NOI18N
        contentPanel.setPreferredSize(new java.awt.Dimension(450, 300));

        iconLabel.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        iconLabel.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        iconLabel.setName("jLabel1"); // NOI18N

        okButton.setBackground(resourceMap.getColor("jButton1.background")); // NOI18N
        okButton.setFont(resourceMap.getFont("jButton1.font")); // NOI18N
        okButton.setIcon(resourceMap.getIcon("jButton1.icon")); // NOI18N
        okButton.setText(resourceMap.getString("jButton1.text")); // NOI18N
        okButton.setBorderPainted(false);
        okButton.setName("jButton1"); // NOI18N
        // Each enter or exit builds a new ImageIcon from the classpath. On exit the button gets
        // the fixed Ok1Btn_Std image, not the value jButton1.icon supplied at construction.
        okButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseEntered(final java.awt.event.MouseEvent evt) {
                okButton.setIcon(new ImageIcon(MessageDialogSuccess.this.getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Over.png")));
            }

            public void mouseExited(final java.awt.event.MouseEvent evt) {
                okButton.setIcon(new ImageIcon(MessageDialogSuccess.this.getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Std.png")));
            }
        });
        // Disposing a modal dialog also lets the setVisible(true) call in displaySuccessDialog
        // return.
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        messageLabel.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        messageLabel.setForeground(resourceMap.getColor("jLabel2.foreground")); // NOI18N
        messageLabel.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        messageLabel.setName("jLabel2"); // NOI18N

        // The icon sits on the left. To its right, a centred column holds the message label, 74
        // pixels high, above the 90 by 39 OK button. The label's preferred width is 278 and it
        // grows with the panel.
        final javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(contentPanel);
        contentPanel.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(iconLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER).addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)).addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(iconLabel).addGroup(jPanel1Layout.createSequentialGroup().addComponent(messageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE))).addGap(16, 16, 16)));

        // The content pane holds only the panel, at least 372 wide and stretching horizontally,
        // fixed at 135 high. pack sizes the window to these preferred sizes.
        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(contentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(contentPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 135, javax.swing.GroupLayout.PREFERRED_SIZE));
        pack();
    }

    /**
     * The text goes into this instance's messageLabel, while size, position and visibility are
     * applied to successDialog. The new text therefore appears only when successDialog is this
     * instance. If successDialog is modal, setVisible blocks until it is disposed.
     */
    public void displaySuccessDialog(final JDialog successDialog, final String message) {
        try {
            messageLabel.setText(message);
            successDialog.setSize(380, 150);
            final Container aComponent = this.getParent();
            // A parent that is not showing has no location on screen.
            if (KeyToolApplet.isApplet == false && aComponent.isShowing()) {
                // Centring uses this dialog's current size. Example: an owner 800 by 600 at (100,
                // 50) and a dialog 380 by 150 give x = (800 - 380) / 2 + 100 = 310 and y = (600 -
                // 150) / 2 + 50 = 275. Integer division drops an odd pixel.
                final Point topLeft = aComponent.getLocationOnScreen();
                final Dimension parentSize = aComponent.getSize();
                final Dimension mySize = this.getSize();

                int screenX = 0;
                int screenY = 0;

                // If the owner is no wider than the dialog, centring would push the dialog past
                // the owner's left edge, so the two left edges are aligned instead. Height follows
                // the same rule.
                if (parentSize.width > mySize.width) {
                    screenX = ((parentSize.width - mySize.width) / 2) + topLeft.x;
                } else {
                    screenX = topLeft.x;
                }

                if (parentSize.height > mySize.height) {
                    screenY = ((parentSize.height - mySize.height) / 2) + topLeft.y;
                } else {
                    screenY = topLeft.y;
                }

                successDialog.setLocation(screenX, screenY);
            } else {
                // Reached when KeyToolApplet.isApplet is true or the owner is not showing. The
                // dialog is centred on this instance, or on the screen when this instance is not
                // showing.
                successDialog.setLocationRelativeTo(this);
            }

            // The constructor's always-on-top setting applies only to this instance, so
            // successDialog gets it explicitly.
            successDialog.setAlwaysOnTop(true);
            successDialog.setVisible(true);
        } catch (final Exception e) {
        }

    }
}

/*
 * Builds a non-resizable, always-on-top error dialog whose panel holds an icon label on the left
 * and, to its right, a message label stacked above an OK button. Both constructors pass straight
 * to initComponents, which takes colours, fonts, icons and texts from the running application's
 * resource map, wires the button and packs the window. displayErrorDialog then replaces the
 * message text, sizes and places a dialog and makes it visible. Clicking OK disposes this dialog.
 */
package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Error dialog showing an icon, a message and an OK button: the twin of MessageDialogSuccess,
 * with its texts, icons and colours from the MessageDialogError resource map.
 */
public class MessageDialogError extends JDialog {

    /**
     * Created once in initComponents and only read afterwards; messageLabel is the only one
     * displayErrorDialog changes.
     */
    private JButton okButton;
    private JLabel iconLabel;
    private JLabel messageLabel;
    private JPanel contentPanel;

    /**
     * The parent given here is what getParent() later returns, and displayErrorDialog centres the
     * dialog over it.
     */
    public MessageDialogError(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
    }

    public MessageDialogError(Dialog parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
    }

    private void initComponents() {
        contentPanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        messageLabel = new javax.swing.JLabel();
        // The map comes from the running KeyToolApp instance, so that application must be started
        // before any of these dialogs is built.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(MessageDialogError.class);

        // Closing the window disposes it, the same as pressing OK.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setName("Form"); // NOI18N
        setResizable(false);

        contentPanel.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        contentPanel.setName("jPanel1"); // NOI18N

        iconLabel.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        iconLabel.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        iconLabel.setName("jLabel1"); // NOI18N

        okButton.setBackground(resourceMap.getColor("jButton1.background")); // NOI18N
        okButton.setFont(resourceMap.getFont("jButton1.font")); // NOI18N
        okButton.setIcon(resourceMap.getIcon("jButton1.icon")); // NOI18N
        okButton.setText(resourceMap.getString("jButton1.text")); // NOI18N
        okButton.setBorderPainted(false);
        okButton.setName("jButton1"); // NOI18N
        // Each enter and exit loads a new image from the classpath. The starting icon comes from
        // the resource map instead, so the two can differ until the first hover.
        okButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseEntered(final java.awt.event.MouseEvent evt) {
                okButton.setIcon(new ImageIcon(MessageDialogError.this.getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Over.png")));
            }

            public void mouseExited(final java.awt.event.MouseEvent evt) {
                okButton.setIcon(new ImageIcon(MessageDialogError.this.getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Std.png")));
            }
        });
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        messageLabel.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        messageLabel.setForeground(resourceMap.getColor("jLabel2.foreground")); // NOI18N
        messageLabel.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        messageLabel.setName("jLabel2"); // NOI18N

        // The icon sits on the left. To its right, a centred column puts the message (at least 278
        // wide, at least 74 high and able to grow) above the OK button, which is fixed at 90 by
        // 39. A 16-pixel gap closes the bottom.
        final javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(contentPanel);
        contentPanel.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(iconLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER).addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(messageLabel, 278, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(iconLabel).addGroup(jPanel1Layout.createSequentialGroup().addComponent(messageLabel, 74, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE))).addGap(16, 16, 16)));

        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(contentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(contentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        // pack sizes the window from the preferred sizes above. displayErrorDialog packs again
        // after changing the text.
        pack();
    }

    /**
     * Shows errorDialog with the given message, centred over this dialog's parent, as
     * MessageDialogSuccess.displaySuccessDialog does, sized to the whole message but never
     * smaller than 380x150. Any exception ends the method silently.
     */
    public void displayErrorDialog(final JDialog errorDialog, final String message) {
        try {
            messageLabel.setText(message);
            errorDialog.pack();
            // Example: a packed size of 300x120 becomes 380x150, while 500x200 stays as it is.
            errorDialog.setSize(Math.max(380, errorDialog.getWidth()), Math.max(150, errorDialog.getHeight()));
            // The position is worked out from this dialog's parent and this dialog's own size, not
            // from errorDialog's.
            final Container aComponent = this.getParent();
            // A parent that is not showing has no location on screen.
            if (KeyToolApplet.isApplet == false && aComponent.isShowing()) {
                final Point topLeft = aComponent.getLocationOnScreen();
                final Dimension parentSize = aComponent.getSize();
                final Dimension mySize = this.getSize();

                // Each axis is centred only when the parent is larger on that axis; otherwise that
                // edge lines up with the parent's. For example, a parent 800 wide at x=100 and a
                // dialog 380 wide give x=100+210=310.
                int screenX = topLeft.x;
                int screenY = topLeft.y;
                if (parentSize.width > mySize.width) {
                    screenX += (parentSize.width - mySize.width) / 2;
                }
                if (parentSize.height > mySize.height) {
                    screenY += (parentSize.height - mySize.height) / 2;
                }
                errorDialog.setLocation(screenX, screenY);
            } else {
                // When running as an applet, or when the parent is not showing, Swing centres
                // errorDialog over this dialog instead.
                errorDialog.setLocationRelativeTo(this);
            }

            errorDialog.setAlwaysOnTop(true);
            // If errorDialog is modal, this call returns only after the user closes it.
            errorDialog.setVisible(true);
        } catch (final Exception e) {
        }
    }
}

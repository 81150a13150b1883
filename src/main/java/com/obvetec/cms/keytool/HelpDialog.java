package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * This class is responsible for displaying the Help Dialog.
 */
public class HelpDialog extends javax.swing.JDialog {

    private JLabel cmsKeyToolLogoLabel;
    private JButton exitButton;
    private JButton secondaryExitButton;
    private JScrollPane scrollPane;
    private JPanel mainPanel;
    private JEditorPane rtfEditorPane;
    private JLabel versatileLogoLabel;

    /**
     * Creates new form HelpDialog
     */
    public HelpDialog(java.awt.Frame parent, boolean modal) {
        // Builds, lays out and packs the whole form here. displayHelpDialog later replaces the
        // packed size with a fixed one.
        super(parent, modal);
        secondaryExitButton = new javax.swing.JButton();
        mainPanel = new javax.swing.JPanel();
        versatileLogoLabel = new javax.swing.JLabel();
        cmsKeyToolLogoLabel = new javax.swing.JLabel();
        scrollPane = new javax.swing.JScrollPane();
        rtfEditorPane = new javax.swing.JEditorPane();
        exitButton = new javax.swing.JButton();

        // Icons, texts, colours and fonts come from the application's resource map for HelpDialog.
        // exitButton1 and exitButton2 hold the normal and highlighted Exit icons. This one ResourceMap
        // supplies every key used below, so a renamed key must also change in the HelpDialog
        // resource bundle.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
        // Set Alternative Exit button
        // #############################################
        secondaryExitButton.setIcon(resourceMap.getIcon("exitButton2.icon")); // NOI18N
        secondaryExitButton.setText(resourceMap.getString("exitButton2.text")); // NOI18N
        secondaryExitButton.setName("exitButton2"); // NOI18N
        // #############################################

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setFont(resourceMap.getFont("Form.font")); // NOI18N
        setName("Form"); // NOI18N

        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setFont(resourceMap.getFont("mainPanel.font")); // NOI18N
        mainPanel.setName("mainPanel"); // NOI18N

        versatileLogoLabel.setIcon(resourceMap.getIcon("versatileLogo.icon")); // NOI18N
        versatileLogoLabel.setText(resourceMap.getString("versatileLogo.text")); // NOI18N
        versatileLogoLabel.setName("versatileLogo"); // NOI18N

        cmsKeyToolLogoLabel.setIcon(resourceMap.getIcon("cmsKeyToolLogo.icon")); // NOI18N
        cmsKeyToolLogoLabel.setText(resourceMap.getString("cmsKeyToolLogo.text")); // NOI18N
        cmsKeyToolLogoLabel.setName("cmsKeyToolLogo"); // NOI18N

        scrollPane.setName("jScrollPane"); // NOI18N

        rtfEditorPane.setBackground(resourceMap.getColor("rtfEditorPane.background")); // NOI18N
        rtfEditorPane.setName("rtfEditorPane"); // NOI18N
        scrollPane.setViewportView(rtfEditorPane);
        // create RTF Editor Kit
        RTFEditorKit rtfEdit = new RTFEditorKit();
        // Create an empty JeditorPane
        JEditorPane editorPane = new javax.swing.JEditorPane();
        // use the RTF editor kit
        editorPane.setEditorKit(rtfEdit);
        // Switch off editing
        editorPane.setEnabled(false);
         // Position the viewed text (top) at the top of the pane
        editorPane.setCaretPosition(0);        
        // add the text pane to the viewport to allow for scrolling if the text document is big
        scrollPane.getViewport().add(editorPane);
        // Adding editorPane to the viewport above replaced rtfEditorPane as the scrolled view, so
        // the help text is loaded into editorPane.
        // Read the help document from the classpath
        try (java.io.InputStream helpStream = this.getClass().getResourceAsStream("/com/obvetec/cms/keytool/Help.rtf"))
        {
            // Help.rtf is read from the classpath under com/obvetec/cms/keytool. After parsing,
            // the caret is moved back to 0 so the pane opens at the top.
            rtfEdit.read(helpStream, editorPane.getDocument(), 0);

            editorPane.setCaretPosition(0);           
        }
        catch (FileNotFoundException fnfe) { // Error reading the file
            // Read failures are printed to standard output and the dialog still opens with
            // whatever was read. A BadLocationException is ignored.
            System.out.println("File not found");
        }
        catch (IOException ioe) {
            System.out.println("I/O error");
        }
        catch (BadLocationException ble) {
        } 
        
        exitButton.setIcon(resourceMap.getIcon("exitButton1.icon")); // NOI18N
        exitButton.setText(resourceMap.getString("exitButton1.text")); // NOI18N
        // Without a border the button shows only its icon and text.
        exitButton.setBorder(null);
        exitButton.setName("exitButton1"); // NOI18N
        // Hover swaps between the exitButton1 and exitButton2 icons. The resource map is fetched
        // again on every event.
        exitButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                exitButtonMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                exitButtonMouseExited(evt);
            }
        });
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The scroll pane prefers 511 px wide and may grow, the exit button stays at 150 px, and
        // the two logos sit at opposite edges at least 127 px apart.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
                    .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(versatileLogoLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 127, Short.MAX_VALUE)
                .addComponent(cmsKeyToolLogoLabel)
                .addContainerGap(10, Short.MAX_VALUE))
        );
        // The help pane is fixed at 368 pixels high and the Exit button at 44, so extra height
        // goes to the bottom gap.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cmsKeyToolLogoLabel)
                    .addComponent(versatileLogoLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 368, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        // pack gives this dialog its preferred size, and that size is what displayHelpDialog
        // centres on.
        pack();
    }

    /**
     * This method Handles the mouse event generated when the user moves the mouse over the Exit Button.
     *
     * @param evt the event passed.
     */
    private void exitButtonMouseEntered(java.awt.event.MouseEvent evt) {
            //  Resource map for the application.
            org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
        // If the mouse moves over the exit button we display the hightlighted
        // version of the button
        exitButton.setIcon(resourceMap.getIcon("exitButton2.icon"));
    }

    /**
     * This method Handles the mouse events generated when the user moves the mouse away from
     * the Exit Button.
     *
     * @param evt the event passed.
     */
    private void exitButtonMouseExited(java.awt.event.MouseEvent evt) {
            //  Resource map for the application.
            org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
        // If the mouse moves away from the exit button we display the normal
        // version of the button
        exitButton.setIcon(resourceMap.getIcon("exitButton1.icon"));
    }

    /**
     * Handles the event generated when the user clicks on the Exit button.
     * Closes the help window.
     *
     * @param evt the event passed.
     */
    private void exitButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Closing records nothing; the caller gets no result from this dialog. Same effect as the
        // window close box, which DISPOSE_ON_CLOSE also maps to dispose.
        dispose();
    }


     /**
     * Method to display the HelpDialog. It computes a centred position from this dialog's parent
     * and its packed size, but moves, sizes and shows the dialog passed in as parent.
     * @param parent. A javax.swing.JDialog
     * @return void.
     */
    public void displayHelpDialog(javax.swing.JDialog parent)
    {
        // Calculation of where to place this dialog (somewhere in the middle of the currently active window)
        // get the parent container
            Container frame = this.getParent();
            // and its location
            Point parentLocation = frame.getLocationOnScreen();
            // and its size
            Dimension frameSize = frame.getSize();
            // get the size of our app
            Dimension appSize = this.getSize();
            // Centring uses the packed size. A parent at x 100 and 800 wide with a 540-wide dialog
            // gives x = 100 + 130 = 230. Nothing here catches exceptions, so getLocationOnScreen
            // on a parent that is not showing throws to the caller.
            int x = 0;
            int y = 0;
            if (frameSize.width > appSize.width)
            {
                // appilication 'frame' is wider than the app so centre the app horizontally
                // in it
                x = parentLocation.x + (frameSize.width - appSize.width)/2;
            }
            else
            {
                // the app is wider than the frame so place it at the left hand edge of the frame
                x = parentLocation.x;
            }
            if (frameSize.height > appSize.height)
            {
                // For a parent at y 50 and 600 high with a 500-high dialog, y = 50 + 50 = 100.
                y = parentLocation.y + (frameSize.height - appSize.height )/2;
            }
            else
            {
                // the app is higher than the frame so place it at the top of the frame
                y = parentLocation.y;
            }
            // set the title, location and size of the dialog
            parent.setTitle("vSEC:CMS® U2.4");
            // shift the dialog 13 pixels to the right
            parent.setLocation(x+13, y);
            // The size is fixed after positioning. The offsets above came from the packed size, so
            // the top-left corner stays where computed while the box becomes 516 by 530.
            parent.setSize(516,530);
            parent.setResizable(false);
            // If the shown dialog is modal, this call blocks until Exit or the close control
            // disposes it.
            parent.setVisible(true);
    }
}

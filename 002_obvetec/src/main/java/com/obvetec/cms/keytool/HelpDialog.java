package com.obvetec.cms.keytool;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;

/**
 * Dialog that shows the bundled Help.rtf as read-only text, with icons, fonts and colours taken
 * from the ResourceMap that KeyToolApp keeps for HelpDialog.
 */
public class HelpDialog extends javax.swing.JDialog {
    /** Creates new form Help dialog */
    public HelpDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
    	 // Set Alternative Exit button
    	 // #############################################
    	altExitButton = new javax.swing.JButton();
        
    	 // This one ResourceMap supplies every key used below, so a renamed key must also change
    	 // in the HelpDialog resource bundle.
    	 org.jdesktop.application.ResourceMap resourceMap = Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
         altExitButton.setIcon(resourceMap.getIcon("exitButton2.icon")); // NOI18N
         altExitButton.setText(resourceMap.getString("exitButton2.text")); // NOI18N
         altExitButton.setName("exitButton2");

         // #############################################

  
    	
        mainPanel = new javax.swing.JPanel();
        versatileLabel = new javax.swing.JLabel();
        cmsKeyToolLabel = new javax.swing.JLabel();
        helpScrollPane = new javax.swing.JScrollPane();
        rtfEditorPane = new javax.swing.JEditorPane();
        exitButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setFont(resourceMap.getFont("Form.font")); // NOI18N
        setName("Form"); // NOI18N

        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setFont(resourceMap.getFont("mainPanel.font")); // NOI18N
        mainPanel.setName("mainPanel"); // NOI18N

        versatileLabel.setIcon(resourceMap.getIcon("versatileLogo.icon")); // NOI18N
        versatileLabel.setText(resourceMap.getString("versatileLogo.text")); // NOI18N
        versatileLabel.setName("versatileLogo"); // NOI18N

        cmsKeyToolLabel.setIcon(resourceMap.getIcon("cmsKeyToolLogo.icon")); // NOI18N
        cmsKeyToolLabel.setText(resourceMap.getString("cmsKeyToolLogo.text")); // NOI18N
        cmsKeyToolLabel.setName("cmsKeyToolLogo"); // NOI18N

        helpScrollPane.setName("jScrollPane"); // NOI18N

        rtfEditorPane.setBackground(resourceMap.getColor("rtfEditorPane.background")); // NOI18N
        rtfEditorPane.setName("rtfEditorPane"); // NOI18N
        helpScrollPane.setViewportView(rtfEditorPane);
        final javax.swing.text.rtf.RTFEditorKit rtfKit = new javax.swing.text.rtf.RTFEditorKit();
        final JEditorPane rtfPane = new JEditorPane();
        rtfPane.setEditorKit(rtfKit);
        // Disabled so the help text cannot be edited or changed by the user.
        rtfPane.setEnabled(false);
        rtfPane.setCaretPosition(0);
        // A viewport holds a single view, so this replaces rtfEditorPane, and only rtfPane
        // receives the RTF text.
        helpScrollPane.getViewport().add(rtfPane);
        try
        {
	        // The path is absolute on the classpath, and the text is read in at offset 0 of the
	        // empty document. A read error is only printed, and the dialog still opens with
	        // whatever was loaded.
	        rtfKit.read(this.getClass().getResourceAsStream("/com/obvetec/cms/keytool/Help.rtf"), 
	             rtfPane.getDocument(), 0);
	         // Caret is put back at 0 after loading so the pane opens scrolled to the start of the
	         // text.
	         rtfPane.setCaretPosition(0);
        }
        catch (FileNotFoundException e) {System.out.println("File not found");}
        catch (IOException e) { System.out.println("I/O error");}
        catch (javax.swing.text.BadLocationException e) { }

        
        exitButton.setIcon(resourceMap.getIcon("exitButton1.icon")); // NOI18N
        exitButton.setText(resourceMap.getString("exitButton1.text")); // NOI18N
        exitButton.setBorder(null);
        exitButton.setName("exitButton1"); // NOI18N
        
        // On hover the icon switches between exitButton1 and exitButton2, fetching the ResourceMap
        // again on every event.
        exitButton.addMouseListener(new java.awt.event.MouseAdapter()
        {
        	@Override
	    	public final void mouseEntered(final java.awt.event.MouseEvent evt)
	    	{
        		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
                exitButton.setIcon(resourceMap.getIcon("exitButton2.icon")); // NOI18N
	    	}
	    	
	    	@Override
	    	public final void mouseExited(final java.awt.event.MouseEvent evt)
	    	{
	    		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.obvetec.cms.keytool.KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
                exitButton.setIcon(resourceMap.getIcon("exitButton1.icon")); // NOI18N
	    	} 
        	
        });
        


        
        exitButton.addActionListener(new java.awt.event.ActionListener() 
        {
        	@Override
        	public final void actionPerformed(final java.awt.event.ActionEvent evt) 
        	{
        		// Same effect as the window close box, which DISPOSE_ON_CLOSE also maps to
        		// dispose.
        		dispose();
        	}
        });

      

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The scroll pane prefers 511 px wide and may grow, the exit button stays at 150 px, and
        // the two logos sit at opposite edges at least 127 px apart.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(helpScrollPane, GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
                    .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(versatileLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 127, Short.MAX_VALUE)
                .addComponent(cmsKeyToolLabel)
                .addContainerGap(10, Short.MAX_VALUE))
        );
        // The scroll pane is fixed at 368 px high and the exit button at 44 px, and any extra
        // height goes below the button.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cmsKeyToolLabel)
                    .addComponent(versatileLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(helpScrollPane, GroupLayout.PREFERRED_SIZE, 368, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack gives this dialog its preferred size, and that size is what displayHelpDialog
        // centres on.
        pack();
    }
    
    /**
     * Computes a centred position from this dialog's parent and its packed size, but moves, sizes
     * and shows the dialog passed in as parent. This dialog's parent must be showing on screen, or
     * getLocationOnScreen throws.
     */
    public void displayHelpDialog(final JDialog parent)
    {
    	 // Calculation of where to place this dialog (somewhere in the middle of the currently active window)
        final java.awt.Container pFrame = this.getParent();
        
        final java.awt.Point pFramePos = pFrame.getLocationOnScreen();
        final java.awt.Dimension pFrameSize  = pFrame.getSize();
        final java.awt.Dimension dialogSize = this.getSize();

        int x;
        // Example: a parent 800 wide at x 100 and a dialog 520 wide give x = (800 - 520) / 2 + 100
        // = 240. A dialog at least as wide as the parent is aligned with its left edge.
        if (pFrameSize.width > dialogSize.width) x = ((pFrameSize.width - dialogSize.width) / 2) + pFramePos.x;
        else x = pFramePos.x;

        int y;
        if (pFrameSize.height > dialogSize.height)  y = (((pFrameSize.height - dialogSize.height) /2) + pFramePos.y);
        else y = pFramePos.y;

    	
    	String title="vSEC:CMS® U2.3";
    	parent.setTitle(title);
    	// Shifted 13 px to the right, then fixed at 516 x 530 and not resizable.
    	parent.setLocation(x+13,y);
    	parent.setSize(516,530);
    	parent.setResizable(false);
    	parent.setVisible(true);
        
        
    	
    }

    private JLabel versatileLabel;
    private JLabel cmsKeyToolLabel;
    private JButton exitButton;
    private JButton altExitButton;
    private JScrollPane helpScrollPane;
    private JPanel mainPanel;
    private JEditorPane rtfEditorPane;
}

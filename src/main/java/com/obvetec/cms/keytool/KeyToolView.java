/*
 * Builds the key tool window and routes every user action from its buttons to one of four tab
 * handlers, which read and write the form through getText, resetText and setValueToTextField by
 * field number. The view observes the card list; inserts and removals arrive on the watcher thread
 * and are passed to the Swing thread, where refreshReaders rebuilds the reader list and
 * selectReader hands the chosen reader to each handler. A reader change also reloads the PIN roles
 * and certificates, clears the unblock fields and calls dropCards so the handlers reconnect. Every
 * card action first passes cardReady, which refuses while no reader is chosen.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.PIN_ID;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.CardList;
import com.obvetec.pcsc.CardListStatusChange;
import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;

/**
 * The key tool's main window: a reader choice above tabs for the admin key, the user PIN, the PIN
 * unblock, the certificates and About. The tabs shown follow the option words KeyToolApp sets as
 * system properties; with none given every tab shows. The card work is done by the tab handlers.
 */
public class KeyToolView extends FrameView implements Observer {

	public KeyToolApp cardManager = null;
	/**
	 * Index of the PIN role the unblock tab works on, set by its role choice.
	 */
	public static int CARD_PIN_TYPE = 0;
	/**
	 * True while the help browser is open, so the help button opens it only once.
	 */
	public static boolean isHelpDialogActive = false;

	/**
	 * Each match is one rule: group 1 is the marker, group 2 the text up to the next marker or the
	 * end. DOTALL lets a rule's text span lines. Example: "$$$OK$$$Length 6$$$FAILED$$$Digits
	 * only" gives (OK, "Length 6") then (FAILED, "Digits only"). Text before the first marker is
	 * never matched.
	 */
	private static final Pattern PIN_RULE = Pattern.compile("\\$\\$\\$(OK|FAILED)\\$\\$\\$(.*?)(?=\\$\\$\\$(?:OK|FAILED)\\$\\$\\$|$)", Pattern.DOTALL);

	private ILogger m_log = null;
	private IStringResource m_resource = new BundleStringResource("com/obvetec/cms/keytool/Bundle");
	private TabPanelChangeAdminKey adminKeyTab;
	private TabPanelChangeUserPin userPinTab;
	private TabPanelUnblockUserPin unblockPinTab;
	private TabPanelCertificates certificateTab;
	/**
	 * Kept index for index with the certificate list's model; loadCertificates clears and refills
	 * both, so list row i shows certificates.get(i).
	 */
	private java.util.List<java.security.cert.X509Certificate> certificates = new java.util.ArrayList<java.security.cert.X509Certificate>();
	/**
	 * The reader the handlers act on, or null when none is selected.
	 */
	private String currentReader = null;
	/**
	 * The last non-null reader chosen. It survives a card removal, so refreshReaders can select
	 * the same reader again when its card returns.
	 */
	private String chosenReader = null;
	/**
	 * True while refreshReaders refills the combo box, so the selection changes fired by
	 * removeAllItems and addItem do not call selectReader for each intermediate item.
	 */
	private boolean updatingReaders = false;
	/**
	 * The text fields by the numbers the tab handlers use (index 0 is unused).
	 */
	private final JTextComponent[] textFields = new JTextComponent[13];

	public KeyToolView(KeyToolApp app, ILogger logger) {
		super(app);
		cardManager = app;
		m_log = logger;
		// The handlers must exist before initComponents: adding the first tab selects it and fires
		// the tab change listener, which calls dropCards on unblockPinTab. selectReader later
		// writes into all four.
		adminKeyTab = new TabPanelChangeAdminKey(this, m_resource, logger);
		userPinTab = new TabPanelChangeUserPin(this, m_resource, logger);
		unblockPinTab = new TabPanelUnblockUserPin(this, m_resource, logger);
		certificateTab = new TabPanelCertificates(this, m_resource, logger);
		initComponents();

		// Cards found by the first scan are announced while startWatching runs, so the observer is
		// added first.
		CardList cardList = cardManager.getCardList();
		if (cardList != null) {
			cardList.addObserver(this);
			cardList.startWatching();
		}
		// Runs even without a card list, so the status label shows that no reader was detected.
		refreshReaders();
	}

	private void initComponents() {
		// Widgets of tabs that are not built stay null; later code checks for that before using
		// them.
		ResourceMap resourceMap = getResourceMap();
		mainPanel = new JPanel();
		readerLabel = new javax.swing.JLabel();
		readerComboBox = new javax.swing.JComboBox<String>();
		statusLabel = new javax.swing.JLabel();
		helpButton = new javax.swing.JButton();
		tabbedPane = new javax.swing.JTabbedPane();

		// The same Application.title string titles every message and certificate dialog opened
		// from this view.
		getFrame().setTitle(resourceMap.getString("Application.title"));
		mainPanel.setName("mainPanel"); // NOI18N

		readerLabel.setText(resourceMap.getString("readerLabel.text")); // NOI18N
		readerLabel.setName("readerLabel"); // NOI18N
		readerComboBox.setName("readerComboBox"); // NOI18N
		readerComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// selectReader is reached from here only by a user choice; refreshReaders calls it
				// directly once the list is complete.
				if (!updatingReaders)
					selectReader((String) readerComboBox.getSelectedItem());
			}
		});
		statusLabel.setForeground(resourceMap.getColor("statusLabel.foreground")); // NOI18N
		statusLabel.setName("statusLabel"); // NOI18N
		helpButton.setText(resourceMap.getString("helpButton.text")); // NOI18N
		helpButton.setName("helpButton"); // NOI18N
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				helpButtonActionPerformed(evt);
			}
		});
		tabbedPane.setName("tabbedPane"); // NOI18N
		// The tabs share one reader connection, which another tab's action may have closed.
		tabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				// Any tab switch clears the handlers' card instances, so the next action on the
				// new tab opens the card again.
				dropCards();
			}
		});

		// Any one option word picks the tabs; with none, every tab shows.
		boolean all = true;
		// all stays true only if none of the five properties is set. Example: only CHANGE_USER_PIN
		// set makes all false, and only the PIN tab is added.
		for (String option : new String[] { KeyToolApp.CHANGE_ADMIN_KEY, KeyToolApp.CHANGE_USER_PIN,
				KeyToolApp.UNBLOCK_USER_PIN, KeyToolApp.CERTIFICATE_TAB, KeyToolApp.ABOUT_TAB })
			all &= System.getProperty(option) == null;

		// Tabs are added in this fixed order whatever order the option words had.
		if (all || System.getProperty(KeyToolApp.CHANGE_ADMIN_KEY) != null)
			tabbedPane.addTab(resourceMap.getString("adminKeyPanel.TabConstraints.tabTitle"), initAdminKeyPanel(resourceMap)); // NOI18N
		if (all || System.getProperty(KeyToolApp.CHANGE_USER_PIN) != null)
			tabbedPane.addTab(resourceMap.getString("userPinPanel.TabConstraints.tabTitle"), initUserPinPanel(resourceMap)); // NOI18N
		if (all || System.getProperty(KeyToolApp.UNBLOCK_USER_PIN) != null)
			tabbedPane.addTab(resourceMap.getString("unblockPanel.TabConstraints.tabTitle"), initUnblockPanel(resourceMap)); // NOI18N
		if (all || System.getProperty(KeyToolApp.CERTIFICATE_TAB) != null)
			tabbedPane.addTab(resourceMap.getString("certificatePanel.TabConstraints.tabTitle"), initCertificatePanel(resourceMap)); // NOI18N
		if (all || System.getProperty(KeyToolApp.ABOUT_TAB) != null)
			tabbedPane.addTab(resourceMap.getString("aboutPanel.TabConstraints.tabTitle"), initAboutPanel(resourceMap)); // NOI18N

		GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setAutoCreateGaps(true);
		mainPanelLayout.setAutoCreateContainerGaps(true);
		// The reader combo box may shrink to 0, prefers 260 px and takes any extra width; the tabs
		// prefer 560 px.
		mainPanelLayout.setHorizontalGroup(
			mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(mainPanelLayout.createSequentialGroup()
					.addComponent(readerLabel)
					.addComponent(readerComboBox, 0, 260, Short.MAX_VALUE)
					.addComponent(helpButton))
				.addComponent(statusLabel)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		// The reader row is aligned on text baselines with the combo box held at its preferred
		// height; the tab area prefers 340 px and takes extra height.
		mainPanelLayout.setVerticalGroup(
			mainPanelLayout.createSequentialGroup()
				.addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(readerLabel)
					.addComponent(readerComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(helpButton))
				.addComponent(statusLabel)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
		);
		setComponent(mainPanel);
	}

	private JPanel initAdminKeyPanel(ResourceMap resourceMap) {
		JPanel panel = new JPanel();
		panel.setName("adminKeyPanel"); // NOI18N
		for (int i = 1; i <= 3; i++) {
			textFields[i] = new javax.swing.JTextField();
			// Each admin key field needs its own document, since a document holds the text. It
			// accepts up to 48 hex digits (24 bytes), and its error dialog is owned by the main
			// frame.
			textFields[i].setDocument(new FixedSizeDocument(48, getFrame()));
		}
		textFields[1].setName("currentAdminKeyField"); // NOI18N
		textFields[2].setName("newAdminKeyField"); // NOI18N
		textFields[3].setName("confirmAdminKeyField"); // NOI18N
		changeAdminKeyButton = new javax.swing.JButton(resourceMap.getString("changeAdminKeyButton.text")); // NOI18N
		changeAdminKeyButton.setName("changeAdminKeyButton"); // NOI18N
		changeAdminKeyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (cardReady())
					adminKeyTab.OnPerformCardAction();
			}
		});
		// layoutForm pairs labelNames[i] with fields[i], so both arrays must have the same length.
		layoutForm(panel, resourceMap, new String[] { "currentAdminKeyLabel", "newAdminKeyLabel", "confirmAdminKeyLabel" },
				new JComponent[] { textFields[1], textFields[2], textFields[3] }, changeAdminKeyButton);
		return panel;
	}

	private JPanel initUserPinPanel(ResourceMap resourceMap) {
		JPanel panel = new JPanel();
		panel.setName("userPinPanel"); // NOI18N
		for (int i = 4; i <= 6; i++)
			textFields[i] = new javax.swing.JPasswordField();
		textFields[4].setName("currentPinField"); // NOI18N
		textFields[5].setName("newPinField"); // NOI18N
		textFields[6].setName("confirmPinField"); // NOI18N
		// HTML content type so renderPinRules output shows as formatted lines; storing the pane as
		// field 12 lets setValueToTextField and resetText reach it like the text fields.
		javax.swing.JEditorPane rulesPane = new javax.swing.JEditorPane("text/html", "");
		rulesPane.setEditable(false);
		rulesPane.setName("pinRulesPane"); // NOI18N
		textFields[12] = rulesPane;
		javax.swing.JScrollPane rulesScrollPane = new javax.swing.JScrollPane(rulesPane);
		rulesScrollPane.setPreferredSize(new java.awt.Dimension(300, 120));
		pinRoleComboBox = new javax.swing.JComboBox<String>();
		pinRoleComboBox.setName("pinRoleComboBox"); // NOI18N
		// Every insert or removal in the new or confirm PIN field reruns the policy check on the
		// card. changedUpdate only reports attribute changes, which leave the text as it was.
		javax.swing.event.DocumentListener pinListener = new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				showPinRules();
			}
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				showPinRules();
			}
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
		};
		textFields[5].getDocument().addDocumentListener(pinListener);
		textFields[6].getDocument().addDocumentListener(pinListener);
		pinRoleComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showPinRules();
			}
		});
		changePinButton = new javax.swing.JButton(resourceMap.getString("changePinButton.text")); // NOI18N
		changePinButton.setName("changePinButton"); // NOI18N
		changePinButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				changePinButtonActionPerformed(evt);
			}
		});
		// Element 0 of the returned labels is the role label, kept so loadPinRoles can hide it
		// with the role choice.
		pinRoleLabel = layoutForm(panel, resourceMap, new String[] { "pinRoleLabel", "currentPinLabel", "newPinLabel", "confirmPinLabel", "pinRulesLabel" },
				new JComponent[] { pinRoleComboBox, textFields[4], textFields[5], textFields[6], rulesScrollPane }, changePinButton)[0];
		return panel;
	}

	private JPanel initUnblockPanel(ResourceMap resourceMap) {
		JPanel panel = new JPanel();
		panel.setName("unblockPanel"); // NOI18N
		textFields[7] = new javax.swing.JTextField();
		textFields[8] = new javax.swing.JTextField();
		// Card ID and challenge are shown but cannot be edited by the user.
		textFields[7].setEditable(false);
		textFields[8].setEditable(false);
		textFields[9] = new javax.swing.JTextField();
		// The response is hex, limited to 48 digits like the admin key fields.
		textFields[9].setDocument(new FixedSizeDocument(48, getFrame()));
		textFields[10] = new javax.swing.JPasswordField();
		textFields[11] = new javax.swing.JPasswordField();
		textFields[7].setName("cardIdField"); // NOI18N
		textFields[8].setName("challengeField"); // NOI18N
		textFields[9].setName("responseField"); // NOI18N
		textFields[10].setName("unblockNewPinField"); // NOI18N
		textFields[11].setName("unblockConfirmPinField"); // NOI18N
		unblockRoleComboBox = new javax.swing.JComboBox<String>();
		unblockRoleComboBox.setName("unblockRoleComboBox"); // NOI18N
		unblockRoleComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The index is -1 while the list is empty (after removeAllItems), which is mapped
				// to role 0.
				CARD_PIN_TYPE = Math.max(unblockRoleComboBox.getSelectedIndex(), 0);
			}
		});
		getChallengeButton = new javax.swing.JButton(resourceMap.getString("getChallengeButton.text")); // NOI18N
		getChallengeButton.setName("getChallengeButton"); // NOI18N
		getChallengeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				getChallengeButtonActionPerformed(evt);
			}
		});
		calculateButton = new javax.swing.JButton(resourceMap.getString("calculateButton.text")); // NOI18N
		calculateButton.setName("calculateButton"); // NOI18N
		// Enabled only by getChallengeButtonActionPerformed once a challenge is present.
		calculateButton.setEnabled(false);
		calculateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				calculateButtonActionPerformed(evt);
			}
		});
		unblockButton = new javax.swing.JButton(resourceMap.getString("unblockButton.text")); // NOI18N
		unblockButton.setName("unblockButton"); // NOI18N
		unblockButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				unblockButtonActionPerformed(evt);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(getChallengeButton);
		buttons.add(calculateButton);
		buttons.add(unblockButton);
		unblockRoleLabel = layoutForm(panel, resourceMap, new String[] { "unblockRoleLabel", "cardIdLabel", "challengeLabel", "responseLabel", "unblockNewPinLabel", "unblockConfirmPinLabel" },
				new JComponent[] { unblockRoleComboBox, textFields[7], textFields[8], textFields[9], textFields[10], textFields[11] }, buttons)[0];
		// Hidden until a challenge read lists more than one role.
		unblockRoleLabel.setVisible(false);
		unblockRoleComboBox.setVisible(false);
		return panel;
	}

	private JPanel initCertificatePanel(ResourceMap resourceMap) {
		JPanel panel = new JPanel();
		panel.setName("certificatePanel"); // NOI18N
		// loadCertificates casts the model back to DefaultListModel, so the model type set here
		// must stay.
		certificateList = new javax.swing.JList<String>(new javax.swing.DefaultListModel<String>());
		certificateList.setName("certificateList"); // NOI18N
		// Single selection, so getSelectedIndex names exactly one certificate.
		certificateList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		javax.swing.JScrollPane listScrollPane = new javax.swing.JScrollPane(certificateList);
		listScrollPane.setPreferredSize(new java.awt.Dimension(330, 200));
		viewCertificateButton = new javax.swing.JButton(resourceMap.getString("viewCertificateButton.text")); // NOI18N
		viewCertificateButton.setName("viewCertificateButton"); // NOI18N
		viewCertificateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				viewCertificateButtonActionPerformed(evt);
			}
		});
		importCertificateButton = new javax.swing.JButton(resourceMap.getString("importCertificateButton.text")); // NOI18N
		importCertificateButton.setName("importCertificateButton"); // NOI18N
		importCertificateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				importCertificateButtonActionPerformed(evt);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(viewCertificateButton);
		buttons.add(importCertificateButton);
		layoutForm(panel, resourceMap, new String[] { "certificateListLabel" }, new JComponent[] { listScrollPane }, buttons);
		return panel;
	}

	private JPanel initAboutPanel(ResourceMap resourceMap) {
		JPanel panel = new JPanel();
		panel.setName("aboutPanel"); // NOI18N
		javax.swing.JLabel logoLabel = new javax.swing.JLabel(resourceMap.getIcon("aboutLogoLabel.icon")); // NOI18N
		javax.swing.JLabel titleLabel = new javax.swing.JLabel(resourceMap.getString("aboutTitleLabel.text")); // NOI18N
		javax.swing.JLabel versionLabel = new javax.swing.JLabel(resourceMap.getString("aboutVersionLabel.text")); // NOI18N
		javax.swing.JLabel descriptionLabel = new javax.swing.JLabel(resourceMap.getString("aboutDescriptionLabel.text")); // NOI18N
		titleLabel.setFont(resourceMap.getFont("aboutTitleLabel.font")); // NOI18N
		titleLabel.setName("aboutTitleLabel"); // NOI18N
		versionLabel.setName("aboutVersionLabel"); // NOI18N
		descriptionLabel.setName("aboutDescriptionLabel"); // NOI18N
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup()
			.addComponent(logoLabel)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(titleLabel)
				.addComponent(versionLabel)
				.addComponent(descriptionLabel)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(logoLabel)
			.addGroup(layout.createSequentialGroup()
				.addComponent(titleLabel)
				.addComponent(versionLabel)
				.addGap(12)
				.addComponent(descriptionLabel)));
		return panel;
	}

	/**
	 * Lays out a tab as labelled rows (label texts from the resource map under name + ".text")
	 * with the button row below. Returns the labels.
	 */
	private javax.swing.JLabel[] layoutForm(JPanel panel, ResourceMap resourceMap, String[] labelNames, JComponent[] fields, JComponent button) {
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		// Labels are right-aligned against the field column, which is left-aligned.
		GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
		GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
		javax.swing.JLabel[] labels = new javax.swing.JLabel[labelNames.length];
		for (int i = 0; i < labelNames.length; i++) {
			labels[i] = new javax.swing.JLabel(resourceMap.getString(labelNames[i] + ".text")); // NOI18N
			labels[i].setName(labelNames[i]);
			labels[i].setLabelFor(fields[i]);
			labelColumn.addComponent(labels[i]);
			// Fields prefer 330 px wide and take extra width; vertically they keep their preferred
			// height.
			fieldColumn.addComponent(fields[i], GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE);
			rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(labels[i])
				.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		// The button row is centred under the form and placed 12 px below the last row.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
			.addGroup(layout.createSequentialGroup().addGroup(labelColumn).addGroup(fieldColumn))
			.addComponent(button));
		layout.setVerticalGroup(rows.addGap(12).addComponent(button));
		return labels;
	}

	public String getText(int n) {
		// Field numbers: 1 to 3 admin key, 4 to 6 PIN change, 7 card ID, 8 challenge, 9 response,
		// 10 and 11 unblock PINs, 12 the rules pane. A number whose tab was not built holds null
		// and throws NullPointerException.
		return textFields[n].getText();
	}

	public void resetText(int n) {
		textFields[n].setText("");
	}

	public void setValueToTextField(int n, String value) {
		textFields[n].setText(value);
	}

	/**
	 * Index of the PIN role chosen on the PIN tab (0 when the card has one role).
	 */
	public int getSelectedCardPIN() {
		// Nothing selected (-1) or no role list gives role 0.
		return (pinRoleComboBox == null) ? 0 : Math.max(pinRoleComboBox.getSelectedIndex(), 0);
	}

	/**
	 * Renders the PIN-policy result (rules each prefixed $$$OK$$$ or $$$FAILED$$$) as HTML lines
	 * marked passed or failed.
	 */
	static String renderPinRules(String rules) {
		StringBuilder html = new StringBuilder("<html><body style=\"font-family:sans-serif;font-size:10pt\">");
		// A null result is treated as empty, giving just the opening and closing tags.
		Matcher m = PIN_RULE.matcher(rules == null ? "" : rules);
		while (m.find()) {
			boolean ok = m.group(1).equals("OK");
			// Rule text goes through Utils.escapeHtml before it is placed in the markup.
			String text = Utils.escapeHtml(m.group(2));
			// OK rules get a green check, FAILED ones a red cross. Example: "$$$FAILED$$$Digits
			// only" becomes a red line with a cross and "Digits only".
			html.append(ok ? "<font color=\"#007000\">&#10004; " : "<font color=\"#C00000\">&#10008; ").append(text).append("</font><br>");
		}
		return html.append("</body></html>").toString();
	}

	static boolean pinRulesFailed(String rules) {
		// Only a FAILED marker counts; null or a result with no markers passes.
		return rules != null && rules.contains("$$$FAILED$$$");
	}

	private void showPinRules() {
		// Skipped with no chosen reader or when the PIN tab was not built.
		if (currentReader == null || textFields[12] == null)
			return;
		String rules = userPinTab.OnPerformCardActionUnblockPin("pinpolicycheck", getText(5), getText(6), 0);
		setValueToTextField(12, renderPinRules(rules));
		// Returns the view to the top so the first rule is shown.
		textFields[12].setCaretPosition(0);
	}

	/**
	 * Each check shows its message and returns, so the handler's action runs only after a chosen
	 * card, matching entries and a passing policy check. Example: "1234" and "1243" stop at the
	 * mismatch.
	 */
	private void changePinButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (!cardReady())
			return;
		if (!getText(5).equals(getText(6))) {
			showError(MessageDialogs.T2_PASSCODE_NOT_MATCH);
			return;
		}
		if (pinRulesFailed(userPinTab.OnPerformCardActionUnblockPin("pinpolicycheck", getText(5), getText(6), 0))) {
			showError(MessageDialogs.T2_NEW_PASSCODE_POLICY_WRONG);
			return;
		}
		userPinTab.OnPerformCardAction();
	}

	private void getChallengeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (!cardReady())
			return;
		// The old response would not fit the new challenge, so it is cleared first.
		resetText(9);
		unblockPinTab.OnPerformCardActionUnblockPin("getChallengeEvent", "", "", CARD_PIN_TYPE);
		// Saved before the list is refilled: removeAllItems and addItem fire the role listener and
		// reset CARD_PIN_TYPE. Example: role 2 chosen, the refill sets it to 0, and
		// setSelectedIndex(2) restores 2. If the new list has fewer roles, it stays 0.
		int selected = CARD_PIN_TYPE;
		unblockRoleComboBox.removeAllItems();
		if (unblockPinTab.ArrayOfCardPINs != null)
			for (String role : unblockPinTab.ArrayOfCardPINs)
				if (role != null)
					unblockRoleComboBox.addItem(role);
		if (selected < unblockRoleComboBox.getItemCount())
			unblockRoleComboBox.setSelectedIndex(selected);
		unblockRoleLabel.setVisible(unblockRoleComboBox.getItemCount() > 1);
		unblockRoleComboBox.setVisible(unblockRoleComboBox.getItemCount() > 1);
		// Calculation needs a challenge, so the button follows whether field 8 was filled by the
		// handler's call.
		calculateButton.setEnabled(getText(8).length() > 0);
	}

	/**
	 * The response is the challenge encrypted under the admin key in triple-DES ECB, as the card
	 * checks it.
	 */
	private void calculateButtonActionPerformed(java.awt.event.ActionEvent evt) {
		CalculateCryptogramDialog dialog = new CalculateCryptogramDialog(getFrame(), getResourceMap().getString("Application.title"), true);
		dialog.displayDialog(dialog);
		// An empty admin key from the dialog ends here without touching the response.
		if (dialog.AdminKeyValue.length() == 0)
			return;
		try {
			DES3ECB des = new DES3ECB(null);
			// The key and the challenge in field 8 are hex strings turned into bytes; the result
			// goes back to field 9 as hex.
			des.setKey(new DES3Key(Conversions.hexStringToByteArray(dialog.AdminKeyValue), null));
			setValueToTextField(9, Conversions.byteArrayToHexString(des.encrypt(Conversions.hexStringToByteArray(getText(8)))));
			showSuccess(MessageDialogs.RESPONSE_FIELD_COMPLETED);
		} catch (Exception e) {
			showError(MessageDialogs.NOT_VALID_HEXADECIMAL_VALUE);
		}
	}

	private void unblockButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (!cardReady())
			return;
		// A response and a new PIN are both required before anything reaches the card.
		if (getText(9).length() == 0 || getText(10).length() == 0) {
			showError(MessageDialogs.T1_DATA_MISSING_UNBLOCK_PASSCODE);
			return;
		}
		if (!getText(10).equals(getText(11))) {
			showError(MessageDialogs.T2_PASSCODE_NOT_MATCH);
			return;
		}
		// Checked for the role chosen on this tab, not the PIN tab's role.
		String rules = unblockPinTab.OnPerformCardActionUnblockPin("pinpolicycheck", getText(10), getText(11), CARD_PIN_TYPE);
		if (pinRulesFailed(rules)) {
			// showError already starts the message with "<html><b>", so the rendered rules' own
			// "<html>" is turned into a line break and the failed rules follow the message.
			showError(MessageDialogs.T2_NEW_PASSCODE_POLICY_WRONG + renderPinRules(rules).replace("<html>", "<br>"));
			return;
		}
		// A null action asks the handler to perform the unblock itself.
		unblockPinTab.OnPerformCardActionUnblockPin(null, getText(10), getText(11), CARD_PIN_TYPE);
	}

	private void viewCertificateButtonActionPerformed(java.awt.event.ActionEvent evt) {
		int selected = certificateList.getSelectedIndex();
		// Nothing happens with no selection (-1) or an index beyond the loaded certificates.
		if (selected < 0 || selected >= certificates.size())
			return;
		ViewCertificateDialog dialog = new ViewCertificateDialog(getFrame(), getResourceMap().getString("Application.title"), true);
		dialog.displayDialog(dialog, certificates.get(selected));
	}

	private void importCertificateButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (!cardReady())
			return;
		GetCertificateFromFile dialog = new GetCertificateFromFile(getFrame(), getResourceMap().getString("Application.title"), true);
		dialog.displayDialog(dialog);
		// Ends here unless the dialog was closed with its import button.
		if (!dialog.IMPORT_BUTTON_CLICKED)
			return;
		String message = certificateTab.importCertificate(dialog.CERT_FILE_TO_IMPORT, dialog.CERT_PASSWORD);
		// Reloaded whether or not the import worked, so the list shows the card's current state; a
		// non-null message is shown as an error.
		loadCertificates();
		if (message != null)
			showError(message);
	}

	/**
	 * Lists the subjects of the certificates on the chosen card.
	 */
	private void loadCertificates() {
		// Null when the certificate tab was not built.
		if (certificateList == null)
			return;
		javax.swing.DefaultListModel<String> model = (javax.swing.DefaultListModel<String>) certificateList.getModel();
		model.clear();
		certificates.clear();
		try {
			certificates.addAll(certificateTab.readCertificates());
		} catch (Exception e) {
			KeyToolApp.WriteDebugLog("Reading the certificates failed: " + e.getMessage());
		}
		for (java.security.cert.X509Certificate cert : certificates)
			model.addElement(cert.getSubjectX500Principal().getName());
	}

	private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The flag is set before the browser opens; while it is true the button does nothing.
		if (!isHelpDialogActive) {
			isHelpDialogActive = true;
			new HtmlHelpBrowser();
		}
	}

	/**
	 * True when a reader with a supported card is chosen; otherwise the reason is shown.
	 */
	private boolean cardReady() {
		if (currentReader != null)
			return true;
		// selectReader has already put the reason into the status label, so that text is the error
		// shown.
		showError(statusLabel.getText());
		return false;
	}

	private void showError(String message) {
		MessageDialogError dialog = new MessageDialogError(getFrame(), getResourceMap().getString("Application.title"), true);
		// The "<html><b>" prefix renders the message bold and lets callers append further HTML.
		dialog.displayErrorDialog(dialog, "<html><b>" + message);
	}

	private void showSuccess(String message) {
		MessageDialogSuccess dialog = new MessageDialogSuccess(getFrame(), getResourceMap().getString("Application.title"), true);
		dialog.displaySuccessDialog(dialog, "<html><b>" + message);
	}

	/**
	 * Called by the card list's watcher thread on every card insert and removal.
	 */
	public void update(Observable o, Object arg) {
		// An argument that is not a CardListStatusChange is handled as an insert.
		final boolean removed = (arg instanceof CardListStatusChange) && !((CardListStatusChange) arg).m_bCardAvailable;
		// The reader keeps its connection to a removed card; closing it makes the next card
		// connect afresh.
		if (removed && ((CardListStatusChange) arg).m_Pcsc != null)
			((CardListStatusChange) arg).m_Pcsc.CloseCardConnection(false);
		// update runs on the watcher thread, so all widget work is queued to the Swing thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (removed)
					dropCards();
				refreshReaders();
			}
		});
	}

	/**
	 * Lists the readers that hold a supported card and selects the reader last chosen (the first
	 * one until a reader has been chosen); while the chosen reader's card is out, none is
	 * selected, so no action reaches another card. Shows why nothing is selected.
	 */
	private void refreshReaders() {
		CardList cardList = cardManager.getCardList();
		updatingReaders = true;
		readerComboBox.removeAllItems();
		// Readers are listed by their index in the card list, counting only those it reports as
		// available.
		int count = (cardList == null) ? 0 : cardList.GetAvailableCardsCnt(null);
		for (int i = 0; i < count; i++)
			readerComboBox.addItem(cardList.GetCardReaderName(i, null));
		// With no reader chosen yet, the first reader is selected, or -1 when count is 0
		// (min(0,1)-1). A chosen reader absent from the list gives getIndexOf -1, so nothing is
		// selected.
		readerComboBox.setSelectedIndex((chosenReader == null) ? Math.min(count, 1) - 1
				: ((javax.swing.DefaultComboBoxModel<String>) readerComboBox.getModel()).getIndexOf(chosenReader));
		updatingReaders = false;
		// The guard is lifted first, so this one call handles the final selection.
		selectReader((String) readerComboBox.getSelectedItem());
	}

	private void selectReader(String reader) {
		CardList cardList = cardManager.getCardList();
		if (cardList == null || !cardList.isReaderAvailable())
			statusLabel.setText(MessageDialogs.NO_SMART_CARD_READER_DETECTED);
		else if (reader == null)
			statusLabel.setText(MessageDialogs.NO_SMART_CARD_ATTACHED);
		else
			statusLabel.setText(" ");
		// The same reader again only refreshes the status, so a card event does not clear what the
		// user has typed.
		if (reader != null && reader.equals(currentReader))
			return;
		if (reader != null)
			chosenReader = reader;
		// Set before loadPinRoles, which opens the card in currentReader.
		currentReader = reader;
		loadPinRoles();
		adminKeyTab.m_szCurrentReader = reader;
		userPinTab.m_szCurrentReader = reader;
		unblockPinTab.m_szCurrentReader = reader;
		certificateTab.m_szCurrentReader = reader;
		// The handlers have the new reader before certificateTab is asked to read.
		loadCertificates();
		// Runs after loadPinRoles and loadCertificates, whose card reads leave the shared
		// connection in another state.
		dropCards();
		// Card ID, challenge and response belong to the previous card.
		for (int i = 7; i <= 9; i++)
			if (textFields[i] != null)
				resetText(i);
		// calculateButton is null when the unblock tab was not built; the same check covers its
		// role widgets.
		if (calculateButton != null) {
			calculateButton.setEnabled(false);
			unblockRoleComboBox.removeAllItems();
			unblockRoleLabel.setVisible(false);
			unblockRoleComboBox.setVisible(false);
		}
		if (textFields[12] != null)
			resetText(12);
	}

	/**
	 * Makes the handlers open the card afresh on their next action, after the shared connection
	 * was closed by a reader change, a removed card, another tab or the window's own reads.
	 */
	private void dropCards() {
		// The PIN handler's flag is static, the unblock handler's is set through its setter.
		TabPanelChangeUserPin.CardInstance = false;
		unblockPinTab.setCardInstance(false);
	}

	/**
	 * Fills the PIN tab's role choice from the chosen card; it shows only for several roles.
	 */
	private void loadPinRoles() {
		if (pinRoleComboBox == null)
			return;
		pinRoleComboBox.removeAllItems();
		if (currentReader != null) {
			try {
				// The card is opened on the chosen reader's connection, listed role by role, then
				// closed.
				IMinidriverCard card = CardFactory.createInstance(cardManager.getCardList().GetCardPcsc(currentReader), m_resource, m_log);
				for (PIN_ID role : card.getCardContainerPinList(true).getRoles())
					pinRoleComboBox.addItem(card.getRolePinPurposeString(role));
				card.close(true);
			} catch (Exception e) {
				// On failure the role list stays empty and is therefore hidden.
				KeyToolApp.WriteDebugLog("Reading the PIN roles failed: " + e.getMessage());
			}
		}
		// With none or one role the choice is hidden, and getSelectedCardPIN then returns 0.
		pinRoleLabel.setVisible(pinRoleComboBox.getItemCount() > 1);
		pinRoleComboBox.setVisible(pinRoleComboBox.getItemCount() > 1);
	}

	/**
	 * Assigned in initComponents and the tab builders; those of tabs that were not built stay
	 * null.
	 */
	private JPanel mainPanel;
	private javax.swing.JLabel readerLabel;
	private javax.swing.JComboBox<String> readerComboBox;
	private javax.swing.JLabel statusLabel;
	private javax.swing.JButton helpButton;
	private javax.swing.JTabbedPane tabbedPane;
	private javax.swing.JButton changeAdminKeyButton;
	private javax.swing.JButton changePinButton;
	private javax.swing.JComboBox<String> pinRoleComboBox;
	private javax.swing.JLabel pinRoleLabel;
	private javax.swing.JComboBox<String> unblockRoleComboBox;
	private javax.swing.JLabel unblockRoleLabel;
	private javax.swing.JButton getChallengeButton;
	private javax.swing.JButton calculateButton;
	private javax.swing.JButton unblockButton;
	private javax.swing.JList<String> certificateList;
	private javax.swing.JButton viewCertificateButton;
	private javax.swing.JButton importCertificateButton;
}

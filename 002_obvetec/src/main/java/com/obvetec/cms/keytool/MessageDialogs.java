package com.obvetec.cms.keytool;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Holds the localized message texts for the key tool, plus helpers that show them in option-pane
 * dialogs.
 */
public class MessageDialogs {

	// Message content
	public static final String UNBLOCK_ADMIN_KEY_MESSAGE_2 = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.UNBLOCK_ADMIN_KEY_MESSAGE_2");
	public static final String UNBLOCK_ADMIN_KEY_MESSAGE_1 = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.UNBLOCK_ADMIN_KEY_MESSAGE_1");
	public static final String SC_WRONG_ADMIN_KEY_MESSAGE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.SC_WRONG_ADMIN_KEY_MESSAGE");
	/**
	 * COUNTER_MESSAGE_1 and COUNTER_MESSAGE_2 go on either side of the remaining-tries number.
	 * With 3 tries the admin-key tab builds MESSAGE_1 + " 3. " + MESSAGE_2.
	 */
	public static final String SC_ADMIN_KEY_COUNTER_MESSAGE_1 = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_1");
	public static final String SC_ADMIN_KEY_COUNTER_MESSAGE_2 = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_2");
	public static final String SC_UNBLOCK_FAILED_MESSAGE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.SC_UNBLOCK_FAILED_MESSAGE");
	public static final String GENERATE_CHALLENGE_FAILED_MESSAGE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERATE_CHALLENGE_FAILED_MESSAGE");

	public static final String SC_WRONG_PASSCODE_MESSAGE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.SC_WRONG_PASSCODE_MESSAGE");

	/**
	 * The passcode tab appends this text, a space and the remaining PIN tries.
	 */
	public static final String SC_PIN_TRIES_COUNTER_MESSAGE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.SC_PIN_TRIES_COUNTER_MESSAGE");

	public static final String SC_BLOCKED_MESSAGE = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.SC_BLOCKED_MESSAGE");

	public static final String CERT_FILE_PWD_NOT_CORRECT = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.CERT_FILE_PWD_NOT_CORRECT");

	public static final String CERT_FILE_IS_NOT_PRESENT = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.CERT_FILE_IS_NOT_PRESENT");

	public static final String CERT_ALREADY_ON_CARD = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.CERT_ALREADY_ON_CARD");

	public static final String IMPORT_CERT_FILE_FAILED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.IMPORT_CERT_FILE_FAILED");

	public static final String NO_SMART_CARD_ATTACHED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.NO_SMART_CARD_ATTACHED");

	public static final String NO_SMART_CARD_READER_DETECTED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.NO_SMART_CARD_READER_DETECTED");

	public static final String NOT_VALID_HEXADECIMAL_VALUE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.NOT_VALID_HEXADECIMAL_VALUE");

	public static final String NEW_ADMIN_KEY_DO_NOT_MATCH = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.NEW_ADMIN_KEY_DO_NOT_MATCH");

	public static final String PIN_POLICY_CHECK_FAILED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.PIN_POLICY_CHECK_FAILED");

	public static final String RESPONSE_FIELD_COMPLETED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.RESPONSE_FIELD_COMPLETED");

	public static final String PIN_IS_NOT_CORRECT = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.PIN_IS_NOT_CORRECT");

	public static final String SC_IS_BLOCKED = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.SC_IS_BLOCKED");

	public static final String COPIED_CERT_TO_FILE = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.COPIED_CERT_TO_FILE");

	public static final String GENERIC_SETTING_ADMINKEY_TOCLIPBOARD_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle")
			.getString(
					"MessageDialogs.GENERIC_SETTING_ADMINKEY_TOCLIPBOARD_ERROR");

	public static final String GENERIC_CLEAR_ADMINKEY_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERIC_CLEAR_ADMINKEY_ERROR");

	public static final String GENERIC_GETTING_CSN_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERIC_GETTING_CSN_ERROR");

	public static final String GENERIC_COPY_AMIN_CLIPBOARD_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERIC_COPY_AMIN_CLIPBOARD_ERROR");

	public static final String GENERIC_RANDOM_GENERATE_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERIC_RANDOM_GENERATE_ERROR");

	public static final String GENERIC_SELECT_CARD_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERIC_SELECT_CARD_ERROR");
	public static final String GENERIC_WRITE_TO_CARD_ERROR = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.GENERIC_WRITE_TO_CARD_ERROR");

	/**
	 * Constants prefixed T1, T2 and T3 belong to the admin-key, passcode and unblock tabs. Callers
	 * put "<html><b>" in front, so the texts may contain HTML such as <br>.
	 */
	public static final String T1_DATA_MISSING_UNBLOCK_PASSCODE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T1_DATA_MISSING_UNBLOCK_PASSCODE");
	// Tool tab 1
	public static final String T1_CARD_IS_OT_CARD = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.T1_CARD_IS_OT_CARD");

	public static final String T1_ADMIN_KEY_LENGTH_NOT_CORRECT = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T1_ADMIN_KEY_LENGTH_NOT_CORRECT");
	public static final String T1_NEW_ADMIN_KEY_NOT_MATCH = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T1_NEW_ADMIN_KEY_NOT_MATCH");
	public static final String T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT");
	public static final String T1_COPIED_KEY_TO_CLIPBOARD = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T1_COPIED_KEY_TO_CLIPBOARD");
	public static final String T1_CLEARED_KEY_AND_CLIPBOARD_VALUE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T1_CLEARED_KEY_AND_CLIPBOARD_VALUE");
	public static final String T1_KEY_CHANGED = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.T1_KEY_CHANGED");

	// Tool tab 2
	public static final String T2_PASSCODE_NOT_MATCH = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T2_PASSCODE_NOT_MATCH");
	public static final String T2_OLD_PASSCODE_NOT_PROVIDED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T2_OLD_PASSCODE_NOT_PROVIDED");
	public static final String T2_PASSCODE_CHANGED = ResourceBundle.getBundle(
			"com/obvetec/cms/keytool/Bundle").getString(
			"MessageDialogs.T2_PASSCODE_CHANGED");
	public static final String T2_NEW_PASSCODE_POLICY_WRONG = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T2_NEW_PASSCODE_POLICY_WRONG");

	// Tool tab 3
	public static final String T3_USER_CARD_UNBLOCKED = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T3_USER_CARD_UNBLOCKED");
	public static final String T3_COPIED_CHALLENGE_TO_CLIPBOARD = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.T3_COPIED_CHALLENGE_TO_CLIPBOARD");

	public static final String NEW_AND_CONFIRM_PIN_EMPTY = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.NEW_AND_CONFIRM_PIN_EMPTY");

	public static final String INITIALIZE_CARD_PIN_ON_FIRST_USE = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.INITIALIZE_CARD_PIN_ON_FIRST_USE");
	public static final String INITIALIZE_CARD_PIN_ON_FIRST_USE2 = ResourceBundle
			.getBundle("com/obvetec/cms/keytool/Bundle").getString(
					"MessageDialogs.INITIALIZE_CARD_PIN_ON_FIRST_USE2");

	/**
	 * The parent is null, so the dialog has no owner frame. showMessageDialog is modal and returns
	 * only after the user dismisses it.
	 */
	public void errorMessage(String titel, String message) {
		JOptionPane.showMessageDialog(null, message, titel,
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * This works like errorMessage but shows the information icon instead of the error icon.
	 */
	public void successMessage(String titel, String message) {
		JOptionPane.showMessageDialog(null, message, titel,
				JOptionPane.INFORMATION_MESSAGE);
	}
}

/*
 * Supplies the program's user-facing texts as public static String constants read from the Bundle
 * resource bundle, with two methods that show a text in a standard JOptionPane box. Callers pick a
 * constant as the message and pass a title. The methods keep no state, so every instance behaves
 * the same. Both boxes have no parent component and are modal, so each call blocks until the user
 * dismisses the box.
 */
package com.obvetec.cms.keytool;

import javax.swing.JOptionPane;

/**
 * There are no instance fields: all texts are static and loaded once, so an instance is needed
 * only to call errorMessage or successMessage.
 */
public class MessageDialogs {
    /**
     * Every constant is resolved once, when the class is initialised, using the default locale at
     * that moment. A later locale change does not alter these strings. If any key is missing,
     * getString throws MissingResourceException, which fails class initialisation, and every later
     * use of MessageDialogs then errors. getBundle caches the loaded bundle, so the repeated
     * lookups load it only once.
     */
    // Message content
    public static final String UNBLOCK_ADMIN_KEY_MESSAGE_2 = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.UNBLOCK_ADMIN_KEY_MESSAGE_2");
    /**
     * Each key is "MessageDialogs." followed by the constant's own name. Renaming a constant
     * therefore means editing its string literal and the bundle entry together. Static
     * initialisers run in textual order, but none of them reads another, so the order of the
     * declarations, such as _2 before _1 here, has no effect.
     */
    public static final String UNBLOCK_ADMIN_KEY_MESSAGE_1 = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.UNBLOCK_ADMIN_KEY_MESSAGE_1");
    public static final String SC_WRONG_ADMIN_KEY_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_WRONG_ADMIN_KEY_MESSAGE");
    /**
     * The counter text is stored as two separate keys, _1 and _2. This class never joins them, so
     * a caller that needs the whole message must combine the parts itself.
     */
    public static final String SC_ADMIN_KEY_COUNTER_MESSAGE_1 = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_1");
    public static final String SC_ADMIN_KEY_COUNTER_MESSAGE_2 = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_2");
    public static final String SC_UNBLOCK_FAILED_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_UNBLOCK_FAILED_MESSAGE");
    public static final String GENERATE_CHALLENGE_FAILED_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERATE_CHALLENGE_FAILED_MESSAGE");
    public static final String SC_WRONG_PASSCODE_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_WRONG_PASSCODE_MESSAGE");
    public static final String SC_PIN_TRIES_COUNTER_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_PIN_TRIES_COUNTER_MESSAGE");
    public static final String SC_BLOCKED_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_BLOCKED_MESSAGE");

    /**
     * These certificate, card, reader and input texts carry no tab prefix, so the T1, T2 and T3
     * grouping rule does not apply to them.
     */
    public static final String CERT_FILE_PWD_NOT_CORRECT = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.CERT_FILE_PWD_NOT_CORRECT");
    public static final String CERT_FILE_IS_NOT_PRESENT = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.CERT_FILE_IS_NOT_PRESENT");
    public static final String CERT_ALREADY_ON_CARD = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.CERT_ALREADY_ON_CARD");
    public static final String IMPORT_CERT_FILE_FAILED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.IMPORT_CERT_FILE_FAILED");
    public static final String NO_SMART_CARD_ATTACHED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.NO_SMART_CARD_ATTACHED");
    public static final String NO_SMART_CARD_READER_DETECTED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.NO_SMART_CARD_READER_DETECTED");
    public static final String NOT_VALID_HEXADECIMAL_VALUE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.NOT_VALID_HEXADECIMAL_VALUE");
    public static final String NEW_ADMIN_KEY_DO_NOT_MATCH = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.NEW_ADMIN_KEY_DO_NOT_MATCH");
    public static final String PIN_POLICY_CHECK_FAILED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.PIN_POLICY_CHECK_FAILED");
    public static final String RESPONSE_FIELD_COMPLETED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.RESPONSE_FIELD_COMPLETED");
    public static final String PIN_IS_NOT_CORRECT = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.PIN_IS_NOT_CORRECT");
    public static final String SC_IS_BLOCKED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.SC_IS_BLOCKED");
    public static final String PUC_PIN_BLOCKED_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.PUC_PIN_BLOCKED_MESSAGE");
    public static final String WRONG_PUC_PIN_ENTERED_MESSAGE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.WRONG_PUC_PIN_ENTERED_MESSAGE");
    public static final String COPIED_CERT_TO_FILE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.COPIED_CERT_TO_FILE");
    public static final String GENERIC_SETTING_ADMINKEY_TOCLIPBOARD_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_SETTING_ADMINKEY_TOCLIPBOARD_ERROR");
    public static final String GENERIC_CLEAR_ADMINKEY_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_CLEAR_ADMINKEY_ERROR");
    public static final String GENERIC_GETTING_CSN_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_GETTING_CSN_ERROR");
    /**
     * The key contains AMIN exactly as the constant name does, so the bundle entry must use the
     * same spelling or class initialisation fails.
     */
    public static final String GENERIC_COPY_AMIN_CLIPBOARD_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_COPY_AMIN_CLIPBOARD_ERROR");
    public static final String GENERIC_RANDOM_GENERATE_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_RANDOM_GENERATE_ERROR");
    public static final String GENERIC_SELECT_CARD_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_SELECT_CARD_ERROR");
    public static final String GENERIC_WRITE_TO_CARD_ERROR = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.GENERIC_WRITE_TO_CARD_ERROR");

    /**
     * Messages are grouped by name prefix. Any new key must also be present in the bundle, or
     * class initialisation fails as described above. Constants prefixed T1, T2 and T3 belong to
     * the admin-key, passcode and unblock tabs. Callers put "<html><b>" in front, so the texts may
     * contain HTML such as <br>.
     */
    public static final String T1_DATA_MISSING_UNBLOCK_PASSCODE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_DATA_MISSING_UNBLOCK_PASSCODE");
    // Tool tab 1
    public static final String T1_CARD_IS_OT_CARD = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_CARD_IS_OT_CARD");
    public static final String T1_ADMIN_KEY_LENGTH_NOT_CORRECT = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_ADMIN_KEY_LENGTH_NOT_CORRECT");
    public static final String T1_NEW_ADMIN_KEY_NOT_MATCH = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_NEW_ADMIN_KEY_NOT_MATCH");
    public static final String T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT");
    public static final String T1_COPIED_KEY_TO_CLIPBOARD = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_COPIED_KEY_TO_CLIPBOARD");
    public static final String T1_CLEARED_KEY_AND_CLIPBOARD_VALUE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_CLEARED_KEY_AND_CLIPBOARD_VALUE");
    public static final String T1_KEY_CHANGED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T1_KEY_CHANGED");

    // Tool tab 2
    public static final String T2_PASSCODE_NOT_MATCH = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T2_PASSCODE_NOT_MATCH");
    public static final String T2_OLD_PASSCODE_NOT_PROVIDED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T2_OLD_PASSCODE_NOT_PROVIDED");
    public static final String T2_PASSCODE_CHANGED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T2_PASSCODE_CHANGED");
    public static final String T2_NEW_PASSCODE_POLICY_WRONG = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T2_NEW_PASSCODE_POLICY_WRONG");

    // Tool tab 3
    public static final String T3_USER_CARD_UNBLOCKED = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T3_USER_CARD_UNBLOCKED");
    public static final String T3_COPIED_CHALLENGE_TO_CLIPBOARD = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.T3_COPIED_CHALLENGE_TO_CLIPBOARD");

    /**
     * This constant follows the tab groups but has no T prefix, so by the naming rule it belongs
     * to none of them.
     */
    public static final String NEW_AND_CONFIRM_PIN_EMPTY = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.NEW_AND_CONFIRM_PIN_EMPTY");

    /**
     * The two texts are loaded from separate keys, and this class never combines them.
     */
    public static final String INITIALIZE_CARD_PIN_ON_FIRST_USE = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.INITIALIZE_CARD_PIN_ON_FIRST_USE");
    public static final String INITIALIZE_CARD_PIN_ON_FIRST_USE2 = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("MessageDialogs.INITIALIZE_CARD_PIN_ON_FIRST_USE2");


    /**
     * Shows the message under the given title with the error icon. With a null parent, JOptionPane
     * uses its shared default frame and centres the box on the screen. The call returns only after
     * the user closes the box. Because the message is shown in a label, a text beginning with
     * <html> is rendered as HTML, which lets the bundle texts use tags such as <br>.
     */
    public void errorMessage(final String title, final String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Works like errorMessage but shows the information icon instead of the error icon.
     */
    public void successMessage(final String title, final String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}

package com.obvetec.cms.keytool;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Class that extends javax.swing.text.PlainDocument to check that key values
 * do not exceed the given length. It also imposes that the value is filled
 * only with Hex Strings. If the value does not comply with this, an error
 * dialog is then displayed.
 */

public class FixedSizeDocument extends javax.swing.text.PlainDocument {
    /**
     * Both constructors replace this default. Exactly one of frame and dialog is set, and it owns
     * the error dialog.
     */
    private int maxLength = 48;
    private JFrame frame = null;
    private JDialog dialog = null;

    public FixedSizeDocument(int maxLen, JFrame paramFrame) {
        maxLength = maxLen;
        frame = paramFrame;
    }

    public FixedSizeDocument(int maxLen, JDialog paramDialog) {
        maxLength = maxLen;
        dialog = paramDialog;
    }

    /**
     * Removes space characters, keeps only the part before the first non-hex character (showing an
     * error), then cuts to the remaining room. Example: with 46 characters present, pasting "AB
     * CD" inserts "AB".
     */
    @Override
    public void insertString(int offset, String str,
            javax.swing.text.AttributeSet attributes)
                    throws javax.swing.text.BadLocationException {

        String strCopy = "";
        String hexPart ="";
        MessageDialogError msgError = null;

        // A new error dialog is built on every insert, owned by whichever window the constructor
        // received.
        if (frame != null)
            msgError = new MessageDialogError(frame, "vSEC:CMS\u00ae U2.4", true);
        if (dialog != null)
            msgError = new MessageDialogError(dialog, "vSEC:CMS\u00ae U2.4", true);

        /*
         * Avoid spaces, since the key fields could also be pasted (not only
         * typed e.g. as portions of strings etc.)
         */
        // isSpaceChar matches Unicode space separators only, so tabs and line breaks are kept here
        // and then fail the hex test below.
        for (int nStrPos = 0; nStrPos < str.length(); nStrPos++) {
            if (Character.isSpaceChar(str.charAt(nStrPos)) == false) {
                strCopy += str.charAt(nStrPos);
            }
        }
        hexPart = strCopy;
        // Test if the string contains non-hex characters
        for (int nStrPos = 0; nStrPos < strCopy.length(); nStrPos++) {
            // The loop breaks at the first invalid character, so the shortened hexPart is never
            // indexed past its end. Everything from the first non-hex character onward is
            // dropped, not just that character, and the error dialog is shown once per insert.
            if (isHexDigit(hexPart.substring(nStrPos,nStrPos + 1)) == false) {
                 hexPart = (hexPart.substring(0, nStrPos));
                 msgError.displayErrorDialog(msgError,"<html><b>" + MessageDialogs.NOT_VALID_HEXADECIMAL_VALUE);
                 break;
            }
        }
        strCopy = hexPart;
        /*
         * If the maxLength is breached, we have to cut the extra characters.
         */
        if ((getLength() + strCopy.length()) > maxLength) {
            // The offset is ignored here. Room is measured against the whole document length.
            strCopy = strCopy.substring(0, maxLength - getLength());
        }
        // strCopy has already been cut to the room left: with maxLength 48 and 40 characters
        // present, a 12-digit paste keeps its first 8.
        super.insertString(offset, strCopy, attributes);
    }

    /**
     * True only when every character has a base-16 value under Character.digit, which also accepts
     * non-ASCII digits. An empty string returns true.
     */
    public boolean isHexDigit(String text) {
        boolean nonHexFound = false;
        for (char c : text.toCharArray())
             nonHexFound |= Character.digit(c, 16) == -1;
        
        return !nonHexFound;
	}
}

package com.obvetec.cms.keytool;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain-text document that accepts only hex digits, with space characters stripped, and never lets
 * the total length pass maxLength characters.
 */
public class FixedSizeDocument extends PlainDocument {

	private int maxLength=48;
	private JFrame parentFrame=null;
	private JDialog parentDialog=null;


	public FixedSizeDocument(int maxLength,JFrame frame)
	{
		this.maxLength=maxLength;
		this.parentFrame=frame;
	}

	public FixedSizeDocument(int maxLength,JDialog dialog)
	{
		this.maxLength=maxLength;
		this.parentDialog=dialog;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a)
		throws BadLocationException
	{
		MessageDialogError messageDialog=null;

		if (this.parentFrame!=null)
			messageDialog=new MessageDialogError(this.parentFrame, "vSEC:CMS\u00ae U2.3", true);
		if (this.parentDialog!=null)
			messageDialog=new MessageDialogError(this.parentDialog, "vSEC:CMS\u00ae U2.3", true);

		// Construct a new hex string without any spaces
		String hexString="";
		// isSpaceChar matches Unicode space separators only, so tabs and line breaks are kept here
		// and then fail the hex test below.
		for (int i=0;i<str.length();i++)
			if (!Character.isSpaceChar(str.charAt(i)))
				hexString+=str.charAt(i);

		// Test if the string contains non-hex characters
		int start=0;
		for (start = 0; start<hexString.length(); start++)
			if (!isHexDigit(hexString.substring(start,start+1))) 
			{
				// Everything from the first non-hex character onward is dropped, not just that
				// character, and the error dialog is shown once per insert.
				hexString = hexString.substring(0,start);
				messageDialog.displayErrorDialog(messageDialog,"<html><b>"+MessageDialogs.NOT_VALID_HEXADECIMAL_VALUE);
				break;
			}

		// We don't allow insert of more than maximum length 
		if ((getLength() + hexString.length()) > this.maxLength)
			hexString = hexString.substring(0,this.maxLength-getLength());
			
		// hexString has already been cut to the room left: with maxLength 48 and 40 characters
		// present, a 12-digit paste keeps its first 8.
		super.insertString(offs, hexString, a);
		
	}

	public boolean isHexDigit(String string) {
	    for (char chr : string.toCharArray()) {
	        boolean notHex = Character.digit(chr, 16) == -1;
	        if (notHex) {
	            return false;
	        }
	    }

	    return true;
	}
}

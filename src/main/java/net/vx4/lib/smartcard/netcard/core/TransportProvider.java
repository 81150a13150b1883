/*
 * Sends command APDUs through the subclass's transmitPDU, keeps asking for pending response data
 * and joins it into one byte array. The last status word is remembered, and card or I/O errors are
 * rethrown as IllegalStateException.
 */
package net.vx4.lib.smartcard.netcard.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import net.vx4.common.Hex;

public abstract class TransportProvider {
	/**
	 * Status word of the newest response; it stays 0 before any transmit call.
	 */
	private int sw;
	
	private static void log(String msg) {
		System.out.println(msg);
	}
	
	private static void log(byte[] b) {
		log(Hex.toString(b));
	}
	
	public int lastSW() {
		return sw;
	}
	
	
	public abstract ResponseAPDU transmitPDU(CommandAPDU pdu) throws CardException, IOException;
	
	public byte[] transmit(byte[] apdu) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ResponseAPDU res;
		try {
			res = transmitPDU(new CommandAPDU(apdu));
			baos.write(res.getData());

			sw = res.getSW();
			// SW1 0x61 or 0x9F signals more data, with SW2 as its length; e.g. 61 10 sends 00 C0
			// 00 00 10 to fetch 16 more bytes.
			while(res.getSW1() == 0x61 || res.getSW1() == 0x9F) {
				if(res.getSW1() == 0x9F) {
					apdu = new byte[] {(byte)0xA0, (byte)0xC0, 0x00, 0x00, (byte)res.getSW2()};
				} else {
					apdu = new byte[] {0x00, (byte)0xC0, 0x00, 0x00, (byte)res.getSW2()};
				}
				res = transmitPDU(new CommandAPDU(apdu));
				baos.write(res.getData());
				sw = res.getSW();
			}
		} catch (CardException ce) {
			throw new IllegalStateException(ce);
		} catch (IOException ioe) {
			throw new IllegalStateException(ioe);
		}
		// Holds the data fields of every response in order, without status words.
		return baos.toByteArray();
	}
	

	public byte[] transmit(String apdu) {
		return transmit(Hex.fromString(apdu));
	}
}

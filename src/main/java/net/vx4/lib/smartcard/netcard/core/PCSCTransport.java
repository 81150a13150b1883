package net.vx4.lib.smartcard.netcard.core;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class PCSCTransport extends TransportProvider {

	/**
	 * PCSC card channel.
	 **/
    private CardChannel cc;

	/**
	 * Initialize a PCSC-based transport provider for a smartcard.
	 * @param cc PCSC card channel
	 **/
    public PCSCTransport(CardChannel cc) {
    	this.cc = cc;
    }

    /**
     * Transmit an APDU to the smartcard.
     **/
    @Override
	public ResponseAPDU transmitPDU(CommandAPDU cmd) throws CardException {
		return cc.transmit(cmd);
	}
}

package cardstandin;

/**
 * One simulated card: its ATR and its answers to command APDUs, computed from its own state.
 */
public interface VirtualCard {
	byte[] atr();

	/** Power on or reset: volatile state (challenges, logins, selections) is dropped. */
	void reset();

	/** A command APDU in, response data plus SW1 SW2 out. */
	byte[] process(byte[] apdu);
}

package cardstandin;

import java.util.Map;

/** Placeholder: filled by its own issue. */
public class RaakCardSim implements VirtualCard {
	public RaakCardSim(Map<String, String> opts) {
	}

	public byte[] atr() {
		return new byte[] { 0x3B, 0x00 };
	}

	public void reset() {
	}

	public byte[] process(byte[] apdu) {
		return new byte[] { 0x6D, 0x00 };
	}
}

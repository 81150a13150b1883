/*
 * Defines a PIN policy that validates a PIN against its confirmation, compares itself with or
 * copies another policy, round-trips through a string, renders HTML and reports its block, unblock
 * and change flags. Validation returns a result holding one entry per check plus an overall flag.
 */
package com.obvetec.cards;

import java.util.ArrayList;
import java.util.List;

public interface IPinPolicy {
	static class CValidatePinResultEntry {
		CValidatePinResultEntry(boolean bSuccess, String szMsg)
		{
			this.bValid = bSuccess;
			this.szMsg = szMsg;
		}

		public boolean bValid = false;
		public String szMsg = "";
	}

	static class CValidatePinResult {
		CValidatePinResult() {
		}

		public List<CValidatePinResultEntry> arResult = new ArrayList<CValidatePinResultEntry>();
		public boolean m_bResult = false;

		final void sortFailedFirst()// moves failed entries ahead of valid ones
		{
			// Repeats a bubble pass once per entry, swapping each adjacent valid-then-failed pair,
			// so order inside each group is kept; e.g. [ok, fail, ok, fail] becomes [fail, ok,
			// fail, ok] after the first pass and [fail, fail, ok, ok] after the second.
			for (int i = 0; i < arResult.size(); i++) {
				for (int j = 0; j < arResult.size() - 1; j++) {
					if ((!arResult.get(j + 1).bValid) && arResult.get(j).bValid) {
						CValidatePinResultEntry entry = arResult.get(j + 1);
						arResult.set(j + 1, arResult.get(j));
						arResult.set(j, entry);
					}

				}
			}
		}
	}

	boolean isEqual(IPinPolicy pp);

	void init(IPinPolicy pp);

	CValidatePinResult validatePin(String szPin, String szPinConfirm);

	@Override
	String toString();

	void fromString(String s);

	String getHtml();

	boolean getBlockCard();

	boolean getUnblockAllowed();

	boolean getChangeDisabled();
}

/*
 * Supplies a PIN policy whose only rule is that a confirmation entry must match: validatePin
 * compares the two PINs, while the other methods return empty strings or false, or do nothing.
 */
package com.obvetec.cards;

import com.obvetec.util.BundleStringResource;
import com.obvetec.util.IStringResource;

public class CSimplePinPolicy implements IPinPolicy {
	private IStringResource stringResource = new BundleStringResource("");

	public CSimplePinPolicy(IStringResource resource) {
		if (resource != null)
			stringResource = resource;

	}

	@Override
	public boolean isEqual(IPinPolicy pinPolicy) {
		// Any two instances compare equal because there is no state to compare; a policy of
		// another type is not equal.
		return pinPolicy instanceof CSimplePinPolicy;
	}

	@Override
	public void fromString(String value) {

	}

	@Override
	public void init(IPinPolicy pinPolicyToCopy) {
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public String getHtml() {
		return "";
	}

	@Override
	public boolean getBlockCard() {
		return false;
	}

	public void fromBinary(byte[] binData) {
	}

	@Override
	public CValidatePinResult validatePin(String pin1,
			String pin2) {
		boolean bAllOk = true;
		CValidatePinResult result = new CValidatePinResult();

		// With pin2 null no entry is added and the result is true for any pin1; otherwise one
		// entry records the match, reusing the message key of the CNetPinPolicy confirmation rule.
		if (pin2 != null) {
			bAllOk = pin1.equals(pin2);
			result.arResult.add(new CValidatePinResultEntry(bAllOk, String
					.format(stringResource.getString(
							"NetPinPolicy.validatePin.rule1",
							"%sMust be confirmed correctly"),
							(bAllOk ? "$$$OK$$$" : "$$$FAILED$$$"))));
			if (!bAllOk) {
				bAllOk = false;
			}
		}

		result.sortFailedFirst();
		result.m_bResult = bAllOk;
		return result;
	}

	@Override
	public boolean getUnblockAllowed() {
		return false;
	}

	@Override
	public boolean getChangeDisabled() {
		return false;
	}

}

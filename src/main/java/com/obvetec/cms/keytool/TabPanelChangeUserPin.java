/*
 * Handles a GUI tab that changes a card role's PIN and checks a proposed PIN against the card's
 * PIN policy. Both public actions share the card handle, its PIN role set and the reader, which
 * openCard opens lazily. The static CardInstance flag records whether that handle is open. A
 * policy check leaves the card open for reuse, while a PIN change always closes it and clears the
 * flag so the next action reopens it. When the card has more than one role, the role index
 * selected in the view picks which PIN is used.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IPinPolicy;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.IStringResource;

public class TabPanelChangeUserPin extends ITabPanel {
	private IMinidriverCard card = null;
	private Minidriver_CardMod.PIN_SET pinSet = null;
	private BasicPCSC pcscReader = null;

	/**
	 * Because this flag is static, every instance of this panel shares it. It is set true after
	 * openCard succeeds and false after a change attempt closes the card.
	 */
	public static boolean CardInstance = false;

	public TabPanelChangeUserPin(KeyToolView view, IStringResource resource, ILogger logger) {
		super(view, resource, logger);
		new MessageDialogs();
	}

	@Override
	public String OnPerformCardActionUnblockPin(String action, String newPin, String confirmPin, int roleIndex) {
		try {
			if (!CardInstance) {
				openCard();
			}
			if (card == null) {
				return "";
			}

			if (action.equals("pinpolicycheck")) {
				PIN_ID[] pin = null;
				// With zero or one role, the first role's policy is used. An empty role array
				// throws here and ends in the empty result.
				if ((pin = pinSet.getRoles()).length <= 1) {
					IPinPolicy ipp = card.readPinPolicy(pin[0]);
					// The policy messages are concatenated with no separator, so an empty result
					// means the policy returned no messages.
					IPinPolicy.CValidatePinResult result = ipp.validatePin(newPin, confirmPin);
					String msg = "";
					for (int i = 0; i < result.arResult.size(); i++) {
						msg += result.arResult.get(i).szMsg;
					}

					return msg;
				} else {
					int selectedPin = m_view.getSelectedCardPIN();

					IPinPolicy ipp = card.readPinPolicy(pin[selectedPin]);
					IPinPolicy.CValidatePinResult result = ipp.validatePin(newPin, confirmPin);
					String msgPin = "";
					for (int i = 0; i < result.arResult.size(); i++) {
						msgPin += result.arResult.get(i).szMsg;
					}
					return msgPin;
				}
			} else
				return "";
		} catch (Exception e) {

		}
		return "";
	}

	@Override
	public void OnPerformCardAction() {
		PIN_ID[] pin = null;
		int selectedPin = -1;
		if (!CardInstance) {
			openCard();
		}

		if (m_szCurrentReader == null) {
			return;
		}

		MessageDialogSuccess dialogSuccess = new MessageDialogSuccess(m_view.getFrame(), "vSEC:CMS\u00AE U2.3", true);
		MessageDialogError dialogError = new MessageDialogError(m_view.getFrame(), "vSEC:CMS\u00AE U2.3", true);
		if (card == null) {
			return;
		}
		// text fields: 4 = old PIN, 5 = new PIN, 6 = confirmed new PIN
		String oldPin = m_view.getText(4);
		String newPin = m_view.getText(5);
		m_view.getText(6);

		if (oldPin.length() <= 0) {
			dialogError.displayErrorDialog(dialogError,
					"<html><b>" + MessageDialogs.T2_OLD_PASSCODE_NOT_PROVIDED);
			return;
		}

		if (newPin.length() <= 0 && newPin.length() <= 0) {
			dialogError.displayErrorDialog(dialogError,
					"<html><b>" + MessageDialogs.NEW_AND_CONFIRM_PIN_EMPTY);
			return;
		}

		// The PIN strings are converted with String.getBytes(), so the platform default charset
		// determines the bytes sent to the card.
		try {
			if ((pin = pinSet.getRoles()).length <= 1) {
				selectedPin = 0;
				card.changeRolePin(pin[selectedPin], oldPin.getBytes(), newPin.getBytes());
			} else {
				// With several roles, the index comes from the view's selection and is kept in
				// selectedPin for the tries-left lookup if the change fails.
				selectedPin = m_view.getSelectedCardPIN();
				card.changeRolePin(pin[selectedPin], oldPin.getBytes(), newPin.getBytes());
			}
			dialogSuccess.displaySuccessDialog(dialogSuccess,
					"<html><b>" + MessageDialogs.T2_PASSCODE_CHANGED);
			m_view.resetText(4);
			m_view.resetText(5);
			m_view.resetText(6);
			m_view.resetText(12);
			CardInstance = false;
		} catch (Exception ex) {
			// On failure, the selected role's remaining tries choose between a blocked message
			// (zero or fewer) and a wrong-PIN message with the count. If reading that counter
			// fails, the dialog shows only the line break.
			String msg = "<br>";
			try {
				long rPinTriesLeft = card.getRoleTriesLeft(pin[selectedPin]);
				if (rPinTriesLeft <= 0) {
					msg += MessageDialogs.SC_BLOCKED_MESSAGE;
				} else {
					msg += MessageDialogs.SC_WRONG_PASSCODE_MESSAGE;
					msg += "<br>" + MessageDialogs.SC_PIN_TRIES_COUNTER_MESSAGE + " " + rPinTriesLeft;
				}
				CardInstance = false;
			} catch (Exception exe) {
			}
			dialogError.displayErrorDialog(dialogError, "<html><b>" + msg);
		} finally {
			card.close(true);
			// The card is closed, so the next action must reopen it.
			CardInstance = false;
		}
	}

	/**
	 * openCard is only called while CardInstance is false. Any exception is swallowed and the flag
	 * stays false, so the next action tries to open the card again, and callers return early when
	 * card is null.
	 */
	private void openCard() {
		try {
			pcscReader = m_view.cardManager.getCardList().GetCardPcsc(m_szCurrentReader);
			card = CardFactory.createInstance(pcscReader, m_resource, m_log);
			pinSet = card.getCardContainerPinList(true);
			CardInstance = true;
		} catch (Exception e) {

		}
	}
}

/*
 * Changes a card's administrator key from a GUI tab using challenge-response authentication. The
 * old, new and confirmation keys are read from the view's text fields as hex strings and checked
 * for length and agreement. The old key then 3DES-encrypts a card challenge to prove it is known,
 * and the new key is written in the same call. Once the card is locked, it is closed and unlocked
 * on every path. A failure reports the remaining admin tries.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CCmsOperatorCard;
import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

public class TabPanelChangeAdminKey extends ITabPanel {
	public TabPanelChangeAdminKey(KeyToolView view, IStringResource resource, ILogger logger) {
		super(view, resource, logger);
	}

	@Override
	public void OnPerformCardAction() {
		BasicPCSC reader = null;
		IMinidriverCard card = null;

		if (m_szCurrentReader == null) {
			return;
		}
		MessageDialogSuccess dialogSuccess = new MessageDialogSuccess(m_view.getFrame(), "vSEC:CMS\u00AE U2.3", true);
		MessageDialogError dialogError = new MessageDialogError(m_view.getFrame(), "vSEC:CMS\u00AE U2.3", true);
		reader = m_view.cardManager.getCardList().GetCardPcsc(m_szCurrentReader);
		card = CardFactory
				.createInstance(reader, m_resource, m_log);
		if (card == null) {
			return;
		}

		// text fields: 1 = old key, 2 = new key, 3 = confirmed new key
		String oldAdminKey = m_view.getText(1);
		String newAdminKey = m_view.getText(2);
		String confirmKey = m_view.getText(3);

		// The old key must have at least 48 hex characters, which is 24 bytes for a three-key 3DES
		// key. Shorter input goes straight to the length error in the final else branch.
		if (oldAdminKey.length() > 0 && oldAdminKey.length() >= 48) {
			// If the new and confirmation keys differ, both fields are cleared so the user
			// re-enters them, while the old key field is kept.
			if (!newAdminKey.equals(confirmKey)) {
				dialogError.displayErrorDialog(dialogError,
						"<html><b>" + MessageDialogs.T1_NEW_ADMIN_KEY_NOT_MATCH);
				m_view.resetText(2);
				m_view.resetText(3);
				return;
			} else {
				if (newAdminKey.length() < 48) {
					dialogError.displayErrorDialog(dialogError,
							"<html><b>" + MessageDialogs.T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT);
					m_view.resetText(2);
					m_view.resetText(3);
					return;
				}
			}
			// The card is locked before the operator-card check. A return inside the try still
			// runs the finally block, so the card is closed and unlocked on every path from here
			// on.
			card.lockCard();
			try {
				if (CCmsOperatorCard.isCmsOperatorCard(card)) {
					dialogError.displayErrorDialog(dialogError,
							"<html><b>" + MessageDialogs.T1_CARD_IS_OT_CARD);
					m_view.resetText(2);
					m_view.resetText(3);
					return;
				}
				// The card's fresh challenge is encrypted in 3DES ECB mode under the old key. That
				// response authenticates the SetAdminKey call that installs the new key bytes.
				byte[] challenge = card.getChallenge();
				byte[] bAdminKey = Conversions.hexStringToByteArray(oldAdminKey);
				byte[] bNewAdminKey = Conversions.hexStringToByteArray(newAdminKey);

				DES3Key adminKey = new DES3Key(bAdminKey, null);
				DES3ECB des = new DES3ECB(null);
				des.setKey(adminKey);
				byte[] response = des.encrypt(challenge);

				card.SetAdminKey(response, bNewAdminKey, -1);
				if (newAdminKey.equals("000000000000000000000000000000000000000000000000")) {
					card.setAdminKeyIsDefault(bNewAdminKey, true);
				} else {
					card.setAdminKeyIsDefault(bNewAdminKey, false);
				}
				dialogSuccess.displaySuccessDialog(dialogSuccess,
						"<html><b>" + MessageDialogs.T1_KEY_CHANGED);
				// All three key fields are cleared only after a successful change.
				m_view.resetText(1);
				m_view.resetText(2);
				m_view.resetText(3);
			} catch (Exception ex) {
				// Any failure is treated as an authentication problem. The remaining admin tries
				// choose between a blocked message (zero or fewer) and a wrong-key message with
				// the count: for example, 2 tries left shows the counter text, then 2, then the
				// second counter text. If reading the counter itself fails, the dialog shows only
				// the line break.
				String msg = "<br>";
				try {
					long rTriesLeft = card.getAdminTriesLeft();
					if (rTriesLeft <= 0) {
						msg += MessageDialogs.SC_BLOCKED_MESSAGE;
					} else {
						msg += MessageDialogs.SC_WRONG_ADMIN_KEY_MESSAGE;
						msg += "<br>" + MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_1 + " " + rTriesLeft + ". " + MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_2;
					}
				} catch (Exception exe) {
				}
				dialogError.displayErrorDialog(dialogError, "<html><b>" + msg);
			} finally {
				card.close(true);
				card.unlockCard();
			}
		} else {
			dialogError.displayErrorDialog(dialogError,
					"<html><b>" + MessageDialogs.T1_ADMIN_KEY_LENGTH_NOT_CORRECT);
		}
	}
}

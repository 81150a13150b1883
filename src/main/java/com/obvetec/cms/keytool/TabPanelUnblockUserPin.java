/*
 * Runs the unblock-user-PIN tab: one entry point dispatches on an action string to generate a
 * challenge and formatted card ID, check a new PIN against a role's PIN policy, or unblock the PIN
 * with values from the view. The card, reader name, PIN set, roles and policy live in fields
 * between calls. The card is loaded lazily whenever cardLoaded is false. Unblocking closes the
 * card and clears that flag, so the next action reloads it.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IPinPolicy;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

public class TabPanelUnblockUserPin extends ITabPanel {
	private IMinidriverCard card = null;
	private BasicPCSC pcsc = null;
	/**
	 * When false, the next action rebuilds the card state through loadCard; it is cleared after an
	 * unblock and when no card could be created.
	 */
	private boolean cardLoaded = false;
	/**
	 * Reader of the last challenge; starting empty makes the first challenge for a named reader
	 * reload the card.
	 */
	private String lastReaderName = "";
	/**
	 * Purpose strings of the card's PIN roles, filled by the challenge action.
	 */
	public String[] ArrayOfCardPINs = null;
	private Minidriver_CardMod.PIN_SET pinSet = null;
	private PIN_ID[] roles = null;
	private IPinPolicy pinPolicy = null;

	public TabPanelUnblockUserPin(KeyToolView view, IStringResource resource, ILogger log){
		super(view, resource, log);
	}

	@Override
	public String OnPerformCardActionUnblockPin(String action, String newPin, String confirmPin, int roleIndex) {

		MessageDialogSuccess successDialog = new MessageDialogSuccess(m_view.getFrame(),"vSEC:CMS\u00ae U2.3", true);
		MessageDialogError errorDialog = new MessageDialogError(m_view.getFrame(), "vSEC:CMS\u00ae U2.3", true);

		String strResult = "";

		try {
			if (m_szCurrentReader == null) {
				return strResult;
			}

			if(!cardLoaded){
				loadCard(roleIndex);
			}

			if(card == null){
				cardLoaded = false;
				return strResult;
			}
			// Null action means unblock: the role comes from KeyToolView.CARD_PIN_TYPE, the
			// response is hex-decoded from text field 9 and the new PIN is taken from field 10 as
			// bytes.
			if (action == null){ // Unblock User PIN

				card.unblockRolePin(this.roles[KeyToolView.CARD_PIN_TYPE],
						Conversions.hexStringToByteArray( m_view.getText(9)), m_view.getText(10).getBytes(), -1);

				successDialog.displaySuccessDialog(successDialog, "<html><b>"+MessageDialogs.T3_USER_CARD_UNBLOCKED);

				card.close(true);
				cardLoaded = false;

				return strResult;

			} else if (action.equals("pinpolicycheck")){

				// Roles are re-read from the PIN set loaded earlier, so this check depends on a
				// previously loaded card.
				roles = pinSet.getRoles();

				if(roles.length <= 1){
					pinPolicy = card.readPinPolicy(roles[0], false);
				} else {
					pinPolicy = card.readPinPolicy(roles[roleIndex], false);
				}

				// Check new pin with pin policy
				IPinPolicy.CValidatePinResult ret = pinPolicy.validatePin(newPin, confirmPin);

				String errorMessage = "";

				// Messages are joined without separators; an empty result means the PIN met every
				// policy rule.
				for(int i=0;i<ret.arResult.size();i++){
					errorMessage = errorMessage + ret.arResult.get(i).szMsg;
				}

				return errorMessage;
			}

			// When the reader changed, the old card and PC/SC handle are dropped and the card is
			// reloaded from the new reader.
			if(!lastReaderName.equals(m_szCurrentReader)){ //if reader changed = reset card
				card = null;
				pcsc = null;
				loadCard(roleIndex);
			}

			if (action.equals("getChallengeEvent")){ // Generate challenge
				try {
					lastReaderName = m_szCurrentReader;
					pinSet = card.getCardContainerPinList(true);
					roles = pinSet.getRoles();
	
					
					if(roles.length <= 1){
						ArrayOfCardPINs = new String[1];
						ArrayOfCardPINs[0] = card.getRolePinPurposeString(roles[0]);
					}else{
					
						// Fixed at 15 slots; entries past the roles, or past the first role whose
						// policy forbids unblocking, stay null because the loop breaks there.
						ArrayOfCardPINs = new String[15];
						
						for(int i=0;i<roles.length;i++) {
							IPinPolicy ppolicy = card.readPinPolicy(roles[i]);
							if(ppolicy.getUnblockAllowed()){
								ArrayOfCardPINs[i] = card.getRolePinPurposeString(roles[i]);
							}else{
								break;
							}
						}
					}
					byte[] challengeCode = card.getChallenge();

					String challengeString = Conversions.byteArrayToHexString(challengeCode);
						
					//format card id hex string as CSN
					String cardId = card.get_CSN_CARDID();
					// Inserts a space after every fourth character, e.g. "0011223344" becomes
					// "0011 2233 44", and "00112233" ends with a trailing space.
					int groupLength = 0;
					String formattedCardId = "";
					for(int i =0;i<cardId.length();i++){
						groupLength++;
						formattedCardId = formattedCardId + cardId.charAt(i);
						if ( groupLength== 4) {
							formattedCardId = formattedCardId + " ";
							groupLength=0;
						}
					}

					m_view.setValueToTextField(7, formattedCardId);
					m_view.setValueToTextField(8, challengeString);

				} catch (Exception e) {
					errorDialog.displayErrorDialog(errorDialog, "<html><b>"+MessageDialogs.GENERATE_CHALLENGE_FAILED_MESSAGE + "<br>" + e.getMessage());
				}
			}

		} catch (Exception e) {
			String errorMessage = "";
			// Stays 0 in the message if the card is null or reading the admin tries fails.
			long nRemainingAttempts = 0;
			try{
				nRemainingAttempts = card.getAdminTriesLeft();
			}catch (Exception ex){
			}

			errorMessage = MessageDialogs.SC_UNBLOCK_FAILED_MESSAGE + " " +
					MessageDialogs.UNBLOCK_ADMIN_KEY_MESSAGE_1 + " " +
					nRemainingAttempts + ". " +
					MessageDialogs.UNBLOCK_ADMIN_KEY_MESSAGE_2;

			errorDialog.displayErrorDialog(errorDialog, "<html><b>"+errorMessage);
		}

		return strResult;
	}

	/**
	 * Any failure is swallowed, leaving cardLoaded false and card possibly null or half set up,
	 * which callers test after calling this.
	 */
	private void loadCard(int roleIndex){
		try {
			pcsc = m_view.cardManager.getCardList().GetCardPcsc(m_szCurrentReader);
			card = CardFactory.createInstance(pcsc, m_resource, m_log);
			pinSet = card.getCardContainerPinList(true);
			roles = pinSet.getRoles();
			
			// With one role, roles[0] is used and roleIndex is ignored. Otherwise roleIndex is the
			// index into roles.
			if(roles.length <= 1){
				pinPolicy = card.readPinPolicy(roles[0], false);
			} else {
				pinPolicy = card.readPinPolicy(roles[roleIndex], false);
			}
			cardLoaded = true;

		} catch (Exception e) {
		}
	}

	/**
	 * Lets other code mark the cached card as stale (false) so the next action reloads it.
	 */
	public void setCardInstance(boolean loaded){
		try{
			cardLoaded = loaded;
		}catch(Exception e){
		}
	}
}

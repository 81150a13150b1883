/*
 * Picks the card driver by probing the card's ATR, NetCard first and then RaakCard; an exception
 * in the first probe falls through to the second, and null means neither matched.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.IStringResource;

public class CardFactory {
    
	public static IMinidriverCard createInstance(BasicPCSC pcsc, IStringResource resource, ILogger logger) {
		IMinidriverCard card = new NetCard(pcsc, resource, logger);
		try {
			if (card.IdentifyCard(pcsc.getATR())) {
				return card;
			}
		} catch (Exception e) {
		}

		IMinidriverCard raakCard = new RaakCard(pcsc, resource, logger);
		try {
			if (raakCard.IdentifyCard(pcsc.getATR())) {
				return raakCard;
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}
}

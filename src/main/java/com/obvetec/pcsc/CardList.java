/*
 * Tracks which readers currently hold a card of a supported type and passes insert and remove
 * events on to its observers. At construction it gathers the ATR masks that RaakCard and NetCard
 * report as supported and hands them to a PcscCards watcher. That watcher calls back through
 * notifyObservers with a CardListStatusChange. The query methods walk the watcher's current reader
 * list by index, optionally skipping one reader name compared without regard to case.
 */
package com.obvetec.pcsc;

import com.obvetec.cards.NetCard;
import com.obvetec.cards.RaakCard;
import com.obvetec.logging.ILogger;

import java.util.Observable;

public class CardList extends Observable {
    private AtrFilters filters = new AtrFilters();
    private PcscCards cards = null;
    private ILogger logger =null;

    public CardList(ILogger log) throws Exception{
        logger=log;
        // Any Throwable during setup, errors included, is rethrown as a checked Exception with the
        // cause's message appended.
        try {
            filters.Add(RaakCard.getSupportedAtrList());
            filters.Add(NetCard.getSupportedAtrList());
        
            cards = new PcscCards(this, logger);
            cards.SetAtrFilters(filters, null);
        } catch (Throwable ex) {
            throw new Exception("Failed to initalize CardList."+ex.getMessage());
        }
    }

    public void startWatching() {
            cards.StartWatching();
            cards.getAvailableCardsCnt();
    }

    public void stopWatching() {
            cards.StopWatching();
    }

    public int getPhysicalReadersCount() {
        return cards.getPhysicalReadersCount();
    }
    
    public Boolean isReaderAvailable() {
        return cards.isReaderAvailable();
    }
    
    public int GetSupportedCardsCount() {
        // Counts ATR masks, not cards present.
        return filters.getCnt();
    }
    /**
     * A null excludereader counts every listed reader; for readers A, B and C with exclude "b",
     * the result is 2.
     */
    public int GetAvailableCardsCnt(String excludereader) {
        int ret = 0;
        for (int i = 0; i < cards.getAvailableCardsCnt(); i++) {
            if(cards.getCardReader(i) != null) {
                if(excludereader!=null) 
                    if(( excludereader).equalsIgnoreCase(cards.getCardReader(i).getReaderName())) {
                        continue;
                    }
                ret++;
            }
        }
        return ret;
    }

    public BasicPCSC GetCardPcsc(String readername) {
        for (int i = 0; i < cards.getAvailableCardsCnt(); i++) {
            // readername must not be null; returns the first match or null.
            if((cards.getCardReader(i) != null)&&(readername.equalsIgnoreCase(cards.getCardReader(i).getReaderName()))) {
                return cards.getCardReader(i);
            }
        }
        return null;
    }
    /**
     * index counts only readers that are not excluded: for readers A, B and C with exclude "A",
     * index 0 gives B and index 2 gives an empty string.
     */
    public String GetCardReaderName(int index, String excludereadername) {
        int position = 0;
        for (int i = 0; i < cards.getAvailableCardsCnt(); i++) {
            if(cards.getCardReader(i) != null) {
                if(excludereadername!=null) 
                    if((excludereadername).equalsIgnoreCase(cards.getCardReader(i).getReaderName())) {
                        continue;
                    }
                if (index == position) {
                    return cards.getCardReader(i).getReaderName();
                }
                position++;
            }
        }
        return "";
    }
    /**
     * A null or empty name asks whether any supported card is present at all.
     */
    public Boolean isCardAvailable(String readername) {
        for (int i = 0; i < cards.getAvailableCardsCnt(); i++) {
            if (cards.getCardReader(i) != null) {
                if((readername==null)||(readername.length()==0)) {
                   return true;
                }
                if((readername).equalsIgnoreCase(cards.getCardReader(i).getReaderName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged comes
     * first; this lets PcscCards notify without access to the protected setChanged.
     */
    @Override
    public void notifyObservers(Object o) {
        setChanged();
        super.notifyObservers(o);
    }

}

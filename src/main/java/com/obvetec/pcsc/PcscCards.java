/*
 * Keeps the list of readers whose inserted card passes the ATR filters, fed by the insert and
 * remove callbacks of StatusChangeWatcher. An insert is dropped when a non-empty exclude set
 * matches the ATR. Otherwise it is kept when the include set matches, and an empty include set
 * matches all. Each kept insert, and each later removal of a kept reader, is announced to the
 * observable as a CardListStatusChange. The cardReaders list also serves as the lock for filter
 * changes, queries and callbacks.
 */
package com.obvetec.pcsc;

import com.obvetec.logging.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class PcscCards extends StatusChangeWatcher {

     private AtrFilters atrFilters = new AtrFilters();
     private AtrFilters excludedFilters = new AtrFilters();
     private final List<BasicPCSC> cardReaders = new ArrayList<BasicPCSC>();
     private Observable observable = null;

     public PcscCards(Observable notifydest, ILogger logger) throws Exception {
         super(logger);
         observable=notifydest;
         super.Init();
     }
     
     /**
      * A passed-in set is stored by reference, so the caller's later changes take effect here;
      * null empties whatever set is currently held, which may be an object an earlier caller
      * passed in.
      */
     public void SetAtrFilters(AtrFilters include, AtrFilters exclude) {
         synchronized (cardReaders) {
            if (include != null) 
                atrFilters = include;
             else
                atrFilters.Clean();
                
            if (exclude != null) 
                excludedFilters = exclude;
             else
                excludedFilters.Clean();
            
            for(int i=0; i < excludedFilters.getCnt();i++) {
            }
            for(int i=0; i < atrFilters.getCnt();i++){
            }
        }
    }

     public int getAvailableCardsCnt() {
         synchronized (cardReaders) 
            {
                return cardReaders.size();
            }
    }
    /**
     * An out-of-range index returns null instead of throwing, and CardList checks for that null.
     */
    public BasicPCSC getCardReader(int index)
    {
        synchronized(cardReaders)
        {
            if((index<0)||(index >=cardReaders.size()))
                return null;
            return cardReaders.get(index);
        }
     }

    @Override
    public void OnReaderRemove(String readerName) {
    }

    @Override
    public void OnReaderAttach(String readerName) {
    }

    @Override
    public void OnCardInsert(BasicPCSC cardPCSC) {
        synchronized(cardReaders) {
            try {
                // getATR opens the card connection if needed and leaves it open for later Execute
                // calls.
                byte[] atr = cardPCSC.getATR();
                if ((excludedFilters.getCnt() > 0) && (excludedFilters.DoesAnyMatch(atr))) {
                    return;
                }
                if(atrFilters.DoesAnyMatch(atr)) {
                    cardReaders.add(cardPCSC);
                    if (observable != null) {
                        CardListStatusChange change = new CardListStatusChange(true, cardPCSC, m_log);
                        observable.notifyObservers(change);
                    }
                }
            } catch (Exception ex) {
                 String msg = "OnCardInserted failed: "+ex.getMessage();
                try {
                         if(m_log!=null) {
                             m_log.WriteLog(ILogger.PRIO_DEBUG,msg);
                         }
                    } catch (Throwable ee) {
                        System.out.println(msg);
                    }
            }
        }
    }

    @Override
    public void OnCardRemove(BasicPCSC cardPCSC) {
        synchronized (cardReaders) {
            // A reader that was filtered out at insert was never added, so its removal sends no
            // notification.
            if (cardReaders.contains(cardPCSC) == false)
                return;
            
            cardReaders.remove(cardPCSC);
            if (observable != null) {
                CardListStatusChange change = new CardListStatusChange(false, cardPCSC, m_log);
                observable.notifyObservers(change);
            }
        }
    }
}

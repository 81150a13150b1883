/*
 * Carries one card event to observers: whether a card became available or left, the reader
 * concerned, and the logger to use.
 */
package com.obvetec.pcsc;

import com.obvetec.logging.ILogger;

public class CardListStatusChange {

    public Boolean m_bCardAvailable = false;
    public BasicPCSC m_Pcsc =null;
    public ILogger m_log=null;
    
    public CardListStatusChange(ILogger log) {
        m_log=log;
    }
    public CardListStatusChange(Boolean bCardAvailable, BasicPCSC Pcsc, ILogger log) {
        m_log=log;
        m_bCardAvailable = bCardAvailable;
        m_Pcsc = Pcsc;
    }
    
   
}

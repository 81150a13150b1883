/*
 * Polls the PC/SC reader list about three times a second on its own thread, keeping one BasicPCSC
 * and one last-seen card flag per reader, and turns differences into callbacks that subclasses
 * override. All list changes and callbacks run while holding the readers lock. StartWatching
 * blocks until the first pass ends; that pass reports cards already inserted but fires no reader
 * attach or remove callbacks.
 */
package com.obvetec.pcsc;

import com.obvetec.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class StatusChangeWatcher extends Thread {

	/**
	 * run and notifyCardStateChanges read cardPresent at the same index as readers, so adds and
	 * removes go to both lists together.
	 */
	private final List<BasicPCSC> readers;
	private final List<Boolean> cardPresent;
	/**
	 * Volatile so the busy wait in StartWatching sees the run loop set it.
	 */
	private volatile boolean initialScanDone = false; 
	private volatile boolean stopRequested = false;
	protected ILogger m_log = null;
	
    public StatusChangeWatcher(ILogger _log)
    {
    	m_log = _log;
    	readers = new ArrayList<BasicPCSC>();
    	cardPresent = new ArrayList<Boolean>();
    }
    
    /**
     * Cards start marked absent; run keeps these readers since their names match, and the first
     * card check after the initial pass reports cards already present.
     */
    protected void Init()
    {
    	synchronized (readers) {
			List<String> pcscReaderNames;
			if ( (pcscReaderNames = BasicPCSC.getReaderList(m_log)) != null ) {
				for(int i = 0; i < pcscReaderNames.size(); i++) {
					try {
						final BasicPCSC reader = new BasicPCSC(pcscReaderNames.get(i), m_log);
						this.readers.add(reader);
						this.cardPresent.add(false);

						logMessage("PCSC_STATUS: added reader " + reader.getReaderName());
					} catch (Exception e) {
						logMessage("EXCEPTION: " + e.getMessage());
					}
				}
			}
		}
    }
    
    private void logMessage(String message) {
    	try {
    		if (m_log != null) m_log.WriteLog(ILogger.PRIO_DEBUG, message);
    	} catch (Throwable t) {
    		System.out.println(message);
    	}
    }
    

    
    public void StartWatching() {
    	if (this.getState() == Thread.State.NEW ) { // only if thread is in NEW state, just to avoid calling multiple times
    		this.initialScanDone = false;
    		this.start();
    		while (!this.initialScanDone) {
    			// busy wait until the first scan has finished
    		}
    	}
    }
    
    public void StopWatching() {
    	// The run loop ends at its next check or sleep, never in the middle of an update.
    	this.stopRequested = true;
    	this.interrupt();
    	this.initialScanDone = false;
    }
    
    public Boolean isReaderAvailable() {
    	if (this.readers.size() > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public int getPhysicalReadersCount() {
    	int pyshicalCount = 0;
    	synchronized (this.readers) {
    		pyshicalCount = this.readers.size();
    		
 		}
    	return pyshicalCount;
    }
    
    @Override
    public void run() {
        try {
            while (!this.stopRequested) {
            	List<String> pcscReaderNames;
            	if ( (pcscReaderNames = BasicPCSC.getReaderList(m_log)) != null ) {

            		synchronized (this.readers) {

            			// Example: tracked A, B, C against names A, C, D removes B and flags true,
            			// true, false, so only D is created below.
            			boolean[] isReaderActive = new boolean[pcscReaderNames.size()];
            			List<BasicPCSC> readersToRemove = new ArrayList<BasicPCSC>();
            			List<Boolean> readersToRemoveCardPresent = new ArrayList<Boolean>();

            			int i;
            			int index;
            			BasicPCSC reader;
            			for (i = 0; i < isReaderActive.length; i++) {
            				isReaderActive[i] = false;
            			}
            			for (i = 0; i < this.readers.size(); i++) {
            				if ((index = pcscReaderNames.indexOf(this.readers.get(i).getReaderName())) < 0) {
            					readersToRemove.add(this.readers.get(i));
            					readersToRemoveCardPresent.add(this.cardPresent.get(i));
            					// cardPresent drops index i first and the log reads readers.get(i)
            					// before its removal, so both lists lose the same reader; i-- then
            					// revisits the element that slid into slot i.
            					this.cardPresent.remove(i);
            					logMessage("PCSC_STATUS: removed reader " + this.readers.get(i).getReaderName());
            					this.readers.remove(i--);
            				}
            				else {
            					isReaderActive[index] = true;
            				}
            			}

            			// A vanished reader that last held a card gets OnCardRemove first, keeping
            			// card events paired.
            			for (i = 0; i < readersToRemove.size(); i++) {

            				if (readersToRemoveCardPresent.get(i)) {
            					logMessage("PCSC_STATUS: card removed " + readersToRemove.get(i).getReaderName());
            					OnCardRemove(readersToRemove.get(i));
            				}
            				if (this.initialScanDone) {
            					OnReaderRemove(readersToRemove.get(i).getReaderName());
            				}
            			}

            			// Unflagged names become readers whose current card state is stored and
            			// reported at once, so notifyCardStateChanges won't repeat it; a name
            			// whose reader fails to construct stays untracked and is retried next
            			// pass.
            			for (i = 0; i < pcscReaderNames.size(); i++) {
            				if (!isReaderActive[i]) {
            					try {
            						reader = new BasicPCSC(pcscReaderNames.get(i), m_log);
            						this.readers.add(reader);
            						logMessage("PCSC_STATUS: added reader " + pcscReaderNames.get(i));

            						if (this.initialScanDone) {
            							OnReaderAttach(reader.getReaderName());
            						}

            						boolean isCardOK = reader.isCardAvailable();
            						this.cardPresent.add(isCardOK);

            						if (isCardOK) {
            							logMessage("PCSC_STATUS: card inserted " + reader.getReaderName());
            							OnCardInsert(reader);
            						}
            					} catch (Exception e) {
            						logMessage("EXCEPTION: " + e.getMessage());
            					}
            				}
            			}
            		}

            		if (this.initialScanDone) { // at this point we know there are no new readers discovered
            			notifyCardStateChanges();
            		}
            	}
            	
                // Set even when getReaderList returned null, so StartWatching returns after one
                // pass whatever its outcome.
                this.initialScanDone = true;
                // 1000/3 is integer division, a 333 ms pause; an interrupt here ends the thread
                // through the catch below.
                sleep(1000/3); // task each 0.33 seconds
            }
        } catch (InterruptedException exception) {
        }
    }
    
	/**
	 * Fires a callback only when stored and current card state differ, then stores the new state.
	 */
	private void notifyCardStateChanges() {
		synchronized (this.readers) {
			int i;
			boolean isNewCardPresent;
			// check card states
			for (i = 0; i < this.readers.size(); i++) {

				isNewCardPresent = this.readers.get(i).isCardAvailable();
				if (isNewCardPresent != this.cardPresent.get(i)) {

					if (isNewCardPresent) {
						logMessage("PCSC_STATUS: card inserted " + this.readers.get(i).getReaderName());
						OnCardInsert(this.readers.get(i));
					}
					else {
						logMessage("PCSC_STATUS: card removed " + this.readers.get(i).getReaderName());
						OnCardRemove(this.readers.get(i));
					}
					this.cardPresent.set(i, isNewCardPresent);
				}
			}

		}
	}
	
	// callback methods
	public void OnReaderRemove(String readerName) {
		
	}
	
	/**
	 * Empty hooks, each called on the watcher thread with the readers lock held, so a slow hook
	 * delays polling and blocks getPhysicalReadersCount elsewhere.
	 */
	public void OnReaderAttach(String readerName) {
		
	}
	
	public void OnCardInsert(BasicPCSC reader) {
		
	}

	public void OnCardRemove(BasicPCSC reader) {
		
	}
}

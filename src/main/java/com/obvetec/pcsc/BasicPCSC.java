/*
 * Connects to one named PC/SC reader through javax.smartcardio and exchanges APDUs with the card
 * in it. setReaderName, or the two-argument constructor, must resolve the terminal first;
 * OpenCardConnection or getATR then open the card that Execute transmits over. isCardAvailable
 * keeps its own probe connection, and on its first call it decides whether to trust isCardPresent
 * or to force a connect. A static busy flag, guarded by the class monitor, makes Execute and
 * getReaderList take turns across all instances.
 */
package com.obvetec.pcsc;

import com.obvetec.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 *
 * versacard basic reader access
 */
public class BasicPCSC {
    private String readerName = "";
    private CardTerminal terminal = null;
    private Card card = null;
    /**
     * Separate connection used only by isCardAvailable in heavy mode, so probing does not replace
     * the card that Execute uses.
     */
    private Card basicCard = null;
    private boolean detectionDone = false; //init at first isCardAvailable call
    private boolean simpleDetection = false; //set as default at first isCardAvailable call

    /**
     * Static, so a failure is logged once across calls and instances until a non-empty reader list
     * clears it.
     */
    private static boolean readerListError = false; 
    private ILogger logger = null;
    /**
     * Set by waitAndAcquire and cleared by release, and read or written only through the
     * synchronized static accessors.
     */
    private static volatile boolean busy = false;
    
    public String getReaderName() {
        return readerName;
    }

    /**
     * Takes the first terminal whose name equals the argument exactly; with no match, terminal
     * stays null, readerName keeps its old value and an exception is thrown.
     */
    public void setReaderName(String name) throws Exception {
        //Get terminal
        TerminalFactory factory = TerminalFactory.getDefault();
        List terminals = factory.terminals().list();
        terminal = null;
        for (int j = 0; j < terminals.size(); j++) {
            if (((CardTerminal) terminals.get(j)).getName().equals(name)) {
                terminal = (CardTerminal) terminals.get(j);
                break;
            }
        }

        if (terminal == null) {
            throw new Exception("BasicPCSC: reader not found.");
        }
        this.readerName = name;
    }

    public BasicPCSC(String name, ILogger log) throws Exception {
        this.logger=log;
        setReaderName(name);
    }

    /**
     * Leaves terminal unset, so isCardAvailable returns false until setReaderName succeeds.
     */
    public BasicPCSC(ILogger log) {
        this.logger=log;
    }

    public void OpenCardConnection() throws Exception{
        logCall("OpenCardConnection",getReaderName());
        // Reuses the existing connection while getBasicChannel still works, and reconnects with
        // any protocol ("*") when it throws.
        if (card == null) {
            card = terminal.connect("*");
        } else {
            try {
                card.getBasicChannel();
            } catch (Exception ex) {
                card = terminal.connect("*");
            }
        }
    }

    public void CloseCardConnection(boolean reset) {
        logCall("CloseCardConnection","into reset="+reset);
        // Disconnect errors are swallowed and the field is cleared anyway, so the next
        // OpenCardConnection connects afresh.
        try {
            card.disconnect(reset);
        } catch (Exception ex) {
        }
        card = null;
    }

    public CardChannel getBasicChannel()throws Exception {
        return card.getBasicChannel();
    }
    public void BeginTransaction()  {
        logCall("BeginTransaction","into");
        // Exceptions from beginExclusive, including those from a null card, are caught and
        // dropped.
        try {
        card.beginExclusive();
        } catch (Exception ex) {
        }
    }

    public void EndTransaction() {
        logCall("EndTransaction","into");
        try {
        card.endExclusive();
        } catch (Exception ex) {
        }
    }

    public byte[] getATR()throws Exception {
       //If card is not connected, open card connection at this point and
       //keep open
       OpenCardConnection();
        return card.getATR().getBytes();
    }

    public boolean isCardAvailable() {
        if ( terminal == null)
            return false;
        try {
            // The first call compares isCardPresent with a real connect attempt: if they agree,
            // simple mode trusts isCardPresent from then on; if they disagree, heavy mode connects
            // on every call.
            if (detectionDone == false) {
                //check whether isCardPresent() agrees with a connect attempt
                try {
                    if (terminal.isCardPresent()) {
                        try {
                            simpleDetection=true;
                            terminal.connect("*");
                        } catch (Exception ex) {
                            simpleDetection=false;
                        }
                    } else {
                        try {
                            simpleDetection=false;
                            terminal.connect("*");
                        } catch (Exception ex) {
                            simpleDetection=true;
                        }
                    }
                    if(simpleDetection)
                        logMessage("PCSC: simple card status detection mode  ("+terminal.getName() +")");
                    else
                        logMessage("PCSC: heavy card status detection mode  ("+terminal.getName()+")");
                    // If isCardPresent itself throws, detectionDone stays false, the check reruns
                    // on the next call, and heavy mode applies meanwhile.
                    detectionDone = true;
                } catch (Exception ex) {
                }
        }
        if ((detectionDone)&&(simpleDetection)) {
            return terminal.isCardPresent();
        } else {
           // Heavy mode: a card counts as available when a connect succeeds, and an existing
           // basicCard is reused while its channel works. A failed connect lands in the outer
           // catch, which drops basicCard and returns false.
           if (basicCard == null) {
                basicCard = terminal.connect("*");
            } else {
                try {
                    logMessage("PCSC: isCardAvailable try basic channel");
                    basicCard.getBasicChannel();
                } catch (Exception ex) {
                    logMessage("PCSC: isCardAvailable try basic channel ex="+ex.getMessage());
                    basicCard = terminal.connect("*");
                }
            }
        return true;
        }
        } catch (Exception ex) {
            logMessage("PCSC: isCardAvailable exception"+ex.getMessage());
            basicCard=null;
            return false;
        }
    }

    /**
     * Holds the global busy flag for the whole exchange, so only one transmit runs at a time
     * across instances; finally frees it even when transmit throws.
     */
    public BasicAPDU Execute(BasicAPDU cmd)throws Exception {
        waitAndAcquire();
            try { //locked
                if (card == null) {
                    throw new Exception("BasicPCSC.Execute: reader not connected");
                }
                CardChannel ch = card.getBasicChannel();
                ResponseAPDU resp =  ch.transmit(new CommandAPDU(cmd.getBytes()));
                // The reply's data and SW arrive separately, so the two-argument BasicAPDU
                // constructor is used.
                return new BasicAPDU(resp.getData(), resp.getSW());
            } finally {
                release();
            }
    }

    /**
     * Returns the names of all terminals the default factory lists, calling list() up to five
     * times, and returns an empty list, never null, on failure or when no reader is present.
     */
    public static List<String> getReaderList(ILogger log) {
        waitAndAcquire();
        try {
            List<String> names = new ArrayList<String>();
            TerminalFactory factory = TerminalFactory.getDefault();
            List terminals = null;

            boolean ok=true; //set to false once a retry was needed
            for(int i=0;i<5;i++) {
                try {
                    terminals = factory.terminals().list();
                    break;
                } catch (Throwable ex1) {
                    // Only the first failed attempt is logged, and "ok" is logged once a later
                    // attempt succeeds.
                    ok=false;
                    if(i==0)
                        writeDebugLog(log,"factory.terminals: "+ex1.getMessage());
                }
            }
            if(terminals == null) {
                throw  new Exception("BasicPCSC: reader not found [1].");
            }

            if(!ok)
                writeDebugLog(log, "factory.terminals: ok");

            if (terminals.size() == 0) {
                if(!readerListError)
                {
                    try {
                        String ftype = factory.getType();
                        writeDebugLog(log,"TerminalFactory: "+ftype);
                        // A factory of type None is replaced by a PC/SC instance, but only in the
                        // local variable, so this call still returns an empty list.
                        if(ftype.equals("None")) {
                            factory = TerminalFactory.getInstance("PC/SC", null);
                        }
                    } catch (Exception ex) {
                        writeDebugLog(log,"Error: "+ex.getMessage());
                        readerListError=true;
                    }
                }
           } else {
                for (int i = 0; i < terminals.size(); i++) {
                    names.add(((CardTerminal) terminals.get(i)).getName());
                }
                readerListError=false;
            }
            return names;
        } catch (Exception ex)  {
            if(!readerListError)
            {
                writeDebugLog(log,"PCSC_ERROR: getReaderList: "+ex.getMessage());
                readerListError=true;
            }
            return new ArrayList<String>();//empty list
        } finally {
            release();
        }
    } 
    
    /**
     * A null logger drops the message; a Throwable from the logger falls back to printing on
     * stdout.
     */
    private static void writeDebugLog(ILogger log, String msg) {
        try {
            if(log!=null) {
                log.WriteLog(ILogger.PRIO_DEBUG,msg);
            }
        } catch (Throwable ex) {
            System.out.println(msg);
        }
    }
    
    private void logMessage(String msg) {
        writeDebugLog(logger, msg);
    }

    private void logCall(String fname, String msg){
        // The hash code tells instances apart in the log.
        writeDebugLog(logger, "[BasicPCSC."+fname+"] this="+this.hashCode()+": "+msg);
    }
    private static synchronized boolean isBusy() {
        return busy;
    }
    
    private static synchronized void setBusy(boolean b) {
        busy = b;
    }
    
    /**
     * Checking and setting the flag both run under the class monitor, so two threads cannot both
     * claim it; the loop re-reads busy after each wait of up to 100 ms.
     */
    private static synchronized void waitAndAcquire() {
        boolean inUse = isBusy();
        while(inUse) {
            try {
                // wait lets go of the lock, so the holder can release meanwhile.
                BasicPCSC.class.wait(100);
            } catch (Throwable ex) {            
            }
            inUse = isBusy();
        }
        setBusy(true);
    }
    
    /**
     * Clears busy unconditionally, so each waitAndAcquire must be paired with exactly one release
     * in a finally block.
     */
    private static synchronized void release() {
        setBusy(false);
    }
}

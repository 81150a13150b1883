/*
 * Manages the key-container map of a smart card reached through IMinidriverCard: a cached copy of
 * the "cmapfile" bytes, split into 0x56-byte entries, held together with the "cardcf" file and the
 * card's free-space figures. Each public container operation first calls loadCardFiles, which
 * reuses the cache unless the card's cardcf bytes differ from the cached ones. Adding, deleting
 * and setting the default container edit the cached map, increment bytes 2 and 4 of the cached
 * cardcf, and call flush_Container(true) to write cmapfile and then cardcf back. Per-key
 * certificates live in files named kxcNN or kscNN, where NN is the entry index in two uppercase
 * hex digits. Root certificates go in a compressed "msroots" file.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;
import com.obvetec.util.Conversions;
import com.obvetec.util.RandomString;

import java.io.FileNotFoundException;
import java.util.Arrays;

public class MDCardKeyContainers {
	/**
	 * Bytes per map entry (86). The UTF-16LE name starts at offset 0 and the flag byte sits at
	 * 0x50, where bit 0x01 marks a used entry and bit 0x02 the default one. The signature key size
	 * is at 0x52-0x53 and the key-exchange size at 0x54-0x55. For example, entry 3's flag byte is
	 * at 3*86+0x50 = 338.
	 */
	private int entrySize=0x56;
	
	private IMinidriverCard card=null;
	/**
	 * Set by the first loadCardFiles call; until then flush_Container writes nothing.
	 */
	private boolean cardLoaded=false;
	private boolean dirty=false;
	private byte[] containerMap=null;
	private byte[] cardCfData=null;
	private IMinidriverCard.CFreeSpaces freeSpaces;
	private ILogger logger=null;
	
	/**
	 * Bit flags for GetContainer's iReadMode. ALL (-1) has every bit set, so it enables both
	 * certificate and PIN reads.
	 */
	public final static int READ_CONTAINER_NONE = 0;
	public final static int READ_CONTAINER_CERT = 1;
	public final static int READ_CONTAINER_PININFO = 2;
	public final static int READ_CONTAINER_ALL = -1;

	
	public MDCardKeyContainers(IMinidriverCard cardMod, ILogger logger) {
		this.logger=logger;
		card=cardMod;
	}
	
	public void init() throws Exception {
	}
	
	/**
	 * The first call reads cmapfile, cardcf and the free spaces. Later calls read only cardcf and
	 * reload the other two when its bytes no longer match the cached copy. That picks up changes
	 * made on the card by other code, but it also replaces any unflushed edits in the cached map.
	 */
	private void loadCardFiles() throws Exception {
		if (cardLoaded==false) {
			containerMap = card.ReadFile("mscp", "cmapfile");
			cardCfData = card.ReadFile(null, "cardcf");
			freeSpaces = card.getFreeSpaces();
			dirty=false;
			cardLoaded=true;
		}
		else {
			//we need to check if cardcf has been updated
			byte[] chkData= card.ReadFile(null, "cardcf");
			if (Arrays.equals(chkData, cardCfData))
				return;
			else {
				containerMap = card.ReadFile("mscp", "cmapfile");
				cardCfData = chkData;
				freeSpaces = card.getFreeSpaces();
				dirty=false;
				cardLoaded=true;
			}
		}
	}

	/**
	 * Writes only after a load, and only when bUpdateCardCF is true. cmapfile is written before
	 * cardcf, so a reader comparing cardcf sees the change only once the map is on the card. A
	 * missing cmapfile is created with the current map's length and then written.
	 */
	public void flush_Container(boolean bUpdateCardCF) throws Exception {
		if (cardLoaded) {
			if (bUpdateCardCF==true) {
				try {
					card.WriteFile("mscp", "cmapfile", containerMap);
				}
				catch (FileNotFoundException e) {
					//create cmapfile
					card.CreateFile("mscp", "cmapfile", containerMap.length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc,false);
					card.WriteFile("mscp", "cmapfile", containerMap);
				}
				dirty=false;
				card.WriteFile(null, "cardcf", cardCfData);
			}
		}
	}
	
	/**
	 * For each certificate of keyCont, creates the card key in slot iContIndex and writes its
	 * certificate file, marks the entry used (and default if requested), and stores the key size.
	 * The name is not written here; AddContainer places it in the entry beforehand. On any failure
	 * it deletes the card container and the most recently named certificate file, zeroes the
	 * entry, flushes map and cardcf, and rethrows.
	 */
	private void createContainer(int iContIndex, IMinidriverCardKeyContainer keyCont) throws Exception {
		loadCardFiles();	

		String szCertFile="";
		try {
			for (int i=0;i<keyCont.getCertCnt();i++) {
				IMinidriverCardKeyContainer.ICert cert=keyCont.getCert(i);
				card.CreateContainer((byte)iContIndex, cert.isPrivateKeyAvailable(), cert.getKeySpec(), cert.getKeySize(), cert.isPrivateKeyAvailable()?cert.getPrivKey():null);
				
				if (cert.getCert().length>0) {
					// Slot 10 gives "kxc0A" for a key-exchange certificate and "ksc0A" otherwise.
					if (cert.getKeySpec()==Minidriver_CardMod.AT_KEYEXCHANGE)
						szCertFile = String.format("kxc%02X", iContIndex);
					else
						szCertFile=String.format("ksc%02X", iContIndex);
					card.CreateFile("mscp", szCertFile, cert.getCert().length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc, false);
					card.WriteFile("mscp", szCertFile, cert.getCert());
				}
				// Assigning rather than OR-ing clears a stale default bit; the default bit is set
				// again below only when keyCont asks for it.
				containerMap[(iContIndex*entrySize)+0x50] = 0x01;
				if (keyCont.isDefault())
					containerMap[(iContIndex*entrySize)+0x50] |= 0x02;
				
				if (cert.getKeySpec()==Minidriver_CardMod.AT_KEYEXCHANGE)
					setKeyExchangeSize(iContIndex, (int)cert.getKeySize());
				else
					setSignatureKeySize(iContIndex, (int)cert.getKeySize());
			}
		} catch (Exception e) {
			if (logger!=null)
				logger.WriteLog(ILogger.PRIO_ERROR,"[MDCardKeyContainers.CreateContainer] Exception occured:"+e.getMessage());
			
			card.DeleteContainer((byte)iContIndex);
			if (szCertFile.length()>0)
				card.DeleteFile("mscp", szCertFile);
			
			Arrays.fill(containerMap, iContIndex*entrySize, ((iContIndex+1)*entrySize), (byte)0x00);
			
			flush_Container(true);
			throw e;
		}
	}
	
    /**
     * Counts entries whose flag byte has bit 0x01 set; trailing bytes shorter than a full entry
     * are ignored.
     */
    public long GetContainerCount() throws Exception
    {
        long KeyContainerFound = 0;
        loadCardFiles();
        
        int i=0;
        while (((i+1)*entrySize)<=containerMap.length)  {
            if ((containerMap[(i*entrySize)+0x50] & 0x01) == 0x01)
                ++KeyContainerFound;
            i++;
        }
        return KeyContainerFound;
    }	

    /**
     * iContIndex counts used entries only, not raw slots: with slots 0 and 2 used and slot 1
     * empty, index 1 returns slot 2 with setKeyIdx(2). A key of each type becomes a cert only when
     * its stored size is non-zero. Failures reading certificate files or the PIN are swallowed,
     * leaving those fields unset.
     */
    public IMinidriverCardKeyContainer GetContainer(int iContIndex, IMinidriverCardKeyContainer prototype, int iReadMode) throws Exception
    {
        long KeyContainerFound = 0;
        loadCardFiles();
        
        int i=0;
        IMinidriverCardKeyContainer contRet;
        while (((i+1)*entrySize)<=containerMap.length)  {
            if ((containerMap[(i*entrySize)+0x50] & 0x01) == 0x01) {
            	++KeyContainerFound;
            }
            if (KeyContainerFound==iContIndex+1) {
            	contRet=prototype.CreateInstance();
            	byte[] buffer = Arrays.copyOfRange(containerMap,(i*entrySize),(i*entrySize)+(2*Minidriver_CardMod.MAX_CONTAINER_NAME_LEN));
            	contRet.setName(new String(buffer,"UTF-16LE"));
            	contRet.setKeyIdx(i);
            	if (getKeyExchangeSize(i)>0) {
            		IMinidriverCardKeyContainer.ICert cert=prototype.CreateCertInstance();
            		String compressedCertFile=String.format("kxc%02X", i);
            		
        			cert.setKeySpec((byte)Minidriver_CardMod.AT_KEYEXCHANGE);
        			cert.setKeySize(getKeyExchangeSize(i));

            		if ((iReadMode&READ_CONTAINER_CERT)==READ_CONTAINER_CERT) {
            			try {
            				cert.setCompressedCertificate(card.ReadFile("mscp", compressedCertFile));
            			} catch (Throwable e) {
            			}
            		}
            		contRet.addCert(cert);
            	}
            	if (getSignatureKeySize(i)>0) {
            		IMinidriverCardKeyContainer.ICert cert=prototype.CreateCertInstance();
            		String compressedCertFile=String.format("ksc%02X", i);
            		
        			cert.setKeySpec((byte)Minidriver_CardMod.AT_SIGNATURE);
        			cert.setKeySize(getSignatureKeySize(i));

            		if ((iReadMode&READ_CONTAINER_CERT)==READ_CONTAINER_CERT) {
            			try {
            				cert.setCompressedCertificate(card.ReadFile("mscp", compressedCertFile));
            			} catch (Throwable e) {
            			}
            		}
                	
            		contRet.addCert(cert);
            	}
            	
            	if ((containerMap[(i*entrySize)+0x50] & 0x02) == 0x02)
            		contRet.setDefault(true);
            	
            	if ((iReadMode & READ_CONTAINER_PININFO)==READ_CONTAINER_PININFO) {
            		try {
            			contRet.setPinId(card.getContainerPin((byte) i));
            		} catch (Throwable e) {}
            	}
            	return contRet;
            }
            i++;
        }
        
        throw new Exception("MDCardKeyContainers.KeyContainer "+iContIndex+ "not found");
    }	
    
	/**
	 * Returns without changes when any of keyCont's certificates is already in a container. A
	 * container with the same name makes its slot the target instead of a free slot.
	 */
	public void AddContainer(IMinidriverCardKeyContainer keyCont) throws Exception {
		// The scan below uses keyCont itself as the prototype for building the containers it
		// compares against.
		long contCount=GetContainerCount();
		int i=0;
		int dwContIndex=-1;
		for (int k=0;k<contCount;k++) {
			IMinidriverCardKeyContainer tmpCont=GetContainer(k, keyCont, READ_CONTAINER_CERT);
			for (int j=0;j<keyCont.getCertCnt();j++) {
				if (tmpCont.isCertIn(keyCont.getCert(j).getCert()))
					return;
			}
			
			if (keyCont.getName().equals(tmpCont.getName())) {
				dwContIndex=tmpCont.getKeyIdx();
				break;
			}
		}
		
		int iAttempt=0;
		// Each pass tries one slot. A failed createContainer has already rolled back its slot, and
		// the loop moves on, giving up after m_dwMaxKeyContainers attempts. When a name matched,
		// every pass targets that same slot.
		while (iAttempt<freeSpaces.m_dwMaxKeyContainers) {

			if (dwContIndex<0)
				i = getNextFreeContainer(i);
			else
				i = dwContIndex;
			
			if (keyCont.getName().length()==0) {
				// Builds a 36-character random hex name. Copying from byte 2 leaves out its first
				// UTF-16 unit, so 70 bytes are written.
				String szContainerName = RandomString.getRandomString("0123456789abcdef", 36L);
				byte[] buffer = szContainerName.getBytes("UTF-16LE");
				System.arraycopy(buffer, 2, containerMap, (i*entrySize), buffer.length-2);
			}
			else {
				byte[] buffer = keyCont.getName().getBytes("UTF-16LE");
				// The copy is capped at MAX_CONTAINER_NAME_LEN-1 UTF-16 units, so it never writes
				// the name field's last unit. A shorter name leaves the rest of the field's bytes
				// as they were.
				System.arraycopy(buffer, 0, containerMap, (i*entrySize), Math.min(buffer.length, 2*(Minidriver_CardMod.MAX_CONTAINER_NAME_LEN-1)));
			}
			
			// Clearing the default bit everywhere first lets createContainer set it on the new
			// entry alone.
			if (keyCont.isDefault()) {
				int k=0;
				while (((k+1)*entrySize)<=containerMap.length)  {
					containerMap[(k*entrySize)+0x50] &= ~0x02;
					k++;
				}
			}
			
			try {
				createContainer(i, keyCont);
				break;
			} catch (Exception e) {
			}
			
			i++;
			iAttempt++;
		}
		// A successful create breaks out with iAttempt below the limit, so reaching the limit
		// means every attempt failed.
		if (iAttempt>=freeSpaces.m_dwMaxKeyContainers)
			throw new Exception("MDCardKeyContainers.AddContainer: Container not created");
		
        // The cardcf counters are bumped after the loop, once a create succeeded. A byte
        // counter wraps from 127 to -128.
        ++cardCfData[2]; //containers were changed
        ++cardCfData[4];

        flush_Container(true);
        // Keeps the cached free-space count in step without rereading it from the card.
        --freeSpaces.m_dwKeyContainerAvailable;		
	}

    /**
     * iKeyIndex 0 removes both keys without checking their sizes. 1 removes only the key-exchange
     * key and 2 only the signature key, each only if its size is non-zero. Errors deleting a
     * certificate file propagate unless bIgnoreErrors is true; otherwise the size is cleared. The
     * card container and the entry go only when neither key remains, and cardcf is bumped and
     * flushed whenever the container is found.
     */
    public void DelContainer(long iContIndex, int iKeyIndex, boolean bIgnoreErrors) throws Exception{
        long KeyContainerFound = 0;
    	loadCardFiles();
        
        int i=0;
        while (((i+1)*entrySize)<=containerMap.length)  {
            if ((containerMap[(i*entrySize)+0x50] & 0x01) == 0x01) {
            	++KeyContainerFound;
            }
            if (KeyContainerFound==iContIndex+1) {
            	if (iKeyIndex==0 || (iKeyIndex==1 && getKeyExchangeSize(i)>0)) {
	                String szCertFile=String.format("kxc%02X", i);
	        		try {
	                    card.DeleteFile("mscp", szCertFile);
	            	} catch (Exception e) { if (bIgnoreErrors==false) throw e; }
	        		setKeyExchangeSize(i, 0);
            	}
            	if (iKeyIndex==0 || (iKeyIndex==2 && getSignatureKeySize(i)>0)) {
	                String szCertFile=String.format("ksc%02X", i);
	        		try {
	                    card.DeleteFile("mscp", szCertFile);
	            	} catch (Exception e) { if (bIgnoreErrors==false) throw e; }
	        		setSignatureKeySize(i, 0);
            	}

            	
            	if (getKeyExchangeSize(i)==0 && getSignatureKeySize(i)==0) {            	
            		card.DeleteContainer((byte)i);	//only delete, if cert file was deleted
                	
                	// If the removed entry was the default, the default bit moves to the first
                	// other used entry, if there is one.
                	if ((containerMap[(i*entrySize)+0x50] & 0x02) == 0x02) {
                    	int k=0;
                    	while (((k+1)*entrySize)<=containerMap.length)  {
                    		if (i!=k) {
	                        	if ((containerMap[(k*entrySize)+0x50] & 0x01)==0x01) {
	    		        			containerMap[(k*entrySize)+0x50] |= 0x02;
	    		        			break;
	                        	}
                    		}
                			k++;
                    	}
                	}
            		Arrays.fill(containerMap, i*entrySize, ((i+1)*entrySize), (byte)0x00);
            	}
                ++cardCfData[2]; //containers were changed
                ++cardCfData[4];

                flush_Container(true);
                return;
            }
            i++;
        }
    	throw new Exception("MDCardKeyContainers.DelContainer: Container "+iContIndex+" not found");
    }	
    
    
    /**
     * dwContainerIndex counts used entries as in GetContainer; the chosen entry gains the default
     * bit and every other entry loses it.
     */
    public void SetDefaultContainer(int dwContainerIndex) throws Exception {
        int KeyContainerFound = 0;
    	loadCardFiles();
        
        int i=0;
        while (((i+1)*entrySize)<=containerMap.length)  {
            if ((containerMap[(i*entrySize)+0x50] & 0x01) == 0x01) {
            	++KeyContainerFound;
            }
            
        	if (KeyContainerFound==dwContainerIndex+1) {
    			containerMap[(i*entrySize)+0x50] = (byte) (containerMap[(i*entrySize)+0x50] | 0x02);
            	
            	int k=0;
            	while (((k+1)*entrySize)<=containerMap.length)  {
            		if (i!=k) {
	            		if ((containerMap[(k*entrySize)+0x50] & 0x02)==0x02) {
	            			containerMap[(k*entrySize)+0x50] &= ~0x02;
	            		}
            		}
        			k++;
            	}

                ++cardCfData[2]; //containers were changed
                ++cardCfData[4];
                flush_Container(true);
                return;
            }
            i++;
        }
    	throw new Exception("MDCardKeyContainers.SetDefaultContainer: Container not found");
	}
    
    /**
     * Returns the uncompressed msroots contents, or an empty array when the file is missing or
     * reading fails. Read failures are logged when a logger is set.
     */
    public byte[] readRootCerts() throws Exception {
    	try {
    		byte[] myData=card.ReadFile("mscp", "msroots");
    		return MDCardKeyContainer.uncompressCert(myData);
    	}
    	catch (FileNotFoundException e) {
    		//does not exist
    	} 
    	catch (Exception e) {
        	if (logger!=null)
        		logger.WriteLog(ILogger.PRIO_ERROR,"[MDCardKeyContainers.readRootCerts] Exception occured:"+e.getMessage());
    	}
    	
    	return new byte[0];
    }
    
    /**
     * Empty data is ignored. Otherwise the data is compressed, and on FileNotFoundException
     * msroots is created with the compressed length before the write.
     */
    public void writeRootCerts(byte[] data) throws Exception {
    	if (data.length==0)
    		return;
    	byte[] realData = MDCardKeyContainer.compressCert(data);
    	try {
			card.WriteFile("mscp", "msroots", realData);
		} catch (FileNotFoundException e) {
			//create msroots
			card.CreateFile("mscp", "msroots", realData.length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc,false);
			card.WriteFile("mscp", "msroots", realData);
		}
    }
    
    /**
     * Returns the first unused entry at or after dwContIndex. If there is none and the card still
     * reports available containers, it appends one zeroed entry and returns its index: a 3-entry
     * (258-byte) map with every entry used grows to 344 bytes and returns 3. Otherwise it throws.
     */
    private int getNextFreeContainer(int dwContIndex) throws Exception
    {
    	loadCardFiles();
        
        while (((dwContIndex+1)*entrySize)<=containerMap.length)  {
            if ((containerMap[(dwContIndex*entrySize)+0x50] & 0x01) != 0x01) {
    			return dwContIndex;
            }
            dwContIndex++;
        }

        if (freeSpaces.m_dwKeyContainerAvailable != 0) {
            //add new entry within the index map 
        	byte[] emptyEntry=new byte[entrySize];
        	Arrays.fill(emptyEntry, (byte)0x00);
        	byte[] newMap = new byte[containerMap.length+emptyEntry.length];
        	System.arraycopy(containerMap, 0, newMap, 0, containerMap.length);
        	System.arraycopy(emptyEntry, 0, newMap, containerMap.length, emptyEntry.length);
        	containerMap = newMap;
            return dwContIndex;
        }
        throw new Exception("MDCardKeyContainers.getNextFreeContainer: Limit reached");
    }
    

    /**
     * Key sizes are 16-bit values stored low byte first, as the setters below write them.
     */
    private int getKeyExchangeSize(int i) {
    	return Conversions.makeWord(containerMap[(i*entrySize)+0x54],containerMap[(i*entrySize)+0x55]);
    }
    
    private int getSignatureKeySize(int i) {
    	return Conversions.makeWord(containerMap[(i*entrySize)+0x52],containerMap[(i*entrySize)+0x53]);
    }
    
    private void setKeyExchangeSize(int i,int size) {
    	containerMap[(i*entrySize)+0x54] = Conversions.loByte(size);
    	containerMap[(i*entrySize)+0x55] = Conversions.hiByte(size);
    }

    private void setSignatureKeySize(int i,int size) {
    	containerMap[(i*entrySize)+0x52] = Conversions.loByte(size);
    	containerMap[(i*entrySize)+0x53] = Conversions.hiByte(size);
    }
}

/*
 * Keeps an in-memory list of X.509 root and sub certificates parsed from a PKCS#7 blob, and
 * rewrites the card's root-certificate store through MDCardKeyContainers.writeRootCerts. Adding or
 * removing a certificate builds a new PKCS#7 SignedData that holds the whole updated list, using
 * the JDK-internal sun.security.pkcs classes. That SignedData has a SHA-1 algorithm entry, plain
 * data content and no signers. Lookups read only the cached array, so setData or an add must run
 * first for them to see anything.
 */
package com.obvetec.cards;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;

public class MDCardRootSubCerts {
	private IMinidriverCard card = null;
    private X509Certificate[] certificates = null;
	private MDCardKeyContainers keyContainers = null;
    
    public MDCardRootSubCerts() {
    }
    
    public MDCardRootSubCerts(IMinidriverCard acosMinidriverX) {
		card = acosMinidriverX;
	}


	/**
	 * Empty input leaves the current list unchanged.
	 */
	public void setData(byte[] rootsubCerts) throws Exception {
    	if (rootsubCerts.length==0)
    		return;
    	
    	certificates = new PKCS7(rootsubCerts).getCertificates();
    }
   
    public int getCertCount() throws Exception
    {
   	if (certificates==null)
   		return 0;
   	return certificates.length;
    }
    
    public X509Certificate getCertificate(int iCertNum) throws Exception
    {
    	return certificates[iCertNum];
    }
    
    public X509Certificate[] getCertificate() throws Exception
    {
    	return certificates;
    }
    
    /**
     * Throws if cert is already listed. After the write succeeds, the list is replaced by parsing
     * the same bytes again.
     */
    public void addRootSubCertificate(X509Certificate cert) throws Exception {
    	keyContainers = new MDCardKeyContainers(card,null);

    	byte[] p7Cert = getP7DerEncodedCertificate(cert);
		keyContainers.writeRootCerts(p7Cert);
		setData(p7Cert);
    }
    
    public void removeRootSubCertificate(X509Certificate cert) throws Exception {
    	
    }
    
    /**
     * iCertNum must be in 0..count-1. The new array is one slot shorter, and an index outside that
     * range leaves no room for every copied entry. The cached list changes only after the write.
     */
    public void removeRootSubCertificate(int iCertNum) throws Exception {
    	keyContainers = new MDCardKeyContainers(card,null);
    
    	int iCertCnt = getCertCount();
    	
    	int iNewSize=0;
    	if (iCertCnt == 1)
    		iNewSize=0;
    	else
    		iNewSize=iCertCnt-1;
    	
    	X509Certificate[] certEntries = new X509Certificate[iNewSize];
    	int iPos=0;
    	for (int i=0;i<iCertCnt;i++) {
	        if (iCertNum != i) {
	        	certEntries[iPos]=certificates[i];
	        	++iPos;
	        }
    	}
    	AlgorithmId[] sha1=new AlgorithmId[1];
    	sha1[0]=AlgorithmId.get("SHA");
    	ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
    	SignerInfo[] signerInfos = new SignerInfo[0];
    	
        PKCS7 p7 = new PKCS7(sha1, contentInfo, certEntries, signerInfos);
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
        p7.encodeSignedData(bout);
		keyContainers.writeRootCerts(bout.toByteArray());
		certificates = certEntries;
    }
    
	/**
	 * Appends rootCert after the current certificates, keeping their order. A duplicate, by
	 * equals, throws a message-less Exception before anything is encoded.
	 */
	public byte[] getP7DerEncodedCertificate(X509Certificate rootCert) throws Exception {
		X509Certificate[] certEntries = new X509Certificate[getCertCount()+1];
		int i=0;
		for (;i<getCertCount();i++) {
			if (certificates[i].equals(rootCert))
				throw new Exception();
			certEntries[i]=certificates[i];
		}
		certEntries[i]=rootCert;
    	AlgorithmId[] sha1=new AlgorithmId[1];
    	sha1[0]=AlgorithmId.get("SHA");
    	
        ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
    	SignerInfo[] signerInfos = new SignerInfo[0];
    	
        PKCS7 p7 = new PKCS7(sha1, contentInfo, certEntries, signerInfos);
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
        p7.encodeSignedData(bout);
        return bout.toByteArray();
	}
	
    /**
     * Checks only the cached list, not the card.
     */
    public boolean isCertPresentOnCard(X509Certificate Cert) throws Exception
    {
        int i=0;
        int iCertCnt = getCertCount();
        
        while (i<iCertCnt)  {
            if (certificates[i].equals(Cert)) {
                return true;
            }
            i++;
        }
        return false;
    }

    public X509Certificate getX509Certificate(int iCertNum) throws Exception
    {
        return certificates[iCertNum];
    }

}

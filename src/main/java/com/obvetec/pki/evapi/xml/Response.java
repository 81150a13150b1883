/*
 * Plain holder for one eVerifier reply: PKCS#7 content and data, an S/MIME blob, PKCS#1 content,
 * signer and chain certificates, status codes and transaction details. EVAPI reads the PKCS#7
 * status, content and signer certificate. It also writes back stripped data and the S/MIME blob,
 * so the object is changed after ConnectionHandler returns it.
 */
package com.obvetec.pki.evapi.xml;

public class Response {
    // Members
    private String pkcs7Content = null;
    private String pkcs7Data = null;
    private String smimeBlob = null; // SMIME formatted signature
    private String pkcs1Content = null;
    /**
     * For /verifycert replies, EVAPI also reads the certificate verification status value from
     * this object.
     */
    private X509 signerCert = null;
    private X509 chainCert = null;
    // Status
    private int pkcs7StatusValue = -1;
    private String pkcs7StatusString = null;
    private int transactionStatusValue = -1;
    private String transactionStatusString = null;
    // Transaction
    private String transactionIDValue = null;
    private String transactionConfig = null;
    private String transactionType = null;

    // Methods
    public int getPkcs7StatusValue() {
        return pkcs7StatusValue;
    }

    public String getPkcs7Content() {
        return pkcs7Content;
    }

    public String getPkcs7Data() {
        return pkcs7Data;
    }

    public String getSmimeBlob() {
        return smimeBlob;
    }

    public String getPkcs1Content() {
        return pkcs1Content;
    }

    public String getPkcs7StatusString() {
        return pkcs7StatusString;
    }

    public String getTransactionStatusString() {
        return transactionStatusString;
    }

    public int getTransactionStatusValue() {
        return transactionStatusValue;
    }

    public X509 getSignerCert() {
        return signerCert;
    }

    public X509 getChainCert() {
        return chainCert;
    }

    public String getTransactionConfig() {
        return transactionConfig;
    }

    public String getTransactionIDValue() {
        return transactionIDValue;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setPkcs7StatusValue(int pkcs7StatusValue) {
        this.pkcs7StatusValue = pkcs7StatusValue;
    }

    public void setPkcs7Content(String pkcs7Content) {
        this.pkcs7Content = pkcs7Content;
    }

    public void setPkcs7Data(String pkcs7Data) {
        this.pkcs7Data = pkcs7Data;
    }

    public void setSmimeBlob(String smimeBlob) {
        this.smimeBlob = smimeBlob;
    }

    public void setPkcs1Content(String pkcs1Content) {
        this.pkcs1Content = pkcs1Content;
    }

    public void setPkcs7StatusString(String pkcs7StatusString) {
        this.pkcs7StatusString = pkcs7StatusString;
    }

    public void setTransactionStatusString(String transactionStatusString) {
        this.transactionStatusString = transactionStatusString;
    }

    public void setTransactionStatusValue(int transactionStatusValue) {
        this.transactionStatusValue = transactionStatusValue;
    }

    public void setSignerCert(X509 signerCert) {
        this.signerCert = signerCert;
    }

    public void setChainCert(X509 chainCert) {
        this.chainCert = chainCert;
    }

    public void setTransactionConfig(String transactionConfig) {
        this.transactionConfig = transactionConfig;
    }

    public void setTransactionIDValue(String transactionIDValue) {
        this.transactionIDValue = transactionIDValue;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

}

/*
 * Holds the fields of one eVerifier request and renders them as XML text in getXML(). requestType
 * picks the shape of the body: /verify wraps a PKCS#7 signature and /verifycert wraps an X.509
 * certificate. Any other value, including /sign, builds a signing request with timestamp, receipt
 * and report sections. Setters can be called in any order before getXML. Field values are escaped,
 * while the header and tags are fixed text.
 */
package com.obvetec.pki.evapi.xml;

public class Request {
    // Members
    private String pkcs7signature = null;
    private String b64DataToSign = null;
    private String verifyCertX509PEM = null;
    private boolean enableOCSP = true;
    private boolean enableFlag = false;
    /**
     * Default id sent when none is set; it is escaped into the Transaction element.
     */
    private String transactionID = "1234";
    // Request type; either verify, verifycert or sign
    // The types differ in structure of the XML
    private String requestType = "/verify";

    /*
     * Key value for the version field in the request XML. Used when getting the
     * correct version field in the XML request.
     */
    public static final String VERSION_KEY = "version";

    /*
     * Tag to look for in XML files.
     */
    public static final String TAG_XML_HEADER = "<?xml version";
    public static final String TAG_EVERIFIER_XML = "<eVerifier.request version";
    public static final String TAG_EVERIFIER_REQUEST = "eVerifier.request";
    public static final String TAG_EVERIFIER_RESPONSE = "eVerifier.response";
    public static final String TAG_EVERIFIER_REQUEST_XML = "<eVerifier.request version";
    public static final String TAG_EVERIFIER_RESPONSE_XML = "<eVerifier.response version";

    public static final String TAG_EVERIFIER_DOCTYPE_XML = "<!DOCTYPE eVerifier.request SYSTEM \"/dtd/Request.dtd\">";
    /**
     * Closes the version attribute and the opening tag begun by TAG_EVERIFIER_REQUEST_XML, giving
     * <eVerifier.request version="1.4.0">.
     */
    public static final String TAG_EVERIFIER_VERSION = "=\"1.4.0\">\n";

    // XML header and version to be used in requests
    public static final String TAG_EVERIFIER_COMPLETE_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + TAG_EVERIFIER_DOCTYPE_XML + "\n" + TAG_EVERIFIER_REQUEST_XML + TAG_EVERIFIER_VERSION;

    // Timestamp related tags
    public static final String TIMESTAMP_TYPES[] = { "content", "signature",
        "esc", "certCRL", "archive", "hash" };
    /**
     * Signature timestamp section switched off; only the signing body appends it.
     */
    private static final String timestampBlock = "\n<TimeStamp type=\""
        + TIMESTAMP_TYPES[1] + "\">\n" + "<Off>1</Off>\n</TimeStamp>";
    private static final String signerTimestampBlock = "\n<SignerInfo>\n<TimeStamp type=\""
        + TIMESTAMP_TYPES[1] + "\">\n" + "<Add>1</Add>" + "\n</TimeStamp>"
        + "</SignerInfo>";

    // Methods
    public String getB64DataToSign() {
        return b64DataToSign;
    }

    public String getVerifyCertX509PEM() {
        return verifyCertX509PEM;
    }

    public boolean isEnableOCSP() {
        return enableOCSP;
    }

    public String getPkcs7signature() {
        return pkcs7signature;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setB64DataToSign(String b64DataToSign) {
        this.b64DataToSign = b64DataToSign;
    }

    public void setVerifyCertX509PEM(String verifyCertX509PEM) {
        this.verifyCertX509PEM = verifyCertX509PEM;
    }

    public void setEnableOCSP(boolean enableOCSP) {
        this.enableOCSP = enableOCSP;
    }

    public void setPkcs7signature(String pkcs7signature) {
        this.pkcs7signature = pkcs7signature;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Escapes the five XML special characters, e.g. a<b&c becomes a&lt;b&amp;c. A null input stays
     * null, and string concatenation in getXML then writes it as the text null.
     */
    public static String escapeXml(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Comparisons ignore case, so "/SIGN" behaves like "/sign". A null requestType fails at the
     * first comparison and ends as the generic exception below.
     */
    public String getXML() throws Exception {
        try {
            String req = TAG_EVERIFIER_COMPLETE_HEADER;
            // Each branch leaves elements open that the code below must close. /verify leaves
            // Pkcs7 and X509 open, /verifycert only X509. The sign branch closes its Pkcs7 and
            // opens an encrypt X509.
            if (requestType.equalsIgnoreCase("/verify")) {
                req += "<Pkcs7>\n<Pkcs7.data encoding=\"base64\">"
                    + escapeXml(pkcs7signature)
                    + "</Pkcs7.data>\n<X509 type=\"signer\">";
            } else if (requestType.equalsIgnoreCase("/verifycert")) {
                req += "<X509 type=\"signer\">\n" +
                    "<X509.data encoding=\"base64\">" + escapeXml(verifyCertX509PEM)
                    + "</X509.data>";
            } else {
                req += "<Pkcs7>\n<Pkcs7.content encoding=\"base64\">"
                    + escapeXml(b64DataToSign)
                    + "</Pkcs7.content>\n</Pkcs7>\n<X509 type=\"encrypt\">";
            }
            // Add OCSP to request
            if (enableOCSP)
                req += "\n<Ocsp>\n<Off>0</Off>\n</Ocsp>\n";
            else
                req += "\n<Ocsp>\n<Off>1</Off>\n</Ocsp>\n";
            req += "</X509>";
            // Only /verify still has Pkcs7 open at this point, so only that branch closes it. The
            // sign branch appends its trailer sections instead.
            if (requestType.equalsIgnoreCase("/sign")) {
                req += timestampBlock;
                req += "\n<Receipt>\n<Off>1</Off>\n</Receipt>";
                req += "\n<Report>\n<Off>1</Off>\n</Report>\n";
            } else if (requestType.equalsIgnoreCase("/verify")) {
                req += " <SignerInfo>\n  </SignerInfo>\n";
                req += "</Pkcs7>";
            }
            req += "<Transaction>\n<Transaction.id>" + escapeXml(transactionID)
                + "</Transaction.id>\n</Transaction>\n";
            req += "</eVerifier.request>";
            return req;
        } catch (Throwable t) {
            throw new Exception(
                    "Failed to represent eVerifier request object as an XML document.");
        }
    }

}

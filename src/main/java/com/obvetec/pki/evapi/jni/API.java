/*
 * Builds request bodies for five certificate and PKCS#7 operations and sends them to the native
 * library. Each body is either an XML document with the values escaped, or a URL-encoded form
 * string. Each public method picks its command code and passes the body to sendRequest.
 * sendRequest goes through one synchronized native wrapper, accepts only reply code 200, and
 * URL-decodes the reply text. The native handle given at construction goes with every call, and
 * only code in this package can create an instance.
 */
package com.obvetec.pki.evapi.jni;

import static com.obvetec.pki.evapi.xml.Request.escapeXml;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 *
 * Access to the vSEC:ID Server API through the native library
 */

public class API {    
    public static final int TCK_API_SUCCESS = 0;

    /**
     * Charset name used both to URL-encode form values and to decode replies, so outgoing and
     * incoming text agree on UTF-8.
     */
    public static final String ENC = "UTF-8";

    /**
     * Opaque native instance handle, set once by the constructor and passed unchanged to
     * processRequest on every request.
     */
    private long handle = 0;

    /**
     * Package-private, so instances come only from code in this package, such as the factory that
     * obtains the handle.
     */
    API(long handle) {
        this.handle = handle;
    }
        
    // vSEC:ID Server API    
    // Command codes are the operation number plus 512 for XML requests or 256 for form-encoded requests.

    /**
     * Verify the digital signatures on the indicated PKCS#7 object. 
     */    
    public String verify(boolean xmlFlag, String pkcs7) throws APIException, UnsupportedEncodingException {        
        String s;
        if (xmlFlag) {
            // The argument goes into the XML as escaped text; the form branch URL-encodes it.
            s = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\r\n"+
                "<vSEC_ID.request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5.0\">\r\n"+
                "<Pkcs7>\r\n"+
                "<Pkcs7.data encoding=\"base64\" used_for=\"verify, decrypt\">"+escapeXml(pkcs7)+"</Pkcs7.data>\r\n"+
                "</Pkcs7>\r\n"+
                "</vSEC_ID.request>";             
        } else {
            // URL-encoding keeps base64 intact in the form body: '+' becomes %2B, '/' becomes %2F
            // and '=' becomes %3D.
            s = "pkcs7.data=" + URLEncoder.encode(pkcs7, API.ENC);                            
        }                       
        // verify is operation 1, giving command 513 for XML or 257 for form.
        return sendRequest(1 + (xmlFlag ? 512 : 256), s);    
    }    

    /**
     * Sign the indicated content and return the signed content in a PKCS#7 object. 
     */    
    public String sign(boolean xmlFlag, String content) throws APIException, UnsupportedEncodingException {
        String s;        
        if (xmlFlag) {
            s = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\r\n"+
                "<vSEC_ID.request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5.0\">\r\n"+
                "<Pkcs7>\r\n"+
                "<Pkcs7.content encoding=\"binary\" used_for=\"verify, translate, sign, encrypt\">"+escapeXml(content)+"</Pkcs7.content>\r\n"+
                "</Pkcs7>\r\n"+
                "</vSEC_ID.request>";                             
        } else {
            // In the form branch, spaces in the content become '+', so "Test data" is sent as
            // "data.binary=Test+data".
            s = "data.binary=" + URLEncoder.encode(content, API.ENC);        
        }                       
        // sign is operation 2, giving command 514 or 258.
        return sendRequest(2 + (xmlFlag ? 512 : 256), s);
    }

    /**
     * Decrypt the indicated PKCS#7 object. 
     */    
    public String decrypt(boolean xmlFlag, String pkcs7) throws APIException, UnsupportedEncodingException {
        String s;        
        if (xmlFlag) {
            s = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\r\n"+
                "<vSEC_ID.request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5.0\">\r\n"+
                "<Pkcs7>\r\n"+
                "<Pkcs7.data encoding=\"base64\" used_for=\"verify, decrypt\">"+escapeXml(pkcs7)+"</Pkcs7.data>\r\n"+
                "</Pkcs7>\r\n"+
                "</vSEC_ID.request>";  
        } else {
            s = "pkcs7.data=" + URLEncoder.encode(pkcs7, API.ENC);            
        }                       
        // The body matches verify exactly; only the command differs, 515 or 259, so the operation
        // number alone selects decrypt.
        return sendRequest(3 + (xmlFlag ? 512 : 256), s);
    }    

    /**
     * Encrypt the indicated content and return the encrypted content in PKCS#7 format
     */    
    public String encrypt(boolean xmlFlag, String content, String cert) throws APIException, UnsupportedEncodingException {
        // encrypt is operation 4, so the command is 516 or 260. Both content and cert go into the
        // XML as escaped text.
        String s;        
        if (xmlFlag) {
            s = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\r\n"+
                "<vSEC_ID.request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5.0\">\r\n"+
                "<Pkcs7>\r\n"+
                "<Pkcs7.content encoding=\"binary\" used_for=\"verify, translate, sign, encrypt\">"+escapeXml(content)+"</Pkcs7.content>\r\n\r\n"+            
                "<X509 type=\"encrypt\">\r\n"+        
                "<X509.data encoding=\"base64\" used_for=\"verify, translate, encrypt, verifycert\">"+escapeXml(cert)+"</X509.data>\r\n"+
                "</X509>"+
                "</Pkcs7>"+
                "\r\n</vSEC_ID.request>";        
        } else {
            // Each value is encoded on its own, so an '&' or '=' inside content or cert cannot
            // split or add form fields.
            s = "data.binary=" + URLEncoder.encode(content, API.ENC) + "&x509.data=" + URLEncoder.encode(cert, API.ENC);        
        }                       
        return sendRequest(4 + (xmlFlag ? 512 : 256), s); 
    }    

    /**
     * Verify the indicated X.509 certificate.
     */    
    public String verifyCert(boolean xmlFlag, String cert) throws APIException, UnsupportedEncodingException {
        String s;        
        if (xmlFlag) {
            // The certificate is marked type "signer" here, while encrypt marks its certificate
            // type "encrypt".
            s = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\r\n"+
                "<vSEC_ID.request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5.0\">\r\n"+
                "<X509 type=\"signer\">\r\n"+
                "<X509.data encoding=\"base64\" used_for=\"verify, translate, encrypt, verifycert\">"+escapeXml(cert)+"</X509.data>\r\n"+
                "</X509>\r\n"+
                "</vSEC_ID.request>";                        
        } else {
           s = "x509.data=" + URLEncoder.encode(cert, API.ENC);                   
        }                       
        // verifyCert is operation 5, giving command 517 or 261.
        return sendRequest(5 + (xmlFlag ? 512 : 256), s);
    }
    
    
    // Internals

    // JNI wrappers
    private native long processRequest(long handle, long command, String request, StringBuffer response);    
    /**
     * Synchronized on this instance, so threads sharing the one factory-made API run their native
     * calls one at a time.
     */
    private synchronized long submitRequest(long handle, long command, String request, StringBuffer response) {
        return processRequest(handle, command, request, response);
    }

    /**
     * Submit a request to the server.     
     * Returns the URL-decoded server response.   
     */
    private String sendRequest(long cmd, String request) throws APIException {
        try {            
            // Empty buffer handed to the native call, which writes the reply text into it.
            StringBuffer response = new StringBuffer("");                   
            long rc = submitRequest(handle, cmd, request, response);
            // Only 200 counts as success here; any other code raises, including 0, which is
            // TCK_API_SUCCESS.
            if (rc != 200) {
                throw new APIException("Invalid response code: "+rc);
            }
            // Decoding turns '+' into a space and %XX sequences into UTF-8 characters, so callers
            // get plain text such as "pkcs7.status=0".
            return URLDecoder.decode(response.toString(),API.ENC);
        } catch (Throwable x) {
            // This also catches the APIException thrown just above and any native linkage error,
            // and rewraps them. A bad code thus yields "Failed to process the request Invalid
            // response code: 500". The message is logged twice, since each APIException logs when
            // it is built.
            throw new APIException("Failed to process the request " + (null != x.getMessage() ? x.getMessage() : ""));
        }
    }    
      
    static void log(String msg) {        
        // Plain standard-output logging, shared by the factory and exception classes.
        System.out.println(msg);
    }
        
    static void logException(Throwable x) {        
        // Prints the stack trace to standard error.
        x.printStackTrace();
    }   
}

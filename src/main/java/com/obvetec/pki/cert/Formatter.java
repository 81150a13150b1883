package com.obvetec.pki.cert;

import com.obvetec.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Converts certificates between PEM text, DER bytes and X509Certificate. Most methods rethrow any
 * failure as a plain Exception with a fixed message, and the cause is not kept.
 */
public class Formatter
{
  /** The length of one line in PEM. */
  public static final int PEM_LINE_LEN = 64;

  /** RFC1421 Base64 alphabet. */
  public static final String BASE_64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

  /**
   * Base64 encodes the data and wraps the lines when needed.
   * @param certBytes - The certificate in DER format as bytes.
   * @return The pem formatted cert.
   * @throws Exception
   */
  public static String derToPem(byte[] certBytes) throws Exception
  {
    try
    {
      String output = Base64.encode(certBytes);
      // The newline before the END line is needed because addLineBreaks puts none after the last
      // line.
      output = "-----BEGIN CERTIFICATE-----\n" + addLineBreaks(output, PEM_LINE_LEN) +
          "\n-----END CERTIFICATE-----";
      return output;
    }
    catch(Throwable th)
    {
      throw new Exception("[Certificate Formatter] Failed to convert cert from DER to PEM format.");
    }
  }

  /**
   * Adds a line break after every numberOfChars chars.
   * @param data - The data to slice.
   * @param numberOfChars - Number of chars per line.
   * @return The formatted data.
   * @throws Exception
   */
  public static String addLineBreaks(String data, int numberOfChars) throws Exception
  {
    // numberOfChars must be positive. With 64, a 130-char input becomes 64, newline, 64, newline,
    // 2, and a 128-char input gets no trailing newline. Empty data gives "".
    int numCharCount = data.length();
    String out = "";
    int i = 0;
    while(numCharCount > 0)
    {
      if(numCharCount > numberOfChars)
      {
        out += data.substring(i , i + numberOfChars) + "\n";
        numCharCount -= numberOfChars;
        i += numberOfChars;
      }
      else // last line
      {
        out += data.substring(i);
        // Any non-positive value ends the loop.
        numCharCount = -1;
      }
    } // while
    return out;
  }
  


  /**
   * Any parse failure becomes a plain Exception, including when certBytes is null.
   */
  public static X509Certificate derToX509(byte[] certBytes) throws Exception
  {
    X509Certificate x509cert = null;
    try
    {
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
 	  	x509cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
    }
    catch(java.lang.Throwable th)
    {
      throw new Exception("[Certificate Formatter] Failed to convert certificate from DER to X509 format.");
    }
    return x509cert;
  }



  /**
   * Reads a certificate file, can handle both PEM and DER formats.
   * @param file
   * @return The PEM formatted certificate.
   * @throws Exception
   */
  public static String getCertificateFromFile(String file) throws Exception
  {
    // The format is chosen only by extension, all upper or all lower case, so ".Pem" is rejected.
    // PEM content is returned as read, without parsing.
    try
    {
      // If cert is in PEM format.
      if(file.endsWith(".PEM") ||
         file.endsWith(".pem"))
      {
        // Read certificate.
        return readPemFile(file);
      }
      else // Maybe in DER format.
      {
        if(file.endsWith(".DER") ||
           file.endsWith(".der"))
        {
          // Convert from DER to PEM and then return.
          return derToPem(readDerFile(file));
        }
        else // Unknown.
        {
          throw new Exception("Unknown file type. Only PEM and DER are supported.");
        }
      }
    }
    catch(Throwable th)
    {
      throw new Exception("[Certificate Formatter] Failed to read certificate. " + th.getMessage());
    }
  }

  /**
   * Get CN part of SUBJECT.
   * @param certBytes - The DER formatted cert as bytes.
   * @return
   * @throws Exception
   */
  public static String getCN(byte[] certBytes) throws Exception
  {
    // Throws if the subject has no CN field.
    String fromSubjectField = "CN";
    return extractSubjectField(getSubject(certBytes), fromSubjectField);
  }

  /**
   * Get CN part of SUBJECT.
   * @param certPem - The formatted cert as string.
   * @return
   * @throws Exception
   */
  public static String getCN(String certPem) throws Exception
  {
    return getCN(pemToDer(certPem));
  }


  /**
   * Compare two pem certificates.
   * @param pemCertOne
   * @param pemCertTwo
   * @return True if cert one and cert two are same.
   */
  public static boolean isSameCert(String pemCertOne ,
                                   String pemCertTwo)
  {
    try
    {
      // Texts are compared exactly first, then with headers and line breaks stripped, so the same
      // certificate wrapped differently still counts as equal. A null argument ends as false.
      if(pemCertOne.equals(pemCertTwo))
      {
        return true;
      }
    }
    catch(Throwable th){};
    
    // Strip down certificate and compare.
    try
    {
      // The reassigned stripped strings are what the DER stage below receives.
      pemCertOne = new String(strip(pemCertOne));
      pemCertTwo = new String(strip(pemCertTwo));
      if(pemCertOne.equals(pemCertTwo))
      {
        return true;
      }
    }
    catch(Throwable th){};
    
    // Compare certificates as DER format.
    try
    {
      if(!java.util.Arrays.equals(pemToDer(pemCertOne), pemToDer(pemCertTwo)))
      {
        return false;
      }
      return true;
    }
    catch(Throwable th)
    {
      return false;
    }
  }

  /**
   * Coverts a PEM formatted cert string to a byte representation of
   * the DER certificate.
   * @param pemCert The PEM formatted cert.
   * @return The byte formatted cert in DER presentation.
   * @throws Exception
   */
  public static byte[] pemToDer(String pemCert) throws Exception
  {
    try
    {
      // Accepts full PEM, PEM without BEGIN/END markers, or bare base64.
      return Base64.decoder(strip(pemCert));
    }
    catch(Throwable th)
    {
      throw new Exception("[Certificate Formatter] Failed to convert certificate from PEM to DER");
    }
  }


  /**
   * Takes a PEM encoded certificate and returns a X509 certificate.
   * @param pem
   * @return
   * @throws Exception
   */
  public static X509Certificate pemToX509(String pem) throws Exception
  {
    byte[] der = pemToDer(pem);
    return derToX509(der);
  }


  private static byte[] readDerFile(String file) throws Exception
  {
    try
    {
      FileInputStream fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis);

      int length = bis.available();
      byte[] rawCertificate = new byte[length];
      bis.read(rawCertificate);

      bis.close();
      fis.close();

      return rawCertificate;
    }
    catch(Throwable th)
    {
      throw new Exception("Failed to read DER cert: " + file);
    }
  }

  private static String readPemFile(String file) throws Exception
  {
    try
    {
      FileInputStream fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis);

      int length = bis.available();
      byte[] rawCertificate = new byte[length];
      bis.read(rawCertificate);

      bis.close();
      fis.close();

      // Decoded with the platform default charset.
      return (new String(rawCertificate));
    }
    catch(Throwable th)
    {
      throw new Exception("Failed to read PEM cert: " + file);
    }
  }

  /**
   * Strips away any "-----BEGIN CERTIFICATE-----" or "-----END CERTIFICATE-----" tags
   * and removes the line breaks etc.
   * @param cert The X509 cert as String.
   * @return The stripped down cert.
   * @throws Exception
   */
  public static char[] strip(String cert) throws Exception
  {
    // Strip away any "-----BEGIN CERTIFICATE-----" or "-----END CERTIFICATE-----" tags.
    try
    {
      String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
      String END_CERT = "-----END CERTIFICATE-----";
  
      // Remove noise from start.
      int i = cert.indexOf(BEGIN_CERT);
      if(i >= 0)
      {
        cert = cert.substring(i + BEGIN_CERT.length() , cert.length());
      }
  
      // Remove noise from end.
      i = cert.indexOf(END_CERT);
      if(i >= 0)
      {
        cert = cert.substring(0 , i);
      }
    }
    catch(Throwable th){};

    // Remove any line breaks.
    return stripUnAllowedChars_arr(cert, BASE_64_ALPHABET);
  }

  /**
   * Checks if each char is an allow character.
   * @param cert The cert to check.
   * @param allowed Allowed chars.
   * @throws Exception
   */
  public static char[] stripUnAllowedChars_arr(String cert, String allowed) throws Exception
  {
    try
    {
      char[] ccert = cert.toCharArray();
      char[] cres = new char[ccert.length];
  
      int kept = 0;
      // Verify each character.
      for(int i = 0 ; i < ccert.length ; i++)
      {
        // Check if char is allowed.
        if(-1 < allowed.indexOf(ccert[i]))
        {
          cres[kept++] = ccert[i];
        }
      }
      // Trims the buffer to the count of kept characters.
      return (new String(cres  , 0 , kept)).toCharArray();
    }
    catch(Throwable th)
    {
      throw new Exception("Failed to strip down PEM certificate.");
    }
  }


  /**
   * Get details from certificate.
   * @param pemCert The cert in pem format.
   * @return The details as a String Arr. [Subject, Issuer, ExpiryDate].
   * @throws Exception
   */
  public static String[] getCertificateDetails(String pemCert) throws Exception
  {
    try
    {
      // Order is subject, issuer, expiry, with the expiry given as Date.toString text.
      String[] details = new String[] {"" , "" , ""};
      X509Certificate x509cert = derToX509(pemToDer(pemCert));
  
      // Subject.
      details[0] = x509cert.getSubjectDN().toString();
      // Issuer.
      details[1] = x509cert.getIssuerDN().toString();
      // Expiry date.
      details[2] = x509cert.getNotAfter().toString();
      return details;
    }
    catch(Throwable t)
    {
      throw new Exception("[Certificate Formatter] Failed to get details from certificate.");
    }
  }

  /**
   * Convenience method to get SUBJECT from cert.
   * @param certDER The cert as bytes, DER format.
   * @return The SUBJECT part of the certificate.
   * @throws Exception
   */
  public static String getSubject(byte[] certDER) throws Exception
  {
    try
    {
      X509Certificate x509cert = derToX509(certDER);
      return x509cert.getSubjectDN().toString();
    }
    catch(Throwable th)
    {
      throw new Exception("[Certificate Formatter] Failed to get SUBJECT from certificate.");
    }
  }
  
  /**
   * Convenience method to get SUBJECT from cert.
   * @param certPEM The cert as String, PEM format.
   * @return The SUBJECT part of the certificate.
   * @throws Exception
   */
  public static String getSubject(String certPEM) throws Exception
  {
    return getSubject(pemToDer(certPEM));
  }
  
  private static String extractSubjectField(String subject, String fromSubjectField) throws Exception
  {
    try
    {
      String toSearch = fromSubjectField + "=";
      int i = 0;
      // Looks for the field name in the given case first, and falls back to lower case only if it
      // is absent.
      i = subject.indexOf(toSearch) >= i ? subject.indexOf(toSearch) : subject.indexOf(toSearch.toLowerCase());
      if(i < 0)
        throw new Exception();
      // The value starts right after '=' and runs to the next comma or to the end. For example,
      // "CN=host1, O=Org" gives "host1".
      int valueStart = i + toSearch.length();
      int valueEnd = subject.indexOf(',' , valueStart);
      String output = null;
      // Here valueEnd is -1, meaning no comma follows, so the field is the last one.
      if(valueEnd < valueStart)
        output = subject.substring(valueStart);
      else
        output = subject.substring(valueStart, valueEnd);
      return output;
    }
    catch(Throwable th)
    {
      throw new Exception("[Certificate Formatter] Failed to get " + fromSubjectField + " from subject field in certificate.");
    }
  }
  
  /**
   * @param certPEM
   * @return
   * @throws Exception
   */
  public static String getUID(String certPEM) throws Exception
  {
    return getUID(pemToDer(certPEM));
  }

  /**
   * @param certDER
   * @return
   * @throws Exception
   */
  public static String getUID(byte[] certDER) throws Exception
  {
    String subject = getSubject(certDER);
    return getUIDFromSubject(subject);
  }

  /**
   * Gets the UID from the subject, falling back to the CN.
   * @param subject
   * @return
   * @throws Exception
   */
  public static String getUIDFromSubject(String subject) throws Exception
  {
    // An absent or empty UID falls back to CN. If both are absent or empty, an Exception is
    // thrown.
    try{
      String uid = extractSubjectField(subject, "UID");
      if ( 0 < uid.length() ) return uid;
    } catch (Throwable t){}
    
    try{
      String cn = extractSubjectField(subject, "CN");
      if ( 0 < cn.length() ) return cn;
    } catch (Throwable t){}
    
    throw new Exception("[Certificate Formatter] Failed to get UID from certificate.");
  }
}

/*
 * Wraps URL encoding and decoding in UTF-8, turning any failure into a checked exception with the
 * input in its message.
 */
package com.obvetec.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlCode {
  public static String charSetType(){
    return "UTF-8";
  }
  
  public static String decode( String input )throws Exception{
    try{
      return URLDecoder.decode( input, charSetType() );
    }catch( Throwable t ){ throw new Exception("Failed to URL decode input: '"+input+"'");}
  }
  
 
  public static String encode( String input )throws Exception{
    try{
      input = URLEncoder.encode( input, charSetType() );
      // URLEncoder writes spaces as "+" and a literal plus as %2B, so only spaces become %20.
      while( -1 < input.indexOf("+"))
        input = input.replaceAll("[+]", "%20" );
      return input;
    }catch( Throwable t ){throw new Exception("Failed to URL encode input: '"+input+"'");}    
  }

}

/*
 * Ties a ten-character session id to the running thread by storing it as the thread name.
 * sessionInit takes the id from a request cookie or makes a new one, get reads it back, and
 * sessionFinal sends it to the client as a cookie. sessionInit must therefore run on a thread
 * before get or sessionFinal give a session id there.
 */
package com.obvetec.util;

import com.obvetec.VersaException;
import com.obvetec.VersaLogger;

import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionUnique {
  public static final int SID_SIZE = 10;
  public static final String SESSION_ID_NAME = "log_session_id";
  public static final String SYSTEM_SESSION_ID = "-INTERNAL-";


  /**
   * Encodes random bytes from GenerateRandom and keeps the first SID_SIZE characters; if that
   * fails it encodes a seed plus the time in seconds, and if both fail it returns null.
   */
  private static synchronized String generateId(){
    try{
      try{ return encodeId( GenerateRandom.getRandom( SID_SIZE ) ); }
      catch( Throwable t ){
        String toEncode = (Seed.get()) + "" + currentTimeSec();
        return encodeId( toEncode.getBytes() );
      }
    }catch( Throwable t){ return null; }
  }
  
  
  public static long currentTimeSec()throws VersaException{
    try{ return (long)( Math.floor( System.currentTimeMillis() / 1000) ); }
    catch( Throwable t ){throw new VersaException("Failed to get current time.",VersaLogger.PRIO_ERROR); }
  }



  private static String encodeId( byte[] input )throws Exception{
    return Base64Internal.encode( input ).substring( 0, SID_SIZE );
  }



  /**
   * Before sessionInit has run on this thread, this is the name the thread already had.
   */
  public static String get(){
    String id = null;
    try{
      id = Thread.currentThread().getName();
      // a name of another size is returned as it is
      if( SID_SIZE != id.length() )
        return id;
    }catch( Throwable t ){}
    return id;
  }



  public static HttpServletResponse sessionFinal( HttpServletResponse response ){
    try{
      Cookie c = new Cookie( SESSION_ID_NAME, get() );
      response.addCookie( c );
    }catch( Throwable t ){}
    return response;
  }



  /**
   * Takes the first cookie, matched by case-insensitive name, whose value is SID_SIZE long; a
   * request without cookies throws inside the loop and falls back to a new id.
   */
  public static void sessionInit( HttpServletRequest request ){
    String id = null;
    try{
      boolean sessionIdOk = false;
      Cookie[] cookie = request.getCookies();
      for( int i = 0; !sessionIdOk && i < cookie.length; i++ ){
        if( SESSION_ID_NAME.equalsIgnoreCase( cookie[i].getName() ) ){
          id = cookie[i].getValue();
          sessionIdOk = null != id && SID_SIZE == id.length(); 
        }
      }
    }catch( Throwable t ){
      id = null;
    }
    sessionInit( id );
  }



  /**
   * If no valid id can be made either, the thread name is left as it was.
   */
  public static void sessionInit(String id){
    boolean ok = (null != id && SID_SIZE == id.length());
    if( !ok ){
      id = generateId();
      ok = (null != id && SID_SIZE == id.length());
    }
    try{ if( ok ) Thread.currentThread().setName( id ); }
    catch( Throwable t ){} 
  }



  public static String getSessionID(){
    return generateId();
  }
  
  
  
  /**
   * Runs forever generating ids; only every 5000th id is stored and the table is cleared every
   * 500000, so collisions are counted only against that sample.
   */
  public static void main( String[] arg ){
    try{
      long count = 0, collisions = 0;
      Hashtable ht = new Hashtable();
      String x;
      while( true ){
        if( !ht.containsKey( (x = generateId() ) ) ){
          if( 0L == count%5000L ){
            if( 0L == count%500000L ){
               ht = new Hashtable();
               System.out.print( "\n[T#" + count + "][" + "Collisions reported: " + collisions + "]" + 
                               "[Example: " + x + "]" + "\n" );
            }
            System.out.print( "." );
            ht.put( x, "1" );
          }
        }else{
          collisions++;
          System.out.print( "\n[T#" + count+ "]" + "[" + x + 
                            "] Not unique! Collision #" + collisions + " : One in " + 500000 + 
                            "\n" );
          continue;
        }
        count++;
      }
    }catch( Throwable t ){
      t.printStackTrace();
    }
  }



}

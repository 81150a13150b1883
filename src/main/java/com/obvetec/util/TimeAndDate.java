package com.obvetec.util;

import com.obvetec.pki.cert.Formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeAndDate {
  private static SimpleDateFormat dateFormat = null;
  static{
     dateFormat = new SimpleDateFormat( "yyyy.MM.dd'_'HH.mm.ss.SSS" );
  }
  
  /** Get time stamp
    * @return time-stamp in millisecond
    */
  public static long currentTimeMillis(){
    return System.currentTimeMillis();
  }
  
  /** Get time stamp
    * @return time-stamp in seconds
    */
  public static long currentTimeSec()throws Exception{
    try{ return (long)( Math.floor( currentTimeMillis() / 1000L) ); }
    catch( Throwable t ){throw new Exception("Failed to get current time (sec)."); }
  }
  
  /** Get time stamp
    * @return time-stamp in minutes
    */
  public static long currentTimeMin()throws Exception{
    try{ return (long)( Math.floor( currentTimeSec() / 60L) ); }
    catch( Throwable t ){throw new Exception("Failed to get current time (min)."); }
  }
  
  /** Get current time
    * @return date string in java default format
    */
  public static String getCurrentTimeDefaultFormat(){
    try{ return new Date( currentTimeMillis() ).toString(); } 
    catch( Throwable t ){ return ""; }
  }  
  
  /** Get how many days a number of milliseconds is.
    * @param millis time in milliseconds
    * @return number of days
    */  
  public static long getDays( long millis )throws Exception{
    try{
      long days = (long)Math.floor( (double)millis / daysToMillis( 1L ) );
      if( 0 == days && 0 > millis ) 
        days = -1L;
      return days;
    }catch( Throwable t ){throw new Exception("Failed to calculate how many days "+millis+" ms is."); }    
  } 

  /** Get date time string
    * @param dateMillis time in milliseconds
    * @param strip strip non allowed chars
    * @return date string in allowed chars format
    */  
  public static String getFormattedDateTime( long dateMillis, boolean strip ){
    try{
      String s;
      synchronized( dateFormat ){ s = dateFormat.format( new Date( dateMillis ) ); }
      if( strip ) 
        s = new String( 
               Formatter.stripUnAllowedChars_arr( 
                 s,
                 "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._"
               ) 
            );
      return s;
    }
    catch( Throwable t ){return (dateMillis)+""; }    
  }
  
  
  /** Get current date time string
    * @param strip strip non allowed chars
    * @return date string in allowed chars format
    */  
  public static String currentFormattedDateTime( boolean strip ){
    return getFormattedDateTime( System.currentTimeMillis(), strip );
  }
  
  /** Parse date string
    * @param date date string
    * @param format format string
    * @return date object matching input
    */  
  public static Date parse( String date, String format )throws Exception{
    try{
      SimpleDateFormat sdf = new SimpleDateFormat( format );
      return sdf.parse( date );
    }
    catch( Throwable t ){throw new Exception("Failed to parse date string ("+date+")."); }       
  }

  /** Get how many milliseconds a number of days is.
    * @param days number of days
    * @return time in milliseconds
    */
  public static long daysToMillis( long days ){
    return ( 24L * 60 * 60 * 1000 * days );
  }
  
}

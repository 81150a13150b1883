package com.obvetec.util;

import java.security.MessageDigest;

/**
 *  <p>Seed generator 
 *  <p>The state for this generator is stored in a static variable, seedState, and is extended on every call. 
 */

public class Seed{
  public static final String DIGEST_ALG = "SHA";
  private static String seedState = "";



  // Initialize state ( non crypto random )
  static 
  {
    StringBuffer sb = new StringBuffer();
    try { sb.append( seedState ).append( System.currentTimeMillis() ); }catch( Throwable t){};
    seedState = sb.toString();
  }



  /**
   *  Get a seed derived from the digest of the accumulated state.
   */
  public static long get()throws Exception {
    StringBuffer sb = new StringBuffer();
    try{
      sb.append( seedState ).append( "" + System.currentTimeMillis() );
      seedState = sb.toString();
      MessageDigest md = MessageDigest.getInstance( DIGEST_ALG );
      seedState = new String( md.digest( seedState.getBytes() ) );
      return toLong( seedState );
    }catch( Throwable t){ throw new Exception("Error. Failed to get seed."); }
  }



  /*
   *  Convert a String to a long.<br>
   * - but only use first four bytes of <code>data</code>.
   */
  private static long toLong( String input )throws Exception{
    try{
      byte[] data = input.getBytes();
      return 256*256*256 * data[0]
           + 256*256 * data[1]
           + 256 * data[2]
           + data[3];
    }catch( Throwable t ){ throw new Exception("Error. Failed to convert seed to long."); }
  }
}

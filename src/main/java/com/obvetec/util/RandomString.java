/*
 * Produces random strings: instances fill a reused buffer of fixed length from the 36 characters
 * 0-9 and a-z, while the static helper draws from any alphabet the caller passes.
 */
package com.obvetec.util;

import java.util.Random;

public class RandomString {

  private final Random random;
  private static final char[] alphabet = new char[36]; 
  private final char[] buffer;

  static{
    char c;
    for (int i = 0; i < 10; i++)
      alphabet[i] = (char) (i + '0');
    for (c = 'a'; c <= 'z'; ++c)
      alphabet[c + 10 - 'a'] = c;
  }

   
  public RandomString(int length) {
    this.random = new Random();
    if (length <= 0)
      throw new IllegalArgumentException("length < 1: " + length);
    buffer = new char[length];
  }


  public String nextString() {
    for (int i = 0; i < buffer.length; ++i)
      buffer[i] = alphabet[random.nextInt(alphabet.length)];
    return new String(buffer);
  }
  
  /**
   * An empty alphabet makes nextInt throw, and length is cast to int before the array is built.
   */
  public static String getRandomString( String alphabet, long length){
    Random rand = new Random(); 
    char[] abc = alphabet.toCharArray();
    char[] result = new char[(int)length];
    for (int i = 0; i < result.length; i++) {
      result[i] = abc[rand.nextInt(abc.length)];
    }
    return new String(result);
    
  }

}

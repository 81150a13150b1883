/*
 * Loads key/value configuration from a properties file and offers typed reads, edits and writing
 * back. The constructor locates and loads the file, falling back through getFilePath to the
 * classpath resource and then the library, path and class path directories. Every other method
 * then works on the loaded Properties. ToString renders the current values sorted and escaped, and
 * save writes that text back to the file path the constructor settled on.
 */
package com.obvetec.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  <p>Class that keeps track of intialization- and run-time configuration settings.</p>
 */
public class Settings{
  public static final String confType_FILE = "FILE";
  public static final String confType_DB = "DB";
  private Properties properties = null;
  public String confType;
  public String confName;
  public String confString;



  /**
   * Used only by getFilePath to reach the class for a resource lookup; such an instance has no
   * properties loaded.
   */
  private Settings(){
  }



  /**
   *  Class that keeps track of intialization- and run-time configuration settings.
   *  @param confType local file or a remote database.
   *  <p><code>confType</code> is either <code>Settings.confType_FILE</code> or <code>Settings.confType_DB</code> the latter not implemented.
   *  @param confName file name searched for when <code>confString</code> cannot be read
   *  @param confString path to the configuration file
   *
   */
  public Settings( String confType, String confName, String confString )throws Exception{
    this.confType = confType;
    this.confName = confName;
    this.confString = confString;
    if( confType_FILE.equalsIgnoreCase( confType ) ){
      FileInputStream fis = null;
      try{
        // When confString is not readable, the path found from confName replaces both the local
        // and the field, so later saves write to that file.
        if( !fileCanBeRead( confString ) )
          confString = this.confString = getFilePath( confName );
        properties = new Properties();  
        fis = new FileInputStream( confString );
        BufferedInputStream bis = new BufferedInputStream( fis );
        properties.load( bis );
        bis.close();
        fis.close();
      }catch( Throwable t){ throw new Exception("Can not fetch property file: " + confString + "."); }
      finally{ try{ if( null != fis ) fis.close(); }catch( Throwable t ){} }
    } else if( confType_DB.equalsIgnoreCase( confType ) )
      throw new Exception("DB Settings are not implemented yet.");
    else
      throw new Exception("Unknown configuration type (" + confType + ") for Settings.");
  }



  /**
   * A missing key gives false; a blank value or exactly "0" gives false, and any other text, even
   * "false", gives true.
   */
  public boolean getBoolean( String key ){
    boolean flag = false;
    try{
      String value = properties.getProperty( key ).trim();
      if( value.length() > 0 && !value.equals("0") ) flag = true;
    }catch( Throwable t ){}
    return flag;    
  }



  public String getCurrentConfig()throws Exception{
    try{
      String config = "\n";
      Enumeration e = properties.propertyNames();
      // One extra slot is left empty and sorts first, so the text is a newline followed by sorted
      // key=value lines; b=2 and a=1 give a newline, a=1, b=2.
      String[] params = new String[ 1 + properties.size() ];
      for( int i = 0; i < params.length; i++ ){
        if( e.hasMoreElements() ){
          String key;
          params[i] = ( 
              key = ( String )e.nextElement() 
              ) + "=" + properties.getProperty( key ) + "\n";        
        }
        else
          params[i] = "";
      }
      Arrays.sort( params );
      for( int i = 0; i < params.length; i++ )
        config += ( params[i] );
      return config;
    }catch( Throwable t ){ throw new Exception("Failed to get full configuration."); }
  }


  /**
   * Joins the library path, the path property and the class path with the platform separator, then
   * splits them into unique directory entries.
   */
  public static Enumeration getDirPathEnumeration()throws Exception{
    try{
      String separator = System.getProperty("path.separator");
      String dirs =
             System.getProperty("java.library.path") + separator +
             System.getProperty("path") + separator +
             System.getProperty("java.class.path");
      return splitToEnumeration( dirs, separator );
    }catch( Throwable t ){
      throw new Exception("Could not find path to directories where configuration files could be located. Check your environment variables.");
    }
  }



  /**
   *  Return a fully resolved path (to the original file path uri).
   */
  public static String getFilePath( String file ) throws Exception{
    // The classpath resource "/"+file is tried first, URL-decoded and made absolute; otherwise
    // each directory from getDirPathEnumeration is tried in order. The first readable path wins,
    // and the tried paths are kept for the error message.
    String possibleFilelocations = null;
    String resolvedResource = null;
    try{
      String separator = System.getProperty("file.separator");
      Enumeration paths = null;
      try{
        URL resourceUrl = ( new Settings() ).getClass().getResource("/"+file);
        if( null != resourceUrl ){
          resolvedResource = resourceUrl.getFile();
          if( null != resolvedResource ){
            possibleFilelocations = resolvedResource = toAbsolutePath( UrlCode.decode(resolvedResource) ); 
            if( fileCanBeRead( resolvedResource ) ){
              return ( resolvedResource );
            }
          }
        }
      }catch( Throwable x ){ }
      paths = getDirPathEnumeration();
      while( paths.hasMoreElements() ){
        String toFile = toAbsolutePath( ( String )paths.nextElement() + separator + file );
        if( null != toFile && fileCanBeRead( toFile ) )
          return toFile;
        possibleFilelocations += (null != toFile ? "\n" + toFile : "");
      }
    }catch( Throwable t ){}
    throw new Exception("Could not create path to property file " + file + ". " +
      ( null != possibleFilelocations ? "Looked in: " + possibleFilelocations : "" ) );
  }      



  /**
   *  Return integer property from configuration file, or throw exception.
   */
  public int getInt( String key )throws Exception{
    try{
      // Digits and minus signs are kept and everything else is dropped, so "1,000 ms" reads as
      // 1000 and "-5s" as -5; "1-2" fails to parse, and a missing key fails in filterNumeric.
      return Integer.parseInt( filterNumeric( properties.getProperty( key ) ), 10 );
    }catch( Throwable t ){ throw new Exception("Failed to get integer property "+key+". " + t.getMessage() ); }
  }



  /**
   *  Method for filtering all non numeric, non "-" characters.
   */
  private static String filterNumeric( String input )throws Exception{
    // Input with no digit or minus sign, or null input, ends in the exception.
    try{
      int count = 0;
      char[] c = input.toCharArray();
      char[] c2 = new char[c.length];
      for( int i = 0; i < c.length; i++ )
        if( -1 < "-0123456789".indexOf( c[i] ) )
          c2[count++] = c[i];
      if( 0 < count )
        return new String( c2, 0, count );
    }catch( Throwable t ){}
    throw new Exception("Invalid representation.");
  }



  /**
   *  Return string property from configuration file, or throw exception.
   */
  public String getString( String key )throws Exception{
    try{
      String result = null;      
      result = properties.getProperty( key );
      if( null == result )
        throw new Exception();
      return result;
    }catch( Throwable t ){ throw new Exception("Failed to get property "+key+"."); }
  }

  



  /**
   * A null key or value makes Properties throw, which is reported with the key and value.
   */
  public void setString( String key, String value )throws Exception{
    try{
      properties.setProperty( key, value );    
    }catch( Throwable t ){ throw new Exception("Failed to set property: " + key + "; with new value: " + value ); }
  }
  


  /**
   *  Return string property from configuration file.
   */
  public String getStringOptional( String key ){
    // A missing key reads as an empty string, which getDifference and ToString rely on.
    try{
      String result = null;
      result = properties.getProperty( key );
      if( null != result )
        return result;
    }catch( Throwable t ){}
    return "";
  }



  /**
   * A null or unreadable path gives false.
   */
  public static boolean fileCanBeRead( String file ){
    try{ return ( new File( file ) ).canRead(); }
    catch( Throwable t ){ return false;}
  }



  /**
   * Returns null instead of throwing, which getFilePath checks before testing the file.
   */
  private static String toAbsolutePath( String relativePath ){
    try{ return ( new File( relativePath ) ).getAbsolutePath();}
    catch( Throwable t ){ return null;}
  }



  public boolean parameterExists( String p ){
    try{ return properties.containsKey( p ); }
    catch( Throwable t ){}
    return false;
  }



  public void save( String content )throws Exception{
    // Writes the given text to the file path chosen by the constructor; other types write nothing.
    if( confType_FILE.equalsIgnoreCase( confType ) )
      saveToFile( content, confString );
    else if( confType_DB.equalsIgnoreCase( confType ) ){
      // database storage is not implemented
    }
  }



  /**
   * Lists parameters sorted by name as key=value lines. In values each backslash, equals sign and
   * colon is preceded by a backslash, so a value a=b is written a\=b and reads back through
   * Properties.load as a=b. No parameters give an empty string.
   */
  public String ToString()throws Exception{
    try{
      String result = "";
      String specialChars = "\\=:";
      StringBuffer sb = new StringBuffer( result );
      String parameterName, parameterValue;
      int numberOfParameters = properties.size(), i, k;
      String[] names;
      if( numberOfParameters <= 0 ) return "";
      names = new String[numberOfParameters];
      Enumeration e = parameterNames();
      for( i = 0; e.hasMoreElements();i++ )
        names[i] = ( parameterName = ( String )e.nextElement() );
      Arrays.sort( names );      
      for(k=0 ;k<numberOfParameters; k++ ){
        parameterValue = getStringOptional( names[k] );
        sb.append( ( parameterName = names[k] + "=" ) );
        for( i = 0; i < parameterValue.length(); i++){
          char c = parameterValue.charAt( i );
          sb.append( -1 < specialChars.indexOf( c ) ? "\\" + c : ( c + "" ) );
        }
        sb.append( "\n" );
      }
      return sb.toString();
    }catch( Throwable t){ throw new Exception("Failed to get configuration string: " + t.getMessage() ); }
  }



  /**
   * Writes the current values, rendered by ToString, over the configuration file.
   */
  public void save()throws Exception{
    try{ save( ToString() ); }
    catch( Throwable t){ throw new Exception("Failed to save configuration. " + t.getMessage() ); }
  }



  /**
   * Writes the current values to the file named by the argument, not to the configured path.
   */
  public void saveToFile( String string )throws Exception{
    saveToFile( ToString(), string );
  }



  /**
   * Replaces any existing file, writing the text in the platform default charset.
   */
  public void saveToFile( String string, String fileName )throws Exception{
    try{
      FileOutputStream fo = new FileOutputStream( fileName );
      fo.write( string.getBytes() );
      fo.close();
    }catch( Throwable t ){ throw new Exception("Failed to save configuration to file: " + fileName + " " + t.getMessage() ); }
  }



  /**
   * Splits on the delimiter, dropping empty parts and later duplicates while keeping first-seen
   * order: "a:b::a" with ":" yields a, b. A null string gives an empty enumeration.
   */
  private static Enumeration splitToEnumeration( String strData, String delm ){
    try{
      Vector parts = new Vector();
      try{
        int step;
        while( strData != null ){
          int end = strData.indexOf( delm );
          String part;
          if( end > 0 )
            part = strData.substring( 0, end );
          else
            part = ( end == 0 ) ? null : strData;
          // A null part, from a leading delimiter, advances just past that delimiter.
          try{ step = part.length() + 1; }
          catch( Throwable t ){ step = 1; }
          if( part != null && !parts.contains( part ) )
            parts.addElement( part );
          // after the last part the substring runs past the end and the exception ends the loop
          strData = strData.substring( step );
        }
      }catch( Throwable t ){}
      return parts.elements();
    }catch( Throwable t ){ return null; }
  }

  
  /**
   * Unlike getStringOptional, a missing or empty value gives null; the value is not trimmed.
   */
  public String getStringOptionalNull( String key ){
    try{
      String result = properties.getProperty( key );
      if( 0 < result.length() ) return result;
    }catch( Throwable t ){}
    return null;
  }



  public boolean isEmpty()throws Exception{
    try{ return properties.isEmpty(); }
    catch( Throwable t ){ throw new Exception("Failed to check if settings were empty."); }
  }



  public Enumeration parameterNames()throws Exception{
    Enumeration e = null;
    try{ if( null != ( e = properties.keys() ) ) return e;}
    catch( Throwable t ){}
    throw new Exception("Failed to get parameter names.");
  }



  public void removeParameter( String paramName )throws Exception{
    try{ properties.remove( paramName ); return; }
    catch( Throwable t ){}
    throw new Exception("Failed to remove parameter.");
  }



  public int size()throws Exception{
    try{ return properties.size(); }
    catch( Throwable t ){throw new Exception("Failed to get number of parameters.");}
  }

  /**
   *  Return array of strings from semicolon delmited property list from configuration file, or throw exception.
   */
  public String[] getStringArray( String key )throws Exception{
    try{
      // Splits the trimmed value on semicolons and trims each token; empty tokens are skipped, so
      // "a; b;;c" gives a, b, c, and a missing or blank value throws.
      String value = getString( key ).trim();
      StringTokenizer st = new StringTokenizer( value, ";", false );
      int tokenCount = st.countTokens();      
      if( tokenCount <= 0 ) throw new Exception("Empty property");
      String array[] = new String[tokenCount]; 
      for( int i = 0; i < tokenCount && st.hasMoreTokens(); i++ )
        array[i] = st.nextToken().trim();
      return array;
    }catch( Throwable t ){
      throw new Exception("Failed to get property "+key+"."); 
    }
  }



  /**
   * Only keys present here are compared, with a key missing from newSettings counting as empty;
   * each change is written as name:'value in newSettings'/'value here'. Returns an empty string
   * when nothing differs or the keys cannot be listed.
   */
  public String getDifference( Settings newSettings ){
    String change = "";
    try{
      Enumeration names = parameterNames();
      while( names.hasMoreElements() ){
        String oldValue, newValue, name;
        oldValue = getStringOptional( name = ( String )names.nextElement() );
        newValue = newSettings.getStringOptional( name );
        if( !oldValue.equals( newValue ) )
          change += name + ":'" + newValue + "'/'" + oldValue + "' ";
      }
    }catch( Throwable t ){}
    if( change.length() > 0 )
      return "Changes (old/new): " + change;
    else
      return "";
  }

  
}

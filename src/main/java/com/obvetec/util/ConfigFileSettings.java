package com.obvetec.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties are loaded once, at construction. setString and removeParameter change only the
 * loaded copy in memory.
 */
public class ConfigFileSettings 
{
	  
	//--
	public String filename=null;
	
	private Properties properties = null;
	//--
	
	/**
	 * @param configname Name of configuration file
	 * @throws Exception If the configuration file can not be found or read
	 */
	public ConfigFileSettings(String configname) throws Exception
    {
		
		filename = configname;
		FileInputStream fis = null;
	    try
	    {
	        // The file is looked up by name in each search directory, and the first readable one
	        // wins.
	        String zSource = getFilePath(configname);
	        if(zSource != null)
	        {
	            properties = new Properties();
	            fis = new FileInputStream(zSource);
	            BufferedInputStream bis = new BufferedInputStream(fis);
	            properties.load(bis);
	            bis.close();
	            fis.close();
	            return;
	        }
	    }
	    catch(Throwable t)
	    {	        
	    }
	    finally
	    {
	        try { if(fis != null) fis.close(); } catch(Throwable t) {}
	    }
	    
	    // Any failure, a missing file or a read error alike, ends in this one exception.
	    throw new Exception("Can not fetch property file: " + configname + ".");
    }

	
	/**
	 * @param _key Key in configuration file
	 * @return TRUE or FALSE - depending in value of key in configuration file.
	 */
	public boolean getBoolean(String _key) 
	{
		try
		{
			String strData = properties.getProperty(_key).trim();
			
			// A missing key gives false, and so does an empty value or "0". Any other text,
			// "false" included, gives true.
			if(0 == strData.length() ||
			   strData.equals("0"))
				return false;
			else return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	

	/**
	 * Get current configuration.
	 * @return Current configuration, entries separated by \n
	 */
	public String getCurrentConfig()
	{
		
		try
		{
			// Get current config from the loaded properties
			String ret = "\n";
			Enumeration e = properties.propertyNames();
			
			// Only the first 256 property names are listed. Unused slots hold "", so they sort
			// ahead of the real entries.
			String[] arr = new String[256];
			int i=0;
			
			for(i=0; i < arr.length; ++i)
			{
				if(e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					// Each entry carries its own newline, so the sorted entries join into one line
					// per property.
					arr[i] = key + "=" + properties.getProperty(key) + "\n";
				}
				else
				{
					arr[i] = "";
				}
			}
			
			
			Arrays.sort(arr);
			for(i = 0; i < arr.length; i++)
				ret += arr[i];
			
			return ret;
		} 
		catch(Throwable t)
		{	
			return "ERROR READING CURRENT CONFIGURATION";
		}
		
	}
	
	
	/**
	 * Get the directories in which configuration files are searched.
	 * @return Enumeration
	 * @throws Exception
	 */
	public Enumeration getDirPathEnumeration() throws Exception 
    {
        try
        {
            String zPathSeparator = System.getProperty("path.separator");
            String zPaths         = System.getProperty("java.library.path");
            // Search order is java.library.path, then the "path" system property, then
            // java.class.path.
            zPaths = zPaths + zPathSeparator + System.getProperty("path");
            zPaths = zPaths + zPathSeparator + System.getProperty("java.class.path");
            
            
            // splitKeys keeps the search order, and a duplicate directory appears once.
            return splitKeys(zPaths, zPathSeparator);
        }
        catch(Throwable t)
        {
            throw new Exception("Could not find path to directories where configuration files could be located. Check your environment variables.");
        }
    }

	
	/**
	 * @return Path of property /configuration file
	 * @throws Exception
	 */
	public String getFilePath() throws Exception
    {
		return getFilePath(filename);
    }
	
	/***************************************************************
	 * @param _configname Name of file
	 * @return Path of property /configuration file
	 * @throws Exception
	 */
	public String getFilePath(String _configname) throws Exception
    {
		StringBuffer zSourceBuf = new StringBuffer();
		
        try
        {
            //-------------------------------
            String zFileSeparator = System.getProperty("file.separator");
            Enumeration e = getDirPathEnumeration();
            String zDirPath = null;
            while(e.hasMoreElements())
            {
                zDirPath = (String)e.nextElement();
                // Each path tried is recorded so the exception can list every place searched.
                if(isReadable(zDirPath + zFileSeparator + _configname))
                	return zDirPath + zFileSeparator + _configname;
                zSourceBuf.append("\n" +zDirPath + zFileSeparator + _configname);
            }
        }
        catch(Throwable t)
        {           
        }
        
        throw new Exception("Could not create path to property file " + _configname + ". " + (zSourceBuf != null ? "Looked in: " + zSourceBuf.toString() : ""));
    }
	
	
	/**
	 * 
	 * @param _key Key of parameter
	 * @return Parameter value
	 * @throws Exception
	 */
	public int getInt(String _key) throws Exception
	{
		try
		{
			// A missing key, an empty value and non-numeric text all end in the same exception.
			String str = properties.getProperty(_key).trim();
			if(str != null && 1 <= str.length())
				return Integer.parseInt(str);
			else
				throw new Exception();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to get property " + _key + ".");
		}
		
	}
	

	/**
	 * @param _key Key in configuration file
	 * @return Data assigned to key - if key does not exists the method will throw an exception
	 * @throws Exception
	 */
	public String getString(String _key) throws Exception
	{
		try
		{
			
			// Unlike getStringOptional, a missing key throws here, while an empty value is
			// returned as it is.
			String str = properties.getProperty(_key);

			if(str != null)
				return str;
			else
				throw new Exception();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to get property " + _key + ".");
		}
	}

	
	/**
	 * @param _key Key in configuration file
	 * @param _val Keys' value
	 * @throws Exception
	 */
	public void setString(String _key, String _val) throws Exception
    {
		
	try
	{		
		
		properties.setProperty(_key, _val);
		
		return;
	}
	catch(Throwable t)
	{
		throw new Exception("Failed to set property: " + _key + "; with new value: " + _val);
	}
}

	
    /**
     * Get string data for Key. If a data can not be found or empty "" will be returned.
     * @param _key Key in configuration file
     * @return Data assigned to key - if key does not exists or has no data method will return an empty string ""
     */
	public String getStringOptional(String _key) 
	{	
		try
		{
			String str = properties.getProperty(_key);
			 
			
			if(str != null)
				return str;
			else
				return "";
		}
		catch(Throwable t)
		{
			return "";
		}
	}

	
	/**
	 * @param _filename Name and path to file.
	 * @return TRUE if the file can be read, FALSE otherwise.
	 */
	private static boolean isReadable(String _filename) 
	{
		try
		{
			File file = new File(_filename);
			if(file != null && file.canRead())
				return true;
			else return false;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	  
	/**
	 * Check if parameter exists in configuration file.
	 * @param _key Key to check
	 * @return TRUE if exists, and FALSE otherwise.
	 */
	public boolean parameterExists(String _key)
	{
		try
		{
			if(properties.containsKey(_key))
				return true;
			else return false;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	/**
	 * Save configuration file.
	 */
	public void save(String header) throws Exception
	{
		saveFile(header, getFilePath());
	}

	/**
	 * Save configuration data to file.
	 */
	public void saveFile(String header, String filePath) throws Exception
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(filePath);
			properties.store(fos, header);
			fos.close(); 
		}
	    catch(Throwable t)
	    {
	    	throw new Exception("Failed to save configuration file: " + filePath + " " + t.getMessage());
	    }
	}
	    
    /**
     * Split keys from String input. Return an enumeration of these keys.
     * @param _src Source string
     * @param _splitter Splitter character.
     * @return Enumeration of key fragments of a string.
     */
    private static Enumeration splitKeys(String _src, String _splitter)
    {
        try
        {
            Vector zKeys = new Vector();
            int zIndex;
            String zKey;
            int zStep;
            try
            {
                while(_src != null)
                {
                    zIndex = _src.indexOf(_splitter);                
                    // A splitter at index 0 yields no key, so empty segments between separators
                    // are dropped.
                    if(zIndex > 0)
                        zKey = _src.substring(0, zIndex);
                    else
                    {
                        if(zIndex == 0)
                            zKey = null;
                        else
                            zKey = _src;
                    }
                    
                    try
                    {
                        // With no key the step is 1 and skips just the separator; otherwise it
                        // skips the key plus the separator.
                        zStep = zKey.length() + 1;
                    }
                    catch(Throwable t)
                    {
                        zStep = 1;
                    }
                    
                    if(zKey != null && !zKeys.contains(zKey))
                        zKeys.addElement(zKey);
                    // Ends with an exception once the source string is consumed
                    _src = _src.substring(zStep);
                }
            }
            catch(Throwable t)
            {
            }
            
            return zKeys.elements();
        }
        catch(Throwable t)
        {            
        }
        
        return null;
    }
    
    /**
     * Get string data for key. If no data can be found NULL is returned.
     * @param _key Key in configuration file
     * @return Data assigned to key - if key does not exists or has no data method will return null
     */
	public String getStringOptionalNull(String _key) 
	{	
		try
		{
			String str = properties.getProperty(_key);
			 
			if(0 < str.length())
				return str;
			else
				return null;
		}
		catch(Throwable t)
		{
			return null;
		}
	}

	
	/**
	 * Check if configuration object is empty.
	 * @return TRUE if empty, and FALSE otherwise.
     * @throws Exception
	 */
	public boolean isEmpty() throws Exception
	{
		try
		{
			return properties.isEmpty();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to check if settings were empty.");
		}
	}
	
	  
	/**
	 * Get parameter names from configuration.
	 * @return Enumeration of parameter names
     * @throws Exception If the names can not be fetched
	 */
	public Enumeration parameterNames() throws Exception
	{
		Enumeration e = null;
		
	    try
	    {
			e =  properties.keys();
			if(e != null)
				return e; 
	    }
	    catch(Throwable t)
	    {
	    }       

	    throw new Exception("Failed to get parameter names.");
	}

	  
	/**
	 * Remove parameter from configuration.
	 * @param _key Key to parameter that should be removed
     * @throws Exception
	 */
	public void removeParameter(String _key) throws Exception
	{
		try
		{
			// Removing a key that is not present changes nothing and does not throw.
			properties.remove(_key);
			return;
		}
		catch(Throwable t)
		{
		}
		
	  throw new Exception("Failed to remove parameter.");
	}

	
	public int size() throws Exception
	{
		try
		{
			return properties.size();
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to get number of parameters.");
		}
	}

	/**
	 * Config file constructor - loads the properties file from the given path.
	 * @param path Path and name of properties/configuration file
	 * @param file_name Not used
	 * @throws Exception If the file can not be read
	 */
    public ConfigFileSettings(String path, String file_name) throws Exception
    {
		
		FileInputStream fis = null;
	    try
	    {
            // Loads from path directly, without the directory search. The filename field is not
            // set here.
            properties = new Properties();
            fis    = new FileInputStream(path);
            BufferedInputStream bis = new BufferedInputStream(fis);
            properties.load(bis);
            bis.close();
            fis.close();

            return;
	    }
	    catch(Throwable t)
	    {	        
	    }
	    finally
	    {
	        try { if(fis != null) fis.close(); } catch(Throwable t) {}
	    }
	    
	    throw new Exception("Can not fetch property file: " + path + ".");
    }

}

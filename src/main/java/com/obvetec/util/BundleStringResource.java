/*
 * Supplies localized text from a ResourceBundle. If the bundle cannot be loaded, or a label is
 * missing or empty, it falls back to the caller's default.
 */
package com.obvetec.util;

import java.util.ResourceBundle;

public class BundleStringResource implements IStringResource
{
	private ResourceBundle bundle = null;

	public BundleStringResource(String bundleName)
	{
		try
		{
			// A failed load is not reported: the bundle stays null, and every later lookup returns
			// its default.
			bundle = ResourceBundle.getBundle(bundleName);
		}
		catch(Throwable t)
		{
			bundle = null;
		}
	}

	public BundleStringResource(ResourceBundle _bundle)
	{
		bundle = _bundle;
	}

	public ResourceBundle getBundle()
	{
		return bundle;
	}

	// Null protected and try/catch - interface uses no exception model
	@Override
	public String getString(String label, String defVal)
	{
		if(bundle == null)
			return defVal;
		
		try
		{
			String str = bundle.getString(label);
			// An empty value counts as missing, so defVal replaces it.
			if(str.isEmpty())
				str = defVal;
			return str;
		}
		catch(Throwable t)
		{
			return defVal;
		}

	}	
}

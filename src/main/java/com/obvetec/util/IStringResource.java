/*
 * Lookup of text by label, with a caller-supplied default.
 */
package com.obvetec.util;

public interface IStringResource
{
   public String getString(String label,String defVal);
}

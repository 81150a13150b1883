/*
 * Checked, message-only exception that Status.use throws when a component cannot be used.
 */
package com.obvetec.components;

public class ComponentException extends Exception 
{
  public ComponentException(String message)
  {
    super(message);
  }
}

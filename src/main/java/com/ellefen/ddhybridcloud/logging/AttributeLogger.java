/*
 * Receives log attributes as name-value pairs of string, int, long, boolean or string-array type,
 * along with named groups and free-text notes. LoginMessage and SqlErrorMessage report their
 * fields through put.
 */
package com.ellefen.ddhybridcloud.logging;

public abstract interface AttributeLogger
{
  public abstract void put(String paramString1, String paramString2);
  
  public abstract void put(String paramString, int paramInt);
  
  public abstract void put(String paramString, long paramLong);
  
  public abstract void put(String paramString, boolean paramBoolean);
  
  public abstract void put(String paramString, String[] paramArrayOfString);
  
  public abstract void beginGroup(String paramString);
  
  public abstract void endGroup();
  
  public abstract void addNote(String paramString);
  
  public abstract void flush();
}

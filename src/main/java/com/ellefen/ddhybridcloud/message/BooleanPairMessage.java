/*
 * Extends the three-string message with two booleans written after the strings, so the wire order
 * is tag, first, second, third, unique, approximate.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 63 message: the three strings of request 13 and the unique and approximate flags.
 */
public class BooleanPairMessage
  extends AbstractTripleStringMessage
{
  private boolean unique;
  private boolean approximate;
  
  public BooleanPairMessage()
  {
    super(63);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeBoolean(this.unique);
    out.writeBoolean(this.approximate);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // The inherited strings must be read before the flags, matching writeTo, or the flag bytes
    // would be taken as string data.
    super.readFrom(in);
    this.unique = in.readBoolean();
    this.approximate = in.readBoolean();
  }
  
  public boolean isUnique()
  {
    return this.unique;
  }
  
  public void setUnique(boolean unique)
  {
    this.unique = unique;
  }
  
  public boolean isApproximate()
  {
    return this.approximate;
  }
  
  public void setApproximate(boolean approximate)
  {
    this.approximate = approximate;
  }
}

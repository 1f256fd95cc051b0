package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 63 message: the three strings of request 13 and two flags.
 */
public class BooleanPairMessage
  extends AbstractTripleStringMessage
{
  private boolean flagOne;
  private boolean flagTwo;
  
  public BooleanPairMessage()
  {
    super(63);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeBoolean(this.flagOne);
    out.writeBoolean(this.flagTwo);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    super.readFrom(in);
    this.flagOne = in.readBoolean();
    this.flagTwo = in.readBoolean();
  }
  
  public boolean getFlagOne()
  {
    return this.flagOne;
  }
  
  public void setFlagOne(boolean flagOne)
  {
    this.flagOne = flagOne;
  }
  
  public boolean getFlagTwo()
  {
    return this.flagTwo;
  }
  
  public void setFlagTwo(boolean flagTwo)
  {
    this.flagTwo = flagTwo;
  }
}

/*
 * Writes name, kind, owner and comment as four strings after the type tag. The protected
 * constructor lets SixStringMessage reuse this layout under type 60 and append two more strings,
 * so changing the order here changes both messages.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 57 message: the name, kind, owner and comment of request 2.
 */
public class FourStringMessage
  extends Message
{
  private String name;
  private String kind;
  private String owner;
  private String comment;
  
  public FourStringMessage()
  {
    super(57);
  }
  
  /**
   * For subclasses that keep these four fields but send another type code.
   */
  protected FourStringMessage(int type)
  {
    super(type);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.name);
    out.writeString(this.kind);
    out.writeString(this.owner);
    out.writeString(this.comment);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // Starts with the fields because the caller has already read the tag; the order mirrors
    // writeTo.
    this.name = in.readString();
    this.kind = in.readString();
    this.owner = in.readString();
    this.comment = in.readString();
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getKind()
  {
    return this.kind;
  }
  
  public void setKind(String kind)
  {
    this.kind = kind;
  }
  
  public String getOwner()
  {
    return this.owner;
  }
  
  public void setOwner(String owner)
  {
    this.owner = owner;
  }
  
  public String getComment()
  {
    return this.comment;
  }
  
  public void setComment(String comment)
  {
    this.comment = comment;
  }
}

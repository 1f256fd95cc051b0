/*
 * Adds remarks and status after the four inherited strings, so the wire order is tag, name, kind,
 * owner, comment, remarks, status.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 60 message: the FourStringMessage fields of request 10, then remarks and status.
 */
public class SixStringMessage
  extends FourStringMessage
{
  private String remarks;
  private String status;
  
  public SixStringMessage()
  {
    super(60);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.remarks);
    out.writeString(this.status);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // This call must run first, since the four base strings come before remarks and status in the
    // stream, as writeTo emits them.
    super.readFrom(in);
    this.remarks = in.readString();
    this.status = in.readString();
  }
  
  public String getRemarks()
  {
    return this.remarks;
  }
  
  public void setRemarks(String remarks)
  {
    this.remarks = remarks;
  }
  
  public String getStatus()
  {
    return this.status;
  }
  
  public void setStatus(String status)
  {
    this.status = status;
  }
}

package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 56 message: the CatalogListMessage fields of request 1, then a count and that many type
 * names.
 */
public class CatalogTypesMessage
  extends CatalogListMessage
{
  private String[] types;
  
  public CatalogTypesMessage()
  {
    super(56);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    // As in IntArrayMessage, a null array is sent as count 0 and a count of 0 is read back as null.
    int n = this.types == null ? 0 : this.types.length;
    out.writeVarInt(n);
    for (int i = 0; i < n; i++) {
      out.writeString(this.types[i]);
    }
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // Read the inherited strings first; the count follows them on the wire.
    super.readFrom(in);
    int n = in.readVarInt();
    // Cleared first so a reused instance does not keep the names of an earlier read; an empty
    // array that was sent also comes back as null.
    this.types = null;
    if (n > 0)
    {
      this.types = new String[n];
      for (int i = 0; i < n; i++) {
        this.types[i] = in.readString();
      }
    }
  }
  
  public String[] getTypes()
  {
    return this.types;
  }
  
  public void setTypes(String[] types)
  {
    this.types = types;
  }
}

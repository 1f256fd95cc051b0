/*
 * Writes the schema pattern and then the catalog after the type tag, and readFrom reads them in
 * that same order.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 65 message: the schema pattern and catalog of request 15; both may be null.
 */
public class TwoStringMessage
  extends Message
{
  private String schemaPattern;
  private String catalog;
  
  public TwoStringMessage()
  {
    super(65);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.schemaPattern);
    out.writeString(this.catalog);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // The order here is schema pattern then catalog, which is the reverse of the catalog-first
    // order in CatalogListMessage. Swapping these two lines would mix the two values up.
    this.schemaPattern = in.readString();
    this.catalog = in.readString();
  }
  
  public String getSchemaPattern()
  {
    return this.schemaPattern;
  }
  
  public void setSchemaPattern(String schemaPattern)
  {
    this.schemaPattern = schemaPattern;
  }
  
  public String getCatalog()
  {
    return this.catalog;
  }
  
  public void setCatalog(String catalog)
  {
    this.catalog = catalog;
  }
}

package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 66 message: the catalog, schema and table of request 16.
 */
public class ThreeStringRequestMessage
  extends Message
{
  private String catalog;
  private String schema;
  private String table;
  
  public ThreeStringRequestMessage()
  {
    super(66);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.catalog);
    out.writeString(this.schema);
    out.writeString(this.table);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    this.catalog = in.readString();
    this.schema = in.readString();
    this.table = in.readString();
  }
  
  public String getCatalog()
  {
    return this.catalog;
  }
  
  public void setCatalog(String catalog)
  {
    this.catalog = catalog;
  }
  
  public String getSchema()
  {
    return this.schema;
  }
  
  public void setSchema(String schema)
  {
    this.schema = schema;
  }
  
  public String getTable()
  {
    return this.table;
  }
  
  public void setTable(String table)
  {
    this.table = table;
  }
}

package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 69 message: the catalog, schema pattern and table name pattern of request 20.
 */
public class CatalogListMessage
  extends Message
{
  private String catalog;
  private String schemaPattern;
  private String tableNamePattern;
  
  public CatalogListMessage()
  {
    super(69);
  }
  
  protected CatalogListMessage(int type)
  {
    super(type);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.catalog);
    out.writeString(this.schemaPattern);
    out.writeString(this.tableNamePattern);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    this.catalog = in.readString();
    this.schemaPattern = in.readString();
    this.tableNamePattern = in.readString();
  }
  
  public String getCatalog()
  {
    return this.catalog;
  }
  
  public void setCatalog(String catalog)
  {
    this.catalog = catalog;
  }
  
  public String getSchemaPattern()
  {
    return this.schemaPattern;
  }
  
  public void setSchemaPattern(String schemaPattern)
  {
    this.schemaPattern = schemaPattern;
  }
  
  public String getTableNamePattern()
  {
    return this.tableNamePattern;
  }
  
  public void setTableNamePattern(String tableNamePattern)
  {
    this.tableNamePattern = tableNamePattern;
  }
}

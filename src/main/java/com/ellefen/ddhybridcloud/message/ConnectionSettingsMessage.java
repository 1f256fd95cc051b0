/*
 * Serializes a catalog, schema, table, an int scope and a nullable flag directly after the type
 * tag. It does not use the three-string base, so writeTo and readFrom list every field themselves
 * and must keep the same order.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 58 message: the catalog, schema, table, scope and nullable flag of request 7.
 */
public class ConnectionSettingsMessage
  extends Message
{
  private String catalog;
  private String schema;
  private String table;
  private int scope;
  private boolean nullable;
  
  public ConnectionSettingsMessage()
  {
    super(58);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.catalog);
    out.writeString(this.schema);
    out.writeString(this.table);
    // The scope goes out as a var-int, so readFrom must read it with readVarInt, not readInt.
    out.writeVarInt(this.scope);
    out.writeBoolean(this.nullable);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // Reading starts at the catalog because the caller has consumed the tag. Message.readFrom is
    // empty, so no super call is needed.
    this.catalog = in.readString();
    this.schema = in.readString();
    this.table = in.readString();
    this.scope = in.readVarInt();
    this.nullable = in.readBoolean();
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
  
  public int getScope()
  {
    return this.scope;
  }
  
  public void setScope(int scope)
  {
    this.scope = scope;
  }
  
  public boolean isNullable()
  {
    return this.nullable;
  }
  
  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }
}

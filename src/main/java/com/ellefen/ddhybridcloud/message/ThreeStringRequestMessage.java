/*
 * Names the three inherited strings catalog, schema and table. The accessors only forward to
 * first, second and third, so the wire layout is the base class's.
 */
package com.ellefen.ddhybridcloud.message;

/**
 * Type 66 message: the catalog, schema and table of request 16.
 */
public class ThreeStringRequestMessage
  extends AbstractTripleStringMessage
{
  public ThreeStringRequestMessage()
  {
    super(66);
  }
  
  public String getCatalog()
  {
    return getFirst();
  }
  
  public void setCatalog(String catalog)
  {
    setFirst(catalog);
  }
  
  public String getSchema()
  {
    return getSecond();
  }
  
  public void setSchema(String schema)
  {
    setSecond(schema);
  }
  
  public String getTable()
  {
    return getThird();
  }
  
  public void setTable(String table)
  {
    setThird(table);
  }
}

/*
 * Gives catalog, schema-pattern and table-pattern names to the three inherited strings. The
 * getters and setters only forward, so the wire form is exactly AbstractTripleStringMessage's.
 */
package com.ellefen.ddhybridcloud.message;

/**
 * Type 69 message: the catalog, schema pattern and table name pattern of request 20.
 */
public class CatalogListMessage
  extends AbstractTripleStringMessage
{
  public CatalogListMessage()
  {
    super(69);
  }
  
  /**
   * Lets a subclass such as CatalogTypesMessage reuse these fields under its own type code.
   */
  protected CatalogListMessage(int type)
  {
    super(type);
  }
  
  public String getCatalog()
  {
    return getFirst();
  }
  
  public void setCatalog(String catalog)
  {
    setFirst(catalog);
  }
  
  public String getSchemaPattern()
  {
    return getSecond();
  }
  
  public void setSchemaPattern(String schemaPattern)
  {
    setSecond(schemaPattern);
  }
  
  public String getTableNamePattern()
  {
    return getThird();
  }
  
  public void setTableNamePattern(String tableNamePattern)
  {
    setThird(tableNamePattern);
  }
}

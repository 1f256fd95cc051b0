/*
 * Column metadata that appends a var-int table id after the six base fields and makes write and
 * read public; the superclass calls run first, so the table id always comes last.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

public class TableColumnMetadata
  extends ColumnMetadata
{
  private int tableId;
  
  @Override
  public void write(DataWriter out)
    throws IOException
  {
    super.write(out);
    
    out.writeVarInt(this.tableId);
  }
  
  @Override
  public void read(DataReader in)
    throws IOException
  {
    super.read(in);
    
    this.tableId = in.readVarInt();
  }
  
  public int getTableId()
  {
    return this.tableId;
  }
  
  public void setTableId(int tableId)
  {
    this.tableId = tableId;
  }
}

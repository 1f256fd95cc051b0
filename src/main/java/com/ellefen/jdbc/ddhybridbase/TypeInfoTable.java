package com.ellefen.jdbc.ddhybridbase;

import java.util.ArrayList;

/**
 * The server's type information, read once at login.
 */
public class TypeInfoTable
{
  private final ArrayList<TypeInfo> rows = new ArrayList<TypeInfo>();

  /**
   * Appends a row and records its position in {@link TypeInfo#typeIndex}.
   */
  public void addRow(TypeInfo row)
  {
    // Taken before add, so it equals the row's position; a row added twice keeps the later index,
    // and one never added keeps 0.
    row.typeIndex = rows.size();
    rows.add(row);
  }

  public int size()
  {
    return rows.size();
  }

  public TypeInfo get(int index)
  {
    return rows.get(index);
  }
}

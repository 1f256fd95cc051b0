package com.ellefen.jdbc.ddhybridbase;

import java.util.ArrayList;

/**
 * The columns of a result, in column order.
 */
public class ColumnDescriptors extends ArrayList<ColumnInfo> {
}

package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.BaseData;

/**
 * A reply column: its descriptor, the section that reads its value and the holder of that value.
 */
public class HybridConnectionContext extends ColumnInfo {

	Section section;
	BaseData state;
}

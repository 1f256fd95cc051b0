package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.BaseData;

/**
 * Connection context that also carries a session section and a typed state value.
 */
public class HybridConnectionContext extends ColumnInfo {

	Section session;
	BaseData state;
}

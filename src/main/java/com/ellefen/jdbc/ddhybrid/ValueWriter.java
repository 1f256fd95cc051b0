/*
 * Base of the per-type column writers: each holds its connection for value conversion and
 * exception creation, plus a dirty flag that forces the next value to be written in full.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridcloud.message.MessageValue;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.sql.SQLException;

abstract class ValueWriter extends MessageValue {

	final DDHybridImplConnection connection;
	boolean dirty;
	
	ValueWriter(DDHybridImplConnection connection) {
		this.connection = connection;
		// Starting dirty means writers that compare against their last value write their first
		// value in full, never as a "same" marker.
		this.dirty = true;
	}

	abstract void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException;

}

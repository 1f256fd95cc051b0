package com.ellefen.jdbcx.ddhybridbase;

/**
 * Named by BaseClassCreator only; no part of the driver uses it.
 */
public interface MetaDataHelper {
}

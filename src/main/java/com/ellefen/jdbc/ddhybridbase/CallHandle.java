package com.ellefen.jdbc.ddhybridbase;

/**
 * Named by BaseClassCreator only; no part of the driver uses it.
 */
public interface CallHandle {
}

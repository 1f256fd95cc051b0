package com.ellefen.jdbc.extensions;

/**
 * Bulk load of a connection, named by BaseConnectionInternal only; no part of
 * the driver uses it.
 */
public interface DDBulkLoad {
}

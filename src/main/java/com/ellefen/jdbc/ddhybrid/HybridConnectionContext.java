package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BaseConnectionContext;
import com.ellefen.jdbc.ddhybridbase.TypedValue;

/**
 * Connection context that also carries a session section and a typed state value.
 */
public class HybridConnectionContext extends BaseConnectionContext {

	Section session;
	TypedValue state;
}

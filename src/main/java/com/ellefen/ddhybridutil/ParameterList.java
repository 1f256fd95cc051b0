package com.ellefen.ddhybridutil;

import java.util.Vector;

/**
 * The parameter sets of a batch, one element per row.
 */
public class ParameterList extends Vector<Object>
{
}

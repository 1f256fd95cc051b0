package com.ellefen.jdbc.ddhybridbase;

import java.util.ArrayList;

/**
 * Names read from the server, such as the catalog names, in the order they arrive.
 */
public class NameList extends ArrayList<String>
{
}

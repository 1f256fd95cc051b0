package com.ellefen.ddhybridutil;

import java.util.logging.ConsoleHandler;

/**
 * Writes log records to the console.
 */
public class ConsoleLogHandler extends ConsoleHandler
{
}

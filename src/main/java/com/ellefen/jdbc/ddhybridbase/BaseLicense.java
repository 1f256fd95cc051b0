/*
 * Holds license constants and two check flags, both true here; subclasses may override either
 * flag.
 */
package com.ellefen.jdbc.ddhybridbase;

public class BaseLicense {
	private static String footprint = "$Revision: #1 $";
	public static final int VALUE_UNINITIALIZED = 0;
	public static final int VALUE_NOLIMIT = -1;

	public boolean doCPUCheck() {
		return true;
	}

	public boolean doLicenseTermCheck() {
		return true;
	}

	
}

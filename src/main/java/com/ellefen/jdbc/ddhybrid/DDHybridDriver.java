package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BaseDriver;
import com.ellefen.jdbc.ddhybridbase.ConnectionProperties;
import com.ellefen.jdbc.ddhybridbase.DriverContext;

/**
 * Loading this class registers a driver instance through the static initializer.
 */
public class DDHybridDriver extends BaseDriver {
	private static String footprint = "$Revision: #1 $";
	
	  /**
	   * Driver registration mechanism
	   */
	  static {
	     DriverContext.classCreator = new DDHybridClassCreator();
	     // Register the driver.
	    registerDriver (new DDHybridDriver ());
	  }

	  @Override
	  protected String filterAttributes(String url, ConnectionProperties attributes) {
		  // Missing database name and missing user both become "none" before they are passed
		  // on.
		  String databaseName = attributes.getValue("DATABASENAME");
		    if (databaseName == null)
		      databaseName = "none";
		  
		  char pw[] = attributes.getUser();
		  String passwordStr;
		  if (pw != null)
		  {
			  passwordStr = new String(pw);
		  } else {
			  passwordStr = "none";
		  }
		  
	      // A non-null result replaces the URL, and null keeps the caller's URL unchanged.
	      String program = DDHybridImplConnection.getSpyLogOptions(passwordStr, databaseName);
		  		  
		  if (program == null)
			  return url;
		  return program;
	  }
	  
	  /**
	   * Prints the driver version; any failure is printed as its message only.
	   */
	  public static void main (String[] args) {
	    try  {
		  printVersion (new DDHybridDriver ());      
	    }
	    catch (Exception e) {  
		  System.err.println (e.getMessage());
	    }
	  }

}

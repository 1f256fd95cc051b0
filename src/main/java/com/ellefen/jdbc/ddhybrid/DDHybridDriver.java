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
	  protected String filterAttributes(String spyAttributes, ConnectionProperties attributes) {
		  // Missing database name and missing user both become "none" before they are passed
		  // on.
		  String databaseName = attributes.getValue("DATABASENAME");
		    if (databaseName == null)
		      databaseName = "none";
		  
		  char user[] = attributes.getUser();
		  String userName;
		  if (user != null)
		  {
			  userName = new String(user);
		  } else {
			  userName = "none";
		  }
		  
	      // A non-null result replaces the spy attributes, and null keeps the caller's unchanged.
	      String spyLogOptions = DDHybridImplConnection.getSpyLogOptions(userName, databaseName);
		  		  
		  if (spyLogOptions == null)
			  return spyAttributes;
		  return spyLogOptions;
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

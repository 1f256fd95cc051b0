package com.progress.interfaces;

/**
 * Stand-in for the host program's interface: the host hands an implementation to
 * DDHybridOpConnectionSocketFactory.initFactory, and the driver asks it for the internal
 * user of a connection's external user before it sends the connector notification again.
 */
public interface AuthUserLookup {

	/**
	 * Returns the internal user that the host knows for the given external user.
	 */
	String externalToInternalAuthUser(String externalAuthUser);
}

/*
 * Stand-in for the host program's part of on-premise mode, which cannot be had here: the target
 * whose postMessage(user, message, recipientId) DDHybridOpConnectionSocketFactory calls to ask a
 * connector to dial in (a real host posts it through its own messaging; this one hands it to the
 * connector stand-in listening on 127.0.0.1), and the AuthUserLookup that maps the user a
 * connector names to the host's own user.
 */
package com.ellefen.stub.onpremise;

import com.progress.interfaces.AuthUserLookup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class OnPremiseHost implements AuthUserLookup
{
	private final int connectorPort;
	private final Map<String, String> users;

	/**
	 * @param connectorPort where the connector stand-in takes notifications (127.0.0.1)
	 * @param users external user -> host user; a user not in it maps to itself
	 */
	public OnPremiseHost(int connectorPort, Map<String, String> users)
	{
		this.connectorPort = connectorPort;
		this.users = users;
	}

	/** Sends the notification (recipient id, then the message) to the connector stand-in. */
	public void postMessage(String user, String message, String recipientId) throws IOException
	{
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), connectorPort))
		{
			s.getOutputStream().write((recipientId + "\n" + message).getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public String externalToInternalAuthUser(String externalAuthUser)
	{
		return users.getOrDefault(externalAuthUser, externalAuthUser);
	}
}

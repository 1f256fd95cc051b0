/*
 * Stand-in for the on-premise connector, which cannot be had here. It takes the host's
 * notifications on 127.0.0.1 (see OnPremiseHost), dials the listener at the address a notification
 * carries ("OPAS\nIP\n<host>\n<port>"), sends its HTTP status header with its host id
 * (its 36-character id and its user), and then serves the stand-in service's protocol
 * (StandInService.reply, SQL on H2) over that socket, one HTTP/1.1 request after another. Without
 * a service it stands for a connector that cannot reach its data service: it answers 503.
 */
package com.ellefen.stub.onpremise;

import com.ellefen.jdbc.ddhybrid.HttpHeaderParser;
import com.ellefen.stub.service.StandInService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class OnPremiseConnector
{
	private final String id;
	private final String hostId;
	private final StandInService service;
	private final SocketFactory dialer;
	private ServerSocket notifications;

	/**
	 * @param id the connector's 36-character id (the connection's connectorID)
	 * @param user the user it serves, sent after the id
	 * @param service the service it runs requests on (not started); null: it answers 503
	 * @param dialer plain or SSL sockets to the host's listener
	 */
	public OnPremiseConnector(String id, String user, StandInService service, SocketFactory dialer)
	{
		this.id = id;
		this.hostId = id + user;
		this.service = service;
		this.dialer = dialer;
	}

	/** Takes notifications on 127.0.0.1:port (0 picks a free port). */
	public void start(int port) throws IOException
	{
		notifications = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::listen, "connector-notifications");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return notifications.getLocalPort();
	}

	public void stop() throws IOException
	{
		notifications.close();
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i < args.length; i++)
			options.put(args[i], args[i].equals("--ssl") ? "" : args[++i]);
		if (!options.keySet().containsAll(List.of("--port", "--id", "--user")))
		{
			System.err.println("usage: OnPremiseConnector --port N --id ID --user name:password [--database NAME] [--ssl]");
			System.exit(2);
		}
		String[] user = options.get("--user").split(":", 2);
		// without a database it stands for a connector that cannot reach its data service
		StandInService service = options.containsKey("--database")
				? new StandInService(0, Map.of(user[0], user[1]), List.of(options.get("--database")), null, null) : null;
		OnPremiseConnector c = new OnPremiseConnector(options.get("--id"), user[0], service,
				options.containsKey("--ssl") ? SSLSocketFactory.getDefault() : SocketFactory.getDefault());
		c.start(Integer.parseInt(options.get("--port")));
		System.out.println("Connector " + c.hostId + " takes notifications on 127.0.0.1:" + c.getPort());
		Thread.currentThread().join();
	}

	private void listen()
	{
		while (!notifications.isClosed())
		{
			try (Socket s = notifications.accept())
			{
				String[] lines = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
				if (lines.length == 5 && lines[0].equalsIgnoreCase(id))
					new Thread(() -> dial(lines[3], Integer.parseInt(lines[4].trim()))).start();
			}
			catch (IOException e)
			{
				// closed by stop(), or a broken notification
			}
		}
	}

	private void dial(String host, int port)
	{
		try (Socket s = dialer.createSocket(host, port))
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + (service != null ? "200 OK" : "503 Service Unavailable")
					+ "\r\n" + HttpHeaderParser.OPAS_HOST_ID_HEADER + ": " + hostId + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String head = readHead(in);
			if (service == null || head == null || !head.startsWith("HTTP/1.1 200"))
				return;
			for (head = readHead(in); head != null; head = readHead(in))
			{
				String[] lines = head.split("\r\n");
				String cookie = null;
				int length = 0;
				for (String line : lines)
				{
					int colon = line.indexOf(':');
					String name = colon < 0 ? "" : line.substring(0, colon).trim();
					if (name.equalsIgnoreCase("Content-Length"))
						length = Integer.parseInt(line.substring(colon + 1).trim());
					else if (name.equalsIgnoreCase("Cookie"))
						cookie = line.substring(colon + 1).trim();
				}
				byte[] body = in.readNBytes(length);
				URI uri = URI.create(lines[0].split(" ")[1]);
				byte[] reply;
				String status;
				try
				{
					reply = service.reply(uri.getPath(), uri.getRawQuery(), cookie, body);
					status = reply == null ? "404 Not Found" : "200 OK";
				}
				catch (IOException | RuntimeException e)
				{
					reply = null;
					status = "400 Bad Request";
				}
				int n = reply == null ? 0 : reply.length;
				out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + n
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				if (reply != null)
					out.write(reply);
				out.flush();
			}
		}
		catch (IOException e)
		{
			// the host closed the connection
		}
	}

	/** Reads up to and without the blank line that ends an HTTP head; null at the end of the stream. */
	private static String readHead(InputStream in) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int b = in.read(), matched = 0; b != -1; b = in.read())
		{
			head.write(b);
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
			if (matched == 4)
				return head.toString(StandardCharsets.US_ASCII).trim();
		}
		return null;
	}
}

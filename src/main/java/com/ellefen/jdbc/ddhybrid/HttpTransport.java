package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpResponse;
import com.ellefen.ddhybrid.externals.org.apache.http.NoHttpResponseException;
import com.ellefen.ddhybrid.externals.org.apache.http.client.HttpClient;
import com.ellefen.ddhybrid.externals.org.apache.http.client.config.RequestConfig;
import com.ellefen.ddhybrid.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.ddhybrid.externals.org.apache.http.client.methods.HttpPost;
import com.ellefen.ddhybrid.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.ddhybrid.externals.org.apache.http.entity.ByteArrayEntity;
import com.ellefen.ddhybridcloud.message.CompressedDataReader;
import com.ellefen.ddhybridcloud.message.CompressedDataWriter;
import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridcloud.message.ExecutionMessage;
import com.ellefen.ddhybridutil.MessageBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the request messages of a connection to the service over HTTP and
 * hands back a reader over each reply. The request body is the bytes written
 * since prepareRequestMessage; the reply body is read whole. The session id
 * goes along as the cookie JSESSIONID once login has given one.
 */
class HttpTransport {
	/**
	 * These paths are relative to the service path; the host is supplied separately when the
	 * request is executed.
	 */
	private static final String continuationPath = DDHybridImplConnection.servicePath + "/continuation";
	private static final String clearPath = DDHybridImplConnection.servicePath + "/clear";

	private final DDHybridImplConnection connection;
	private final MessageBuffer request;
	private final int receiveSize;
	Logger logger;

	HttpTransport(DDHybridImplConnection connection, int sendSize, int receiveSize) {
		this.connection = connection;
		this.request = new MessageBuffer(sendSize);
		this.receiveSize = receiveSize;
	}

	/** Starts a new request message and returns its writer. */
	final DataWriter prepareRequestMessage() {
		// The reset drops the previous message, so the next post carries only what is written
		// through the returned writer.
		request.reset();
		// A fresh writer over the connection's converter is made for each message.
		CompressedDataWriter writer = new CompressedDataWriter(connection.valueConverter);
		writer.setOutput(request);
		return writer;
	}

	/**
	 * Posts the request message to path (under the service's host); when
	 * canRetry is set, a request that got no response is sent again, up to
	 * the connection's retry count.
	 */
	final DataReader executePost(String path, boolean canRetry) throws IOException, SQLException {
		HttpPost post = new HttpPost(path);
		post.setHeader("Content-Type", "application/octet-stream");
		// The body is whatever the buffer holds at this point, so the message must be fully
		// written before executePost is called.
		post.setEntity(new ByteArrayEntity(request.toByteArray()));
		return execute(post, canRetry, false);
	}

	/**
	 * Sends a GET to path; shared sends it over the connection's second client,
	 * so that it can run while a request of the connection is under way. A
	 * timeout above 0 (seconds) replaces the connection's web service timeout.
	 */
	final DataReader executeGet(String path, boolean canRetry, boolean shared, int timeout) throws SQLException {
		HttpGet get = new HttpGet(path);
		if (timeout > 0) {
			// Seconds are turned into milliseconds: a timeout of 30 gives 30000 for both the
			// connect and socket limits. A request config replaces the client's defaults for this
			// request, so the cookie spec is set here again.
			get.setConfig(RequestConfig.custom().setConnectTimeout(timeout * 1000)
					.setSocketTimeout(timeout * 1000).setCookieSpec("default").build());
		}
		try {
			return execute(get, canRetry, shared);
		} catch (IOException e) {
			// GET failures come back as SQLException, while executePost passes IOException on to
			// its caller.
			throw connection.translateIoException(e, false);
		}
	}

	/**
	 * Asks for the next part of the reply of an execution, or the next chunk of a value streamed in
	 * separate messages.
	 */
	final DataReader openReader(ExecutionMessage message) throws IOException, SQLException {
		// Continuations are always sent with canRetry set, so one that got no response is sent
		// again.
		return execute(new HttpGet(query(continuationPath, message, 3)), true, false);
	}

	/** Tells the service that the rest of a streamed value is not wanted. */
	final void release(ExecutionMessage message) throws SQLException {
		// A timeout of -1 keeps the connection's own web service timeout, and the request uses the
		// connection's main client.
		DataReader reply = executeGet(query(clearPath, message, 2), true, false, -1);
		try {
			// Reading stops at tag 255. Tag 5 raises the errors carried in the reply, tag 6
			// records a warning and reading goes on, and any other tag fails with 18001.
			for (int tag = reply.readTag(); tag != 255; tag = reply.readTag()) {
				switch (tag) {
				case 5:
					throw connection.readErrors(reply, null);
				case 6:
					connection.handleWarning(reply);
					break;
				default:
					throw connection.exceptions.createException(18001);
				}
			}
		} catch (IOException e) {
			throw connection.translateIoException(e, false);
		}
	}

	private static String query(String path, ExecutionMessage message, int level) {
		StringBuilder url = new StringBuilder(path);
		message.appendQuery(url, level);
		return url.toString();
	}

	private DataReader execute(HttpRequestBase httpRequest, boolean canRetry, boolean shared)
			throws IOException, SQLException {
		if (connection.sessionId != null) {
			// Before login gives a session id, requests go out with no cookie.
			httpRequest.setHeader("Cookie", "JSESSIONID=" + connection.sessionId);
		}
		// The second client lets a shared GET run while another request of this connection is
		// still waiting on the main client.
		HttpClient client = shared ? connection.getSharedHttpClient() : connection.getHttpClient();
		if (logger != null && logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, logger.getName(), connection.sessionId, httpRequest.getMethod() + " " + httpRequest.getURI());
		}
		// attempt counts the sends that got no response. With wsRetryCount 2 a request goes out at
		// most three times; the same request object, with the same body, is sent each time.
		for (int attempt = 0;; attempt++) {
			try {
				HttpResponse response = client.execute(connection.targetHost, httpRequest);
				// The whole reply is read into memory in 4096-byte blocks before the status is
				// looked at.
				MessageBuffer reply = new MessageBuffer(receiveSize);
				if (response.getEntity() != null) {
					// Closing the content stream after reading it whole lets the client use the
					// connection again.
					try (InputStream in = response.getEntity().getContent()) {
						byte[] block = new byte[4096];
						for (int n = in.read(block); n != -1; n = in.read(block)) {
							reply.write(block, 0, n);
						}
					}
				}
				// Any status other than 200 fails with 18002, carrying the status code and reason
				// phrase under the communication-failure state. Such failures are never retried.
				int status = response.getStatusLine().getStatusCode();
				if (status != 200) {
					throw connection.exceptions.createException(18002, new String[] { Integer.toString(status),
							response.getStatusLine().getReasonPhrase() }, DDHybridImplConnection.sqlStateCommFailure);
				}
				// Each reply gets its own reader over the buffered bytes.
				CompressedDataReader reader = new CompressedDataReader(connection.valueConverter);
				reader.setInput(reply.getInputStream());
				return reader;
			} catch (NoHttpResponseException e) {
				// Only NoHttpResponseException is retried; every other IOException leaves on the
				// first attempt.
				if (!canRetry || attempt >= connection.wsRetryCount) {
					throw e;
				}
			}
		}
	}
}

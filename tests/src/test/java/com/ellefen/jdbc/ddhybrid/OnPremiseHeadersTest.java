package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

/** What the listener reads from a connector's status header, and the waiting count it answers with. */
public class OnPremiseHeadersTest {

	/**
	 * The connector id is written in upper case here. countWaiting is given the same id plus
	 * "alice", and it still finds the queues.
	 */
	static final String ID = "123E4567-E89B-12D3-A456-426614174000";

	/** A value keeps its colons; a header that fails to parse leaves nothing for the next one. */
	@Test
	void headerValuesAndFailedParses() {
		HttpHeaderParser parser = new HttpHeaderParser();
		// The "no colon" line makes this whole parse fail.
		parser.parse("HTTP/1.1 503 Service Unavailable\r\nopDasService: db.example:5432\r\nno colon\r\n\r\n");
		assertFalse(parser.success);
		// This second parse must not keep opDasService from the first; only the Host value, with
		// its port colon, is read.
		parser.parse("HTTP/1.1 503 Service Unavailable\r\nHost: 127.0.0.1:7000\r\n\r\n");
		assertNull(parser.opDasService);
		assertEquals("127.0.0.1:7000", parser.hostHeader);
	}

	/** The count for a connector and user adds the clients waiting under the bare connector id. */
	@Test
	void waitingCountIncludesBareConnectorId() {
		WaitingConnectionsCleaner.connectionQueues.put(ID, new ConcurrentLinkedQueue<>(
				List.of(new DDHybridOpConnectionSocketFactory(), new DDHybridOpConnectionSocketFactory())));
		// At first only the queue under the bare id exists, holding its two waiting factories.
		assertEquals(2, WaitingConnectionsCleaner.countWaiting(ID + "alice"));
		WaitingConnectionsCleaner.connectionQueues.put(ID + "ALICE", new ConcurrentLinkedQueue<>(
				List.of(new DDHybridOpConnectionSocketFactory())));
		// The queue under the id plus "ALICE" is counted for "alice" too. That adds its one
		// factory to the two: 3.
		assertEquals(3, WaitingConnectionsCleaner.countWaiting(ID + "alice"));
	}
}

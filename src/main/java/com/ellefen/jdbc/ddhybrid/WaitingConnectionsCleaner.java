package com.ellefen.jdbc.ddhybrid;

import com.progress.interfaces.AuthUserLookup;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that every two seconds hands each non-empty waiting queue to the executor for
 * expiry and retry handling, and drops queues found empty.
 */
public class WaitingConnectionsCleaner extends Thread {

	/*
	 * Adding and removing queues is synchronized on this map
	 */
	static ConcurrentHashMap<String, ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>> connectionQueues = new ConcurrentHashMap<String, ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>>();

	/**
	 * Static, and overwritten by every constructor call, so the last cleaner built sets the values
	 * all instances and tasks read.
	 */
	private static int retryIntervalSeconds = 10;
	private static int maxRetryCount = 5;
	final static int HOST_ID_LENGTH = 36;

	volatile Thread thread;
	volatile boolean running = true;
	private static ExecutorService executor;
	private static AuthUserLookup authUserLookup;

	private static final Logger LOGGER = Logger
			.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");

	public static int getRetryIntervalSeconds() {
		return retryIntervalSeconds;
	}

	public static int getMaxRetryCount() {
		return maxRetryCount;
	}

	WaitingConnectionsCleaner(ExecutorService execProvider,
			int retryIntervalSeconds, int maxRetryCount, AuthUserLookup authLookup) {
		// These assignments write static fields through "this"; a second instance replaces the
		// executor and lookup for all.
		this.executor = execProvider;
		this.retryIntervalSeconds = retryIntervalSeconds;
		this.maxRetryCount = maxRetryCount;
		this.authUserLookup = authLookup;
	}

	public void shutdownServer() {
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("DDHybridOpWaitingConnections shutdownServer called");
		}
		running = false;
		// Before run() has started there is no thread to interrupt, and run() sees the flag.
		if (null != thread) {
			thread.interrupt();
		}
		for (ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> queue : connectionQueues.values()) {
			closeQueue(queue);
		}
	}

	/**
	 * Adding under the map lock keeps a new entry from landing in a queue that cleanupWaiting or
	 * pollWaiting is removing at the same moment.
	 */
	static void addWaiting(DDHybridOpConnectionSocketFactory pending) {
		// Queues are keyed by the upper-cased connector id.
		String connectorId = pending.getConnectorId().toUpperCase();
		synchronized (connectionQueues) {
			ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> pendingQueue = connectionQueues
					.get(connectorId);
			if (null != pendingQueue) {
				pendingQueue.add(pending);
			} else {
				pendingQueue = new ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>();
				pendingQueue.add(pending);
				connectionQueues.put(connectorId, pendingQueue);
			}
		}
	}

	/* Requester must handle null return from this method */
	static DDHybridOpConnectionSocketFactory pollWaiting(String connectorId) {
		// The part after the host id is the external auth user; convert it to the internal form.
		DDHybridOpConnectionSocketFactory factory = null;
		// Needs an id of at least HOST_ID_LENGTH (36) characters, otherwise substring throws. For
		// 40 characters, the last 4 are the user.
		String authUser = connectorId.substring(HOST_ID_LENGTH, connectorId.length());
		String internalAuthUser = authUserLookup.externalToInternalAuthUser(authUser);
		String convertedConnectorId = connectorId.substring(0, HOST_ID_LENGTH) + internalAuthUser;
		convertedConnectorId = convertedConnectorId.toUpperCase();
		synchronized (connectionQueues) {
			ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> pendingQueue = connectionQueues
					.get(convertedConnectorId);
			if (null != pendingQueue) {
				factory = pendingQueue.poll();

				// An emptied queue is removed while still under the lock, so addWaiting then
				// builds a new one instead of adding to a queue no longer in the map.
				if (0 == pendingQueue.size()) {
					connectionQueues.remove(convertedConnectorId);
				}
			}
		}

		return factory;
	}

	static int countWaiting(String connectorId) {
		// Queues are keyed by the upper-cased connector id.
		String uppercaseConnectorId = connectorId.toUpperCase();
		int waitCount = 0;
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Getting count of waiting clients for host id " + uppercaseConnectorId);
		}
		// Look up the user specific waiting queue for the given host
		ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> pendingQueue = connectionQueues.get(uppercaseConnectorId);
		if (null != pendingQueue) {
			waitCount = pendingQueue.size();

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Found " + waitCount + " waiting clients for host id " + uppercaseConnectorId);
			}
		}

		// An id longer than the host id carries a user; also count the
		// queue kept under the bare host id.
		if (uppercaseConnectorId.length() > HOST_ID_LENGTH) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Adding count of waiting clients without user ids specified for host id " + uppercaseConnectorId);
			}
			String trimmedId = uppercaseConnectorId.substring(0, HOST_ID_LENGTH);
			pendingQueue = connectionQueues.get(trimmedId);
			if (null != pendingQueue) {
				int trimmedIdClients = pendingQueue.size();
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine("Found " + trimmedIdClients + " waiting clients for raw host id " + trimmedId);
				}
				waitCount += trimmedIdClients;
			}
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Found " + waitCount + " total waiting clients for host id " + uppercaseConnectorId);
		}

		return waitCount;
	}
	
	@Override
	public void run() {
		thread = Thread.currentThread();

		// running starts true, so a shutdownServer that came before this point ends the loop.
		while (running) {
			try {
				Thread.sleep(2000);
				// make sure we didn't wake up as a result of shutdown
				if (running) {
					cleanupWaiting();
				}
			} catch (InterruptedException ex) {
				// continue really, check to see if we're running
				if (LOGGER.isLoggable(Level.INFO)) {
					LOGGER.info("Cleanup thread caught an InterruptException");
				}
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.warning(ex.toString());
				}
				
			} catch (Exception ex2) {
				// continue really, check to see if we're running
				if (LOGGER.isLoggable(Level.INFO)) {
					LOGGER.info("Cleanup thread caught an Exception");
				}
				if (LOGGER.isLoggable(Level.INFO)) {
					LOGGER.info(ex2.toString());
				}
			}
		}

		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("DDHybridOpWaitingConnections cleanup thread has ended");
		}

		return;
	} /* run */

	/**
	 * Extends Thread but is only passed to executor.execute, so it runs on a pool thread, never as
	 * its own thread.
	 */
	static class CleanupTask extends Thread {
		private final ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> queue;

		CleanupTask(
				ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			/*
			 * Expire the waiting socket factories of one host that ran out of
			 * retries, and bump the retry count of those behind schedule
			 */
			boolean foundPending = false;
			Iterator<DDHybridOpConnectionSocketFactory> iter = queue.iterator();
			while (iter.hasNext()) {
				DDHybridOpConnectionSocketFactory pending = iter.next();

				DDHybridImplConnection ddconn = pending.getConnection();

				Logger logger = ddconn.logger;
				long nowMs = new Date().getTime();
				// Whole seconds since connect; with retryIntervalSeconds 10 and 35 seconds
				// elapsed, expectedRetryCount is 3.
				int elapsedSecs = (int) ((nowMs - pending.getConnectTime().getTime())/1000);
				int expectedRetryCount = elapsedSecs/retryIntervalSeconds;

				// Checked before the catch-up step, so an entry reaching maxRetryCount expires on
				// the next pass and not in the pass that raised it.
				if (pending.getRetryCount() >= maxRetryCount) {
					iter.remove(); // remove it from the queue
					if (logger.isLoggable(Level.INFO)) {
						logger.logp(
								Level.INFO,
								logger.getName(),
								ddconn.sessionId,
								"Doing cleanup of SocketFactory that has been waiting too long for OP host [connectorId="
										+ pending.getConnectorId()
										+ "][seconds=" + Long.toString(elapsedSecs)
										+ "][retryCount=" + Integer.toString(pending.getRetryCount())
										+ "][obj-id=" + pending.getObjectId() + "]");
					}
					pending.onConnectTimeout();
				} else if (pending.getRetryCount() < expectedRetryCount) {
					// increase retry count; only the first such entry of the
					// queue sends a host notification
					pending.incrementRetryCount();
					if (!foundPending) {
						if (logger.isLoggable(Level.INFO)) {
							logger.logp(
									Level.INFO,
									logger.getName(),
									ddconn.sessionId,
									"Incremented retry count and sending host notification [connectorId="
											+ pending.getConnectorId()
											+ "][waiting objects=" + Integer.toString(queue.size())
											+ "[seconds=" + Long.toString(elapsedSecs)
											+ "][retryCount=" + Integer.toString(pending.getRetryCount())
											+ "][obj-id=" + pending.getObjectId() + "]");
						}
						// A single notification per queue per pass is enough to wake the host for
						// all entries waiting on it.
						pending.sendOpNotification(true);
						foundPending = true;
					} else if (logger.isLoggable(Level.FINEST)) {
						logger.logp(
								Level.FINEST,
								logger.getName(),
								ddconn.sessionId,
								"Incremented retry count [connectorId="
										+ pending.getConnectorId()
										+ "][waiting objects=" + Integer.toString(queue.size())
										+ "[seconds=" + Long.toString(elapsedSecs)
										+ "][retryCount=" + Integer.toString(pending.getRetryCount())
										+ "][obj-id=" + pending.getObjectId() + "]");
					}
				}

			} // while
		} // run

	} // cleanup Task

	final void cleanupWaiting() {

		Iterator<ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory>> iter = connectionQueues
				.values().iterator();
		while (iter.hasNext()) {

			// Each queue is for a known host, process connections in
			// parallel
			ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> queue = iter
					.next();

			if (!queue.isEmpty()) {

				CleanupTask task = new CleanupTask(queue);
				executor.execute(task);
			} else {
				// Check again under the lock so a queue that just got an
				// entry is kept.
				synchronized (connectionQueues) {
					// Checked again under the lock because addWaiting may have added an entry
					// since the unlocked isEmpty check.
					if (queue.isEmpty()) {
						iter.remove();
					}
				}
			}

		} // for
	}

	/**
	 * Cancels the entries but leaves them in the queue and the queue in the map.
	 */
	final void closeQueue(
			ConcurrentLinkedQueue<DDHybridOpConnectionSocketFactory> queue) {
		// Cancel every waiting socket factory of the queue.
		Iterator<DDHybridOpConnectionSocketFactory> pendingIter = queue
				.iterator();
		while (pendingIter.hasNext()) {
			DDHybridOpConnectionSocketFactory pending = pendingIter.next();
			pending.cancel();
		}
	}
	
} /* class WaitingConnectionsCleaner */

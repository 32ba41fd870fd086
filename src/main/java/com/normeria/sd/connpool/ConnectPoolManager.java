/*
 * Keeps a pool of Connection objects keyed by URL string, filled from a queue that a background
 * thread drains. The constructor starts that thread. addUrl appends to the queue and wakes it, and
 * run hands the head URL to pollConnection, dequeuing it only when that returns true.
 * pollConnection creates a connection, re-keys an idle one on the same host, or at five entries
 * closes the idle ones and leaves the URL queued for retry. The queue and map are shared between
 * callers and the worker thread.
 */
package com.normeria.sd.connpool;

import com.normeria.sd.device.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectPoolManager extends Thread {
	/**
	 * Passed to every Connection built by addConnection.
	 */
	private boolean keepAlive = false;

	/**
	 * FIFO of URL strings awaiting a connection; appended by addUrl under the lock, read and
	 * trimmed by run.
	 */
	private Vector pendingUrls;

	/**
	 * Map from URL string to Connection; pollConnection creates entries only while it holds fewer
	 * than five.
	 */
	private Hashtable connections;

	private String lastUrl = null;

	boolean running = false;

	public ConnectPoolManager(boolean keepAlive) {
		this.keepAlive = keepAlive;
		pendingUrls = new Vector();
		connections = new Hashtable(5);
		// start comes last, so the queue and map exist before run first reads them.
		start();
	}

	/** Queues a URL for the worker thread, which wakes to give it a connection. */
	public synchronized void addUrl(String urlString) {
		pendingUrls.add(urlString);
		notify();
	}

	/**
	 * Moves an existing connection to the new key without closing it, so the same Connection
	 * serves the new URL.
	 */
	private boolean replaceConnection(String oldUrl, String newUrl, Connection connection) {
		connections.remove(oldUrl);
		connections.put(newUrl, connection);

		return true;
	}

	private boolean addConnection(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Logger.logError("ConnectPoolManager", "add error:" + e.toString(), 1);
		}
		// Stored under the exact string given; the true result lets run dequeue that URL.
		Connection connection = new Connection(url, keepAlive);
		connections.put(urlString, connection);

		return true;
	}

	private void removeConnection(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Logger.logError("ConnectPoolManager", "remove error:" + e.toString(), 1);
		}
		Connection connection = null;
		// Close and removal happen under the same lock as addUrl.
		synchronized (this) {
			connection = (Connection) connections.get(urlString);
			connection.close();
			connections.remove(urlString);
			System.gc();
		}
	}

	/**
	 * 轮询连接.
	 * 
	 * @param urlString
	 *            URL
	 */
	private boolean pollConnection(String urlString) {
		Logger.logInfo("ConnectPoolManager", "poll : p_ConnectPool.size()=" + connections.size(), 1);
		if (connections.size() == 0) {
			Logger.logInfo("ConnectPoolManager", "ConnectPool\uff1aMIN_VALUE=0", 1);
			return addConnection(urlString);
		} else if ((connections.size() >= 0) && (connections.size() < 5)) {
			String str = findFreeConnection(urlString);
			if (str == null) {
				return addConnection(urlString);
			}
			Connection connection = (Connection) connections.get(str);
			boolean bool = connection.isIdle();
			if (bool) {
				return replaceConnection(str, urlString, connection);
			}
			// The match became busy after the search, so the URL stays queued.
			return false;
		}

		if (connections.size() == 5) {
			Logger.logInfo("ConnectPoolManager", "poll \uff1a MAX_VALUE=5", 1);
			Connection connection = null;
			String key = null;
			Enumeration enumeration = connections.keys();
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				connection = (Connection) connections.get(key);
				if (connection.isIdle()) {
					removeConnection(key);
				}
			}
			// Idle entries are gone, but false keeps the URL queued so the next pass can place it.
			return false;
		}

		return false;
	}

	/**
	 * Returns the first pooled key whose host equals the target's host ignoring case and whose
	 * connection is idle. It returns null when none match or the target is malformed, and skips
	 * keys that don't parse. Which match comes first follows Hashtable key order.
	 */
	public String findFreeConnection(String urlString) {
		URL url = null;
		String str = null;

		URL targetUrl = null;
		try {
			targetUrl = new URL(urlString);
		} catch (MalformedURLException e) {
			Logger.logError("ConnectPoolManager", "freeConnect error :" + e.toString(), 1);
			return null;
		}

		Enumeration enumeration = connections.keys();
		while ((enumeration != null) && (enumeration.hasMoreElements())) {
			try {
				str = (String) enumeration.nextElement();
				url = new URL(str);
			} catch (MalformedURLException e) {
				Logger.logError("ConnectPoolManager", "freeConnect error :" + e.toString(), 1);
				continue;
			}
			if (targetUrl.getHost().equalsIgnoreCase(url.getHost())) {
				Connection connection = (Connection) connections.get(str);
				if (connection.isIdle()) {
					return str;
				}

			}

		}
		return null;
	}

	@Override
	public void run() {
		this.running = true;
		while (this.running) {
			if (pendingUrls.isEmpty()) {
				synchronized (this) {
					try {
						// Re-checked under the lock so a URL added after the outer check isn't
						// missed; addUrl's notify needs this same monitor.
						if (pendingUrls.isEmpty()) wait();
					} catch (Exception e) {
						Logger.logError("ConnectPoolManager", "run error:" + e.toString(), 1);
					}
				}
			} else {
				try {
					String strURL = (String) pendingUrls.firstElement();
					boolean bool = pollConnection(strURL);
					if (bool) {
						// On failure the head stays and is retried next pass.
						pendingUrls.remove(0);
					}
					// The 10 ms pause stops the loop from spinning while one URL keeps failing.
					sleep(10L);
				} catch (Exception e) {
					Logger.logError("ConnectPoolManager", "run error:" + e.toString(), 1);
				}
			}
		}
	}

}

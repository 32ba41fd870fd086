package com.normeria.sd.connpool;

import com.normeria.sd.device.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One pooled HTTP connection. It is idle while it is open and free for a request; a connection
 * without a URL, or closed, is never idle.
 */
public class Connection {
	private HttpURLConnection connection;

	public Connection(URL url, boolean keepAlive) {
		// Without a URL the connection stays null, so isIdle is false.
		if (url == null) return;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "close");
		} catch (IOException e) {
			Logger.logError("Connection", "open error:" + e.toString(), 1);
		}
	}

	/**
	 * Idle means only that a connection was opened and not yet closed.
	 */
	public boolean isIdle() {
		return connection != null;
	}

	/**
	 * Closing twice is harmless, and a closed connection never becomes idle again.
	 */
	public void close() {
		if (connection != null) connection.disconnect();
		connection = null;
	}
}

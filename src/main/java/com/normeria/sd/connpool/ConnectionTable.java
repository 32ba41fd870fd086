/*
 * Holds one process-wide mutable HashMap, created at class load.
 */
package com.normeria.sd.connpool;

import java.util.HashMap;

public class ConnectionTable {
	public static HashMap entries;

	static {
		entries = new HashMap();
	}
}

/*
 * Wraps one ConnectPoolManager, built from the keepAlive flag, in a public field.
 */
package com.normeria.sd.connpool;

public class ConfigHolder {
    public ConnectPoolManager poolManager;

    public ConfigHolder(boolean keepAlive) {
        this.poolManager = new ConnectPoolManager(keepAlive);
    }
}

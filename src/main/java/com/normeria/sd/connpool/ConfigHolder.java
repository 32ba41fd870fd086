package com.normeria.sd.connpool;

public class ConfigHolder {
    public ConnectPoolManager config;

    public ConfigHolder(boolean enableLogging) {
        this.config = new ConnectPoolManager(enableLogging);
    }
}

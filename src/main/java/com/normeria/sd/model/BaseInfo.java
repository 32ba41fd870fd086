package com.normeria.sd.model;

/**
 * What a download needs: the APK's URL, the version that names its task and file, and the
 * download state (0 none, 1 downloading, 2 interrupted, 3 downloaded).
 */
public class BaseInfo {
	private String apkUrl;
	private String version;
	private int state;

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

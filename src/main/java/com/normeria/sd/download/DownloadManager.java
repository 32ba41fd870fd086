package com.normeria.sd.download;

import android.content.Context;
import android.os.Handler;

import com.normeria.sd.device.DownloadActions;
import com.normeria.sd.device.Logger;
import com.normeria.sd.model.BaseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Downloads APKs, one task a version, each on its own thread, into "<version>.apk" in the app's
 * external files; the data goes to "<version>.apk.tmp" until the file is whole. A task reports to
 * its info's handler: what 5 once it receives data, 6 when the file is whole, 7 when it failed.
 */
public class DownloadManager {
	private static DownloadManager instance;
	private final File folder;
	private final HashMap tasks = new HashMap();
	/**
	 * Hashtable takes no null key or value, so bindHandler with a null info or handler throws.
	 */
	private final Hashtable handlers = new Hashtable();

	private DownloadManager(Context context) {
		folder = context.getExternalFilesDir("download");
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) instance = new DownloadManager(context);
		return instance;
	}

	public File getApkFile(String version) {
		return new File(folder, version + ".apk");
	}

	public File getPartFile(String version) {
		return new File(folder, version + ".apk.tmp");
	}

	public synchronized boolean isRunning(String version) {
		// A version stays in the map from the start of its task until removeTask; only a failure
		// removes it here.
		return tasks.containsKey(version);
	}

	public void bindHandler(BaseInfo info, Handler handler) {
		handlers.put(info, handler);
	}

	public void startTask(BaseInfo info, String version) {
		run(info, version, false);
	}

	/**
	 * Continues the download from the end of its part file.
	 */
	public void resumeTask(BaseInfo info, String version) {
		run(info, version, true);
	}

	public synchronized void removeTask(String version) {
		tasks.remove(version);
	}

	/**
	 * Synchronized, so the check and the put are one step, and two taps start one task a version.
	 */
	private synchronized void run(final BaseInfo info, final String version, final boolean resume) {
		if (tasks.containsKey(version)) return;
		Thread task = new Thread() {
			public void run() {
				download(info, version, resume);
			}
		};
		tasks.put(version, task);
		task.start();
	}

	private void download(BaseInfo info, String version, boolean resume) {
		File part = getPartFile(version);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(info.getApkUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Asks for the rest of the file: with 1000 bytes already kept, it sends "bytes=1000-".
			if (resume && part.length() > 0) conn.setRequestProperty("Range", "bytes=" + part.length() + "-");
			int code = conn.getResponseCode();
			if (code != 200 && code != 206) throw new IOException("responseCode is " + code);
			// A server that ignores the range sends the whole file again, so the part file is rewritten.
			InputStream in = conn.getInputStream();
			// Appends only on 206 (partial content); a 200 reply starts the part file over.
			OutputStream out = new FileOutputStream(part, code == 206);
			// 5 is reported once the reply is accepted and the part file is open, before the first
			// byte is read.
			report(info, 5);
			byte[] buffer = new byte[8192];
			for (int len; (len = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			// The .apk name appears only once the data is complete, so a file with that name means
			// state 3.
			if (!part.renameTo(getApkFile(version))) throw new IOException("can't rename " + part);
			report(info, 6);
		} catch (Exception e) {
			Logger.logError("DownloadManager", "An error occurred when downloading " + info.getApkUrl() + ", because " + e.toString(), 1);
			removeTask(version);
			report(info, 7);
		}
	}

	private void report(BaseInfo info, int what) {
		Handler handler = (Handler) handlers.get(info);
		// A handler from bindHandler takes precedence over the registry's.
		if (handler == null) handler = DownloadActions.DownloadStateRegistry.handlerFor(info);
		if (handler != null) handler.obtainMessage(what, info).sendToTarget();
	}
}

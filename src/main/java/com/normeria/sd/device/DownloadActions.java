package com.normeria.sd.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.normeria.sd.YZYAppWall;
import com.normeria.sd.download.DownloadManager;
import com.normeria.sd.model.BaseInfo;

import java.io.File;
import java.util.HashMap;

/**
 * The download state of an app and the button that shows it: 0 none, 1 downloading, 2 a part
 * file and no task (interrupted), 3 the whole file.
 */
public class DownloadActions {

	public static void updateState(Context context, BaseInfo info) {
		DownloadManager manager = DownloadManager.getInstance(context);
		String version = info.getVersion();
		// A whole file reads as 3 before the task check, so a finished file still in the task map
		// shows as installable. The running check comes before the part-file check, since a
		// running task has a part file too.
		if (manager.getApkFile(version).exists()) info.setState(3);
		else if (manager.isRunning(version)) info.setState(1);
		else if (manager.getPartFile(version).exists()) info.setState(2);
		else info.setState(0);
	}

	/**
	 * A tap starts the download in state 0 and installs in state 3; in states 1 and 2 it reports
	 * message 5 to the ButtonStateRegistry's handler.
	 */
	public static void updateButton(final Context context, final Button button, final BaseInfo info) {
		if (button == null) return;
		int state = info.getState();
		button.setTag(info);
		// The state must be 0 to 3, or this index throws.
		button.setText(new String[] {"下载", "下载中", "继续", "安装"}[state]);
		button.setBackground(state == 0 ? YZYAppWall.downloadDefaultBg : state == 3 ? YZYAppWall.installBg : YZYAppWall.downloadPauseBg);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DownloadManager manager = DownloadManager.getInstance(context);
				// Reads the state at tap time, not the state the button was drawn with.
				if (info.getState() == 0) {
					manager.startTask(info, info.getVersion());
					updateState(context, info);
					updateButton(context, button, info);
				} else if (info.getState() == 3) {
					File apk = manager.getApkFile(info.getVersion());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// Needed when context is not an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					Handler handler = ButtonStateRegistry.handlerFor(info);
					// With no handler bound, for this app or for every app, a tap in states 1 and
					// 2 does nothing.
					if (handler != null) handler.obtainMessage(5, info).sendToTarget();
				}
			}
		});
	}

	/**
	 * The handler that download tasks report to when DownloadManager.bindHandler gave none.
	 */
	public static class DownloadStateRegistry {
		private static final HashMap handlers = new HashMap();

		public static void bind(BaseInfo info, Handler handler) {
			handlers.put(info, handler);
		}

		public static Handler handlerFor(BaseInfo info) {
			return lookup(handlers, info);
		}
	}

	/**
	 * The handler that button taps in states 1 and 2 report to.
	 */
	public static class ButtonStateRegistry {
		private static final HashMap handlers = new HashMap();

		public static void bind(BaseInfo info, Handler handler) {
			handlers.put(info, handler);
		}

		public static Handler handlerFor(BaseInfo info) {
			return lookup(handlers, info);
		}
	}

	/**
	 * The handler bound to info, else the one bound for every app (a null info).
	 */
	private static Handler lookup(HashMap handlers, BaseInfo info) {
		// HashMap accepts a null key, so a handler bound with a null info serves as the fallback.
		Handler handler = (Handler) handlers.get(info);
		return handler != null ? handler : (Handler) handlers.get(null);
	}
}

/*
 * A handler that reacts to download events for list rows. Each message carries its AppInfo in obj,
 * and the what value selects an action. It finds the row's button by its tag. It then updates the
 * download state and the button through DownloadActions, resumes or removes DownloadManager tasks,
 * or shows the error dialog.
 */
package com.normeria.sd.adapter;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.normeria.sd.activity.YZYAppWallActivity;
import com.normeria.sd.device.DownloadActions;
import com.normeria.sd.download.DownloadManager;
import com.normeria.sd.model.AppInfo;
import com.normeria.sd.service.RunningService;

class ButtonHandler extends Handler {
	
	public void dispatchMessage(Message msg) {
		
		// Messages without an AppInfo are ignored.
		AppInfo installInfo = (AppInfo) msg.obj;
		if (installInfo == null) {
			return;
		}
		// When no visible view has this AppInfo as its tag, the activity refreshes the item
		// instead, and the switch below still runs with a null button.
		final Button button = (Button) AppListAdapter.listView.findViewWithTag(installInfo);
		if (button == null) {
			YZYAppWallActivity.refreshItem(installInfo.getApkUrl(), installInfo);
		}
		switch (msg.what) {
		case 5:
			// In case 5 the state is refreshed unless it is 3, and a refreshed state of 2 resumes
			// the task.
			if (3 != installInfo.getState()) {
				DownloadActions.updateState(AppListAdapter.activity, installInfo);
				if (2 == installInfo.getState()) {
					DownloadManager.getInstance(AppListAdapter.activity).resumeTask(installInfo, installInfo.getVersion());
				}
			}
			DownloadActions.updateButton(AppListAdapter.activity, button, installInfo);
			break;
		case 6:
			// In case 6 the task is removed and the state refreshed, and RunningService is flagged
			// to update.
			DownloadManager.getInstance(AppListAdapter.activity).removeTask(installInfo.getVersion());
			DownloadActions.updateState(AppListAdapter.activity, installInfo);
			DownloadActions.updateButton(AppListAdapter.activity, button, installInfo);
			RunningService.needsUpdate = true;
			break;
		case 7:
			AppListAdapter.showDownloadErrorDialog();
			break;
		}
	}
}

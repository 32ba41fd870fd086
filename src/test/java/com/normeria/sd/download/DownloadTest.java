/*
 * Tests app downloads started from the wall's list. Each row's button (id 3) changes its label and
 * its YZYAppWall background as DownloadManager fetches the APK, and a second tap starts the
 * package installer on the finished file. An enabled app is fetched once without a tap. A part
 * file left from earlier is resumed from its end. A failed fetch shows a dialog whose positive
 * button opens wireless settings.
 */
package com.normeria.sd.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.normeria.sd.WallTestCase;
import com.normeria.sd.YZYAppWall;
import com.normeria.sd.activity.YZYAppWallActivity;
import com.normeria.sd.adapter.AppListAdapter;
import com.normeria.sd.model.AppInfo;
import com.normeria.sd.service.RunningService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadTest extends WallTestCase {
	YZYAppWallActivity wall;
	ListView list;

	/**
	 * Reads the visible child at that position, so it is valid only while the row is on screen.
	 */
	Button button(int row) {
		return (Button) list.getChildAt(row).findViewById(3);
	}

	void open() throws Exception {
		wall = openWall();
		list = find(wall.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * The expected bytes are the files the server sends from stubs/standin/files.
	 */
	static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/standin/files", name).toPath());
	}

	@Test
	public void aTapDownloadsTheApkAndASecondTapInstallsIt() throws Exception {
		open();
		// Cleared first, so the assertTrue below shows that the finished download set it.
		RunningService.needsUpdate = false;
		assertEquals("下载", button(1).getText().toString());
		assertSame(YZYAppWall.downloadDefaultBg, button(1).getBackground());
		button(1).performClick();
		assertEquals("下载中", button(1).getText().toString());
		assertSame(YZYAppWall.downloadPauseBg, button(1).getBackground());
		waitFor(() -> "安装".equals(button(1).getText().toString()));
		assertSame(YZYAppWall.installBg, button(1).getBackground());
		// The finished APK is found under the key ledger-3; once it is complete, that key no
		// longer counts as running.
		File apk = DownloadManager.getInstance(wall).getApkFile("ledger-3");
		assertArrayEquals(served("ledger.apk"), Files.readAllBytes(apk.toPath()));
		assertFalse(DownloadManager.getInstance(wall).isRunning("ledger-3"));
		assertTrue(RunningService.needsUpdate);

		button(1).performClick();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void anEnabledAppDownloadsOnceWhenShown() throws Exception {
		open();
		AppInfo camera = (AppInfo) button(0).getTag();
		// Marking the app enabled and rebinding its row starts a download without a tap.
		camera.setEnabled(true);
		YZYAppWallActivity.refreshItem(camera.getApkUrl(), camera);
		waitFor(() -> "安装".equals(button(0).getText().toString()));
		// A second rebind after the install label appears must not fetch again; the count below is
		// one request for camera.apk.
		YZYAppWallActivity.refreshItem(camera.getApkUrl(), camera);
		// The test waits for layout to settle, so the second rebind has run before the requests
		// are counted.
		waitFor(() -> !list.isLayoutRequested());
		assertEquals(1, server.received("/files/camera.apk").size());
	}

	@Test
	public void anInterruptedDownloadResumesFromTheEndOfItsPartFile() throws Exception {
		File part = DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getPartFile("ledger-3");
		byte[] head = new byte[1000];
		Arrays.fill(head, (byte) 'x');
		// 1000 bytes of 'x' are written before the wall opens, so the row binds with a part file
		// present and shows the continue label.
		Files.write(part.toPath(), head);
		open();
		assertEquals("继续", button(1).getText().toString());
		button(1).performClick();
		waitFor(() -> "安装".equals(button(1).getText().toString()));
		byte[] whole = Files.readAllBytes(DownloadManager.getInstance(wall).getApkFile("ledger-3").toPath());
		byte[] apk = served("ledger.apk");
		assertEquals(apk.length, whole.length);
		// The final file keeps the 1000 'x' bytes and matches the APK from byte 1000 on, so the
		// download asked only for the rest with a Range request and did not start over.
		assertArrayEquals(head, Arrays.copyOf(whole, 1000));
		assertArrayEquals(Arrays.copyOfRange(apk, 1000, apk.length), Arrays.copyOfRange(whole, 1000, whole.length));
	}

	@Test
	public void aFailedDownloadShowsTheNetworkDialog() throws Exception {
		open();
		// Scrolls until the third app, version maps-7, is the last visible row; its download fails
		// in this test.
		list.setSelection(2);
		waitFor(() -> ((AppInfo) list.getChildAt(list.getChildCount() - 1).findViewById(3).getTag()).getVersion().equals("maps-7"));
		list.getChildAt(list.getChildCount() - 1).findViewById(3).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败，请检查您的网络环境...", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		// The positive button starts the wireless settings activity.
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(wall).getNextStartedActivity().getAction());
		// Shows the dialog again; its negative button only dismisses it and starts no activity.
		AppListAdapter.showDownloadErrorDialog();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !second.isShowing());
		assertEquals(null, shadowOf(wall).getNextStartedActivity());
	}
}

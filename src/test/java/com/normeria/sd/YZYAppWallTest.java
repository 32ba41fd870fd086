/*
 * Checks how the wall starts up and opens under Robolectric. Building YZYAppWall with a handler
 * loads its drawable assets and posts message 5 once all have loaded; a missing asset logs an
 * error under the tag YZYAppWall and posts nothing. showAppWall adds each call to the total kept
 * in the deviceinfos preferences. When a network is connected it also starts RunningService
 * (unless that is already running), then the wall activity with the given transition.
 * RunningService, once the host URLs are known, sends a check-in and a page view.
 */
package com.normeria.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.normeria.sd.activity.YZYAppWallActivity;
import com.normeria.sd.config.AssetNames;
import com.normeria.sd.service.RunningService;
import com.normeria.sd.signin.HostUrlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

public class YZYAppWallTest extends WallTestCase {
	/**
	 * Holds the what value of each message the wall posts, in arrival order; the tests read it
	 * only after waiting.
	 */
	final List<Integer> messages = new ArrayList<Integer>();
	/**
	 * Bound to the main looper, so messages posted from background loading are handled on the
	 * test's thread and land in messages there.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Test
	public void loadsEveryAssetThenSendsMessage5() throws Exception {
		new YZYAppWall(Robolectric.buildActivity(Activity.class).setup().get(), handler);
		// The test waits for the first message; the list must then hold exactly one 5, with no
		// other message before or after it.
		waitFor(() -> !messages.isEmpty());
		assertEquals(Arrays.asList(5), messages);
		// These are static fields, so the load fills them for every YZYAppWall in the process, not
		// just this instance.
		assertNotNull(YZYAppWall.downloadNumBg);
		assertNotNull(YZYAppWall.categoryIcons[100]);
	}

	@Test
	public void aMissingAssetSendsNoMessage() throws Exception {
		// AssetNames.categoryIconNames is a static array shared by all tests, so the real name is
		// saved and put back in finally; leaving "missing.png" there would break every later test
		// that loads assets.
		String name = AssetNames.categoryIconNames[100];
		AssetNames.categoryIconNames[100] = "missing.png";
		try {
			new YZYAppWall(Robolectric.buildActivity(Activity.class).setup().get(), handler);
			// A failed load posts no message, so the test waits for the error log instead.
			waitFor(() -> !ShadowLog.getLogsForTag("YZYAppWall").isEmpty());
		} finally {
			AssetNames.categoryIconNames[100] = name;
		}
		// Runs any tasks still queued on the main looper, so a message posted after the log would
		// be in messages before the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("YZYAppWall").get(0).type);
		assertTrue(messages.isEmpty());
	}

	@Test
	public void showAppWallCountsEachCallAndOpensTheWallWhenOnline() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadow = shadowOf(host);
		YZYAppWall wall = new YZYAppWall(host);
		// The first call with a connected network counts the call (total 0 to 1), starts
		// RunningService, then starts the wall activity with the two animations as its pending
		// transition.
		wall.showAppWall(android.R.anim.fade_in, android.R.anim.fade_out, false);
		assertEquals(1, host.getSharedPreferences("deviceinfos", 0).getInt("total", 0));
		assertEquals(new ComponentName(host, RunningService.class), shadow.getNextStartedService().getComponent());
		assertEquals(new ComponentName(host, YZYAppWallActivity.class), shadow.getNextStartedActivity().getComponent());
		assertEquals(android.R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());
		assertEquals(android.R.anim.fade_out, shadow.getPendingTransitionExitAnimationResourceId());

		// A running service is not started again.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// Listing RunningService among the ActivityManager's running services makes showAppWall
		// skip startService but still open the wall.
		running.service = new ComponentName(host, RunningService.class);
		shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		wall.showAppWall(false);
		assertNull(shadow.getNextStartedService());
		assertNotNull(shadow.getNextStartedActivity());

		// Without a connected network the call is only counted.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The third call: with no active network info it only counts, so total reaches 3 (this
		// offline call plus the two before it).
		wall.showAppWall(true);
		assertEquals(3, host.getSharedPreferences("deviceinfos", 0).getInt("total", 0));
		assertNull(shadow.getNextStartedService());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void runningServiceSignsInAndReportsThePageView() throws Exception {
		// Fills AppConfig.reportUrl with the test server's /report, the URL the service's reports
		// are posted to.
		HostUrlHelper.requestHostUrl(Robolectric.buildActivity(Activity.class).setup().get());
		// Drives onCreate and then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(RunningService.class, new Intent()).create().startCommand(0, 1);
		// The service sends a check-in (type 2) first and then the page view (type 1); the
		// assertions below depend on that order.
		waitFor(() -> server.received("/report").size() == 2);
		assertTrue(server.received("/report").get(0).contains("\"type\":\"2\""));
		assertTrue(server.received("/report").get(1).contains("\"type\":\"1\""));
	}
}

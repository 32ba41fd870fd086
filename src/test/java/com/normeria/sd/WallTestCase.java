package com.normeria.sd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.normeria.sd.activity.YZYAppWallActivity;
import com.normeria.sd.config.AppConfig;
import com.normeria.sd.device.ImageCache;
import com.normeria.sd.device.Logger;
import com.normeria.sd.download.DownloadManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the stand-in server for each test and forgets the SDK's singletons, which would
 * otherwise keep the context of an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WallTestCase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// The field must keep the name "instance" in these three classes, or getDeclaredField
		// throws.
		for (Class type : new Class[] {AppConfig.class, ImageCache.class, DownloadManager.class}) {
			java.lang.reflect.Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Logger.releaseEnabled = false;
		// Both URLs are static and would otherwise carry over from the test before.
		AppConfig.reportUrl = null;
		AppConfig.appListUrl = null;
		server = new StandInServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Loads the shared drawables as a host does, then opens the wall and waits for its list. */
	public static YZYAppWallActivity openWall() throws Exception {
		final boolean[] loaded = new boolean[1];
		// Waits until the handler gets what 5 before the wall opens.
		new YZYAppWall(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				loaded[0] = msg.what == 5;
			}
		});
		waitFor(() -> loaded[0]);
		final YZYAppWallActivity wall = Robolectric.buildActivity(YZYAppWallActivity.class).setup().visible().get();
		final View root = wall.getWindow().getDecorView();
		// The list is loaded once it has rows or the refresh button shows after a failure.
		waitFor(() -> find(root, ListView.class).getChildCount() > 0 || withText(root, "刷新") != null);
		return wall;
	}

	/** The first view under root of that type. */
	public static <T extends View> T find(View root, Class<T> type) {
		// Depth-first, so the first match in child order wins.
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The first visible view under root that shows that text, or null. */
	public static View withText(View root, String text) {
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views.isEmpty() ? null : views.get(0);
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The looper has to be idled, since results from worker threads reach the UI only
			// through posted messages.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

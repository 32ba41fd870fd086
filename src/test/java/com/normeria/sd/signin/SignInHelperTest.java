/*
 * Tests host lookup and check-in against the local server. requestHostUrl stores the report and
 * app-list URLs from the dispatch reply, both in the deviceinfos preferences and in AppConfig, and
 * returns false after three bad replies. signIn sends a check-in (type 2) when no signInTime is
 * stored or the stored one is a day old. It then sends a page view (type 1) carrying the stored
 * total and resets that total to 0. A page view that cannot be sent is kept in the noreportpv
 * table and sent later by reportUnreported.
 */
package com.normeria.sd.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.normeria.sd.WallTestCase;
import com.normeria.sd.config.AppConfig;
import com.normeria.sd.db.DbHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class SignInHelperTest extends WallTestCase {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity and
	 * preferences.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	SharedPreferences prefs = activity.getSharedPreferences("deviceinfos", 0);

	@Test
	public void requestHostUrlStoresTheServerUrls() {
		assertTrue(HostUrlHelper.requestHostUrl(activity));
		assertEquals(server.base + "/report", prefs.getString("reportUrl", null));
		assertEquals(server.base + "/report", AppConfig.reportUrl);
		assertEquals(server.base + "/applist", AppConfig.appListUrl);
	}

	@Test
	public void aBadHostListIsThreeFailedTries() {
		server.badReplies = true;
		assertFalse(HostUrlHelper.requestHostUrl(activity));
		assertEquals(3, server.received("/mcfg/mcfg.action").size());
	}

	@Test
	public void checksInOnlyWhenNoneIsStoredOrItIsADayOld() {
		HostUrlHelper.requestHostUrl(activity);
		// A total of 4 stands for four counted showAppWall calls, which the page view must carry.
		prefs.edit().putInt("total", 4).commit();
		SignInHelper.signIn(activity);
		List<String> reports = server.received("/report");
		assertEquals(2, reports.size());
		assertTrue(reports.get(0).contains("\"type\":\"2\""));
		assertTrue(reports.get(1).contains("\"type\":\"1\"") && reports.get(1).contains("\"total\":\"4\""));
		assertEquals(0, prefs.getInt("total", -1));

		SignInHelper.signIn(activity);
		// With signInTime now stored, the second call sends only the page view: 2 + 1 = 3 reports.
		assertEquals(3, server.received("/report").size());

		// Moving signInTime back 86400000 ms (24 hours) is enough for a new check-in, which is
		// report index 3.
		prefs.edit().putLong("signInTime", System.currentTimeMillis() - 86400000).commit();
		SignInHelper.signIn(activity);
		assertTrue(server.received("/report").get(3).contains("\"type\":\"2\""));
	}

	@Test
	public void anUnreportedPageViewIsStoredAndSentLater() throws Exception {
		HostUrlHelper.requestHostUrl(activity);
		// A fresh signInTime means no check-in, so only the page view with total 7 is sent, and it
		// fails once the server stops.
		prefs.edit().putLong("signInTime", System.currentTimeMillis()).putInt("total", 7).commit();
		server.stop();
		SignInHelper.signIn(activity);
		final DbHelper db = new DbHelper(activity);
		db.open();
		// In the stored row, column 1 is the stat time and column 2 is the total.
		Cursor stored = db.queryAll("noreportpv");
		assertEquals(1, stored.getCount());
		stored.moveToFirst();
		String statTime = stored.getString(1);
		assertEquals(7, stored.getInt(2));
		stored.close();

		// The new server has a new port, so reportUrl is pointed at it by hand.
		server = new StandInServer();
		AppConfig.reportUrl = server.base + "/report";
		new SignInHelper(activity).reportUnreported();
		// Once the page view has been sent, its row is deleted from noreportpv.
		waitFor(() -> DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "noreportpv") == 0);
		db.close();
		String report = server.received("/report").get(0);
		assertTrue(report.contains("\"stattime\":\"" + statTime + "\"") && report.contains("\"total\":\"7\""));
	}
}

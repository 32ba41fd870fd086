/*
 * Opens the wall activity against the local HTTP server and checks what its ListView shows.
 * Opening it fetches the dispatch config and the app list once each. The three apps become three
 * rows, whose child views are found by numeric id: 1 icon, 2 name and size, 4 thumbnail, 5
 * description, 6 download count. Pictures go through the shared ImageCache; the tests check that a
 * rebound row uses cached bitmaps and that a late download does not overwrite a row now showing
 * another app. They also check that a failed list offers a refresh, and that refreshItem swaps an
 * entry in the static appList and redraws its row.
 */
package com.normeria.sd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normeria.sd.WallTestCase;
import com.normeria.sd.device.ImageCache;
import com.normeria.sd.model.AppInfo;

import org.junit.Test;

public class YZYAppWallActivityTest extends WallTestCase {

	@Test
	public void showsARowPerAppOfTheStandIn() throws Exception {
		YZYAppWallActivity wall = openWall();
		final ListView list = find(wall.getWindow().getDecorView(), ListView.class);
		assertEquals(1, server.received("/mcfg/mcfg.action").size());
		assertEquals(1, server.received("/applist").size());
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		// View 2 joins the alias and the formatted size with a tab.
		assertEquals("星空相机\t2.5M", ((TextView) row.findViewById(2)).getText().toString());
		assertEquals("2万次下载", ((TextView) row.findViewById(6)).getText().toString());
		assertEquals("夜空也能拍清楚的相机", ((TextView) row.findViewById(5)).getText().toString());
		View second = list.getChildAt(1);
		assertEquals("随手记账\t500.0KB", ((TextView) second.findViewById(2)).getText().toString());
		assertEquals("860次下载", ((TextView) second.findViewById(6)).getText().toString());
		// INVISIBLE keeps the description's space in the row layout while showing nothing.
		assertEquals(View.INVISIBLE, second.findViewById(5).getVisibility());

		final AppInfo camera = (AppInfo) YZYAppWallActivity.appList.get(0);
		final ImageCache cache = ImageCache.getInstance(wall);
		// Both pictures are looked up in the cache by URL with a requested size of 0 by 0.
		waitFor(() -> cache.getBitmap(camera.getIconUrl(), 0, 0) != null && cache.getBitmap(camera.getThumbnailUrl(), 0, 0) != null);
		// Waiting for the first row's thumbnail bitmap ensures the first load's /files/ requests
		// are done before they are counted.
		waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(4)).getDrawable() instanceof BitmapDrawable);
		// Bound again, a row takes its pictures from the cache and asks the server for none.
		int requests = server.received("/files/").size();
		// A null convertView makes the adapter build a fresh row; the count check below shows it
		// took both bitmaps from the cache.
		View again = list.getAdapter().getView(0, null, list);
		assertSame(cache.getBitmap(camera.getIconUrl(), 0, 0), ((BitmapDrawable) ((ImageView) again.findViewById(1)).getDrawable()).getBitmap());
		assertSame(cache.getBitmap(camera.getThumbnailUrl(), 0, 0), ((BitmapDrawable) ((ImageView) again.findViewById(4)).getDrawable()).getBitmap());
		assertEquals(requests, server.received("/files/").size());
	}

	@Test
	public void aRowReboundToACachedAppBeforeItsPictureCameKeepsTheCachedOne() throws Exception {
		YZYAppWallActivity wall = openWall();
		ListView list = find(wall.getWindow().getDecorView(), ListView.class);
		final ImageCache cache = ImageCache.getInstance(wall);
		AppInfo camera = (AppInfo) YZYAppWallActivity.appList.get(0);
		final AppInfo ledger = (AppInfo) YZYAppWallActivity.appList.get(1);
		// Both thumbnails must be cached first, so that only the changed URL below is fetched.
		waitFor(() -> cache.getBitmap(camera.getThumbnailUrl(), 0, 0) != null && cache.getBitmap(ledger.getThumbnailUrl(), 0, 0) != null);
		// The new URL is not in the cache, so binding row 1 starts a fresh download for it.
		ledger.setThumbnailUrl(ledger.getThumbnailUrl() + "?new");
		View row = list.getChildAt(1);
		list.getAdapter().getView(1, row, list);
		// The same row view is rebound at once to the first app, whose thumbnail is already
		// cached.
		list.getAdapter().getView(0, row, list);
		waitFor(() -> cache.getBitmap(ledger.getThumbnailUrl(), 0, 0) != null);
		// Gives the late download time to post its result before the main looper runs; the row
		// must still show the first app's bitmap.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(cache.getBitmap(camera.getThumbnailUrl(), 0, 0), ((BitmapDrawable) ((ImageView) row.findViewById(4)).getDrawable()).getBitmap());
	}

	@Test
	public void aFailedListShowsRefreshAndATapLoadsAgain() throws Exception {
		// While set, every dispatch reply is not JSON, so the dispatch request is tried three
		// times (checked below) and the list fails.
		server.badReplies = true;
		YZYAppWallActivity wall = openWall();
		final View root = wall.getWindow().getDecorView();
		assertEquals(3, server.received("/mcfg/mcfg.action").size());
		server.badReplies = false;
		// Replies are good again, so tapping the refresh button loads the list; once rows appear,
		// the refresh button is gone.
		withText(root, "刷新").performClick();
		waitFor(() -> find(root, ListView.class).getChildCount() > 0);
		assertEquals(null, withText(root, "刷新"));
		// Tapping the back button finishes the activity.
		withText(root, "返回").performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void refreshItemShowsTheNewInfoInPlaceOfTheListedApp() throws Exception {
		YZYAppWallActivity wall = openWall();
		final ListView list = find(wall.getWindow().getDecorView(), ListView.class);
		AppInfo old = (AppInfo) YZYAppWallActivity.appList.get(1);
		AppInfo info = new AppInfo();
		info.setAlias("新记账");
		info.setSize(2048);
		info.setApkUrl(old.getApkUrl());
		info.setVersion(old.getVersion());
		info.setIconUrl(old.getIconUrl());
		info.setThumbnailUrl(old.getThumbnailUrl());
		// Looked up by APK URL, the entry at position 1 is replaced by this very object
		// (assertSame below).
		YZYAppWallActivity.refreshItem(old.getApkUrl(), info);
		assertSame(info, YZYAppWallActivity.appList.get(1));
		// 2048 bytes / 1024 = 2.0, shown as 2.0KB.
		waitFor(() -> "新记账\t2.0KB".equals(((TextView) list.getChildAt(1).findViewById(2)).getText().toString()));
	}
}

package com.normeria.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class YZYAppWallTest extends WallTestCase {

	@Test
	public void loadsEveryAssetThenSendsMessage5() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> messages = new ArrayList<Integer>();
		new YZYAppWall(host, new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				messages.add(msg.what);
			}
		});
		waitFor(() -> !messages.isEmpty());
		assertEquals(5, (int) messages.get(0));
		assertNotNull(YZYAppWall.downloadNumBg);
		assertNotNull(YZYAppWall.defaultIconBitmap);
	}
}

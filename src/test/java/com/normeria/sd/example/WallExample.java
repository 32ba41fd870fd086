package com.normeria.sd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normeria.sd.WallTestCase;
import com.normeria.sd.YZYAppWall;
import com.normeria.sd.activity.YZYAppWallActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, to try the SDK (not a test: surefire's default run leaves it out):
 * mvn -q test -Dtest=WallExample -Dsurefire.failIfNoSpecifiedTests=false
 * The stand-in server plays the ad server. Robolectric starts no activity itself, so the example
 * launches the wall that showAppWall asked for, prints each row and saves target/appwall.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallExample extends WallTestCase {

	/** A host app's activity: it creates the wall and opens it once the drawables have loaded. */
	public static class HostActivity extends Activity {
		YZYAppWall wall;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			wall = new YZYAppWall(this, new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					// Only message 5 opens the wall. wall is already set here, because main-looper
					// messages run after onCreate returns.
					if (msg.what == 5) wall.showAppWall(false);
				}
			});
		}
	}

	@Test
	public void openTheWall() throws Exception {
		final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// Robolectric only records the intent. peek leaves it in place for getNextStartedActivity
		// below.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		YZYAppWallActivity wall = Robolectric.buildActivity(YZYAppWallActivity.class, shadowOf(host).getNextStartedActivity())
				.setup().visible().get();
		final View root = wall.getWindow().getDecorView();
		final ListView list = find(root, ListView.class);
		// Waiting for row 0's picture in view 4 makes the saved image include the loaded
		// thumbnail.
		waitFor(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(4)).getDrawable() instanceof BitmapDrawable);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh view for each item also prints rows that are off screen.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(2)).getText() + " | " + ((TextView) row.findViewById(6)).getText()
					+ " | " + ((TextView) row.findViewById(5)).getText() + " | [" + ((TextView) row.findViewById(3)).getText() + "]");
		}
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only because the class runs in native graphics mode.
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/appwall.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The wall's picture: target/appwall.png");
	}
}

package com.normeria.sd.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeria.sd.YZYAppWall;

/**
 * One row of the wall, built in code: icon (id 1), name and size (2) and download button (3) on
 * top, the thumbnail (4) below, then the summary (5) and download count (6).
 */
public class AppItemView extends LinearLayout {

	/**
	 * The ids 1 to 6 are how the rows are filled later, so they must not change.
	 */
	public AppItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(10, 10, 10, 10);

		LinearLayout top = new LinearLayout(context);
		top.setGravity(Gravity.CENTER_VERTICAL);
		AsyncImageView icon = new AsyncImageView(context);
		icon.setId(1);
		icon.setBackground(new BitmapDrawable(getResources(), YZYAppWall.itemIconBg));
		icon.setPadding(4, 4, 4, 4);
		// The icon is a fixed 96 x 96 pixels.
		top.addView(icon, new LayoutParams(96, 96));
		TextView name = new TextView(context);
		name.setId(2);
		name.setTextColor(Color.BLACK);
		name.setPadding(10, 0, 10, 0);
		top.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button download = new Button(context);
		download.setId(3);
		download.setTextColor(Color.WHITE);
		// Inside a ListView, a focusable button would keep the row from taking item clicks.
		download.setFocusable(false);
		top.addView(download);
		addView(top);

		// The thumbnail spans the row; its height follows the screen width.
		AsyncImageView thumbnail = new AsyncImageView(context);
		thumbnail.setId(4);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		// On a 1080-pixel screen the thumbnail is 1080 * 2 / 5 = 432 pixels high.
		addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, YZYAppWall.screenWidth * 2 / 5));

		LinearLayout bottom = new LinearLayout(context);
		TextView summary = new TextView(context);
		summary.setId(5);
		summary.setTextColor(Color.DKGRAY);
		bottom.addView(summary, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView count = new TextView(context);
		count.setId(6);
		count.setBackground(YZYAppWall.downloadNumBg);
		count.setTextColor(Color.DKGRAY);
		bottom.addView(count);
		addView(bottom);
	}
}

/*
 * An AsyncImageTask started by AppListAdapter for each newly requested icon URL; its result goes
 * to the adapter's ImageHandler.
 */
package com.normeria.sd.adapter;

import android.content.Context;
import android.os.Handler;

import com.normeria.sd.device.AsyncImageTask;

class IconLoader extends AsyncImageTask{

	final AppListAdapter adapter;
	
	IconLoader(AppListAdapter adapter, Context context, Handler appWallHandler, String bitmapUrl, boolean isAutoScaled) {
		super(context, appWallHandler, bitmapUrl, isAutoScaled);
		this.adapter = adapter;
	}

}

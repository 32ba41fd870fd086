/*
 * Binds a list of AppInfo to AppItemView rows, whose children are found by the ids 1 to 6. Each
 * bind first shows default images. It then starts one async load per new icon or thumbnail URL, or
 * reuses ImageCache for URLs already requested, and wires the download button through
 * DownloadActions and DownloadManager. Loaded images come back through imageHandler, and download
 * events through the static buttonHandler. The static activity and listView let those handlers and
 * the dialog listeners reach the UI, so the last constructed adapter's values apply to all of
 * them.
 */
package com.normeria.sd.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.normeria.sd.YZYAppWall;
import com.normeria.sd.device.DownloadActions;
import com.normeria.sd.device.ImageCache;
import com.normeria.sd.download.DownloadManager;
import com.normeria.sd.model.AppInfo;
import com.normeria.sd.model.BaseInfo;
import com.normeria.sd.view.AppItemView;
import com.normeria.sd.view.AsyncImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
	/**
	 * A raw list whose elements are always cast to AppInfo.
	 */
	private List appList;
	/**
	 * Static and overwritten by each new adapter; ButtonHandler, ImageHandler and the dialog use
	 * these values.
	 */
	static Activity activity;
	static ListView listView;
	
	/**
	 * These hold the URLs whose load has been started or has finished. Removing a URL, here or in
	 * ImageHandler, makes the next bind fetch it again.
	 */
	ArrayList requestedIconUrls = new ArrayList();
	ArrayList requestedImageUrls = new ArrayList();
	private List pendingUrls = new ArrayList();
	
	Handler imageHandler = new ImageHandler(this);
	/**
	 * Created once when the class loads and shared by every adapter; it is passed to
	 * DownloadManager and the state registries.
	 */
	public static Handler buttonHandler = new ButtonHandler();
	
	public AppListAdapter(Activity activity, List appList, ListView listView) {
		AppListAdapter.activity = activity;
		this.appList = appList;
		AppListAdapter.listView = listView;
	}
	
	public int getCount() {
		return appList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The ids 1 to 6 are the children that AppItemView creates: 1 is the icon, 2 the name, 3 the
	 * download button, 4 the thumbnail, 5 the summary and 6 the download count.
	 */
	public View getView(int position, View v, ViewGroup p) {
		View item = v;
		if (null == v) {
			item = new AppItemView(activity);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<font><big>").append(((AppInfo) appList.get(position)).getAlias()).append("</big>").append("\t");
		// The size is in bytes. For example, 3145728 bytes is 3072.0 KB, which is at least 1024,
		// so it shows "3.0M"; 512000 bytes shows "500.0KB". The pattern keeps one decimal place.
		double sizeKb = ((AppInfo) appList.get(position)).getSize() / 1024.0;
		DecimalFormat df = new DecimalFormat("#####0.0");
		if (sizeKb >= 1024) {
			sb.append(df.format(sizeKb / 1024)).append("M</font>");
		} else {
			sb.append(df.format(sizeKb)).append("KB</font>");
		}
		TextView name = (TextView)item.findViewById(2);
		name.setText(Html.fromHtml(sb.toString()));
		final AsyncImageView iconImage = (AsyncImageView)item.findViewById(1);
		final AsyncImageView thumbnailImage = (AsyncImageView)item.findViewById(4);
		// The defaults are set on every bind, so a recycled row stops showing the previous app's
		// images until the new ones arrive.
		iconImage.setImageBitmap(YZYAppWall.defaultIconBitmap);
		thumbnailImage.setImageDrawable(YZYAppWall.defaultAppBg);
		final String iconUrl = ((AppInfo) appList.get(position)).getIconUrl();
		final String imageUrl = ((AppInfo) appList.get(position)).getThumbnailUrl();
		
		// The view tag set here is how ImageHandler later finds the view, so a load still pending for
		// a recycled row's old URL no longer reaches it; a cached image that is missing or recycled
		// drops its URL so the next bind fetches it again.
		thumbnailImage.setTag(imageUrl);
		if (!requestedImageUrls.contains(imageUrl)) {
			this.requestedImageUrls.add(imageUrl);
			new ThumbnailLoader(this, activity, imageHandler, imageUrl, false).start();
		} else {
			final Bitmap thumbBitmap = ImageCache.getInstance(activity).getBitmap(imageUrl, 0, 0);
			if (thumbBitmap == null || thumbBitmap.isRecycled()) {
				requestedImageUrls.remove(imageUrl);
			} else {
				thumbnailImage.setImageBitmap(thumbBitmap);
			}
		}
		// The icon follows the same tag-and-cache path as the thumbnail, but with its own URL
		// list.
		iconImage.setTag(iconUrl);
		if (!requestedIconUrls.contains(iconUrl)) {
			this.requestedIconUrls.add(iconUrl);
			new IconLoader(this, activity, imageHandler, iconUrl, false).start();
		} else {
			final Bitmap iconBitmap = ImageCache.getInstance(activity).getBitmap(iconUrl, 0, 0);
			if (iconBitmap == null || iconBitmap.isRecycled()) {
				requestedIconUrls.remove(iconUrl);
			} else {
				iconImage.setImageBitmap(iconBitmap);
			}
		}
		
		final Button downloadButton = (Button)item.findViewById(3);
		DownloadActions.DownloadStateRegistry.bind(null, buttonHandler);
		DownloadActions.ButtonStateRegistry.bind(null, buttonHandler);
		DownloadActions.updateButton(activity, downloadButton, (AppInfo) appList.get(position));
		// The enabled flag is cleared after the task starts, so binding the same row again does
		// not start it a second time.
		if (((AppInfo) appList.get(position)).isEnabled()) {
			DownloadManager.getInstance(activity).bindHandler((BaseInfo) appList.get(position), buttonHandler);
			DownloadManager.getInstance(activity).startTask((BaseInfo) appList.get(position), ((AppInfo) appList.get(position)).getVersion());
			((AppInfo) appList.get(position)).setEnabled(false);
		}
		
		// Counts of 10000 and more are shown in units of 万 (ten thousand) using integer division;
		// 25300 shows "2万次下载". A count of 0 or less shows no count.
		int count = ((AppInfo) appList.get(position)).getDownloadCount();
		if (count >= 10000) {
			count /= 10000;
			TextView downloadCount = (TextView) item.findViewById(6);
			downloadCount.setText(new StringBuilder(String.valueOf(count)).append("万次下载").toString());
		} else if (count > 0 && count < 10000) {
			TextView downloadCount = (TextView) item.findViewById(6);
			downloadCount.setText(new StringBuilder(String.valueOf(count)).append("次下载").toString());
		} else {
			((TextView) item.findViewById(6)).setText("");
		}
		((TextView) item.findViewById(6)).setPadding(10, 0, 10, 10);
		((TextView) item.findViewById(6)).setVisibility(View.VISIBLE);
		String summary = ((AppInfo) appList.get(position)).getSummary();
		// A null or empty summary hides the view with INVISIBLE, so the row keeps its layout
		// space.
		if (TextUtils.isEmpty(summary)) {
			((TextView) item.findViewById(5)).setVisibility(View.INVISIBLE);
		}
		else {
			((TextView) item.findViewById(5)).setVisibility(View.VISIBLE);
			((TextView) item.findViewById(5)).setText(summary);
			((TextView) item.findViewById(5)).setPadding(10, 0, 25, 0);
		}
		return item;
	}
	
	/**
	 * ButtonHandler calls this for message 7. The dialog reports the failed download and offers a
	 * network-settings button and a cancel button, using the static activity.
	 */
	public static void showDownloadErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("下载失败，请检查您的网络环境...");
		builder.setTitle("提示");
		builder.setPositiveButton("设置网络", new WirelessSettingsListener());
		builder.setNegativeButton("取消", new DismissListener());
		AlertDialog inputDialog = builder.create();
		inputDialog.show();
	}
	
}

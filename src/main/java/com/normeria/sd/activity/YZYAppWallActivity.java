/*
 * Builds the app wall screen in code and fills its list from the server. onCreate lays out the
 * views and calls load. load shows the loading light, hides the refresh button and fetches the
 * list on a new thread. show then runs on the UI thread, hides the light, and either reveals the
 * refresh button for a null list or installs a new AppListAdapter. The list and adapter are static
 * so that refreshItem, which needs no instance, can swap one app's info and redraw the list.
 */
package com.normeria.sd.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normeria.sd.YZYAppWall;
import com.normeria.sd.adapter.AppListAdapter;
import com.normeria.sd.config.AppConfig;
import com.normeria.sd.connpool.HttpRequester;
import com.normeria.sd.device.DownloadActions;
import com.normeria.sd.device.Logger;
import com.normeria.sd.model.AppInfo;
import com.normeria.sd.parser.ResponseParser;
import com.normeria.sd.signin.HostUrlHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The wall screen, built in code: a title bar with a back button over the list of apps. The
 * loading light shows while the list loads; after a failure the refresh button loads it again.
 */
public class YZYAppWallActivity extends Activity {
	/**
	 * Shared by every instance. show replaces it with each loaded list and refreshItem edits it in
	 * place; it starts empty, so refreshItem does nothing before the first load.
	 */
	static ArrayList appList = new ArrayList();
	/**
	 * Null until the first successful show, which is why refreshItem checks it.
	 */
	static AppListAdapter adapter;
	private ListView listView;
	private ImageView loadingView;
	private Button refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setBackground(YZYAppWall.titleBarBg);
		Button back = new Button(this);
		back.setText("返回");
		back.setTextColor(Color.WHITE);
		StateListDrawable backBg = new StateListDrawable();
		backBg.addState(new int[] {android.R.attr.state_pressed}, YZYAppWall.backPressedBg);
		// The empty state set matches any state, and StateListDrawable uses the first entry that
		// matches, so this default must come after the pressed entry.
		backBg.addState(new int[0], YZYAppWall.backNormalBg);
		back.setBackground(backBg);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(back, backParams);
		TextView title = new TextView(this);
		title.setText("精品应用");
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(title, titleParams);
		root.addView(titleBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 96));

		FrameLayout content = new FrameLayout(this);
		listView = new ListView(this);
		content.addView(listView);
		loadingView = new ImageView(this);
		loadingView.setImageDrawable(YZYAppWall.loadingLight);
		// The loading light and the refresh button are stacked in the centre over the list; load
		// and show keep at most one of them visible.
		content.addView(loadingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		refreshButton = new Button(this);
		refreshButton.setText("刷新");
		refreshButton.setTextColor(Color.WHITE);
		refreshButton.setBackground(YZYAppWall.refreshBg);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				load();
			}
		});
		content.addView(refreshButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A height of 0 with weight 1 gives the content all the height left below the 96-pixel
		// title bar.
		root.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		load();
	}

	private void load() {
		loadingView.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// The request is network work, so it runs on this thread. The result goes back
				// through runOnUiThread because views may only be touched on the UI thread.
				final ArrayList apps = requestAppList();
				runOnUiThread(new Runnable() {
					public void run() {
						show(apps);
					}
				});
			}
		}.start();
	}

	/**
	 * The app list, each app's download state set; null when it can't be had.
	 */
	private ArrayList requestAppList() {
		// Called only for its side effect: the first call loads the api key, device id and stored
		// URLs into AppConfig's static fields, which the lines below read.
		AppConfig.getInstance(this);
		// With no stored app-list URL, HostUrlHelper is asked for the server URLs first. A false
		// result ends the load with null, which show turns into the refresh button.
		if (TextUtils.isEmpty(AppConfig.appListUrl) && !HostUrlHelper.requestHostUrl(this)) return null;
		HashMap params = new HashMap();
		params.put("op", "App.list");
		params.put("apikey", AppConfig.apiKey);
		params.put("timestamp", System.currentTimeMillis() + "");
		try {
			String reply = new HttpRequester(this).request(AppConfig.appListUrl, params, AppConfig.charset, true);
			ArrayList apps = ResponseParser.parseAppList(reply);
			// Each app's state is set from DownloadManager's files and tasks before the list is
			// shown, so every row's button starts in the matching state.
			for (Object info : apps) DownloadActions.updateState(this, (AppInfo) info);
			return apps;
		} catch (Exception e) {
			Logger.logError("YZYAppWallActivity", "An error occurred when requesting the app list, because " + e.toString(), 1);
			return null;
		}
	}

	private void show(ArrayList apps) {
		loadingView.setVisibility(View.GONE);
		if (apps == null) {
			refreshButton.setVisibility(View.VISIBLE);
			return;
		}
		appList = apps;
		adapter = new AppListAdapter(this, appList, listView);
		listView.setAdapter(adapter);
	}

	/**
	 * Puts info in place of the listed app with that apkUrl and refreshes the list.
	 */
	public static void refreshItem(String apkUrl, AppInfo info) {
		for (int i = 0; i < appList.size(); i++) {
			// The loop does not stop at the first match, so every entry with that apkUrl is
			// replaced.
			if (apkUrl.equals(((AppInfo) appList.get(i)).getApkUrl())) appList.set(i, info);
		}
		if (adapter != null) adapter.notifyDataSetChanged();
	}
}

/*
 * The positive button of the download error dialog: it dismisses the dialog and opens the system
 * wireless settings screen through the adapter's static activity.
 */
package com.normeria.sd.adapter;

import android.content.DialogInterface;
import android.content.Intent;

class WirelessSettingsListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		Intent wifiSettingsIntent = new Intent("android.settings.WIRELESS_SETTINGS");
		AppListAdapter.activity.startActivity(wifiSettingsIntent);
	}
}

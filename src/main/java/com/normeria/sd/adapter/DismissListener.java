/*
 * A dialog button listener that only dismisses its dialog, used as the cancel button.
 */
package com.normeria.sd.adapter;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}

/*
 * Delivers loaded images to list rows. It takes the URL from the message's "url" bundle entry and
 * the bitmap from obj. A failed load drops the URL from both requested lists so that the next bind
 * retries it.
 */
package com.normeria.sd.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.normeria.sd.view.AsyncImageView;

class ImageHandler extends Handler {
	
	final AppListAdapter adapter;
	
	ImageHandler(AppListAdapter adapter) {
		this.adapter = adapter;
	}

	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle == null) return;
		String imageUrl = bundle.getString("url");
		if (TextUtils.isEmpty(imageUrl)) return;
		// If the row has been rebound to a different URL, no view matches and the result is
		// dropped.
		AsyncImageView imageView = (AsyncImageView) AppListAdapter.listView.findViewWithTag(imageUrl);
		if (imageView == null) return;
		// Clearing the tag means a later message for the same URL cannot find this view until
		// getView tags it again.
		imageView.setTag(null);
        final Bitmap bitmap = (Bitmap) msg.obj;
        if (bitmap == null || bitmap.isRecycled()) {
            if (adapter.requestedIconUrls.contains(imageUrl)) {
                adapter.requestedIconUrls.remove(imageUrl);
            }
            if (adapter.requestedImageUrls.contains(imageUrl)) {
                adapter.requestedImageUrls.remove(imageUrl);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
	}
}

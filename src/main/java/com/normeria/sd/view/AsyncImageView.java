package com.normeria.sd.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view that AsyncImageTask results are delivered to, found by its URL tag.
 */
public class AsyncImageView extends ImageView {
	public AsyncImageView(Context context) {
		super(context);
	}
}

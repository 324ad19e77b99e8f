package com.sylavio.teleparktv.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that the row layouts use for channel logos.
 */
public class BlockingImageView extends ImageView {

	public BlockingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

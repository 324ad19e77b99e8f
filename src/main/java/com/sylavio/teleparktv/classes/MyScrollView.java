/*
 * Extends ScrollView with a single optional listener that is told of each scroll change after the
 * normal handling has run.
 */
package com.sylavio.teleparktv.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change to its listener.
 */
public class MyScrollView extends ScrollView {

	public interface OnScrollViewListener {
		void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt);
	}

	/**
	 * Only one listener is held: setting another replaces it, and setting null stops the reports.
	 */
	private OnScrollViewListener listener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null)
			listener.onScrollChanged(this, l, t, oldl, oldt);
	}
}

/*
 * Scroll view that reacts when it is scrolled exactly to the bottom and holds a channelTable view:
 * it shows a blocking loading dialog, then reveals one more table row past the first ten. The
 * field per keeps this count across scroll events.
 */
package com.sylavio.teleparktv.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.sylavio.teleparktv.R;

public class DetectedScrollView extends ScrollView {

	public DetectedScrollView(Context context) {
		super(context);
	}

	public DetectedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Exclusive end index of revealed rows; it grows by one on each bottom hit, capped at the
	 * table's row count.
	 */
	private int per = 10;

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View v = findViewById(R.id.channelTable);
		if (v != null) {

			View view = getChildAt(getChildCount() - 1);
			// Zero only when the last child's bottom lines up exactly with the visible bottom
			// edge; each such event starts a new task.
			int diff = (view.getBottom() - (getHeight() + getScrollY()));
			if (diff == 0) {
				// We are at the bottom
				onScrollTask oscroll = new onScrollTask();
				oscroll.execute();
			}
		}
	}

	public class onScrollTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog loadingDialog;
		public int prepareChannel = 0;
		public TableLayout table;

		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new ProgressDialog(
					(Activity) DetectedScrollView.this.getContext());
			loadingDialog.setMessage("Loading...");
			loadingDialog.setIndeterminate(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			View v = findViewById(R.id.channelTable);
			if (v != null) {

				// Example: per 10 with a 15-row table gives 11; with an 11-row table per stays 11
				// on later hits.
				int per1 = (per + 1) > ((ViewGroup) v).getChildCount() ? ((ViewGroup) v)
						.getChildCount() : (per + 1);
				per = per1;
				View view = getChildAt(getChildCount() - 1);
				int diff = (view.getBottom() - (getHeight() + getScrollY()));
				if (diff == 0) {
					// Rows from index 10 to per minus one are set visible, but only if the view is
					// still at the bottom.
					for (int i = 10; i < per; i++) {
						View view1 = ((ViewGroup) v).getChildAt(i);
						view1.setVisibility(VISIBLE);
					}
				}
			}
			loadingDialog.dismiss();
		}
	}

}

/*
 * Lets the user pull a header row open while the list is at the top; releasing at or past a
 * threshold height fires a refresh. Coming to rest at the end of the list, or tapping the footer,
 * fires a load-more. The refreshing and loadingMore flags block repeat callbacks until the owner
 * calls stopRefresh or stopLoadMore. The header's height is the only geometry state.
 * setHeaderHeight clamps it and resizes the header text, and updateHeaderText derives the label
 * from the flags, that height and the refresh time.
 */
package com.garvirel.android.ke.xlistview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header row and a load-more footer row, both built in code.
 * The header is list position 0, so adapter items start at position 1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Called when the user pulls past the threshold and lets go, or asks for the next page.
	 */
	public interface XListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** A finger movement counts this fraction of its distance toward the header height. */
	private static final float PULL_RATIO = 0.5f;

	/**
	 * May be null. The callbacks are then skipped, but the refreshing or loadingMore flag is still
	 * set and stays set until the matching stop call.
	 */
	private XListViewListener listener;
	private TextView headerText;
	private TextView footerText;
	/** Header height at which releasing starts a refresh, in pixels. */
	private int refreshThreshold;
	/**
	 * Current height of the header text in pixels, never negative; 0 hides the header.
	 */
	private int headerHeight;
	/**
	 * Raw screen Y of the previous touch event. It is -1 between gestures, so the first MOVE that
	 * arrives without a DOWN counts a delta of 0.
	 */
	private float lastY = -1;
	private String refreshTime = "";
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = true;
	private boolean refreshing;
	private boolean loadingMore;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// 60 dp converted to pixels: on a screen with density 2 this is 120 px.
		refreshThreshold = (int) (60 * density);

		// The header text sits in a wrapping layout so a text height of 0 hides the row.
		LinearLayout header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		header.addView(headerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as a non-selectable row with no data object.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		int padding = (int) (12 * density);
		footerText.setPadding(0, padding, 0, padding);
		footerText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		updateHeaderText();
		footerText.setText("加载更多");
		// Registers this view for scroll state changes, which drive the automatic load-more.
		// Calling setOnScrollListener again later would replace this registration.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(XListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Turning pull refresh off also hides a header that is showing.
	 */
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		if (!enable) {
			refreshing = false;
			// refreshing is cleared before the height change so that the label written there is
			// the idle pull text.
			setHeaderHeight(0);
		}
	}

	/**
	 * The footer is shown and reacts only while loading more is enabled.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		// GONE collapses the footer row. startLoadMore checks the flag too, so scrolling to the
		// end does nothing while loading is disabled.
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ends a refresh: the header is hidden again.
	 */
	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loadingMore = false;
		// Restores the footer's idle text, which startLoadMore replaced with the loading text.
		footerText.setText("加载更多");
	}

	/**
	 * The time shown under the header's state text.
	 */
	public void setRefreshTime(String time) {
		refreshTime = time;
		updateHeaderText();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// At the top, pulling down opens the header; pushing up closes it again.
			if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				// Only half the finger's travel counts. A 100 px pull adds 50 px, so at density 2
				// the 120 px threshold needs 240 px of movement. Pushing up past zero is clamped
				// by setHeaderHeight.
				setHeaderHeight((int) (headerHeight + deltaY * PULL_RATIO));
				// Keeps the list pinned to the header row while it grows.
				setSelection(0);
			}
			break;
		default:
			// ACTION_UP or ACTION_CANCEL: release past the threshold refreshes.
			lastY = -1;
			// Releasing at 150 px against a 120 px threshold sets refreshing, snaps the header to
			// 120 px and calls onRefresh; releasing at 80 px just closes the header. A release
			// during a refresh changes nothing.
			if (pullRefreshEnabled && !refreshing && headerHeight > 0) {
				if (headerHeight >= refreshThreshold) {
					// refreshing is set before setHeaderHeight so that the label it writes is the
					// refreshing text.
					refreshing = true;
					setHeaderHeight(refreshThreshold);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The event is always passed on, so normal list scrolling runs alongside the header
		// resizing.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A user scroll that comes to rest with the footer in view asks for the next page.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// getCount includes the header and the footer, so count - 1 is the footer row. With 10
			// items the count is 12 and the footer is position 11. An empty list always shows its
			// footer, so any scroll that comes to rest fires this.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	private void startLoadMore() {
		// loadingMore stops a second request, from either scrolling or a tap, while one is still
		// outstanding.
		if (pullLoadEnabled && !loadingMore) {
			loadingMore = true;
			footerText.setText("正在加载...");
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private void setHeaderHeight(int height) {
		headerHeight = Math.max(height, 0);
		// The cast holds because the constructor added the header text to a LinearLayout with
		// LinearLayout params.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerText.getLayoutParams();
		params.height = headerHeight;
		headerText.setLayoutParams(params);
		updateHeaderText();
	}

	private void updateHeaderText() {
		String state;
		if (refreshing) {
			state = "正在刷新...";
		} else if (headerHeight >= refreshThreshold) {
			state = "松开刷新";
		} else {
			state = "下拉刷新";
		}
		// A null or empty time adds no second line.
		if (!TextUtils.isEmpty(refreshTime)) {
			state = state + "\n最后更新：" + refreshTime;
		}
		headerText.setText(state);
	}
}

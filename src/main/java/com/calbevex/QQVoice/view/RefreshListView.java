/*
 * Adds a pull-to-refresh header to a ListView. A negative top padding equal to the header's height
 * keeps the header hidden. A downward drag from the top of the list reveals it at half the
 * finger's travel. Releasing past its full height calls the listener and holds the header open
 * until onRefreshComplete hides it.
 */
package com.calbevex.QQVoice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.QQVoice.R;

/**
 * 下拉刷新的列表：在顶部下拉超过头部高度后松开即刷新，刷新完成后调用 onRefreshComplete
 */
public class RefreshListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private LinearLayout headView;
	private TextView tipsTextview;
	private ProgressBar progressBar;
	private int headHeight;
	private int state = DONE;
	/**
	 * Y where the pull began, or -1 while no pull is tracked; it is set on down only if the first
	 * row is visible, or on a later move once the list reaches its top.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		tipsTextview = (TextView) headView.findViewById(R.id.head_title);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		headView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// With a header height of 60, a 150 px drag gives a pull of 75, which is past 60,
				// so the state becomes RELEASE and the top padding 15.
				int pull = (int) (event.getY() - startY) / 2;
				state = pull > headHeight ? RELEASE : (pull > 0 ? PULL : DONE);
				headView.setPadding(0, Math.max(pull, 0) - headHeight, 0, 0);
				tipsTextview.setText(state == RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == RELEASE) {
				state = REFRESHING;
				headView.setPadding(0, 0, 0, 0);
				progressBar.setVisibility(View.VISIBLE);
				tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				// A release short of the threshold hides the header again; during a refresh the
				// header stays until onRefreshComplete is called.
				onRefreshComplete();
			}
			startY = -1;
			break;
		}
		// Every event is passed on so the list still scrolls while the header is pulled.
		return super.onTouchEvent(event);
	}

	public void onRefreshComplete() {
		state = DONE;
		progressBar.setVisibility(View.GONE);
		tipsTextview.setText(R.string.pull_to_refresh_pull_label);
		headView.setPadding(0, -headHeight, 0, 0);
	}
}

/*
 * The header is a TextView that starts at zero height and grows as the user drags down from the
 * top. On release past mRefreshHeight it is held at that height and the listener's onRefresh is
 * called; stopRefresh collapses it again. The footer, attached on the first setAdapter, starts a
 * load when tapped, and an idle scroll that ends on the last row calls onBottom. Both of these set
 * mPullLoading, which blocks further loads until stopLoadMore.
 */
package com.branovel.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的 ListView：下拉松开调 onRefresh，
 * 点底部“查看更多”调 onLoadMore，滚到最后一项停下时调 onBottom
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Finger travel is divided by this before it becomes header height, so 90 px of drag adds 50
	 * px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private TextView mHeaderView;
	private TextView mFooterView;
	private IXListViewListener mListener;
	/**
	 * -1 means no gesture is being tracked, and the next event becomes the starting point.
	 */
	private float mLastY = -1;
	/**
	 * Release threshold of 60 dp in pixels, for example 120 px at density 2.
	 */
	private int mRefreshHeight;
	private String mRefreshTime = "";
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	/**
	 * Both flags are set when a refresh, or a load through onLoadMore or onBottom, starts, and are
	 * cleared only by stopRefresh and stopLoadMore. While a flag is set, a second request of the
	 * same kind is refused.
	 */
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();

		void onBottom();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// The header is position 0 of the list and is not selectable; onTouchEvent tests
		// getFirstVisiblePosition() == 0 to know it is on screen.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(0, 20, 0, 20);
		mFooterView.setText("查看更多");
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Checking the count stops a second setAdapter from adding the footer again; the footer's
		// visibility follows whatever setPullLoadEnable has set so far.
		if (getFooterViewsCount() == 0) {
			addFooterView(mFooterView, null, false);
			mFooterView.setVisibility(mEnablePullLoad ? VISIBLE : GONE);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterView.setText("查看更多");
	}

	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
		// A drag back up past the top is clamped to 0 so the height never goes negative.
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
		if (mPullRefreshing) {
			mHeaderView.setText("正在刷新...");
		} else {
			// The label changes to the release prompt once the height passes mRefreshHeight, which
			// is the point at which letting go starts a refresh.
			mHeaderView.setText((height > mRefreshHeight ? "松开刷新" : "下拉刷新") + "  最后更新：" + mRefreshTime);
		}
	}

	private void startLoadMore() {
		// The call is ignored while a load is running or when there is no listener, so repeated
		// taps on the footer make only one request.
		if (!mPullLoading && mListener != null) {
			mPullLoading = true;
			mFooterView.setText("正在加载...");
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move can arrive without a recorded down, so the first event sets the base from which
		// the drag is measured.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = mHeaderView.getLayoutParams().height;
			// The header grows only while the header row is on screen and no refresh is running. A
			// downward delta starts a pull, and an upward one can only shrink a header that is
			// already open.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				setHeaderHeight(height + (int) (deltaY / OFFSET_RADIO));
				// Keeps the list pinned to its top while the header grows.
				setSelection(0);
			}
			break;
		// UP, CANCEL and every other action end the gesture. At density 2 a 150 px header is held
		// at 120 px and onRefresh is called, while a 100 px header goes back to 0.
		default:
			mLastY = -1;
			if (!mPullRefreshing && mHeaderView.getLayoutParams().height > mRefreshHeight) {
				mPullRefreshing = true;
				setHeaderHeight(mRefreshHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		// The list still receives every event, so normal scrolling carries on alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// This fires only when the list is idle with its last position visible and holds at least
		// one row besides the header and footer, so an empty list never asks for more.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount() && !mPullLoading && mListener != null) {
			mPullLoading = true;
			mListener.onBottom();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}

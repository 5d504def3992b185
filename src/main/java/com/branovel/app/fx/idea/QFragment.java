/*
 * Base for fragments hosted in ContainerActivity. Each subclass supplies a layout id, which the
 * base inflates into rootView. The base also keeps the host activity and copies the host Intent's
 * title extra into the host's tv_title. findView and bindListeners search only rootView, so they
 * work only after onCreateView has run.
 */
package com.branovel.app.fx.idea;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.app.R;

/**
 * ContainerActivity 承载的 Fragment 基类
 */
public abstract class QFragment extends Fragment implements View.OnClickListener {
	protected View rootView;
	protected FragmentActivity mActivity;
	// 宿主标题栏，显示 Intent 的 title
	protected TextView titleView;

	protected abstract int generateLayoutId();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(generateLayoutId(), container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The title view is looked up in the activity, not in rootView, because the title bar is
		// part of the host layout. If the host has no tv_title or the Intent has no title, nothing
		// changes.
		titleView = (TextView) mActivity.findViewById(R.id.tv_title);
		String title = mActivity.getIntent().getStringExtra("title");
		if (titleView != null && title != null) {
			titleView.setText(title);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findView(int id) {
		return (T) rootView.findViewById(id);
	}

	protected void bindListeners(int... ids) {
		for (int id : ids) {
			// Every id must exist in rootView, otherwise findViewById returns null and this call
			// throws.
			rootView.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {

	}

	public void finish() {
		mActivity.finish();
	}

	/**
	 * Default answer is false; subclasses may override it to return true.
	 */
	protected boolean onBackPressedIntercept() {
		return false;
	}
}

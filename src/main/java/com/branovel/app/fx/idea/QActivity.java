/*
 * Base activity that sends every setContentView overload through one path that records the root
 * view and calls initViews. It lets attached QFragment instances claim back presses before the
 * fragment back stack is popped. It also pairs startActivityForResult with a callback object, kept
 * in a SparseArray until onActivityResult looks it up by request code.
 */
package com.branovel.app.fx.idea;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class QActivity extends FragmentActivity implements View.OnClickListener {
	protected View mContentView;

	@Override
	public void setContentView(int layoutResID) {
		// Routed through the View overload so mContentView and initViews are set in one place.
		setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		mContentView = view;
		super.setContentView(view);
		// Runs after the view is attached, so subclass lookups of child views succeed.
		initViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mContentView = view;
		super.setContentView(view, params);
		initViews();
	}

	public void initViews() {

	}

	protected void bindListeners(View... views) {
		for (View view : views) {
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed() {
		if (!onBackPressedIntercept()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when the press is consumed: the first QFragment answering true wins, otherwise
	 * one back-stack entry is popped if any exists. Null list entries fail the instanceof test and
	 * are skipped.
	 */
	protected boolean onBackPressedIntercept() {
		List<Object> didList = new ArrayList<Object>();
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> list = fm.getFragments();
		if (list != null) {
			for (Fragment fragment : list) {
				if (fragment instanceof QFragment) {
					if (!didList.contains(fragment)) {
						QFragment qFragment = (QFragment) fragment;
						didList.add(qFragment);
						if (qFragment.onBackPressedIntercept()) {
							// fragment intercept the back press event.
							return true;
						}
					}
				}
			}
		}
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findView(int rid) {
		return (T) findViewById(rid);
	}

	protected SparseArray<ActivityResultAction> mResultHandlers;

	public void startActivityForResult(Intent intent, ActivityResultAction handler) {
		if (handler != null) {
			if (mResultHandlers == null) {
				mResultHandlers = new SparseArray<ActivityResultAction>();
			}

			// The low 16 bits keep the code inside the range FragmentActivity accepts; a handler
			// whose hash shares those bits replaces the earlier one under the same key.
			int rc = handler.hashCode() & 0xffff;
			mResultHandlers.append(rc, handler);
			startActivityForResult(intent, rc);
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mResultHandlers == null) {
			return;
		}
		ActivityResultAction handler = mResultHandlers.get(requestCode);
		if (handler != null) {
			handler.invoke(resultCode, data);
		}
	}

	public abstract class ActivityResultAction {

		/**
		 * Only RESULT_OK and RESULT_CANCELED dispatch; any other result code calls neither method.
		 */
		void invoke(Integer resultCode, Intent data) {
			switch (resultCode) {
				case RESULT_OK: {
					onSuccess(data);
					break;
				}
				case RESULT_CANCELED: {
					onCancel();
					break;
				}
			}
		}

		abstract void onCancel();

		abstract void onSuccess(Intent data);

	}

}

/*
 * Hosts one Fragment, whose class name comes in as an Intent extra, under a title bar with a back
 * button. makeIntent writes the class name, and onCreate instantiates that class by reflection
 * into fl_content.
 */
package com.branovel.app.fx.idea;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.branovel.app.R;

/**
 * 承载一个 Fragment 的页面：标题栏 + Fragment
 */
public class ContainerActivity extends QActivity {
	private static final String EXTRA_FRAGMENT = "fragment_class";

	public static Intent makeIntent(Context context, Class<? extends Fragment> clazz) {
		return new Intent(context, ContainerActivity.class).putExtra(EXTRA_FRAGMENT, clazz.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		// Skipped when state is restored, because the FragmentManager re-creates the fragment it
		// added before; adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT));
			getSupportFragmentManager().beginTransaction().add(R.id.fl_content, fragment).commit();
		}
	}

	@Override
	public void initViews() {
		bindListeners(findView(R.id.iv_back));
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}

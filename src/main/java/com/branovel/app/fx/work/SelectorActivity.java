/*
 * Hosts SelectorFragment under a title bar reading 选择下属, with MainActivity as the base class. Any
 * click routed to this listener, such as the back icon, finishes the activity.
 */
package com.branovel.app.fx.work;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.SelectorFragment;

/**
 * 选择下属：承载 SelectorFragment，选中的同事作为结果返回（bundle_been）。
 * SelectorFragment 保存状态时把宿主当作 MainActivity，所以继承它。
 */
public class SelectorActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		((TextView) findViewById(R.id.tv_title)).setText("选择下属");
		findViewById(R.id.iv_back).setOnClickListener(this);
		// Only on first creation; after a restore the FragmentManager brings the fragment back by
		// itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_content, new SelectorFragment()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}

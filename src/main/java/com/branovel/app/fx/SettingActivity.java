/*
 * Settings screen that links to password change and offers a logout. Logout clears the stored
 * session and restarts at the login screen.
 */
package com.branovel.app.fx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.me.AlterPasswordActivity;

/**
 * 设置：修改密码、退出登录
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findView(R.id.tv_title)).setText("设置");
		findView(R.id.tv_alter_password).setOnClickListener(this);
		findView(R.id.tv_logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_alter_password:
			switchActivity(AlterPasswordActivity.class, null);
			break;
		case R.id.tv_logout:
			Preferences preferences = Preferences.getInstance(this);
			// Only the session keys are blanked. account stays, so LoginActivity still pre-fills
			// it.
			preferences.setStringKey("userid", "");
			preferences.setStringKey("token", "");
			preferences.setStringKey("companyid", "");
			// NEW_TASK together with CLEAR_TASK drops every activity in the task, so back cannot
			// reach screens of the old session.
			startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			break;
		}
	}
}

/*
 * Shows the signed-in user's nickname and avatar from LocalUserInfo and the account from
 * Preferences, which are the values LoginActivity saved at sign-in.
 */
package com.branovel.app.fx;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.others.LocalUserInfo;
import com.branovel.app.utils.ImageUtil;

/**
 * 个人信息：昵称、帐号、头像
 */
public class MyUserInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_userinfo);
		((TextView) findView(R.id.tv_title)).setText("个人信息");
		LocalUserInfo userInfo = LocalUserInfo.getInstance(this);
		((TextView) findView(R.id.tv_name)).setText(userInfo.getUserInfo("nick"));
		((TextView) findView(R.id.tv_fxid)).setText(Preferences.getInstance(this).getStringKey("account"));
		// The avatar value is handed to ImageUtil as saved, and loading it is left to that helper.
		ImageUtil.showAvatar((ImageView) findView(R.id.iv_avatar), userInfo.getUserInfo("avatar"));
	}
}

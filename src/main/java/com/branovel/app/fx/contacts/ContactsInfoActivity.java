/*
 * Shows a contact's details, passed as the bundle_been extra, as rows in a container. addItem is
 * also used by ColleagueDetailActivity.
 */
package com.branovel.app.fx.contacts;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.Contacts;

/**
 * 联系人详细信息
 */
public class ContactsInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_info);
		((TextView) findView(R.id.tv_title)).setText("详细信息");
		Contacts contacts = (Contacts) getIntent().getSerializableExtra("bundle_been");
		LinearLayout container = (LinearLayout) findView(R.id.container);
		addItem(container, "姓名", contacts.getName());
		addItem(container, "职位", contacts.getPosition());
		addItem(container, "手机", contacts.getPhoneNum());
		addItem(container, "微信", contacts.getWeixin());
		addItem(container, "QQ", contacts.getQq());
		// A contact without a customer shows an empty company row.
		addItem(container, "公司", contacts.getCustomer() == null ? "" : contacts.getCustomer().getName());
	}

	/**
	 * Appends one InfoItemView row to the container per call, so rows appear in call order. Null
	 * content is shown as an empty string.
	 */
	static void addItem(LinearLayout container, String description, String content) {
		InfoItemView itemView = InfoItemView.addItemView(container);
		itemView.setInputModeHint(false);
		itemView.bindData(description, content == null ? "" : content, false);
	}
}

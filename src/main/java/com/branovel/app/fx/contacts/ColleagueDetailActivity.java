/*
 * Shows one colleague's profile and opens pages about that colleague. The User arrives as the
 * bundle_been extra. The attendance, approval, visit and order pages are fragments hosted in
 * ContainerActivity, while the customer list is a separate activity; each page receives the same
 * User under the user extra.
 */
package com.branovel.app.fx.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.User;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.idea.detail.OrderFragment;
import com.branovel.app.fx.idea.detail.VisitListFragment;
import com.branovel.app.fx.work.CustomerListActivity;
import com.branovel.app.utils.ImageUtil;

/**
 * 同事详情：资料，以及他的考勤、审批、拜访、订单、客户
 */
public class ColleagueDetailActivity extends BaseActivity implements View.OnClickListener {

	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleague_detail);
		// Required: without this extra, the getNick call below throws.
		user = (User) getIntent().getSerializableExtra("bundle_been");
		((TextView) findView(R.id.tv_title)).setText("同事");
		((TextView) findView(R.id.tv_name)).setText(user.getNick());
		ImageUtil.showAvatar((ImageView) findView(R.id.iv_avatar), user.getAvatar());
		LinearLayout container = (LinearLayout) findView(R.id.container);
		// A null department is shown as empty; the other fields rely on addItem's own null
		// handling.
		ContactsInfoActivity.addItem(container, "部门", user.getDepartment() == null ? "" : user.getDepartment().getName());
		ContactsInfoActivity.addItem(container, "手机", user.getTel());
		ContactsInfoActivity.addItem(container, "邮箱", user.getEmail());
		ContactsInfoActivity.addItem(container, "QQ", user.getQq());
		ContactsInfoActivity.addItem(container, "微信", user.getWeixin());
		for (int id : new int[] { R.id.tv_attendance, R.id.tv_approval, R.id.tv_visit, R.id.tv_order, R.id.tv_customer }) {
			findView(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_attendance:
			open(FragmentCheckin.class, "考勤");
			break;
		case R.id.tv_approval:
			open(FragmentApproveColleague.class, "审批");
			break;
		case R.id.tv_visit:
			open(VisitListFragment.class, "拜访");
			break;
		case R.id.tv_order:
			open(OrderFragment.class, "订单");
			break;
		case R.id.tv_customer:
			// The customer list is not a fragment page, so it bypasses open but passes the same
			// user extra.
			startActivity(new Intent(this, CustomerListActivity.class).putExtra("user", user));
			break;
		}
	}

	/**
	 * Builds the host intent for the fragment class and adds the colleague and the page title to
	 * it.
	 */
	private void open(Class<? extends Fragment> clazz, String title) {
		startActivity(ContainerActivity.makeIntent(this, clazz).putExtra("user", user).putExtra("title", title));
	}
}

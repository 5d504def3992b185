/*
 * Hosts the main screen's six bottom tabs. The first two tabs are static panels whose rows each
 * open an activity, paired by index through rowIds and rowClasses. The last four tabs show
 * fragments, where fragment i belongs to tab i + 2. showTab switches panel visibility and hides,
 * shows or adds fragments in one transaction. It then triggers the statement and chart listeners
 * that fragments register through the static setters.
 */
package com.branovel.app.fx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.fx.contacts.ColleaguesActivity;
import com.branovel.app.fx.contacts.ContactsActivity;
import com.branovel.app.fx.contacts.CustomersActivity;
import com.branovel.app.fx.contacts.DepartmentActivity;
import com.branovel.app.fx.contacts.SearchContactsActivity;
import com.branovel.app.fx.me.FragmentMe;
import com.branovel.app.fx.qixin.CoversationActivity;
import com.branovel.app.fx.qixin.NoticeActivity;
import com.branovel.app.report.FragmentChart;
import com.branovel.app.report.FragmentReport;

/**
 * 主界面：底部标签（消息、通讯录、报表、统计、图表、我）
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	// 环信：帐号在别处登录 / 帐号被移除
	public boolean isConflict = false;
	private boolean isCurrentAccountRemoved = false;
	/**
	 * Static and single-slot: each set call replaces the previous listener.
	 */
	private static IrefreshChartListener irefreshChartListener;
	private static IloadChartListener iloadChartListener;

	private TextView tv_title;
	private View[] panels;
	private int currentTab;
	private int[] tabIds = { R.id.tab_message, R.id.tab_contacts, R.id.tab_report, R.id.tab_statement,
			R.id.tab_chart, R.id.tab_me };
	/**
	 * Index i here is tab i + 2. onCreate may swap in fragments that the FragmentManager restored.
	 */
	private Fragment[] fragments = { new FragmentReport(), new FragmentStatement(), new FragmentChart(),
			new FragmentMe() };
	/**
	 * These are indexes into tabIds: 3 is the statement tab (fragment 1) and 4 is the chart tab
	 * (fragment 2).
	 */
	private static final int TAB_STATEMENT = 3;
	private static final int TAB_CHART = 4;
	// 消息、通讯录两个标签里的入口
	private int[] rowIds = { R.id.row_notice, R.id.row_start_chat, R.id.row_my_chats, R.id.row_colleagues,
			R.id.row_departments, R.id.row_contacts, R.id.row_customers, R.id.row_search };
	/**
	 * Must keep the same length and order as rowIds, because a click on rowIds[i] starts
	 * rowClasses[i].
	 */
	private Class<?>[] rowClasses = { NoticeActivity.class, CoversationActivity.class, ChatRoomActivity.class,
			ColleaguesActivity.class, DepartmentActivity.class, ContactsActivity.class, CustomersActivity.class,
			SearchContactsActivity.class };

	public interface IrefreshChartListener {
		void refresh();
	}

	public interface IloadChartListener {
		void load();
	}

	public static void setIrefreshChartListener(IrefreshChartListener listener) {
		irefreshChartListener = listener;
	}

	public static void setIloadChartListener(IloadChartListener listener) {
		iloadChartListener = listener;
	}

	public boolean getCurrentAccountRemoved() {
		return isCurrentAccountRemoved;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tv_title = (TextView) findViewById(R.id.tv_title);
		panels = new View[] { findViewById(R.id.ll_messages), findViewById(R.id.ll_contacts) };
		for (int i = 0; i < fragments.length; i++) {
			// Reuses fragments restored under their tags after a re-creation, so showTab does not
			// add a second copy.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (restored != null) {
				fragments[i] = restored;
			}
		}
		for (int id : tabIds) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : rowIds) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.iv_add).setOnClickListener(this);
		showTab(0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_add) {
			// 通讯录标签里新建联系人，其余新建客户
			new CreatePopWin(this, currentTab == 1 ? ContactsActivity.CREATE_CONTACT_MAUAL
					: CustomersActivity.CREATE_CUSTOMER_MAUAL).showPopupWindow(v);
			return;
		}
		for (int i = 0; i < tabIds.length; i++) {
			if (v.getId() == tabIds[i]) {
				showTab(i);
			}
		}
		for (int i = 0; i < rowIds.length; i++) {
			if (v.getId() == rowIds[i]) {
				startActivity(new Intent(this, rowClasses[i]));
			}
		}
	}

	// 前两个标签是入口列表，其余是 Fragment
	private void showTab(int index) {
		currentTab = index;
		// The title copies the tapped tab's label.
		tv_title.setText(((TextView) findViewById(tabIds[index])).getText());
		// For index 0 or 1 only that panel is visible; for index 2 to 5 both panels are hidden.
		for (int i = 0; i < panels.length; i++) {
			panels[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Set only when the target fragment was already added. A fragment added in this call
		// leaves it false, so the first visit to the statement tab triggers no refresh.
		boolean shown = false;
		for (int i = 0; i < fragments.length; i++) {
			Fragment fragment = fragments[i];
			// Example: index 3 shows fragment 1 and hides the others. If fragment 1 is not yet
			// added, it is added with tag tab1, the tag onCreate looks up later.
			if (i + panels.length != index) {
				if (fragment.isAdded()) {
					ft.hide(fragment);
				}
			} else if (fragment.isAdded()) {
				ft.show(fragment);
				shown = true;
			} else {
				ft.add(R.id.fl_content, fragment, "tab" + i);
			}
		}
		ft.commit();
		// Executes the commit immediately rather than on a later pass of the main thread.
		fm.executePendingTransactions();
		// 统计标签再次打开时刷新，图表标签每次打开时加载
		if (index == TAB_STATEMENT && shown && irefreshChartListener != null) {
			irefreshChartListener.refresh();
		} else if (index == TAB_CHART && iloadChartListener != null) {
			iloadChartListener.load();
		}
	}
}

/*
 * Shows a two-tab pager, one tab for picking colleagues and one for picking departments, and
 * returns the picks to the calling screen. A sliding underline image moves under the active tab
 * when a page is selected, whether by swiping or by tapping a tab header. When the confirm text is
 * tapped, the handler reads the selected users and departments from the two page fragments. It
 * joins their ids into comma-separated strings, builds an @-mention string and a summary line, and
 * finishes with result code 6. The fragment fields are shared between the adapter, which creates
 * or reuses them, and the confirm handler, which reads them.
 */
package com.branovel.app.fx.work;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.utils.ToastUtil;

import java.util.List;

/**
 * 选择抄送范围
 *
 */
public class SelectSendRangeActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext;
	private LinearLayout tab1, tab2;
	private ViewPager mViewPager;
	private ImageView iv_back;
	private TextView tv_rigth;
	private ImageView iv;
	private int offset = 0;// 动画图片偏移量
	private int currentIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	/**
	 * Page fragments shared by the adapter and the confirm handler; after recreation they come
	 * from the fragment manager, otherwise getItem creates them on first request.
	 */
	private ColleagueFragment c_fragment;
	private DepartmentFragment d_fragment;
	/**
	 * Tab count, used as the adapter count, as the offscreen page limit and as the divisor for the
	 * underline offset.
	 */
	private int pageCount = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext= this;
		setContentView(R.layout.activity_select_send_range);
		
		initView();
	}

	private void initView() {

		mViewPager = (ViewPager) findViewById(R.id.my_vp_detail);
		// 重建后ViewPager用恢复的页面，不再调用getItem
		c_fragment = (ColleagueFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.my_vp_detail + ":0");
		// The tag format "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter
		// gives its pages, so position 1 finds the department page restored after recreation.
		d_fragment = (DepartmentFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.my_vp_detail + ":1");
		mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
		
		// A limit of 2 with only two pages keeps both fragments alive off screen, so their
		// selections survive switching tabs until confirm.
		mViewPager.setOffscreenPageLimit(pageCount);
		tab1 = (LinearLayout) findViewById(R.id.ll_tab1);
		tab2 = (LinearLayout) findViewById(R.id.ll_tab2);
		addListener();
		iv = (ImageView) findViewById(R.id.iv_slide_line);
		initImageViewSlide();
		((TextView) findViewById(R.id.tv_title)).setText("抄送范围");
		tv_rigth =  (TextView)findViewById(R.id.right_text);
		tv_rigth.setVisibility(View.VISIBLE);
		tv_rigth.setText("确定");
		tv_rigth.setOnClickListener(this);
	}

	/**
	 * 初始化底部滑动图片
	 */
	private void initImageViewSlide() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the underline inside half the screen, assuming a 150px image. For example, a
		// screen width of 1080 gives (540 - 150) / 4 = 97 in integer division.
		offset = (screenW / pageCount - 150) / 4;
		Matrix matrix = new Matrix();
		// Moves the underline image right by offset so it starts under the first tab.
		matrix.postTranslate(offset, 0);
		iv.setImageMatrix(matrix);
	}

	private void addListener() {
		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
		         break;
		case R.id.right_text:
			// Both fragments are read here; the result is only built if at least one of the two
			// lists is non-empty.
			List<User> users = c_fragment.getUsers();
			List<Department> departments = d_fragment.getDepartments();
			if(users.size()==0 && departments.size()==0){
				ToastUtil.toastshort(mContext, "请选择要抄送的同事或部门！");
				break;
			}
			String colleagueIds = "";
			String departmentIds = "";
			String at ="";// 用于聊天中@提醒
			// Ids are joined with commas and no trailing comma, e.g. users 3 and 7 give "3,7".
			// Each user also adds "@nick" to the mention string; the last user's entry gets a
			// leading space, and each earlier one a trailing space.
			for (int i = 0; i < users.size(); i++) {
				if (i == (users.size() - 1)) {
					colleagueIds = colleagueIds + users.get(i).getId() ;
					at = at + " @" + users.get(i).getNick();
				} else {
					colleagueIds = colleagueIds + users.get(i).getId() + ",";
					at = at + "@" + users.get(i).getNick() + " ";
				}
			}
			// Departments follow the same joining; each department's name is appended to the same
			// mention string after the users.
			for (int i = 0; i < departments.size(); i++) {
				if (i == (departments.size() - 1)) {
					departmentIds = departmentIds+ departments.get(i).getId();
					at = at + "@" + departments.get(i).getName();
				} else {
					departmentIds = departmentIds+ departments.get(i).getId() + ",";
					at = at + "@" + departments.get(i).getName() + " ";
				}
			}
			Intent data = new Intent();
			// Summary text such as "2个同事 ,1个部门" for two users and one department.
			data.putExtra("bundle_string", users.size()+"个同事 ,"+ departments.size()+"个部门");
			data.putExtra("bundle_at", at);
			data.putExtra("bundle_departments_ids",departmentIds);
			data.putExtra("bundle_colleagues_ids", colleagueIds);

			// The caller receives result code 6 with the four extras; the case then falls through
			// to default, which only breaks.
			setResult(6, data);
			finish();
		default:
			break;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@SuppressLint("NewApi")
		public void onPageSelected(int position) {
			// Travel distance from the first tab's underline spot to the second's; with offset 97
			// this is 97 * 4 + 150 = 538.
			int one = offset * 4 + 150;// 页卡1 -> 页卡2 偏移量
			Animation animation = null;
			// currentIndex is set before the switch, so each inner check matches the case it sits
			// in.
			currentIndex = position;
			switch (position) {
			case 0:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				}
				break;
			case 1:
				if (currentIndex == 1) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				}
				break;
			}

			// Fill-after keeps the underline at the animation's end spot once the 300ms slide
			// finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			iv.startAnimation(animation);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}
	
	/**
	 * Returns the activity's cached fragment fields, so the pages shown and the objects read on
	 * confirm are the same instances.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
 
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (c_fragment == null) {
					c_fragment = new ColleagueFragment();
				}
				fragment = c_fragment;
				break;
					
			case 1:
				if (d_fragment == null) {
					d_fragment = new DepartmentFragment();
				}
				fragment = d_fragment;
				
				break;

			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}

}

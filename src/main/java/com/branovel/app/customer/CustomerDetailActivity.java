/*
 * Shows one customer's detail screen: a header with the name, a four-page ViewPager of contact,
 * visit, sale and approve fragments all built from the same customer, a tab bar with a sliding
 * underline, a link to the detail-info screen, and a "删除" action that deletes the customer on the
 * server. onCreate reads the user id, token and company id from Preferences and takes the Customer
 * and an optional CustomerVisitBean from the intent extras. This happens before initView, because
 * the fragments and the delete request use them. A broadcast receiver, registered in initView and
 * unregistered in onDestroy, replaces the bean and refreshes the header name when a change is
 * broadcast.
 */
package com.branovel.app.customer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import com.easemob.util.DensityUtil;
import com.branovel.app.Constant;
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.Customer;
import com.branovel.app.domain.CustomerVisitBean;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户详情的主界面
 */
public class CustomerDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private Context mContext;
	/**
	 * Both mContext and context are set to this activity in onCreate and are used interchangeably.
	 */
	private Context context;
	private LinearLayout firstTab, secondTab, thirdTab, contactsTab;
	private int offset = 0;// 动画图片偏移量
	private int bmpW;
	private TextView detail_info;
	/**
	 * Stays null when no extras arrive, and then the header name is left unset.
	 */
	private Customer customer = null;
	private TextView right_text;
	private ImageView iv_avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		context = this;
		setContentView(R.layout.activity_customer_detail);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		// "bundle_been" carries the Customer and "bundle_data" the optional visit bean; onClick
		// forwards both under the same keys.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			customer = (Customer) bundle.getSerializable("bundle_been");
			if (bundle.containsKey("bundle_data")) {
				bean = (CustomerVisitBean) bundle
						.getSerializable("bundle_data");
			}
		}
		initView();
		initData();
	}

	private void initData() {

	}
	/**
	 * Null unless it is passed in the extras or replaced by a broadcast; whatever value it holds
	 * at click time goes to CustomerDetailInfoActivity.
	 */
	private CustomerVisitBean bean = null;

	private void initView() {
		if (customer != null) {
			TextView tv_name = (TextView) findViewById(R.id.tv_name);
			tv_name.setText(customer.getName());
		}
		right_text = (TextView) findView(R.id.right_text);
		// The title bar's right text serves as the delete button, and its clicks go through
		// onClick.
		right_text.setText("删除");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.vp_detail);
		MyFramgmentAdapter mFragmentAdapter = new MyFramgmentAdapter(
				getSupportFragmentManager());
		mViewPager.setAdapter(mFragmentAdapter);
		// The offscreen limit equals the page count, so once the four fragments are created the
		// pager keeps them all instead of destroying distant pages.
		mViewPager.setOffscreenPageLimit(pageCount);

		contactsTab = (LinearLayout) findViewById(R.id.ll_contacts_tab);
		firstTab = (LinearLayout) findViewById(R.id.ll_first_tab);
		secondTab = (LinearLayout) findViewById(R.id.ll_second_tab);
		thirdTab = (LinearLayout) findViewById(R.id.ll_third_tab);

		// 注册监听
		addListener();
		mImageView = (ImageView) findViewById(R.id.iv_selected_line);
		setImageView();

		detail_info = (TextView) findViewById(R.id.tv_detail_info);
		detail_info.setOnClickListener(this);
		iv_avatar = (ImageView) findView(R.id.iv_avatar);
		IntentFilter intentFilter = new IntentFilter(
				CustomerDetailInfoActivity.ACTION_CUSTOMERBEANCHANGED);
		// The receiver field is initialised when the activity is constructed, so it exists both
		// here and at unregistration in onDestroy.
		registerReceiver(CustomerVisitBeanChangeReciever, intentFilter);
	}

	@Override
	protected void onDestroy() {
		if (CustomerVisitBeanChangeReciever != null) {
			unregisterReceiver(CustomerVisitBeanChangeReciever);
		}
		super.onDestroy();
	}

	private BroadcastReceiver CustomerVisitBeanChangeReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces the held bean with the broadcast one and updates the header name from it.
			bean = (CustomerVisitBean) intent.getSerializableExtra("bundle_data");
			TextView tv_name = (TextView)findView(R.id.tv_name);
			tv_name.setText(bean.getName());
		}
	};

	private int currentIndex = 0;
	/** 下画线ImageView */
	private ImageView mImageView;
	private ViewPager mViewPager;
	private FragmentCustomerContact contactsFragment;
	private FragmentCustomerVistit visitRecordFragment;
	private FragmentCustomerSale saleRecordFragment;
	private FragmentCustomerApprove approveRecordFragment;
	/** 页面数量 */
	private int pageCount = 4;
	private String token;
	private String userId;
	private String companyId;

	/** 注册监听 */
	private void addListener() {
		contactsTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mViewPager.setCurrentItem(0, true);
			}
		});

		firstTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		secondTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2, true);
			}
		});

		thirdTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(3, true);
			}
		});

		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/** FragmentPagerAdapter适配器 */
	public class MyFramgmentAdapter extends FragmentPagerAdapter {

		public MyFramgmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment is created on first request and cached in the activity's field, so a
			// repeated getItem for the same position returns the same instance.
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (contactsFragment == null) {
					contactsFragment = new FragmentCustomerContact(customer);
				}
				fragment = contactsFragment;

				break;
			case 1:
				if (visitRecordFragment == null) {
					visitRecordFragment = new FragmentCustomerVistit(customer);
				}
				fragment = visitRecordFragment;
				break;
			case 2:
				if (saleRecordFragment == null) {
					saleRecordFragment = new FragmentCustomerSale(customer);
				}
				fragment = saleRecordFragment;
				break;
			case 3:
				if (approveRecordFragment == null) {
					approveRecordFragment = new FragmentCustomerApprove(
							customer);
				}
				fragment = approveRecordFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}

	/** 设置动画图片 */
	private void setImageView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Places the underline within a tab: a quarter of a tab's width left after the 50dp line.
		// For example, with a 1080px screen and dip2px(50) giving 150, the result is (270 - 150) /
		// 4 = 30.
		offset = (screenW / 4 - DensityUtil.dip2px(mContext, 50)) / 4;
		Matrix matrix = new Matrix();
		// Shifts the underline right by offset so it starts over the first tab.
		matrix.postTranslate(offset, 0);
		mImageView.setImageMatrix(matrix);// 设置动画初始位置
	}

	/** ViewPager切换监听方法 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@SuppressLint("NewApi")
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// With the numbers above, one = 30 * 4 + 150 = 270, one tab width; two = 540. If
			// dip2px(90) gives 270, then three = 1080 - 270 = 810, three tab widths.
			int one = offset * 4 + DensityUtil.dip2px(mContext, 50);// 两个相邻页面的偏移量
			int two = one * 2;
			int three = two * 2 - DensityUtil.dip2px(mContext, 90);
			currentIndex = position;
			// Each case slides between fixed x positions chosen by the target page, not from
			// wherever the underline was, e.g. page 2 always animates from one to two.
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
			case 2:
				if (currentIndex == 2) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			case 3:
				if (currentIndex == 3) {
					animation = new TranslateAnimation(two, three, 0, 0);
				}
				break;
			}
			animation.setFillAfter(true);// 动画终止时停留在最后一帧~不然会回到没有执行前的状态
			animation.setDuration(100);// 动画持续时间0.1秒
			mImageView.startAnimation(animation);// 是用ImageView来显示动画的
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int Number) {
		}
	}

	@Override
	public void back(View view) {
		// Overrides BaseActivity's back handler to simply close this screen.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_detail_info:
			// Sends the current bean, which may have been replaced by a broadcast since onCreate.
			Bundle bundle = new Bundle();
			bundle.putSerializable("bundle_been", customer);
			bundle.putSerializable("bundle_data", bean);
			switchActivity(CustomerDetailInfoActivity.class, bundle);
			break;

		case R.id.right_text:
			// The delete request is sent only when a network is available; otherwise a toast is
			// shown and nothing else happens.
			if (NetworkUtil.isNetworkConnected(context)) {
				deleteClient();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		}
	}

	// 删除客户方法
	private void deleteClient() {
		// Posts the user id, token, customer id and API key to the server's deleteClient path
		// through the shared ahc client.
		RequestParams rp = new RequestParams();
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("clientId", customer.getId());
		rp.put("apikey", Constant.API_KEY);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/deleteClient", rp,
				new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// Only status 200 is examined; any other success code leaves the screen
						// open with no message.
						if (statusCode == 200) {
							try {
								// An empty "error" string means the server accepted the delete.
								if (response.getString("error").equals("")) {// 判断返回的信息是否有误
									ToastUtil.toastshort(context, "删除成功");
									// 客户列表回来时刷新
									DemoApplication.reloadLists = 1;
									finish();
								} else {
									String error = response.getString("error");
									// An error containing "E-003" is handled as expired
									// authorisation: the login screen opens and this one closes.
									// Any other error text is shown as it is.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context,
												"授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
										finish();
									} else {
										ToastUtil.toastshort(context, error);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						throwable.printStackTrace();
						Toast.makeText(context, "请检查网络!",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// A failure with a JSON body goes to the String overload, with the JSON
						// turned into text by String.valueOf. Both kinds of failure therefore show
						// the same network toast.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
}

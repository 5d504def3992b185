/*
 * Shows one contact's detail screen: a header with the name and avatar, three swipeable record
 * pages under tabs, and a popup menu that collects, uncollects or deletes the contact through the
 * server. onCreate reads the user id, token and company id from Preferences and the Contacts
 * passed as the "bundle_been" extra, then builds the views before initData queries the collected
 * status. That status lives in the static Constant.IS_COLLECTED. The query, collect and cancel
 * callbacks write it, and the popup reads it when built to decide which of its two toggle buttons
 * shows. Every request posts apikey, userId, token and contactId and treats a non-empty "error"
 * field as failure.
 */
package com.branovel.app.fx.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.DensityUtil;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.Contacts;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.ImageUtil;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView detail_info;
	private Context mContext;
	private ImageView mImageView;
	private ViewPager mViewPager;
	private int offset = 0;// 动画图片偏移量
	private LinearLayout firstTab, secondTab, thirdTab;
	private int currentIndex;// 当前页卡编号
	private int bmpW;

	private Context context;
	private ImageView iv_avatar;
	private String token;
	private String userId;
	private Button btn_collect;
	private Button btn_cancel_collect;
	private QuickAction quickAction;
	/**
	 * Stays null when the intent carries no extras; the view code checks for that, but every
	 * server request calls contact.getId() and so needs it set.
	 */
	private Contacts contact = null;
	/**
	 * Drives both the adapter's page count and the offscreen limit, so all three pages are kept
	 * alive at once.
	 */
	private int pageCount = 3;
	/**
	 * Cached by the adapter so each page's fragment is built once per activity instance.
	 */
	private FragmentVisitRecord visitRecordFragment;
	private FragmentSaleRecord saleRecordFragment;
	private FragmentApproveContact approveRecordFragment;
	private String companyId;
	private ImageView iv_add;
	private TextView right_text;
	private TextView right_text2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		context = this;
		setContentView(R.layout.activity_contacts_detail);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		// The contact arrives serialized under the same "bundle_been" key that onClick uses when
		// forwarding it to ContactsInfoActivity.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			contact = (Contacts) bundle.getSerializable("bundle_been");
		}
		// initView must run first because initData writes into iv_avatar, which is only looked up
		// there.
		initView();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		if (contact != null) {
			ImageUtil.showAvatar(iv_avatar, contact.getAvatar());
		}
		// Without a network the query is skipped and IS_COLLECTED, being static, keeps whatever
		// value an earlier screen left in it.
		if (NetworkUtil.isNetworkConnected(context)) {
			isCollectedContact();
		} else {
			ToastUtil.toastshort(context, "\u5f53\u524d\u65e0\u7f51\u7edc");
		}

	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		if (contact != null) {
			TextView tv_name = (TextView) findViewById(R.id.tv_name);
			tv_name.setText(contact.getName());

		}
		mViewPager = (ViewPager) findViewById(R.id.vp_detail);
		mViewPager.setAdapter(new MyFramgmentAdapter(getSupportFragmentManager()));
		mViewPager.setOffscreenPageLimit(pageCount);
		firstTab = (LinearLayout) findViewById(R.id.ll_first_tab);
		secondTab = (LinearLayout) findViewById(R.id.ll_second_tab);
		thirdTab = (LinearLayout) findViewById(R.id.ll_third_tab);
		// Must follow the lookups of the three tabs and mViewPager, since the listeners it
		// registers dereference them.
		addListener();
		mImageView = (ImageView) findViewById(R.id.iv_selected_line);
		// Needs mImageView assigned just above, as it sets that view's image matrix.
		setImageView();
		detail_info = (TextView) findViewById(R.id.tv_detail_info);
		detail_info.setOnClickListener(this);
		iv_avatar = (ImageView) findView(R.id.iv_avatar);
		iv_add = (ImageView) findView(R.id.iv_add);
		iv_add.setVisibility(View.VISIBLE);
		iv_add.setOnClickListener(this);
	}

	private void addListener() {
		firstTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		secondTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});
		thirdTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2, true);
			}
		});
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void setImageView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the 40dp indicator in the first third of the screen; e.g. width 1080 and 40dp =
		// 120px give (360 - 120) / 4 = 60.
		offset = (screenW / 3 - DensityUtil.dip2px(mContext, 40)) / 4;// 计算偏移量
		Matrix matrix = new Matrix();
		// Shifting the image by offset places the line under the first tab before any page change
		// animates it.
		matrix.postTranslate(offset, 0);
		mImageView.setImageMatrix(matrix);
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		// One handler serves the header text, the add icon and the popup's buttons, because
		// showQuickAction registers this activity on each of them.
		switch (v.getId()) {
		case R.id.tv_detail_info:
			//跳转到详细信息页面
			Bundle bundle = new Bundle();
			bundle.putSerializable("bundle_been", contact);
			switchActivity(ContactsInfoActivity.class, bundle);
			break;
		case R.id.iv_add:
			showQuickAction(v);
			break;
		case R.id.btn_collect:
			// The popup closes before the network check, so it is gone whether or not the request
			// is sent.
			quickAction.dismiss();
			if (NetworkUtil.isNetworkConnected(context)) {
				collectContact();
			} else {
				ToastUtil.toastshort(context, "\u5f53\u524d\u65e0\u7f51\u7edc");
			}
			break;
		case R.id.btn_cancel_collect:
			quickAction.dismiss();
			if (NetworkUtil.isNetworkConnected(context)) {
				cancelCollectContact();
			} else {
				ToastUtil.toastshort(context, "\u5f53\u524d\u65e0\u7f51\u7edc");
			}
			break;
		case R.id.btn_delete:
			if (NetworkUtil.isNetworkConnected(context)) {
				deleteContact();
			} else {
				ToastUtil.toastshort(context, "\u5f53\u524d\u65e0\u7f51\u7edc");
			}
			break;

		}
	}

	public void showQuickAction(View v) {
		// A fresh popup is built on every tap, so the collect/cancel buttons always reflect
		// IS_COLLECTED at that moment.
		quickAction = new QuickAction(ContactsDetailActivity.this, QuickAction.VERTICAL);
		View view = inflater.inflate(R.layout.quickaction_contact_detail, null, false);
		btn_collect = (Button) view.findViewById(R.id.btn_collect);
		btn_collect.setOnClickListener(this);
		btn_cancel_collect = (Button) view.findViewById(R.id.btn_cancel_collect);
		btn_cancel_collect.setOnClickListener(this);
		Button btn_delete = (Button) view.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);
		
		// Exactly one of the two toggle buttons is visible: cancel when the contact is collected,
		// collect otherwise.
		if (Constant.IS_COLLECTED) {
			btn_collect.setVisibility(View.GONE);
			btn_cancel_collect.setVisibility(View.VISIBLE);
		} else {
			btn_collect.setVisibility(View.VISIBLE);
			btn_cancel_collect.setVisibility(View.GONE);
		}
		
		quickAction.setContentView(view);
		quickAction.show(v);
	}

	/**
	 * 收藏联系人
	 */
	private void collectContact() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("contactId", contact.getId());
		// Posts through ahc; the handler decodes the body as UTF-8 JSON and its callbacks arrive
		// later, after this method returns.
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/collectContact", rp, new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Only status 200 is handled; other success codes show nothing.
				if (statusCode == 200) {
					try {
						// An empty "error" string means success; a missing key throws
						// JSONException, which is only printed and leaves the state unchanged.
						if (!response.getString("error").equals("")) {
							String error = response.getString("error");
							// Any error text containing E-003 sends the user to LoginActivity;
							// other errors are shown as received.
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "\u6388\u6743\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
								switchActivity(LoginActivity.class, null);
							} else {
								ToastUtil.toastshort(context, error);
							}

						} else {
							ToastUtil.toastshort(context, "\u6536\u85cf\u6210\u529f");
							// Updated only on a confirmed success, so the next popup offers cancel
							// instead of collect.
							Constant.IS_COLLECTED = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc!", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Routes the JSON failure variant to the string variant; a null errorResponse
				// becomes the text "null".
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

		});

	}

	/**
	 * 取消收藏联系人
	 */
	private void cancelCollectContact() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("contactId", contact.getId());
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/cancelCollectContact", rp, new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (statusCode == 200) {
					try {
						if (!response.getString("error").equals("")) {
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "\u6388\u6743\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
								switchActivity(LoginActivity.class, null);
							} else {
								ToastUtil.toastshort(context, error);
							}

						} else {
							ToastUtil.toastshort(context, "\u5df2\u53d6\u6d88\u6536\u85cf");
							// Cleared only on a confirmed success, so the next popup offers
							// collect again.
							Constant.IS_COLLECTED = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc!", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});

	}

	/**
	 * 删除联系人
	 */
	private void deleteContact() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("contactId", contact.getId());
		// Same request shape as collect, sent to the deleteContact action; this branch does not
		// dismiss the popup.
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/deleteContact", rp, new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (statusCode == 200) {
					try {
						if (!response.getString("error").equals("")) {
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "\u6388\u6743\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
								switchActivity(LoginActivity.class, null);
								// Closes the detail screen too, so it does not remain under the
								// login screen.
								finish();
							} else {
								ToastUtil.toastshort(context, error);
							}

						} else {
							ToastUtil.toastshort(context, "\u5220\u9664\u6210\u529f");
							// The contact no longer exists on the server, so the screen closes and
							// returns to the previous one.
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc!", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});

	}

	/**
	 * 查询是否收藏联系人
	 */
	private void isCollectedContact() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("contactId", contact.getId());
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/isCollectedContact", rp, new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (statusCode == 200) {
					try {
						if (!response.getString("error").equals("")) {
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "\u6388\u6743\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
								switchActivity(LoginActivity.class, null);
							} else {
								ToastUtil.toastshort(context, error);
							}

						} else {
							// A missing key throws and is caught below; 0 maps to not collected,
							// any other integer to collected.
							int isCollected = response.getInt("isCollected");
							if (isCollected==0) {
								Constant.IS_COLLECTED = false;
							}else{
								Constant.IS_COLLECTED = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc!", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

		});

	}

	/**
	 * Returns the three record pages by position, building each lazily into the activity's fields
	 * so repeated getItem calls reuse one instance.
	 */
	public class MyFramgmentAdapter extends FragmentPagerAdapter {

		public MyFramgmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (visitRecordFragment == null) {
					visitRecordFragment = new FragmentVisitRecord();
					// Here the contact is passed through a setter; the other two pages take it in
					// their constructors.
					visitRecordFragment.setContact(contact);
				}
				fragment = visitRecordFragment;
				break;
			case 1:
				if (saleRecordFragment == null) {
					saleRecordFragment = new FragmentSaleRecord(contact);
				}
				fragment = saleRecordFragment;
				break;
			case 2:
				if (approveRecordFragment == null) {
					approveRecordFragment = new FragmentApproveContact(contact);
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

	/**
	 * Slides the indicator line between tab slots when a page is selected; scroll progress is not
	 * tracked.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@SuppressLint("NewApi")
		@Override
		public void onPageSelected(int index) {
			// Step from one tab slot to the next; with offset 60 and 40dp = 120px, one = 60 * 4 +
			// 120 = 360, a third of a 1080 screen.
			int one = offset * 4 + DensityUtil.dip2px(mContext, 40);// 页卡1 -> 页卡2 偏移量
			// Two slots over; with the numbers above, two = 720.
			int two = one * 2;// 页卡1 -> 页卡3 偏移量
			// Assigned before the switch, so each inner check equals its case and an animation is
			// built for indexes 0 to 2.
			currentIndex = index;
			Animation animation = null;
			switch (index) {
			case 0:
				if (currentIndex == 0) {
					// Slides from the second slot back to the start.
					animation = new TranslateAnimation(one, 0, 0, 0);
				}
				break;
			case 1:
				if (currentIndex == 1) {
					// Starts from offset rather than 0 and ends at the second slot, 360 in the
					// example.
					animation = new TranslateAnimation(offset, one, 0, 0);
				}
				break;
			case 2:
				if (currentIndex == 2) {
					// Moves from the second slot to the third, 360 to 720 in the example.
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}
			animation.setFillAfter(true);// True:图片停在动画结束位置
			// Each slide takes 300 ms.
			animation.setDuration(300);
			mImageView.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

}

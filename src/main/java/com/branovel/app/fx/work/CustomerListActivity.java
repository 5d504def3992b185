/*
 * Shows a paged list of customers fetched from the server, with controls for sort order, a
 * visit-date range or visit-count filter, a name search, and whether to show the user's own
 * customers, all subordinates' customers, or one subordinate's customers. The filter choices live
 * in fields (checkedIndex, beginTime, endTime, visitCount, clientName, subuserId, colleague), and
 * getCustomers reads them all on every call. Any filter change reloads page 1 through
 * getCustomers(1, 0), which replaces the list. Reaching the bottom of the list calls
 * getCustomers(nextPage, 1), which appends the next page, until nextPage passes the page count
 * from the last response. A broadcast and the DemoApplication.reloadLists flag checked in onResume
 * also reload page 1.
 */
package com.branovel.app.fx.work;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.branovel.app.Constant;
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.CustomerVisitBean;
import com.branovel.app.domain.CustomerVisitItemView;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.contacts.AddCustomerActivity;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.CommonPopWindow;
import com.branovel.app.view.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的客户
 */
public class CustomerListActivity extends BaseActivity implements XListView.IXListViewListener ,View.OnClickListener{
	/**
	 * Total page count taken from totalPageSize in the last successful response; onBottom stops
	 * paging once nextPage exceeds it, and it stays 0 until the first response arrives.
	 */
	private int pagesize;
	private Context mContext;
	
	/**
	 * List data: a page-1 response replaces it through setData, and a later-page response appends
	 * to it through addData.
	 */
	QAdapter<CustomerVisitBean> adapter;
	private XListView listview;
	private HeaderView headview;
	private String token, userId,companyId;
	private Context context;
	private ProgressDialog dialog;
	
	private ImageView iv_back;
	private TextView tv_title,tv_cancel;
	
	private View rightView;//右上角加号
	private View triangle;//头部三角
	private PopupWindow popupWindow;// popup窗口

	private LinearLayout ll_search;//浮在listview上的搜索框
	private EditText et_search;
	
	/**
	 * Measured from the window's visible frame only when the title popup is first built, then
	 * reused for that popup's vertical offset.
	 */
	int STATUS_BAR_HEIGHT;
	private View subuser;//头部txt
	private View subView;
	private User colleague;
	
	private View filter_rel;
	private View search_rel;
	private View rankoption;
	private LinearLayout nearby_droplist_inner_panel;
	private TextView rank_droplist_range_txt;
	
	/**
	 * 0 means the filter panel's confirm button applies a date range, 1 means it applies a visit
	 * count; the panel's radio group sets it.
	 */
	int actiontype = 0;
	/**
	 * Next page number that onBottom will request; set back to 2 after page 1 loads or on a
	 * pull-to-refresh.
	 */
	private int nextPage = 2;
	/**
	 * Empty means the user's own customers, "ALL" means all subordinates, otherwise the id
	 * returned by SelectorActivity; sent only when no colleague is set.
	 */
	private String subuserId = "";
	// -2 表示不按拜访次数筛选
	private int visitCount = -2;
	/**
	 * Date bounds chosen in the filter panel; an empty or null value leaves the parameter out of
	 * the request.
	 */
	String beginTime;
	String endTime;
	/**
	 * Passed as createType when opening AddCustomerActivity from the plus icon.
	 */
	public static String CREATE_CUSTOMER_MAUAL = "create_customer_manual";

	// 我的客户状态发生改变
	private BroadcastReceiver CustomerVisitBeanChangeReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	};
	/**
	 * Header figures, overwritten by each successful response.
	 */
	private int totalCount = 0,validCount = 0,ranking = 0;
	/**
	 * Current search text, sent as clientName only when non-empty; the cancel button clears it.
	 */
	private String clientName;
	private final int SELECT_SUBUSER = 0x77;
	/**
	 * Index into both rankItems and rankKey, so the two arrays must keep the same length and
	 * order; 0 sorts by created_time.
	 */
	private int checkedIndex = 0;
	private final String[] rankItems = new String[] {
	"按创建从近到远",
	"按拜访从近到远","按拜访从远到近","按名称顺序",
	};
	
	private final String[] rankKey = new String[] {
		"created_time",
		"last_visit_time_desc","last_visit_time_asc","name",
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_list);
		mContext = this;
		context = this;
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// These credentials go into every request, so they must be read before initData issues the
		// first one.
		userId = Preferences.getInstance(mContext).getStringKey("userid");
		token = Preferences.getInstance(mContext).getStringKey("token");
		companyId = Preferences.getInstance(mContext).getStringKey("companyid");

		initView();
		
		// A "user" extra switches the screen to that colleague's customers and disables the title
		// popup so the scope can't change; it must be set before initData so the first request
		// already uses the colleague endpoint.
		if(getIntent().hasExtra("user")){
			colleague = (User) getIntent().getSerializableExtra("user");
			tv_title.setOnClickListener(null);
			triangle.setVisibility(View.GONE);
		}
		initData();
	}
	
	/**
	 * Loads page 1 and replaces the list, but only when a network connection is present.
	 */
	private void initData() {
		if (NetworkUtil.isNetworkConnected(context)) {
			getCustomers(1, 0);
		} else {
			ToastUtil.toastshort(context, "");
		}
	}
	private void initView() {
		nearby_droplist_inner_panel = (LinearLayout) findView(R.id.nearby_droplist_inner_panel);
		
		ll_search = (LinearLayout) findView(R.id.ll_search);
		et_search = (EditText) findView(R.id.et_search);
		tv_cancel = (TextView) findView(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		
		triangle = findView(R.id.triangle);
		triangle.setOnClickListener(this);
		
		iv_back = (ImageView) findView(R.id.iv_back);
		
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("客户");

		tv_title.setOnClickListener(this);
		iv_back = (ImageView) findView(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title.bringToFront();
		
		rightView = findView(R.id.iv_add);
		rightView.setOnClickListener(this);
		
		subView = findViewById(R.id.subview);
		subuser = findViewById(R.id.subuser);
		subuser.setOnClickListener(this);
		
		// 头部数据
		headview = (HeaderView) findView(R.id.head_view);
		
		listview = (XListView) findView(R.id.lv_visit);
		// Each row view is built by CustomerVisitItemView from the bean at that position.
		listview.setAdapter(adapter = new QAdapter<CustomerVisitBean>() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return CustomerVisitItemView.getView(convertView, parent, mData.get(position));
			}
		});
		
		listview.setXListViewListener(this);
		// Pull-up loading stays off; later pages are fetched from onBottom instead.
		listview.setPullLoadEnable(false);
		
		filter_rel = findView(R.id.filter_rel);
		search_rel = findView(R.id.search_rel);
		rankoption = findView(R.id.rank_ref);
		rank_droplist_range_txt = (TextView) findView(R.id.rank_droplist_range_txt);
		
		filter_rel.setOnClickListener(this);
		search_rel.setOnClickListener(this);
		rankoption.setOnClickListener(this);
		
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit that leaves non-empty text fires a new page-1 request; emptying the
				// field fires nothing here, because the cancel button reloads through onRefresh
				// instead.
				clientName = et_search.getText().toString();
				if(clientName.length()>0){
					if (NetworkUtil.isNetworkConnected(CustomerListActivity.this.context)) {
						getCustomers(1, 0);
					} else {
						ToastUtil.toastshort(CustomerListActivity.this.context, "当前无网路");
					}
				}
			}
		});
		
		registerReceiver(CustomerVisitBeanChangeReciever, new IntentFilter(
				"action_customerbeanchanged"));
	}
	
	@Override
	protected void onDestroy() {
		if (CustomerVisitBeanChangeReciever != null) {
			unregisterReceiver(CustomerVisitBeanChangeReciever);
		}
		super.onDestroy();
	}
	
	/**
	 * 我的客户列表
	 * @param pageNo
	 * @param what
	 */
	private void getCustomers(int pageNo,final int what){
		// Every request carries the credentials, page number and sort key; the optional filters
		// below are added only when set. A what of 0 replaces the list and resets paging, while
		// any other value appends.
		RequestParams rp=new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);
		rp.put("orderby", rankKey[checkedIndex]);
		
		// -2 leaves the parameter out; for example, typing 3 sends visitNum=3, and typing 0 sends
		// -1 (see the filter panel).
		if(visitCount!=-2) rp.put("visitNum", visitCount);
		if(!TextUtils.isEmpty(beginTime)) rp.put("beginTime", beginTime);
		if(!TextUtils.isEmpty(endTime)) rp.put("endTime", endTime);
		if(!TextUtils.isEmpty(clientName)) rp.put("clientName", clientName);
		
		// The default endpoint lists by company. A colleague switches to getMyClient with
		// colleagueId, and in that case subuserId is not sent even if set.
		String url = Constant.SERVER + "/index.php?s=/Xkcontacts/getMyClientByCompanyId";
		if(colleague!=null) {
			rp.put("colleagueId", colleague.getId());
			url = Constant.SERVER + "/index.php?s=/Xkcontacts/getMyClient";
		} else if(!TextUtils.isEmpty(subuserId)) {
			rp.put("subuserId", subuserId);
		}
		// Shown on every call and dismissed in the success or failure callbacks.
		dialog.show();
		ahc.post(this, url, rp, new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (statusCode == 200) {
						// An empty "error" string marks success; any other text is an error
						// message from the server.
						if (response.getString("error").equals("")) {
							totalCount = response.optInt("client_all_count" , 0);
							validCount = response.optInt("client_valid_count" , 0);
							ranking = response.optInt("ranking" , 0);
							// totalPageSize feeds pagesize, which limits onBottom.
							pagesize = response.optInt("totalPageSize" , 0);
							// The list is parsed and the header fully refreshed only when
							// statuslist is present. Without it, the current rows stay and only
							// the colleague view gets its header reset with an empty status array.
							if(response.has("statuslist")){
								JSONArray status = response.getJSONArray("statuslist");
								// The colleague view shows total and ranking, while the own view
								// shows total and valid counts.
								if(colleague!=null){
									headview.bindDataWithRank(totalCount, ranking, status);
								} else {
									headview.bindData(totalCount, validCount, status);
								}
								List<CustomerVisitBean> list = JSON.parseArray(
										response.getString("list"),
										CustomerVisitBean.class);
								// For page 1, resetting nextPage to 2 makes the next bottom scroll
								// ask for page 2.
								if (what == 0) {
									adapter.setData(list);
									listview.stopRefresh();
									nextPage = 2;
								} else {
									adapter.addData(list);
									listview.stopLoadMore();
								}
							} else {
								if(colleague!=null){
									headview.bindDataWithRank(totalCount, ranking, new JSONArray());
								}
							}
						} else {
							String error = response.getString("error");
							// An error containing "E-003" sends the user to the login screen and
							// closes this one; any other error text is shown as is.
							if (error.contains("E-003")) {
								ToastUtil.toastshort(mContext, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
								finish();
							} else {
								ToastUtil.toastshort(mContext, error);
							}
						}
						dialog.dismiss();
					}
				} catch (JSONException e) {
					dialog.dismiss();
					ToastUtil.toastshort(mContext, "查询失败，请重试");
					adapter.setData(new ArrayList<CustomerVisitBean>());
					e.printStackTrace();
				}
			}
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(mContext, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Forwards to the string overload so both failure paths dismiss the dialog and
				// show the network toast.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 如果数据有更改就刷新数据
		if (DemoApplication.reloadLists == 1) {
			initData();
			DemoApplication.reloadLists = 0;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The triangle and the title both open the scope popup.
		case R.id.triangle:
		case R.id.tv_title:
			showPopWindow();
			break;
		case R.id.iv_back:
			finish();
			break;
			
		case R.id.rank_ref:
			showDropRank();
			break;
		case R.id.filter_rel:
			showDroplistRange();
			
			break;
		case R.id.search_rel:
			// Search mode hides the filter bar and shows the search box in its place.
			nearby_droplist_inner_panel.setVisibility(View.GONE);
			ll_search.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_cancel:
			// Restores the filter bar and clears the text; onRefresh then reloads without
			// clientName, because the empty text is no longer sent.
			nearby_droplist_inner_panel.setVisibility(View.VISIBLE);
			ll_search.setVisibility(View.GONE);
			et_search.setText("");
			onRefresh();
			break;
		case R.id.iv_add:
			Bundle bundle = new Bundle();
			bundle.putString("createType", CREATE_CUSTOMER_MAUAL);
			switchActivity(AddCustomerActivity.class,bundle);
			break;
		// Picks a single subordinate; the result arrives in onActivityResult under SELECT_SUBUSER.
		case R.id.subuser:
			startActivityForResult(new Intent(this,SelectorActivity.class), SELECT_SUBUSER);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen user's id replaces subuserId, including "ALL", and page 1 reloads for that
		// subordinate.
		if(requestCode==SELECT_SUBUSER && resultCode==RESULT_OK){
			User user = (User) data.getSerializableExtra("bundle_been");
			subuserId = user.getId();
			getCustomers(1, 0);
		}
	}
	/**
	 * 弹出popwindow
	 */
	public void showPopWindow() {
		// Flips the triangle 180 degrees and disables the title while the popup is open; the
		// dismiss listener flips it back and enables the title again.
		RotateAnimation animation = new RotateAnimation(0, 180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		triangle.startAnimation(animation);

		tv_title.setEnabled(false);

		// The popup is built once, on first use, and reused; screen width and status bar height
		// are measured only at that point.
		if (popupWindow == null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int SCREEN_WIDTH = dm.widthPixels;

			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			STATUS_BAR_HEIGHT = frame.top;

			popupWindow = new PopupWindow(new View(getApplicationContext()),
					LinearLayout.LayoutParams.WRAP_CONTENT, SCREEN_WIDTH * 3 / 5);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(R.anim.msgctr_popup_window_animation);
			popupWindow.update();

			final String[] titles = { "我的客户", "我下属的客户" };
			CommonPopWindow titlePopWindow = new CommonPopWindow(
					getApplicationContext(), LinearLayout.VERTICAL,
					titles, SCREEN_WIDTH * 3 / 5,
					new CommonPopWindow.ItemClickListener() {

						@Override
						public void itemClick(View v, int idx) {

							// Index 0 shows the user's own customers with the header and an empty
							// subuserId. Index 1 hides the header, shows the subordinate picker
							// row, and sets subuserId to "ALL".
							if (idx==0) {
								headview.setVisibility(View.VISIBLE);
								subView.setVisibility(View.GONE);
								subuserId = "";
								getCustomers(1, 0);
								
							} else {
								headview.setVisibility(View.GONE);
								subView.setVisibility(View.VISIBLE);
								subuserId = "ALL";
								getCustomers(1, 0);
							}
							tv_title.setText(titles[idx]);
							popupWindow.dismiss();
						}
					});
			popupWindow.setContentView(titlePopWindow);
			popupWindow.setWidth(SCREEN_WIDTH / 3);
			popupWindow.setHeight(titlePopWindow.getViewHeight());
			popupWindow.setAnimationStyle(R.style.PopDown_Center);

			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					RotateAnimation animation = new RotateAnimation(180, 0,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					triangle.startAnimation(animation);
					tv_title.setEnabled(true);

				}

			});
		}

		// The y offset places the popup just under the title bar: the bottom of the title's parent
		// plus the status bar height, minus 15 pixels.
		popupWindow.showAtLocation(tv_title, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				(((View) tv_title.getParent()).getBottom() + STATUS_BAR_HEIGHT - 15));
	}
	
	/**
	 * Builds a new full-screen, half-transparent popup on each call, listing one divider and one
	 * text row per rank item.
	 */
	public void showDropRank() {
		final PopupWindow popupWindow = new PopupWindow(mContext);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_half_black_5)));
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		for (final String text : rankItems) {
			View view = new View(context);
			view.setBackgroundColor(0xFFEFEDEE);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2);
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			
			layout.addView(view,llp);
			
			TextView textView = new TextView(context);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textView.setText(text);
			textView.setPadding(40, 20, 20, 20);
			// Labels are distinct, so indexOf gives the loop position, which is also the index
			// into rankKey.
			final int index = Arrays.asList(rankItems).indexOf(text);
			textView.setBackgroundColor(Color.WHITE);
			if(checkedIndex==index){
				setCheckedStyle(textView, true);
			} else {
				setCheckedStyle(textView, false);
			}
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the item that is already selected does nothing and leaves the popup
					// open.
					if(checkedIndex!=index) {
						setCheckedStyle((TextView) v, true);
						// 每项前有一条分隔线，文字项位于奇数位置
						setCheckedStyle((TextView) layout.getChildAt(checkedIndex*2+1), false);
						// Must be updated before getCustomers so the request sends the new orderby
						// key.
						checkedIndex = index;
						
						popupWindow.dismiss();
						getCustomers(1, 0);
					}
				}
			});
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			layout.addView(textView,lp);
		}
		
		
		popupWindow.setContentView(layout);
		
		popupWindow.showAsDropDown(rankoption);
	}
	
	/**
	 * A checked row gets the check icon on its right and the app colour; an unchecked row loses
	 * the icon and turns grey.
	 */
	private void setCheckedStyle(TextView textView, boolean isChecked) {
		int pcolor = getResources().getColor(R.color.app_color);
		Drawable drawable = context.getResources().getDrawable(R.drawable.checked);
		// setCompoundDrawables draws the drawable at the bounds it already has, so they must be
		// set to its size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		if(isChecked){
			textView.setCompoundDrawables(null, null, drawable, null);
			textView.setTextColor(pcolor);
		} else {
			textView.setCompoundDrawables(null,null,null,null);
			textView.setTextColor(0xff666666);
		}
	}
	
	/**
	 * Inflates a fresh filter panel on each call, with "all" preselected, and shows it under the
	 * filter bar.
	 */
	public void showDroplistRange() {
		// 自定义范围
		final Resources res = getResources();
		final LinearLayout panel = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.nearby_range, null);

		final RadioGroup visit_time_rag = (RadioGroup) panel.findViewById(R.id.visit_time_rag),
				visit_count_rag = (RadioGroup) panel.findViewById(R.id.radg_date2);
		final RadioButton date_radb = (RadioButton) panel.findViewById(R.id.date_radb),
				count_radb = (RadioButton) panel.findViewById(R.id.count_radb),
				all_radb = (RadioButton) panel.findViewById(R.id.all_radb),
				one_d_radb = (RadioButton) panel.findViewById(R.id.one_d_radb),
				one_w_radb = (RadioButton) panel.findViewById(R.id.one_w_radb),
				one_m_radb = (RadioButton) panel.findViewById(R.id.one_m_radb),
				thw_m_radb = (RadioButton) panel.findViewById(R.id.thw_m_radb),
				six_m_radb = (RadioButton) panel.findViewById(R.id.six_m_radb),
				one_y_radb = (RadioButton) panel.findViewById(R.id.one_y_radb),
				more_y_radb = (RadioButton) panel.findViewById(R.id.more_y_radb);
		all_radb.setChecked(true);
		
		final EditText editVisit = (EditText) panel.findViewById(R.id.edit_visit);
		Button comf_but = (Button) panel.findViewById(R.id.comf_but);
		final PopupWindow popupWindow = new PopupWindow(mContext);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.transparent_half_black_5)));
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(panel);
		popupWindow.showAsDropDown(filter_rel);
		
		
		// Choosing "by date" shows the date options and hides the count input; the other choice
		// does the reverse, and actiontype records which one is active.
		visit_time_rag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == date_radb.getId()) {
					// 按日期
					date_radb.setChecked(true);
					count_radb.setChecked(false);
					editVisit.setVisibility(View.GONE);
					visit_count_rag.setVisibility(View.VISIBLE);
					actiontype = 0;
				} else {
					// 按次数
					date_radb.setChecked(false);
					count_radb.setChecked(true);
					editVisit.setVisibility(View.VISIBLE);
					visit_count_rag.setVisibility(View.GONE);
					actiontype = 1;
				}
			}
		});

		// 确定按钮监听
		comf_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Date mode clears the count filter and sets the range. For example, "one week"
				// runs from this week's Monday to today, and the last option leaves beginTime
				// empty and ends at the first day of this year.
				if(actiontype==0){
					popupWindow.dismiss();
					visitCount = -2;
					if(all_radb.isChecked()){
						beginTime = "";
						endTime = "";
						getCustomers(1, 0);
					} else if(one_d_radb.isChecked()){
						beginTime = DateUtil.getToday();
						endTime = DateUtil.getToday();
						getCustomers(1, 0);
					} else if(one_w_radb.isChecked()){
						beginTime = DateUtil.getMondayThisWeek();
						endTime = DateUtil.getToday();
						getCustomers(1, 0);
					} else if(one_m_radb.isChecked()){
						beginTime = DateUtil.getFirstDayOfThisMonth();
						endTime = DateUtil.getToday();
						getCustomers(1, 0);
					} else if(thw_m_radb.isChecked()){
						beginTime = DateUtil.getFirstDayOfThreeMonth();
						endTime = DateUtil.getToday();
						getCustomers(1, 0);
					} else if(six_m_radb.isChecked()){
						beginTime = DateUtil.getFirstDayOfHalfYear();
						endTime = DateUtil.getToday();
						getCustomers(1, 0);
					} else if(one_y_radb.isChecked()){
						beginTime = DateUtil.getFirstDayOfThisYear();
						endTime = DateUtil.getToday();
						getCustomers(1, 0);
					} else if(more_y_radb.isChecked()){
						beginTime = "";
						endTime = DateUtil.getFirstDayOfThisYear();
						getCustomers(1, 0);
					} else {
						Toast.makeText(mContext, "请选择筛选时间", Toast.LENGTH_SHORT).show();
					}
				}
				if(actiontype==1){
					// Only one to nine digits are accepted, so parseInt can't overflow: 999999999
					// is below Integer.MAX_VALUE.
					if(editVisit.getText().toString().trim().matches("\\d{1,9}")&& editVisit.getText()!=null){
						popupWindow.dismiss();
						beginTime = "";
						endTime = "";
						editVisit.getText();
						visitCount = Integer.parseInt(editVisit.getText().toString().trim());
						// An input of 0 is sent as -1, which keeps -2 reserved to mean no count
						// filter.
						if(visitCount==0) {
							visitCount = -1;
						}
						getCustomers(1, 0);
						// Returns to date mode once a count filter is applied, matching the
						// panel's default on its next opening.
						actiontype = 0;
					}else{
						Toast.makeText(mContext, "请输入拜访次数", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
	}

	@Override
	public void onRefresh() {
		// Stamps the refresh time on the list, then reloads page 1.
		listview.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(mContext)) {
			getCustomers(1, 0);
			nextPage = 2;
		} else {
			ToastUtil.toastshort(mContext, "当前无网络");
		}
	}
	
	@Override
	public void onLoadMore() {}
	
	@Override
	public void onBottom() {
		// With pagesize 3, the bottom scrolls request pages 2 and 3, then nextPage is 4 and the
		// toast appears. nextPage advances as soon as a request is sent, before any response comes
		// back.
		if (nextPage<=pagesize) {
			getCustomers(nextPage, 1);
			nextPage++;
		} else {
			ToastUtil.toastshort(mContext, "没有更多数据了!");
			listview.stopLoadMore();
		}
	}
	

	
}

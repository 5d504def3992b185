/*
 * Lists the user's client visit records from the server, page by page, in an XListView. Every load
 * goes through getVisit. It posts user, company and token values read from Preferences in
 * onCreate, plus any active filters: a time window in months, a visit count, or a client-name
 * search. A page-1 load replaces the list and an appended page extends it. Pull-to-refresh, the
 * search box, the cancel button and the filter popup all reload page 1. Reaching the bottom
 * requests the next page while nextPage does not exceed the server's totalPageSize. A shared
 * progress dialog is shown for each request and dismissed in its callbacks, and an E-003 error
 * sends the user back to login.
 */
package com.branovel.app.fx.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.VisitAdapter;
import com.branovel.app.domain.Customer;
import com.branovel.app.domain.Visit;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.contacts.AddCustomerActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拜访
 *
 */
public class VisitActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private EditText et_search;
	private Context mContext;
	private View filter_rel, search_rel;
	private LinearLayout nearby_droplist_inner_panel, ll_search;
	/**
	 * Read once in onCreate and sent with every getVisit request.
	 */
	private String userId, token, companyId;
	/**
	 * Total page count from the last non-empty response; onBottom uses it as the upper bound for
	 * load-more.
	 */
	private int pagesize;
	private TextView right_text;
	private QuickAction quickAction;
	public static String CREATE_CUSTOMER_MAUAL = "create_customer_manual";
	int actiontype = 0;// 判断是拜访次数，还是拜访时间
	private Context context;
	private ProgressDialog dialog;
	private String clientName;
	/**
	 * Time filter in months (1, 3, 6 or 12); 0 means the parameter is not sent.
	 */
	private int visitTime;
	/**
	 * -2 means no count filter and the parameter is left out; a count of 0 typed in the filter
	 * popup is stored as -1.
	 */
	private int visitCount = -2;// 拜访次数
	private XListView lv_visit;
	private VisitAdapter visitAdapter;

	/**
	 * Page the next load-more will request; set back to 2 after each page-1 load, since page 1 is
	 * already shown.
	 */
	private int nextPage = 2;
	private TextView tv_cancel;
	List<Visit> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit);
		mContext = this;
		context = this;
		
		// One dialog shared by every request: shown at the start of getVisit and dismissed in the
		// callbacks.
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(mContext).getStringKey("userid");
		token = Preferences.getInstance(mContext).getStringKey("token");
		companyId = Preferences.getInstance(mContext).getStringKey("companyid");
		initView();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		if (NetworkUtil.isNetworkConnected(context))

		{
			// what = 0 puts the response in replace mode, so the adapter gets a fresh list.
			getVisit(1, 0);

		} else {
			ToastUtil.toastshort(context, "");
		}

	}

	/**
	 * 初始化控件
	 */

	private void initView() {
		nearby_droplist_inner_panel = (LinearLayout) findView(R.id.nearby_droplist_inner_panel);
		ll_search = (LinearLayout) findView(R.id.ll_search);
		et_search = (EditText) findView(R.id.et_search);
		tv_cancel = (TextView) findView(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		
		iv_back = (ImageView) findView(R.id.iv_back);
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("拜访");
		iv_back = (ImageView) findView(R.id.iv_back);
		iv_back.setOnClickListener(this);
		
		right_text = (TextView) findView(R.id.right_text);
		right_text.setText("新客户");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);
		
		lv_visit = (XListView) findView(R.id.lv_visit);
		visitAdapter = new VisitAdapter(this);
		lv_visit.setAdapter(visitAdapter);
		lv_visit.setXListViewListener(this);
		// The footer pull is disabled; further pages are fetched from onBottom instead of
		// onLoadMore, which is empty.
		lv_visit.setPullLoadEnable(false);
		
		filter_rel = findView(R.id.filter_rel);// 切换筛选条件
		search_rel = findView(R.id.search_rel);
		filter_rel.setOnClickListener(this);
		search_rel.setOnClickListener(this);
		
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing sets clientName and reloads page 1. Clearing the box empties the list
				// first, then reloads page 1 with no name filter.
				if (s.length() > 0) {
					if (NetworkUtil.isNetworkConnected(context)) {
					
					clientName = s.toString();
					getVisit(1, 0);

				   } else {
						ToastUtil.toastshort(context, "当前无网路");
				   }
				} else {
					visitAdapter.notifyDataSetChanged(new ArrayList<Visit>());
					clientName = "";
					getVisit(1, 0);

				}

			}
		});

	}
	
	// 访问网络，获取数据
	private void getVisit(int pageNo, final int what) {
		// pageNo picks the server page; what = 0 replaces the adapter data and stops refresh, and
		// any other value appends and stops load-more.
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);

		// Each filter is only sent when it differs from its "off" value (-2, 0, or an empty name),
		// so time and count filters can be combined or omitted.
		if (visitCount != -2) {
			rp.put("visitCount", visitCount);
		}
		if (visitTime != 0) {
			rp.put("visitTime", visitTime);
		}
		if (!TextUtils.isEmpty(clientName)) {
			rp.put("clientName", clientName);
		}
		dialog.show();
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkwork/getAllMyClientsVisit", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (statusCode == 200) {
						
						// An empty "error" string marks success; any other value is shown to the
						// user or, for E-003, forces a new login.
						if (response.getString("error").equals("")) {

							JSONArray jsonArray = response.getJSONArray("list");
							// An empty list leaves pagesize unchanged and, in replace mode, clears
							// the adapter.
							if (!"[]".equals(jsonArray.toString())) {
								pagesize = response.getInt("totalPageSize");
								mList = new ArrayList<Visit>();

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject mJSONObject = jsonArray.getJSONObject(i);
									Visit been = new Visit();
									
									
									been.setCreatedBy(mJSONObject.getString("createdBy"));
									been.setLocation(mJSONObject.getString("location"));
									
									been.setCreatedTime(mJSONObject.getString("created_time"));
									// The server sends visitCount as a string, so it is parsed
									// into an int.
									been.setVisitCount(Integer.parseInt(mJSONObject.getString("visitCount")));
									Customer customer = new Customer();
									customer.setId(mJSONObject.getString("clientId"));
									customer.setName(mJSONObject.getString("name"));
									been.setCustomer(customer);
									mList.add(been);
								}

								if (what == 0) {
									visitAdapter.notifyDataSetChanged(mList);
									lv_visit.stopRefresh();
									// After a fresh page 1 the next bottom load asks for page 2.
									nextPage = 2;
								} else {
									visitAdapter.addData(mList);
									lv_visit.stopLoadMore();
								}
							} else if (what == 0) {
								visitAdapter.notifyDataSetChanged(new ArrayList<Visit>());
								lv_visit.stopRefresh();
							} else {
								lv_visit.stopLoadMore();
							}
						} else {
							String error = response.getString("error");
							if(error.contains("E-003")){
								ToastUtil.toastshort(mContext, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
								finish();
							}else{
								ToastUtil.toastshort(mContext, error);
							}
						}
						dialog.dismiss();

					}
				} catch (JSONException e) {
					dialog.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(VisitActivity.this.mContext, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The JSON-body failure path forwards to the string variant, so both paths dismiss
				// the dialog and show the same network message.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The shared reloadLists flag is consumed here: it triggers one reload and is then reset
		// to 0.
		if(DemoApplication.reloadLists == 1){
			initData();
			DemoApplication.reloadLists = 0;
		}
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.right_text:
			bundle = new Bundle();
			bundle.putString("createType", CREATE_CUSTOMER_MAUAL);
			switchActivity(AddCustomerActivity.class, bundle);
			break;
		case R.id.filter_rel:
			showDroplistRange();
			break;
		case R.id.search_rel:
			// Search mode hides the filter panel and shows the search bar; cancel, below, reverses
			// this.
			nearby_droplist_inner_panel.setVisibility(View.GONE);
			ll_search.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_cancel:
			nearby_droplist_inner_panel.setVisibility(View.VISIBLE);
			ll_search.setVisibility(View.GONE);
			// Clearing clientName before reloading drops the name filter from the request.
			clientName = "";
			if (NetworkUtil.isNetworkConnected(context)) {
				getVisit(1, 0);
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;

		default:
			break;
		}

	}
	
	public void showQuickAction(View v) {

		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		View view = inflater.inflate(R.layout.quickaction_client_add, null, false);
		Button btn_add_client = (Button) view.findViewById(R.id.btn_add_client);
		btn_add_client.setOnClickListener(this);
		
		quickAction.setContentView(view);
		quickAction.show(v);
	}

	/**
	 * 下拉筛选框
	 */
	public void showDroplistRange() {
		Resources res = getResources();
		LinearLayout panelContainer = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.nearby_range, null);
		final RadioGroup visit_time_rag = (RadioGroup) panelContainer.findViewById(R.id.visit_time_rag);
		final RadioGroup visit_count_rag = (RadioGroup) panelContainer.findViewById(R.id.radg_date2);
		RadioButton date_radb = (RadioButton) panelContainer.findViewById(R.id.date_radb);
		RadioButton count_radb = (RadioButton) panelContainer.findViewById(R.id.count_radb);
		RadioButton all_radb = (RadioButton) panelContainer.findViewById(R.id.all_radb);

		RadioButton one_m_radb = (RadioButton) panelContainer.findViewById(R.id.one_m_radb);
		RadioButton thw_m_radb = (RadioButton) panelContainer.findViewById(R.id.thw_m_radb);
		RadioButton six_m_radb = (RadioButton) panelContainer.findViewById(R.id.six_m_radb);
		RadioButton one_y_radb = (RadioButton) panelContainer.findViewById(R.id.one_y_radb);

		final EditText editVisit = (EditText) panelContainer.findViewById(R.id.edit_visit);
		Button comf_but = (Button) panelContainer.findViewById(R.id.comf_but);

		// Full-screen focusable popup anchored under the filter bar, with a half-transparent
		// background.
		final PopupWindow popupWindow = new PopupWindow(mContext);
		popupWindow.setBackgroundDrawable(null);

		popupWindow.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.transparent_half_black_5)));

		popupWindow.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(panelContainer);
		popupWindow.showAsDropDown(filter_rel);

		// Switching radio buttons flips between time mode (actiontype 0, time options shown) and
		// count mode (actiontype 1, number field shown).
		visit_time_rag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == date_radb.getId()) {
					date_radb.setChecked(true);
					count_radb.setChecked(false);
					editVisit.setVisibility(View.GONE);
					visit_count_rag.setVisibility(View.VISIBLE);
					actiontype = 0;

				} else {
					date_radb.setChecked(false);
					count_radb.setChecked(true);
					editVisit.setVisibility(View.VISIBLE);
					visit_count_rag.setVisibility(View.GONE);
					actiontype = 1;
				}

			}
		});
		comf_but.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Time mode clears the count filter and maps the checked option to months: all =
				// 0, then 1, 3, 6 or 12.
				if (actiontype == 0) {
					popupWindow.dismiss();
					if (!all_radb.isChecked() && !one_m_radb.isChecked() && !thw_m_radb.isChecked() && !six_m_radb.isChecked()
							&& !one_y_radb.isChecked()) {

						Toast.makeText(mContext, "请选择筛选时间", Toast.LENGTH_SHORT).show();

					} else {
						visitCount = -2;
						if (all_radb.isChecked()) {
							visitTime = 0;
						} else if (one_m_radb.isChecked()) {
							visitTime = 1;
						} else if (thw_m_radb.isChecked()) {
							visitTime = 3;
						} else if (six_m_radb.isChecked()) {
							visitTime = 6;
						} else if (one_y_radb.isChecked()) {
							visitTime = 12;
						}
						getVisit(1, 0);
					}
				}
				// Count mode clears the time filter. The typed number becomes visitCount, and 0 is
				// stored as -1 so it is still sent, e.g. "0" goes out as visitCount=-1 and "5" as
				// 5.
				if (actiontype == 1) {
					if (!editVisit.getText().toString().trim().equals("") && editVisit.getText() != null) {
						popupWindow.dismiss();
						visitTime = 0;
						editVisit.getText();
						visitCount = Integer.parseInt(editVisit.getText().toString());
						if (visitCount == 0) {
							visitCount = -1;
						}
						getVisit(1, 0);
						actiontype = 0;
					} else {
						Toast.makeText(mContext, "请输入拜访次数", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Stamps the header with the current time using the shared date format before reloading
		// page 1.
		lv_visit.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(mContext))
		{
		getVisit(1, 0);
		nextPage = 2;
		}else{
			ToastUtil.toastshort(mContext, "当前无网络");
		}
	}
	
	@Override
	public void onLoadMore() {
		
	}
	@Override
	public void onBottom() {
		// Example with pagesize 3: after a refresh nextPage is 2, so bottoms load pages 2 and 3,
		// and the third bottom shows "no more data". nextPage is incremented right after the
		// request is sent, not when it succeeds.
		if (nextPage <= pagesize) {
			getVisit(nextPage, 1);
			nextPage++;

		} else {
			ToastUtil.toastshort(mContext, "没有更多数据了!");
			lv_visit.stopLoadMore();
		}
	}


}

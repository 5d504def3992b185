/*
 * Shows the colleagues of the stored company, or of one department, in a list so the user can pick
 * one and hand it back to the caller. onCreate reads the stored user id, token and company id and
 * builds the list in initView. It then starts the per-department request when the starting
 * intent's extras carry a bundle_id, or the company-wide request when there are no extras. Both
 * requests turn the server's list into User objects in the shared contactList, sort them with
 * PinyinComparator and push them into the adapter. Adapter callbacks either open a colleague's
 * detail screen or return the chosen user as the activity result.
 */
package com.branovel.app.fx.work;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.ColleaguesAdapter;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.contacts.ColleagueDetailActivity;
import com.branovel.app.fx.contacts.SearchContactsActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens to its own list: the adapter reports item clicks and choices back here, and
 * the XListView reports pull events, whose handlers here do nothing.
 */
@SuppressLint({ "InflateParams", "HandlerLeak" })
public class ChooseUsersActivity extends BaseActivity implements View.OnClickListener, ColleaguesAdapter.IContactItemOnClickListener, XListView.IXListViewListener,ColleaguesAdapter.IOnClickCollCheckBoxListener {

	private Context mContext;
	private XListView listView;
	private TextView tv_title, right_text;
	public static String SEND_MESSAGE_COLLEAGUE = "send_msg_colleague";
	// Given to ColleaguesAdapter as its item type when the list is built in initView.
	public static String ITEM_TYPE = "item_chooseUsers";//用来标识从工作圈进入到联系人的类型

	private String userId, token, companyId;
	private QuickAction quickAction;
	private ProgressDialog dialog;
	private ColleaguesAdapter adapter;
	// Shared by the adapter, which is built over it in initView, and by both response handlers,
	// which clear and refill it in place.
	private List<User> contactList;
	private Context context;
	private List<String> blackList;
	private int nextPage = 2,  pagesize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues);
		mContext = this;
		context = this;
		// Shown only once a request has started, and dismissed by that request's handlers; with no
		// network it is never shown.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		initView();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			//从部门中进入同事列表进入
			if (bundle.getString("bundle_id")!=null) {
				String departmentId = bundle.getString("bundle_id");
					if (NetworkUtil.isNetworkConnected(context)) {
						getEmployeeByDepartmentId(departmentId, 1, 0);
						dialog.show();
					} else {
						ToastUtil.toastshort(context, "当前无网络");
					}
			}
		} else {
			//从工作圈进入
			if (NetworkUtil.isNetworkConnected(context)) {
				getEmployeeByCompanyId(1, 0);
				dialog.show();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
		}
	}

	private void initView() {
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("同事");
		blackList = EMContactManager.getInstance().getBlackListUsernames();
		contactList = new ArrayList<>();
		listView = (XListView) findViewById(R.id.listview);
		adapter = new ColleaguesAdapter(this, R.layout.item_contact_list, contactList,true,ITEM_TYPE);
		adapter.setContactItemListener(this);
		adapter.setCheckBoxClickListener(this);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Load-more is switched off, so only the initial request, with what set to 0, fills this
		// list.
		listView.setPullLoadEnable(false);
		TextView et_search = (TextView) findViewById(R.id.et_search);
		// The search field opens SearchContactsActivity instead of filtering this list in place.
		et_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChooseUsersActivity.this,SearchContactsActivity.class));
			}
		});
	}

	/**
	 * 获取联系人
	 * @param pageNo
	 * @param what  0为刷新，否则为加载更多
	 */
	private void getEmployeeByCompanyId(int pageNo, final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getEmployeeByCompanyId", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONArray jsonArray;
				try {
					// The spinner is dismissed only inside this status check, in the JSON catch or
					// in onFailure.
					if (statusCode == 200) {
						if (response.getString("error").equals("")) {
							jsonArray = response.getJSONArray("list");
							// An empty array is detected by its text form; a list of [] gives the
							// adapter a fresh empty list while contactList keeps its previous
							// entries.
							if (!"[]".equals(jsonArray.toString())) {
								contactList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject mJSONObject = jsonArray.getJSONObject(i);
									User user = new User();
									// getString throws JSONException when any of these keys is
									// missing, so one incomplete entry sends control to the catch,
									// which dismisses the spinner and leaves contactList partly
									// refilled without updating the adapter.
									user.setId(mJSONObject.getString("cid"));
									user.setAvatar(mJSONObject.getString("avatar"));
									user.setAccount(mJSONObject.getString("personnalAccount"));
									user.setNick(mJSONObject.getString("name"));
									user.setTel(mJSONObject.getString("phoneNum"));
									// The header is the first-letter key from PinyinUtil that
									// PinyinComparator sorts on.
									user.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
									Department department = new Department();
									department.setName(mJSONObject.getString("departmentName"));
									user.setDepartment(department);
									contactList.add(user);
								}
								// 排序
								Collections.sort(contactList, new PinyinComparator() {
								});
								// A what of 0 replaces the adapter's rows and ends the
								// pull-refresh animation; any other value appends the rows and
								// ends load-more.
								if (what == 0) {
									adapter.notifyDataSetChanged(contactList);
									listView.stopRefresh();
								}else {
									adapter.addData(contactList);
									listView.stopLoadMore();
								}
							}else {
								adapter.notifyDataSetChanged(new ArrayList<User>());
							}
						} else {
							String error = response.getString("error");
							// An error text containing E-003 means the login has expired: the user
							// is told to sign in again and switched to LoginActivity, while any
							// other error text is shown as it is.
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class,null);
							}else {
								ToastUtil.toastshort(context, error);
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
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// JSON error bodies are routed to the text variant, so both kinds of failure share
				// one dismiss and toast; a null body becomes the string null.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
	/**
	 * 获取联系人
	 * @param departmentId
	 * @param pageNo
	 * @param what  0为刷新，否则为加载更多
	 */
	private void getEmployeeByDepartmentId(String departmentId, int pageNo, final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("departmentId", departmentId);
		rp.put("token", token);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getEmployeeByDepartmentId", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONArray jsonArray;
				try {
					if (statusCode == 200) {
						if (response.getString("error").equals("")) {
							jsonArray = response.getJSONArray("list");
							if (!"[]".equals(jsonArray.toString())) {
								contactList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject mJSONObject = jsonArray.getJSONObject(i);
									User user = new User();
									user.setId(mJSONObject.getString("cid"));
									// This endpoint names the avatar field avatarUrl, while the
									// company endpoint uses avatar; the rest of the parsing is the
									// same.
									user.setAvatar(mJSONObject.getString("avatarUrl"));
									user.setAccount(mJSONObject.getString("personnalAccount"));
									user.setNick(mJSONObject.getString("name"));
									user.setTel(mJSONObject.getString("phoneNum"));
									user.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
									Department department = new Department();
									department.setName(mJSONObject.getString("departmentName"));
									user.setDepartment(department);
									contactList.add(user);
								}
								// 排序
								Collections.sort(contactList, new PinyinComparator() {
								});
								if (what == 0) {
									adapter.notifyDataSetChanged(contactList);
									listView.stopRefresh();
								}else {
									adapter.addData(contactList);
									listView.stopLoadMore();
								}
							}else {
								adapter.notifyDataSetChanged(new ArrayList<User>());
							}
						} else {
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class,null);
							}else {
								ToastUtil.toastshort(context, error);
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
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
	// Orders users by the upper-cased first character of their header and puts blank headers
	// first. For headers b and A the keys are B and A, so compare returns a positive value and A
	// sorts first. Li and Lu both give L and tie, and Collections.sort, being stable, keeps their
	// response order. A header of a single space counts as blank and goes before any lettered
	// header.
	@SuppressLint("DefaultLocale")
	public class PinyinComparator implements Comparator<User> {
		@SuppressLint("DefaultLocale")
        @Override
		public int compare(User o1, User o2) {
			String str1 = "";
			String str2 = "";
			String py1 = o1.getHeader();
			String py2 = o2.getHeader();
			if (isEmpty(py1) && isEmpty(py2)) {
				return 0;
			}
			if (isEmpty(py1)) {
				return -1;
			}
			if (isEmpty(py2)) {
				return 1;
			}
			try {
				str1 = o1.getHeader().toUpperCase().substring(0, 1);
				str2 = o2.getHeader().toUpperCase().substring(0, 1);
			} catch (Exception e) {
				System.out.println("某个str为\" \" 空");
			}
			return str1.compareTo(str2);
		}
		/**
		 * Treats a whitespace-only string as empty; it calls trim, so it expects a non-null
		 * string.
		 */
		private boolean isEmpty(String str) {
			return "".equals(str.trim());
		}
	}
	@Override
	public void onClick(View v) {
		// No view ids are handled, so clicks routed here do nothing.
		switch (v.getId()) {
			default:
				break;
		}
	}

	/**
	 * 退出activity
	 * 
	 * @param v
	 */
	@Override
	public void back(View v) {
		// Closes without setting a result, so the caller gets the default canceled result.
		finish();
	}


	/**
	 * item点击事件
	 */
	@Override
	public void contactItemClick(User user) {
		// The user is serialized under bundle_been, the same key chooseUser uses for its result.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_been", user);
		intent.putExtras(bundle);
		intent.setClass(mContext, ColleagueDetailActivity.class);
		startActivity(intent);
	}

	// Pull events from XListView are ignored; the list is loaded only once, in onCreate.
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onBottom() {
	}

	@Override
	public void addUserToSend(User user, boolean isChecked) {

	}

	@Override
	public void chooseUser(User user) {
		// Returns the picked user under bundle_been with result code 4 and closes, so callers must
		// test for 4 rather than RESULT_OK.
		Intent data = new Intent();
		data.putExtra("bundle_been", user);
		setResult(4, data);
		finish();

	}
}

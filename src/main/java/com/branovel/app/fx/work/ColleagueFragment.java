/*
 * Lists every colleague of the stored company with a check box so the host can collect several
 * recipients. onCreate keeps the host activity as the context. onCreateView, which runs after it,
 * builds the dialog, reads the stored ids and token, creates its own HTTP client and requests page
 * 1 of the company-wide list. The response handler refills the shared contactList, sorts it with
 * PinyinComparator and hands it to the adapter. Check-box events add users to, or remove them
 * from, a separate list that the host reads back through getUsers.
 */
package com.branovel.app.fx.work;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.ColleaguesAdapter;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ColleagueFragment extends Fragment implements XListView.IXListViewListener,ColleaguesAdapter.IOnClickCollCheckBoxListener {

	private Context mContext;
	private XListView listView;

	private String userId, token,  companyId;
	private ProgressDialog dialog;
	private ColleaguesAdapter adapter;
	private List<User> contactList;
	private List<String> blackList;
	private int nextPage = 2,  pagesize;
	private AsyncHttpClient ahc;
public static String ITEM_TYPE = "item_include_check";
/**
 * Holds the checked users in the order they were checked; getUsers returns this live list, so the
 * host also sees later changes.
 */
private List<User> users;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept here because onCreateView needs a context for the dialog, the preferences and the
		// request.
		mContext = getActivity();
		
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_send_msg, container, false);
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(mContext).getStringKey("userid");
		token = Preferences.getInstance(mContext).getStringKey("token");
		companyId = Preferences.getInstance(mContext).getStringKey("companyid");
		// A plain Fragment has no HTTP client of its own, so a new one is created each time the
		// view is created.
		ahc = new AsyncHttpClient();
		initView(rootView);
		if (NetworkUtil.isNetworkConnected(mContext)) {
			getEmployeeByCompanyId(1, 0);
			dialog.show();
		} else {
			ToastUtil.toastshort(mContext, "当前无网络");
		}
		return rootView;
	}
	
	private void initView(View rootView) {
		users = new ArrayList<>();
		blackList = EMContactManager.getInstance().getBlackListUsernames();
		contactList = new ArrayList<>();
		listView = (XListView) rootView.findViewById(R.id.xl_listview);
		adapter = new ColleaguesAdapter(mContext, R.layout.item_contact_list, contactList,true,ITEM_TYPE);
		adapter.setCheckBoxClickListener(this);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		EditText et_search = (EditText) rootView.findViewById(R.id.et_search);
	// Tapping the search field does nothing in this fragment.
	et_search.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onBottom() {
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
		// Unlike the activity's request, this one sends pageNo; only page 1 is requested, because
		// load-more is switched off.
		rp.put("pageNo", pageNo);

		ahc.post(mContext, Constant.SERVER + "/index.php?s=/Xkcontacts/getEmployeeByCompanyId", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONArray jsonArray;
				try {
					if (statusCode == 200) {
						if (response.getString("error").equals("")) {
							jsonArray = response.getJSONArray("list");
							// An empty array, detected by its text form, gives the adapter a fresh
							// empty list and leaves contactList unchanged.
							if (!"[]".equals(jsonArray.toString())) {
								contactList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject mJSONObject = jsonArray.getJSONObject(i);
									User user = new User();
									user.setId(mJSONObject.getString("cid"));
									user.setAvatar(mJSONObject.getString("avatar"));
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
								// A what of 0 replaces the adapter's rows and ends the refresh
								// animation; any other value appends the rows and ends load-more.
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
							// E-003 in the error text is treated as an expired login and leads to
							// LoginActivity; any other error text is shown to the user.
							if (error.contains("E-003")) {
								ToastUtil.toastshort(mContext, "授权过期，请重新登录");
								switchActivity(LoginActivity.class,null);
							}else {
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
				Toast.makeText(mContext, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// JSON error bodies fall through to the text variant, so both kinds of failure
				// dismiss the spinner and show the same toast.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
	/**
	 * Starts clazz from the host context and adds the bundle only when it is non-null; the host
	 * activity stays open.
	 */
	private void  switchActivity(Class<?> clazz,Bundle bundle){
		Intent intent = new Intent(mContext, clazz);
		if (bundle!=null)
			intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * Same ordering as the activity's comparator: blank headers come first, then users are
	 * compared by the upper-cased first character of their header only.
	 */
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
		private boolean isEmpty(String str) {
			return "".equals(str.trim());
		}
	}

	@Override
	public void addUserToSend(User user, boolean isChecked) {
		// Unchecking uses List.remove, which matches by User equality and drops only the first
		// match; a repeated checked event adds the same user again.
		if (isChecked)users.add(user);else users.remove(user);
	}

	public List<User> getUsers(){
		return users;
	}

	@Override
	public void chooseUser(User user) {
		
	}

}

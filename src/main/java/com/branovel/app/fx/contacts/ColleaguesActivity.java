/*
 * Shows the colleagues of the whole company, or of one department, in a list. It gets them by POST
 * from the server and sorts them by the first letter of each user's header. onCreate reads the
 * user id, token and company id from Preferences and builds the views. It then sends the
 * department request when the intent carries a bundle_id extra, or the company request when the
 * intent has no extras. Both responses refill contactList, which the search box filters into the
 * adapter. The right button's label also works as a mode flag: 发短信 starts checkbox selection, and
 * 确定 joins the ticked users' phone numbers and opens the SMS app.
 */
package com.branovel.app.fx.contacts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.branovel.app.Constant;
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.ColleaguesAdapter;
import com.branovel.app.db.UserDao;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColleaguesActivity extends BaseActivity implements View.OnClickListener,ColleaguesAdapter.IContactItemOnClickListener,XListView.IXListViewListener,ColleaguesAdapter.IOnClickCollCheckBoxListener{
	public static String SEND_MESSAGE_COLLEAGUE="send_msg_colleague";
	public static String ITEM_TYPE="item_no_checkbob";
	private QuickAction quickAction;
	
	private TextView tv_title;
	/**
	 * Full sorted result of the last non-empty response; the search filter reads from it, and an
	 * empty search key shows it again.
	 */
	private List<User> contactList;
	private int nextPage = 2;
	private String userId;
	private String token;
	private XListView listView;
	private Context context;
	private int pagesize;
	private ColleaguesAdapter adapter;
	private List<String> blackList;
	private String companyId;
	private TextView right_text;
	/**
	 * Users ticked in selection mode, in tick order; that order becomes the order of numbers in
	 * the SMS address, and the list is cleared whenever selection mode is left.
	 */
	private List<User> selectUsers;
	private Context mContext;
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues);
		mContext=this;
		context = this;
		// One spinner dialog is shared by both requests; it is shown right after a request is
		// queued and dismissed by that request's response handlers.
		dialog=new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		
		initView();
		//通过部门id
		Bundle extras = getIntent().getExtras();
		// Extras present without a bundle_id string load nothing and leave the list empty; only an
		// intent with no extras at all falls through to the company-wide request.
		if(extras!=null){
			if (extras.getString("bundle_id") != null) {
				String departmentId = extras.getString("bundle_id");
				if (NetworkUtil.isNetworkConnected(context)) {
					getEmployeeByDepartmentId(departmentId);
					dialog.show();
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
			}
		}else{
			//通过公司id
			if (NetworkUtil.isNetworkConnected(context)) {
				getEmployeeByCompanyId();
				dialog.show();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
		}
		
	}

	private void initView() {
		right_text=(TextView) findView(R.id.right_text);
		right_text.setVisibility(View.VISIBLE);
		right_text.setText("发短信");
		right_text.setOnClickListener(this);
		tv_title=(TextView) findView(R.id.tv_title);
		tv_title.setText("同事");
		blackList=EMContactManager.getInstance().getBlackListUsernames();
		
		contactList=new ArrayList<>();
		listView=(XListView)findViewById(R.id.listview);
		adapter=new ColleaguesAdapter(this,R.layout.item_contact_list,contactList,true,ITEM_TYPE);
		adapter.setContactItemListener(this);
		adapter.setCheckBoxClickListener(this);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Loading more from the bottom is turned off and the XListView callbacks below are empty,
		// so the list only ever holds one response.
		listView.setPullLoadEnable(false);
		final TextView et_search=(TextView) findViewById(R.id.et_search);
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
				String key = et_search.getText().toString();
				// Matching is a case-sensitive String.contains test on username or usernick, so
				// key ab matches abc but not ABC. A non-empty key with an empty contactList leaves
				// the adapter unchanged, and clearing the key restores the full list.
				if (contactList.size() > 0 && !TextUtils.isEmpty(key)) {
					List<User> selectList = new ArrayList<User>();
					for (User user : contactList) {
						if(user.getUsername().contains(key) || user.getUsernick().contains(key)){
							selectList.add(user);
						}
					}
					adapter.notifyDataSetChanged(selectList);
					
				}else{
					if(TextUtils.isEmpty(key)){
						adapter.notifyDataSetChanged(contactList);
					}
				}
			}
		});
		selectUsers=new ArrayList<User>();
	}
	/**
	 * Replaces contactList with four fixed sample users and sorts them; it never notifies the
	 * adapter, so a caller would have to do that.
	 */
	private void initData() {	
		contactList.clear();
		User test1 = new User();
		test1.setHeader("Z");
		test1.setNick("张三");
		test1.setRegion("苏州");
		test1.setSex("1");
		test1.setTel("12345678900");
		User test2 = new User();
		test2.setHeader("L");
		test2.setNick("李四");
		test2.setRegion("上海");
		test2.setSex("0");
		test2.setTel("13800000000");
		User test3 = new User();
		test3.setHeader("W");
		test3.setNick("王五");
		test3.setRegion("北京");
		test3.setSex("1");
		test3.setTel("12345678900");
		User test4 = new User();
		test4.setHeader("Z");
		test4.setNick("张三丰");
		test4.setRegion("湖北");
		test4.setSex("1");
		test4.setTel("12345678900");
		contactList.add(test1);
		contactList.add(test2);
		contactList.add(test3);
		contactList.add(test4);
		Collections.sort(contactList,new PinyinComparator() {});
	}

	/**
	 * Posts the api key, user id, company id and token; on success it rebuilds contactList and
	 * also publishes the users to the application object and the local database.
	 */
	private void getEmployeeByCompanyId() {
		RequestParams rp=new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getEmployeeByCompanyId", rp, new JsonHttpResponseHandler("UTF-8"){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if(statusCode==200){
						//如果后台传给我们一个错误描述，那我们进行错误码判断
						if(response.getString("error").equals("")){
							JSONArray jsonArray=response.getJSONArray("list");
							// An empty array only shows an empty list in the adapter; contactList
							// keeps its earlier entries, so a later search still filters them.
							if(!"[]".equals(jsonArray.toString())){
								contactList.clear();
								// Keyed by hxid: two entries with the same hxid both stay in
								// contactList, but only the later one reaches the map, the
								// application and the database.
								Map<String, User> map=new HashMap<String, User>();
								for(int i=0;i<jsonArray.length();i++){
									JSONObject mJSONObject=jsonArray.getJSONObject(i);
									User user=new User();
									user.setId(mJSONObject.getString("cid"));
									user.setAvatar(mJSONObject.getString("avatar"));
									user.setAccount(mJSONObject.getString("personnalAccount"));
									user.setHxid(mJSONObject.getString("hxid"));
									user.setNick(mJSONObject.getString("name"));
									user.setTel(mJSONObject.getString("phoneNum"));
									// The header comes from the name through PinyinUtil, and it is
									// the only value PinyinComparator sorts on.
									user.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
									// Optional fields fall back to defaults through optString, so
									// their absence never aborts the parse, unlike the getString
									// fields above.
									user.setSex(mJSONObject.optString("gender", "保密"));
									user.setWeixin(mJSONObject.optString("weixin", ""));
									user.setQq(mJSONObject.optString("qq", ""));
									user.setEmail(mJSONObject.optString("email", ""));
									user.setSuperiorId(mJSONObject.optString("superior_id", ""));
									Department department=new Department();
									department.setName(mJSONObject.getString("departmentName"));
									user.setDepartment(department);
									contactList.add(user);
									map.put(mJSONObject.getString("hxid"), user);
								}
								DemoApplication.getInstance().setContactList(map);
								//保存好友到本地
								UserDao dao = new UserDao(context);
								List<User> users = new ArrayList<User>(map.values());
								dao.saveContactList(users);
								// Sorting happens after the map was built, so it affects only the
								// displayed order, not what was saved.
								Collections.sort(contactList,new PinyinComparator() {});
								adapter.notifyDataSetChanged(contactList);
							}else{
								adapter.notifyDataSetChanged(new ArrayList<User>());
							}
						}else{
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
							} else {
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
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Any transport or HTTP failure ends the spinner and shows a long network toast.
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Sends JSON failures to the string overload; String.valueOf turns a null body
				// into the text null.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
			
		});
		
	}
	/**
	 * Follows the company request but keys the request by departmentId; entries carry no hxid or
	 * optional contact fields and are neither published to the application nor saved locally.
	 */
	private void getEmployeeByDepartmentId(String departmentId) {
		RequestParams rp=new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("departmentId", departmentId);
		rp.put("token", token);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getEmployeeByDepartmentId", rp, new JsonHttpResponseHandler("UTF-8"){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if(statusCode==200){
						//如果后台传给我们一个错误描述，那我们进行错误码判断
						if(response.getString("error").equals("")){
							JSONArray jsonArray=response.getJSONArray("list");
							if(!"[]".equals(jsonArray.toString())){
								contactList.clear();
								for(int i=0;i<jsonArray.length();i++){
									JSONObject mJSONObject=jsonArray.getJSONObject(i);
									User user=new User();
									user.setId(mJSONObject.getString("cid"));
									user.setAvatar(mJSONObject.getString("avatar"));
									user.setAccount(mJSONObject.getString("personnalAccount"));
									user.setNick(mJSONObject.getString("name"));
									user.setTel(mJSONObject.getString("phoneNum"));
									user.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
									Department department=new Department();
									department.setName(mJSONObject.getString("departmentName"));
									user.setDepartment(department);
									contactList.add(user);
								}
								Collections.sort(contactList,new PinyinComparator() {});
								adapter.notifyDataSetChanged(contactList);
							}else{
								adapter.notifyDataSetChanged(new ArrayList<User>());
							}
						}else{
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
							} else {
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
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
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
	

	/**
	 * 返回
	 * 
	 * @param view
	 */
	@Override
	public void back(View view) {
		
		// The label 确定 marks selection mode. Back leaves that mode, restores the plain item type
		// and drops the ticked users; it finishes the activity only when already in normal mode.
		if (right_text.getText().toString().equals("确定")) {
			right_text.setText("发短信");
			adapter.setItemType(ITEM_TYPE);
			selectUsers.clear();
		} else {
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While selecting, every key, not only back, exits selection mode and is reported as
		// unhandled by returning false.
		if (right_text.getText().toString().equals("确定")) {
			right_text.setText("发短信");
			adapter.setItemType(ITEM_TYPE);
			selectUsers.clear();
			return false;
		}else{
			return super.onKeyDown(keyCode, event);

		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			if (right_text.getText().toString().equals("发短信")) {
				// Moves the adapter away from ITEM_TYPE so rows can be ticked; ticks then come
				// back through addUserToSend.
				adapter.setItemType("ddd");
				right_text.setText("确定");
			}else{
				if (selectUsers.size()==0) {
					ToastUtil.toastshort(context, "请至少选择一位联系人");
					return;
				}
				// Numbers are joined with semicolons in tick order; for example, ticked users with
				// numbers 111, 222 and 333 give the address 111;222;333.
				String address = null;
				if(selectUsers.size()==1){
					address = selectUsers.get(0).getTel();
				}else{
					address = selectUsers.get(0).getTel();
					for (int i = 1; i < selectUsers.size(); i++) {
						address+=";"+selectUsers.get(i).getTel();
					}
				}

			    Intent intent=new Intent(Intent.ACTION_VIEW);
			    intent.putExtra("address", address );
			    // ACTION_VIEW with the SMS MIME type opens a messaging app, and the recipients go
			    // in the address extra.
			    intent.setType("vnd.android-dir/mms-sms");
			    startActivity(intent);
			}
			break;

		default:
			break;
		}

	}
	/**
	 * 联系人选中后的回调
	 */
	@Override
	public void contactItemClick(User user) {
	}
	
	/**
	 * Orders users only by the upper-cased first character of their header. Collections.sort is
	 * stable, so users with the same initial keep the order the server sent them in.
	 */
	@SuppressLint("DefaultLocale")
	public class PinyinComparator implements Comparator<User> {
		  @Override
		  @SuppressLint("DefaultLocale")
		public int compare(User o1, User o2) {
				int flag = 0;
				String py1 = o1.getHeader();
				String py2 = o2.getHeader();
				// Blank or whitespace-only headers sort before all others; for example, headers "
				// " and "L" give -1, while "z" and "L" compare as Z against L and give a positive
				// result, so L comes first.
				if (isEmpty(py1) && isEmpty(py2)) {
					flag = 0;
				} else if (isEmpty(py1)) {
					flag = -1;
				} else if (isEmpty(py2)) {
					flag = 1;
				} else {
					String str1 = "";
					String str2 = "";
					try {
						str1 = o1.getHeader().toUpperCase().substring(0, 1);
						str2 = o2.getHeader().toUpperCase().substring(0, 1);
					} catch (Exception e) {
						System.out.println("某个str为\" \" 空");
					}
					flag = str1.compareTo(str2);
				}
				return flag;
		  }
		  private boolean  isEmpty(String str){
			   // Trims first, so a header of spaces counts as empty.
			   return "".equals(str.trim());
		  }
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
	@Override
	public void addUserToSend(User user,boolean isChecked) {
		// Unticking removes the first element equal to the user under User.equals; ticking the
		// same user twice appends two copies, so that number would appear twice in the address.
		if (isChecked) {
			selectUsers.add(user);
		}else{
			selectUsers.remove(user);
		}
		
	}
	@Override
	public void chooseUser(User mUser) {
		
	}

	
}

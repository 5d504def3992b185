/*
 * Loads the company's employee list from the server and shows it as a checkable list with a
 * sidebar index. It also gathers the checked colleagues and, on confirm, creates a public chat
 * group from the current user plus those colleagues, then opens that group's chat. The adapter's
 * checkbox callback fills chooseUsersList and the confirm click reads it. The network callback
 * fills contactList, hands it to the adapter, caches it app-wide and saves it through UserDao. Two
 * header rows lead to the chat room list and to choosing by department.
 */
package com.branovel.app.fx.qixin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.branovel.app.Constant;
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.ColleaguesAdapter;
import com.branovel.app.db.UserDao;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.ChatActivity;
import com.branovel.app.fx.ChatRoomActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.others.LocalUserInfo;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.widget.Sidebar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 同事，下属
 * 
 */
public class CoversationActivity extends BaseActivity implements View.OnClickListener, ColleaguesAdapter.IOnClickCollCheckBoxListener{
	private Context context;
	private ListView listview;
	private TextView tv_title;
	private TextView right_text;
	private RelativeLayout rl_group;
	private RelativeLayout rl_department;
	private Sidebar sidebar;
	private LayoutInflater infalter;
	private ProgressDialog dialog;
	private List<User> contactList;
	private ColleaguesAdapter adapter;
	/**
	 * Passed to the adapter so it can tell which screen's list it is rendering.
	 */
	public static String ITEM_TYPE = "CoversationActivity";
	/**
	 * Created in initData, so it exists before any checkbox callback or confirm click can use it.
	 */
	private List<User> chooseUsersList;
	private ProgressDialog progressDialog;
	/**
	 * Starts as the current user's nick and is rebuilt on each confirm before it names the new
	 * group.
	 */
	String groupName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coversation);
		
		context = this;
		groupName = LocalUserInfo.getInstance(context).getUserInfo("nick");
		infalter = LayoutInflater.from(context);
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// initView runs first because the request started by initData ends by feeding the adapter
		// that initView creates.
		initView();
		initData();
	}
	private void initData() {
		// The selection list is created even without a network, so the confirm button only reports
		// an empty choice instead of failing.
		chooseUsersList = new ArrayList<User>();
		if (NetworkUtil.isNetworkConnected(context)) {
			getEmployeeByCompanyId();
		}else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}
	
	private void initView(){
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("选择同事");
		
		right_text = (TextView) findView(R.id.right_text);
		right_text.setText("确定");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);
		
		listview = (ListView) findView(R.id.listview);
		// The inflated header becomes the list's first row, holding the group and department
		// entries.
		View headView = infalter.inflate(R.layout.header_conversation, null);
		rl_group = (RelativeLayout) headView.findViewById(R.id.rl_group);
		rl_department = (RelativeLayout) headView.findViewById(R.id.rl_department);
		rl_group.setOnClickListener(this);
		rl_department.setOnClickListener(this);
		listview.addHeaderView(headView);
		
		sidebar = (Sidebar) findView(R.id.sidebar);
		sidebar.setListView(listview);
				
		// The adapter starts empty and gets its rows later from the employee request.
		adapter = new ColleaguesAdapter(context, R.layout.item_contact_list,false, ITEM_TYPE);
		adapter.setCheckBoxClickListener(this);
		listview.setAdapter(adapter);
	}
	/**
	 * 按名字排序
	 * 
	 */
	@SuppressLint("DefaultLocale")
	public class PinyinComparator implements Comparator<User> {
		/**
		 * Orders users by the uppercased first character of their header, with empty headers
		 * first. For example, headers "zhang" and "Li" compare as "Z" against "L", so "Li" sorts
		 * earlier. Only that first character counts, so equal initials compare as 0.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public int compare(User o1, User o2) {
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
			
			String str1 = "";
			String str2 = "";
			try {
				str1 = o1.getHeader().toUpperCase()
						.substring(0, 1);
				str2 = o2.getHeader().toUpperCase()
						.substring(0, 1);

			} catch (Exception e) {
				System.out.println("某个str为\" \" 空");
			}
			return str1.compareTo(str2);
		}
		
		/**
		 * Trims first, so a header of only spaces counts as empty and sorts to the front.
		 */
		private boolean isEmpty(String str) {
	        return "".equals(str.trim());
	    }
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			// With nothing checked, only a hint is shown and no group is created.
			if (chooseUsersList.size() == 0) {
				ToastUtil.toastshort(context, "请选择同事");
			}else {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage("正在请求数据");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					// Group creation runs off the UI thread, and every dialog or screen change is
					// posted back through runOnUiThread.
					new Thread(new Runnable() {
						public void run() {
							// Reset to the own nick so that repeated confirms do not keep adding
							// names to the previous value.
							groupName = LocalUserInfo.getInstance(context).getUserInfo("nick");
							JSONObject myjson = new JSONObject();
							myjson.put("hxid", Preferences.getInstance(context).getStringKey("account"));
							myjson.put("nick", LocalUserInfo.getInstance(context).getUserInfo("nick"));
							myjson.put("avatar", LocalUserInfo.getInstance(context).getUserInfo("avatar"));
							// The current user is always the first entry, ahead of the chosen
							// members.
							JSONArray jsonArray = new JSONArray();
							jsonArray.add(myjson);
							String[] members = new String[chooseUsersList.size()];
							for(int i = 0;i<chooseUsersList.size();i++){
								members[i] = chooseUsersList.get(i).getAccount();
								// The name is the own nick plus at most four chosen nicks, then
								// "..." once a fifth exists. Own "A" with chosen B to G gives
								// "A、B、C、D、E...", and later members are left out of the name.
								if (i < 4) {
									groupName = groupName+"、"+chooseUsersList.get(i).getNick();
								}else if (i == 4) {
									groupName = groupName + "...";
								}
								
								JSONObject json_member = new JSONObject();
								json_member.put("hxid", chooseUsersList.get(i).getUsername());
								json_member.put("nick", chooseUsersList.get(i).getNick());
								json_member.put("avatar", chooseUsersList.get(i).getAvatar());
								jsonArray.add(json_member);
							}
							JSONObject finalJson = new JSONObject();
							finalJson.put("jsonArray", jsonArray);
							finalJson.put("groupname", groupName);
							// This JSON, holding every member's hxid, nick and avatar plus the
							// group name, is sent along with the new group.
							String groupJSON = finalJson.toJSONString();

							
							try {
								final EMGroup group_temp = EMGroupManager.getInstance().createPublicGroup(groupName, groupJSON, members, true, 2000);
								runOnUiThread(new Runnable() {
									public void run() {
										progressDialog.dismiss();
										// The chat screen receives the new group id, chatType 2
										// and the built name. The selection screen then closes.
										startActivity(new Intent(getApplicationContext(), ChatActivity.class).putExtra("groupId", group_temp.getGroupId())
										.putExtra("chatType", 2)
										.putExtra("groupName", groupName));
										finish();
									}
								});
								
							} catch (EaseMobException e) {
								// On failure only a toast is shown, and the selection is kept so
								// the user can confirm again.
								runOnUiThread(new Runnable() {
									public void run() {
										progressDialog.dismiss();
										ToastUtil.toastshort(context, "抱歉，出错了");
									}
								});
							}
						}
					}).start();
			}
			break;
		case R.id.rl_group:
			switchActivity(ChatRoomActivity.class, null);;
			break;
		case R.id.rl_department:
			switchActivity(DepartmentCoversationActivity.class, null);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts the API key and the stored user id, company id and token. The loading dialog stays up
	 * until the response is handled.
	 */
	private void getEmployeeByCompanyId() {
		dialog.show();
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", Preferences.getInstance(context).getStringKey("userid"));
		rp.put("companyId",Preferences.getInstance(context).getStringKey("companyid"));
		rp.put("token" , Preferences.getInstance(context).getStringKey("token"));

		ahc.post(context,Constant.SERVER + "/index.php?s=/Xkcontacts/getEmployeeByCompanyId",rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
						if (statusCode == 200) {
							// An empty "error" string means the request succeeded.
							if (response.getString("error").equals("")) {
								
								org.json.JSONArray jsonArray = response.getJSONArray("list");
								// An empty list skips the rebuild, so contactList keeps its old
								// value, which is null on first load; the null check below covers
								// that.
								if (!"[]".equals(jsonArray.toString())) {
									// Keyed by hxid, so a repeated hxid keeps only the last user
									// in the map while contactList keeps both.
									Map<String, User> map = new HashMap<String, User>();
									contactList = new ArrayList<User>();
									for(int i = 0;i<jsonArray.length();i++){
										org.json.JSONObject mJSONObject = jsonArray.getJSONObject(i);
										User user  = new User();
										// These getString fields are required. If one is missing,
										// a JSONException aborts the whole load and the catch
										// below closes the dialog.
										user.setId(mJSONObject.getString("cid"));
										user.setAvatar(mJSONObject.getString("avatar"));
										user.setAccount(mJSONObject.getString("personnalAccount"));
										user.setHxid(mJSONObject.getString("hxid"));
										user.setNick(mJSONObject.getString("name"));
										user.setTel(mJSONObject.getString("phoneNum"));
										
										//同事汉字转成拼音
										user.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));

										// Optional fields fall back to defaults instead of
										// failing, with gender defaulting to "保密".
										user.setSex(mJSONObject.optString("gender", "保密"));
										user.setWeixin(mJSONObject.optString("weixin", ""));
										user.setQq(mJSONObject.optString("qq", ""));
										user.setEmail(mJSONObject.optString("email", ""));
										user.setSuperiorId(mJSONObject.optString("superior_id", ""));
										Department department = new Department();
										department.setName(mJSONObject.getString("departmentName"));
										user.setDepartment(department);
										
										contactList.add(user);
										map.put(mJSONObject.getString("hxid"), user);
									}
									adapter.notifyDataSetChanged(contactList);
									// The same users are published to the application and written
									// to the local database, keyed and de-duplicated by hxid.
									DemoApplication.getInstance().setContactList(map);
									UserDao dao = new UserDao(context);
									List<User> users = new ArrayList<User>(map.values());
									dao.saveContactList(users);
								}
								if (contactList != null) {
									Collections.sort(contactList, new PinyinComparator(){});
								}
							}else {
								String error = response.getString("error");
								// An error containing E-003 means the authorization expired and
								// sends the user to login; any other error text is shown as is.
								if(error.contains("E-003")){
									ToastUtil.toastshort(context, "授权过期，请重新登录");
									switchActivity(LoginActivity.class, null);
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
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Network or HTTP failures close the dialog and ask the user to check the network.
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
				// The JSON-error variant reuses the text handler; a null error body becomes the
				// string "null".
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
			
		});
	}
	
	/**
	 * Required by the adapter interface but does nothing here; selection goes through
	 * addUserToSend.
	 */
	@Override
	public void chooseUser(User user) {
		
	}
	/**
	 * Called by the adapter when a checkbox changes. Checking adds the user and unchecking removes
	 * one matching entry, so the list follows what is currently checked.
	 */
	@Override
	public void addUserToSend(User user, boolean isChecked) {
		if (isChecked) {
			chooseUsersList.add(user);
		}else {
			chooseUsersList.remove(user);
		}
		
	}
}

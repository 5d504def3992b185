/*
 * Lets the user pick whole departments and opens a group chat with everyone in them. On start it
 * posts the saved user, company and token to the server and fills the adapter with departments and
 * their colleagues, sorted by pinyin initial. Ticking a department calls back into
 * addDepartmentToSend, which keeps chooseDepartmentList in step. The confirm button first sets
 * count on the UI thread. A worker thread then uses count to size the member array, builds the
 * group name and a JSON member payload, creates a public group, and starts ChatActivity with the
 * new group id.
 */
package com.branovel.app.fx.qixin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.DepartmentAdapter;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.ChatActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.others.LocalUserInfo;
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

public class DepartmentCoversationActivity extends BaseActivity implements View.OnClickListener,
		DepartmentAdapter.IOnClickCheckBoxDepListener {
	private XListView listView;
	private TextView tv_title;
	private DepartmentAdapter adapter;
	private List<Department> mDepartmentList;
	private ProgressDialog dialog;
	private Context context;
	private Context mContext;
	private TextView right_text;
	private String userId;
	private String token;
	private int pagesize;
	private String companyId;
	private ImageView iv_add;
	private QuickAction quickAction;
	public static String CREATE_CUSTOMER_MAUAL = "create_customer_manual";//手动创建客户
	public static String ITEM_TYPE = "DepartmentCoversationActivity";
	/**
	 * Departments currently ticked in the adapter, in the order they were ticked; unticking
	 * removes by the Department's equality.
	 */
	private List<Department> chooseDepartmentList = new ArrayList<Department>();
	private ProgressDialog progressDialog;
	String groupName;
	/**
	 * Total colleagues across the chosen departments; set on the UI thread just before the worker
	 * thread reads it to size the member array.
	 */
	int  count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_departments);
		mContext = this;
		context = this;
		// The group name starts as the current user's nickname, and department names are appended
		// to it later.
		groupName = LocalUserInfo.getInstance(context).getUserInfo("nick");
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		initView();
		initData();
	}

	private void initData() {
		if (NetworkUtil.isNetworkConnected(context)) {
			// Page 1 with what = 0, so the callback replaces the adapter contents rather than
			// appending.
			getDepartmentsByCompanyId(1, 0);
			dialog.show();
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	private void initView() {
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("按部门选择");
		right_text = (TextView) findView(R.id.right_text);
		right_text.setOnClickListener(this);
		right_text.setText("确定");
		right_text.setVisibility(View.VISIBLE);
		mDepartmentList = new ArrayList<Department>();
		listView = (XListView) findViewById(R.id.listview);
		adapter = new DepartmentAdapter(this, mDepartmentList,ITEM_TYPE);
		adapter.setCheckBoxClickListener(this);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
	}

	/**
	 * The server reports success as an empty "error" string. Each "list" entry becomes a
	 * Department: "cid" is its id, "name" is its name, and the header is the name's first pinyin
	 * character. Its "colleagues" become Users. The what flag picks between replacing the adapter
	 * data and appending to it.
	 */
	private void getDepartmentsByCompanyId(int pageNo, final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);

		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getMyDepartmentsAndColleagues", rp,
				new JsonHttpResponseHandler("UTF-8") {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								if (response.getString("error").equals("")) {
									JSONArray jsonArray = response
											.getJSONArray("list");
									// An empty list clears the adapter but leaves mDepartmentList
									// untouched.
									if (!"[]".equals(jsonArray.toString())) {
										// mDepartmentList is reused across responses, so it is
										// emptied before being refilled.
										mDepartmentList.clear();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject mJSONObject = jsonArray
													.getJSONObject(i);
											Department been = new Department();
											been.setId(mJSONObject.getString("cid"));
											been.setName(mJSONObject.getString("name"));
											been.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
											JSONArray jsonArray2 = mJSONObject
													.getJSONArray("colleagues");
											// A department with no colleagues never gets a
											// colleague list set; onClick checks for null before
											// counting.
											if (!"[]".equals(jsonArray2
													.toString())) {												
												List<User> userList = new ArrayList<User>();
												for (int j = 0; j < jsonArray2.length(); j++) {													
													JSONObject mJSONObject2 = jsonArray2
															.getJSONObject(j);
													User user = new User();
													user.setId(mJSONObject2.getString("cid"));
													user.setAccount(mJSONObject2.getString("personnalAccount"));
													user.setNick(mJSONObject2.getString("name"));
													user.setAvatar(mJSONObject2.getString("avatar"));
													userList.add(user);
												}
												been.setColleagueList(userList);
											}											
											mDepartmentList.add(been);
										}
										// Departments are ordered by their header initial; see
										// PinyinComparator.
										Collections.sort(mDepartmentList, new PinyinComparator() {
										});										
										if (what == 0) {
											adapter.notifyDataSetChanged(mDepartmentList);
											listView.stopRefresh();
										} else {
											adapter.addData(mDepartmentList);
											listView.stopLoadMore();
										}
									} else {
										adapter.notifyDataSetChanged(new ArrayList<Department>());
									}
								} else {
									String error = response.getString("error");
									// An error containing "E-003" means the authorization has
									// expired, and the user is sent to the login screen.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context,
												"授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
									} else
										ToastUtil.toastshort(context, error);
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
						super.onFailure(statusCode, headers, responseString,
								throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// A JSON error body is turned into a string and handled like the plain
						// failure, so both paths dismiss the dialog and show the network toast.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.right_text:
			if(chooseDepartmentList.size() == 0){
				ToastUtil.toastshort(context, "请选择部门");
			}else{
				// count is recomputed on every press as the sum of colleague list sizes. For
				// example, departments with 3 and 2 colleagues give 5.
				count = 0;
				for (Department department : chooseDepartmentList) {
					List<User> userList = department.getColleagueList();
					if (userList != null) {
						for (int i = 0; i < userList.size(); i++) {
							count++;
						}
					}
				}
				// Chosen departments that have no colleagues stop here, before any dialog or
				// thread is started.
				if (count == 0) {
					ToastUtil.toastshort(context, "选中部门中没有员工");
					return;
				}
				
				progressDialog = new ProgressDialog(context);				
				progressDialog.setMessage("正在请求数据");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				// Group creation runs on a worker thread; every UI change is posted back with
				// runOnUiThread.
				new Thread(new Runnable() {
					public void run() {

							// groupName is reset to the nickname on each run, so a repeated press
							// does not keep appending department names.
							groupName = LocalUserInfo.getInstance(context).getUserInfo("nick");
							// The payload's first entry is the creator, with "hxid" taken from the
							// saved account.
							com.alibaba.fastjson.JSONObject myjson=new com.alibaba.fastjson.JSONObject();   
							myjson.put("hxid", Preferences.getInstance(context).getStringKey("account"));   
							myjson.put("nick", LocalUserInfo.getInstance(context).getUserInfo("nick"));   
							myjson.put("avatar", LocalUserInfo.getInstance(context).getUserInfo("avatar"));   
							com.alibaba.fastjson.JSONArray jsonArray = new com.alibaba.fastjson.JSONArray();
							jsonArray.add(myjson);
							
							//创建者开始构建群聊							
							String[] members = new String[count];
							// Counts the departments processed, to limit how many names go into
							// the group name.
							int ycount = 0;//构建群名用
							int memberIndex = 0;//构建群数组用
							for (final Department department: chooseDepartmentList) {
								List<User> userList = department.getColleagueList();
								if (userList != null) {
									for (int i = 0; i < userList.size(); i++) {											
										// The loop walks the same lists in the same order as the
										// count loop, so memberIndex ends exactly at count. The
										// member array takes getAccount, while the JSON "hxid"
										// uses getUsername.
										members[memberIndex] = userList.get(i).getAccount();
										//构建JSON串
										com.alibaba.fastjson.JSONObject json_member=new com.alibaba.fastjson.JSONObject(); 
										json_member.put("hxid", userList.get(i).getUsername());   
										json_member.put("nick", userList.get(i).getNick());   
										json_member.put("avatar", userList.get(i).getAvatar());
										jsonArray.add(json_member);
										memberIndex++;
									}
								}
								// The first four department names are appended after "、", the
								// fifth adds "..." and later ones add nothing. For example,
								// nickname A with D1 to D6 gives "A、D1、D2、D3、D4...".
								if(ycount < 4){
									groupName = groupName + "、" + department.getName();
								}else if(ycount == 4){
									groupName = groupName + "...";
								}
								ycount++;
							}
							// The JSON sent as the group description has the shape {"jsonArray":
							// [creator, members...], "groupname": name}.
							com.alibaba.fastjson.JSONObject finalJson=new com.alibaba.fastjson.JSONObject(); 
							finalJson.put("jsonArray", jsonArray);
							finalJson.put("groupname", groupName);
							String groupJSON = finalJson.toJSONString(); 
							
						try {
							final EMGroup group_temp = EMGroupManager.getInstance().createPublicGroup(groupName, groupJSON, members, true, 2000 );
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();

									// The chat opens with chatType 2, the new group id and the
									// built name. This screen finishes, so Back does not return to
									// the selection.
									startActivity(new Intent(getApplicationContext(),ChatActivity.class)
											.putExtra("groupId",group_temp.getGroupId())
											.putExtra("chatType", 2).putExtra("groupName", groupName));

									finish();
								}
							});
						} catch (EaseMobException e) {
							// On an EaseMobException the selection is kept and only a generic
							// error toast appears.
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
		}	
	}

	// quickAction
	public void showQuickAction(final View v) {
		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		View view = inflater.inflate(R.layout.quickaction_client_add, null,false);
		Button btn_add_client = (Button) view.findViewById(R.id.btn_add_client);
		btn_add_client.setOnClickListener(this);
		quickAction.setContentView(view);
		quickAction.show(v);
	}
	@SuppressLint("DefaultLocale")
	public class PinyinComparator implements Comparator<Department> {
		@SuppressLint("DefaultLocale")
		public int compare(Department o1, Department o2) {
			String py1 = o1.getHeader();
			String py2 = o2.getHeader();
			// Two blank headers compare equal; a blank header sorts before a non-blank one.
			if (isEmpty(py1)) {
				if (isEmpty(py2))
					return 0;
				else
					return -1;
			} else if (isEmpty(py2))
				return 1;
			String str1 = "";
			String str2 = "";
			try {
				str1 = o1.getHeader().toUpperCase().substring(0, 1);
				str2 = o2.getHeader().toUpperCase().substring(0, 1);
			} catch (Exception e) {
				System.out.println("某个str为\" \" 空");
			}
			// Compares single characters. For example, headers "b" and "A" become "B" and "A",
			// giving a positive result, so "A" sorts first.
			return str1.compareTo(str2);
		}
		
		/**
		 * Trims before testing, so a whitespace-only header counts as empty; the header must not
		 * be null.
		 */
		private boolean isEmpty(String str) {
			return "".equals(str.trim());
		}
	}	

	@Override
	public void addDepartmentToSend(Department department,boolean isChecked) {
		if(isChecked){
			chooseDepartmentList.add(department);
		}else{
			chooseDepartmentList.remove(department);
		}
	}
	
}

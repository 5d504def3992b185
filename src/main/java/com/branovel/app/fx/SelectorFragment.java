/*
 * Shows the current user's subordinates in a list with a Sidebar index and a search box that
 * filters by name or phone, fetching them from the server on each resume. onActivityCreated builds
 * the progress dialog, HTTP client, adapter and an empty contactList; onResume then calls
 * getUserInfoBySuperiorId, whose callback rebuilds contactList, hands it to the adapter and sorts
 * it with PinyinComparator. The search watcher always filters from the full contactList, so
 * clearing the text brings every entry back. A server error containing E-003 sends the user to
 * LoginActivity.
 */
package com.branovel.app.fx;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.ColleaguesAdapter;
import com.branovel.app.domain.User;
import com.branovel.app.fx.contacts.ColleaguesActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.widget.Sidebar;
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

/**
 * 显示所有联系人的listview和搜索框
 * 
 */
@SuppressLint("InflateParams")
public class SelectorFragment extends Fragment {
	private Context mContext;
	private ListView listView;
	private List<User> contactList;
	private Sidebar sidebar;
	private ColleaguesAdapter adapter;
	private List<String> blackList;
	private Context context;
	private ProgressDialog dialog;
	private AsyncHttpClient ahc;
	private String userId;
	private String token;
	private String companyId;
	private TextView et_search_contact;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Both context fields point at the host activity and are set here, before
		// onActivityCreated uses context for the dialog.
		context = mContext = getActivity();
		return inflater.inflate(R.layout.fragment_userlist, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ahc = new AsyncHttpClient();
		listView = (ListView) getView().findViewById(R.id.list);
		et_search_contact = (TextView) getView().findViewById(R.id.et_search);
		et_search_contact.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = et_search_contact.getText().toString();
				// Filtering needs a non-empty key and a non-empty list; it is a plain substring
				// match, so "138" keeps every user whose nick or tel contains 138. An empty key
				// restores the full list; a key typed while the list is empty leaves the adapter
				// unchanged.
				if (contactList.size() > 0 && !TextUtils.isEmpty(key)) {
					List<User> selectUsers = new ArrayList<User>();
					for (User user : contactList) {
						if (user.getNick().contains(key) || user.getTel().contains(key)) {
							selectUsers.add(user);
						}
					}
					// Only the filtered copy goes to the adapter; contactList itself stays whole
					// for the next keystroke.
					adapter.notifyDataSetChanged(selectUsers);
				} else {
					if (TextUtils.isEmpty(key)) {
						adapter.notifyDataSetChanged(contactList);
					}
				}
			}
		});
		blackList = EMContactManager.getInstance().getBlackListUsernames();
		// Starts empty so the search watcher can call size() before the first response arrives.
		contactList = new ArrayList<User>();
		// 设置adapter
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		adapter = new ColleaguesAdapter(getActivity(), R.layout.item_contact_list, false, ColleaguesActivity.ITEM_TYPE);
		adapter.setResultBack(true);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume; the request itself reads these keys from Preferences rather
		// than from these fields.
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		if (NetworkUtil.isNetworkConnected(context)) {
			getUserInfoBySuperiorId();
		} else {
			ToastUtil.toastshort(context, "当前无网路");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast requires the host to be MainActivity; at most one flag is written, the conflict
		// flag taking precedence.
		if (((MainActivity) getActivity()).isConflict) {
			outState.putBoolean("isConflict", true);
		} else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
			outState.putBoolean("account_removed", true);
		}
	}

	/**
	 * 填充下级列表
	 */
	private void getUserInfoBySuperiorId() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", Preferences.getInstance(context).getStringKey("userid"));
		rp.put("companyId", Preferences.getInstance(context).getStringKey("companyid"));
		rp.put("token", Preferences.getInstance(context).getStringKey("token"));
		// Shown before posting and dismissed from the callbacks once the response is handled.
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getUserInfoBySuperiorId", rp,
				new JsonHttpResponseHandler("UTF-8") {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								if (response.getString("error").equals("")) {
									JSONArray jsonArray = response.getJSONArray("list");
									// An empty list leaves contactList and the adapter as they
									// were, so a reply with no subordinates keeps the earlier
									// results on screen.
									if (!"[]".equals(jsonArray.toString())) {
										// A fresh list replaces the old one, so repeated resumes
										// do not duplicate entries.
										contactList = new ArrayList<User>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject item = jsonArray.getJSONObject(i);
											User user = new User();
											user.setId(item.getString("cid"));
											user.setAvatar(item.getString("avatar"));
											user.setNick(item.getString("name"));
											user.setTel(item.getString("phoneNum"));
											// The header is the name's initial from PinyinUtil,
											// and PinyinComparator sorts on it.
											user.setHeader(
													PinyinUtil.getHeadCharOfName(item.getString("name")));
											contactList.add(user);
										}
										adapter.notifyDataSetChanged(contactList);
									}
									// Sorts by header initial; on an empty list it does nothing.
									Collections.sort(contactList, new PinyinComparator() {
									});
								} else {
									String error = response.getString("error");
									// E-003 is handled as expired authorization and opens the
									// login screen; any other error text is shown as received.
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

	@SuppressLint("DefaultLocale")
	public class PinyinComparator implements Comparator<User> {

		@SuppressLint("DefaultLocale")
		@Override
		public int compare(User o1, User o2) {
			int val = 0;
			String py1 = o1.getHeader();
			String py2 = o2.getHeader();
			if (isEmpty(py1) && isEmpty(py2)) {
				val = 0;
			} else if (isEmpty(py1)) {
				// A blank header sorts before any non-blank one.
				val = -1;
			} else if (isEmpty(py2)) {
				val = 1;
			} else {
				String str1 = "";
				String str2 = "";
				try {
					str1 = o1.getHeader().toUpperCase().substring(0, 1);
					str2 = o2.getHeader().toUpperCase().substring(0, 1);
				} catch (Exception e) {
					System.out.println("某个str为\" \" 空");
				}
				val = str1.compareTo(str2);
			}
			return val;
		}

		/**
		 * Requires a non-null header; whitespace-only text counts as empty.
		 */
		private boolean isEmpty(String py) {
			if ("".equals(py.trim())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Starts clazz from the host context, attaching extras only when a bundle is given.
	 */
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(context, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}

/*
 * Lists the company's departments with check boxes for choosing a CC range. onCreateView builds
 * the adapter and requests the department list right away, and the response replaces the adapter's
 * items. Each check-box toggle is reported through addDepartmentToSend, which adds the department
 * to departments or removes it; the host reads the result with getDepartments.
 */
package com.branovel.app.fx.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.DepartmentAdapter;
import com.branovel.app.domain.Department;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抄送范围：勾选部门
 */
public class DepartmentFragment extends Fragment implements DepartmentAdapter.IOnClickCheckBoxDepListener {

	/**
	 * Passed to DepartmentAdapter as its item type.
	 */
	public static String ITEM_TYPE = "item_include_check";
	private Context mContext;
	private DepartmentAdapter adapter;
	/**
	 * Checked departments in click order. This list is separate from the adapter's items, so
	 * reloading the list does not clear it.
	 */
	private List<Department> departments = new ArrayList<Department>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity is taken here, and the request and toasts below use it.
		mContext = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_send_msg, container, false);
		// The shared layout's search box is hidden for this list.
		rootView.findViewById(R.id.et_search).setVisibility(View.GONE);
		XListView listView = (XListView) rootView.findViewById(R.id.xl_listview);
		// Starts empty; the response fills it.
		adapter = new DepartmentAdapter(mContext, new ArrayList<Department>(), ITEM_TYPE);
		adapter.setCheckBoxClickListener(this);
		listView.setAdapter(adapter);
		// Only page 1 is requested, so loading more is turned off.
		listView.setPullLoadEnable(false);
		getDepartmentsByCompanyId();
		return rootView;
	}

	private void getDepartmentsByCompanyId() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", Preferences.getInstance(mContext).getStringKey("userid"));
		rp.put("companyId", Preferences.getInstance(mContext).getStringKey("companyid"));
		rp.put("token", Preferences.getInstance(mContext).getStringKey("token"));
		rp.put("pageNo", 1);
		new AsyncHttpClient().post(mContext, Constant.SERVER + "/index.php?s=/Xkcontacts/getDepartmentsByCompanyId", rp,
				new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (response.getString("error").equals("")) {
								// Each entry's cid becomes the id and name becomes the name, with
								// an empty header. A missing key throws JSONException, and then
								// none of the parsed entries reach the adapter.
								JSONArray jsonArray = response.getJSONArray("list");
								List<Department> list = new ArrayList<Department>();
								for (int i = 0; i < jsonArray.length(); i++) {
									Department department = new Department();
									department.setId(jsonArray.getJSONObject(i).getString("cid"));
									department.setName(jsonArray.getJSONObject(i).getString("name"));
									department.setHeader("");
									list.add(department);
								}
								// The adapter gets the new list in one call, only after every
								// entry has parsed.
								adapter.notifyDataSetChanged(list);
							} else {
								String error = response.getString("error");
								// An error containing E-003 is treated as expired authorization
								// and opens LoginActivity.
								if (error.contains("E-003")) {
									ToastUtil.toastshort(mContext, "授权过期，请重新登录");
									startActivity(new Intent(mContext, LoginActivity.class));
								} else {
									ToastUtil.toastshort(mContext, error);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						// There is no progress dialog here, so a failure only logs and shows a
						// toast.
						throwable.printStackTrace();
						Toast.makeText(mContext, "请检查网络!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Forwards to the string variant; a null errorResponse becomes "null".
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	@Override
	public void addDepartmentToSend(Department department, boolean isChecked) {
		// Unchecking removes by equals. Duplicates are not filtered on add.
		if (isChecked) {
			departments.add(department);
		} else {
			departments.remove(department);
		}
	}

	/**
	 * Returns the live list, not a copy, so later toggles show up in it.
	 */
	public List<Department> getDepartments() {
		return departments;
	}
}

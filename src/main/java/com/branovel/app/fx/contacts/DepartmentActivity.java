/*
 * Shows the company's departments in a pull-down list view, loaded once from the server when the
 * activity is created. getDepartmentsByCompanyId posts the stored credentials with a page number.
 * It refills the one list the adapter was built with and sorts it by the initial of each name. Its
 * "what" argument selects either replacing the adapter data and ending a refresh, or appending and
 * ending a load-more.
 */
package com.branovel.app.fx.contacts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.DepartmentAdapter;
import com.branovel.app.domain.Department;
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
import java.util.List;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    private XListView listView;
    private TextView tv_title;
    private ImageView iv_add;
    private DepartmentAdapter adapter;
    /**
     * This is the same list instance given to the adapter; each non-empty response clears and
     * refills it in place.
     */
    private List<Department> mDepartmentList;
    private String userId, token, companyId;
    /**
     * This item type is given to DepartmentAdapter when it is built.
     */
    public static String ITEM_TYPE = "item_no_checkbox";
    private Context context;
    private int pagesize;
    private ProgressDialog dialog;
    private QuickAction quickAction;
    private Context mContext;
    public static String CREATE_CUSTOMER_MAUAL = "create_customer_manual";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departments);
        mContext = this;
        context = this;
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");
        initView();
        initData();
    }

    /**
     * Asks for page 1 in replace mode. The post returns before its callbacks run, so showing the
     * dialog after it still covers the request.
     */
    private void initData() {
        if (NetworkUtil.isNetworkConnected(context)) {
            getDepartmentsByCompanyId(1, 0);
            dialog.show();
        } else {
            ToastUtil.toastshort(context, "当前无网络");
        }
    }

    private void initView() {
        tv_title = (TextView) findView(R.id.tv_title);
        tv_title.setText("部门");

        mDepartmentList = new ArrayList<Department>();
        listView = (XListView) findViewById(R.id.listview);
        adapter = new DepartmentAdapter(this, mDepartmentList, ITEM_TYPE);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Pull-up loading is turned off, and the refresh callbacks below are empty, so initData's
        // call is the only request this activity makes.
        listView.setPullLoadEnable(false);
    }

    /**
     * pageNo is sent as-is. A what of 0 replaces the adapter data and calls stopRefresh; any other
     * value appends through addData and calls stopLoadMore.
     */
    private void getDepartmentsByCompanyId(int pageNo, final int what) {

        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        rp.put("pageNo", pageNo);

        ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getDepartmentsByCompanyId", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (statusCode == 200) {
                        if (response.getString("error").equals("")) {
                            JSONArray jsonArray = response.getJSONArray("list");
                            if (!"[]".equals(jsonArray.toString())) {
                                // The list is cleared only once a non-empty array has arrived, so
                                // an error or empty response leaves the previous items in place.
                                mDepartmentList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                    Department mDepartment = new Department();
                                    // The department id comes from the "cid" key, as the customer
                                    // id does in the customer list request.
                                    mDepartment.setId(mJSONObject.getString("cid"));
                                    mDepartment.setName(mJSONObject.getString("name"));
                                    mDepartment.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
                                    mDepartmentList.add(mDepartment);
                                }

                                Collections.sort(mDepartmentList, new PinyinComparator());

                                // In append mode the whole refilled list is added, not just the
                                // new items, because the shared list was cleared above.
                                if (what == 0) {
                                    adapter.notifyDataSetChanged(mDepartmentList);
                                    listView.stopRefresh();
                                } else {
                                    adapter.addData(mDepartmentList);
                                    listView.stopLoadMore();
                                }

                            } else {
                                // An empty "[]" list blanks the adapter but does not end a refresh
                                // or load-more.
                                adapter.notifyDataSetChanged(new ArrayList<Department>());
                            }
                        } else {
                            String error = response.getString("error");
                            // "E-003" sends the user back to login; other error text is shown as a
                            // toast.
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                switchActivity(LoginActivity.class, null);
                            } else {
                                ToastUtil.toastshort(context, error);
                            }
                        }
                        // Any 200 response dismisses the dialog here, whether it was data or an
                        // error.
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
                // Delegates to the string handler, passing "null" when there is no JSON body.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

        });

    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add:
                showQuickAction(view);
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
     * Required by XListView.IXListViewListener; pulling down does nothing here.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onBottom() {
    }

    @SuppressLint("DefaultLocale")
    public class PinyinComparator implements Comparator<Department> {
        @SuppressLint("DefaultLocale")
        @Override
        public int compare(Department o1, Department o2) {
            String py1 = o1.getHeader();
            String py2 = o2.getHeader();
            if (!isEmpty(py1) || !isEmpty(py2)) {
                if (isEmpty(py1))
                    return -1;
                if (isEmpty(py2))
                    return 1;
                String str1 = "";
                String str2 = "";
                try {
                    str1 = o1.getHeader().toUpperCase().substring(0, 1);
                    str2 = o2.getHeader().toUpperCase().substring(0, 1);
                } catch (Exception e) {
                    System.out.println("某个str为\" \" 空");
                }
                return str1.compareTo(str2);
            }
            return 0;
        }

        private boolean isEmpty(String str) {
            // A header made only of spaces counts as empty.
            return "".equals(str.trim());
        }
    }

}

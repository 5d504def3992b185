/*
 * Displays a paged client ranking from the getClientDynamicRank endpoint, with a header of client
 * counts read from the host activity's "status" intent extra. Each trigger calls loadData with the
 * current pageNum and increments it straight after: view creation, a header status click,
 * pull-to-refresh or reaching the bottom. So pageNum holds the next page to ask for. The reply's
 * totalPageSize is kept in pageSize and caps onBottom. A reply for page 1 replaces the adapter's
 * rows and later pages are appended. An error containing E-003 opens LoginActivity and finishes
 * the fragment.
 */
package com.branovel.app.fx.idea.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
import com.branovel.app.fx.work.HeaderView;
import com.branovel.app.fx.work.QAdapter;
import com.branovel.app.report.bean.ClientJsonBean;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientStatusFragment extends QFragment implements XListView.IXListViewListener, HeaderView.OnItemClickListener {

    private ClientJsonBean clientJsonBean;

    private HeaderView headview;

    /**
     * Status filter picked in the header. It is sent as client_status only when non-empty, so the
     * starting null asks for all clients.
     */
    private String status;

    private XListView listView;

    /**
     * Next page number to request, starting at 1. Callers reset it to 1 before a fresh load and
     * increment it after each loadData call.
     */
    private int pageNum = 1;

    /**
     * Total page count from the last successful reply. Because it starts at 1 and pageNum is
     * already 2 once onViewCreated returns, a bottom hit before any reply reports no more data.
     */
    private int pageSize = 1;

    private QAdapter<JSONObject> adapter;


    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_report_client_status;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headview = (HeaderView) findView(R.id.head_view);
        listView = (XListView) findView(R.id.listview);
        listView.setXListViewListener(this);
        // The layout used by every data row is added once as a static header view, so it scrolls
        // with the list but is not backed by adapter data.
        listView.addHeaderView(View.inflate(mActivity, R.layout.client_status_rank_list_item, null));
        listView.setAdapter(adapter = new QAdapter<JSONObject>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are built by ClientStatusListItemView, which reuses convertView when the
                // list recycles a row.
                return ClientStatusListItemView.getView(convertView, parent, mData.get(position));
            }
        });

        headview.setOnItemClickListener(this);

        // Page 1 is requested first. Incrementing afterwards, not inside loadData, is what the
        // currNum capture in loadData relies on.
        loadData();
        pageNum ++;

    }




    /**
     * Reads the ClientJsonBean from the activity's intent again on every call and pushes its total
     * count, valid count and list into the header. It runs at the start of each loadData.
     */
    private void bindStatus() {
        clientJsonBean=(ClientJsonBean) mActivity.getIntent().getSerializableExtra("status");
        headview.bindData(clientJsonBean.getClient_all_count(), clientJsonBean.getClient_valid_count(),
                clientJsonBean.getList());
    }

    @Override
    public void onItemClick(int position, String status) {
        // The chosen status becomes the filter for this and every later request. Paging restarts
        // at 1 so the reply replaces the rows instead of appending to them.
        this.status=status;
        pageNum=1;
        loadData();
        pageNum++;
    }

    protected void loadData() {
        // The caller increments pageNum right after this method returns, before the reply arrives.
        // The requested page is captured here so the handler can choose between replacing and
        // appending.
        final int currNum=pageNum;
        final Context context = getActivity();
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//风格   
        dialog.dismiss();

        bindStatus();


        AsyncHttpClient ahc = new AsyncHttpClient();
        String userId = Preferences.getInstance(context).getStringKey("userid");
        String token = Preferences.getInstance(context).getStringKey("token");
        String companyId = Preferences.getInstance(context).getStringKey("companyid");


        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("token", token);
        rp.put("companyId", companyId);
        rp.put("pageNo", pageNum);
        if (!TextUtils.isEmpty(status))
            rp.put("client_status",status);


        ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getClientDynamicRank", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);

                try {
                    // Other success codes fall through without touching the list.
                    if (statusCode == 200) {
                        // An empty error string marks success. A missing error, totalPageSize or
                        // list key throws JSONException, which the catch below reports.
                        if (response.getString("error").equals("")) {
                            pageSize = response.getInt("totalPageSize");
                            JSONArray mJSONArray = response.getJSONArray("list");
                            if (null != mJSONArray) {
                                int size = mJSONArray.length();
                                // An empty page 1 clears the list. An empty later page only ends
                                // the load-more state, so earlier rows stay.
                                if (size > 0) {
                                    List<JSONObject> list = new ArrayList<JSONObject>();
                                    for (int i = 0; i < size; i++) {
                                        list.add(mJSONArray.getJSONObject(i));
                                    }
                                    if (currNum == 1) {
                                        adapter.setData(list);
                                        listView.stopRefresh();
                                    } else {
                                        adapter.addData(list);
                                        listView.stopLoadMore();
                                    }

                                } else if (currNum == 1) {
                                    adapter.setData(new ArrayList<JSONObject>());
                                    listView.stopRefresh();
                                } else {
                                    listView.stopLoadMore();
                                }
                            }

                        } else {

                            String error = response.getString("error");
                            // E-003 is treated as expired authorization: the user is sent to
                            // LoginActivity and this fragment is finished. Any other error text is
                            // shown as it is.
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                context.startActivity(new Intent(context, LoginActivity.class));
                                ClientStatusFragment.this.finish();
                            } else
                                ToastUtil.toastshort(context, error);
                        }
                        dialog.dismiss();
                    }

                } catch (JSONException e) {
                    dialog.dismiss();
                    ToastUtil.toastshort(context, "查询失败，请重试");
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

            // The JSON failure variant forwards to the string variant, so both show the network
            // toast. A null errorResponse becomes the text "null".
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }


    @Override
    public void onRefresh() {
        // The refresh time is stamped even without a network, but the list is reloaded from page 1
        // only when connected.
        listView.setRefreshTime(Constant.dateFormat.format(new Date()));
        if (NetworkUtil.isNetworkConnected(mActivity)) {
            pageNum = 1;
            loadData();
            pageNum++;
        } else {
            ToastUtil.toastshort(mActivity, "当前无网络");
        }
    }


    /**
     * Paging is driven by onBottom instead, so this callback does nothing.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onBottom() {
        // Example: with totalPageSize 3, pageNum is 2 after the first load. Two bottom hits fetch
        // pages 2 and 3 and leave pageNum at 4. The next hit fails 4 <= 3 and shows the
        // no-more-data toast.
        if (pageNum <= pageSize) {
            loadData();
            pageNum++;
        } else {
            ToastUtil.toastshort(mActivity, "没有更多数据了!");
            listView.stopLoadMore();
        }
    }
}

/*
 * Shows a paged sales ranking from the getSalesGroup endpoint for one calendar month, optionally
 * narrowed to one product. initData reads the user id, token and company id from Preferences into
 * fields once, then starts the first ranking load and the product list load side by side. The
 * month comes from a year-month wheel picker and the product from a popup built from productList.
 * checkedIndex holds the chosen position, with -1 meaning no product filter. Every filter change,
 * refresh or bottom hit calls loadData with pageNum and then increments it, so a page-1 reply
 * replaces the rows and later replies append.
 */
package com.branovel.app.fx.idea.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
import com.branovel.app.fx.work.QAdapter;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tortalor.wheel.TimePickerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRankFragment extends QFragment implements XListView.IXListViewListener {

    private XListView listView;

    private int pageNum = 1;

    private int pageSize = 1;

    private QAdapter<JSONObject> adapter;
    private View monthView;
    private View productView;
    private View rankoption;
    /**
     * Position in productList of the selected product, or -1 for all products. It indexes
     * productList directly and the popup's children through index*2+1.
     */
    private int checkedIndex = -1;
    /**
     * Replaced as a whole by each successful product reply. It is empty until then, so the
     * dropdown opens with no entries.
     */
    List<ProductBean> productList = new ArrayList<ProductBean>();
    String userId;
    String companyId;
    String token;
    /**
     * Any day of the month to rank. Only its month matters, because loadData sends that month's
     * first and last day.
     */
    Date date = new Date();
    Context context;
    /**
     * Built on first use and kept for later shows.
     */
    TimePickerView wheelView;
    AsyncHttpClient ahc;


    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_report_order_rank;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        monthView = findView(R.id.rank_ym);
        productView = findView(R.id.rank_product);
        // Both filter buttons go to onClick below, which dispatches on the view id.
        monthView.setOnClickListener(this);
        productView.setOnClickListener(this);
        rankoption = findView(R.id.nearby_droplist_inner_panel);

        listView = (XListView) findView(R.id.listview);
        listView.setXListViewListener(this);
        listView.addHeaderView(View.inflate(mActivity, R.layout.orderes_rank_list_item, null));
        listView.setAdapter(adapter = new QAdapter<JSONObject>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return OrdersListItemView.getView(convertView, parent, mData.get(position));
            }
        });
        // initData fetches page 1. pageNum moves to 2 only after that call returns, which
        // loadData's currNum capture depends on.
        initData();
        pageNum++;
    }

    /**
     * Must run before loadData and loadProduct, because they read the ahc and credential fields
     * set here. The credentials are not read again later.
     */
    private void initData() {
        ahc = new AsyncHttpClient();
        context = getActivity();

        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");


        loadData();
        loadProduct();

    }

    /**
     * Fetches the company's products and parses the list array with fastjson into ProductBean
     * objects. An E-003 error sends the user to LoginActivity. Any exception, including a parse
     * error, leaves productList as it was and shows a retry toast.
     */
    protected void loadProduct() {

        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("token", token);
        rp.put("companyId", companyId);


        String url = Constant.SERVER + "/index.php?s=/Xksup/getProductByCompanyId";

        ahc.post(context, url, rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);
                if (statusCode == 200) {
                    try {
                        if (response.getString("error").equals("")) {
                            productList = JSON.parseArray(response.getString("list"), ProductBean.class);
                        } else {

                            String error = response.getString("error");
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                context.startActivity(new Intent(context, LoginActivity.class));
                                OrderRankFragment.this.finish();
                            } else
                                ToastUtil.toastshort(context, error);
                        }
                    } catch (Exception e) {
                        ToastUtil.toastshort(context, "查询失败，请重试");
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                throwable.printStackTrace();
                Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });

    }

    protected void loadData() {
        // The caller increments pageNum right after this returns, so the requested page is
        // captured for the reply handler.
        final int currNum = pageNum;
        final Context context = getActivity();
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();


        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("token", token);
        rp.put("companyId", companyId);
        rp.put("pageNo", pageNum);

        // The product id is looked up by position, so checkedIndex must point into the current
        // productList.
        if (checkedIndex != -1)
            rp.put("product_id", productList.get(checkedIndex).getCid());


        // The selected month is sent as a range: any day in a month gives that month's first and
        // last day, formatted by DateUtil.
        rp.put("beginTime", DateUtil.getFirstDayOfMonth(date));
        rp.put("endTime", DateUtil.getLastDayOfMonth(date));


        ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getSalesGroup", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);

                try {
                    if (statusCode == 200) {
                        if (response.getString("error").equals("")) {
                            pageSize = response.getInt("totalPageSize");
                            JSONArray mJSONArray = response.getJSONArray("list");
                            // The list is built even when the reply array is empty. An empty page
                            // 1 therefore clears old rows, and an empty later page appends
                            // nothing.
                            List<JSONObject> list = new ArrayList<JSONObject>();

                            if (null != mJSONArray) {
                                int size = mJSONArray.length();
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        list.add(mJSONArray.getJSONObject(i));
                                    }
                                }
                            }

                            if (currNum == 1) {
                                adapter.setData(list);
                                listView.stopRefresh();
                            } else {
                                adapter.addData(list);
                                listView.stopLoadMore();
                            }



                        } else {

                            String error = response.getString("error");
                            // E-003 marks expired authorization: open LoginActivity and finish.
                            // Other errors are shown as text.
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                context.startActivity(new Intent(context, LoginActivity.class));
                                OrderRankFragment.this.finish();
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

            // Delegates to the string variant, so both failure paths dismiss the dialog and show
            // the network toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rank_ym:
                showWheel();
                break;
            case R.id.rank_product:
                showDropRank();
                break;
            default:
                break;
        }
    }


    /**
     * Builds a new full-screen, focusable popup on each call, anchored under rankoption. It lists
     * every product in productList with the current selection marked.
     */
    public void showDropRank() {


        final PopupWindow popupWindow = new PopupWindow(mActivity);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_half_black_5)));
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);

        final LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);




        // Each product adds two children, a 2-pixel divider and then its TextView, so product i's
        // TextView is child i*2+1. For i = 0 that is child 1, and for i = 2 it is child 5.
        for (ProductBean bean : productList) {

            View view = new View(mActivity);
            view.setBackgroundColor(0xffefedee);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(view, llp);
            TextView textView = new TextView(mActivity);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setText(bean.getProduct_name());
            textView.setPadding(40, 20, 20, 20);

            // ProductBean does not override equals, so indexOf matches by identity and returns
            // this bean's own position.
            final int index = productList.indexOf(bean);
            textView.setBackgroundColor(Color.WHITE);

            if (checkedIndex == index)
                setCheckedStyle(textView, true);
            else
                setCheckedStyle(textView, false);

            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only when the product changes: mark the tapped row, unmark the previous one
                    // found by its child index, then store the new index. Tapping the row already
                    // checked skips this but still reloads page 1. Nothing here sets checkedIndex
                    // back to -1.
                    if (checkedIndex != index) {
                        setCheckedStyle((TextView) v, true);
                        if (checkedIndex != -1)
                            setCheckedStyle((TextView) layout.getChildAt(checkedIndex * 2 + 1), false);

                        checkedIndex = index;
                    }

                    popupWindow.dismiss();
                    pageNum = 1;
                    loadData();
                    pageNum++;

                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            layout.addView(textView, lp);

        }


        popupWindow.setContentView(layout);
        popupWindow.showAsDropDown(rankoption);
    }


    /**
     * Checked rows get the app colour and the check drawable at the right edge; unchecked rows get
     * grey text and no drawable. setBounds is needed because setCompoundDrawables draws the
     * drawable using its own bounds.
     */
    private void setCheckedStyle(TextView textView, boolean isChecked) {
        int pcolor = getResources().getColor(R.color.app_color);
        Drawable drawable = getResources().getDrawable(R.drawable.checked);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        if (isChecked) {
            // 这个方法的4个参数依次对应TextView左上右下的位置。
            textView.setCompoundDrawables(null, null, drawable, null);
            textView.setTextColor(pcolor);
        } else {
            textView.setCompoundDrawables(null, null, null, null);
            textView.setTextColor(0xff666666);
        }
    }



    /**
     * The picker's selection is the only thing here that changes date. Choosing a month updates
     * the title and restarts paging at page 1.
     */
    private void showWheel() {

        if (wheelView == null) {
            wheelView = new TimePickerView(mActivity, TimePickerView.Type.YEAR_MONTH);
            wheelView.setCyclic(true);
            wheelView.setCancelable(true);
            //Limits the range of years
            wheelView.setRange(2000, 2050);
            wheelView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date dat) {
                    date = dat;
                    wheelView.setTitle(DateUtil.parseDateMonth(date));
                    pageNum = 1;
                    loadData();
                    pageNum++;
                }
            });
        }
        // Each show opens the picker at the currently selected month.
        wheelView.setTime(date);
        wheelView.setTitle(DateUtil.parseDateMonth(date));
        wheelView.show();


    }

    @Override
    public void onRefresh() {
        // The refresh time is stamped regardless, but page 1 is reloaded only with a connection.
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
     * Paging is driven by onBottom, so this callback does nothing.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onBottom() {
        // pageSize comes from totalPageSize. With 2 pages, pageNum is 2 after the first load, so
        // one bottom hit fetches page 2 and the next finds 3 > 2 and ends the load-more state.
        if (pageNum <= pageSize) {
            loadData();
            pageNum++;
        } else {
            ToastUtil.toastshort(mActivity, "没有更多数据了!");
            listView.stopLoadMore();
        }
    }
}

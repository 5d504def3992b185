/*
 * Shows a colleague's visits for one month at a time, grouped by day under a summary of the total
 * visit count and the colleague's ranking. The colleague comes from the hosting activity's "user"
 * extra. onCreate fixes the current year, month and today's date, and onViewCreated builds the
 * date range and the adapter, then calls onRefresh. The arrow clicks shift the month, rebuild
 * startTime and endTime and refresh. loadData posts the range and page number, then flattens the
 * reply into header and visit rows. onRefresh, onBottom and loadData share pageNo and pageSize to
 * page through results.
 */
package com.branovel.app.fx.idea.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
import com.branovel.app.fx.work.QAdapter;
import com.branovel.app.utils.CalendarUtils;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitListFragment extends QFragment implements XListView.IXListViewListener {
    /**
     * Static, so every instance of this fragment shares the selected year and month; onCreate
     * resets them to the current calendar month. Months here run 1 to 12, unlike Calendar.MONTH.
     */
    private static int mYearCurrent ;  //当前年
    private static int mMonthCurrent ; //当前月
    /**
     * Fixed at the month seen in onCreate and compared with mMonthCurrent to decide whether the
     * range ends today instead of at month end.
     */
    private static int mThisMonth ;//本月
    private TextView right_date_tv,left_date_tv;
    /**
     * startTime and endTime are yyyy-MM-dd strings sent as beginTime and endTime; they change only
     * just before a request is made.
     */
    private String today,startTime,endTime;
    private User colleague;
    AsyncHttpClient ahc;
    String userId,token,companyId;
    Context context;
    /**
     * pageNo is the next page to request. onRefresh and onBottom bump it right after loadData, so
     * it is 2 after a refresh. pageSize holds the server's totalPageSize and stays 1 until a reply
     * arrives.
     */
    int pageNo =1;
    int pageSize = 1;
    private TextView subView;
    /**
     * Captured once; its year and month serve as "now" in every comparison below.
     */
    final Calendar mCalendar = Calendar.getInstance(Locale.CHINA);


    private XListView listView;
    private QAdapter<Object> adapter;
    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_visit_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The colleague whose visits are listed; loadData sends its id as colleagueId.
        if (getActivity().getIntent().hasExtra("user"))
            colleague = (User) getActivity().getIntent().getSerializableExtra("user");

        context = getActivity();
        ahc  = new AsyncHttpClient();
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");

        mYearCurrent = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
        mThisMonth=mMonthCurrent;
        today =  new SimpleDateFormat("yyyy-MM-dd").format(mCalendar.getTime());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText("拜访");

        left_date_tv = (TextView) findView(R.id.left_date_tv);
        right_date_tv = (TextView) findView(R.id.right_date_tv);

        // The range starts on the first of the selected month; parseNum pads the month, so month 3
        // gives "-03-01".
        startTime =mYearCurrent+"-"+ parseNum(mMonthCurrent)+"-"+"01";
        left_date_tv.setText(startTime);

        // Right after onCreate both fields hold the same month, so the range ends today; the else
        // branch takes the last day of mCalendar's own month.
        if ( mThisMonth==mMonthCurrent){
            right_date_tv.setText(today);
            endTime=today;

        }else {
            endTime =  mYearCurrent+"-"+parseNum(mMonthCurrent)+"-"+mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            right_date_tv.setText(endTime);
        }

        subView = (TextView)findView(R.id.tv_sub);
        listView = (XListView) findView(R.id.listview);
        listView.setXListViewListener(this);
        // Rows are a flat mix of VisitBean day headers and VisitBean.VisitEntity visits, as built
        // in loadData; the cast in getView relies on that.
        listView.setAdapter(adapter = new QAdapter<Object>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object object = mData.get(position);
                return object instanceof  VisitBean ?
                        VisitListItemHeader.getView(convertView,parent,(VisitBean)object)
                        : VisitListItemView.getView(convertView,parent,(VisitBean.VisitEntity)object);
            }

            // Types 0 (header) and 1 (visit), with a count of 2, make the list hand each getView
            // only a recycled view of its own layout.
            @Override
            public int getItemViewType(int position) {
                Object object = mData.get(position);
                return object instanceof  VisitBean ? 0 : 1;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        });

        bindListeners(R.id.left_date_img,R.id.right_date_img);

        // Loads page 1 of the initial range.
        onRefresh();
    }


    /**
     * Zero-pads to two digits: 3 gives "03", 11 gives "11".
     */
    private String parseNum(int num) {
        return num<10?"0"+num:""+num;
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.left_date_img:// 左移时间
                // Steps back one month, wrapping month 1 to month 12 of the previous year.
                if (mMonthCurrent == 1) {
                    mYearCurrent--;
                    mMonthCurrent = 12;
                } else {
                    mMonthCurrent--;
                }

                // The labels change even when offline, while startTime and endTime are updated
                // only in the connected branch below, so offline the shown range and the last
                // loaded range differ.
                left_date_tv.setText(mYearCurrent + "-"
                        + parseNum(mMonthCurrent)+"-01");
                // The current month of the current year ends today; any other month ends on its
                // last day from CalendarUtils.
                if (mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                    right_date_tv.setText(today);
                }else {
                    right_date_tv.setText(mYearCurrent + "-"
                            + parseNum(mMonthCurrent)+"-"+CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
                }
                if (NetworkUtil.isNetworkConnected(context)){
                    // The range is read back from the labels just set.
                    startTime = left_date_tv.getText().toString();
                    if (mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                        endTime=today;
                    }else {
                        endTime = right_date_tv.getText().toString();
                    }
                    onRefresh();
                }else {
                    ToastUtil.toastshort(context,"当前无网络");
                }
                break;
            case R.id.right_date_img:// 右移时间
                // Steps forward one month with the same wrap, then clamps so the range never
                // passes the current month.
                if (mMonthCurrent == 12) {
                    mYearCurrent++;
                    mMonthCurrent = 1 ;
                } else {
                    mMonthCurrent++;
                }
                // Case 1: the target month is no later than the current one, in a year no later
                // than now, e.g. stepping into month 1 of this year while it is month 3.
                if (mYearCurrent <= mCalendar.get(Calendar.YEAR)
                        && mMonthCurrent <= mCalendar.get(Calendar.MONTH) + 1) {
                    left_date_tv.setText(mYearCurrent + "-"
                            + parseNum(mMonthCurrent)+"-01");
                    if (mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                        right_date_tv.setText(today);
                    }else {
                        right_date_tv.setText(mYearCurrent + "-"
                                + parseNum(mMonthCurrent)+"-"+CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
                    }

                } else if (mYearCurrent < mCalendar.get(Calendar.YEAR)
                        && mMonthCurrent >= mCalendar.get(Calendar.MONTH) + 1) {
                    // Case 2: an earlier year at or past the current month number, e.g. month 4 of
                    // last year while it is month 3 now; case 1 failed because 4 > 3.
                    left_date_tv.setText(mYearCurrent + "-"
                            + parseNum(mMonthCurrent)+"-01");
                    right_date_tv.setText(mYearCurrent + "-"
                            + parseNum(mMonthCurrent)+"-"+CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
                } else {
                    // Otherwise the step would pass the current month. The fields go back to it
                    // and the labels, which already show it, stay, so the refresh reloads the
                    // current month up to today.
                    mYearCurrent = mCalendar.get(Calendar.YEAR);
                    mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
                }

                if (NetworkUtil.isNetworkConnected(context)){
                    startTime = left_date_tv.getText().toString();
                    if (mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                        endTime=today;
                    }else {
                        endTime = right_date_tv.getText().toString();
                    }
                    onRefresh();
                }else {
                    ToastUtil.toastshort(context,"当前无网络");
                }
                break;
            default:
                break;
        }
    }
    protected void loadData(){
        // pageNo is copied because the caller increments it as soon as this returns, before the
        // asynchronous reply; index == 1 later decides between replacing and appending rows.
        final int index = pageNo;
        final Context context =getActivity();
        // One blocking spinner per request, dismissed once the reply is handled or the request
        // fails.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId );
        rp.put("token", token);
        rp.put("companyId", companyId);
        rp.put("colleagueId", colleague.getId());
        rp.put("pageNo", index);
        rp.put("beginTime", startTime);
        rp.put("endTime", endTime);
        // Posts the form parameters; the handler decodes the reply as UTF-8 JSON and runs the
        // callbacks below.
        ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getVisitCompanyRank", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (statusCode == 200) {
                        // An empty error field marks success; any other value is shown, or for
                        // E-003 ends the session.
                        if (response.getString("error").equals("")) {
                            // Defaults to 1 when absent, so onBottom then stops after the first
                            // page.
                            pageSize = response.optInt("totalPageSize", 1);
                            // Summary line with the total visits and the ranking in green, each 0
                            // when missing.
                            subView.setText(Html.fromHtml(String.format("拜访共<font color=\"#26a440\">%d</font>次   排名第<font color=\"#26a440\">%d</font>名", response.optInt("vist_all_count",0), response.optInt("ranking",0))));
                            JSONArray mJSONArray = response.getJSONArray("list");
                            List<VisitBean> list = JSON.parseArray(mJSONArray.toString(), VisitBean.class);
                            // Flattens the groups into one list, each day header followed by its
                            // visits. Groups of 2 and 1 visits give [day1, v1, v2, day2, v3], and
                            // v2 and v3 get setBottom so their dividers span the full row.
                            List<Object> data = new ArrayList<>();
                            if (list != null && list.size() >0) {
                                for (VisitBean bean : list) {
                                    data.add(bean);
                                    VisitBean.VisitEntity lastEntity = null;
                                    for(VisitBean.VisitEntity entity : bean.getList()) {
                                        lastEntity = entity;
                                        data.add(entity);
                                    }
                                    if (lastEntity != null) {
                                        lastEntity.setBottom();
                                    }
                                }
                            }
                            // Page 1 replaces the rows and ends the pull-to-refresh; later pages
                            // append and end the load-more footer.
                            if (index == 1) {
                                adapter.setData(data);
                                listView.stopRefresh();
                            } else {
                                adapter.addData(data);
                                listView.stopLoadMore();
                            }

                        } else {
                            String error = response.getString("error");
                            // E-003 is handled as an expired authorization: the user is sent to
                            // LoginActivity and this screen closes.
                            if (error.contains("E-003")){
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                context.startActivity(new Intent(context, LoginActivity.class));
                                VisitListFragment.this.finish();
                            }else {
                                ToastUtil.toastshort(context, error);
                            }
                        }
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    // Reached when a field read with getString or getJSONArray, such as error or
                    // list, is missing or of the wrong type.
                    dialog.dismiss();
                    ToastUtil.toastshort(context, "查询失败，请重试");
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                throwable.printStackTrace();
                dialog.dismiss();
                Toast.makeText(context,"请检查网络!",Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error bodies go through the text handler above; String.valueOf turns a null
                // body into "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });

    }

    @Override
    public void onRefresh() {
        listView.setRefreshTime(Constant.dateFormat.format(new Date()));
        // Restarts at page 1; after this call pageNo is 2, the page onBottom asks for next.
        pageNo = 1;
        loadData();
        pageNo++;
    }

    /**
     * Left empty; paging is driven by onBottom.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onBottom() {
        // Keeps loading while pageNo <= pageSize. With 3 pages, pageNo is 2 after a refresh, the
        // next two bottom events fetch pages 2 and 3, and a third shows "no more data".
        if (pageNo<=pageSize){
            loadData();
            pageNo++;
        }else {
            ToastUtil.toastshort(getActivity(),"没有更多数据了!");
            listView.stopLoadMore();
        }
    }
}

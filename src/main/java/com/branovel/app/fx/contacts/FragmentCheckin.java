/*
 * Shows a colleague's attendance records for a date range, with a month view stepped by two arrows
 * and a popup where a start and an end date are picked before the query is rerun. onCreate reads
 * the colleague from the host activity's intent and the session values from Preferences.
 * onCreateView builds the views and sets startTime and endTime to the first of the current month
 * and today, then getMyCheckin posts them to the server. The reply fills the late and early
 * counters and the list adapter. The arrows and the popup change the range by writing startTime
 * and endTime, which getMyCheckin reads each time it builds a request; an error reply containing
 * E-003 opens LoginActivity.
 */
package com.branovel.app.fx.contacts;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.Attendance2Adapter;
import com.branovel.app.domain.Checkin;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
import com.branovel.app.utils.CalendarUtils;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤Fragment
 */
public class FragmentCheckin extends QFragment implements View.OnClickListener{

    /**
     * Set from lateCount and earlyCount of each successful reply; protected so the subclass's
     * response handler can write them too.
     */
    protected TextView tv_late_count;
    protected TextView tv_early_count;
    private ListView attendance_list;
    protected Context context;
    protected ProgressDialog dialog;
    protected Attendance2Adapter attendanceAdapter;
    /**
     * Whose records are requested; getMyCheckin reads its id, so it must be non-null before
     * onCreateView runs, either from the intent extra or from setUser.
     */
    private User colleague;

    protected String companyId;
    protected String userId;
    protected String token;
    /**
     * A single client created in onCreate and reused for every request this fragment makes.
     */
    protected AsyncHttpClient ahc;
    private RelativeLayout rl_statistics;
    private TextView t_title;
    private QuickAction quickAction;
    private LinearLayout ll_date;
    private LinearLayout ll_left_arrow;
    private LinearLayout ll_right_arrow;
    private ImageView id_left_img;
    private ImageView id_right_img;
    private TextView left_date_tv;
    private TextView right_date_tv;
    private LinearLayout comment_menu_more_liner;
    private LinearLayout id_left_line;
    private PopupWindow popupWindow;
    private Calendar calendar;
    private String dateString;

    private int nextPage = 2;
    /**
     * Captured when the fragment is constructed and used as "now" for today, for the month reset
     * and for the upper limit of the right arrow.
     */
    final Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
    /**
     * Viewed year and 1-based month; static, so every instance of this class and its subclass
     * shares them, and each onCreate resets them to the current year and month.
     */
    private static int mYearCurrent;
    private static int mThisMonth;
    private static int mMonthCurrent;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mouth;
    /**
     * Range sent to the server as yyyy-MM-dd strings; sent only when both are non-empty, and
     * rewritten by the arrows and the date pickers.
     */
    protected String startTime;
    protected String endTime;
    protected List<Checkin> mCheckinList;
    protected String today;
    private int pagesize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        //创建访问网络的客户端对象
        ahc = new AsyncHttpClient();
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        // Only overwrites colleague when the extra exists, so a value given earlier through
        // setUser survives when the intent carries no user.
        if (getActivity().getIntent().hasExtra("user")) {
            colleague =(User) getActivity().getIntent().getSerializableExtra("user");
        }

        // Session values sent with every request; an empty or outdated token shows up as a server
        // error, handled in getMyCheckin.
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");

        //获取当前年份
        mYearCurrent = mCalendar.get(Calendar.YEAR);
        //获取当前月份
        mThisMonth = mMonthCurrent = mCalendar.get(Calendar.MONTH)+1;
        // Zero-padded yyyy-MM-dd, the same form parseNum produces, so today can be compared and
        // sent like the other range ends.
        SimpleDateFormat sdf   =   new SimpleDateFormat("yyyy-MM-dd");
        today = sdf.format(mCalendar.getTime());
    }

    /**
     * Must be called before the view is created, because initData issues the first request right
     * away.
     */
    public void setUser(User user){
        this.colleague = user;
    }

    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_attendance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initView must run before initData because the response handler writes to the counter
        // views and the adapter that initView creates.
        initView();
        initData();
        return rootView;
    }

    private void initData() {
        // Offline, no request is made and the list stays empty until an arrow or the popup
        // triggers a load.
        if(NetworkUtil.isNetworkConnected(context)){
            getMyCheckin();
        }else{
            ToastUtil.toastshort(context, "当前无网络");
        }
    }

    private void initView() {
        tv_late_count = (TextView) rootView.findViewById(R.id.tv_late_count);
        tv_early_count = (TextView) rootView.findViewById(R.id.tv_early_count);

        attendance_list = (ListView)rootView.findViewById(R.id.attendance_list);
        attendanceAdapter = new Attendance2Adapter(context);
        attendance_list.setAdapter(attendanceAdapter);



        rl_statistics = (RelativeLayout) rootView.findViewById(R.id.rl_statistics);
        left_date_tv = (TextView) rootView.findViewById(R.id.left_date_tv);
        right_date_tv = (TextView) rootView.findViewById(R.id.right_date_tv);
        ll_left_arrow = (LinearLayout) rootView.findViewById(R.id.ll_left_arrow);
        ll_right_arrow = (LinearLayout) rootView.findViewById(R.id.ll_right_arrow);
        //初始化当前月份
        startTime = new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append("01").toString();
        // Start of the range is always the 1st of the viewed month, e.g. month 7 gives "-07-01"
        // after the year.
        left_date_tv.setText(startTime);
        // Right after onCreate both values hold the current month, so the range ends today; the
        // else branch takes its last day from mCalendar's month length.
        if(mThisMonth==mMonthCurrent){
            right_date_tv.setText(today);
            endTime = today;
        }else{
            endTime = new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)).toString();
            right_date_tv.setText(endTime);
        }
        ll_left_arrow.setOnClickListener(this);
        ll_right_arrow.setOnClickListener(this);

        ll_date = (LinearLayout)rootView.findViewById(R.id.ll_date);
        ll_date.setOnClickListener(this);
    }

    /**
     * Pads to two digits: 7 becomes "07", 12 stays "12".
     */
    public String parseNum(int num){
        return num<10?"0"+num:""+num;
    }

    /**
     * Builds the POST parameters, shows the spinner and sends the request; the handler runs later
     * and replaces the adapter contents, so repeated calls each refresh the whole list.
     */
    protected void getMyCheckin() {
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        // Throws if colleague was never set; this is the only value that separates this request
        // from the subclass's.
        rp.put("colleagueId", colleague.getId());
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)){
            rp.put("startTime", startTime);
            rp.put("endTime", endTime);
        }
        dialog.show();
        ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/getCheckinByColleagueId", rp,
                new JsonHttpResponseHandler("UTF-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // Only a 200 status is processed; other codes reaching onSuccess are
                            // ignored.
                            if (statusCode == 200) {
                                String error = "";
                                // An empty error string means success; the body must then carry
                                // list, onduty, offduty, lateCount and earlyCount, or getString
                                // throws and the catch below closes the spinner.
                                if (response.getString("error").equals("")) {
                                    JSONArray jsonArray =response.getJSONArray("list");
                                    // Stored in shared static fields of Constant, overwritten by
                                    // each successful reply.
                                    Constant.ONDUTY = response.getString("onduty");
                                    Constant.OFFDUTY = response.getString("offduty");
                                    tv_late_count.setText(response.getString("lateCount"));
                                    tv_early_count.setText(response.getString("earlyCount"));
                                    // An empty array still replaces the adapter data, so rows from
                                    // the previous range are cleared.
                                    if(!"[]".equals(jsonArray.toString())){
                                        mCheckinList = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                            Checkin been = new Checkin();
                                            // Each item must have all seven keys; one missing key
                                            // aborts the loop through JSONException, leaving the
                                            // adapter as it was while the counters are already
                                            // updated.
                                            been.setId(mJSONObject.getString("cid"));
                                            //签到日期
                                            been.setDate(mJSONObject.getString("date"));
                                            //到达时间
                                            been.setArriveTime(mJSONObject.getString("arriveTime"));
                                            //离开时间
                                            been.setLeaveTime(mJSONObject.getString("leaveTime"));
                                            //到达地点
                                            been.setArriveAddress(mJSONObject.getString("arriveAddress"));
                                            //离开地点
                                            been.setLeaveAddress(mJSONObject.getString("leaveAddress"));
                                            //是否休息日
                                            been .setWork(mJSONObject.getString("iswork"));
                                            mCheckinList.add(been);
                                        }
                                        attendanceAdapter.notifyDataSetChanged(mCheckinList);
                                    }else{
                                        //json数组为空时，给适配器设置空集合
                                        attendanceAdapter.notifyDataSetChanged(new ArrayList<Checkin>());
                                    }
                                    dialog.dismiss();
                                } else {
                                    error = response.getString("error");
                                    // E-003 sends the user to LoginActivity; any other error text
                                    // is shown to the user as received.
                                    if(error.contains("E-003")){
                                        ToastUtil.toastshort(context, "授权过期，请重新登录");
                                        switchActivity(LoginActivity.class, null);
                                    }else{
                                        ToastUtil.toastshort(context, error);
                                    }
                                }

                                dialog.dismiss();
                            }

                        } catch (JSONException e) {
                            // Dismissed here as well because the JSON exception skips the dismiss
                            // calls above.
                            dialog.dismiss();
                            e.printStackTrace();
                        }

                    }

                    // Network or HTTP failure with a text body: logs the cause, closes the spinner
                    // and asks the user to check the network.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        throwable.printStackTrace();
                        dialog.dismiss();
                        ToastUtil.toastshort(context, "请检查网络!");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Forwards to the text variant; a null errorResponse becomes the string
                        // "null" through String.valueOf.
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Handles the date filter, the previous-month arrow and the next-month arrow.
        switch (v.getId()) {
            case R.id.ll_date:
                initPopuptWindow();
                break;

            case R.id.ll_left_arrow:
                // Steps back one month with a year wrap: month 1 of year Y becomes month 12 of
                // Y-1. There is no lower limit.
                if(mMonthCurrent ==1){
                    mYearCurrent--;
                    mMonthCurrent = 12;
                }else{
                    mMonthCurrent--;
                }
                left_date_tv.setText(new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append("01").toString());
                // The current month ends today; any other month ends on the day count
                // CalendarUtils.getDaysByYearMonth returns for that year and month.
                if(mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                    right_date_tv.setText(today);
                }else{
                    right_date_tv.setText(new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append(CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent)).toString());
                }
                // Offline, the labels change but startTime and endTime keep the previous range.
                if(NetworkUtil.isNetworkConnected(context)){
                    startTime =  left_date_tv.getText().toString();
                    if(mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                        endTime = today;
                    }else{
                        endTime = right_date_tv.getText().toString();
                    }
                    getMyCheckin();
                }else{
                    ToastUtil.toastshort(context, "当前无网络");
                }
                break;
            case R.id.ll_right_arrow:
                // Steps forward with a year wrap: month 12 becomes month 1 of the next year.
                if(mMonthCurrent ==12){
                    mYearCurrent++;
                    mMonthCurrent = 1;
                }else{
                    mMonthCurrent++;
                }
                //未超过当前年份和月份时切换到该月并加载数据
                if(mYearCurrent <=mCalendar.get(Calendar.YEAR) && mMonthCurrent <=mCalendar.get(Calendar.MONTH)+1){
                    left_date_tv.setText(new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append("01").toString());
                    if(mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                        right_date_tv.setText(today);
                    }else{
                        right_date_tv.setText(new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append(CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent)).toString());
                    }
                    mouth = mMonthCurrent;
                    if(NetworkUtil.isNetworkConnected(context)){
                        startTime =  left_date_tv.getText().toString();
                        if(mThisMonth==mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)){
                            endTime = today;
                        }else{
                            endTime = right_date_tv.getText().toString();
                        }
                        getMyCheckin();
                    }else{
                        ToastUtil.toastshort(context, "当前无网络");
                    }

                }else if(mYearCurrent<mCalendar.get(Calendar.YEAR) && mMonthCurrent >=mCalendar.get(Calendar.MONTH)+1){
                    left_date_tv.setText(new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append("01").toString());
                    right_date_tv.setText(new StringBuilder().append(mYearCurrent).append("-").append(parseNum(mMonthCurrent)).append("-").append(CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent)).toString());
                    if(NetworkUtil.isNetworkConnected(context)){
                        startTime =  left_date_tv.getText().toString();
                        endTime = right_date_tv.getText().toString();
                        getMyCheckin();
                    }else{
                        ToastUtil.toastshort(context, "当前无网络");
                    }
                }else{
                    //超出当前月份时恢复为当前年份和月份
                    mYearCurrent = mCalendar.get(Calendar.YEAR);
                    // Resets to the current month without touching the labels, the range or the
                    // list, so no request is made.
                    mMonthCurrent = mCalendar.get(Calendar.MONTH)+1;
                }

                break;

        }

    }

    /**
     * 弹出popwindow让用户选择时间
     */
    private void initPopuptWindow() {
        // Each call inflates a new popup and replaces popupWindow. It is focusable and shifted
        // 33dp left of ll_date.
        View view = getActivity().getLayoutInflater().inflate(R.layout.popupwin_date_filter, null, false);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.showAsDropDown(ll_date, DensityUtil.dip2px(context, -33), 0);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // A touch that reaches the popup's root view closes it and clears the field; returning
        // false lets the event continue.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(popupWindow!=null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                    popupWindow = null;
                }

                return false;
            }
        });
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back closes the popup the same way.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {//keyCode是你按键上的键值
                    if(popupWindow!=null && popupWindow.isShowing()){
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
                return false;
            }

        });
        // Both date pickers open on today's date; these locals shadow the fields of the same
        // names.
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Reassigned for each popup; DateSetListener writes the picked dates into these fields.
        edit_begin = (EditText) view.findViewById(R.id.edit_begin);
        edit_end = (EditText) view.findViewById(R.id.edit_end);
        Button screeningBut = (Button)view.findViewById(R.id.screening_but);
        edit_begin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A which of 0 marks the start date and 1 marks the end date.
                new DatePickerDialog(context, R.style.AppTheme_Dialog, new DateSetListener(0), mYear, mMonth, mDay).show();
            }
        });
        edit_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, R.style.AppTheme_Dialog, new DateSetListener(1), mYear, mMonth, mDay).show();
            }
        });

        screeningBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These texts are only checked for emptiness. The request uses the startTime and
                // endTime fields that DateSetListener already set, and the local endTime shadows
                // that field.
                String beginTime = edit_begin.getText().toString();
                String endTime = edit_end.getText().toString();
                if(beginTime == null || beginTime.equals("")){
                    ToastUtil.toastshort(context, "请输入起始日期！");
                }else if(endTime == null || endTime.equals("")){
                    ToastUtil.toastshort(context, "请输入结束日期！");
                }else{
                    if(NetworkUtil.isNetworkConnected(context)){
                        getMyCheckin();
                        // The popup closes only once a request has been sent; offline it stays
                        // open.
                        popupWindow.dismiss();
                    }else{
                        ToastUtil.toastshort(context, "当前无网络");
                    }

                }


            }
        });
    }

    EditText edit_begin,edit_end;
    /**
     * 选择日期的listener
     */
    class DateSetListener implements DatePickerDialog.OnDateSetListener{
        /**
         * The string below is built without zero padding, e.g. month 7 day 5 gives "7" and "5".
         * Parsing with this pattern still reads one-digit fields.
         */
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * which==0 起始日期
         * which==1 结束日期
         */
        int which;
        DateSetListener(int which){
            this.which=which;
        }
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            int mYear = year;
            // DatePicker months are 0-based, so 0 becomes 1.
            int mMonth = monthOfYear+1;
            int mDay = dayOfMonth;
            String dateString = new StringBuilder().append(mYear).append("-").append(mMonth).append("-").append(mDay).toString();

            Date date = null;
            try {
                date = df.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //所选日期的毫秒数
            long dateTime = date.getTime();
            //当前的毫秒数
            long current = new Date().getTime();
            //一天的毫秒数--86400000
            int days = (int) ((current-dateTime)/86400000);
            // days is now minus the chosen date's midnight, divided by 86400000 and truncated
            // toward zero. A past date gives a positive count and today gives 0. Only a negative
            // count is refused.
            if(which==0){
                if(days<0){
                    ToastUtil.toastshort(context, "请选择正确的起始日期");
                }else{
                    // Stored in startTime at once, zero-padded, so the next request uses it even
                    // before the filter button is pressed.
                    startTime = new StringBuilder().append(mYear).append("-").
                            append(parseNum(mMonth)).append("-").append(parseNum(mDay)).toString();
                    edit_begin.setText(startTime);
                }
            }else{
                if(days<0){
                    ToastUtil.toastshort(context, "请选择正确的结束日期");
                }else{
                    endTime = new StringBuilder().append(mYear).append("-").
                            append(parseNum(mMonth)).append("-").append(parseNum(mDay)).toString();
                    edit_end.setText(endTime);
                    //判断起始和结束日期哪个早，起始日期的早，或者相等
                    try {
                        // If the start field is still empty, parsing throws ParseException, which
                        // is only logged, and the end date is kept.
                        Date beginDate = df.parse(edit_begin.getText().toString());
                        Date endDate = df.parse(edit_end.getText().toString());
                        int screeningDays = (int) ((endDate.getTime()-beginDate.getTime())/86400000);
                        // For example, a start on day 10 and an end on day 8 of the same month
                        // gives -2, and the end field is cleared.
                        if(screeningDays<0){
                            ToastUtil.toastshort(context, "请输入正确的开始日期或结束时间");
                            edit_end.setText("");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
    }

    protected void switchActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        // Extras are added only when a bundle is given; a null bundle starts the activity with a
        // bare intent.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}

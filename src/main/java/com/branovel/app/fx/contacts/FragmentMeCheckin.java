/*
 * Shows the signed-in user's own attendance on the same screen as FragmentCheckin by replacing
 * only the request. The views, month arrows, date popup and range fields are all inherited.
 * Because colleagueId is not sent, no colleague has to be set. The inherited initData, the arrows
 * and the filter button all reach this override through dynamic dispatch, and the reply is handled
 * the same way as in the parent.
 */
package com.branovel.app.fx.contacts;

import android.text.TextUtils;

import com.branovel.app.Constant;
import com.branovel.app.domain.Checkin;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户的考勤Fragment
 */
public class FragmentMeCheckin extends FragmentCheckin {

    @Override
    protected void getMyCheckin() {
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        // userId serves both as the session identity and as the person whose records are returned.
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        // The range is sent only when both ends are non-empty; otherwise the server receives no
        // range.
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)){
            rp.put("startTime", startTime);
            rp.put("endTime", endTime);
        }
        dialog.show();
        // A different endpoint from the parent's, with the same reply format.
        ahc.post(context, Constant.SERVER + "/index.php?s=/Xkme/getAllCheckinRecordByUserId", rp,
                new JsonHttpResponseHandler("UTF-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (statusCode == 200) {
                                String error = "";
                                // Success requires an empty error string plus the keys list,
                                // onduty, offduty, lateCount and earlyCount; a missing key is
                                // caught below.
                                if (response.getString("error").equals("")) {
                                    JSONArray jsonArray =response.getJSONArray("list");
                                    // Overwrites the same shared static fields of Constant that
                                    // the parent writes.
                                    Constant.ONDUTY = response.getString("onduty");
                                    Constant.OFFDUTY = response.getString("offduty");
                                    tv_late_count.setText(response.getString("lateCount"));
                                    tv_early_count.setText(response.getString("earlyCount"));
                                    // An empty array clears the rows of the previous range.
                                    if(!"[]".equals(jsonArray.toString())){
                                        mCheckinList = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                            Checkin been = new Checkin();
                                            // Each item needs all seven keys; one missing key
                                            // aborts the loop and leaves the adapter unchanged.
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
                                    // E-003 opens LoginActivity through the inherited
                                    // switchActivity; other error text is shown to the user.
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
                            // Closes the spinner, since the exception skips the dismiss calls
                            // above.
                            dialog.dismiss();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Logs the cause, closes the spinner and shows a network message.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        throwable.printStackTrace();
                        dialog.dismiss();
                        ToastUtil.toastshort(context, "请检查网络!");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Forwards to the text variant; a null errorResponse becomes "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });
    }
}

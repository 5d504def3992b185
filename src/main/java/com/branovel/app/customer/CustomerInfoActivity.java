/*
 * Lets the user edit a customer's name, phone and address one field at a time and saves each
 * change to the server's alterClientInfo endpoint. onCreate reads the session values from
 * Preferences and the Customer from the intent, and initView fills three text views and makes them
 * tappable. A tap opens a popup editor. Confirming a non-empty value updates the text view and the
 * matching field, then posts the request if the network is up. The screen stays open after saving
 * and only shows a toast.
 */
package com.branovel.app.customer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.Customer;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_tel;
    private TextView tv_name;
    private TextView tv_address;
    private String token;
    private String companyId;
    /**
     * Edited values; each stays null until its field is confirmed in the popup, and once set it is
     * resent with every later save.
     */
    private String address;
    private String tel;
    private String cname;
    private PopupWindow popupWindow;
    private View popupView;
    private View mPopView;
    private Context mContext;
    /**
     * Required: initView reads it directly, and its id is the clientId of each request.
     */
    private Customer customer;
    private String userId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info_detail);
        mContext = this;
        userId = Preferences.getInstance(mContext).getStringKey("userid");
        token = Preferences.getInstance(mContext).getStringKey("token");
        companyId = Preferences.getInstance(mContext).getStringKey("companyid");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getSerializable("bundle_been") != null) {
            customer = (Customer) bundle.getSerializable("bundle_been");
        }
        initView();
    }

    private void initView() {
        tv_name = (TextView) findView(R.id.tv_name);
        tv_tel = (TextView) findView(R.id.tv_tel);
        tv_address = (TextView) findView(R.id.tv_address);
        tv_name.setText(customer.getName());
        tv_tel.setText(customer.getTel());
        tv_address.setText(customer.getAddress());
        tv_name.setOnClickListener(this);
        tv_tel.setOnClickListener(this);
        tv_address.setOnClickListener(this);
    }

    private void showPop(String title, String editHint, final TextView view) {
        // A new popup view is inflated on every call, so the previous one is simply dropped.
        if (popupView != null) {
            popupView = null;
        }
        popupView = LayoutInflater.from(mContext).inflate(R.layout.edittext_popup_text, null);

        // Full-screen and focusable so the edit view can take keyboard input, with outside touches
        // enabled.
        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        Button ok = (Button) popupView.findViewById(R.id.alert_popup_button_ok);
        Button cancel = (Button) popupView.findViewById(R.id.alert_popup_button_cancel);
        TextView titleTextView = (TextView) popupView.findViewById(R.id.alert_popup_textView_title);
        final TextView editTextView = (TextView) popupView.findViewById(R.id.alert_popup_editView);
        titleTextView.setText(title);
        editTextView.setHint(editHint);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String input = editTextView.getText().toString();
                // Empty input is rejected with a toast, and the popup stays open for another try.
                if (!input.equals("")) {
                    // The tapped view's id picks which field to update; the field is read back
                    // from the text view after it is set.
                    switch (view.getId()) {
                        case R.id.tv_name:
                            tv_name.setText(input);
                            cname = tv_name.getText().toString();
                            break;
                        case R.id.tv_tel:
                            tv_tel.setText(input);
                            tel = tv_tel.getText().toString();
                            break;
                        case R.id.tv_address:
                            tv_address.setText(input);
                            address = tv_address.getText().toString();
                            break;
                    }
                    // Without a network the edit still shows on screen and stays in its field, so
                    // a later successful save sends it too.
                    if (NetworkUtil.isNetworkConnected(mContext)) {
                        alterClientinfo();
                    } else {
                        ToastUtil.toastshort(mContext, "当前无网络");
                    }

                    // The popup closes whether or not a request was sent.
                    popupWindow.dismiss();

                } else {
                    ToastUtil.toastshort(mContext, "不能为空！");
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each row opens the same popup with its own title and hint; the tapped view is passed
        // along so the confirm handler knows which field to update.
        switch (v.getId()) {
            case R.id.tv_name:
                showPop("名称", "请输入名称", tv_name);
                break;
            case R.id.tv_tel:
                showPop("电话", "请输入电话", tv_tel);
                break;
            case R.id.tv_address:
                showPop("地址", "请输入地址", tv_address);
                break;
        }

    }

    /** 提交客户信息修改的请求 */
    private void alterClientinfo() {

        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        // userId 登录后得到的id
        rp.put("userId", userId);
        // companyId 公司id
        rp.put("companyId", companyId);
        // token 根据用户调用获取拿到的唯一身份标示
        rp.put("token", token);
        // clientId 客户id
        rp.put("clientId", customer.getId());
        // Only fields edited at least once are sent; e.g. after editing just the phone, the
        // request carries the ids, token and tel but no name or address.
        if (!TextUtils.isEmpty(cname)) {
            rp.put("name", cname);
        }
        if (!TextUtils.isEmpty(tel)) {
            rp.put("tel", tel);
        }
        if (!TextUtils.isEmpty(address)) {
            rp.put("address", address);
        }
        ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/alterClientInfo", rp, new JsonHttpResponseHandler(HTTP.UTF_8) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (statusCode == 200) {
                        // An empty "error" means success; E-003 below means an expired
                        // authorization and redirects to LoginActivity.
                        if (response.getString("error").equals("")) {

                            ToastUtil.toastshort(mContext, "修改成功");
                        } else {

                            String error = response.getString("error");
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(mContext, "授权过期，请重新登录");
                                switchActivity(LoginActivity.class, null);
                            } else {
                                ToastUtil.toastshort(mContext, error);
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                throwable.printStackTrace();
                Toast.makeText(mContext, "请检查网络!", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON failure variant forwards to the string one, so both print the stack
                // trace and show the network toast.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });

    }
}

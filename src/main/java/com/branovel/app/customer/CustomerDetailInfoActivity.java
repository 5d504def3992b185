/*
 * Shows a customer's details as a column of InfoItemView rows and submits edits to the server's
 * alterClientInfo endpoint. onCreate reads the session values (user id, token, company id) from
 * Preferences, plus the Customer and an optional CustomerVisitBean from the launching intent, and
 * then initView builds the rows. Text edits report back through onTextChanged. The category,
 * product and status rows open SimpleChooseActivity lists, and each pick is stored both in an id
 * field and in the bean. Tapping the submit view posts the non-empty values; on success the
 * updated bean is broadcast and the screen closes.
 */
package com.branovel.app.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.Customer;
import com.branovel.app.domain.CustomerVisitBean;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.contacts.InfoItemView;
import com.branovel.app.fx.idea.detail.SimpleChooseActivity;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailInfoActivity extends BaseActivity implements View.OnClickListener, InfoItemView.OnTextChangedListener {

    /**
     * Broadcast action sent after a successful save; the intent carries the updated
     * CustomerVisitBean under the same "bundle_data" key that onCreate reads it from.
     */
    public static final String ACTION_CUSTOMERBEANCHANGED = "action_customerbeanchanged";

    private Context mContext;
    /**
     * Visit record shown and edited; if none was passed, initView replaces it with an empty bean,
     * so the chooser callbacks and alterClientinfo always have an object to write into.
     */
    private CustomerVisitBean bean;
    /**
     * Customer from the intent; its id is the clientId sent on save, and it supplies the name,
     * phone and address when no visit bean was passed.
     */
    private Customer customer;
    private InfoItemView customerName;
    private InfoItemView contactName;
    private InfoItemView customerCatrgory;
    private InfoItemView lastVisitTime;
    private InfoItemView visitCount;
    private InfoItemView tel;
    private InfoItemView address;
    private InfoItemView sections;
    private InfoItemView intention;
    private InfoItemView status;
    private InfoItemView manager;
    private InfoItemView extra;

    private TextView okView;
    private String token;
    private String companyId;
    private String contact;
    /**
     * Ids picked in the choosers; they stay null until a pick, and any non-empty one both keeps
     * the submit view visible and is added to the request.
     */
    private String categoryId;
    private String produceId;
    private String clientStatusId;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info_detail);
        mContext = this;
        userId = Preferences.getInstance(mContext).getStringKey("userid");
        token = Preferences.getInstance(mContext).getStringKey("token");
        companyId = Preferences.getInstance(mContext).getStringKey("companyid");

        // Extras are read before initView, because initView picks the bean branch or the customer
        // branch depending on whether bean was set here.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getSerializable("bundle_been") != null) {
            customer = (Customer) bundle.getSerializable("bundle_been");
            // The visit bean is optional; without "bundle_data" the screen falls back to the
            // customer's own fields.
            if (bundle.containsKey("bundle_data")) {
                bean = (CustomerVisitBean) bundle.getSerializable("bundle_data");
            }
        }
        initView();
    }

    private void initView() {
        LinearLayout container = (LinearLayout) findView(R.id.container);
        // Clears any children the layout already holds, because the rows are appended below and
        // their order of adding is their display order.
        container.removeAllViews();
        okView = (TextView) findView(R.id.ok_view);
        okView.setOnClickListener(this);

        customerName = InfoItemView.addItemView(container);
        customerCatrgory = InfoItemView.addItemView(container);
        customerCatrgory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser loads its options from this URL and labels them with getName;
                // onClick receives the picked JSON object, whose "cid" becomes the category id.
                SimpleChooseActivity.launchChooser(mContext, Constant.SERVER + "/index.php?s=/Xksup/getClientType", "客户分类", new SimpleChooseActivity.IBean() {
                    @Override
                    public void onClick(JSONObject object) {
                        customerCatrgory.setContent(object.optString("name"));
                        categoryId = object.optString("cid");
                        // bean is non-null here: the callback only runs after a tap, and by then
                        // initView has already assigned it.
                        bean.setCategrayId(categoryId);
                        bean.setClient_type(object.optString("name"));
                        // A pick shows the submit view directly, since chooser rows do not go
                        // through onTextChanged.
                        okView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public String getName(JSONObject object) {
                        return object.optString("name");
                    }
                });
            }
        });
        lastVisitTime = InfoItemView.addItemView(container);
        visitCount = InfoItemView.addItemView(container);
        contactName = InfoItemView.addItemView(container);
        tel = InfoItemView.addItemView(container);
        address = InfoItemView.addItemView(container);
        sections = InfoItemView.addItemView(container);
        intention = InfoItemView.addItemView(container);
        intention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the category row, but products use "product_name" both for the
                // label and for the value stored on the bean.
                SimpleChooseActivity.launchChooser(mContext, Constant.SERVER + "/index.php?s=/Xksup/getProductByCompanyId", "产品列表", new SimpleChooseActivity.IBean() {
                    @Override
                    public void onClick(JSONObject object) {
                        intention.setContent(object.optString("product_name"));
                        produceId = object.optString("cid");
                        bean.setProduct_name(object.optString("product_name"));
                        bean.setProductId(produceId);
                        okView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public String getName(JSONObject object) {
                        return object.optString("product_name");
                    }
                });
            }
        });
        status = InfoItemView.addItemView(container);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status picks set both the display name and the state id on the bean.
                SimpleChooseActivity.launchChooser(mContext, Constant.SERVER + "/index.php?s=/Xksup/getAllclientstatusByCompanyId", "客户状态", new SimpleChooseActivity.IBean() {
                    @Override
                    public void onClick(JSONObject object) {
                        status.setContent(object.optString("name"));
                        clientStatusId = object.optString("cid");
                        bean.setClient_status(object.optString("name"));
                        bean.setStateId(clientStatusId);
                        okView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public String getName(JSONObject object) {
                        return object.optString("name");
                    }
                });
            }
        });
        manager = InfoItemView.addItemView(container);
        extra = InfoItemView.addItemView(container);
        // With a visit bean, every row gets the text-change listener and the bean's values; the
        // other branch registers no listener, so there only chooser picks can reveal the submit
        // view.
        if (bean != null) {
            setListener(customerName, customerCatrgory, lastVisitTime, visitCount, contactName, tel, address, sections, intention, status, manager, extra);
            customerName.bindData("客户名称", bean.getName());
            customerCatrgory.bindData("客户类别", bean.getClient_type(), false);
            // The stored visit time is narrowed to int before DateUtil formats it.
            lastVisitTime.bindData("最近拜访时间", DateUtil.TimeToShortDate((int) bean.getLast_visittime()), false);
            // Concatenating with an empty string turns the numeric count into text.
            visitCount.bindData("拜访次数", "" + bean.getVisit_num(), false);
            contactName.bindData("联系人", bean.getContact_name());
            tel.bindData("联系手机号", bean.getTel());
            address.bindData("地址", bean.getAddress());
            sections.bindData("单位科室", bean.getDepartment());
            intention.bindData("意向产品", bean.getProduct_name(), false);
            status.bindData("客户状态", bean.getClient_status(), false);
            manager.bindData("客户经理", bean.getCreatedBy());
            extra.bindData("备注", bean.getRemarks());
        } else {
            // The fresh bean gives the chooser callbacks and alterClientinfo something to write
            // into, and it is the object broadcast after saving.
            bean = new CustomerVisitBean();
            customerName.bindData("客户名称", customer.getName());
            customerCatrgory.bindData("客户类别", "", false);
            lastVisitTime.bindData("最近拜访时间", "", false);
            visitCount.bindData("拜访次数", "", false);
            contactName.bindData("联系人", "");
            tel.bindData("联系手机号", customer.getTel());
            address.bindData("地址", customer.getAddress());
            // These rows start as a single space, which TextUtils.isEmpty treats as non-empty, so
            // if they are left unchanged they are still sent and copied into the bean on save.
            sections.bindData("单位科室", " ");
            intention.bindData("意向产品", " ", false);
            status.bindData("客户状态", " ", false);
            manager.bindData("客户经理", " ");
            extra.bindData("备注", " ");
        }
    }

    /**
     * Called only in the visit-bean branch; the chooser rows are passed too, though onTextChanged
     * tracks them through the id fields rather than isChanged.
     */
    private void setListener(InfoItemView... views) {
        for (InfoItemView view : views) {
            view.setInputModeHint(false);
            view.setOnTextChangedListener(this);
        }
    }

    @Override
    public void onTextChanged() {
        // The submit button is shown only while any field or choice differs from the loaded data
        boolean isChanged = customerName.isChanged() || !TextUtils.isEmpty(categoryId) || !TextUtils.isEmpty(produceId) || !TextUtils.isEmpty(clientStatusId) || contactName.isChanged()
                || lastVisitTime.isChanged() || visitCount.isChanged() || tel.isChanged() || address.isChanged() || sections.isChanged()
                || manager.isChanged() || extra.isChanged();
        // Example: after a status pick clientStatusId is non-empty, so the view stays visible even
        // if every text row is reverted.
        okView.setVisibility(isChanged ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the submit view uses this listener; the chooser rows have their own anonymous
        // listeners.
        if (v == okView) {
            alterClientinfo();
        }
    }

    @Override
    public void back(View view) {
        super.back(view);
    }

    /**
     * Every result is ignored and super is not called; the choosers report back through their
     * IBean callbacks instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @SuppressWarnings("deprecation")
    private void alterClientinfo() {
        // A non-cancelable spinner keeps the user from acting while the request is in flight; the
        // response handlers below dismiss it.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("正在提交...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        /** userId 登录后得到的id **/
        rp.put("userId", userId);
        /** companyId 公司id **/
        rp.put("companyId", companyId);
        /** token 根据用户调用获取拿到的唯一身份标示 **/
        rp.put("token", token);
        /** clientId 客户id **/
        rp.put("clientId", customer.getId());
        // Text fields are sent only when non-empty, and each sent value is also copied into bean
        // so the broadcast carries it; chooser values were put on bean at pick time, so only their
        // ids are added here.
        if (!TextUtils.isEmpty(customerName.getContent())) {
            rp.put("name", customerName.getContent());
            bean.setName(customerName.getContent());

        }
        if (!TextUtils.isEmpty(tel.getContent())) {
            rp.put("tel", tel.getContent());
            bean.setTel(tel.getContent());
        }
        if (!TextUtils.isEmpty(address.getContent())) {
            rp.put("address", address.getContent());
            bean.setAddress(address.getContent());
        }
        if (!TextUtils.isEmpty(sections.getContent())) {
            rp.put("department", sections.getContent());
            bean.setDepartment(sections.getContent());
        }
        if (!TextUtils.isEmpty(extra.getContent())) {
            rp.put("remarks", extra.getContent());
            bean.setRemarks(extra.getContent());
        }
        if (!TextUtils.isEmpty(contactName.getContent())) {
            rp.put("contact_name", contactName.getContent());
            bean.setContact_name(contactName.getContent());
        }
        if (!TextUtils.isEmpty(categoryId)) {
            rp.put("categoryId", categoryId);
        }
        if (!TextUtils.isEmpty(produceId)) {
            rp.put("intention_product_id", produceId);
        }
        if (!TextUtils.isEmpty(clientStatusId)) {
            rp.put("client_statusid", clientStatusId);
        }
        dialog.show();
        ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/alterClientInfo", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (statusCode == 200) {
                        // An empty "error" string means success: the spinner closes, the updated
                        // bean is broadcast, and the screen finishes.
                        if (response.getString("error").equals("")) {
                            dialog.dismiss();
                            sendBrocast();
                            finish();
                        } else {
                            String error = response.getString("error");
                            // Error code E-003 means an expired authorization and sends the user
                            // to LoginActivity; any other error text is shown as it is.
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(mContext, "授权过期，请重新登录");
                                switchActivity(LoginActivity.class, null);
                            } else {
                                ToastUtil.toastshort(mContext, error);
                            }
                            dialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                throwable.printStackTrace();
                Toast.makeText(mContext, "请检查网络!", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON failure variant delegates to the string one, so both show the network
                // toast and dismiss the dialog; a null errorResponse becomes the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    private void sendBrocast() {
        Intent intent = new Intent(ACTION_CUSTOMERBEANCHANGED);
        intent.putExtra("bundle_data", bean);
        sendBroadcast(intent);
    }
}

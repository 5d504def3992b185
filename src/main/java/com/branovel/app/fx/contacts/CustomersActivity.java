/*
 * Shows the company's customer list, fetched from the server and sorted by the header initial
 * computed from each name, and lets the user filter it by name or text several customers' contacts
 * at once. Each keystroke in the search box and each resume of the activity calls
 * getMyClientByCompanyId, which posts the stored credentials plus the current clientName, rebuilds
 * the Customer list and hands it to the adapter. The adapter reports row checkbox changes back
 * through addCustomerToSend into chooseCustomerList. The confirm text button then gathers the
 * chosen customers' phone numbers into one SMS intent. It only becomes visible after "send
 * message" is picked from the add popup.
 */
package com.branovel.app.fx.contacts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.CustomerAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Customer;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.work.CardActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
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

public class CustomersActivity extends BaseActivity implements View.OnClickListener, CustomerAdapter.IOnClickCheckBoxCustomerListener {

    /**
     * Holds the last non-empty parsed response; each such response replaces it with a new list
     * instead of clearing it.
     */
    private List<Customer> customerList;
    /**
     * Customers whose checkbox is ticked in the adapter, kept up to date by addCustomerToSend and
     * read only by the confirm button.
     */
    private List<Customer> chooseCustomerList = new ArrayList<>();
    private ListView listView;
    private TextView tv_title;
    private ImageView iv_add;
    private EditText et_search;
    private CustomerAdapter adapter;
    /**
     * clientName is the search term; while it is null or empty the request carries no name filter.
     * It persists between requests, so onResume reloads with the last typed filter.
     */
    private String userId, token, companyId, clientName;
    private Context context;
    private ProgressDialog dialog;
    private QuickAction quickAction;
    private Context mContext;
    private TextView right_text;
    /**
     * Initial item type given to the adapter; send-message mode later replaces it with
     * "btn_send_msg".
     */
    public static String ITEM_TYPE = "CustomersActivity";
    /**
     * Sent as "createType" when opening AddCustomerActivity from the popup.
     */
    public static String CREATE_CUSTOMER_MAUAL = "create_customer_manual";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers);
        mContext = this;
        context = this;
        // Credentials are read once here and sent with every list request.
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");
        // One dialog is reused: getMyClientByCompanyId shows it and the response callbacks dismiss
        // it.
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        initView();

    }

    private void initView() {
        customerList = new ArrayList<Customer>();
        listView = (ListView) findViewById(R.id.lv_customers);
        tv_title = (TextView) findView(R.id.tv_title);
        tv_title.setText("客户");
        right_text = (TextView) findView(R.id.right_text);
        right_text.setOnClickListener(this);
        iv_add = (ImageView) findView(R.id.iv_add);
        iv_add.setVisibility(View.VISIBLE);
        iv_add.setOnClickListener(this);
        // Registering this activity as the checkbox listener is what keeps chooseCustomerList in
        // sync with the ticked rows.
        adapter = new CustomerAdapter(this, customerList, ITEM_TYPE);
        adapter.setCheckBoxClickListener(this);
        listView.setAdapter(adapter);
        et_search = (EditText) findView(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new request. A non-empty term is stored and a filtered list
                // is fetched, but only when a network is present.
                if (s.length() > 0) {
                    if (NetworkUtil.isNetworkConnected(context)) {
                        clientName = s.toString();
                        getMyClientByCompanyId();
                    } else {
                        ToastUtil.toastshort(context, "当前无网路");
                    }
                } else {
                    // When the box is emptied, the filtered rows are cleared at once. clientName
                    // is then reset to "" so the request omits the filter, and the full list is
                    // reloaded. This branch skips the network check.
                    adapter.notifyDataSetChanged(new ArrayList<Customer>());
                    clientName = "";
                    getMyClientByCompanyId();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return to the foreground, so the list reflects changes made in
        // activities started from here.
        if (NetworkUtil.isNetworkConnected(context)) {
            getMyClientByCompanyId();
        } else {
            ToastUtil.toastshort(context, "当前无网络");
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.right_text:
                // Confirm button: it only acts when at least one customer is ticked.
                if (chooseCustomerList.size() == 0) {
                    ToastUtil.toastshort(context, "请选择客户！");
                } else {
                    String mobile = "";
                    // count ends as the total number of contacts across all chosen customers. A
                    // customer with a null contact list adds nothing.
                    int count = 0;
                    for (Customer customer : chooseCustomerList) {
                        List<Contacts> mList = customer.getContactsList();
                        if (mList != null) {
                            for (int i = 0; i < mList.size(); i++) {
                                count++;
                            }
                        }
                    }
                    if (count == 0) {
                        ToastUtil.toastshort(context, "选中的客户中没有联系人");
                    } else if (count == 1) {
                        for (Customer customer : chooseCustomerList) {
                            List<Contacts> mList = customer.getContactsList();
                            if (mList != null) {
                                for (int i = 0; i < mList.size(); i++) {
                                    mobile = mList.get(i).getPhoneNum();
                                }
                            }
                        }
                        // Opens the SMS composer through the mms-sms type, passing the recipients
                        // in the "address" extra.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("address", mobile);
                        intent.setType("vnd.android-dir/mms-sms");
                        startActivity(intent);
                    } else {
                        // Each number gets a ";" prefix. For example, contacts 111 and 222 build
                        // ";111;222", and substring(1) trims that to "111;222". Because count is
                        // at least 2 here, mobile is never empty when it is cut.
                        for (Customer customer : chooseCustomerList) {
                            List<Contacts> mList = customer.getContactsList();
                            if (mList != null) {
                                for (int i = 0; i < mList.size(); i++) {
                                    mobile += ";" + mList.get(i).getPhoneNum();
                                }
                            }
                        }
                        mobile = mobile.substring(1);
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("address", mobile);
                        intent.setType("vnd.android-dir/mms-sms");
                        startActivity(intent);
                    }
                }
                break;
            case R.id.iv_add:
                showQuickAction(view);
                break;
            // The popup buttons get this listener only in showQuickAction, so quickAction is
            // already set when these cases run.
            case R.id.btn_add_client:
                Bundle bundle = new Bundle();
                bundle.putString("createType", CREATE_CUSTOMER_MAUAL);
                quickAction.dismiss();
                switchActivity(AddCustomerActivity.class, bundle);
                break;
            case R.id.btn_2:
                quickAction.dismiss();
                switchActivity(CardActivity.class, null);
                break;
            // Enters send mode: the adapter switches item type, the add icon is hidden and the
            // confirm button is shown.
            case R.id.btn_send_msg:
                quickAction.dismiss();
                adapter.setItemType("btn_send_msg");
                right_text.setText("确定");
                right_text.setVisibility(View.VISIBLE);
                iv_add.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh vertical popup on each call and anchors it at v. Its three buttons all route
     * back into onClick.
     */
    public void showQuickAction(View v) {
        quickAction = new QuickAction(this, QuickAction.VERTICAL);
        View view = inflater.inflate(R.layout.quickaction_client_add, null, false);
        Button btn_add_client = (Button) view.findViewById(R.id.btn_add_client);
        Button btn_send_msg = (Button) view.findViewById(R.id.btn_send_msg);
        btn_add_client.setOnClickListener(this);
        btn_send_msg.setOnClickListener(this);
        Button btn_2 = (Button) view.findViewById(R.id.btn_2);
        btn_2.setOnClickListener(this);
        quickAction.setContentView(view);
        quickAction.show(v);
    }

    /**
     * Posts to the server and rebuilds the list from the "list" array. A missing key in any item
     * throws JSONException, which abandons the whole parse and leaves the adapter unchanged.
     */
    private void getMyClientByCompanyId() {

        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        // The name filter is added only for a non-empty term; the empty-box path relies on this to
        // fetch everything.
        if (!TextUtils.isEmpty(clientName)) {
            rp.put("clientName", clientName);
        }
        dialog.show();
        ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getMyClientByCompanyId", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (statusCode == 200) {
                        // An empty "error" string is the success signal; anything else is an error
                        // message.
                        if (response.getString("error").equals("")) {
                            dialog.dismiss();

                            JSONArray jsonArray = response.getJSONArray("list");
                            // A server list of "[]" empties the adapter rather than keeping the
                            // previous rows.
                            if (!"[]".equals(jsonArray.toString())) {
                                customerList = new ArrayList<Customer>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                    Customer mCustomer = new Customer();
                                    mCustomer.setId(mJSONObject.getString("cid"));
                                    mCustomer.setName(mJSONObject.getString("name"));
                                    mCustomer.setTel(mJSONObject.getString("tel"));
                                    mCustomer.setAddress(mJSONObject.getString("address"));
                                    mCustomer.setCreatedBy(mJSONObject.getString("createdBy"));
                                    // The header stored here is the only key PinyinComparator
                                    // sorts on.
                                    mCustomer.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
                                    // Each customer must carry a "contacts" array. Only "phoneNum"
                                    // is read from each entry, and a customer with an empty array
                                    // keeps no contact list.
                                    JSONArray mJSONArray = mJSONObject.getJSONArray("contacts");
                                    if (!"[]".equals(mJSONArray.toString())) {
                                        List<Contacts> mList = new ArrayList<Contacts>();
                                        for (int j = 0; j < mJSONArray.length(); j++) {
                                            JSONObject mJSONObject2 = mJSONArray.getJSONObject(j);
                                            Contacts mContacts = new Contacts();
                                            mContacts.setPhoneNum(mJSONObject2.getString("phoneNum"));
                                            mList.add(mContacts);
                                        }
                                        mCustomer.setContactsList(mList);
                                    }
                                    customerList.add(mCustomer);
                                }
                                // Sorting happens before the adapter gets the list, so rows appear
                                // grouped by initial.
                                Collections.sort(customerList, new PinyinComparator());
                                adapter.notifyDataSetChanged(customerList);

                            } else {
                                adapter.notifyDataSetChanged(new ArrayList<Customer>());
                            }

                        } else {
                            String error = response.getString("error");
                            // An error containing "E-003" sends the user to LoginActivity; any
                            // other error text is shown as a toast.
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
                // The JSON-body failure reuses the string handler; String.valueOf turns a null
                // body into "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

        });
    }

    /**
     * Orders customers by the first letter of their header, ignoring case. For example, headers
     * "b" and "A" compare as "B" against "A", which is positive, so A comes first. Blank headers
     * sort ahead of all others, and two blanks tie. Only the first letter is compared, so "AB" and
     * "AC" tie, and the stable Collections.sort keeps their server order.
     */
    public class PinyinComparator implements Comparator<Customer> {
        @SuppressLint("DefaultLocale")
        @Override
        public int compare(Customer o1, Customer o2) {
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
            // Trimming makes a whitespace-only header count as empty.
            return "".equals(str.trim());
        }
    }

    @Override
    public void addCustomerToSend(Customer customer, boolean isChecked) {
        if (isChecked) {
            chooseCustomerList.add(customer);
        } else {
            chooseCustomerList.remove(customer);
        }
    }

}

/*
 * Runs a contact search screen. Each edit that leaves the search box non-empty posts the keywords,
 * with the session ids and token, to the server's contact search endpoint while a spinner dialog
 * shows. The JSON reply holds four arrays: colleague, contacts, client and department. Each
 * non-empty array is turned into domain objects and handed to its list adapter, and its section
 * heading is shown. An empty array hides its heading and clears its list. Clearing the box hides
 * all four headings and empties all four adapters without sending a request.
 */
package com.branovel.app.fx.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.ColleaguesAdapter;
import com.branovel.app.adapter.ContactsAdapter;
import com.branovel.app.adapter.CustomerAdapter;
import com.branovel.app.adapter.DepartmentAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Customer;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four lists and adapters are created once in initView. The reply handler then swaps freshly
 * built lists into the adapters through their notifyDataSetChanged(list) methods.
 */
public class SearchContactsActivity extends BaseActivity {

    private Context context;
    private EditText et_search_contact;

    /**
     * Session values read from Preferences once in onCreate and sent with every search, so later
     * changes in Preferences are not seen until the activity is created again.
     */
    private String userId;
    private String token;
    private String companyId;

    private TextView tv_title;
    /**
     * Section headings above each result list, visible only while the latest reply had items for
     * that section.
     */
    private TextView tv_colleage;
    private TextView tv_contact;
    private TextView tv_client;
    private TextView tv_department;

    /**
     * One spinner reused for every search. It is shown before each request and dismissed on a
     * processed reply, on a JSON parse failure or on a network failure.
     */
    private ProgressDialog dialog;

    //搜索列表
    private List<User> mColleaguesList;
    /**
     * Backing lists first given to the adapters. A non-empty reply replaces the field with a new
     * list rather than clearing the old one.
     */
    private List<Contacts> mContactsList;
    private List<Customer> mCustomerList;
    private List<Department> mDepartmentList;


    //adapter
    private ColleaguesAdapter mColleaguesAdapter;
    private ContactsAdapter mContactsAdapter;
    private CustomerAdapter mCustomerAdapter;
    private DepartmentAdapter mDepartmentAdapter;

    //搜索结果的listView
    private ListView lv_colleague;
    private ListView lv_contact;
    private ListView lv_client;
    private ListView lv_department;

    private View colleagueHeader;
    private View contactHeader;
    private View clientHeader;
    private View departmentHeader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_contacts);

        context = this;

        // Created once here so searchContacts can show and dismiss the same dialog on every
        // request.
        dialog = new ProgressDialog(context);

        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");

        // Must run after setContentView, because initView looks up the views by id in that layout.
        initView();
    }

    private void initView() {
        et_search_contact = (EditText) findView(R.id.et_search_contact);
        tv_title = (TextView)findView(R.id.tv_title);

        tv_title.setText("搜索");

        lv_colleague = (ListView)findView(R.id.lv_colleague);
        lv_contact = (ListView)findView(R.id.lv_contact);
        lv_client = (ListView)findView(R.id.lv_client);
        lv_department = (ListView)findView(R.id.lv_department);


        tv_colleage = (TextView)findView(R.id.tv_colleage);
        tv_contact = (TextView)findView(R.id.tv_contact);
        tv_client = (TextView)findView(R.id.tv_client);
        tv_department = (TextView)findView(R.id.tv_department);


        mColleaguesList = new ArrayList<User>();
        mContactsList = new ArrayList<Contacts>();
        mCustomerList = new ArrayList<Customer>();
        mDepartmentList = new ArrayList<Department>();

        // Every adapter starts on an empty list and gets the ITEM_TYPE constant of the matching
        // list activity.
        mColleaguesAdapter = new ColleaguesAdapter(this, R.layout.item_contact_list, mColleaguesList, true, ColleaguesActivity.ITEM_TYPE);
        mContactsAdapter = new ContactsAdapter(this, R.layout.item_contact_list, mContactsList, true, ContactsActivity.ITEM_TYPE,false);
        mCustomerAdapter = new CustomerAdapter(this, mCustomerList, CustomersActivity.ITEM_TYPE);
        mDepartmentAdapter = new DepartmentAdapter(this, mDepartmentList, DepartmentActivity.ITEM_TYPE);

        lv_colleague.setAdapter(mColleaguesAdapter);
        lv_contact.setAdapter(mContactsAdapter);
        lv_client.setAdapter(mCustomerAdapter);
        lv_department.setAdapter(mDepartmentAdapter);

        // Only afterTextChanged acts. Every edit sends its own request, so typing "abc" sends
        // three searches, with "a", "ab" and "abc".
        et_search_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no network the user gets a short "no network" toast, and the results
                // already on screen stay as they were.
                if(s.length()> 0){

                    if (NetworkUtil.isNetworkConnected(context)) {
                        searchContacts(s.toString());
                    }else{
                        ToastUtil.toastshort(context, "当前无网络");
                    }

                }else {
                    // An empty box hides every heading and gives each adapter a fresh empty list;
                    // no request is made.
                    tv_colleage.setVisibility(View.GONE);
                    tv_contact.setVisibility(View.GONE);
                    tv_client.setVisibility(View.GONE);
                    tv_department.setVisibility(View.GONE);

                    mColleaguesAdapter.notifyDataSetChanged(new ArrayList<User>());
                    mContactsAdapter.notifyDataSetChanged(new ArrayList<Contacts>());
                    mCustomerAdapter.notifyDataSetChanged(new ArrayList<Customer>());
                    mDepartmentAdapter.notifyDataSetChanged(new ArrayList<Department>());
                }
            }
        });
    }

    /**
     * 搜索
     * @param keywords
     */
    private void searchContacts(String keywords) {
        // Sent as form parameters: the API key, the session user id, company id and token, and the
        // raw keywords.
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        rp.put("keywords", keywords);

        // Shown before the post; every reply path that reaches a handler below dismisses it.
        dialog.show();

        // The handler decodes the body as UTF-8. A JSON object reply lands in onSuccess, and
        // transport or error replies land in one of the onFailure overloads.
        ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/searchContacts", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only status 200 is processed; the dialog is dismissed inside this branch.
                    if (statusCode == 200) {

                        // An empty "error" string means success; any other text is treated as the
                        // error message.
                        if (response.getString("error").equals("")) {

                            //获取list数组
                            JSONObject jSONObject = response.getJSONObject("list");
                            JSONArray mColleaguesJSONArray = jSONObject.getJSONArray("colleague");
                            JSONArray mContactsJSONArray = jSONObject.getJSONArray("contacts");
                            JSONArray mClientJSONArray = jSONObject.getJSONArray("client");
                            JSONArray mDepartmentJSONArray = jSONObject.getJSONArray("department");

                            //同事列表
                            if (!"[]".equals(mColleaguesJSONArray.toString())) {
                                // Each colleague object must carry every key read below, or the
                                // whole reply processing stops in the catch block. Sections
                                // updated before that point keep their new contents.
                                mColleaguesList = new ArrayList<User>();
                                for (int i = 0; i < mColleaguesJSONArray.length(); i++) {
                                    JSONObject mJSONObject = mColleaguesJSONArray.getJSONObject(i);
                                    User u = new User();
                                    u.setId(mJSONObject.getString("cid"));
                                    u.setAvatar(mJSONObject.getString("avatar"));
                                    u.setAccount(mJSONObject.getString("personnalAccount"));
                                    u.setNick(mJSONObject.getString("name"));
                                    u.setTel(mJSONObject.getString("phoneNum"));
                                    u.setHxid(mJSONObject.getString("hxid"));
                                    // The header is set to an empty string for every search
                                    // result.
                                    u.setHeader("");

                                    // The reply gives only the department name, so a Department
                                    // holding just that name is attached to the user.
                                    Department department = new Department();
                                    department.setName(mJSONObject.getString("departmentName"));
                                    u.setDepartment(department);

                                    mColleaguesList.add(u);
                                }
                                tv_colleage.setVisibility(View.VISIBLE);
                                mColleaguesAdapter.notifyDataSetChanged(mColleaguesList);
                            }else {
                                tv_colleage.setVisibility(View.GONE);
                                mColleaguesAdapter.notifyDataSetChanged(new ArrayList<User>());
                            }

                            //联系人列表
                            if (!"[]".equals(mContactsJSONArray.toString())) {
                                mContactsList = new ArrayList<Contacts>();
                                for (int i = 0; i < mContactsJSONArray.length(); i++) {
                                    JSONObject mJSONObject = mContactsJSONArray.getJSONObject(i);
                                    Contacts c = new Contacts();
                                    c.setId(mJSONObject.getString("cid"));
                                    c.setName(mJSONObject.getString("name"));
                                    c.setAvatar(mJSONObject.getString("avatar"));
                                    c.setPosition(mJSONObject.getString("position"));
                                    c.setPhoneNum(mJSONObject.getString("phoneNum"));
                                    c.setWeixin(mJSONObject.getString("weixin"));
                                    c.setQq(mJSONObject.getString("qq"));
                                    c.setHeader("");

                                    // Only the client's name is in the reply, so the attached
                                    // Customer holds just the name.
                                    Customer customer = new Customer();
                                    customer.setName(mJSONObject.getString("clientName"));

                                    c.setCustomer(customer);

                                    mContactsList.add(c);
                                }
                                tv_contact.setVisibility(View.VISIBLE);
                                mContactsAdapter.notifyDataSetChanged(mContactsList);
                            }else {
                                tv_contact.setVisibility(View.GONE);
                                mContactsAdapter.notifyDataSetChanged(new ArrayList<Contacts>());
                            }

                            //客户列表
                            if (!"[]".equals(mClientJSONArray.toString())) {
                                // Clients use "tel" and "address" keys, unlike colleagues and
                                // contacts, which use "phoneNum".
                                mCustomerList = new ArrayList<Customer>();
                                for (int i = 0; i < mClientJSONArray.length(); i++) {
                                    JSONObject mJSONObject = mClientJSONArray.getJSONObject(i);
                                    Customer c = new Customer();
                                    c.setId(mJSONObject.getString("cid"));
                                    c.setName(mJSONObject.getString("name"));
                                    c.setTel(mJSONObject.getString("tel"));
                                    c.setAddress(mJSONObject.getString("address"));
                                    c.setHeader("");
                                    mCustomerList.add(c);
                                }
                                tv_client.setVisibility(View.VISIBLE);
                                mCustomerAdapter.notifyDataSetChanged(mCustomerList);
                            }else {
                                tv_client.setVisibility(View.GONE);
                                mCustomerAdapter.notifyDataSetChanged(new ArrayList<Customer>());
                            }

                            //部门列表
                            if (!"[]".equals(mDepartmentJSONArray.toString())) {
                                // Departments carry only an id and a name.
                                mDepartmentList = new ArrayList<Department>();
                                for (int i = 0; i < mDepartmentJSONArray.length(); i++) {
                                    JSONObject mJSONObject = mDepartmentJSONArray.getJSONObject(i);
                                    Department c = new Department();
                                    c.setId(mJSONObject.getString("cid"));
                                    c.setName(mJSONObject.getString("name"));
                                    c.setHeader("");
                                    mDepartmentList.add(c);
                                }
                                tv_department.setVisibility(View.VISIBLE);
                                mDepartmentAdapter.notifyDataSetChanged(mDepartmentList);
                            }else {
                                tv_department.setVisibility(View.GONE);
                                mDepartmentAdapter.notifyDataSetChanged(new ArrayList<Department>());
                            }
                        } else {
                            String error = response.getString("error");
                            // If the error text contains "E-003", the user is told the
                            // authorization expired and is sent to LoginActivity with no extras.
                            // Any other error text is shown to the user as is.
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                switchActivity(LoginActivity.class, null);
                            } else {
                                ToastUtil.toastshort(context, error);
                            }
                        }
                        // Reached after both the success and the server-error branches.
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first missing key or wrong type. Sections already
                    // updated in this reply stay updated, and the later ones keep their previous
                    // contents.
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Prints the stack trace, closes the spinner and shows a long "check the network"
                // toast, whatever the status code.
                throwable.printStackTrace();
                dialog.dismiss();
                Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body is routed to the string overload. String.valueOf turns a null
                // body into "null", so both failure paths behave alike.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }
}

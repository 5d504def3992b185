/*
 * Shows the contacts of one customer in a plain ListView, loaded in a single request to the
 * getMyContactsByCompanyId endpoint with clientId set to the customer's id. The customer and the
 * session values from Preferences are set up in onCreate, in the same way as the approval
 * fragment. onCreateView calls initView to bind an adapter over an empty list, and then initData
 * sends the request. The response handler builds Contacts entries with a pinyin initial taken from
 * each name. It sorts them with PinyinComparator and gives the sorted list to the adapter.
 */
package com.branovel.app.customer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.ContactsAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Customer;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.contacts.ContactsActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.PinyinUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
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

public class FragmentCustomerContact extends Fragment {

    private View rootView;
    private ImageView iv_back;
    private TextView tv_title;
    private ImageView ib_edit;
    private LinearLayout ll_approve;
    private QuickAction quickAction;
    private AsyncHttpClient ahc;
    private ProgressDialog dialog;
    private Context context;
    private Context mContext;
    private String userId, token, companyId;
    private ListView listView;
    private List<Contacts> contactList; //客户的联系人
    private ContactsAdapter adapter;
    private int nextPage = 2, pagesize;

    public FragmentCustomerContact() {
    }

    /**
     * Keeps the customer in the arguments as well as the field, so a fragment re-created through
     * the no-argument constructor can still find it in onCreate.
     */
    public FragmentCustomerContact(Customer customer) {
        mCustomer = customer;
        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        setArguments(args);
    }

    /**
     * Set by the customer constructor, or read from the arguments in onCreate;
     * getMyContactsByCompanyId needs it non-null to send clientId.
     */
    private Customer mCustomer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCustomer == null) {
            mCustomer = (Customer) getArguments().getSerializable("customer");
        }
        mContext = context = getActivity();
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        ahc = new AsyncHttpClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts_record, container, false);
        // initView runs before initData, so the adapter exists before the request is sent.
        initView();
        initData();
        return rootView;
    }

    private void initView() {
        contactList = new ArrayList<>();
        listView = (ListView) rootView.findViewById(R.id.lv_contacts);
        // The adapter starts over an empty list. A response later hands it a new list through
        // notifyDataSetChanged, and the contactList field is reassigned to that new list.
        adapter = new ContactsAdapter(context, R.layout.item_contact_list, contactList, true, ContactsActivity.ITEM_TYPE, false);
        listView.setAdapter(adapter);
    }

    private void initData() {
        if (NetworkUtil.isNetworkConnected(context)) {
            getMyContactsByCompanyId();
            dialog.show();
        } else {
            ToastUtil.toastshort(context, "当前无网络");
        }
    }


    private void getMyContactsByCompanyId() {
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        // clientId limits the result to contacts of this customer.
        rp.put("clientId", mCustomer.getId());

        dialog.show();
        ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/getMyContactsByCompanyId", rp, new JsonHttpResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONArray jsonArray;
                try {
                    if (statusCode == 200) {
                        if (response.getString("success").equals("S")) {
                            jsonArray = response.getJSONArray("list");
                            // An empty array, detected by its "[]" text, clears the adapter.
                            if (!"[]".equals(jsonArray.toString())) {
                                contactList = new ArrayList<Contacts>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                    Contacts been = new Contacts();
                                    been.setId(mJSONObject.getString("cid"));
                                    been.setName(mJSONObject.getString("name"));
                                    been.setAvatar(mJSONObject.getString("avatar"));
                                    // The header comes from PinyinUtil applied to the name, and
                                    // PinyinComparator sorts on it.
                                    been.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
                                    Customer customer = new Customer();
                                    // The client name from each row is wrapped in a new Customer
                                    // and attached to the contact.
                                    customer.setName(mJSONObject.getString("clientName"));
                                    been.setCustomer(customer);
                                    contactList.add(been);
                                }
                                // Sorting happens before the adapter is told, so the list is shown
                                // already ordered by initial.
                                Collections.sort(contactList, new PinyinComparator());
                                adapter.notifyDataSetChanged(contactList);
                            } else {
                                adapter.notifyDataSetChanged(new ArrayList<Contacts>());
                            }
                        } else {
                            String error = response.getString("error");

                            // An error containing "E-003" is shown as an expired-login message and
                            // opens LoginActivity; any other error is shown as it was sent.
                            if (error.contains("E-003")) {
                                ToastUtil.toastshort(context, "授权过期，请重新登录");
                                switchActivity(LoginActivity.class, null);
                            } else {
                                ToastUtil.toastshort(context, error);
                            }
                        }
                        // Dismisses the dialog after both the success path and the error path of
                        // an HTTP 200 reply.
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
                // There is no paging state to roll back here, so a failure only closes the dialog
                // and asks the user to retry.
                dialog.dismiss();
                Toast.makeText(mContext, "加载失败，请重试!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON error-body variant hands off to the string variant, with an absent body
                // passed as "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

        });
    }

    private void switchActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(mContext, clazz);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    @SuppressLint("DefaultLocale")
    public class PinyinComparator implements Comparator<Contacts> {
        @SuppressLint("DefaultLocale")
        @Override
        public int compare(Contacts o1, Contacts o2) {
            String py1 = o1.getHeader();
            String py2 = o2.getHeader();

            // 判断是否为空""
            if (isEmpty(py1) && isEmpty(py2)) {
                return 0;
            } else if (isEmpty(py1)) {
                // A blank header always sorts before any non-blank one.
                return -1;
            } else if (isEmpty(py2)) {
                return 1;
            }
            // Both values start as "" so that the compareTo below still has values if the
            // substring calls throw.
            String str1 = "";
            String str2 = "";
            try {
                // Only the first character takes part in the comparison; for example, "Bo" and
                // "Ba" compare as equal.
                str1 = o1.getHeader().toUpperCase().substring(0, 1);
                str2 = o2.getHeader().toUpperCase().substring(0, 1);
            } catch (Exception e) {
                System.out.println("某个str为\" \"" + " 空");
            }
            return str1.compareTo(str2);
        }

        /**
         * True for an empty or all-whitespace string. The argument must not be null, because trim
         * is called on it.
         */
        private boolean isEmpty(String str) {
            return "".equals(str.trim());
        }
    }
}

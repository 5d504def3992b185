/*
 * Loads the company's contacts from the server into a searchable list, sorted by the first letter
 * of each contact's pinyin header, and lets the user tick contacts through the adapter's checkbox
 * callback. The activity runs in one of two modes. When the caller's "visitor_contacts" extra
 * equals ADD_CONTACTS_TO_VISIT, the "提交" text returns the ticked names and ids to the caller.
 * Otherwise a quick-action menu offers adding a contact, opening the card screen, or a bulk-SMS
 * mode where the same text, relabelled "确定", opens the messaging app with the ticked numbers.
 * Every reload goes through getMyContactsByCompanyId, which reads the shared customerId and
 * contactName filters and hands the adapter a new list.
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
import android.view.KeyEvent;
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
import com.branovel.app.adapter.ContactsAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Customer;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.work.AddVisitActivity;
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

public class ContactsActivity extends BaseActivity implements View.OnClickListener, ContactsAdapter.IOnClickCollCheckBoxListener {
    /**
     * Item type given to the adapter for the normal list; onKeyDown restores it when leaving SMS
     * mode.
     */
    public static String ITEM_TYPE="ContactsActivity";
    /**
     * Sent as the "createType" extra when the quick-action add button opens AddCustomerActivity.
     */
    public static String CREATE_CONTACT_MAUAL = "create_contact_manual";
    private EditText et_search;
    private ListView listView;
    private List<Contacts> contactList;
    private ImageView iv_add;
    private TextView tv_title;
    private TextView right_text;
    private Context context;
    private ContactsAdapter adapter;
    private ProgressDialog dialog;
    private String userId, token, companyId;
    private Context mContext;
    /**
     * Must be set before initView runs, because initView uses it to choose the visible controls
     * and the adapter's mode.
     */
    private boolean is_visitor_contacts = false;   //标记是否为拜访选择联系人
    /**
     * Filled and emptied by addContactsToSend, so its order is the tick order that onClick uses
     * when joining names, ids or phone numbers.
     */
    private List<Contacts> selectContacts;    //已选择的联系人
    private List<String> blackList;
    private QuickAction quickAction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        mContext = this;
        context = this;
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // These three values are sent with every contacts request.
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");

        // 调用界面传入的查询条件，其中的 customerId
        Bundle bundle = getIntent().getExtras();
        // Extras are optional; a non-empty "bundle_id" becomes customerId, which later limits
        // every request to that client through the clientId parameter.
        if(bundle != null){
            String visitorContacts = bundle.getString("visitor_contacts");
            if(visitorContacts != null && visitorContacts.equals(AddVisitActivity.ADD_CONTACTS_TO_VISIT)){
                is_visitor_contacts = true;
            }
            if(!TextUtils.isEmpty(bundle.getString("bundle_id"))){
                customerId = bundle.getString("bundle_id");
            }
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate makes the list refresh each time the screen returns
        // to the foreground, for example after adding a contact.
        if(NetworkUtil.isNetworkConnected(context)){
            getMyContactsByCompanyId();
        }else{
            ToastUtil.toastshort(context, "当前无网络");
        }
    }

    private void initView() {

        tv_title = (TextView) findView(R.id.tv_title);
        tv_title.setText("联系人");
        iv_add = (ImageView) findViewById(R.id.iv_add);
        right_text = (TextView)findViewById(R.id.right_text);
        right_text.setText("提交");
        // In visitor mode the submit text is shown instead of the add icon; the text's listener is
        // set in both modes because SMS mode reuses it.
        if(!is_visitor_contacts){
            iv_add.setVisibility(View.VISIBLE);
            iv_add.setOnClickListener(this);
        }else{
            right_text.setVisibility(View.VISIBLE);
        }
        right_text.setOnClickListener(this);

        contactList = new ArrayList<Contacts>();
        listView = (ListView) findViewById(R.id.lv_contacts);
        // The adapter starts on an empty list; each request later hands it a new list through
        // notifyDataSetChanged(list).
        adapter = new ContactsAdapter(this, R.layout.item_contact_list, contactList, true,
                ContactsActivity.ITEM_TYPE,is_visitor_contacts);

        adapter.setCheckBoxClickListener(this);
        listView.setAdapter(adapter);

        selectContacts = new ArrayList<Contacts>();

        et_search = (EditText) findView(R.id.et_search);

        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {}

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends a request with the whole current text as contactName, so typing
                // three characters sends three requests.
                if(s.length() > 0){
                    if(NetworkUtil.isNetworkConnected(context)){
                        contactName = s.toString();
                        getMyContactsByCompanyId();
                    }else{
                        ToastUtil.toastshort(context,"当前无网路");
                    }
                }else{
                    // Clearing the box blanks the list at once, drops the name filter, then
                    // reloads; any customerId filter from the extras still applies.
                    adapter.notifyDataSetChanged(new ArrayList<Contacts>());
                    contactName = "";
                    getMyContactsByCompanyId();
                }
            }

        });
    }

    @Override
    public void back(View v) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.right_text:
                // The label tells the modes apart: "确定" only appears after the send-message menu
                // item is chosen, otherwise the text reads "提交".
                if(selectContacts.size() == 0){
                    ToastUtil.toastshort(context, "请选择联系人！");
                }else{
                    if(right_text.getText().toString().equals("确定")){
                        String mobile = "";
                        // Numbers are joined with ";" so ticks with numbers a, b, c give the
                        // address "a;b;c"; one tick gives just its number with no separator.
                        if(selectContacts.size() == 1){
                            mobile = selectContacts.get(0).getPhoneNum();
                        }else{
                            mobile = selectContacts.get(0).getPhoneNum();
                            for (int i = 1; i < selectContacts.size(); i++) {
                                mobile += ";"+selectContacts.get(i).getPhoneNum();
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("address", mobile); intent.setType("vnd.android-dir/mms-sms");
                        startActivity(intent);
                    }else {
                        String contacts = "";
                        String ids = "";
                        // Names and ids are joined with commas and no trailing comma: ticks (Li,
                        // 7) then (Wang, 9) give "Li,Wang" and "7,9", returned under result code
                        // 102.
                        for(int i=0;i<selectContacts.size();i++){
                            if(i == selectContacts.size()-1){
                                contacts += selectContacts.get(i).getName();
                                ids += selectContacts.get(i).getId();
                            }else{
                                contacts += selectContacts.get(i).getName()+",";
                                ids += selectContacts.get(i).getId()+",";
                            }
                        }
                        Intent data = new Intent();
                        data.putExtra("bundle_string",contacts);
                        data.putExtra("bundle_id",ids);
                        setResult(102,data);
                        finish();
                    }
                }
                break;
            case R.id.iv_add:
                showQuickAction(view);
                break;
            case R.id.btn_add_client:
                // These three buttons sit in the popup built by showQuickAction, so quickAction
                // has been created before any of them can be clicked.
                quickAction.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("createType", CREATE_CONTACT_MAUAL);
                switchActivity(AddCustomerActivity.class, bundle);
                break;
            case R.id.btn_2:
                quickAction.dismiss();
                switchActivity(CardActivity.class, null);
                break;
            case R.id.btn_send_msg:
                quickAction.dismiss();
                // Any item type other than ITEM_TYPE switches the adapter into its message-sending
                // display; the add icon stays hidden until onKeyDown leaves this mode.
                adapter.setItemType("ddd");
                right_text.setText("确定");
                right_text.setVisibility(View.VISIBLE);
                iv_add.setVisibility(View.GONE);
                break;
        }
    }
    public void showQuickAction(View v) {
        // A new popup is built on each tap, and its three buttons send their clicks back to this
        // activity's onClick.
        quickAction = new QuickAction(this, QuickAction.VERTICAL);

        View view = inflater.inflate(
                R.layout.quickaction_client_add, null, false);

        Button btn_add_contacts = (Button) view.findViewById(R.id.btn_add_client);
        btn_add_contacts.setOnClickListener(this);

        Button btn_send_msg = (Button) view.findViewById(R.id.btn_send_msg);
        btn_send_msg.setOnClickListener(this);

        Button btn_2 = (Button) view.findViewById(R.id.btn_2);
        btn_2.setOnClickListener(this);

        quickAction.setContentView(view);
        quickAction.show(v);
    }
    @SuppressLint("DefaultLocale")
    public class PinyinComparator implements Comparator<Contacts>{
        //排序比较
        @Override
        @SuppressLint("DefaultLocale")
        public int compare(Contacts o1, Contacts o2) {
            // Contacts with a blank header sort first; otherwise only the first upper-cased
            // character is compared, so "Li" and "Liu" compare equal and, as Collections.sort is
            // stable, keep their server order.
            String py1 = o1.getHeader();
            String py2 = o2.getHeader();

            if(isEmpty(py1) && isEmpty(py2)){
                return 0;
            }else if(isEmpty(py1)){
                return -1;
            }else if(isEmpty(py2)){
                return 1;
            }else {//如果两个字符串都有值，那么截取第一个字符进行比较
                String str1 = "";
                String str2 = "";
                try{
                    str1 = o1.getHeader().toUpperCase().substring(0, 1);
                    str2 = o2.getHeader().toUpperCase().substring(0, 1);
                }catch(Exception e){
                    System.out.println("某个str为\" \" 空");
                }
                return str1.compareTo(str2);
            }
        }

        private boolean isEmpty(String str){
            // A header made only of spaces counts as empty, because it is trimmed before the
            // check.
            return "".equals(str.trim());
        }
    }
    /**==============================获取公司的联系人网络请求 start================================*/
    private String customerId,contactName;
    /**
     * The two optional filters are added only when non-empty, so with no customerId and no search
     * text the request returns all of the company's contacts.
     */
    private void getMyContactsByCompanyId() {
        RequestParams rp = new RequestParams();
        rp.put("apikey",Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);
        if(!TextUtils.isEmpty(customerId)){
            rp.put("clientId", customerId);
        }
        if(!TextUtils.isEmpty(contactName)){
            rp.put("contactName", contactName);
        }
        // The spinner shown here is dismissed on the failure paths, on a JSON parse error, and
        // after handling a 200 response.
        dialog.show();
        ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getMyContactsByCompanyId", rp,new JsonHttpResponseHandler("UTF-8") {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if(statusCode == 200){
                                // An empty "error" string marks success; any other value is either
                                // an expired-login code or a message shown to the user.
                                if(response.getString("error").equals("")){
                                    JSONArray jsonArray = response.getJSONArray("list");
                                    // An empty list is detected by its JSON text "[]" and the
                                    // adapter is given an empty list, so stale results from an
                                    // earlier search disappear.
                                    if(!"[]".equals(jsonArray.toString())){
                                        // A fresh list is built on every success, so the field
                                        // always points at the list most recently handed to the
                                        // adapter.
                                        contactList = new ArrayList<Contacts>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                            Contacts been = new Contacts();
                                            been.setId(mJSONObject.getString("cid"));
                                            been.setName(mJSONObject.getString("name"));
                                            been.setAvatar(mJSONObject.getString("avatar"));
                                            been.setPosition(mJSONObject.getString("position"));
                                            been.setPhoneNum(mJSONObject.getString("phoneNum"));
                                            been.setWeixin(mJSONObject.getString("weixin"));
                                            been.setQq(mJSONObject.getString("qq"));
                                            // The header, derived from the name by PinyinUtil, is
                                            // the key PinyinComparator sorts on.
                                            been.setHeader(PinyinUtil.getHeadCharOfName(mJSONObject.getString("name")));
                                            // Only the client's name is kept, wrapped in a
                                            // Customer so the adapter can show which client the
                                            // contact belongs to.
                                            Customer customer = new Customer();
                                            customer.setName(mJSONObject.getString("clientName"));
                                            been.setCustomer(customer);
                                            contactList.add(been);
                                        }
                                        Collections.sort(contactList, new PinyinComparator() {
                                        });
                                        adapter.notifyDataSetChanged(contactList);
                                    }else{
                                        adapter.notifyDataSetChanged(new ArrayList<Contacts>());
                                    }
                                }else{
                                    String error = response.getString("error");
                                    // Error text containing "E-003" sends the user to
                                    // LoginActivity instead of just showing the message.
                                    if(error.contains("E-003")){
                                        ToastUtil.toastshort(context,"授权过期，请重新登录");
                                        switchActivity(LoginActivity.class, null);
                                    }else{
                                        ToastUtil.toastshort(context, error);
                                    }
                                }
                                dialog.dismiss();
                            }
                        }catch (JSONException e) {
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
                        // The JSON failure variant forwards to the string variant so both show the
                        // same toast; a null errorResponse becomes the text "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });
    }
    /**==============================获取公司的联系人网络请求end===============================**/

    /**====================== IOnClickCollCheckBoxListener 接口实现 start ========================*/
    @Override
    public void addContactsToSend(Contacts contact, boolean isChecked) {
        // Unchecking removes the first element equal to the contact, leaving any other ticks in
        // place.
        if(isChecked){
            selectContacts.add(contact);
        }else{
            selectContacts.remove(contact);
        }
    }

    @Override
    public void chooseContact(Contacts contact) {   //选择单个联系人在这里不用实现

    }
    /**====================== IOnClickCollCheckBoxListener 接口实现 end ==========================*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While in SMS mode a key press leaves that mode instead of closing the screen: it
        // restores the normal item type and "提交" label, forgets the ticks, hides the text and
        // shows the add icon, then returns false.
        if(right_text.getText().toString().equals("确定")){
            adapter.setItemType(ContactsActivity.ITEM_TYPE);
            right_text.setText("提交");
            selectContacts.clear();
            right_text.setVisibility(View.GONE);
            iv_add.setVisibility(View.VISIBLE);
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}

/*
 * Lists the approval records tied to one colleague, fetched page by page from the server and shown
 * in a pull-to-refresh XListView. onCreate reads the signed-in user's id, token and company id
 * from Preferences. It takes the colleague from the host activity's "user" intent extra when one
 * is present, and otherwise from setUser. onCreateView builds the list and requests page 1;
 * pull-to-refresh requests page 1 again, and reaching the bottom requests the next page while
 * pages remain. getApproval's response handler turns each JSON item into an Approval with its
 * User, category and replies, then either replaces or appends the adapter's rows and stops the
 * list's refresh or load-more indicator.
 */
package com.branovel.app.fx.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.ApprovalAdapter;
import com.branovel.app.domain.Approval;
import com.branovel.app.domain.ApprovalReply;
import com.branovel.app.domain.Approvalcategory;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentApproveColleague extends QFragment implements
        XListView.IXListViewListener {

    private ImageView iv_back;
    private TextView tv_title;
    private ImageView ib_edit;
    private View rootView;
    private Context context, mContext;
    private QuickAction quickAction;
    private String userId, token, companyId;

    private XListView lv_approve;
    private List<Approval> mApprovalList;
    private ApprovalAdapter mApprovalAdapter;
    /**
     * Next page that onBottom will ask for; it starts at 2 because initData and onRefresh always
     * load page 1.
     */
    private int nextPage = 2;
    /**
     * Total page count taken from the last response with a non-empty list; it is 0 until then, so
     * onBottom reports no more data until a page has arrived.
     */
    private int pagesize;
    private ProgressDialog dialog;
    private AsyncHttpClient ahc;
    /**
     * Colleague whose approvals are listed; its id is sent as colleagueId, so it must be non-null
     * before the first request made from onCreateView.
     */
    private User colleague;

    /**
     * Alternative to the intent extra that must be called before the fragment is created; onCreate
     * replaces this value whenever the activity intent carries a "user" extra.
     */
    public void setUser(User colleague) {
        this.colleague = colleague;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both context fields point at the host activity, which the preferences, dialog, adapter,
        // toasts and HTTP calls all use.
        context = mContext = getActivity();
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey(
                "token");
        companyId = Preferences.getInstance(context).getStringKey(
                "companyid");

        // The intent extra takes precedence over any colleague set through setUser.
        if (getActivity().getIntent().hasExtra("user")) {
            colleague = (User) getActivity().getIntent().getSerializableExtra(
                    "user");
        }

        dialog = new ProgressDialog(context);
        dialog.setMessage("正在加载...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // One client is shared by every page request this fragment makes.
        ahc = new AsyncHttpClient();

    }

    /**
     * Layout resource id supplied to the QFragment base class, whose onCreateView yields rootView
     * below.
     */
    @Override
    protected int generateLayoutId() {
        return R.layout.activity_approve;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView must exist before initView runs, since every view lookup goes through it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        initData();
        return rootView;
    }

    private void initView() {
        lv_approve = (XListView) rootView.findViewById(R.id.lv_approve);
        mApprovalAdapter = new ApprovalAdapter(context);
        lv_approve.setAdapter(mApprovalAdapter);
        lv_approve.setXListViewListener(this);
        // Footer pull-to-load is off, so further pages are requested only from onBottom.
        lv_approve.setPullLoadEnable(false);
    }

    private void initData() {
        // With no connection nothing is requested and the dialog is not shown, so the list stays
        // empty until a refresh.
        if (NetworkUtil.isNetworkConnected(context)) {
            getApproval(1, 0);
            // The post is asynchronous, so the dialog is shown before its response handler can
            // dismiss it.
            dialog.show();
        } else {
            ToastUtil.toastshort(context, "当前无网络");
        }
    }

    @Override
    public void onRefresh() {
        // The refresh timestamp is updated even when the device is offline.
        lv_approve.setRefreshTime(Constant.dateFormat.format(new Date()));
        if (NetworkUtil.isNetworkConnected(context)) {
            getApproval(1, 0);
            // Page 1 is being reloaded, so paging restarts at page 2; for example, after pages 1
            // to 3 were shown, the next onBottom asks for page 2 again.
            nextPage = 2;
        } else {
            ToastUtil.toastshort(context, "当前无网络");
        }

    }

    @Override
    public void onLoadMore() {
        // Paging is driven by onBottom instead.

    }

    @Override
    public void onBottom() {
        // Example: with pagesize 3 and nextPage 2, two onBottom calls request pages 2 and 3 and
        // leave nextPage at 4, so a third call only shows the no-more-data toast and stops the
        // footer.
        if (nextPage <= pagesize) {
            getApproval(nextPage, 1);
            nextPage++;
        } else {
            ToastUtil.toastshort(context, "没有更多数据了!");
            lv_approve.stopLoadMore();
        }

    }

    /**
     * 获取审批数据
     */
    private void getApproval(int pageNo, final int what) {
        // Sends the caller's credentials plus the colleague id and page number; what is 0 for a
        // refresh that replaces the list and 1 for a page that is appended after it.
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token",token);
        rp.put("colleagueId", colleague.getId());
        rp.put("pageNo", pageNo);
        ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/getApprovalsByColleagueId",
                rp, new JsonHttpResponseHandler("UTF-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (statusCode == 200) {
                                // An empty "error" string marks success, and any other value is
                                // treated as an error message.
                                if (response.getString("error").equals("")) {
                                    JSONArray jsonArray = response
                                            .getJSONArray("list");
                                    // An empty page is detected by comparing the array's JSON text
                                    // with "[]"; pagesize is updated only for non-empty pages.
                                    if (!"[]".equals(jsonArray.toString())) {
                                        pagesize = response
                                                .getInt("totalPageSize");
                                        // A fresh list is built for each response, so the adapter
                                        // receives only this page's items.
                                        mApprovalList = new ArrayList<Approval>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject mJSONObject = jsonArray
                                                    .getJSONObject(i);
                                            Approval approval = new Approval();
                                            approval.setId(mJSONObject
                                                    .getString("cid"));
                                            approval.setContent(mJSONObject
                                                    .getString("content"));
                                            // The status arrives as a string and is parsed to an
                                            // int.
                                            approval.setStatus(Integer.parseInt(mJSONObject
                                                    .getString("status")));
                                            approval.setExaminerId(mJSONObject
                                                    .getString("examinerId"));
                                            approval.setExaminer(mJSONObject
                                                    .getString("examiner"));
                                            approval.setCcList(mJSONObject
                                                    .getString("ccList"));
                                            approval.setUploadImages(mJSONObject
                                                    .getString("uploadImages"));
                                            approval.setUploadVoice(mJSONObject
                                                    .getString("uploadVoice"));
                                            approval.setLocation(mJSONObject
                                                    .getString("location"));
                                            approval.setContactsList(mJSONObject
                                                    .getString("contactsList"));
                                            approval.setClientList(mJSONObject
                                                    .getString("clientList"));
                                            approval.setVoiceTime(mJSONObject
                                                    .getString("voiceTime"));
                                            approval.setCreatedTime(mJSONObject
                                                    .getString("createdTime"));
                                            // The approval's author is built from the item's uid,
                                            // avatar and name fields.
                                            User user = new User();
                                            user.setId(mJSONObject
                                                    .getString("uid"));
                                            user.setAvatar(mJSONObject
                                                    .getString("avatar"));
                                            user.setNick(mJSONObject
                                                    .getString("name"));
                                            approval.setUser(user);
                                            Approvalcategory approvalcategory = new Approvalcategory();
                                            approvalcategory
                                                    .setName(mJSONObject
                                                            .getString("categoryName"));
                                            approval.setApprovalcategory(approvalcategory);

                                            // getJSONArray throws JSONException when "replylist"
                                            // is missing or not an array, which abandons the whole
                                            // response through the catch below.
                                            JSONArray ja = mJSONObject
                                                    .getJSONArray("replylist");
                                            // Items with no replies get no reply list set here.
                                            if (!"[]".equals(ja.toString())) {
                                                List<ApprovalReply> list = new ArrayList<ApprovalReply>();
                                                for (int j = 0; j < ja
                                                        .length(); j++) {
                                                    ApprovalReply mApprovalReply = new ApprovalReply();
                                                    JSONObject jb = ja
                                                            .getJSONObject(j);
                                                    mApprovalReply.setId(jb
                                                            .getString("cid"));
                                                    mApprovalReply
                                                            .setContent(jb
                                                                    .getString("content"));
                                                    mApprovalReply.setName(jb
                                                            .getString("name"));
                                                    mApprovalReply
                                                            .setCreatedTime(jb
                                                                    .getString("createdTime"));
                                                    list.add(mApprovalReply);
                                                }
                                                approval.setmApprovalReplyList(list);

                                            }

                                            mApprovalList.add(approval);
                                        }

                                        // 0 = refresh (replace), otherwise append the next page
                                        if (what == 0) {
                                            mApprovalAdapter
                                                    .notifyDataSetChanged(mApprovalList);
                                            lv_approve.stopRefresh();
                                        } else {
                                            mApprovalAdapter
                                                    .addData(mApprovalList);
                                            lv_approve.stopLoadMore();
                                        }
                                    } else {
                                        // An empty page clears the list on refresh but leaves the
                                        // existing rows untouched when appending.
                                        if (what == 0) {
                                            mApprovalAdapter
                                                    .notifyDataSetChanged(new ArrayList<Approval>());
                                            lv_approve.stopRefresh();
                                        } else {
                                            lv_approve.stopLoadMore();
                                        }
                                    }
                                    // The dialog is dismissed on every successful response,
                                    // whether or not the page had items.
                                    dialog.dismiss();
                                } else {
                                    String error = response.getString("error");
                                    // An error containing "E-003" sends the user to LoginActivity,
                                    // and any other error text is shown as a toast as it is.
                                    if (error.contains("E-003")) {
                                        ToastUtil.toastshort(context, "授权过期，请重新登录");
                                        switchActivity(
                                                LoginActivity.class,
                                                null);
                                    } else {
                                        ToastUtil.toastshort(context, error);

                                    }
                                    // Both indicators are stopped because the request may have
                                    // been either a refresh or a load-more.
                                    lv_approve.stopRefresh();
                                    lv_approve.stopLoadMore();
                                }

                                dialog.dismiss();

                            }

                        } catch (JSONException e) {
                            // A malformed response ends the loading state the same way a server
                            // error does, without touching the current list.
                            dialog.dismiss();
                            lv_approve.stopRefresh();
                            lv_approve.stopLoadMore();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        // On a transport or HTTP failure the list keeps its current rows and a
                        // network-check toast is shown.
                        throwable.printStackTrace();
                        dialog.dismiss();
                        lv_approve.stopRefresh();
                        lv_approve.stopLoadMore();
                        Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG)
                                .show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Routes JSON-bodied failures into the string overload so both failure
                        // kinds share one path; a null body becomes the text "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });

    }

    /**
     * Opens the given activity from this fragment, copying the bundle's extras into the intent
     * only when a bundle is given.
     */
    private void switchActivity(Class<?> cls, Bundle bd) {
        Intent to = new Intent(context, cls);
        if (bd != null) {
            to.putExtras(bd);
        }
        startActivity(to);
    }

}

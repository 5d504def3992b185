/*
 * A generic pick-one list. launchChooser stores the caller's callback in a static field and starts
 * the activity with a url and a title in the intent. onCreate reads the login values and those
 * extras, builds the list and posts to the url. Each returned JSON object becomes a row whose text
 * comes from the callback's getName, and tapping a row passes that object to the callback's
 * onClick and finishes. Because the callback is static, only one chooser can be pending at a time,
 * and a later launchChooser replaces the earlier callback.
 */
package com.branovel.app.fx.idea.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.work.QAdapter;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleChooseActivity extends BaseActivity implements View.OnClickListener {

    Context context;

    String url;
    String title;

    ListView listview;

    QAdapter<JSONObject> adapter;

    private String companyId;
    //用户id
    private String userId;
    //TOKEN
    private String token;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (bean == null) { // 进程被系统回收后恢复：选择结果已无处可回
            finish();
            return;
        }
        // Order matters: initData sets context, which initViews needs to build the dialog and
        // rows, and loadData uses that dialog and the values read in initData.
        setContentView(R.layout.activity_simple_chooser);
        initData();
        initViews();
        loadData();
    }

    private void initData() {
        context = this;

        // 获取登录信息
        userId = Preferences.getInstance(context).getStringKey("userid");
        token = Preferences.getInstance(context).getStringKey("token");
        companyId = Preferences.getInstance(context).getStringKey("companyid");

        // url is the full address posted to; no path is added to it.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");

    }

    private void initViews() {
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在提交...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        TextView titleView = (TextView) findView(R.id.tv_title);
        titleView.setText(title);
        // Within this class only the back icon is given this listener, and onClick treats any
        // click as back.
        findView(R.id.iv_back).setOnClickListener(this);

        listview = (ListView) findView(R.id.listview);
        listview.setAdapter(adapter = new QAdapter<JSONObject>() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 has a TextView as its root, which is why the row view is cast
                // directly below.
                if (convertView == null) {
                    convertView = LayoutInflater.from(SimpleChooseActivity.this.context).inflate(android.R.layout.simple_list_item_1, null);
                }
                final JSONObject object = mData.get(position);
                ((TextView) convertView).setText(bean.getName(object));
                convertView.setBackgroundColor(Color.WHITE);
                // Set on every bind so a recycled row reports the object it now shows, not the one
                // it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bean.onClick(object);
                        finish();
                    }
                });
                return convertView;
            }

        });
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    /**
     * Posts only the login values, since the endpoint comes from the intent url. The dialog spins
     * until the reply is handled.
     */
    private void loadData() {
        RequestParams rp = new RequestParams();
        rp.put("apikey", Constant.API_KEY);
        rp.put("userId", userId);
        rp.put("companyId", companyId);
        rp.put("token", token);

        dialog.show();
        ahc.post(this, url, rp,
                new JsonHttpResponseHandler("UTF-8") {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (statusCode == 200) {
                                if (response.getString("error").equals("")) {
                                    dialog.dismiss();
                                    JSONArray jsonArray = response
                                            .getJSONArray("list");
                                    List<JSONObject> list = new ArrayList<>();
                                    // An empty array prints as [], so no rows are copied and the
                                    // adapter receives an empty list.
                                    if (!"[]".equals(jsonArray.toString())) {// 返回json数组项大于0
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray
                                                    .getJSONObject(i);
                                            list.add(object);
                                        }
                                    }
                                    adapter.setData(list);
                                } else {
                                    String error = response.getString("error");
                                    // An error containing E-003 switches to the login screen;
                                    // other error text is shown as a toast and the list is left
                                    // unchanged.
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
                            // A missing error or list key ends here: the dialog closes with no
                            // message shown.
                            dialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        throwable.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(context, "获取数据失败!",
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Delegates to the string variant; a null errorResponse becomes the text
                        // "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });
    }

    /**
     * Set by launchChooser before the activity starts and read in onCreate; null means no caller
     * is waiting for a choice.
     */
    static private IBean bean;

    /**
     * The callback is stored before startActivity so that onCreate finds it.
     */
    public static void launchChooser(Context context, String url, String title, IBean callback) {
        Intent intent = new Intent(context, SimpleChooseActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        bean = callback;
        context.startActivity(intent);
    }

    /**
     * Callers supply the row text for each JSON object and the action for the chosen one.
     */
    public static abstract class IBean {
        public abstract String getName(JSONObject object);

        public abstract void onClick(JSONObject object);

    }
}

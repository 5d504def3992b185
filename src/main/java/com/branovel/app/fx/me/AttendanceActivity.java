/*
 * Shows the signed-in user's check-in records and their late and early counts, optionally narrowed
 * to a date range. onCreate reads the user id, token and company id from Preferences, builds the
 * views and, when a network is present, calls getMyCheckin. The header menu opens a QuickAction
 * popup with two date fields; DatePickerDialog callbacks fill these fields and the startTime and
 * endTime fields, and the popup's button calls getMyCheckin again. getMyCheckin sends the range
 * when it is set, fills the Attendance2Adapter and the two count labels from the response, and
 * stores the on-duty and off-duty values in static fields of Constant.
 */
package com.branovel.app.fx.me;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.Attendance2Adapter;
import com.branovel.app.domain.Checkin;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.londatiga.android.QuickAction;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends BaseActivity implements OnClickListener {

	private Context context;
	private String dateString;
	private ImageView id_left_img;
	private ImageView id_right_img;
	private TextView t_title;
	private LinearLayout id_left_line;

	private QuickAction quickAction;
	private LinearLayout comment_menu_more_liner;
	private Calendar calendar;

	private int mYear, mMonth, mDay;
	private GridView gv_attence;
	private String companyId;
	private ProgressDialog dialog;
	private List<Checkin> mCheckinList;
	private ListView attendance_list;
	private Attendance2Adapter attendanceAdapter;
	private String userId;
	private String token;
	private TextView tv_late_count;
	private TextView tv_early_count;
	private int early_count;
	private int late_count;
	private String startTime;
	private String endTime;
	private int pagesize;
	EditText edit_begin;
	EditText edit_end;
	private int nextPage = 2;
	/**
	 * Parses the yyyy-MM-dd strings built in onDateSet. Those strings are unpadded, such as
	 * "…-3-5", and still parse, because SimpleDateFormat ignores the number of pattern letters
	 * when parsing fields that are not adjacent.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// One ProgressDialog serves every getMyCheckin call: the call shows it and the response
		// callbacks dismiss it.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");

		setContentView(R.layout.activity_attendance);
		initView();

		// With no network, the list stays empty until the popup's filter button runs a request
		// while connected.
		if (NetworkUtil.isNetworkConnected(context)) {
			getMyCheckin(1,0);
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	public void initView() {
		tv_late_count = (TextView) findView(R.id.tv_late_count);
		tv_early_count = (TextView) findView(R.id.tv_early_count);
		attendance_list = (ListView) findViewById(R.id.attendance_list);
		id_left_line = (LinearLayout) findViewById(R.id.id_left_line);
		comment_menu_more_liner = (LinearLayout) findViewById(R.id.comment_menu_more_liner);
		// Makes the header menu area visible and tappable; onClick opens the date-filter popup
		// anchored to it.
		comment_menu_more_liner.setVisibility(View.VISIBLE);
		id_left_img = (ImageView) findViewById(R.id.id_left_img);
		id_right_img = (ImageView) findViewById(R.id.id_right_img);
		id_left_img.setVisibility(View.VISIBLE);
		t_title = (TextView) findViewById(R.id.t_title);
		t_title.setText("考勤");
		id_left_line.setOnClickListener(this);
		comment_menu_more_liner.setOnClickListener(this);
		attendanceAdapter = new Attendance2Adapter(context);
		attendance_list.setAdapter(attendanceAdapter);
		// Builds the popup once. edit_begin and edit_end keep pointing at its fields for the life
		// of the activity.
		showSettingMenu();

	}

	private void showSettingMenu() {
		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		View view = inflater.inflate(R.layout.setting_comment_menu, null,
				false);
		edit_begin = (EditText) view.findViewById(R.id.edit_begin);
		edit_end = (EditText) view.findViewById(R.id.edit_end);
		Button screeningBut = (Button) view.findViewById(R.id.screening_but);
		edit_begin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendar = Calendar.getInstance();
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				// Preselects the previous day, which is the latest date onDateSet accepts.
				mDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;

				new DatePickerDialog(context, R.style.AppTheme_Dialog, new DateSetListener(0), mYear, mMonth, mDay)
						.show();
			}
		});
		edit_end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendar = Calendar.getInstance();
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				mDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;

				// Same picker with which = 1, so the chosen date goes to the end field.
				new DatePickerDialog(context, R.style.AppTheme_Dialog, new DateSetListener(1), mYear, mMonth, mDay)
						.show();
			}
		});
		screeningBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String beginTime = edit_begin.getText().toString();
				String endTime = edit_end.getText().toString();
				// Both fields must be non-empty. The request itself reads the startTime and
				// endTime fields set in onDateSet, not these locals.
				if (beginTime == null || beginTime.equals("")) {
					ToastUtil.toastshort(context, "请输入起始日期！");
				} else if (endTime == null || endTime.equals("")) {
					ToastUtil.toastshort(context, "请输入结束日期！");
				} else {

					if (NetworkUtil.isNetworkConnected(context)) {
						// Reloads from the first page; the popup closes only when a request is
						// actually sent.
						getMyCheckin(1,0);
						quickAction.dismiss();
					} else {
						ToastUtil.toastshort(context, "当前无网络");
					}

				}

			}
		});

		quickAction.setContentView(view);
	}

	/**
	 * Zero-pads to two digits so the dates sent to the server match yyyy-MM-dd: 3 gives "03", and
	 * 12 stays "12".
	 */
	public String parseNum(int i) {
		return i < 10 ? "0" + i : "" + i;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_left_line:
			finish();
			break;
		case R.id.comment_menu_more_liner:
			quickAction.show(v);
			break;
		}
	}

	// which: 0 picks the start date, 1 picks the end date
	class DateSetListener implements OnDateSetListener {

		int which;

		DateSetListener(int which) {
			this.which = which;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			// DatePicker months are zero-based: a picked March arrives as 2 and is stored as 3.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			dateString = mYear + "-" + mMonth + "-" + mDay;
			Date date = null;

			try {
				date = df.parse(dateString);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Counts whole days, truncated, from midnight of the chosen date to now. Picking today
			// gives 0 and is rejected; yesterday gives 1 (24 to 48 hours) and is accepted.
			int days = (int) ((new Date().getTime() - date.getTime()) / (24 * 60 * 60 * 1000));
			if (which == 0) {
				if (days <= 0) {
					ToastUtil.toastshort(context, "请选择正确的起始日期");
				} else {
					// The padded string fills the field and is also kept for getMyCheckin. A
					// rejected pick leaves the previous value in both places.
					startTime = mYear + "-" + parseNum(mMonth) + "-" + parseNum(mDay);
					edit_begin.setText(startTime);

				}
			} else if (which == 1) {
				if (days <= 0) {
					ToastUtil.toastshort(context, "请选择正确的结束日期");
				} else {
					endTime = mYear + "-" + parseNum(mMonth) + "-" + parseNum(mDay);
					edit_end.setText(endTime);
					try {
						// Reads the start back from its field. If that field is still empty,
						// parsing throws and the range check is skipped, so the end date stays
						// set.
						Date beginTime = df.parse(edit_begin.getText().toString());
						Date endTime = df.parse(edit_end.getText().toString());
						// Negative only when the end is before the start; equal dates give 0 and
						// pass.
						int screeningDays = (int) ((endTime.getTime() - beginTime.getTime()) / (24 * 60 * 60 * 1000));
						if (screeningDays < 0) {
							ToastUtil.toastshort(context, "请输入正确的开始日期或结束时间");
							// Clearing the end field makes the filter button refuse to run until a
							// new end date is picked.
							edit_end.setText("");
							edit_end.setText("");
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Posts the API key, user id, company id and token, plus startTime and endTime when they are
	 * non-empty. Without them the request carries no range.
	 */
	private void getMyCheckin(int pageNo, int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		if (!TextUtils.isEmpty(startTime))
			rp.put("startTime", startTime);
		if (!TextUtils.isEmpty(endTime))
			rp.put("endTime", endTime);
		dialog.show();

		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkme/getAllCheckinRecordByUserId", rp,
				new JsonHttpResponseHandler("UTF-8") {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (statusCode == 200) {
						// An empty error string means success. Any other value is shown to the
						// user, and a value containing E-003 also switches to LoginActivity.
						if (response.getString("error").equals("")) {
							JSONArray jsonArray = response.getJSONArray("list");
							// Kept in static fields of Constant, so these values outlive this
							// activity.
							Constant.ONDUTY = response.getString("onduty");
							Constant.OFFDUTY = response.getString("offduty");
							tv_late_count.setText(response.getString("lateCount"));
							tv_early_count.setText(response.getString("earlyCount"));
							// An empty result array clears the adapter, so a filter with no
							// matches shows an empty list instead of the previous results.
							if (!"[]".equals(jsonArray.toString())) {
								// A fresh list is built for each response, so new results replace
								// what is shown rather than adding to it.
								mCheckinList = new ArrayList<Checkin>();

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject mJSONObject = jsonArray.getJSONObject(i);
									Checkin been = new Checkin();
									been.setId(mJSONObject.getString("cid"));
									been.setDate(mJSONObject.getString("date"));
									been.setArriveTime(mJSONObject.getString("arriveTime"));
									been.setLeaveTime(mJSONObject.getString("leaveTime"));
									been.setArriveAddress(mJSONObject.getString("arriveAddress"));
									been.setLeaveAddress(mJSONObject.getString("leaveAddress"));
									been.setWork(mJSONObject.getString("iswork"));

									mCheckinList.add(been);
								}

								attendanceAdapter.notifyDataSetChanged(mCheckinList);
							} else {
								attendanceAdapter.notifyDataSetChanged(new ArrayList<Checkin>());
							}
							dialog.dismiss();
						} else {

							String error = response.getString("error");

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
				// Sends JSON error bodies through the string overload, so both kinds of failure
				// dismiss the dialog and show the same toast.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

		});

	}
}

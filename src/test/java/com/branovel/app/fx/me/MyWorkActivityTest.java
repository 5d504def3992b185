/*
 * Robolectric tests of the 工作 screen opened from the 我 tab: starting an approval with an approver
 * and a cc range, agreeing and refusing as the approver, paging and refreshing the to-do list, the
 * attendance list and its date filter, and the expired-token path to login. openWork signs in and
 * rebuilds MainActivity each time, so one test can switch between the applicant and the approver.
 * items waits for the list to fill, and row builds a fresh row view for a given approval, user or
 * department so its texts and buttons can be read and clicked. Expected to-do ids come from the
 * seeded approvals through waitingFor, and approval returns the seeded object itself, so a test
 * can change it before opening a screen.
 */
package com.branovel.app.fx.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.domain.Approval;
import com.branovel.app.domain.Checkin;
import com.branovel.app.domain.Department;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.contacts.ColleagueDetailActivity;
import com.branovel.app.fx.contacts.ColleaguesActivity;
import com.branovel.app.fx.contacts.SearchContactsActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.work.ChooseUsersActivity;
import com.branovel.app.fx.work.SelectSendRangeActivity;
import com.branovel.app.fx.work.VisitActivity;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class MyWorkActivityTest extends StandInTest {

	/** MainActivity's "我" tab → 工作 row. */
	private MyWorkActivity openWork(String account) {
		signIn(account);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		ShadowLooper.idleMainLooper();
		click(main, R.id.llyt_work);
		Intent intent = nextStarted(main);
		assertEquals(MyWorkActivity.class.getName(), intent.getComponent().getClassName());
		// Checking the started class first makes a wrong row fail here rather than later in setup.
		return Robolectric.buildActivity(MyWorkActivity.class, intent).setup().get();
	}

	/** The list's items (XListView adds a header and a footer) once the stand-in has answered. */
	private static List<Object> items(final ListView lv, final int atLeast) throws Exception {
		// The wait subtracts the 2 positions of the header and footer; null items are then
		// skipped.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 2 >= atLeast);
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) != null) l.add(lv.getAdapter().getItem(i));
		}
		return l;
	}

	private static List<String> ids(ListView lv, int atLeast) throws Exception {
		List<String> l = new ArrayList<>();
		// Every item is cast to Approval, so ids only fits approval lists.
		for (Object o : items(lv, atLeast)) l.add(((Approval) o).getId());
		return l;
	}

	/** The row of the item whose id / name is key, as the list's adapter makes it. */
	private static View row(ListView lv, String key) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// && binds tighter than ||, so each instanceof is paired with its own key check: an
			// Approval by id, a User by nick, a Department by name; the first match wins.
			if (o instanceof Approval && key.equals(((Approval) o).getId()) || o instanceof User
					&& key.equals(((User) o).getNick()) || o instanceof Department && key.equals(((Department) o).getName())) {
				return a.getView(i, null, lv);
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ListView toDo(MyWorkActivity work) {
		return (ListView) work.findViewById(R.id.lv_approve);
	}

	private static JSONObject approval(String cid) {
		for (Object o : server.data().getJSONArray("approvals")) {
			if (cid.equals(((JSONObject) o).getString("cid"))) return (JSONObject) o;
		}
		throw new AssertionError("no approval " + cid);
	}

	/** The seeded approvals waiting for this account, newest first. */
	private static List<String> waitingFor(String account) {
		List<JSONObject> l = new ArrayList<>();
		for (Object o : server.data().getJSONArray("approvals")) {
			JSONObject a = (JSONObject) o;
			// An approval waits for the account when its examinerId is the account's cid and its
			// status is "0"; the ids are then ordered by createdTime, newest first.
			if (employee(account).getString("cid").equals(a.getString("examinerId")) && "0".equals(a.getString("status"))) l.add(a);
		}
		l.sort((a, b) -> Long.compare(b.getLongValue("createdTime"), a.getLongValue("createdTime")));
		List<String> ids = new ArrayList<>();
		for (JSONObject a : l) ids.add(a.getString("cid"));
		return ids;
	}

	@Test
	public void startsAnApprovalWithApproverAndCcThatWaitsForTheApprover() throws Exception {
		MyWorkActivity work = openWork("zhangwei");
		click(work, R.id.tab_apply);
		((EditText) work.findViewById(R.id.et_content)).setText("下周一去宁波拜访客户，申请用车。");
		click(work, R.id.tv_examiner);
		// The approver is picked in a screen started for a result; its result is handed back to
		// the 工作 screen with receiveResult.
		Intent pick = shadowOf(work).getNextStartedActivityForResult().intent;
		ChooseUsersActivity users = Robolectric.buildActivity(ChooseUsersActivity.class, pick).setup().get();
		ListView list = (ListView) users.findViewById(R.id.listview);
		assertEquals(server.data().getJSONArray("employees").size(), items(list, 7).size());
		click(users, R.id.et_search);
		assertEquals(SearchContactsActivity.class.getName(), nextStarted(users).getComponent().getClassName());
		row(list, "李明").performClick();
		// Result code 4 is what the user list returns on a row click, and it is passed back
		// unchanged.
		assertEquals(4, shadowOf(users).getResultCode());
		shadowOf(work).receiveResult(pick, 4, shadowOf(users).getResultIntent());
		assertEquals("审批人：李明", text(work.getWindow().getDecorView(), R.id.tv_examiner));

		click(work, R.id.tv_cc);
		Intent cc = shadowOf(work).getNextStartedActivityForResult().intent;
		SelectSendRangeActivity range = Robolectric.buildActivity(SelectSendRangeActivity.class, cc).setup().get();
		// Idling lets the send-range screen's fragments create their views; fragment 0 holds
		// colleagues and fragment 1 departments.
		ShadowLooper.idleMainLooper();
		ListView colleagues = (ListView) range.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.xl_listview);
		ListView departments = (ListView) range.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.xl_listview);
		items(colleagues, 7);
		assertEquals(server.data().getJSONArray("departments").size(), items(departments, 4).size());
		row(colleagues, "陈静").performClick();
		// A department is chosen through its checkbox, not the row.
		row(departments, "市场部").findViewById(R.id.cb_select_department).performClick();
		click(range, R.id.right_text);
		assertEquals(6, shadowOf(range).getResultCode());
		shadowOf(work).receiveResult(cc, 6, shadowOf(range).getResultIntent());
		assertEquals("抄送：1个同事 ,1个部门", text(work.getWindow().getDecorView(), R.id.tv_cc));

		click(work, R.id.btn_submit);
		waitUntil(() -> "提交成功".equals(toast()));
		// A successful submit clears the content field.
		assertEquals("", ((EditText) work.findViewById(R.id.et_content)).getText().toString());

		ListView waiting = toDo(openWork("liming"));
		// The to-do list is newest first, so its first id is the approval just submitted.
		String id = ids(waiting, 4).get(0);
		View row = row(waiting, id);
		assertEquals("张伟", text(row, R.id.tv_name));
		// The shown content is the text followed by the cc names, each after an @.
		assertEquals("下周一去宁波拜访客户，申请用车。 @陈静@市场部", text(row, R.id.tv_apply_content));
		assertEquals("已提交，待李明审批", text(row, R.id.tv_examiner));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_approve_btn).getVisibility());
	}

	@Test
	public void sendRangeConfirmsAfterItIsRecreated() throws Exception {
		signIn("zhangwei");
		ActivityController<SelectSendRangeActivity> controller = Robolectric.buildActivity(SelectSendRangeActivity.class).setup();
		controller.recreate();
		SelectSendRangeActivity range = controller.get();
		ShadowLooper.idleMainLooper();
		ListView colleagues = (ListView) range.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.xl_listview);
		items(colleagues, 7);
		row(colleagues, "陈静").performClick();
		click(range, R.id.right_text);
		assertEquals(6, shadowOf(range).getResultCode());
		// After a recreate the confirm still returns result code 6 with the summary under
		// "bundle_string".
		assertEquals("1个同事 ,0个部门", shadowOf(range).getResultIntent().getStringExtra("bundle_string"));
	}

	@Test
	public void approverAgreesAndTheReplyShowsInTheApplicantsApprovals() throws Exception {
		MyWorkActivity work = openWork("liming");
		List<String> waiting = waitingFor("liming");
		assertEquals(waiting, ids(toDo(work), waiting.size()));
		View row = row(toDo(work), "5");
		JSONObject seeded = approval("5");
		assertEquals("#" + seeded.getString("categoryName") + "#", text(row, R.id.tv_categoryName));
		// The row shows the category between # signs, and the content, a space, then ccList; the
		// grid holds one picture per comma-separated entry of uploadImages.
		assertEquals(seeded.getString("content") + " " + seeded.getString("ccList"), text(row, R.id.tv_apply_content));
		assertEquals(seeded.getString("uploadImages").split(",").length, ((GridView) row.findViewById(R.id.gv_picture)).getAdapter().getCount());
		row.findViewById(R.id.tv_approve).performClick();
		// Tapping agree finishes the 工作 screen and starts the reply with bundle_int 1 and the
		// approval's id.
		assertTrue(work.isFinishing());
		Intent intent = nextStarted(work);
		assertEquals(1, intent.getIntExtra("bundle_int", 0));
		assertEquals("5", intent.getStringExtra("bundle_id"));
		final ApproveReplyActivity reply = Robolectric.buildActivity(ApproveReplyActivity.class, intent).setup().get();
		assertEquals("同意。", ((EditText) reply.findViewById(R.id.eet_content)).getText().toString());
		click(reply, R.id.right_text);
		waitUntil(() -> reply.isFinishing());
		assertEquals("审批成功", toast());
		intent = nextStarted(reply);
		// After the reply the 工作 screen is started again with an "approve" extra, and approval 5
		// no longer waits for the approver.
		assertEquals("approve", intent.getStringExtra("approve"));
		work = Robolectric.buildActivity(MyWorkActivity.class, intent).setup().get();
		waiting.remove("5");
		assertEquals(waiting, ids(toDo(work), waiting.size()));

		// 通讯录 → 同事 → 张伟 → 审批
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_contacts);
		click(main, R.id.row_colleagues);
		ColleaguesActivity colleagues = Robolectric.buildActivity(ColleaguesActivity.class, nextStarted(main)).setup().get();
		ListView list = (ListView) colleagues.findViewById(R.id.listview);
		items(list, 7);
		row(list, "张伟").performClick();
		ColleagueDetailActivity detail = Robolectric.buildActivity(ColleagueDetailActivity.class, nextStarted(colleagues)).setup().get();
		click(detail, R.id.tv_approval);
		ContainerActivity approvals = Robolectric.buildActivity(ContainerActivity.class, nextStarted(detail)).setup().get();
		ShadowLooper.idleMainLooper();
		list = (ListView) approvals.findViewById(R.id.lv_approve);
		items(list, 1);
		// The applicant's approvals, opened from the colleague's detail, now show the approver's
		// decision and one reply line.
		row = row(list, "5");
		assertEquals("李明已同意", text(row, R.id.tv_examiner));
		ListView replies = (ListView) row.findViewById(R.id.lv_repley);
		assertEquals(1, replies.getAdapter().getCount());
		assertTrue(((TextView) replies.getAdapter().getView(0, null, replies)).getText().toString().startsWith("李明：同意。"));
	}

	/** Ten more copies of approval 1 waiting for 李明: two pages of the to-do list. */
	private static void tenMoreApprovalsToDo() {
		JSONObject seeded = approval("1");
		for (int i = 0; i < 10; i++) {
			JSONObject copy = (JSONObject) seeded.clone();
			// The copies get cids 100 to 109 and keep approval 1's examinerId, status and
			// createdTime.
			copy.put("cid", String.valueOf(100 + i));
			server.data().getJSONArray("approvals").add(copy);
		}
	}

	@Test
	public void toDoListPagesAndRefreshes() throws Exception {
		tenMoreApprovalsToDo();
		int total = waitingFor("liming").size();
		MyWorkActivity work = openWork("liming");
		ListView list = toDo(work);
		assertEquals(10, items(list, 10).size());
		FragmentWorkDo fragment = (FragmentWorkDo) work.getSupportFragmentManager().findFragmentById(R.id.fl_content);
		// onBottom is called on the fragment directly: the first loads page 2 and the second, with
		// nothing left, gives the no-more toast.
		fragment.onBottom();
		assertEquals(total, items(list, total).size());
		fragment.onBottom();
		assertEquals("没有更多数据了!", toast());
		fragment.onRefresh();
		// A refresh goes back to page 1, so only 10 rows remain.
		waitUntil(() -> toDo(work).getAdapter().getCount() - 2 == 10);
	}

	@Test
	public void voiceOfAnApprovalToDoLoadsWithoutHoldingTheScreenAndASecondTapStopsIt() throws Exception {
		// Setting status "0" on the seeded approval 8 puts it in the approver's to-do list.
		approval("8").put("status", "0");
		ListView list = toDo(openWork("liming"));
		items(list, waitingFor("liming").size());
		voicePlaysAndStops(row(list, "8"), "approval/a8.amr");
	}

	@Test
	public void toDoListStopsOnAnEmptyPageAndKeepsItsRows() throws Exception {
		tenMoreApprovalsToDo();
		MyWorkActivity work = openWork("liming");
		final XListView list = (XListView) toDo(work);
		assertEquals(10, items(list, 10).size());
		// Clearing the approvals makes page 2 come back empty.
		server.data().getJSONArray("approvals").clear();
		scrollToBottom(list);
		// the empty page 2 stops loading more (a later scroll asks again) and keeps the rows
		waitUntil(() -> {
			// The scroll is repeated inside the wait because one scroll may come before the list
			// is ready to load more.
			scrollToBottom(list);
			return "没有更多数据了!".equals(toast());
		});
		// The empty page keeps the 10 rows already shown.
		assertEquals(10, list.getAdapter().getCount() - 2);
		// a pull to refresh that comes back empty stops refreshing
		work = openWork("liming");
		XListView empty = (XListView) toDo(work);
		pullDown(empty);
		// A header back at its 下拉刷新 text shows the pull-to-refresh has stopped.
		waitUntil(() -> header(empty).startsWith("下拉刷新"));
		assertEquals(0, empty.getAdapter().getCount() - 2);
		serverFails();
		((FragmentWorkDo) work.getSupportFragmentManager().findFragmentById(R.id.fl_content)).onRefresh();
		waitUntil(() -> "请检查网络!".equals(toast()));
		// With the server failing, the refresh still closes its dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rowsOpenVisitsAndAttendanceWithItsDateRange() throws Exception {
		MyWorkActivity work = openWork("zhangwei");
		click(work, R.id.tv_visit);
		assertEquals(VisitActivity.class.getName(), nextStarted(work).getComponent().getClassName());
		click(work, R.id.tv_attendance);
		final AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class, nextStarted(work)).setup().get();
		final ListView list = (ListView) attendance.findViewById(R.id.attendance_list);
		LocalDate today = LocalDate.now();
		// Before any filter the list holds one row per day of this month up to today.
		waitUntil(() -> list.getAdapter().getCount() == today.getDayOfMonth());

		click(attendance, R.id.comment_menu_more_liner);
		attendance.edit_begin.getRootView().findViewById(R.id.screening_but).performClick();
		assertEquals("请输入起始日期！", toast());
		// From 14 to 2 days ago, both ends included, is 13 days.
		LocalDate from = today.minusDays(14), to = today.minusDays(2);
		for (LocalDate d : new LocalDate[] { from, to }) {
			(d == from ? attendance.edit_begin : attendance.edit_end).performClick();
			DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePickerDialog months count from 0, so one is subtracted from the month value.
			dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(to.toString(), attendance.edit_end.getText().toString());
		attendance.edit_begin.getRootView().findViewById(R.id.screening_but).performClick();
		// The filtered list holds the 13 days newest first, so item 0 is the end date.
		waitUntil(() -> list.getAdapter().getCount() == 13 && to.toString().equals(((Checkin) list.getAdapter().getItem(0)).getDate()));

		String uid = employee("zhangwei").getString("cid");
		String onduty = server.data().getJSONObject("company").getString("onduty");
		int late = 0;
		for (int i = 0; i < 13; i++) {
			LocalDate d = to.minusDays(i);
			String arrive = "未签";
			for (Object o : server.data().getJSONArray("checkins")) {
				JSONObject c = (JSONObject) o;
				// A day's arrival is the last matching checkin with a numeric arriveTime,
				// formatted to hour and minute; with none it stays 未签.
				if (uid.equals(c.getString("userId")) && d.toString().equals(c.getString("date")) && c.get("arriveTime") instanceof Number) {
					arrive = DateUtil.TimeToHourMinute(c.getIntValue("arriveTime"));
				}
			}
			// Late means the arrival text sorts after the company's onduty text; 未签 never counts.
			late += arrive.compareTo(onduty) > 0 && !arrive.equals("未签") ? 1 : 0;
			View row = list.getAdapter().getView(i, null, list);
			boolean weekend = d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
			// Weekend rows have no arrival view, so null is expected; on other days the text must
			// equal the arrival.
			assertEquals(d.toString(), weekend ? null : arrive, weekend ? row.findViewById(R.id.tv_arriveTime) : text(row, R.id.tv_arriveTime));
		}
		assertEquals(String.valueOf(late), text(attendance.getWindow().getDecorView(), R.id.tv_late_count));
	}

	@Test
	public void refusesEmptyApprovalOrReplyAndSendsExpiredTokenToLogin() throws Exception {
		int approvals = server.data().getJSONArray("approvals").size();
		MyWorkActivity work = openWork("zhangwei");
		click(work, R.id.tab_apply);
		click(work, R.id.btn_submit);
		// An empty content is rejected before the approver is checked; with content but no
		// approver the next message asks for one.
		assertEquals("请输入审批内容", toast());
		((EditText) work.findViewById(R.id.et_content)).setText("申请样机一台。");
		click(work, R.id.btn_submit);
		assertEquals("请选择审批人", toast());

		MyWorkActivity liming = openWork("liming");
		ids(toDo(liming), 1);
		row(toDo(liming), "9").findViewById(R.id.tv_disapprove).performClick();
		Intent intent = nextStarted(liming);
		// Refusing starts the reply with bundle_int 2 and 不同意。 as the default text.
		assertEquals(2, intent.getIntExtra("bundle_int", 0));
		ApproveReplyActivity reply = Robolectric.buildActivity(ApproveReplyActivity.class, intent).setup().get();
		EditText content = (EditText) reply.findViewById(R.id.eet_content);
		assertEquals("不同意。", content.getText().toString());
		// A single space counts as empty: the reply stays open and the server data is unchanged.
		content.setText(" ");
		click(reply, R.id.right_text);
		assertEquals("请输入审批内容", toast());
		assertFalse(reply.isFinishing());
		assertEquals(approvals, server.data().getJSONArray("approvals").size());
		assertTrue(waitingFor("liming").contains("9"));

		ShadowToast.reset();
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setStringKey("token", "expired");
		MyWorkActivity expired = Robolectric.buildActivity(MyWorkActivity.class).setup().get();
		waitUntil(() -> "授权过期，请重新登录".equals(toast()));
		assertEquals(LoginActivity.class.getName(), nextStarted(expired).getComponent().getClassName());
		// Only one screen, the login, is started on an expired token.
		assertNull(nextStarted(expired));
	}
}

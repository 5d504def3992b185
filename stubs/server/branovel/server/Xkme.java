/*
 * Xkme: "my things" calls of the STAND-IN backend (not the real PHP backend): about us, my approvals to do,
 * starting an approval, replying to one, my check-in records.
 */
package branovel.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static branovel.server.StandInServer.*;

public final class Xkme {
    private Xkme() { }

    public static JSONObject aboutus(Req r) {
        JSONObject res = ok();
        res.put("aboutus", str(r.s.company(), "aboutus"));
        return res;
    }

    /** pageNo; status 1 (default) = waiting for me (I am the examiner, status 0); status 2 = the ones I have decided. */
    public static JSONObject getMyWaitingApproval(Req r) {
        boolean waiting = r.i("status", 1) != 2;
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : r.s.rows("approvals"))
            if (r.uid().equals(a.getString("examinerId")) && "0".equals(a.getString("status")) == waiting) l.add(a);
        newestFirst(l);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject a : l) items.add(r.s.approvalItem(a));
        return page(ok(), items, r);
    }

    /** content, examinerId, optional ccColleagueIds / ccDepartmentIds (CSV), ccList (text), categoryName, clientIds, contactIds, location. */
    public static JSONObject addApproval(Req r) {
        if (!r.has("content")) return fail("请输入审批内容");
        if (!r.has("examinerId")) return fail("请选择审批人");
        if (r.s.employee(r.p("examinerId")) == null) return fail("审批人不存在");
        List<String> ccUsers = csv(r.p("ccColleagueIds")), ccDeps = csv(r.p("ccDepartmentIds"));
        List<String> ccNames = new ArrayList<>();
        for (String id : ccUsers) {
            if (r.s.employee(id) == null) return fail("抄送人不存在");
            ccNames.add(r.s.name("employees", id));
        }
        for (String id : ccDeps) {
            if (r.s.row("departments", id) == null) return fail("抄送部门不存在");
            ccNames.add(r.s.name("departments", id));
        }
        for (String id : csv(r.p("clientIds"))) if (r.s.row("clients", id) == null) return fail("客户不存在");
        for (String id : csv(r.p("contactIds"))) if (r.s.row("contacts", id) == null) return fail("联系人不存在");
        JSONObject a = new JSONObject(true);
        a.put("cid", r.s.nextId("approvals"));
        a.put("userId", r.uid());
        a.put("categoryName", r.has("categoryName") ? r.p("categoryName") : "普通审批");
        a.put("content", r.p("content"));
        a.put("status", "0");
        a.put("examinerId", r.p("examinerId"));
        a.put("ccColleagueIds", new JSONArray(new ArrayList<Object>(ccUsers)));
        a.put("ccDepartmentIds", new JSONArray(new ArrayList<Object>(ccDeps)));
        a.put("ccList", r.has("ccList") ? r.p("ccList") : String.join("、", ccNames));
        a.put("uploadImages", "");
        a.put("uploadVoice", "");
        a.put("voiceTime", "0");
        a.put("location", r.p("location"));
        a.put("clientIds", new JSONArray(new ArrayList<Object>(csv(r.p("clientIds")))));
        a.put("contactIds", new JSONArray(new ArrayList<Object>(csv(r.p("contactIds")))));
        a.put("createdTime", now());
        a.put("replies", new JSONArray());
        r.s.insert("approvals", a);
        JSONObject res = ok();
        res.put("approvalId", a.getString("cid"));
        return res;
    }

    /** approvalId, status 1 (agree) / 2 (disagree), content: the examiner decides and the reply is appended. */
    public static JSONObject addApprovalReply(Req r) {
        JSONObject a = r.s.row("approvals", r.p("approvalId"));
        if (a == null) return fail("审批不存在");
        if (!r.uid().equals(a.getString("examinerId"))) return fail("您不是该审批的审批人");
        if (!"0".equals(a.getString("status"))) return fail("该审批已处理");
        String status = r.p("status");
        if (!"1".equals(status) && !"2".equals(status)) return fail("审批状态不正确");
        if (!r.has("content")) return fail("请输入回复内容");
        JSONArray replies = a.getJSONArray("replies");
        if (replies == null) a.put("replies", replies = new JSONArray());
        int max = 0;
        for (JSONObject x : r.s.rows("approvals")) {
            JSONArray rs = x.getJSONArray("replies");
            if (rs != null) for (Object o : rs) {
                int n = num(((JSONObject) o).getString("cid"));
                if (n != Integer.MAX_VALUE) max = Math.max(max, n);
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("cid", String.valueOf(max + 1));
        reply.put("userId", r.uid());
        reply.put("name", str(r.me, "name"));
        reply.put("content", r.p("content"));
        reply.put("createdTime", now());
        replies.add(reply);
        a.put("status", status);
        return ok();
    }

    /** startTime, endTime (yyyy-MM-dd, both optional; default the 1st of this month to today). */
    public static JSONObject getAllCheckinRecordByUserId(Req r) {
        return r.s.checkinResult(r.uid(), r);
    }
}

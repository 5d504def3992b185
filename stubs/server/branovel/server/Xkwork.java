/*
 * Xkwork: visit calls of the STAND-IN backend (not the real PHP backend): the per-client visit overview of my
 * clients, and adding a visit.
 */
package branovel.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static branovel.server.StandInServer.*;

public final class Xkwork {
    private Xkwork() { }

    /**
     * pageNo; visitCount (exact number of visits; -1 = 0), visitTime (months: last visit within the last N months),
     * clientName (substring), all optional → the signed-in user's clients, most recently visited first (never
     * visited last): {clientId, name, createdBy, visitCount, created_time (last visit, epoch s, or ""), location (of it)}.
     */
    public static JSONObject getAllMyClientsVisit(Req r) {
        Map<String, long[]> stats = Xkcontacts.visitStats(r);
        int count = r.i("visitCount", -2) == -1 ? 0 : r.i("visitCount", -2), months = r.i("visitTime", 0);
        LocalDate since = months > 0 ? today().minusMonths(months) : null;
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : r.s.clientsOf(Collections.singleton(r.uid()))) {
            long[] st = Xkcontacts.stat(stats, c);
            if (r.has("clientName") && !str(c, "name").contains(r.p("clientName"))) continue;
            if (count >= 0 && st[0] != count) continue;
            if (since != null && (st[1] == 0 || dateOf(st[1]).isBefore(since))) continue;
            l.add(c);
        }
        l.sort((a, b) -> {
            int c = Long.compare(Xkcontacts.stat(stats, b)[1], Xkcontacts.stat(stats, a)[1]);
            return c != 0 ? c : CHINESE.compare(str(a, "name"), str(b, "name"));
        });
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : l) {
            List<JSONObject> vs = r.s.visitsOfClient(c.getString("cid"));
            JSONObject last = vs.isEmpty() ? null : vs.get(0), o = new JSONObject(true);
            o.put("clientId", str(c, "cid"));
            o.put("name", str(c, "name"));
            o.put("createdBy", r.s.name("employees", c.getString("ownerId")));
            o.put("visitCount", String.valueOf(vs.size()));
            o.put("created_time", last == null ? "" : String.valueOf(created(last)));
            o.put("location", str(last, "location"));
            items.add(o);
        }
        return page(ok(), items, r);
    }

    /** clientId, contactIds (CSV, of that client), content, location, visitTime ("yyyy-MM-dd HH:mm", default now) → visitId. */
    public static JSONObject addVisit(Req r) {
        JSONObject c = r.s.row("clients", r.p("clientId"));
        if (c == null) return fail("请选择客户");
        if (!r.has("content")) return fail("请输入拜访内容");
        List<String> contacts = csv(r.p("contactIds"));
        for (String id : contacts) {
            JSONObject k = r.s.row("contacts", id);
            if (k == null || !c.getString("cid").equals(k.getString("clientId"))) return fail("联系人不属于该客户");
        }
        long when = now();
        if (r.has("visitTime")) {
            LocalDateTime t = parseDateTime(r.p("visitTime"));
            if (t == null) return fail("拜访时间格式不正确");
            when = epoch(t);
        }
        JSONObject v = new JSONObject(true);
        v.put("cid", r.s.nextId("visits"));
        v.put("userId", r.uid());
        v.put("clientId", c.getString("cid"));
        v.put("contactIds", new JSONArray(new ArrayList<Object>(contacts)));
        v.put("content", r.p("content"));
        v.put("location", r.p("location"));
        v.put("uploadImages", "");
        v.put("createdTime", when);
        r.s.insert("visits", v);
        JSONObject res = ok();
        res.put("visitId", v.getString("cid"));
        return res;
    }
}

/*
 * Xksup: pick lists, reports and rankings of the STAND-IN backend (not the real PHP backend). The report calls
 * (getClientTypePercent, getMonthSalesGroup, getIndexchart*, getClientDynamicRank, getSalesGroup) answer
 * "没有权限" to employees without the report right; their figures are company-wide.
 */
package branovel.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static branovel.server.StandInServer.*;

public final class Xksup {
    private Xksup() { }

    // ------------------------------------------------------------------ pick lists

    /** The client categories, flat: {cid, name, parentId}. */
    public static JSONObject getClientType(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject c : r.s.rows("clientCategories")) {
            JSONObject o = new JSONObject(true);
            o.put("cid", str(c, "cid"));
            o.put("name", str(c, "name"));
            o.put("parentId", str(c, "parentId"));
            list.add(o);
        }
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    /** Products {cid, product_name, product_model, description}. */
    public static JSONObject getProductByCompanyId(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject p : r.s.rows("products")) {
            JSONObject o = new JSONObject(true);
            for (String f : new String[]{"cid", "product_name", "product_model", "description"}) o.put(f, str(p, f));
            list.add(o);
        }
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    /** Client statuses {cid, name}. */
    public static JSONObject getAllclientstatusByCompanyId(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject s : r.s.rows("clientStatuses")) {
            JSONObject o = new JSONObject(true);
            o.put("cid", str(s, "cid"));
            o.put("name", str(s, "name"));
            list.add(o);
        }
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    /** The signed-in user's subordinates at every level: {cid, avatar, name, phoneNum, ...}. */
    public static JSONObject getUserInfoBySuperiorId(Req r) {
        JSONArray list = new JSONArray();
        for (String id : r.s.subtree(r.uid())) list.add(r.s.employeeItem(r.s.employee(id)));
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    // ------------------------------------------------------------------ report cards (report right)

    /** client_all_count, client_valid_count, list [{client_status, count, percent}] (at most 6) over all clients. */
    public static JSONObject getClientTypePercent(Req r) {
        needReport(r);
        List<JSONObject> all = r.s.rows("clients");
        JSONObject res = ok();
        res.put("client_all_count", all.size());
        res.put("client_valid_count", valid(all));
        res.put("list", r.s.statusList(all));
        return res;
    }

    /** all_count (String, all orders ever); list: this month {month, count}, then the two months before. */
    public static JSONObject getMonthSalesGroup(Req r) {
        needReport(r);
        JSONArray list = new JSONArray();
        LocalDate first = today().withDayOfMonth(1);
        for (int i = 0; i < 3; i++) {
            LocalDate from = first.minusMonths(i), to = from.plusMonths(1).minusDays(1);
            JSONObject o = new JSONObject(true);
            o.put("month", String.format("%04d-%02d", from.getYear(), from.getMonthValue()));
            o.put("count", r.s.createdIn("orders", from, to).size());
            list.add(o);
        }
        JSONObject res = ok();
        res.put("all_count", String.valueOf(r.s.rows("orders").size()));
        res.put("list", list);
        return res;
    }

    /** newcustomers {key1 今日, key2 本周, key3 本月} with the numbers of clients created then. */
    public static JSONObject getIndexchartNewClient(Req r) {
        needReport(r);
        JSONObject res = ok();
        res.put("newcustomers", todayWeekMonth(r, "clients"));
        return res;
    }

    /** visit {key1 今日, key2 本周, key3 本月} with the numbers of visits made then. */
    public static JSONObject getIndexchartvisit(Req r) {
        needReport(r);
        JSONObject res = ok();
        res.put("visit", todayWeekMonth(r, "visits"));
        return res;
    }

    private static JSONObject todayWeekMonth(Req r, String table) {
        LocalDate t = today();
        JSONObject o = new JSONObject(true);
        o.put("key1", "今日");
        o.put("value1", String.valueOf(r.s.createdIn(table, t, t).size()));
        o.put("key2", "本周");
        o.put("value2", String.valueOf(r.s.createdIn(table, t.with(DayOfWeek.MONDAY), t).size()));
        o.put("key3", "本月");
        o.put("value3", String.valueOf(r.s.createdIn(table, t.withDayOfMonth(1), t).size()));
        return o;
    }

    /**
     * attendance: 应到人数 (employees, 0 on a rest day), 实到人数 (checked in today), 未签到, 迟到 (today), 早退 (today),
     * 本月迟到早退 (late arrivals + early leaves this month).
     */
    public static JSONObject getIndexchartAttendance(Req r) {
        needReport(r);
        LocalDate t = today();
        String on = str(r.s.company(), "onduty"), off = str(r.s.company(), "offduty");
        int expected = workday(t) ? r.s.rows("employees").size() : 0, arrived = 0, late = 0, early = 0, month = 0;
        for (JSONObject c : r.s.rows("checkins")) {
            LocalDate d = parseDate(c.getString("date"));
            if (d == null || d.isAfter(t) || d.isBefore(t.withDayOfMonth(1))) continue;
            boolean isLate = late(c, on), isEarly = early(c, off);
            month += (isLate ? 1 : 0) + (isEarly ? 1 : 0);
            if (!d.equals(t)) continue;
            if (c.get("arriveTime") instanceof Number) arrived++;
            if (isLate) late++;
            if (isEarly) early++;
        }
        String[] keys = {"应到人数", "实到人数", "未签到", "迟到", "早退", "本月迟到早退"};
        int[] values = {expected, arrived, Math.max(0, expected - arrived), late, early, month};
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < 6; i++) {
            o.put("key" + (i + 1), keys[i]);
            o.put("value" + (i + 1), String.valueOf(values[i]));
        }
        JSONObject res = ok();
        res.put("attendance", o);
        return res;
    }

    // ------------------------------------------------------------------ rankings

    /** pageNo, client_status (a status name, optional) → employees ranked by number of clients {ranking, name, count}. */
    public static JSONObject getClientDynamicRank(Req r) {
        needReport(r);
        List<JSONObject> clients = new ArrayList<>();
        for (JSONObject c : r.s.rows("clients"))
            if (!r.has("client_status") || r.p("client_status").equals(r.s.name("clientStatuses", c.getString("statusId")))) clients.add(c);
        Map<String, Integer> counts = r.s.perEmployee(clients, "ownerId");
        List<JSONObject> items = new ArrayList<>();
        for (String id : byCount(counts)) {
            JSONObject e = r.s.employee(id), o = new JSONObject(true);
            o.put("ranking", String.valueOf(rank(counts, id)));
            o.put("userId", id);
            o.put("name", str(e, "name"));
            o.put("avatar", str(e, "avatar"));
            o.put("count", String.valueOf(counts.get(id)));
            items.add(o);
        }
        return page(ok(), items, r);
    }

    /**
     * pageNo, beginTime, endTime (default this month), product_id (optional) → orders counted per salesperson and
     * product, ranked by count: {ranking, user_name, product_name, product_model, count}.
     */
    public static JSONObject getSalesGroup(Req r) {
        needReport(r);
        LocalDate[] range = range(r);
        if (r.has("product_id") && r.s.row("products", r.p("product_id")) == null) return fail("产品不存在");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject o : r.s.createdIn("orders", range[0], range[1])) {
            if (r.has("product_id") && !r.p("product_id").equals(o.getString("productId"))) continue;
            if (r.s.employee(o.getString("userId")) == null) continue;
            String k = o.getString("userId") + "/" + o.getString("productId");
            counts.put(k, counts.containsKey(k) ? counts.get(k) + 1 : 1);
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((a, b) -> {
            int c = counts.get(b) - counts.get(a);
            if (c != 0) return c;
            String[] x = a.split("/"), y = b.split("/");
            return num(x[0]) != num(y[0]) ? num(x[0]) - num(y[0]) : num(x[1]) - num(y[1]);
        });
        List<JSONObject> items = new ArrayList<>();
        for (String k : keys) {
            String[] up = k.split("/", -1);
            JSONObject p = r.s.row("products", up[1]), o = new JSONObject(true);
            o.put("ranking", String.valueOf(rank(counts, k)));
            o.put("userId", up[0]);
            o.put("user_name", r.s.name("employees", up[0]));
            o.put("product_id", up[1]);
            o.put("product_name", str(p, "product_name"));
            o.put("product_model", str(p, "product_model"));
            o.put("count", String.valueOf(counts.get(k)));
            items.add(o);
        }
        return page(ok(), items, r);
    }

    /**
     * colleagueId (default me), beginTime, endTime (default this month) → sale_count, ranking (by orders among all
     * employees), list per product the colleague sold {product_name, product_model, count, ranking among employees for that product}.
     */
    public static JSONObject getSalesRank(Req r) {
        String uid = r.has("colleagueId") ? r.p("colleagueId") : r.uid();
        if (r.s.employee(uid) == null) return fail("该员工不存在");
        LocalDate[] range = range(r);
        List<JSONObject> orders = r.s.createdIn("orders", range[0], range[1]);
        Map<String, Integer> counts = r.s.perEmployee(orders, "userId");
        JSONArray list = new JSONArray();
        List<JSONObject> products = new ArrayList<>(r.s.rows("products"));
        Map<String, Map<String, Integer>> perProduct = new LinkedHashMap<>();
        for (JSONObject p : products) {
            List<JSONObject> ofP = new ArrayList<>();
            for (JSONObject o : orders) if (p.getString("cid").equals(o.getString("productId"))) ofP.add(o);
            perProduct.put(p.getString("cid"), r.s.perEmployee(ofP, "userId"));
        }
        products.sort((a, b) -> perProduct.get(b.getString("cid")).get(uid) - perProduct.get(a.getString("cid")).get(uid));
        for (JSONObject p : products) {
            Map<String, Integer> pc = perProduct.get(p.getString("cid"));
            if (pc.get(uid) == 0) continue;
            JSONObject o = new JSONObject(true);
            o.put("product_id", str(p, "cid"));
            o.put("product_name", str(p, "product_name"));
            o.put("product_model", str(p, "product_model"));
            o.put("count", String.valueOf(pc.get(uid)));
            o.put("ranking", String.valueOf(rank(pc, uid)));
            list.add(o);
        }
        JSONObject res = ok();
        res.put("sale_count", counts.get(uid));
        res.put("ranking", rank(counts, uid));
        res.put("list", list);
        return res;
    }

    /**
     * colleagueId (default me), pageNo, beginTime, endTime (default the 1st of this month to today) → vist_all_count,
     * ranking (by visits among all employees), totalPageSize, and a page of 10 visits (newest first) grouped by day:
     * [{created_time (yyyy-MM-dd), visit_count (that day's visits in the range), isNormal, list: [visit]}].
     * isNormal: 非工作日 on Saturday/Sunday, 正常 on a working day the colleague checked in, else 异常.
     */
    public static JSONObject getVisitCompanyRank(Req r) {
        String uid = r.has("colleagueId") ? r.p("colleagueId") : r.uid();
        if (r.s.employee(uid) == null) return fail("该员工不存在");
        LocalDate from = parseDate(r.p("beginTime")), to = parseDate(r.p("endTime"));
        if (to == null) to = today();
        if (from == null) from = to.withDayOfMonth(1);
        List<JSONObject> visits = r.s.createdIn("visits", from, to);
        Map<String, Integer> counts = r.s.perEmployee(visits, "userId");
        List<JSONObject> mine = new ArrayList<>();
        Map<String, Integer> perDay = new LinkedHashMap<>();
        for (JSONObject v : visits)
            if (uid.equals(v.getString("userId"))) {
                mine.add(v);
                perDay.merge(day(created(v)), 1, Integer::sum);
            }
        newestFirst(mine);
        int p = Math.max(1, r.i("pageNo", 1)), start = Math.min(mine.size(), (p - 1) * PAGE_SIZE);
        JSONArray groups = new JSONArray();
        JSONObject group = null;
        for (JSONObject v : mine.subList(start, Math.min(mine.size(), start + PAGE_SIZE))) {
            String d = day(created(v));
            if (group == null || !d.equals(group.getString("created_time"))) {
                group = new JSONObject(true);
                group.put("created_time", d);
                group.put("visit_count", perDay.get(d));
                LocalDate date = parseDate(d);
                group.put("isNormal", !workday(date) ? "非工作日"
                        : r.s.checkinsOf(uid, date, date).isEmpty() ? "异常" : "正常");
                group.put("list", new JSONArray());
                groups.add(group);
            }
            JSONObject c = r.s.row("clients", v.getString("clientId")), e = new JSONObject(true);
            List<String> cs = ids(v, "contactIds");
            e.put("cid", str(v, "cid"));
            e.put("content", str(v, "content"));
            e.put("location", str(v, "location"));
            e.put("createdTime", String.valueOf(created(v)));
            e.put("uploadImages", str(v, "uploadImages"));
            e.put("name", r.s.contactNames(v));
            e.put("contactId", cs.isEmpty() ? "" : cs.get(0));
            e.put("clientId", str(v, "clientId"));
            e.put("client_name", str(c, "name"));
            e.put("department", str(c, "department"));
            e.put("visit_time", dateTime(created(v)).format(DAY_HHMM));
            group.getJSONArray("list").add(e);
        }
        JSONObject res = ok();
        res.put("vist_all_count", mine.size());
        res.put("ranking", rank(counts, uid));
        res.put("totalPageSize", pages(mine.size()));
        res.put("list", groups);
        return res;
    }

    /** beginTime/endTime, default the whole current month. */
    private static LocalDate[] range(Req r) {
        LocalDate from = parseDate(r.p("beginTime")), to = parseDate(r.p("endTime"));
        LocalDate first = today().withDayOfMonth(1);
        return new LocalDate[]{from == null ? first : from, to == null ? first.plusMonths(1).minusDays(1) : to};
    }
}

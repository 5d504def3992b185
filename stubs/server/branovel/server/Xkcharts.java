/*
 * Xkcharts: chart data of the STAND-IN backend (not the real PHP backend), company-wide. attendance, visit,
 * newcustomers and agreement count per employee over a period: startTime+endTime (yyyy-MM-dd, lenient) when both
 * are sent, else mouth (1-12: the latest such month up to today, i.e. last year's for a month still to come), else
 * the current month. linechart gives the 30-day trends (index 0 = yesterday) and summaries.
 */
package branovel.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static branovel.server.StandInServer.*;

public final class Xkcharts {
    private Xkcharts() { }

    /** late and early: {chart: [{x: employee name, y: count}], table: [{name, count}]}, employees with count > 0, most first. */
    public static JSONObject attendance(Req r) {
        LocalDate[] p = period(r);
        String on = str(r.s.company(), "onduty"), off = str(r.s.company(), "offduty");
        List<JSONObject> late = new ArrayList<>(), early = new ArrayList<>();
        for (JSONObject c : r.s.rows("checkins")) {
            LocalDate d = parseDate(c.getString("date"));
            if (d == null || d.isBefore(p[0]) || d.isAfter(p[1])) continue;
            if (late(c, on)) late.add(c);
            if (early(c, off)) early.add(c);
        }
        JSONObject res = ok();
        res.put("late", chartTable(r, r.s.perEmployee(late, "userId"), new JSONObject(true)));
        res.put("early", chartTable(r, r.s.perEmployee(early, "userId"), new JSONObject(true)));
        res.put("startTime", p[0].toString());
        res.put("endTime", p[1].toString());
        return res;
    }

    /** Visits per employee in the period: chart [{x, y}], table [{name, count}]. */
    public static JSONObject visit(Req r) { return perEmployee(r, "visits", "userId"); }

    /** New clients per owner in the period. */
    public static JSONObject newcustomers(Req r) { return perEmployee(r, "clients", "ownerId"); }

    /** Orders (sale records) per salesperson in the period. */
    public static JSONObject agreement(Req r) { return perEmployee(r, "orders", "userId"); }

    private static JSONObject perEmployee(Req r, String table, String key) {
        LocalDate[] p = period(r);
        JSONObject res = chartTable(r, r.s.perEmployee(r.s.createdIn(table, p[0], p[1]), key), ok());
        res.put("startTime", p[0].toString());
        res.put("endTime", p[1].toString());
        return res;
    }

    private static JSONObject chartTable(Req r, Map<String, Integer> counts, JSONObject into) {
        JSONArray chart = new JSONArray(), table = new JSONArray();
        for (String id : byCount(counts)) {
            if (counts.get(id) == 0) continue;
            JSONObject x = new JSONObject(true), t = new JSONObject(true);
            x.put("x", r.s.name("employees", id));
            x.put("y", counts.get(id));
            t.put("name", r.s.name("employees", id));
            t.put("count", String.valueOf(counts.get(id)));
            t.put("userId", id);
            chart.add(x);
            table.add(t);
        }
        into.put("chart", chart);
        into.put("table", table);
        return into;
    }

    private static LocalDate[] period(Req r) {
        LocalDate from = parseDate(r.p("startTime")), to = parseDate(r.p("endTime"));
        if (from != null && to != null) return new LocalDate[]{from, to};
        int m = r.i("mouth", 0);
        LocalDate first = m >= 1 && m <= 12 ? today().withDayOfMonth(1).withMonth(m) : today().withDayOfMonth(1);
        if (first.isAfter(today())) first = first.minusYears(1);
        return new LocalDate[]{first, first.plusMonths(1).minusDays(1)};
    }

    /**
     * 30-day trends, index 0 = yesterday, index 29 = 30 days ago, and summaries (company-wide; m = this month so far,
     * y = this year so far; mavg = per day this month, yavg = per month this year):
     * attendance {late, early (this month), ytotal (late + early this year), chart: check-ins per day};
     * newcustomers {mavg, mtotal, ytotal, yavg, chart}; visit {mavg, mtotal, ytotal, yavg, chart};
     * agreement (orders) {mavg, mtotal, ytotal, yavg, chart};
     * list (for LineCharts2.html): [{key, title, x: ["MM-dd" ...], y: [...]}] for the four, same order as the charts.
     */
    public static JSONObject linechart(Req r) {
        LocalDate t = today(), month = t.withDayOfMonth(1), year = t.withDayOfYear(1);
        String on = str(r.s.company(), "onduty"), off = str(r.s.company(), "offduty");
        int[] checkinsPerDay = new int[30];
        int mLate = 0, mEarly = 0, yBad = 0;
        for (JSONObject c : r.s.rows("checkins")) {
            LocalDate d = parseDate(c.getString("date"));
            if (d == null) continue;
            int back = (int) (t.toEpochDay() - d.toEpochDay());
            if (back >= 1 && back <= 30 && c.get("arriveTime") instanceof Number) checkinsPerDay[back - 1]++;
            int bad = (late(c, on) ? 1 : 0) + (early(c, off) ? 1 : 0);
            if (!d.isBefore(year) && !d.isAfter(t)) yBad += bad;
            if (!d.isBefore(month) && !d.isAfter(t)) {
                mLate += late(c, on) ? 1 : 0;
                mEarly += early(c, off) ? 1 : 0;
            }
        }
        JSONObject attendance = new JSONObject(true);
        attendance.put("late", String.valueOf(mLate));
        attendance.put("early", String.valueOf(mEarly));
        attendance.put("ytotal", String.valueOf(yBad));
        attendance.put("chart", array(checkinsPerDay));
        JSONObject res = ok();
        res.put("attendance", attendance);
        res.put("newcustomers", summary(r, "clients"));
        res.put("visit", summary(r, "visits"));
        res.put("agreement", summary(r, "orders"));
        String[] keys = {"attendance", "newcustomers", "visit", "agreement"}, titles = {"员工考勤", "新增客户", "客户拜访", "签单汇总"};
        JSONArray x = new JSONArray();
        for (int i = 1; i <= 30; i++) x.add(t.minusDays(i).format(DateTimeFormatter.ofPattern("MM-dd")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < 4; i++) {
            JSONObject o = new JSONObject(true);
            o.put("key", keys[i]);
            o.put("title", titles[i]);
            o.put("x", x);
            o.put("y", res.getJSONObject(keys[i]).getJSONArray("chart"));
            list.add(o);
        }
        res.put("list", list);
        return res;
    }

    private static JSONObject summary(Req r, String table) {
        LocalDate t = today();
        int[] perDay = new int[30];
        int m = 0, y = 0;
        for (JSONObject o : r.s.rows(table)) {
            LocalDate d = dateOf(created(o));
            int back = (int) (t.toEpochDay() - d.toEpochDay());
            if (back >= 1 && back <= 30) perDay[back - 1]++;
            if (d.getYear() == t.getYear() && !d.isAfter(t)) {
                y++;
                if (d.getMonthValue() == t.getMonthValue()) m++;
            }
        }
        JSONObject s = new JSONObject(true);
        s.put("mavg", String.format(Locale.ROOT, "%.1f", (double) m / t.getDayOfMonth()));
        s.put("mtotal", String.valueOf(m));
        s.put("ytotal", String.valueOf(y));
        s.put("yavg", String.format(Locale.ROOT, "%.1f", (double) y / t.getMonthValue()));
        s.put("chart", array(perDay));
        return s;
    }

    private static JSONArray array(int[] values) {
        JSONArray a = new JSONArray();
        for (int v : values) a.add(v);
        return a;
    }
}

/*
 * StandInServer: a small STAND-IN for the Branovel CRM app's PHP backend. It is NOT the real backend (which can't be
 * had); it answers every call the Android client makes, at POST /index.php?s=/<Controller>/<action> with a
 * form-urlencoded UTF-8 body, computing each answer from an in-memory data set loaded from a seed file
 * (system property branovel.seed, default stubs/server/seed.json; seed times are relative to today). Writes stay in
 * memory until reset() or a restart. Sending an SMS is an outside service: codes go to an outbox (outbox(phone)).
 * This file: HTTP (JDK com.sun.net.httpserver), dispatch to the controller classes Xkuser, Xkme, Xkcontacts, Xksup,
 * Xkwork, Xkqixin, Xkcharts (one public static method per action), the envelope, the session check, seed loading and
 * the shared helpers (dates, paging, ranks, item builders).
 *
 * Seeded accounts (company 博诺文科技有限公司, companyAccount/企业号 800001; every password is 123456):
 *   account       name    role                                    report right
 *   wangjianguo   王建国  总经理 (总经办), top of the tree         yes  (superior of liming, chenjing, sunli)
 *   liming        李明    销售一部经理                             yes  (superior of zhangwei, liuyang)
 *   zhangwei      张伟    销售一部 salesperson, owns 12 clients     no   (the main seeded salesperson)
 *   liuyang       刘洋    销售一部 salesperson                      no
 *   chenjing      陈静    销售二部经理                             yes  (superior of zhaolei)
 *   zhaolei       赵磊    销售二部 salesperson                      no
 *   sunli         孙丽    市场部 staff                              no
 * The account (personnalAccount) is also the chat id (hxid).
 *
 * Run: java -cp fastjson-1.2.83.jar:<classes> branovel.server.StandInServer [port]   (default 8081, binds 127.0.0.1)
 */
package branovel.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {
    public static final int PAGE_SIZE = 10;
    static final String EXPIRED = "E-003 授权过期，请重新登录";
    static final String NO_RIGHT = "没有权限";
    static final List<String> CONTROLLERS = Arrays.asList("Xkuser", "Xkme", "Xkcontacts", "Xksup", "Xkwork", "Xkqixin", "Xkcharts");
    /** Calls that carry no token and are not session-checked. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("Xkuser/login", "Xkuser/register",
            "Xkuser/verificationSMS", "Xkuser/findPasswordSMS", "Xkuser/findPassword"));
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter DAY_HHMM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    /** The live store (see seed.json for its shape). */
    JSONObject db;
    /** token -> userId */
    final Map<String, String> sessions = new HashMap<>();
    /** phone -> SMS codes "sent", oldest first */
    final Map<String, List<String>> sms = new HashMap<>();
    /** phone -> the latest code sent, which register / findPassword take */
    final Map<String, String> codes = new HashMap<>();
    /** table -> highest cid handed out */
    private final Map<String, Integer> lastIds = new HashMap<>();
    /** HTTP calls answered so far */
    private final AtomicLong answered = new AtomicLong();

    private StandInServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    // ------------------------------------------------------------------ public API

    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        StandInServer s = new StandInServer(http, pool);
        s.reset();
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + port(); }

    public int port() { return http.getAddress().getPort(); }

    /** Reloads the seed: fresh data, sessions cleared, SMS outbox and codes cleared. */
    public synchronized void reset() {
        String path = System.getProperty("branovel.seed", "stubs/server/seed.json");
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend: cannot read seed " + Paths.get(path).toAbsolutePath(), e);
        }
        JSONObject seed = JSON.parseObject(text, Feature.OrderedField);
        JSONArray plans = (JSONArray) seed.remove("checkinPlans");
        List<JSONObject> todays = new ArrayList<>();
        relativeTimes(seed, today(), todays);
        beforeNow(todays);
        seed.put("checkins", expandCheckins(plans == null ? new JSONArray() : plans));
        db = seed;
        sessions.clear();
        sms.clear();
        codes.clear();
        lastIds.clear();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** HTTP calls answered since the start (a test waits for it to stay still before it ends). */
    public long answered() { return answered.get(); }

    /** The live in-memory store. */
    public JSONObject data() { return db; }

    /** SMS codes "sent" to this phone, oldest first. */
    public synchronized List<String> outbox(String phone) {
        List<String> l = sms.get(phone);
        return l == null ? new ArrayList<String>() : new ArrayList<>(l);
    }

    /** Signs the seeded account (personnalAccount) in without HTTP and returns its token. */
    public synchronized String session(String account) {
        for (JSONObject e : rows("employees"))
            if (account.equals(e.getString("personnalAccount"))) return newSession(e.getString("cid"));
        throw new IllegalArgumentException("no such account: " + account);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        StandInServer s = start(port);
        System.out.println("Stand-in backend (not the real PHP backend) listening on " + s.url());
        // the HTTP dispatcher thread keeps the JVM running until it is killed
    }

    // ------------------------------------------------------------------ HTTP and dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = new HashMap<>(), params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), query);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            for (Map.Entry<String, String> q : query.entrySet()) params.putIfAbsent(q.getKey(), q.getValue());
            JSONObject res = null;
            String s = query.get("s");
            if ("/index.php".equals(ex.getRequestURI().getPath()) && s != null) res = dispatch(s, params);
            if (res == null) send(ex, 404, "{\"error\":\"404 not found\",\"success\":\"F\"}");
            else send(ex, 200, JSON.toJSONString(res, SerializerFeature.DisableCircularReferenceDetect));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"服务器错误\",\"success\":\"F\"}");
        } finally {
            ex.close();
            answered.incrementAndGet();
        }
    }

    /** Runs one call; null = unknown path (404). */
    synchronized JSONObject dispatch(String s, Map<String, String> params) throws Exception {
        String[] parts = s.replaceAll("^/+|/+$", "").split("/");
        if (parts.length != 2 || !CONTROLLERS.contains(parts[0])) return null;
        Method m;
        try {
            m = Class.forName("branovel.server." + parts[0]).getMethod(parts[1], Req.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != JSONObject.class) return null;
        Req r = new Req(this, params);
        if (!OPEN.contains(parts[0] + "/" + parts[1])) {
            String uid = sessions.get(r.p("token"));
            if (uid == null || (r.has("userId") && !uid.equals(r.p("userId"))) || employee(uid) == null) return fail(EXPIRED);
            r.me = employee(uid);
        }
        try {
            return (JSONObject) m.invoke(null, r);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Fail) return fail(e.getCause().getMessage());
            throw e;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** One request: its parameters, the server and the signed-in employee (null for the open calls). */
    public static final class Req {
        final StandInServer s;
        final Map<String, String> params;
        JSONObject me;

        Req(StandInServer s, Map<String, String> params) {
            this.s = s;
            this.params = params;
        }

        /** Trimmed parameter, "" when absent. */
        String p(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) { return !p(k).isEmpty(); }

        int i(String k, int def) {
            try {
                return has(k) ? Integer.parseInt(p(k)) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String uid() { return me.getString("cid"); }
    }

    /** A validation failure: answered as {"error": message, "success": "F"}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String msg) { super(msg); }
    }

    // ------------------------------------------------------------------ envelope, paging, ranks

    static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("error", "");
        o.put("success", "S");
        return o;
    }

    static JSONObject fail(String msg) {
        JSONObject o = new JSONObject(true);
        o.put("error", msg);
        o.put("success", "F");
        return o;
    }

    static int pages(int n) { return Math.max(1, (n + PAGE_SIZE - 1) / PAGE_SIZE); }

    /** Puts page pageNo (10 per page, from 1) of items as "list" and the number of pages as "totalPageSize". */
    static JSONObject page(JSONObject res, List<?> items, Req r) {
        int p = Math.max(1, r.i("pageNo", 1));
        int from = Math.min(items.size(), (p - 1) * PAGE_SIZE), to = Math.min(items.size(), from + PAGE_SIZE);
        res.put("list", new JSONArray(new ArrayList<Object>(items.subList(from, to))));
        res.put("totalPageSize", pages(items.size()));
        return res;
    }

    /** Competition rank (1 = most; equal counts share a rank) of id among all keys of counts. */
    static int rank(Map<String, Integer> counts, String id) {
        int mine = counts.containsKey(id) ? counts.get(id) : 0, r = 1;
        for (int c : counts.values()) if (c > mine) r++;
        return r;
    }

    /** Count of rows per value of key, with every employee present (0 when none). */
    Map<String, Integer> perEmployee(List<JSONObject> rows, String key) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (JSONObject e : rows("employees")) m.put(e.getString("cid"), 0);
        for (JSONObject o : rows) {
            String k = o.getString(key);
            if (m.containsKey(k)) m.put(k, m.get(k) + 1);
        }
        return m;
    }

    /** Employee ids sorted by count (most first, then by id). */
    static List<String> byCount(Map<String, Integer> counts) {
        List<String> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a) != 0 ? counts.get(b) - counts.get(a) : num(a) - num(b));
        return ids;
    }

    static final Comparator<String> CHINESE = Collator.getInstance(Locale.CHINA)::compare;

    static int num(String cid) {
        try {
            return Integer.parseInt(cid);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    // ------------------------------------------------------------------ store access

    /** The rows of one table (live objects). */
    List<JSONObject> rows(String table) {
        JSONArray a = db.getJSONArray(table);
        if (a == null) {
            a = new JSONArray();
            db.put(table, a);
        }
        List<JSONObject> l = new ArrayList<>();
        for (Object o : a) l.add((JSONObject) o);
        return l;
    }

    JSONObject row(String table, String cid) {
        if (cid == null || cid.isEmpty()) return null;
        for (JSONObject o : rows(table)) if (cid.equals(o.getString("cid"))) return o;
        return null;
    }

    void insert(String table, JSONObject o) { db.getJSONArray(table).add(o); }

    /** Removes this very row (by identity). */
    void delete(String table, JSONObject o) {
        JSONArray a = db.getJSONArray(table);
        for (int i = 0; i < a.size(); i++) if (a.get(i) == o) {
            a.remove(i);
            return;
        }
    }

    /** A new cid for the table: one more than any cid it has ever held (deleted ids are not reused). */
    String nextId(String table) {
        int max = lastIds.containsKey(table) ? lastIds.get(table) : 0;
        for (JSONObject o : rows(table)) {
            int n = num(o.getString("cid"));
            if (n != Integer.MAX_VALUE) max = Math.max(max, n);
        }
        lastIds.put(table, max + 1);
        return String.valueOf(max + 1);
    }

    JSONObject company() { return db.getJSONObject("company"); }

    JSONObject employee(String cid) { return row("employees", cid); }

    String name(String table, String cid) {
        JSONObject o = row(table, cid);
        return o == null ? "" : str(o, "name");
    }

    static String str(JSONObject o, String k) {
        String v = o == null ? null : o.getString(k);
        return v == null ? "" : v;
    }

    static List<String> ids(JSONObject o, String k) {
        List<String> l = new ArrayList<>();
        JSONArray a = o.getJSONArray(k);
        if (a != null) for (Object x : a) l.add(String.valueOf(x));
        return l;
    }

    /** Comma-separated ids → list (blank entries dropped). */
    static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    /** All subordinates of uid, at every level below it. */
    Set<String> subtree(String uid) {
        Set<String> out = new LinkedHashSet<>();
        List<String> todo = new ArrayList<>(Collections.singletonList(uid));
        while (!todo.isEmpty()) {
            String boss = todo.remove(0);
            for (JSONObject e : rows("employees")) {
                String id = e.getString("cid");
                if (boss.equals(e.getString("superior_id")) && !id.equals(uid) && out.add(id)) todo.add(id);
            }
        }
        return out;
    }

    static void needReport(Req r) {
        if (!"1".equals(r.me.getString("report"))) throw new Fail(NO_RIGHT);
    }

    /** A 6-digit SMS code from the secure random source. */
    String newCode() { return String.format("%06d", random.nextInt(1000000)); }

    String newSession(String uid) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), uid);
        return sb.toString();
    }

    // ------------------------------------------------------------------ dates

    static LocalDate today() { return LocalDate.now(); }

    static long now() { return System.currentTimeMillis() / 1000L; }

    static LocalTime time(String hhmm) {
        String[] a = hhmm.trim().split(":");
        return LocalTime.of(Integer.parseInt(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 0);
    }

    static long epoch(LocalDate d, String hhmm) { return epoch(d.atTime(time(hhmm))); }

    static long epoch(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).toEpochSecond(); }

    static LocalDateTime dateTime(long t) { return Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDateTime(); }

    static LocalDate dateOf(long t) { return dateTime(t).toLocalDate(); }

    static String day(long t) { return dateOf(t).format(DAY); }

    static String hhmm(long t) { return dateTime(t).format(HHMM); }

    /** Lenient yyyy-M-d (also yyyy-MM-1, a trailing time is ignored; a day past the month's end is clamped); null if not a date. */
    static LocalDate parseDate(String s) {
        if (s == null) return null;
        String[] a = s.trim().split("[-/ .]+");
        if (a.length < 3) return null;
        try {
            int y = Integer.parseInt(a[0]), m = Integer.parseInt(a[1]), d = Integer.parseInt(a[2]);
            if (m < 1 || m > 12 || d < 1 || y < 1970 || y > 9999) return null;
            LocalDate first = LocalDate.of(y, m, 1);
            return first.withDayOfMonth(Math.min(d, first.lengthOfMonth()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Lenient "yyyy-MM-dd HH:mm"; null if not one. */
    static LocalDateTime parseDateTime(String s) {
        LocalDate d = parseDate(s);
        if (d == null) return null;
        String[] a = s.trim().split("\\s+");
        try {
            return a.length > 1 ? d.atTime(time(a[1])) : d.atStartOfDay();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean workday(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    /** Is epoch t (seconds) on a day within [from, to]? A null bound is open. */
    static boolean in(long t, LocalDate from, LocalDate to) {
        LocalDate d = dateOf(t);
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    static long created(JSONObject o) { return o.getLongValue("createdTime"); }

    /** Rows of a table created within [from, to]. */
    List<JSONObject> createdIn(String table, LocalDate from, LocalDate to) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : rows(table)) if (in(created(o), from, to)) l.add(o);
        return l;
    }

    /** Newest first. */
    static void newestFirst(List<JSONObject> l) {
        l.sort((a, b) -> Long.compare(created(b), created(a)) != 0 ? Long.compare(created(b), created(a))
                : num(b.getString("cid")) - num(a.getString("cid")));
    }

    // ------------------------------------------------------------------ seed loading

    /** Every object with a "day" (days from today) and optional "time" (HH:mm) gets "createdTime" in epoch seconds; today's go into todays. */
    private static void relativeTimes(Object node, LocalDate today, List<JSONObject> todays) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.get("day") instanceof Number) {
                if (o.getIntValue("day") == 0) todays.add(o);
                String t = o.containsKey("time") ? o.getString("time") : "10:00";
                o.put("createdTime", epoch(today.plusDays(o.getIntValue("day")), t));
                o.remove("day");
                o.remove("time");
            }
            for (Object v : o.values()) relativeTimes(v, today, todays);
        } else if (node instanceof JSONArray) {
            for (Object v : (JSONArray) node) relativeTimes(v, today, todays);
        }
    }

    /** Today's records whose time has not come yet move to the seconds just before now, keeping their order. */
    private static void beforeNow(List<JSONObject> todays) {
        todays.sort(Comparator.comparingLong(StandInServer::created));
        long limit = now();
        for (int i = todays.size() - 1; i >= 0 && created(todays.get(i)) >= limit; i--) todays.get(i).put("createdTime", --limit);
    }

    /** One check-in per working day per plan; see the seed's _readme. Today's times count only once they have passed. */
    private static JSONArray expandCheckins(JSONArray plans) {
        JSONArray out = new JSONArray();
        LocalDate today = today();
        long now = now();
        int cid = 1;
        for (Object po : plans) {
            JSONObject p = (JSONObject) po;
            JSONObject late = p.getJSONObject("late"), early = p.getJSONObject("early");
            List<String> absent = ids(p, "absent"), noLeave = ids(p, "noLeave");
            LocalDate d = today;
            for (int wd = 0; wd < p.getIntValue("workdays"); d = d.minusDays(1)) {
                if (!workday(d)) continue;
                String k = String.valueOf(wd);
                LocalTime arrive = time(late != null && late.containsKey(k) ? late.getString(k) : p.getString("arrive"))
                        .minusMinutes(late != null && late.containsKey(k) ? 0 : (wd * 7) % 11);
                LocalTime leave = time(early != null && early.containsKey(k) ? early.getString(k) : p.getString("leave"))
                        .plusMinutes(early != null && early.containsKey(k) ? 0 : (wd * 5) % 13);
                wd++;
                if (absent.contains(k)) continue;
                long a = epoch(d.atTime(arrive)), l = epoch(d.atTime(leave));
                if (a > now) continue;
                JSONObject c = new JSONObject(true);
                c.put("cid", String.valueOf(cid++));
                c.put("userId", p.getString("userId"));
                c.put("date", d.format(DAY));
                c.put("arriveTime", a);
                c.put("leaveTime", noLeave.contains(k) || l > now ? "" : (Object) l);
                c.put("arriveAddress", str(p, "arriveAddress"));
                c.put("leaveAddress", noLeave.contains(k) || l > now ? "" : str(p, "leaveAddress"));
                out.add(c);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ shared item builders

    JSONObject employeeItem(JSONObject e) {
        JSONObject o = new JSONObject(true);
        o.put("cid", str(e, "cid"));
        o.put("name", str(e, "name"));
        o.put("avatar", str(e, "avatar"));
        o.put("avatarUrl", str(e, "avatar"));
        o.put("personnalAccount", str(e, "personnalAccount"));
        o.put("hxid", str(e, "hxid"));
        o.put("phoneNum", str(e, "phoneNum"));
        o.put("gender", str(e, "gender").isEmpty() ? "保密" : str(e, "gender"));
        o.put("email", str(e, "email"));
        o.put("qq", str(e, "qq"));
        o.put("weixin", str(e, "weixin"));
        o.put("position", str(e, "position"));
        o.put("superior_id", str(e, "superior_id"));
        o.put("departmentId", str(e, "departmentId"));
        o.put("departmentName", name("departments", e.getString("departmentId")));
        return o;
    }

    /** An approval item (all strings, replylist always present) with uid and the linked ids. */
    JSONObject approvalItem(JSONObject a) {
        JSONObject o = new JSONObject(true);
        JSONObject u = employee(a.getString("userId"));
        o.put("cid", str(a, "cid"));
        o.put("uid", str(a, "userId"));
        o.put("name", str(u, "name"));
        o.put("avatar", str(u, "avatar"));
        o.put("categoryName", str(a, "categoryName"));
        o.put("content", str(a, "content"));
        o.put("status", str(a, "status"));
        o.put("examinerId", str(a, "examinerId"));
        o.put("examiner", name("employees", a.getString("examinerId")));
        o.put("ccList", str(a, "ccList"));
        o.put("uploadImages", str(a, "uploadImages"));
        o.put("uploadVoice", str(a, "uploadVoice"));
        o.put("voiceTime", str(a, "voiceTime").isEmpty() ? "0" : str(a, "voiceTime"));
        o.put("location", str(a, "location"));
        List<String> clients = new ArrayList<>(), contacts = new ArrayList<>();
        for (String id : ids(a, "clientIds")) if (row("clients", id) != null) clients.add(name("clients", id));
        for (String id : ids(a, "contactIds")) if (row("contacts", id) != null) contacts.add(name("contacts", id));
        o.put("clientList", String.join("、", clients));
        o.put("contactsList", String.join("、", contacts));
        o.put("clientIds", String.join(",", ids(a, "clientIds")));
        o.put("contactIds", String.join(",", ids(a, "contactIds")));
        o.put("createdTime", String.valueOf(created(a)));
        JSONArray replies = new JSONArray();
        JSONArray rs = a.getJSONArray("replies");
        if (rs != null) for (Object x : rs) {
            JSONObject rp = (JSONObject) x, ro = new JSONObject(true);
            ro.put("cid", str(rp, "cid"));
            ro.put("uid", str(rp, "userId"));
            ro.put("name", str(rp, "name"));
            ro.put("content", str(rp, "content"));
            ro.put("createdTime", String.valueOf(created(rp)));
            replies.add(ro);
        }
        o.put("replylist", replies);
        return o;
    }

    static boolean late(JSONObject c, String onduty) {
        return c.get("arriveTime") instanceof Number && !onduty.isEmpty()
                && hhmmNum(hhmm(c.getLongValue("arriveTime"))) > hhmmNum(onduty);
    }

    static boolean early(JSONObject c, String offduty) {
        return c.get("leaveTime") instanceof Number && !offduty.isEmpty()
                && hhmmNum(hhmm(c.getLongValue("leaveTime"))) < hhmmNum(offduty);
    }

    static int hhmmNum(String hhmm) {
        LocalTime t = time(hhmm);
        return t.getHour() * 100 + t.getMinute();
    }

    List<JSONObject> checkinsOf(String uid, LocalDate from, LocalDate to) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : rows("checkins")) {
            LocalDate d = parseDate(c.getString("date"));
            if (uid.equals(c.getString("userId")) && d != null && !d.isBefore(from) && !d.isAfter(to)) l.add(c);
        }
        return l;
    }

    /** The check-in answer: one row per day from endTime (at most today) back to startTime (default: the 1st of that month). */
    JSONObject checkinResult(String uid, Req r) {
        JSONObject company = company();
        String on = str(company, "onduty"), off = str(company, "offduty");
        LocalDate to = parseDate(r.p("endTime")), from = parseDate(r.p("startTime"));
        if (to == null || to.isAfter(today())) to = today();
        if (from == null) from = to.withDayOfMonth(1);
        Map<String, JSONObject> byDay = new HashMap<>();
        int lateCount = 0, earlyCount = 0;
        for (JSONObject c : checkinsOf(uid, from, to)) {
            byDay.put(c.getString("date"), c);
            if (late(c, on)) lateCount++;
            if (early(c, off)) earlyCount++;
        }
        JSONArray list = new JSONArray();
        for (LocalDate d = to; !d.isBefore(from); d = d.minusDays(1)) {
            JSONObject c = byDay.get(d.format(DAY)), o = new JSONObject(true);
            o.put("cid", c == null ? "" : str(c, "cid"));
            o.put("date", d.format(DAY));
            o.put("arriveTime", c == null ? "" : str(c, "arriveTime"));
            o.put("leaveTime", c == null ? "" : str(c, "leaveTime"));
            o.put("arriveAddress", c == null ? "" : str(c, "arriveAddress"));
            o.put("leaveAddress", c == null ? "" : str(c, "leaveAddress"));
            o.put("iswork", workday(d) ? "1" : "0");
            list.add(o);
        }
        JSONObject res = ok();
        res.put("onduty", on);
        res.put("offduty", off);
        res.put("lateCount", lateCount);
        res.put("earlyCount", earlyCount);
        res.put("list", list);
        return res;
    }

    /** Visits of one client, newest first. */
    List<JSONObject> visitsOfClient(String clientId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject v : rows("visits")) if (clientId.equals(v.getString("clientId"))) l.add(v);
        newestFirst(l);
        return l;
    }

    /** Contact names of a visit, joined. */
    String contactNames(JSONObject v) {
        List<String> names = new ArrayList<>();
        for (String id : ids(v, "contactIds")) if (row("contacts", id) != null) names.add(name("contacts", id));
        return String.join("、", names);
    }

    /** Clients whose owner is in owners. */
    List<JSONObject> clientsOf(Set<String> owners) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : rows("clients")) if (owners.contains(c.getString("ownerId"))) l.add(c);
        return l;
    }

    /** {cid, client_status, stateId, count, percent} per company status (at most 6), over the given clients. */
    JSONArray statusList(List<JSONObject> clients) {
        JSONArray out = new JSONArray();
        for (JSONObject st : rows("clientStatuses")) {
            if (out.size() == 6) break;
            int n = 0;
            for (JSONObject c : clients) if (st.getString("cid").equals(c.getString("statusId"))) n++;
            JSONObject o = new JSONObject(true);
            o.put("cid", st.getString("cid"));
            o.put("stateId", st.getString("cid"));
            o.put("client_status", str(st, "name"));
            o.put("count", n);
            o.put("percent", String.valueOf(clients.isEmpty() ? 0 : Math.round(100.0 * n / clients.size())));
            out.add(o);
        }
        return out;
    }

    static int valid(List<JSONObject> clients) {
        int n = 0;
        for (JSONObject c : clients) if ("T".equals(c.getString("is_effective"))) n++;
        return n;
    }
}

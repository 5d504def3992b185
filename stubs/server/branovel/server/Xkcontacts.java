/*
 * Xkcontacts: address-book calls of the STAND-IN backend (not the real PHP backend): colleagues, departments,
 * clients (lists with filters, sort orders and paging; add, edit, delete), contacts (list, search, favourites,
 * delete) and the per-client / per-contact / per-colleague records (visits, sales, approvals, check-ins).
 */
package branovel.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static branovel.server.StandInServer.*;

public final class Xkcontacts {
    private Xkcontacts() { }

    // ------------------------------------------------------------------ colleagues and departments

    /** All employees of the company (the callers disable load-more, so the whole list comes at once; totalPageSize 1). */
    public static JSONObject getEmployeeByCompanyId(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject e : r.s.rows("employees")) list.add(r.s.employeeItem(e));
        JSONObject res = ok();
        res.put("list", list);
        res.put("totalPageSize", 1);
        return res;
    }

    /** departmentId → its employees (items carry both avatar and avatarUrl). */
    public static JSONObject getEmployeeByDepartmentId(Req r) {
        if (r.s.row("departments", r.p("departmentId")) == null) return fail("部门不存在");
        JSONArray list = new JSONArray();
        for (JSONObject e : r.s.rows("employees"))
            if (r.p("departmentId").equals(e.getString("departmentId"))) list.add(r.s.employeeItem(e));
        JSONObject res = ok();
        res.put("list", list);
        res.put("totalPageSize", 1);
        return res;
    }

    /** All departments {cid, name, count} (whole list; totalPageSize 1). */
    public static JSONObject getDepartmentsByCompanyId(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject d : r.s.rows("departments")) {
            JSONObject o = new JSONObject(true);
            o.put("cid", str(d, "cid"));
            o.put("name", str(d, "name"));
            o.put("count", members(r, d.getString("cid")).size());
            list.add(o);
        }
        JSONObject res = ok();
        res.put("list", list);
        res.put("totalPageSize", 1);
        return res;
    }

    /** All departments, each with its colleagues {cid, personnalAccount, hxid, name, avatar}. */
    public static JSONObject getMyDepartmentsAndColleagues(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject d : r.s.rows("departments")) {
            JSONObject o = new JSONObject(true);
            o.put("cid", str(d, "cid"));
            o.put("name", str(d, "name"));
            JSONArray colleagues = new JSONArray();
            for (JSONObject e : members(r, d.getString("cid"))) {
                JSONObject c = new JSONObject(true);
                c.put("cid", str(e, "cid"));
                c.put("personnalAccount", str(e, "personnalAccount"));
                c.put("hxid", str(e, "hxid"));
                c.put("name", str(e, "name"));
                c.put("avatar", str(e, "avatar"));
                colleagues.add(c);
            }
            o.put("colleagues", colleagues);
            list.add(o);
        }
        JSONObject res = ok();
        res.put("list", list);
        res.put("totalPageSize", 1);
        return res;
    }

    private static List<JSONObject> members(Req r, String departmentId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject e : r.s.rows("employees")) if (departmentId.equals(e.getString("departmentId"))) l.add(e);
        return l;
    }

    // ------------------------------------------------------------------ clients

    /**
     * Clients of: the signed-in user; or subuserId=ALL → all their subordinates; or subuserId=<cid> → that user.
     * Filters clientName (substring), beginTime/endTime (last visit day within), visitNum (exact visit count; -1 = 0);
     * orderby created_time (default) | last_visit_time_desc | last_visit_time_asc | name; paged when pageNo is sent,
     * else the whole list. Header: client_all_count, client_valid_count, statuslist (unfiltered), ranking.
     */
    public static JSONObject getMyClientByCompanyId(Req r) {
        String sub = r.p("subuserId");
        Set<String> owners = new HashSet<>();
        if ("ALL".equalsIgnoreCase(sub)) owners.addAll(r.s.subtree(r.uid()));
        else if (!sub.isEmpty()) {
            if (r.s.employee(sub) == null) return fail("该员工不存在");
            owners.add(sub);
        } else owners.add(r.uid());
        return clientList(r, owners, owners.size() == 1 ? owners.iterator().next() : null);
    }

    /** The clients of colleagueId (default: the signed-in user), as getMyClientByCompanyId, with that colleague's ranking. */
    public static JSONObject getMyClient(Req r) {
        String uid = r.has("colleagueId") ? r.p("colleagueId") : r.uid();
        if (r.s.employee(uid) == null) return fail("该员工不存在");
        return clientList(r, Collections.singleton(uid), uid);
    }

    private static JSONObject clientList(Req r, Set<String> owners, String rankOf) {
        List<JSONObject> all = r.s.clientsOf(owners);
        JSONObject res = ok();
        res.put("client_all_count", all.size());
        res.put("client_valid_count", valid(all));
        if (rankOf != null) res.put("ranking", rank(r.s.perEmployee(r.s.rows("clients"), "ownerId"), rankOf));
        res.put("statuslist", r.s.statusList(all));
        Map<String, long[]> stats = visitStats(r);
        LocalDate from = parseDate(r.p("beginTime")), to = parseDate(r.p("endTime"));
        int visitNum = r.i("visitNum", -2) == -1 ? 0 : r.i("visitNum", -2);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : all) {
            long[] st = stat(stats, c);
            if (r.has("clientName") && !str(c, "name").contains(r.p("clientName"))) continue;
            if ((from != null || to != null) && (st[1] == 0 || !in(st[1], from, to))) continue;
            if (visitNum >= 0 && st[0] != visitNum) continue;
            l.add(c);
        }
        String order = r.p("orderby");
        Comparator<JSONObject> byNewest = (a, b) -> Long.compare(created(b), created(a)) != 0 ? Long.compare(created(b), created(a))
                : num(b.getString("cid")) - num(a.getString("cid"));
        Comparator<JSONObject> cmp = byNewest;
        if (order.startsWith("last_visit_time_desc")) cmp = Comparator.<JSONObject>comparingLong(c -> -stat(stats, c)[1]).thenComparing(byNewest);
        else if (order.startsWith("last_visit_time_asc")) cmp = Comparator.<JSONObject>comparingLong(c -> stat(stats, c)[1]).thenComparing(byNewest);
        else if (order.equals("name")) cmp = (a, b) -> CHINESE.compare(str(a, "name"), str(b, "name"));
        l.sort(cmp);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : l) items.add(clientItem(r, c, stat(stats, c)));
        if (r.has("pageNo")) return page(res, items, r);
        res.put("list", new JSONArray(new ArrayList<Object>(items)));
        res.put("totalPageSize", 1);
        return res;
    }

    /** clientId → {visit count, last visit epoch s or 0}. */
    static Map<String, long[]> visitStats(Req r) {
        Map<String, long[]> m = new HashMap<>();
        for (JSONObject v : r.s.rows("visits")) {
            long[] st = m.computeIfAbsent(v.getString("clientId"), k -> new long[2]);
            st[0]++;
            st[1] = Math.max(st[1], created(v));
        }
        return m;
    }

    static long[] stat(Map<String, long[]> stats, JSONObject client) {
        long[] st = stats.get(client.getString("cid"));
        return st == null ? new long[2] : st;
    }

    /** A client item with the fields of both CustomersActivity and CustomerVisitBean. */
    static JSONObject clientItem(Req r, JSONObject c, long[] st) {
        JSONObject o = new JSONObject(true);
        o.put("cid", str(c, "cid"));
        o.put("name", str(c, "name"));
        o.put("tel", str(c, "tel"));
        o.put("address", str(c, "address"));
        o.put("createdBy", r.s.name("employees", c.getString("ownerId")));
        o.put("ownerId", str(c, "ownerId"));
        JSONArray contacts = new JSONArray();
        for (JSONObject k : contactsOf(r, c.getString("cid"))) {
            JSONObject x = new JSONObject(true);
            x.put("cid", str(k, "cid"));
            x.put("name", str(k, "name"));
            x.put("phoneNum", str(k, "phoneNum"));
            contacts.add(x);
        }
        o.put("contacts", contacts);
        o.put("last_visittime", st[1]);
        o.put("visit_num", (int) st[0]);
        o.put("is_effective", str(c, "is_effective"));
        o.put("client_status", r.s.name("clientStatuses", c.getString("statusId")));
        o.put("stateId", str(c, "statusId"));
        o.put("client_type", r.s.name("clientCategories", c.getString("categoryId")));
        o.put("categrayId", str(c, "categoryId"));
        JSONObject p = r.s.row("products", c.getString("productId"));
        o.put("product_name", str(p, "product_name"));
        o.put("productId", str(c, "productId"));
        o.put("department", str(c, "department"));
        o.put("contact_name", str(c, "contact_name"));
        o.put("remarks", str(c, "remarks"));
        o.put("createdTime", String.valueOf(created(c)));
        return o;
    }

    static List<JSONObject> contactsOf(Req r, String clientId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject k : r.s.rows("contacts")) if (clientId.equals(k.getString("clientId"))) l.add(k);
        return l;
    }

    /** The company's client-category tree: {cid, name, clientChildCategory: [{cid, name}]}. */
    public static JSONObject getClientCategory(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject top : r.s.rows("clientCategories")) {
            if (!str(top, "parentId").isEmpty()) continue;
            JSONObject o = new JSONObject(true);
            o.put("cid", str(top, "cid"));
            o.put("name", str(top, "name"));
            JSONArray children = new JSONArray();
            for (JSONObject c : r.s.rows("clientCategories"))
                if (top.getString("cid").equals(c.getString("parentId"))) {
                    JSONObject x = new JSONObject(true);
                    x.put("cid", str(c, "cid"));
                    x.put("name", str(c, "name"));
                    children.add(x);
                }
            o.put("clientChildCategory", children);
            list.add(o);
        }
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    /** clientId: the client goes with its contacts, their favourites, its visits and its orders (approvals keep the rest of their links). */
    public static JSONObject deleteClient(Req r) {
        JSONObject c = r.s.row("clients", r.p("clientId"));
        if (c == null) return fail("客户不存在");
        for (JSONObject k : contactsOf(r, c.getString("cid"))) removeContact(r, k);
        for (String table : new String[]{"visits", "orders"})
            for (JSONObject x : r.s.rows(table)) if (c.getString("cid").equals(x.getString("clientId"))) r.s.delete(table, x);
        r.s.delete("clients", c);
        return ok();
    }

    /** clientId + any of name, tel, address, department, remarks, contact_name, categoryId, intention_product_id, client_statusid, is_effective. */
    public static JSONObject alterClientInfo(Req r) {
        JSONObject c = r.s.row("clients", r.p("clientId"));
        if (c == null) return fail("客户不存在");
        if (r.has("categoryId") && r.s.row("clientCategories", r.p("categoryId")) == null) return fail("客户类别不存在");
        if (r.has("intention_product_id") && r.s.row("products", r.p("intention_product_id")) == null) return fail("产品不存在");
        if (r.has("client_statusid") && r.s.row("clientStatuses", r.p("client_statusid")) == null) return fail("客户状态不存在");
        if (r.has("name")) {
            for (JSONObject x : r.s.rows("clients"))
                if (x != c && r.p("name").equals(x.getString("name"))) return fail("客户名称已存在");
        }
        for (String k : new String[]{"name", "tel", "address", "department", "remarks", "contact_name", "is_effective"})
            if (r.has(k)) c.put(k, r.p(k));
        if (r.has("categoryId")) c.put("categoryId", r.p("categoryId"));
        if (r.has("intention_product_id")) c.put("productId", r.p("intention_product_id"));
        if (r.has("client_statusid")) c.put("statusId", r.p("client_statusid"));
        return ok();
    }

    /**
     * clientName, contactName, phoneNum (required); address, tel, position, email, categoryId (optional).
     * A client of that name in the company is reused (this is how a contact is added to a customer); otherwise the
     * signed-in user owns a new client. Answers clientId and contactId.
     */
    public static JSONObject addClientAndContact(Req r) {
        if (!r.has("clientName")) return fail("请输入客户名称");
        if (!r.has("contactName")) return fail("请输入联系人姓名");
        if (!r.has("phoneNum")) return fail("请输入联系人手机号");
        if (r.has("categoryId") && r.s.row("clientCategories", r.p("categoryId")) == null) return fail("客户类别不存在");
        JSONObject c = null;
        for (JSONObject x : r.s.rows("clients")) if (r.p("clientName").equals(x.getString("name"))) c = x;
        if (c != null) {
            for (JSONObject k : contactsOf(r, c.getString("cid")))
                if (r.p("contactName").equals(k.getString("name")) && r.p("phoneNum").equals(k.getString("phoneNum")))
                    return fail("该联系人已存在");
            for (String k : new String[]{"address", "tel"}) if (str(c, k).isEmpty() && r.has(k)) c.put(k, r.p(k));
            if (str(c, "contact_name").isEmpty()) c.put("contact_name", r.p("contactName"));
            if (r.has("categoryId")) c.put("categoryId", r.p("categoryId"));
        } else {
            c = new JSONObject(true);
            c.put("cid", r.s.nextId("clients"));
            c.put("name", r.p("clientName"));
            c.put("tel", r.p("tel"));
            c.put("address", r.p("address"));
            c.put("department", "");
            c.put("remarks", "");
            c.put("contact_name", r.p("contactName"));
            c.put("ownerId", r.uid());
            c.put("categoryId", r.p("categoryId"));
            List<JSONObject> statuses = r.s.rows("clientStatuses");
            c.put("statusId", statuses.isEmpty() ? "" : statuses.get(0).getString("cid"));
            c.put("productId", "");
            c.put("is_effective", "T");
            c.put("createdTime", now());
            r.s.insert("clients", c);
        }
        JSONObject k = new JSONObject(true);
        k.put("cid", r.s.nextId("contacts"));
        k.put("clientId", c.getString("cid"));
        k.put("name", r.p("contactName"));
        k.put("position", r.p("position"));
        k.put("phoneNum", r.p("phoneNum"));
        k.put("tel", r.p("tel"));
        k.put("email", r.p("email"));
        k.put("weixin", "");
        k.put("qq", "");
        k.put("avatar", "");
        k.put("createdTime", now());
        r.s.insert("contacts", k);
        JSONObject res = ok();
        res.put("clientId", c.getString("cid"));
        res.put("contactId", k.getString("cid"));
        return res;
    }

    // ------------------------------------------------------------------ contacts

    /** Visible clients: the signed-in user's and their subordinates'. */
    static Set<String> visibleClientIds(Req r) {
        Set<String> owners = new LinkedHashSet<>(r.s.subtree(r.uid()));
        owners.add(r.uid());
        Set<String> ids = new HashSet<>();
        for (JSONObject c : r.s.clientsOf(owners)) ids.add(c.getString("cid"));
        return ids;
    }

    static JSONObject contactItem(Req r, JSONObject k) {
        JSONObject o = new JSONObject(true);
        for (String f : new String[]{"cid", "name", "avatar", "position", "phoneNum", "tel", "email", "weixin", "qq", "clientId"})
            o.put(f, str(k, f));
        o.put("clientName", r.s.name("clients", k.getString("clientId")));
        return o;
    }

    /** clientId (that client's contacts) or else the contacts of the user's and subordinates' clients; contactName filters by name or phone. */
    public static JSONObject getMyContactsByCompanyId(Req r) {
        Set<String> clients;
        if (r.has("clientId")) {
            if (r.s.row("clients", r.p("clientId")) == null) return fail("客户不存在");
            clients = Collections.singleton(r.p("clientId"));
        } else clients = visibleClientIds(r);
        String q = r.p("contactName");
        JSONArray list = new JSONArray();
        for (JSONObject k : r.s.rows("contacts"))
            if (clients.contains(k.getString("clientId")) && (q.isEmpty() || str(k, "name").contains(q) || str(k, "phoneNum").contains(q)))
                list.add(contactItem(r, k));
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    /** keywords → list {colleague, contacts, client, department} of what contains it (name, account or phone). */
    public static JSONObject searchContacts(Req r) {
        String q = r.p("keywords");
        JSONArray colleague = new JSONArray(), contacts = new JSONArray(), client = new JSONArray(), department = new JSONArray();
        if (!q.isEmpty()) {
            for (JSONObject e : r.s.rows("employees"))
                if (str(e, "name").contains(q) || str(e, "personnalAccount").contains(q) || str(e, "phoneNum").contains(q))
                    colleague.add(r.s.employeeItem(e));
            Set<String> visible = visibleClientIds(r);
            for (JSONObject k : r.s.rows("contacts"))
                if (visible.contains(k.getString("clientId")) && (str(k, "name").contains(q) || str(k, "phoneNum").contains(q)))
                    contacts.add(contactItem(r, k));
            for (JSONObject c : r.s.rows("clients"))
                if (visible.contains(c.getString("cid")) && (str(c, "name").contains(q) || str(c, "tel").contains(q))) {
                    JSONObject o = new JSONObject(true);
                    for (String f : new String[]{"cid", "name", "tel", "address"}) o.put(f, str(c, f));
                    o.put("createdBy", r.s.name("employees", c.getString("ownerId")));
                    client.add(o);
                }
            for (JSONObject d : r.s.rows("departments"))
                if (str(d, "name").contains(q)) {
                    JSONObject o = new JSONObject(true);
                    o.put("cid", str(d, "cid"));
                    o.put("name", str(d, "name"));
                    department.add(o);
                }
        }
        JSONObject list = new JSONObject(true);
        list.put("colleague", colleague);
        list.put("contacts", contacts);
        list.put("client", client);
        list.put("department", department);
        JSONObject res = ok();
        res.put("list", list);
        return res;
    }

    private static JSONObject contactOrFail(Req r) {
        JSONObject k = r.s.row("contacts", r.p("contactId"));
        if (k == null) throw new Fail("联系人不存在");
        return k;
    }

    private static JSONObject favourite(Req r, String contactId) {
        for (JSONObject f : r.s.rows("favourites"))
            if (r.uid().equals(f.getString("userId")) && contactId.equals(f.getString("contactId"))) return f;
        return null;
    }

    public static JSONObject collectContact(Req r) {
        JSONObject k = contactOrFail(r);
        if (favourite(r, k.getString("cid")) == null) {
            JSONObject f = new JSONObject(true);
            f.put("userId", r.uid());
            f.put("contactId", k.getString("cid"));
            r.s.insert("favourites", f);
        }
        return ok();
    }

    public static JSONObject cancelCollectContact(Req r) {
        JSONObject k = contactOrFail(r);
        JSONObject f = favourite(r, k.getString("cid"));
        if (f != null) r.s.delete("favourites", f);
        return ok();
    }

    /** isCollected: 1 when the contact is the signed-in user's favourite, else 0. */
    public static JSONObject isCollectedContact(Req r) {
        JSONObject k = contactOrFail(r);
        JSONObject res = ok();
        res.put("isCollected", favourite(r, k.getString("cid")) == null ? 0 : 1);
        return res;
    }

    public static JSONObject deleteContact(Req r) {
        removeContact(r, contactOrFail(r));
        return ok();
    }

    private static void removeContact(Req r, JSONObject k) {
        for (JSONObject f : r.s.rows("favourites")) if (k.getString("cid").equals(f.getString("contactId"))) r.s.delete("favourites", f);
        r.s.delete("contacts", k);
    }

    // ------------------------------------------------------------------ records of a client / contact / colleague

    /** pageNo, clientId or contactId → visits, newest first. */
    public static JSONObject getAllClientsVisitById(Req r) {
        String clientId = r.p("clientId"), contactId = r.p("contactId");
        if (clientId.isEmpty() && contactId.isEmpty()) return fail("缺少客户或联系人");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject v : r.s.rows("visits"))
            if (clientId.isEmpty() ? ids(v, "contactIds").contains(contactId) : clientId.equals(v.getString("clientId"))) l.add(v);
        newestFirst(l);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject v : l) {
            List<String> cs = ids(v, "contactIds");
            String first = !contactId.isEmpty() ? contactId : cs.isEmpty() ? "" : cs.get(0);
            JSONObject k = r.s.row("contacts", first);
            JSONObject o = new JSONObject(true);
            o.put("cid", str(v, "cid"));
            o.put("content", str(v, "content"));
            o.put("location", str(v, "location"));
            o.put("createdTime", String.valueOf(created(v)));
            o.put("uploadImages", str(v, "uploadImages"));
            o.put("contactId", k == null ? "" : first);
            o.put("name", r.s.contactNames(v));
            o.put("avatar", str(k, "avatar"));
            o.put("clientId", str(v, "clientId"));
            o.put("client_name", r.s.name("clients", v.getString("clientId")));
            o.put("userId", str(v, "userId"));
            o.put("createdBy", r.s.name("employees", v.getString("userId")));
            items.add(o);
        }
        return page(ok(), items, r);
    }

    /** pageNo, clientId or contactId → sale records, newest first. */
    public static JSONObject getSaleRecordsById(Req r) {
        String clientId = r.p("clientId"), contactId = r.p("contactId");
        if (clientId.isEmpty() && contactId.isEmpty()) return fail("缺少客户或联系人");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : r.s.rows("orders"))
            if (clientId.isEmpty() ? contactId.equals(s.getString("contactId")) : clientId.equals(s.getString("clientId"))) l.add(s);
        newestFirst(l);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject s : l) {
            JSONObject k = r.s.row("contacts", s.getString("contactId")), p = r.s.row("products", s.getString("productId"));
            JSONObject o = new JSONObject(true);
            o.put("cid", str(s, "cid"));
            o.put("amount", str(s, "amount"));
            o.put("saleSum", str(s, "saleSum").isEmpty() ? "0" : str(s, "saleSum"));
            o.put("content", str(s, "content"));
            o.put("clientId", str(s, "clientId"));
            o.put("clientName", r.s.name("clients", s.getString("clientId")));
            o.put("userId", str(s, "userId"));
            o.put("saleman", r.s.name("employees", s.getString("userId")));
            o.put("createdTime", String.valueOf(created(s)));
            o.put("product_id", str(s, "productId"));
            o.put("productName", str(p, "product_name"));
            o.put("productModel", str(p, "product_model"));
            o.put("contactId", k == null ? "" : str(k, "cid"));
            o.put("name", str(k, "name"));
            o.put("avatar", str(k, "avatar"));
            items.add(o);
        }
        return page(ok(), items, r);
    }

    /** pageNo, clientId or contactId → the approvals linked to it, newest first. */
    public static JSONObject getApprovalById(Req r) {
        String clientId = r.p("clientId"), contactId = r.p("contactId");
        if (clientId.isEmpty() && contactId.isEmpty()) return fail("缺少客户或联系人");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : r.s.rows("approvals"))
            if (clientId.isEmpty() ? ids(a, "contactIds").contains(contactId) : ids(a, "clientIds").contains(clientId)) l.add(a);
        return approvals(r, l);
    }

    /** colleagueId, pageNo → the approvals that colleague submitted, newest first. */
    public static JSONObject getApprovalsByColleagueId(Req r) {
        String uid = r.has("colleagueId") ? r.p("colleagueId") : r.uid();
        if (r.s.employee(uid) == null) return fail("该员工不存在");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : r.s.rows("approvals")) if (uid.equals(a.getString("userId"))) l.add(a);
        return approvals(r, l);
    }

    private static JSONObject approvals(Req r, List<JSONObject> l) {
        newestFirst(l);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject a : l) items.add(r.s.approvalItem(a));
        return page(ok(), items, r);
    }

    /** colleagueId, startTime, endTime → that colleague's check-ins (as checkinResult). */
    public static JSONObject getCheckinByColleagueId(Req r) {
        String uid = r.has("colleagueId") ? r.p("colleagueId") : r.uid();
        if (r.s.employee(uid) == null) return fail("该员工不存在");
        return r.s.checkinResult(uid, r);
    }
}

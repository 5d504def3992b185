/*
 * Xkqixin: notices of the STAND-IN backend (not the real PHP backend): the company's notices with each user's
 * read state, and marking them read.
 */
package branovel.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static branovel.server.StandInServer.*;

public final class Xkqixin {
    private Xkqixin() { }

    /** pageNo → notices, newest first: {cid, content, status ("0" unread / "1" read by the signed-in user), createdTime, type}; unreadCount. */
    public static JSONObject getNotice(Req r) {
        List<JSONObject> l = r.s.rows("notices");
        newestFirst(l);
        List<JSONObject> items = new ArrayList<>();
        int unread = 0;
        for (JSONObject n : l) {
            boolean read = ids(n, "readBy").contains(r.uid());
            if (!read) unread++;
            JSONObject o = new JSONObject(true);
            o.put("cid", str(n, "cid"));
            o.put("content", str(n, "content"));
            o.put("status", read ? "1" : "0");
            o.put("createdTime", String.valueOf(created(n)));
            o.put("type", n.getIntValue("type"));
            items.add(o);
        }
        JSONObject res = ok();
        res.put("unreadCount", unread);
        return page(res, items, r);
    }

    /** type (default 0 = notices): marks all the signed-in user's messages of that type read; count = how many changed. */
    public static JSONObject readMessage(Req r) {
        int type = r.i("type", 0), n = 0;
        for (JSONObject notice : r.s.rows("notices")) {
            if (notice.getIntValue("type") != type) continue;
            JSONArray readBy = notice.getJSONArray("readBy");
            if (readBy == null) notice.put("readBy", readBy = new JSONArray());
            if (!ids(notice, "readBy").contains(r.uid())) {
                readBy.add(r.uid());
                n++;
            }
        }
        JSONObject res = ok();
        res.put("count", n);
        return res;
    }
}

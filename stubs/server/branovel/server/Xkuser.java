/*
 * Xkuser: account calls of the STAND-IN backend (not the real PHP backend): login, register, the two SMS calls
 * (the server makes the code and keeps the latest per phone; codes go to the server's outbox, nothing is sent),
 * findPassword and alterPassword; register and findPassword take the code sent to the phone.
 */
package branovel.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import static branovel.server.StandInServer.*;

public final class Xkuser {
    private Xkuser() { }

    /** username (personnalAccount or phone), password → userId, token, companyId, nick, avatar, hxid, account. */
    public static JSONObject login(Req r) {
        JSONObject e = null;
        for (JSONObject x : r.s.rows("employees"))
            if (r.has("username") && (r.p("username").equals(x.getString("personnalAccount")) || r.p("username").equals(x.getString("phoneNum")))) e = x;
        if (e == null || !r.p("password").equals(str(e, "password"))) return fail("帐号或密码错误");
        JSONObject res = ok();
        res.put("userId", str(e, "cid"));
        res.put("token", r.s.newSession(e.getString("cid")));
        res.put("companyId", str(r.s.company(), "cid"));
        res.put("nick", str(e, "name"));
        res.put("avatar", str(e, "avatar"));
        res.put("hxid", str(e, "hxid"));
        res.put("account", str(e, "personnalAccount"));
        return res;
    }

    /** phoneNum, code (sent to the phone), name, password, companyAccount (企业号) → a new employee whose account and chat id are the phone. */
    public static JSONObject register(Req r) {
        String phone = r.p("phoneNum");
        if (!phone.matches("\\d{11}")) return fail("请输入正确的手机号");
        if (!codeSent(r)) return fail("验证码不正确");
        if (!r.has("name")) return fail("请输入姓名");
        if (!r.has("password")) return fail("请输入密码");
        if (!r.p("companyAccount").equals(str(r.s.company(), "companyAccount"))) return fail("企业号不存在");
        for (JSONObject x : r.s.rows("employees"))
            if (phone.equals(x.getString("phoneNum")) || phone.equals(x.getString("personnalAccount"))) return fail("该手机号已注册");
        JSONObject e = new JSONObject(true);
        e.put("cid", r.s.nextId("employees"));
        e.put("name", r.p("name"));
        e.put("personnalAccount", phone);
        e.put("hxid", phone);
        e.put("password", r.p("password"));
        e.put("phoneNum", phone);
        e.put("gender", "保密");
        e.put("email", "");
        e.put("qq", "");
        e.put("weixin", "");
        e.put("avatar", "");
        e.put("departmentId", r.s.row("departments", r.p("departmentId")) != null ? r.p("departmentId") : "");
        e.put("position", "");
        e.put("superior_id", "");
        e.put("report", "0");
        r.s.insert("employees", e);
        r.s.codes.remove(phone);
        JSONObject res = ok();
        res.put("userId", e.getString("cid"));
        res.put("account", phone);
        return res;
    }

    /** phoneNum: a new code for the phone goes to the outbox. */
    public static JSONObject verificationSMS(Req r) { return sms(r); }

    /** phoneNum: a new code for the phone goes to the outbox. */
    public static JSONObject findPasswordSMS(Req r) { return sms(r); }

    private static JSONObject sms(Req r) {
        if (!r.has("phoneNum")) return fail("请输入手机号");
        String code = r.s.newCode();
        r.s.codes.put(r.p("phoneNum"), code);
        r.s.sms.computeIfAbsent(r.p("phoneNum"), k -> new ArrayList<>()).add(code);
        return ok();
    }

    /** The request's code is the latest one sent to its phoneNum. */
    private static boolean codeSent(Req r) {
        return r.has("code") && r.p("code").equals(r.s.codes.get(r.p("phoneNum")));
    }

    /** companyAccount, phoneNum, code (sent to the phone), password (new). */
    public static JSONObject findPassword(Req r) {
        if (!r.has("password")) return fail("请输入新密码");
        if (!codeSent(r)) return fail("验证码不正确");
        if (r.has("companyAccount") && r.p("companyAccount").equals(str(r.s.company(), "companyAccount")))
            for (JSONObject e : r.s.rows("employees"))
                if (r.p("phoneNum").equals(e.getString("phoneNum"))) {
                    e.put("password", r.p("password"));
                    r.s.codes.remove(r.p("phoneNum"));
                    return ok();
                }
        return fail("企业号或手机号不正确");
    }

    /** username, oldPassword, newPassword (+ session): changes the signed-in user's password. */
    public static JSONObject alterPassword(Req r) {
        if (r.has("username") && !r.p("username").equals(str(r.me, "personnalAccount"))) return fail("帐号不一致");
        if (!r.p("oldPassword").equals(str(r.me, "password"))) return fail("原密码错误");
        if (!r.has("newPassword")) return fail("请输入新密码");
        r.me.put("password", r.p("newPassword"));
        return ok();
    }
}

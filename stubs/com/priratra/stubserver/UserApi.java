// Stand-in for the backend's user endpoints: sign-in, SMS codes, SKUs, orders and balances.
package com.priratra.stubserver;

import com.priratra.globallibs.misc.MD5Util;
import com.priratra.stubserver.StubServer.ApiError;
import com.priratra.stubserver.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Users signed in by device uuid (visitors), phone or WeChat; SKUs from sku.json beside this
 * class; orders, paid by the payment notice, and the balance of bought units, all kept in memory.
 */
public class UserApi {
    static class User {
        int uid, balance, consumed;
        String uuid, phone, wx;
        final JSONArray orders = new JSONArray();

        boolean visitor() {
            return phone == null && wx == null;
        }
    }

    final StubServer s;
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Set<String> googleOrders = new HashSet<>();
    final JSONArray skus;
    int lastOrder;

    UserApi(StubServer s) throws Exception {
        this.s = s;
        skus = new JSONArray(StubServer.readResource("sku.json"));
    }

    public static void register(StubServer s) {
        UserApi u;
        try {
            u = new UserApi(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        s.add("/user/UUIDLogin", r -> {
            String uuid = r.need("uuid");
            User user = u.find(x -> uuid.equals(x.uuid));
            if (user == null) {
                user = u.newUser();
                user.uuid = uuid;
            }
            return u.login(user);
        });
        s.add("/user/WXLogin", r -> u.signIn(r, true, r.need("code"), false));
        s.add("/user/WXBindLogin", r -> u.signIn(r, true, r.need("code"), true));
        s.add("/user/PhoneLogin", r -> u.signIn(r, false, u.checkedPhone(r), false));
        s.add("/user/PhoneBindLogin", r -> u.signIn(r, false, u.checkedPhone(r), true));
        s.add("/user/GetSMSCode", r -> {
            String code = String.format("%06d", (int) (Math.random() * 1000000));
            u.smsCodes.put(r.need("phone"), code);
            return StubServer.ok(null).put("vcode", code);
        });
        s.add("/user/GetUInfo", r -> {
            User user = u.users.get(r.user());
            return StubServer.ok(u.stat(user).put("uid", user.uid).put("visitor", user.visitor()));
        });
        s.add("/user/BindPhone", r -> {
            User user = u.users.get(r.user());
            String phone = u.checkedPhone(r);
            if (u.find(x -> phone.equals(x.phone)) != null) throw new ApiError(6, "phone already bound");
            user.phone = phone;
            return StubServer.ok(null);
        });
        s.add("/user/ListSku", r -> {
            List<String> ids = Arrays.asList(r.need("skuids").split(","));
            JSONArray list = new JSONArray();
            for (int i = 0; i < u.skus.length(); i++) {
                if (ids.contains(u.skus.getJSONObject(i).getString("id"))) list.put(u.skus.getJSONObject(i));
            }
            return StubServer.ok(list);
        });
        s.add("/user/PrePay", r -> {
            User user = u.users.get(r.user());
            String type = r.need("type");
            JSONObject sku = u.sku(x -> r.need("skuid").equals(x.optString("id")));
            JSONObject order = new JSONObject().put("orderid", "O" + ++u.lastOrder).put("skuid", sku.getInt("id"))
                    .put("price", r.need("price")).put("type", type).put("status", "unpaid");
            user.orders.put(order);
            // 支付方付款后把支付通知发到 notify_url
            String notify = s.baseUrl() + "/pay/Notify?orderid=" + order.getString("orderid");
            return StubServer.ok("wxapp".equals(type) ? new JSONObject(order.toString()).put("notify_url", notify)
                    : "orderid=" + order.getString("orderid") + "&price=" + order.getString("price")
                    + "&notify_url=" + URLEncoder.encode(notify, "UTF-8"));
        });
        s.add("/pay/Notify", r -> {
            // 支付通知：订单记为已付，其 SKU 的数量加到该用户余额，每单一次；不认识的订单不动
            String orderid = r.need("orderid");
            for (User user : u.users.values()) {
                for (int i = 0; i < user.orders.length(); i++) {
                    JSONObject o = user.orders.getJSONObject(i);
                    if (!orderid.equals(o.getString("orderid")) || !"unpaid".equals(o.getString("status"))) continue;
                    o.put("status", "paid");
                    user.balance += u.sku(x -> x.optInt("id") == o.optInt("skuid")).getInt("num");
                }
            }
            return StubServer.ok(null);
        });
        s.add("/user/GooglePrePay", r -> {
            User user = u.users.get(r.user());
            JSONArray list = new JSONArray(r.need("orderlist"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                JSONObject sku = u.sku(x -> o.optString("productid").equals(x.optString("gpid")));
                if (o.optString("token").isEmpty()) throw new ApiError(2, "missing token");
                // 同一订单只入账一次
                if (!u.googleOrders.add(o.getString("orderid"))) continue;
                user.balance += sku.getInt("num");
                user.orders.put(new JSONObject().put("orderid", o.getString("orderid")).put("skuid", sku.getInt("id"))
                        .put("price", sku.getString("price")).put("type", "google").put("status", "paid"));
            }
            return StubServer.ok(null);
        });
        s.add("/user/ListOrder", r -> StubServer.ok(u.users.get(r.user()).orders));
        s.add("/user/GetConsumeStat", r -> StubServer.ok(u.stat(u.users.get(r.user()))));
        s.add("/user/ConsumeSku", r -> {
            User user = u.users.get(r.user());
            int n = Integer.parseInt(r.need("consume_num"));
            if (n <= 0 || n > user.balance) throw new ApiError(4, "balance not enough");
            user.balance -= n;
            user.consumed += n;
            return StubServer.ok(u.stat(user));
        });
        s.add("/user/ConsumeRefund", r -> {
            User user = u.users.get(r.user());
            TreeMap<String, String> signed = new TreeMap<>(r.params);
            signed.keySet().removeAll(Arrays.asList("sign", "uid", "token"));
            if (!MD5Util.md5(signed.toString()).equals(r.get("sign"))) throw new ApiError(7, "bad sign");
            int n = Integer.parseInt(r.need("consume_num"));
            if (n <= 0 || n > user.consumed) throw new ApiError(4, "refund exceeds consumed");
            user.consumed -= n;
            user.balance += n;
            return StubServer.ok(u.stat(user));
        });
    }

    User find(Predicate<User> p) {
        for (User user : users.values()) {
            if (p.test(user)) return user;
        }
        return null;
    }

    User newUser() {
        User user = new User();
        user.uid = s.newUid();
        users.put(user.uid, user);
        return user;
    }

    JSONObject login(User user) throws Exception {
        return StubServer.ok(new JSONObject().put("uid", user.uid).put("token", s.tokenFor(user.uid)));
    }

    /**
     * Signs in the account holding this WeChat id or phone. Without one, a new account is made,
     * or for a bind login the calling visitor becomes it.
     */
    JSONObject signIn(Request r, boolean wx, String key, boolean bind) throws Exception {
        User caller = bind ? users.get(r.user()) : null;
        if (bind && !caller.visitor()) throw new ApiError(5, "already registered");
        User user = find(x -> key.equals(wx ? x.wx : x.phone));
        if (user == null) {
            user = bind ? caller : newUser();
            if (wx) user.wx = key;
            else user.phone = key;
        }
        return login(user);
    }

    /** The phone whose SMS code the request carries; each code works once. */
    String checkedPhone(Request r) {
        String phone = r.need("phone");
        if (!r.need("vcode").equals(smsCodes.remove(phone))) throw new ApiError(3, "wrong code");
        return phone;
    }

    JSONObject sku(Predicate<JSONObject> p) {
        for (int i = 0; i < skus.length(); i++) {
            if (p.test(skus.optJSONObject(i))) return skus.optJSONObject(i);
        }
        throw new ApiError(8, "no such sku");
    }

    JSONObject stat(User user) throws Exception {
        return new JSONObject().put("balance", user.balance).put("consumed", user.consumed);
    }
}

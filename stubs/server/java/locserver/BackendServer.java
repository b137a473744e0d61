/*
 * Stand-in for the app's backend (the real one is not available). Plain JDK 17, state in memory.
 * It serves POST /api/<method> (form-urlencoded; reply = JSON object with int "r" and, on errors,
 * "errmsg"), the pages under /page/, red packet links /red/<sign> and posters /poster/<name>.png.
 * SMS codes are printed on the console instead of being sent. Orders stay unpaid until a test
 * calls markPaid(orderId); the other public methods are Java-only hooks for tests too.
 */
package locserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public final class BackendServer {
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter ORDER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final long DAY = 24L * 3600 * 1000;
    private static final int RECHARGE = 10000; // tt of a wallet recharge (LocRedRechargeActivity)

    /** A failed call: the reply is {"r": r, "errmsg": message}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int r;

        Fail(int r, String message) {
            super(message);
            this.r = r;
        }
    }

    private static final class User {
        int uid, rewardsUsed, freeRedUsed;
        String phone, wx, cid, imei, promo;
        long vipUntil, cents;
        boolean paidOnce;
        Integer battery;
        final List<Fix> fixes = new ArrayList<>();
        final List<Map<String, Object>> contacts = new ArrayList<>(), appointments = new ArrayList<>();
        final List<String> invoices = new ArrayList<>(), sosReceived = new ArrayList<>();
    }

    private static final class Fix {
        double lat, lng;
        String address;
        long time;
    }

    private static final class Follow {
        int id, fromUid, status; // status 0 waiting, 1 accepted
        String phone;
    }

    private static final class Order {
        String id, pp;
        int uid, tt, mm; // tt RECHARGE: wallet recharge of mm yuan, else a product type
        boolean paid;
    }

    private static final class Red {
        int id, uid;
        String sign;
        long cents, time;
        final List<Map<String, Object>> opens = new ArrayList<>();
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<Map<String, Object>> products = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // phone -> {code, expiry millis}
    private final List<Follow> follows = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Red> reds = new ArrayList<>();
    private int nextUid = 10001;
    private int nextId = 1;

    private BackendServer(int port) throws IOException {
        Object[] defaults = {
            // getConfig
            "ttad", 1, "splash", 1, "check_due", 0, "splash_block", 0, "tt_reward", 1, "step_max", 5,
            // getMine: pay ways ("app"/"xcx"), red packet fee (rff 1 = on, rfa = percent), menu styles bt/rt
            "pay_type", "app", "ptrw", "app", "rff", 1, "rfa", 5, "bt", 1, "rt", 1,
            // promotion for non-VIP users: "50" (promo_val = price percent), "200" (more days), "0" none
            "promo_type", "0", "promo_val", 0, "promo_desc", "", "promo_until", 0L,
            // checkRewardTask; red packets non-VIP users may send; customer service; update; distance unit
            "reward_name", "免费体验", "reward_amount", 1, "reward_times", 1, "free_red", 0,
            "kefu_email", "service@yb-loc.example", "kefu_qq", "800012345",
            "version", "1.0", "update_url", "", "update_desc", "", "km_unit", "公里",
            // billing
            "wx_app_id", "wx_yb_loc", "wx_partner", "1900000109", "xcx_ghid", "gh_yb_loc_pay", "xcx_status", 1,
            "ali_app_id", "2021000000000001", "pay_key", "yb-loc-test-key",
        };
        for (int i = 0; i < defaults.length; i += 2) {
            settings.put((String) defaults[i], defaults[i + 1]);
        }
        // The first product must be type 1: BuyActivity pays tt=1 with the first amount before any tap.
        product(1, "年度会员", 365, 139, "298", "推荐", "超值", "限时特惠");
        product(2, "季度会员", 90, 69, "138", "", "", "");
        product(3, "月度会员", 30, 29, "58", "", "", "");
        product(5, "永久会员", 36500, 199, "398", "", "", "一次开通永久有效");
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
    }

    private void product(int tt, String name, int days, int price, String org, String subType, String fav, String red) {
        String unit = tt == 5 ? "永久有效" : String.format(Locale.ROOT, "%.2f元/天", price / (double) days);
        products.add(map("tt", tt, "mm", price, "dd", days, "org_mm", org, "unit", unit, "sub_type", subType,
                "name", name, "fav", fav, "sub_expire", red));
    }

    // ---------------------------------------------------------------- start, stop, test hooks

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
        System.out.println("locserver listening on http://localhost:" + server.port() + "/ (Ctrl-C stops it)");
    }

    /** Starts a server on the port (0 picks a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code made for the phone, or null. */
    public synchronized String lastCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    /** Makes (or finds) the account of a phone without an SMS code; returns its uid. */
    public synchronized String register(String phone) {
        return String.valueOf(userByPhone(phone).uid);
    }

    /** Id of the user's newest order (appPay, xcxPay or aliAppPay; also their "orderid"), or null. */
    public synchronized String lastOrderId(String uid) {
        Order o = last(orders.values(), x -> String.valueOf(x.uid).equals(uid));
        return o == null ? null : o.id;
    }

    /** The billing service reports an order paid: VIP time for a product, money for a recharge. */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) {
            return false;
        }
        o.paid = true;
        User u = users.get(o.uid);
        u.paidOnce = true;
        if (o.tt == RECHARGE) {
            u.cents += o.mm * 100L;
        } else {
            int days = (Integer) productOf(o.tt).get("dd");
            days = "200".equals(o.pp) ? (o.tt == 2 ? days * 3 / 2 : days * 2) : days;
            u.vipUntil = o.tt == 5 ? Long.MAX_VALUE : Math.max(System.currentTimeMillis(), u.vipUntil) + days * DAY;
        }
        return true;
    }

    public synchronized void setVip(String uid, boolean vip) {
        user(uid).vipUntil = vip ? Long.MAX_VALUE : 0;
    }

    /** Sets the wallet balance in yuan, e.g. "12.50". */
    public synchronized void setBalance(String uid, String yuan) {
        user(uid).cents = new BigDecimal(yuan).movePointRight(2).longValueExact();
    }

    public synchronized void setLatestVersion(String version, String url, String desc) {
        settings.put("version", version);
        settings.put("update_url", url == null ? "" : url);
        settings.put("update_desc", desc == null ? "" : desc);
    }

    /** A promotion for non-VIP users for some seconds: "50" (value = price percent) or "200" (more days). */
    public synchronized void setPromotion(String type, int value, String desc, long seconds) {
        settings.put("promo_type", type);
        settings.put("promo_val", value);
        settings.put("promo_desc", desc);
        settings.put("promo_until", System.currentTimeMillis() + seconds * 1000);
    }

    /** Changes one setting (keys, defaults and types: see the constructor), e.g. set("rt", 2). */
    public synchronized void set(String key, Object value) {
        if (!settings.containsKey(key) || settings.get(key).getClass() != value.getClass()) {
            throw new IllegalArgumentException("unknown setting or wrong type: " + key);
        }
        settings.put(key, value);
    }

    /** Stores a position fix as if the user had uploaded it at that time. */
    public synchronized void addFix(String uid, double lat, double lng, String address, long timeMillis) {
        addFix(user(uid), lat, lng, address, timeMillis);
    }

    /** The sign of the user's newest red packet (its link is /red/<sign>), or null. */
    public synchronized String lastRedSign(String uid) {
        Red red = last(reds, x -> String.valueOf(x.uid).equals(uid));
        return red == null ? null : red.sign;
    }

    /** A snapshot of what the server knows about a user. */
    public synchronized Map<String, Object> userInfo(String uid) {
        User u = user(uid);
        Fix fix = lastFix(u);
        return map("phone", u.phone, "wx", u.wx, "vip", vip(u), "money", yuan(u.cents), "cid", u.cid,
                "imei", u.imei, "battery", u.battery, "fixes", u.fixes.size(), "lat", fix == null ? null : fix.lat,
                "lng", fix == null ? null : fix.lng, "address", fix == null ? null : fix.address,
                "contacts", new ArrayList<>(u.contacts), "invoices", new ArrayList<>(u.invoices),
                "sos_received", new ArrayList<>(u.sosReceived));
    }

    private User user(String uid) {
        User u = findUser(uid);
        check(u != null, -1, "no user " + uid);
        return u;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String html = path.startsWith("/page/") ? Pages.page(path.substring(6)) : null;
            if (path.startsWith("/api/")) {
                Map<String, Object> reply;
                synchronized (this) {
                    try {
                        reply = api(path.substring(5), p, base);
                    } catch (Fail f) {
                        reply = map("r", f.r, "errmsg", f.getMessage());
                    }
                }
                send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                        Json.write(reply != null ? reply : map("r", -1, "errmsg", "unknown method")));
            } else if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html);
            } else if (path.startsWith("/red/")) {
                synchronized (this) {
                    html = openRed(path.substring(5), p);
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        html != null ? html : Pages.html("404", "<p>红包不存在</p>"));
            } else if (path.startsWith("/poster/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", Pages.png(240, 400, 0xff4040 + (path.hashCode() & 0x7f), 0xffd080));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- API

    /** Runs one call; null for an unknown method. */
    private Map<String, Object> api(String method, Map<String, String> p, String base) {
        Map<String, Object> r = map("r", 0);
        switch (method) {
            // ---- accounts
            case "sendCode": {
                String phone = phone(p);
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                codes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis() + 10 * 60_000)});
                System.out.println("[locserver SMS] code for " + phone + ": " + code);
                return r;
            }
            case "checkCode": {
                String phone = phone(p);
                String[] code = codes.get(phone);
                check(code != null && Long.parseLong(code[1]) > System.currentTimeMillis()
                        && code[0].equals(need(p, "code").trim()), -1, "验证码错误或已过期");
                codes.remove(phone);
                return login(r, userByPhone(phone));
            }
            case "phoneLogin":
                return login(r, userByPhone(phone(p)));
            case "appCheck": { // the auth code names the WeChat user
                String wx = need(p, "code");
                User owner = first(users.values(), x -> wx.equals(x.wx));
                User self = findUser(p.get("uid"));
                if (self != null) { // a logged-in user binds WeChat to the account
                    check(owner == null || owner == self, -1, "该微信已绑定其他账号");
                    self.wx = wx;
                    return map("r", 0, "ctype", "bind", "uid", String.valueOf(self.uid));
                }
                if (owner == null) {
                    owner = newUser();
                    owner.wx = wx;
                    owner.promo = p.get("t_code");
                }
                return map("r", 0, "ctype", "login", "uid", String.valueOf(owner.uid));
            }
            case "uploadClientId":
                me(p).cid = need(p, "cid");
                return r;
            case "uploadImei":
                me(p).imei = need(p, "imei");
                return r;
            case "getConfig":
                r.putAll(settings("ttad", "splash", "check_due", "splash_block", "tt_reward", "step_max"));
                return r;
            case "checkUpdate": {
                String url = (String) settings.get("update_url");
                return map("r", 0, "version", settings.get("version"), "url", url.isEmpty() ? base + "/page/download" : url,
                        "desc", settings.get("update_desc"));
            }

            // ---- following
            case "attend": {
                User me = me(p);
                String phone = phone(p);
                check(!phone.equals(me.phone), -1, "不能关注自己");
                Follow f = first(follows, x -> x.fromUid == me.uid && x.phone.equals(phone));
                if (f == null) {
                    f = new Follow();
                    f.id = nextId++;
                    f.fromUid = me.uid;
                    f.phone = phone;
                    follows.add(f);
                }
                return map("r", 0, "errmsg", f.status == 1 ? "对方已同意，可以查看位置" : "已发送请求，等待对方同意",
                        "status", f.status);
            }
            case "getAccountList": {
                User me = me(p);
                Follow f = first(follows, x -> x.status == 0 && x.phone.equals(me.phone));
                check(f != null, -1, "没有新的关注请求");
                return map("r", 0, "accid", f.id, "accinfo", name(users.get(f.fromUid)) + " 请求查看您的位置");
            }
            case "attachAccount": {
                User me = me(p);
                int accid = integer(p, "accid");
                Follow f = first(follows, x -> x.id == accid && x.phone.equals(me.phone));
                check(f != null, -1, "请求不存在");
                if ("1".equals(p.get("status"))) {
                    f.status = 1;
                } else {
                    follows.remove(f);
                }
                r.put("errmsg", f.status == 1 ? "已同意" : "已拒绝");
                return r;
            }
            case "getAttentionList": {
                User me = me(p);
                Fix mine = lastFix(me);
                List<Object> list = new ArrayList<>();
                for (Follow f : follows) {
                    if (f.fromUid == me.uid) {
                        User other = first(users.values(), x -> f.phone.equals(x.phone));
                        boolean seen = f.status == 1 && other != null;
                        Fix fix = seen ? lastFix(other) : null;
                        list.add(map("phone", f.phone, "status", f.status, "auid", other == null ? 0 : other.uid,
                                "battery", seen && other.battery != null ? other.battery : 0,
                                "lat", fix == null ? 0.0 : fix.lat, "lng", fix == null ? 0.0 : fix.lng,
                                "locaddr", fix == null ? "" : fix.address, "loctime", fix == null ? "" : time(fix.time),
                                "distance", fix == null || mine == null ? ""
                                        : String.format(Locale.ROOT, "%.2f", km(mine, fix)) + settings.get("km_unit")));
                    }
                }
                r.put("result", list);
                return r;
            }

            // ---- positions
            case "uploadLocation": {
                User me = me(p);
                double lat = number(p, "lat");
                double lng = number(p, "lng");
                if (!p.getOrDefault("battery", "").isEmpty()) {
                    me.battery = integer(p, "battery");
                }
                addFix(me, lat, lng, p.get("address"), System.currentTimeMillis());
                return r;
            }
            case "getLocationList": {
                User me = me(p);
                String auid = p.getOrDefault("auid", "");
                User who = auid.isEmpty() ? me : findUser(auid);
                check(who == me || who != null && first(follows, x -> x.fromUid == me.uid && x.status == 1
                        && x.phone.equals(who.phone)) != null, -1, "对方尚未同意您查看位置");
                long start = minute(need(p, "start_time"));
                long end = minute(need(p, "end_time")) + 59_999;
                check(start <= end, -1, "开始时间不能晚于结束时间");
                List<Object> list = new ArrayList<>();
                for (Fix fix : who.fixes) {
                    if (fix.time >= start && fix.time <= end) {
                        list.add(map("lat", String.valueOf(fix.lat), "lng", String.valueOf(fix.lng), "loctime", time(fix.time)));
                    }
                }
                r.put("result", list);
                return r;
            }

            // ---- reminders, contacts, SOS
            case "makeAppointment": {
                User me = me(p);
                String phone = need(p, "phone");
                me.appointments.add(map("id", nextId++, "phone", phone, "name", p.getOrDefault("name", phone),
                        "lat", number(p, "lat"), "lng", number(p, "lng"), "locaddr", need(p, "address"),
                        "arrive", "1".equals(p.get("arrive")) ? 1 : 0, "leave", "1".equals(p.get("leave")) ? 1 : 0));
                return r;
            }
            case "getAppointmentList":
                r.put("result", new ArrayList<>(me(p).appointments));
                return r;
            case "getCategoryList":
                r.put("result", new ArrayList<>(me(p).contacts));
                return r;
            case "addContact": {
                User me = me(p);
                String name = need(p, "name").trim();
                String phone = need(p, "phone").replaceAll("[\\s-]", "");
                check(phone.matches("\\+?\\d{3,15}"), -1, "请输入正确的电话号码");
                check(first(me.contacts, c -> phone.equals(c.get("phone"))) == null, -1, "该联系人已存在");
                me.contacts.add(map("name", name, "phone", phone));
                return r;
            }
            case "sendSosAlert": { // -2: the contact does not use this service, only a call reaches them
                User me = me(p);
                String phone = need(p, "phone");
                Map<String, Object> contact = first(me.contacts, c -> phone.equals(c.get("phone")));
                check(contact != null, -1, "请先添加该紧急联系人");
                User to = first(users.values(), x -> phone.equals(x.phone));
                check(to != null, -2, "对方未使用本应用，请直接拨打电话");
                Fix fix = lastFix(me);
                to.sosReceived.add(name(me) + (fix == null ? "" : " @ " + fix.address));
                r.put("errmsg", "求救信息已发送给" + contact.get("name"));
                return r;
            }

            // ---- mine, service, share, invoice, reward
            case "getMine": {
                User me = me(p);
                r.putAll(settings("pay_type", "ptrw"));
                r.put("ptras", me.paidOnce ? 0 : 1); // 1 until the first paid order
                r.putAll(settings("rff", "rfa", "bt", "rt"));
                r.put("vip", vip(me));
                if (vip(me) == 0) {
                    String promo = promo();
                    long left = "0".equals(promo) ? 0 : ((Long) settings.get("promo_until") - System.currentTimeMillis()) / 1000;
                    String leftText = left <= 0 ? "" : (left >= 86400 ? left / 86400 + "天" : "")
                            + String.format(Locale.ROOT, "%02d:%02d:%02d", left % 86400 / 3600, left % 3600 / 60, left % 60);
                    r.putAll(map("sub_type", promo, "sub_expire", (int) left, "sub_expire_str", leftText,
                            "is_sub_expire", left > 0 ? 0 : 1, "sub_type_val", settings.get("promo_val"),
                            "sub_type_desc", settings.get("promo_desc"), "binfo", Json.write(products)));
                }
                return r;
            }
            case "getKefu":
                me(p);
                r.put("list", map("email", settings.get("kefu_email"), "qq", settings.get("kefu_qq")));
                return r;
            case "share": {
                User me = me(p);
                return map("r", 0, "stext", "我在用位置共享，添加我的手机号 " + name(me) + " 就能互相查看位置，下载："
                        + base + "/page/download?from=" + me.uid, "sposter", base + "/poster/" + me.uid + ".png");
            }
            case "submitInvoice":
                me(p).invoices.add(p.getOrDefault("type", "") + ":" + need(p, "content"));
                return r;
            case "checkRewardTask": { // r 0 while the user has reward tasks left; rw=1 takes one
                User me = me(p);
                r.putAll(map("reward_name", settings.get("reward_name"), "reward_amount", settings.get("reward_amount")));
                if (me.rewardsUsed >= (Integer) settings.get("reward_times")) {
                    r.putAll(map("r", -2, "errmsg", "奖励次数已用完"));
                } else if ("1".equals(p.get("rw"))) {
                    me.rewardsUsed++;
                }
                return r;
            }

            // ---- red packets and wallet
            case "getRouteList": {
                User me = me(p);
                List<Object> list = new ArrayList<>();
                for (int i = reds.size() - 1; i >= 0; i--) {
                    if (reds.get(i).uid == me.uid) {
                        Map<String, Object> item = redInfo(reds.get(i), base);
                        item.keySet().removeAll(List.of("url", "opens"));
                        list.add(item);
                    }
                }
                int free = (Integer) settings.get("free_red");
                boolean vip = vip(me) == 1;
                r.put("money", yuan(me.cents));
                r.putAll(settings("rff", "rfa"));
                r.putAll(map("result", list, "has_rwc", vip || free > 0 ? 1 : 0, "rwc", vip ? 999 : Math.max(0, free - me.freeRedUsed)));
                if (!vip && free > 0 && me.freeRedUsed >= free) {
                    r.put("errmsg", "免费发送次数已用完，开通会员可继续发送");
                }
                return r;
            }
            case "getRewardDetail": { // -2 balance too low, -3 may not send (not logged in / not VIP)
                User me = findUser(p.get("uid"));
                check(me != null, -3, "请先登录");
                int amount = integer(p, "rmm");
                check(amount > 0 && amount <= 5000, -1, "红包金额不正确");
                boolean free = vip(me) == 0;
                check(!free || me.freeRedUsed < (Integer) settings.get("free_red"), -3, "开通会员后才能发送位置红包");
                long cents = amount * 100L;
                long cost = cents + ((Integer) settings.get("rff") == 1 ? (cents * (Integer) settings.get("rfa") + 99) / 100 : 0);
                check(me.cents >= cost, -2, "余额不足，还需 " + yuan(cost - me.cents) + " 元，去充值");
                me.cents -= cost;
                me.freeRedUsed += free ? 1 : 0;
                Red red = new Red();
                red.id = nextId++;
                red.uid = me.uid;
                red.sign = hex(8);
                red.cents = cents;
                red.time = System.currentTimeMillis();
                reds.add(red);
                r.put("result", map("ss", "打开红包即可领取", "url", base + "/red/" + red.sign,
                        "title", "送你一个" + amount + "元位置红包", "pic", base + "/poster/red.png", "sign", red.sign));
                return r;
            }
            case "getRouteDetail": {
                User me = me(p);
                int rid = integer(p, "rid");
                Red red = first(reds, x -> x.id == rid && x.uid == me.uid);
                check(red != null, -1, "红包不存在");
                r.put("result", redInfo(red, base));
                return r;
            }

            // ---- billing: orders stay unpaid until markPaid
            case "appPay": {
                Order o = order(p);
                Map<String, Object> pay = new TreeMap<>(map("appid", settings.get("wx_app_id"),
                        "partnerid", settings.get("wx_partner"), "prepayid", "wx" + o.id, "noncestr", hex(16),
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay"));
                pay.put("sign", sign(pay));
                return map("r", 0, "result", pay, "orderid", o.id);
            }
            case "xcxPay": {
                Order o = order(p);
                return map("r", 0, "result", map("appid", settings.get("wx_app_id"), "ghid", settings.get("xcx_ghid"),
                        "path", "pages/pay/index?order=" + o.id, "status", settings.get("xcx_status")), "orderid", o.id);
            }
            case "aliAppPay": {
                Order o = order(p);
                String subject = o.tt == RECHARGE ? "钱包充值" : (String) productOf(o.tt).get("name");
                Map<String, Object> pay = new TreeMap<>(map("app_id", settings.get("ali_app_id"), "charset", "utf-8",
                        "biz_content", Json.write(map("out_trade_no", o.id, "total_amount", o.mm + ".00", "subject", subject)),
                        "method", "alipay.trade.app.pay", "timestamp", time(System.currentTimeMillis()), "version", "1.0"));
                StringBuilder info = new StringBuilder();
                for (Map.Entry<String, Object> e : pay.entrySet()) {
                    info.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8)).append('&');
                }
                return map("r", 0, "result", info.append("sign=").append(sign(pay)).toString(), "orderid", o.id);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private Map<String, Object> settings(String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : keys) {
            m.put(key, settings.get(key));
        }
        return m;
    }

    private static <T> T first(Iterable<T> items, Predicate<T> test) {
        for (T item : items) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    private static <T> T last(Iterable<T> items, Predicate<T> test) {
        T found = null;
        for (T item : items) {
            found = test.test(item) ? item : found;
        }
        return found;
    }

    private static void check(boolean ok, int r, String message) {
        if (!ok) {
            throw new Fail(r, message);
        }
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        check(v != null && !v.trim().isEmpty(), -1, "缺少参数 " + key);
        return v;
    }

    private static int integer(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(-1, "参数 " + key + " 不是整数");
        }
    }

    private static double number(Map<String, String> p, String key) {
        double d;
        try {
            d = Double.parseDouble(need(p, key).trim());
        } catch (NumberFormatException e) {
            d = Double.NaN;
        }
        check(Math.abs(d) <= 180, -1, "参数 " + key + " 不是有效坐标");
        return d;
    }

    private static String phone(Map<String, String> p) {
        String phone = need(p, "phone").trim();
        check(phone.matches("1\\d{10}"), -1, "请输入正确的手机号");
        return phone;
    }

    private User findUser(String uid) {
        return uid == null || !uid.trim().matches("\\d{1,9}") ? null : users.get(Integer.parseInt(uid.trim()));
    }

    /** The calling user (param uid); r -1 when unknown. */
    private User me(Map<String, String> p) {
        User u = findUser(p.get("uid"));
        check(u != null, -1, "请先登录");
        return u;
    }

    private User userByPhone(String phone) {
        User u = first(users.values(), x -> phone.equals(x.phone));
        if (u == null) {
            u = newUser();
            u.phone = phone;
        }
        return u;
    }

    private User newUser() {
        User u = new User();
        u.uid = nextUid++;
        users.put(u.uid, u);
        return u;
    }

    private static Map<String, Object> login(Map<String, Object> r, User u) {
        r.putAll(map("uid", String.valueOf(u.uid), "phone", u.phone));
        return r;
    }

    private static String name(User u) {
        return u.phone != null ? u.phone : "微信用户" + u.wx;
    }

    private static int vip(User u) {
        return u.vipUntil > System.currentTimeMillis() ? 1 : 0;
    }

    /** Fixes are kept in time order. */
    private static void addFix(User u, double lat, double lng, String address, long time) {
        Fix fix = new Fix();
        fix.lat = lat;
        fix.lng = lng;
        fix.address = address == null ? "" : address;
        fix.time = time;
        int at = u.fixes.size();
        while (at > 0 && u.fixes.get(at - 1).time > time) {
            at--;
        }
        u.fixes.add(at, fix);
    }

    private static Fix lastFix(User u) {
        return u.fixes.isEmpty() ? null : u.fixes.get(u.fixes.size() - 1);
    }

    /** Great-circle distance in kilometres. */
    private static double km(Fix a, Fix b) {
        double h = Math.pow(Math.sin(Math.toRadians(b.lat - a.lat) / 2), 2) + Math.cos(Math.toRadians(a.lat))
                * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(Math.toRadians(b.lng - a.lng) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static String time(long millis) {
        return SECONDS.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    private static long minute(String text) {
        try {
            return LocalDateTime.parse(text.trim(), MINUTES).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Fail(-1, "时间格式应为 yyyy-MM-dd HH:mm");
        }
    }

    private static String yuan(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private String hex(int bytes) {
        return String.format("%0" + bytes * 2 + "x", new BigInteger(bytes * 8, random));
    }

    /** MD5 over the sorted key=value pairs plus the merchant key, as payment services sign. */
    private String sign(Map<String, Object> sorted) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((s + "key=" + settings.get("pay_key")).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The active promotion type, or "0". */
    private String promo() {
        return (Long) settings.get("promo_until") > System.currentTimeMillis() ? (String) settings.get("promo_type") : "0";
    }

    private Map<String, Object> productOf(int tt) {
        return first(products, x -> (Integer) x.get("tt") == tt);
    }

    /** Checks tt and mm (with the promotion named in pp, if it is the active one) and records an unpaid order. */
    private Order order(Map<String, String> p) {
        Order o = new Order();
        o.uid = me(p).uid;
        o.tt = integer(p, "tt");
        o.mm = integer(p, "mm");
        o.pp = promo().equals(p.get("pp")) ? p.get("pp") : null;
        if (o.tt == RECHARGE) {
            check(o.mm > 0 && o.mm <= 5000, -1, "充值金额不正确");
        } else {
            Map<String, Object> product = productOf(o.tt);
            check(product != null, -1, "商品不存在");
            int price = (Integer) product.get("mm");
            int percent = (Integer) settings.get("promo_val");
            if ("50".equals(o.pp) && percent > 0 && percent < 100) { // as BuyActivity rounds it
                price = (int) Math.ceil(percent * price / 100.0);
            }
            check(o.mm == price, -1, "价格已变化，请重新进入购买页");
        }
        o.id = "YB" + ORDER.format(LocalDateTime.now()) + (nextId++);
        orders.put(o.id, o);
        return o;
    }

    private Map<String, Object> redInfo(Red red, String base) {
        int opened = red.opens.size();
        return map("id", red.id, "name", "位置红包 " + yuan(red.cents) + "元", "money", yuan(red.cents),
                "status", opened == 0 ? 0 : 1, "status_desc", opened == 0 ? "未打开" : "已打开 " + opened + " 次",
                "createtime", time(red.time), "url", base + "/red/" + red.sign, "opens", new ArrayList<>(red.opens));
    }

    /** GET /red/<sign>: records an opening when the browser sent its position; null for an unknown sign. */
    private String openRed(String sign, Map<String, String> p) {
        Red red = first(reds, x -> x.sign.equals(sign));
        if (red == null) {
            return null;
        }
        try {
            red.opens.add(map("lat", number(p, "lat"), "lng", number(p, "lng"), "address", p.getOrDefault("address", ""),
                    "opentime", time(System.currentTimeMillis())));
            return Pages.red(yuan(red.cents), true);
        } catch (Fail noPosition) {
            return Pages.red(yuan(red.cents), false);
        }
    }
}

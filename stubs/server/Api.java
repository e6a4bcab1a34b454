/*
 * Stand-in for the app's backend server: its endpoint table and in-memory data (accounts, tokens,
 * SMS codes, cards, groups, remarks, schedules, card-bag cards, messages, orders, uploads, payment
 * bindings, merchants' card templates and card cloud, bill mailboxes), written from the app's callers.
 * Answers in the app's envelope {"head":{"status","error"},"body"}; the site's pages that the app opens (/h5/) are plain HTML.
 * Billing answers unpaid: no payment provider is here, and VIP comes only from a test's own call.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Api {
    static final long TOKEN_TTL = 7200;          // seconds, sent as "expiration"
    static final long SMS_TTL = 600;             // seconds a code stays valid
    static final int DEFAULT_CAPACITY = 200;     // cards an account may keep unless a test sets more
    /** Push types this stand-in sends; the app's dispatcher (PushMessageHandler2) maps types to handlers. */
    static final int FRIEND_APPLY = 201, FRIEND_AGREE = 202, FRIEND_CARD_UPDATE = 204;

    static class Err extends Exception {
        final int code;
        Err(int code, String description) { super(description); this.code = code; }
    }

    static class Result { int httpStatus = 200; String json; }

    interface H { JsonObject handle(StubServer.Req r) throws Err; }

    static class Account {
        String clientid, mobile, mcode = "86", passwd, session, invitecode;
        int imid, capacity = DEFAULT_CAPACITY;
        long created, lastLogin, vipUntil;
        final JsonObject info = new JsonObject();    // profile fields set through /account
        final JsonObject prefs = new JsonObject();   // privacy settings, push token, location
    }

    static class Token { String clientid, session; long issued; }

    static class Sms { String mobile, code; long created; boolean verified; }

    /** One stored record of any kind; deleted records stay as tombstones for the sync feeds. */
    static class Rec {
        String kind, id, idField, owner;
        final JsonObject f = new JsonObject();
        long ctime, mtime;
        boolean deleted;
    }

    private static final Map<String, String[]> TIMES = Map.of(
            "card", new String[] {"createdtime", "modifiedtime"},
            "group", new String[] {"createdtime", "modifiedtime"},
            "remark", new String[] {"remarkdate", "modifytime"},
            "schedule", new String[] {"createtime", "modifytime"},
            "funccard", new String[] {"createtime", "modifytime"},
            "order", new String[] {"createtime", "modifytime"},
            "config", new String[] {"createtime", "modifytime"});

    /** The site's pages (under /h5/) that the app opens in its web view, with their titles; faq.html and manual.html show an entry. */
    private static final Map<String, String> PAGES = Map.ofEntries(
            Map.entry("/h5/imora/download.html", "Download the app"),
            Map.entry("/h5/imora/newIntro.html", "What's new"),
            Map.entry("/h5/imora/agreement.html", "Agreement"),
            Map.entry("/h5/imora/intro.html", "Introduction"),
            Map.entry("/h5/imora/oraAppCardAgreement.html", "Card agreement"),
            Map.entry("/h5/imora/caller.html", "Caller display help"),
            Map.entry("/h5/imora/orangeHelp.html", "Help"),
            Map.entry("/h5/exchange/id.html", "Card exchange"),
            Map.entry("/h5/imora/activityRule.html", "Activity rules"),
            Map.entry("/h5/imora/exchangeRule.html", "Exchange rules"),
            Map.entry("/h5/imora/invoiceRule.html", "Invoice rules"));

    private final Map<String, Account> accounts = new HashMap<>(), byMobile = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Sms> sms = new LinkedHashMap<>();
    private final Map<String, Rec> recs = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final List<JsonObject> banks = new ArrayList<>();
    private final List<JsonObject> cardTemplates = new ArrayList<>(); // merchants' card templates (membership, hotel, air)
    private final Map<String, String> cloudMembers = new HashMap<>(); // merchant card cloud: "companyid/username" -> password
    private final Map<String, H> routes = new HashMap<>();
    private final Map<String, double[]> radar = new LinkedHashMap<>(); // clientid -> latitude, longitude
    private final SecureRandom random = new SecureRandom();
    private final File dataDir;
    private JsonObject release;
    private long seq = 1000;
    int collected;

    Api(File dataDir) {
        this.dataDir = dataDir;
        // accounts, login, SMS codes
        routes.put("/verification/sms", r -> r.has("code") ? checkSms(r, false) : sendSms(r, false));
        routes.put("/resetpasswd/sms", this::resetPassword);
        routes.put("/resetpasswd", this::changePassword);
        routes.put("/detection", r -> {
            if (byMobile.containsKey(need(r, "mobile"))) throw new Err(999005, "user exists");
            return new JsonObject();
        });
        routes.put("/oauth/apistore/checkaccount", r -> obj("clientid", clientidOf(inCountry(byMobile.get(r.get("mobile")), r))));
        routes.put("/account", this::account);
        routes.put("/oauth", this::oauth);
        routes.put("/oauth/apistore/smslogin", r -> {
            checkSms(r, true);
            return issue(byMobile.get(r.get("mobile")), true);
        });
        routes.put("/oauth/apistore/checkoauth", r -> {
            Token t = tokens.get(r.headers.getOrDefault("accesstoken", ""));
            if (t == null) throw new Err(100002, "access token invalid");
            return obj("status", t.session.equals(accounts.get(t.clientid).session) ? 0 : 1);
        });
        routes.put("/messagecheck", r -> checkPassword(me(r), r.has("password") ? r.get("password") : r.get("passwd")));
        routes.put("/account/apistore/checkpass", r -> checkPassword(me(r), r.has("passwd") ? r.get("passwd") : r.get("password")));
        routes.put("/account/avatar", r -> {
            Account a = me(r);
            String url = r.files.isEmpty() ? need(r, "avatar") : r.files.values().iterator().next();
            a.info.addProperty("avatar", url);
            return obj("avatar", url);
        });
        routes.put("/account/pushtoken", r -> pref(me(r), "pushtoken", r));
        routes.put("/account/apistore/location", r -> pref(me(r), "location", r));
        routes.put("/account/apistore/privacysettings", r -> {
            Account a = me(r);
            if (!r.method.equals("GET")) r.p.forEach(a.prefs::addProperty);
            JsonArray list = new JsonArray();
            list.add(a.prefs.deepCopy());
            return listBody("list", list);
        });
        routes.put("/account/apistore/userconfig", this::userConfig);
        routes.put("/account/apistore/paybinding", r -> { // type 1 binds, 2 unbinds, none asks
            Account a = me(r);
            if ("1".equals(r.get("type"))) a.prefs.addProperty("paybinding", need(r, "bindaccount"));
            if ("2".equals(r.get("type"))) {
                if (!need(r, "bindaccount").equals(str(a.prefs, "paybinding"))) throw new Err(999004, "account not bound");
                a.prefs.remove("paybinding");
            }
            return obj("bindaccount", str(a.prefs, "paybinding"));
        });
        // cards and their feeds
        routes.put("/contact/vcard", this::vcard);
        routes.put("/scancard", r -> {
            r.p.putIfAbsent("cardtype", "scan");
            return vcard(r);
        });
        routes.put("/scancard/markpoint", r -> {
            Rec c = mine("card", r.has("card_id") ? r.get("card_id") : need(r, "vcardid"), me(r));
            if (r.has("handle_state")) c.f.addProperty("handlestate", r.get("handle_state"));
            if (r.has("markpoint")) c.f.addProperty("markpoint", r.get("markpoint"));
            touch(c);
            return c.f;
        });
        routes.put("/contact/vcard/sync", r -> {
            Account a = me(r);
            JsonArray out = new JsonArray();
            for (Rec c : changes("card", a, num(r.get("lastsynctime")))) {
                String self = String.valueOf("true".equals(str(c.f, "self")));
                if (r.has("cardtype") && !r.get("cardtype").equals(self)) continue;
                JsonObject o = obj("vcardid", c.id);
                o.addProperty("cardtype", self);
                o.addProperty("modifedtime", String.valueOf(c.mtime));
                o.addProperty("operation", op(c));
                out.add(o);
            }
            return listBody("vcards", limit(out, r));
        });
        routes.put("/contact/common/getvcards", r -> {
            Account a = me(r);
            List<String> ids = Arrays.asList(r.get("vcardid").split(","));
            JsonArray out = new JsonArray();
            for (Rec c : list("card", a)) if (!r.has("vcardid") || ids.contains(c.id)) out.add(c.f);
            return listBody("vcards", limit(out, r));
        });
        routes.put("/contact/common/cardsyncmessage", r -> pref(me(r), "cardsyncstate", r));
        routes.put("/contact/common/getsearch", this::search);
        routes.put("/contact/vcard/exchange", this::exchange);
        routes.put("/account/friend", r -> r.has("messageid") ? accept(me(r), r) : friendRequest(me(r), r));
        routes.put("/account/apistore/friendrequest", r -> accept(me(r), r));
        routes.put("/contact/common/geteditlog", r -> {
            me(r);
            String uuid = need(r, "uuid");
            JsonArray out = new JsonArray();
            for (Rec h : recs.values()) if (h.kind.equals("editlog") && uuid.equals(str(h.f, "uuid"))) out.add(h.f);
            return listBody("list", limit(out, r));
        });
        // a contact card's star: status 1 stars it, 2 takes the star off (PUT and DELETE alike), kept as the card's
        // isimportant, which the app uploads and reads back as 1 or 2
        routes.put("/contact/common/relationpermission", r -> {
            Rec c = mine("card", need(r, "vcardid"), me(r));
            c.f.addProperty("isimportant", (int) num(need(r, "status")));
            touch(c);
            return new JsonObject();
        });
        routes.put("/relation/apistore/relationcontact", r -> {
            Account a = me(r);
            need(r, "vcardid");
            return obj("relationid", create("relation", "relationid", a, r).id);
        });
        routes.put("/contact/common/addexchangeblack", r -> {
            Account a = me(r);
            String who = need(r, "clientid");
            if (!a.prefs.has("exchangeblack")) a.prefs.add("exchangeblack", new JsonArray());
            JsonArray black = a.prefs.getAsJsonArray("exchangeblack");
            if (!black.contains(new JsonPrimitive(who))) black.add(who);
            return new JsonObject();
        });
        routes.put("/contact/common/overlook", r -> {
            Account a = me(r);
            if (!a.prefs.has("overlook")) a.prefs.add("overlook", new JsonArray());
            for (String id : need(r, "vcards").split(",")) if (!id.trim().isEmpty()) a.prefs.getAsJsonArray("overlook").add(id.trim());
            return new JsonObject();
        });
        // duplicate cards merged into the kept one (vcardid): its empty fields take the others' (mergeid, comma-joined);
        // the app deletes the others itself
        routes.put("/contact/common/mergecard", r -> {
            Account a = me(r);
            Rec kept = mine("card", need(r, "vcardid"), a);
            for (String id : need(r, "mergeid").split(",")) {
                if (id.trim().isEmpty()) continue;
                for (Map.Entry<String, JsonElement> e : mine("card", id.trim(), a).f.entrySet()) {
                    if (!kept.f.has(e.getKey()) || str(kept.f, e.getKey()).isEmpty()) kept.f.add(e.getKey(), e.getValue().deepCopy());
                }
            }
            return kept.f.deepCopy();
        });
        // contact cards filed under another of my identity cards (sourceuuid, as the app's source_uuid): those named
        // (vcardid, comma-joined) or else all filed under fromuuid
        routes.put("/contact/common/recommendletter", r -> {
            Account a = me(r);
            Rec to = mine("card", need(r, "touuid"), a);
            if (!"true".equals(str(to.f, "self"))) throw new Err(999003, "touuid is not an own card");
            List<Rec> moved = new ArrayList<>();
            if (r.has("vcardid")) {
                for (String id : r.get("vcardid").split(",")) if (!id.trim().isEmpty()) moved.add(mine("card", id.trim(), a));
            } else {
                String from = need(r, "fromuuid");
                for (Rec c : list("card", a)) if (from.equals(str(c.f, "sourceuuid"))) moved.add(c);
            }
            for (Rec c : moved) {
                c.f.addProperty("sourceuuid", to.id);
                touch(c);
            }
            return obj("numfound", moved.size());
        });
        // a card report (CardModel.reportCard posts it to the API root): reason 1..6, once per reporter and card
        routes.put("/", r -> {
            Account a = me(r);
            Rec card = rec("card", need(r, "cardid"));
            if (card == null || card.deleted) throw new Err(999004, "card not found");
            if (num(need(r, "type")) < 1 || num(r.get("type")) > 6) throw new Err(999003, "unknown report reason");
            for (Rec x : list("report", a)) if (card.id.equals(str(x.f, "cardid"))) throw new Err(999005, "already reported");
            return obj("reportid", create("report", "reportid", a, r).id);
        });
        // card extensions (extended details of one's own cards)
        routes.put("/contact/common/addextenddetail", r -> {
            Account a = me(r);
            need(r, "vcardid");
            Rec x = create("extend", "extenddetailid", a, r);
            x.f.addProperty("extenddetailid", Long.parseLong(x.id));
            return x.f.deepCopy();
        });
        routes.put("/contact/common/editextenddetail", r -> update(mine("extend", need(r, "extenddetailid"), me(r)), r).f.deepCopy());
        routes.put("/contact/common/delextenddetail", r -> {
            remove(mine("extend", need(r, "extenddetailid"), me(r)));
            return new JsonObject();
        });
        // after a publish the app tells the card's friends that its page changed (they read it afresh when they open it)
        routes.put("/contact/common/friendExtendDatil", r -> {
            mine("card", need(r, "vcardid"), me(r));
            return new JsonObject();
        });
        routes.put("/contact/common/getextenddetail", r -> {
            Account a = me(r);
            String id = need(r, "vcardid");
            Rec copy = rec("card", id);
            if (copy != null && copy.owner.equals(a.clientid) && copy.f.has("copiedfrom")) id = str(copy.f, "copiedfrom"); // a friend's card: the page of the card it was copied from
            Rec card = rec("card", id);
            JsonArray out = new JsonArray(), page = new JsonArray();
            for (Rec x : list("extend", card == null ? a : accounts.get(card.owner))) {
                if (!id.equals(str(x.f, "vcardid"))) continue;
                if (r.has("type") && !r.get("type").equals(str(x.f, "type"))) continue;
                if (!x.owner.equals(a.clientid) && !"1".equals(str(x.f, "status"))) continue; // a friend reads what the owner published
                out.add(x.f.deepCopy());
            }
            // the app pages the list from start (a page after the first is appended) and counts by numfound: all that match
            for (long i = r.has("start") ? num(r.get("start")) : 0; i < out.size(); i++) page.add(out.get((int) i));
            JsonObject b = listBody("list", limit(page, r));
            b.addProperty("numfound", out.size());
            return b;
        });
        // device binding: one bound device per account (bing with orauuid binds, without it lists)
        routes.put("/account/orange/bing", r -> {
            Account a = me(r);
            if (r.has("orauuid")) {
                JsonObject b = new JsonObject();
                for (String k : new String[] {"orauuid", "oraname", "phoneuuid", "qrcode", "module"}) b.addProperty(k, r.get(k));
                a.prefs.add("binding", b);
                return new JsonObject();
            }
            if (!a.prefs.has("binding")) return obj("numfound", 0); // MyselfModel reads "no binding" from numfound alone
            JsonArray out = new JsonArray();
            out.add(a.prefs.get("binding").deepCopy());
            return listBody("list", out);
        });
        routes.put("/account/orange/editbing", r -> {
            Account a = me(r);
            if (!a.prefs.has("binding")) throw new Err(999004, "no device bound");
            r.p.forEach(a.prefs.getAsJsonObject("binding")::addProperty);
            return new JsonObject();
        });
        routes.put("/account/orange/delbing", r -> {
            if (me(r).prefs.remove("binding") == null) throw new Err(999004, "no device bound");
            return new JsonObject();
        });
        // scanners: a scanner is known by the QR code on it; state 1 = bound to the asking account, 0 = free
        routes.put("/contact/scanner/getsidbyqrcode", r -> {
            me(r);
            String qr = need(r, "qrcode");
            Rec sc = null;
            for (Rec x : recs.values()) if (x.kind.equals("scanner") && qr.equals(str(x.f, "qrcode"))) sc = x;
            if (sc == null) {
                sc = create("scanner", "scannerid", new Account(), null);
                sc.owner = "";
                sc.f.addProperty("qrcode", qr);
            }
            return obj("scanerid", sc.id);
        });
        routes.put("/contact/scanner/getscanner", r -> {
            Account a = me(r);
            Rec sc = rec("scanner", need(r, "scannerid"));
            JsonArray out = new JsonArray();
            if (sc != null) {
                JsonObject o = sc.f.deepCopy();
                // 1 = bound, 3 = scanning once the owner chose a scan type (editscantype)
                o.addProperty("state", !a.clientid.equals(sc.owner) ? "0" : sc.f.has("scantype") ? "3" : "1");
                out.add(o);
            }
            return listBody("scanner", out);
        });
        routes.put("/contact/scanner/addscanner", r -> {
            Account a = me(r);
            Rec sc = rec("scanner", need(r, "scannerid"));
            if (sc == null) throw new Err(999004, "no such scanner");
            if (!sc.owner.isEmpty() && !sc.owner.equals(a.clientid)) throw new Err(999005, "scanner bound to another account");
            sc.owner = a.clientid;
            return obj("bindtime", String.valueOf(now()));
        });
        H scannerEdit = r -> {
            Account a = me(r);
            Rec sc = rec("scanner", need(r, "scannerid"));
            if (sc == null || !a.clientid.equals(sc.owner)) throw new Err(999004, "scanner not bound to you");
            if (r.path.endsWith("delscanner")) {
                sc.owner = "";
                sc.f.remove("scantype");
            }
            else r.p.forEach(sc.f::addProperty);
            return new JsonObject();
        };
        // the scanner itself (the device, not the app) sends a card it scanned, found by its QR code: a card
        // from a scanner ("appdm") of the account the scanner is bound to, with its front and back pictures
        routes.put("/contact/scanner/scancard", r -> {
            Rec sc = null;
            for (Rec x : recs.values()) if (x.kind.equals("scanner") && need(r, "qrcode").equals(str(x.f, "qrcode"))) sc = x;
            if (sc == null || sc.owner.isEmpty()) throw new Err(999004, "scanner not bound");
            Rec c = create("card", "vcardid", accounts.get(sc.owner), r);
            c.f.addProperty("cardfrom", "appdm");
            c.f.addProperty("scannerid", sc.id);
            return c.f;
        });
        routes.put("/contact/scanner/editscanner", scannerEdit);
        routes.put("/contact/scanner/editscantype", scannerEdit);
        routes.put("/contact/scanner/delscanner", scannerEdit);
        routes.put("/admin/apistore/operation", r -> {
            me(r);
            need(r, "activityid");
            return listBody("list", new JsonArray()); // no operation activity runs here
        });
        routes.put("/common/apistore/getresmeter", r -> {
            Account a = me(r);
            List<Rec> cards = list("card", a);
            JsonObject contact = obj("totalsize", kb(cards));
            contact.addProperty("numfound", cards.size());
            JsonObject b = new JsonObject();
            b.add("contactcard", contact);
            b.add("cardpackage", obj("totalsize", kb(list("funccard", a))));
            return b;
        });
        // groups, remarks, schedules, uploads
        routes.put("/contact/vcard/group", this::group);
        routes.put("/contact/vcard/group/sync", r -> feed("group", "groups", "groupid", "modifedtime", "operation",
                me(r), num(r.get("lastsynctime")), null));
        routes.put("/contact/remark", this::remark);
        // every remark of the account, each entry carrying the type asked for (the app keeps entries of the type it asked)
        routes.put("/contact/common/syncremark", r -> feed("remark", "list", "remark_schedule", "lastmodify", "status",
                me(r), num(r.get("lastmodify")), r.has("type") ? r.get("type") : null));
        routes.put("/contact/schedule", this::schedule);
        routes.put("/contact/schedule/init", r -> {
            me(r);
            return new JsonObject();
        });
        routes.put("/upload", this::upload);
        routes.put("/common/apistore/upload", this::upload);
        // card bag
        routes.put("/cardpackage/funccard/add", r -> {
            r.p.putIfAbsent("validdate", ""); // no expiry: the app's null drops out of its request, and its sync reads the field back
            return funcCardReply(create("funccard", "cardid", me(r), r));
        });
        routes.put("/cardpackage/funccard/edit", r -> funcCardReply(update(mine("funccard", need(r, "cardid"), me(r)), r)));
        routes.put("/cardpackage/funccard/delete", r -> {
            Account a = me(r);
            Rec last = null;
            for (String id : need(r, "cardid").split(",")) remove(last = mine("funccard", id.trim(), a));
            return funcCardReply(last);
        });
        routes.put("/cardpackage/funccard/get", r -> {
            Account a = me(r);
            List<String> ids = Arrays.asList(r.get("cardid").split(","));
            JsonArray out = new JsonArray();
            for (Rec c : list("funccard", a)) if (!r.has("cardid") || ids.contains(c.id)) out.add(c.f);
            return listBody("lists", limit(out, r));
        });
        routes.put("/admin/orange/getmembershipcard", r -> { // card templates by type and words of their name
            List<String> types = Arrays.asList(r.get("cardtype").split(","));
            String words = r.has("q") ? r.get("q") : r.get("description");
            JsonArray out = new JsonArray();
            for (JsonObject t : cardTemplates) {
                if ((!r.has("cardtype") || types.contains(str(t, "cardtype"))) && str(t, "description").contains(words)
                        && (!r.has("id") || r.get("id").equals(str(t, "id")))) out.add(t);
            }
            return listBody("list", limit(out, r));
        });
        // merchants' card cloud: a member logs in with the merchant's account; it asks for no extra code here and
        // answers in body.info (100001 logged in, 100110 wrong account or password)
        routes.put("/xa-apistore/card/cloud/verify", r -> {
            me(r);
            need(r, "company_id");
            JsonArray out = new JsonArray();
            out.add(obj("yzm_type", 0));
            return listBody("list", out);
        });
        routes.put("/xa-apistore/card/cloud/login", r -> {
            me(r);
            String passwd = cloudMembers.get(need(r, "companyid") + "/" + r.get("username"));
            return obj("info", passwd != null && passwd.equals(r.get("password")) ? 100001 : 100110);
        });
        // bill mailbox import: the banks it reads bills of; no mail server is reached here, so a mailbox is only
        // recorded and no bill mail is found in it
        routes.put("/xa-apistore/billmail/bank_list", r -> {
            me(r);
            JsonArray out = new JsonArray();
            banks.forEach(out::add);
            return listBody("list", out);
        });
        routes.put("/xa-apistore/billmail/add_mail", r -> {
            Account a = me(r);
            need(r, "passwd");
            a.prefs.addProperty("billmail", need(r, "email"));
            return obj("email", r.get("email"));
        });
        routes.put("/xa-apistore/billmail/fetch_bill", r -> {
            Account a = me(r);
            if (!need(r, "email").equals(str(a.prefs, "billmail"))) throw new Err(999004, "mailbox not added");
            return listBody("list", new JsonArray());
        });
        routes.put("/common/apistore/sync", r -> {
            Account a = me(r);
            String module = r.has("module") ? r.get("module") : "func-1";
            JsonArray out = new JsonArray();
            if (module.equals("func-1")) {
                for (Rec c : changes("funccard", a, num(r.get("modifytime")))) {
                    JsonObject o = obj("module", module);
                    o.addProperty("operation", op(c));
                    o.addProperty("modifytime", c.mtime);
                    o.addProperty("moduleid", c.id);
                    out.add(o);
                }
            }
            return listBody("list", limit(out, r));
        });
        // messages, version, feedback, FAQ
        routes.put("/accountbiz/pushmessage", this::pushMessages);
        routes.put("/sysupdate", this::update);
        routes.put("/system/checkedition", r -> obj("isshow", 0)); // the per-version switch stays off here
        routes.put("/feedback", r -> {
            Rec f = create("feedback", "id", me(r), r);
            StubServer.log("feedback from " + f.owner + ": " + r.get("content"));
            return obj("id", f.id);
        });
        routes.put("/faq/question", this::faq);
        // billing: orders stay unpaid
        routes.put("/admin/apistore/rechargerules", r -> {
            JsonArray out = new JsonArray();
            products.forEach(out::add);
            return listBody("list", out);
        });
        routes.put("/account/order/add", this::order);
        routes.put("/account/apistore/redeemcode", r -> {
            me(r);
            need(r, "redeemcode");
            throw new Err(999001, "no redeem code is issued here");
        });
        routes.put("/admin/apistore/orapaybank", r -> {
            JsonArray out = new JsonArray();
            banks.forEach(out::add);
            return listBody("list", limit(out, r));
        });
        H unpaid = r -> {
            mine("order", need(r, "orderid"), me(r));
            throw new Err(999004, "no payment provider here: order " + r.get("orderid") + " stays unpaid");
        };
        routes.put("/account/trading/getalipay", unpaid);
        routes.put("/account/trading/getwxpay", unpaid);
        routes.put("/account/order/handle", r -> {
            Rec o = mine("order", need(r, "orderid"), me(r));
            if ("cancel".equals(r.get("action")) && "unpaid".equals(str(o.f, "state"))) o.f.addProperty("state", "cancelled");
            o.f.addProperty("reason", r.get("reason"));
            touch(o);
            return o.f;
        });
        routes.put("/account/order/consumelist", r -> {
            JsonArray out = new JsonArray();
            for (Rec o : list("order", me(r))) out.add(o.f);
            return listBody("list", limit(out, r));
        });
        // batch of sub-requests, and the data-collection SDK's collector
        routes.put("/batch", this::batch);
        routes.put("/fkafkav20", r -> {
            try {
                JsonObject body = JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("body");
                int n = body.getAsJsonArray("action").size();
                collected += n;
                StubServer.log("collector: " + n + " action(s) from user " + str(body, "userId"));
                return obj("result", "0");
            } catch (RuntimeException e) {
                return obj("result", "1");
            }
        });
    }

    // ---- dispatch ----

    Result handle(StubServer.Req r) {
        Result res = new Result();
        JsonObject env = new JsonObject(), head = new JsonObject();
        env.add("head", head);
        if (r.path.equals("/configv20")) {
            java.net.URI base = java.net.URI.create(r.base); // the app joins host + port + path, port with its colon
            JsonObject c = obj("host", base.getScheme() + "://" + base.getHost());
            c.addProperty("port", base.getPort() < 0 ? "" : ":" + base.getPort());
            c.addProperty("path", "/fkafkav20");
            c.addProperty("refresh_period", "172800000");
            c.addProperty("interval", "7200");
            c.addProperty("send", "wifi");
            c.addProperty("count", "30");
            res.json = c.toString();
            return res;
        }
        try {
            H h = routes.get(r.path);
            if (h == null) {
                res.httpStatus = 404;
                throw new Err(999004, "no such endpoint in the stand-in server: " + r.path);
            }
            JsonObject body;
            synchronized (this) {
                body = h.handle(r);
            }
            head.addProperty("status", 0);
            env.add("body", body == null ? new JsonObject() : body);
        } catch (Err e) {
            head.addProperty("status", 1);
            JsonObject err = obj("errorcode", e.code);
            err.addProperty("description", e.getMessage());
            head.add("error", err);
            env.add("body", new JsonObject());
        } catch (RuntimeException e) {
            StubServer.log("handler failed: " + e);
            res.httpStatus = 500;
            head.addProperty("status", 1);
            JsonObject err = obj("errorcode", 999004);
            err.addProperty("description", String.valueOf(e));
            head.add("error", err);
        }
        res.json = env.toString();
        return res;
    }

    // ---- helpers ----

    private static long now() { return System.currentTimeMillis() / 1000; }

    private String nextId() { return String.valueOf(++seq); }

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) o.addProperty(k, (Number) v);
        else o.addProperty(k, v == null ? "" : v.toString());
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String need(StubServer.Req r, String k) throws Err {
        if (!r.has(k)) throw new Err(999003, "missing parameter " + k);
        return r.get(k);
    }

    private static JsonObject listBody(String key, JsonArray items) {
        JsonObject b = obj("numfound", items.size());
        b.addProperty("start", 0);
        b.add(key, items);
        return b;
    }

    private static JsonArray limit(JsonArray a, StubServer.Req r) {
        long rows = r.has("rows") ? num(r.get("rows")) : Long.MAX_VALUE;
        if (rows <= 0 || a.size() <= rows) return a;
        JsonArray out = new JsonArray();
        for (int i = 0; i < rows; i++) out.add(a.get(i));
        return out;
    }

    private static String clientidOf(Account a) { return a == null ? "" : a.clientid; }

    private Account me(StubServer.Req r) throws Err {
        Token t = tokens.get(r.headers.getOrDefault("accesstoken", ""));
        if (t == null || now() - t.issued > TOKEN_TTL) throw new Err(100002, "access token invalid or expired");
        return accounts.get(t.clientid);
    }

    private Account optMe(StubServer.Req r) {
        try {
            return me(r);
        } catch (Err e) {
            return null;
        }
    }

    private Account find(String who) {
        return accounts.containsKey(who) ? accounts.get(who) : byMobile.get(who);
    }

    /** The account, but none where the request names another country code: the same digits there are another phone. */
    private static Account inCountry(Account a, StubServer.Req r) {
        return a == null || !r.has("mcode") || r.get("mcode").equals(a.mcode) ? a : null;
    }

    private static JsonObject pref(Account a, String key, StubServer.Req r) {
        JsonObject o = new JsonObject();
        r.p.forEach(o::addProperty);
        a.prefs.add(key, o);
        return new JsonObject();
    }

    // ---- generic records ----

    private Rec rec(String kind, String id) { return recs.get(kind + ":" + id); }

    private Rec mine(String kind, String id, Account a) throws Err {
        Rec x = rec(kind, id);
        if (x == null || x.deleted || !x.owner.equals(a.clientid)) throw new Err(999004, kind + " " + id + " not found");
        return x;
    }

    private Rec create(String kind, String idField, Account a, StubServer.Req r) {
        Rec x = new Rec();
        x.kind = kind;
        x.id = nextId();
        x.idField = idField;
        x.owner = a.clientid;
        x.ctime = now();
        x.f.addProperty(idField, x.id);
        recs.put(kind + ":" + x.id, x);
        return update(x, r);
    }

    private Rec update(Rec x, StubServer.Req r) {
        if (r != null) r.p.forEach((k, v) -> { if (!k.equals(x.idField)) x.f.addProperty(k, v); });
        return touch(x);
    }

    private Rec touch(Rec x) {
        x.mtime = now();
        x.deleted = false;
        String[] t = TIMES.get(x.kind);
        if (t != null) {
            x.f.addProperty(t[0], x.ctime);
            x.f.addProperty(t[1], x.mtime);
        }
        return x;
    }

    private void remove(Rec x) {
        touch(x);
        x.deleted = true;
    }

    private List<Rec> all(String kind, Account a, boolean withDeleted) {
        List<Rec> out = new ArrayList<>();
        for (Rec x : recs.values()) {
            if (x.kind.equals(kind) && x.owner.equals(a.clientid) && (withDeleted || !x.deleted)) out.add(x);
        }
        return out;
    }

    private List<Rec> list(String kind, Account a) { return all(kind, a, false); }

    /** What changed at or after since (seconds), deletions included; the app skips equal times. */
    private List<Rec> changes(String kind, Account a, long since) {
        List<Rec> out = new ArrayList<>();
        for (Rec x : all(kind, a, true)) if (x.mtime >= since) out.add(x);
        return out;
    }

    private static String op(Rec x) { return x.deleted ? "delete" : x.mtime == x.ctime ? "add" : "modify"; }

    private JsonObject feed(String kind, String key, String idKey, String timeKey, String opKey, Account a,
                            long since, String type) {
        JsonArray out = new JsonArray();
        for (Rec x : changes(kind, a, since)) {
            JsonObject o = obj(idKey, x.id);
            o.addProperty(timeKey, String.valueOf(x.mtime));
            o.addProperty(opKey, op(x));
            if (type != null) o.addProperty("type", type);
            out.add(o);
        }
        return listBody(key, out);
    }

    synchronized String saveFile(byte[] data, String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/files/" + nextId() + "/" + (safe.isEmpty() ? "file" : safe);
        if (dataDir == null) {
            files.put(path, data);
        } else {
            try {
                File f = new File(dataDir, path);
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return path;
    }

    synchronized byte[] file(String path) {
        if (dataDir == null) return files.get(path);
        try {
            File f = new File(dataDir, path);
            return f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- accounts and login ----

    private JsonObject sendSms(StubServer.Req r, boolean accountMustExist) throws Err {
        String mobile = need(r, "mobile");
        if (accountMustExist && !byMobile.containsKey(mobile)) throw new Err(999020, "no account for this number");
        Sms s = new Sms();
        s.mobile = mobile;
        s.code = String.format("%06d", random.nextInt(1000000));
        s.created = now();
        String id = nextId();
        sms.put(id, s);
        StubServer.log("SMS code for +" + r.get("mcode") + " " + mobile + ": " + s.code + " (messageid " + id + ")");
        return obj("messageid", id);
    }

    private JsonObject checkSms(StubServer.Req r, boolean accountMustExist) throws Err {
        String mobile = need(r, "mobile");
        if (accountMustExist && !byMobile.containsKey(mobile)) throw new Err(999020, "no account for this number");
        Sms s = sms.get(r.get("messageid"));
        if (s == null) for (Sms x : sms.values()) if (x.mobile.equals(mobile)) s = x;
        if (s == null || !s.mobile.equals(mobile)) throw new Err(999003, "no code was sent to this number");
        if (now() - s.created > SMS_TTL) throw new Err(999010, "code expired");
        if (!s.code.equals(r.get("code"))) throw new Err(999011, "wrong code");
        s.verified = true;
        return new JsonObject();
    }

    private JsonObject resetPassword(StubServer.Req r) throws Err {
        if (!r.has("code")) return sendSms(r, true);
        checkSms(r, true);
        if (!r.has("passwd")) return new JsonObject();
        Account a = byMobile.get(r.get("mobile"));
        a.passwd = r.get("passwd");
        return issue(a, true);
    }

    private JsonObject changePassword(StubServer.Req r) throws Err {
        // the app's change sends clientid and the old password, no access token
        Account a = r.has("clientid") ? accounts.get(r.get("clientid")) : me(r);
        if (a == null) throw new Err(999020, "no account " + r.get("clientid"));
        checkPassword(a, r.get("passwd"));
        a.passwd = need(r, "newpasswd");
        return obj("clientid", a.clientid);
    }

    private static JsonObject checkPassword(Account a, String passwd) throws Err {
        if (!a.passwd.equals(passwd)) throw new Err(100010, "wrong password");
        return new JsonObject();
    }

    private JsonObject issue(Account a, boolean newSession) {
        if (newSession || a.session == null) a.session = nextId();
        Token t = new Token();
        t.clientid = a.clientid;
        t.session = a.session;
        t.issued = now();
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, t);
        a.lastLogin = t.issued;
        JsonObject b = obj("accesstoken", token);
        b.addProperty("expiration", TOKEN_TTL);
        b.addProperty("created_time", t.issued);
        b.addProperty("accountstate", "0");
        b.addProperty("clientid", a.clientid);
        b.addProperty("imid", a.imid);
        b.addProperty("ispassed", (int) num(str(a.info, "ispassed")));
        return b;
    }

    private JsonObject oauth(StubServer.Req r) throws Err {
        if (r.method.equals("DELETE")) { // logout: the token ends
            me(r);
            tokens.remove(r.headers.get("accesstoken"));
            return new JsonObject();
        }
        Account a = inCountry(find(need(r, "user")), r);
        if (a == null) throw new Err(999020, "no account for this number");
        String pw = need(r, "passwd");
        if (pw.equals(a.passwd)) return issue(a, true);
        Token t = tokens.get(pw); // a refresh sends its last token as the password
        if (t != null && t.clientid.equals(a.clientid) && t.session.equals(a.session)) return issue(a, false);
        throw new Err(100010, "wrong password");
    }

    private JsonObject account(StubServer.Req r) throws Err {
        Account a = optMe(r);
        if (a == null && r.has("passwd") && !r.method.equals("GET")) return register(r);
        if (a == null && r.has("mobile")) return obj("clientid", clientidOf(byMobile.get(r.get("mobile"))));
        if (a == null) throw new Err(100002, "access token invalid or expired");
        if (r.method.equals("GET")) {
            JsonArray users = new JsonArray();
            users.add(user(a));
            return listBody("users", users);
        }
        if (r.has("newpasswd")) {
            checkPassword(a, r.get("passwd"));
            a.passwd = r.get("newpasswd");
        }
        if (r.has("mobile") && !r.get("mobile").equals(a.mobile)) { // a new phone, verified by an SMS code
            String mobile = r.get("mobile");
            if (byMobile.containsKey(mobile)) throw new Err(999005, "user exists");
            Sms verified = null;
            for (Sms s : sms.values()) if (s.mobile.equals(mobile) && s.verified && now() - s.created < 3 * SMS_TTL) verified = s;
            if (verified == null) throw new Err(999003, "mobile not verified by an SMS code");
            verified.verified = false;
            byMobile.remove(a.mobile);
            a.mobile = mobile;
            byMobile.put(mobile, a);
        }
        r.p.forEach((k, v) -> {
            if (!Arrays.asList("passwd", "newpasswd", "clientid", "mobile").contains(k)) a.info.addProperty(k, v);
        });
        JsonObject b = obj("clientid", a.clientid);
        b.addProperty("modifytime", now());
        return b;
    }

    private JsonObject register(StubServer.Req r) throws Err {
        String mobile = need(r, "mobile");
        if (byMobile.containsKey(mobile)) throw new Err(999005, "user exists");
        Sms verified = null;
        for (Sms s : sms.values()) if (s.mobile.equals(mobile) && s.verified && now() - s.created < 3 * SMS_TTL) verified = s;
        if (verified == null) throw new Err(999003, "mobile not verified by an SMS code");
        verified.verified = false;
        Account a = new Account();
        a.clientid = nextId();
        a.mobile = mobile;
        a.passwd = need(r, "passwd");
        if (r.has("mcode")) a.mcode = r.get("mcode");
        a.imid = (int) (++seq);
        a.invitecode = Long.toString(100000 + random.nextInt(900000), 36).toUpperCase();
        a.created = now();
        accounts.put(a.clientid, a);
        byMobile.put(mobile, a);
        StubServer.log("registered account " + a.clientid + " for " + mobile);
        return issue(a, true);
    }

    private JsonObject user(Account a) {
        JsonObject u = new JsonObject();
        for (String k : new String[] {"realname", "email", "email1", "avatar", "weinfo", "cellphone", "telephone",
                "enname", "nickname", "title", "company", "address", "url"}) {
            u.addProperty(k, "");
        }
        a.info.entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        u.addProperty("clientid", a.clientid);
        u.addProperty("mobile", a.mobile);
        u.addProperty("country", a.mcode);
        u.addProperty("imid", a.imid);
        u.addProperty("ispassed", (int) num(str(a.info, "ispassed")));
        Rec self = selfCard(a);
        u.addProperty("vcardid", self == null ? "" : self.id);
        u.addProperty("invitecode", a.invitecode);
        u.addProperty("lastlogintime", String.valueOf(a.lastLogin));
        u.addProperty("ifmissing", "0");
        u.addProperty("cardcapacity", String.valueOf(a.capacity));
        u.addProperty("consumenum", "0");
        u.addProperty("profitnum", 0);
        // never VIP: no expiry at all; VIP set by a test: whole days left, 0 from the day it ran out on (the app acts on digits only)
        u.addProperty("expirydate", a.vipUntil == 0 ? "" : String.valueOf(a.vipUntil / 1000)); // WalletActivity reads epoch seconds
        u.addProperty("overdays", a.vipUntil == 0 ? ""
                : String.valueOf(Math.max(0, (long) Math.ceil((a.vipUntil - System.currentTimeMillis()) / 86400000.0))));
        return u;
    }

    private JsonObject userConfig(StubServer.Req r) throws Err {
        Account a = me(r);
        Rec found = null;
        for (Rec c : list("config", a)) if (str(c.f, "optname").equals(r.get("optname"))) found = c;
        if (!r.method.equals("GET")) {
            need(r, "optname");
            if (found == null) found = create("config", "id", a, r);
            else update(found, r);
            return new JsonObject();
        }
        JsonArray out = new JsonArray();
        for (Rec c : list("config", a)) if (!r.has("optname") || c == found) out.add(c.f);
        return listBody("list", out);
    }

    // ---- cards ----

    private Rec selfCard(Account a) {
        Rec self = null;
        for (Rec c : list("card", a)) if ("true".equals(str(c.f, "self"))) self = c;
        return self;
    }

    private JsonObject vcard(StubServer.Req r) throws Err {
        Account a = me(r);
        if (r.method.equals("GET")) {
            JsonArray out = new JsonArray();
            String uuid = r.has("localuuid") ? r.get("localuuid") : r.get("uuid");
            for (String id : r.get("vcardid").split(",")) {
                Rec c = rec("card", id.trim());
                if (c != null && !c.deleted && (c.owner.equals(a.clientid) || "true".equals(str(c.f, "self")))) out.add(c.f);
            }
            if (!uuid.isEmpty()) for (Rec c : list("card", a)) if (uuid.equals(str(c.f, "localuuid"))) out.add(c.f);
            if (!r.has("vcardid") && uuid.isEmpty()) for (Rec c : list("card", a)) out.add(c.f);
            return listBody("vcards", limit(out, r));
        }
        if (r.method.equals("DELETE")) {
            int n = 0;
            for (String id : need(r, "vcardid").split(",")) {
                Rec c = rec("card", id.trim());
                if (c != null && !c.deleted && c.owner.equals(a.clientid)) {
                    remove(c);
                    n++;
                }
            }
            if (n == 0) throw new Err(999004, "card not found");
            return obj("vcardid", r.get("vcardid"));
        }
        if (r.has("vcardid")) {
            Rec c = mine("card", r.get("vcardid"), a);
            JsonObject old = c.f.deepCopy();
            logEdit(c, old, update(c, r).f);
            // the holders' copies take the owner's edit, each with its history entry, and each holder is told
            List<String> changed = new ArrayList<>();
            for (String k : r.p.keySet()) if (!k.equals("vcardid") && !String.valueOf(old.get(k)).equals(String.valueOf(c.f.get(k)))) changed.add(k);
            List<Rec> copies = new ArrayList<>();
            for (Rec x : recs.values()) if (x.kind.equals("card") && !x.deleted && c.id.equals(str(x.f, "copiedfrom"))) copies.add(x);
            for (Rec x : copies) {
                JsonObject was = x.f.deepCopy();
                Account holder = accounts.get(x.owner);
                logEdit(x, was, copyCard(c, holder, rec("card", str(x.f, "sourceuuid"))).f);
                JsonObject notice = obj("vcardid", x.id);
                notice.addProperty("clientid", c.owner);
                notice.addProperty("realname", realname(a));
                notice.addProperty("changefields", String.join(",", changed));
                notice.addProperty("interactive", "1"); // the holder's card shows that it has new records
                pushTo(holder, FRIEND_CARD_UPDATE, notice, null);
            }
            return c.f;
        }
        if (r.has("localuuid")) {
            for (Rec c : list("card", a)) {
                if (r.get("localuuid").equals(str(c.f, "localuuid"))) throw new Err(7000013, "card already on the server");
            }
        }
        Rec c = create("card", "vcardid", a, r);
        if ("true".equals(r.get("self"))) c.f.addProperty("clientid", a.clientid);
        return c.f;
    }

    /** Keeps the card's records before and after an edit for /contact/common/geteditlog (the history reads whole records). */
    private void logEdit(Rec c, JsonObject before, JsonObject after) {
        Rec h = new Rec();
        h.kind = "editlog";
        h.id = nextId();
        h.owner = c.owner;
        h.ctime = h.mtime = now();
        h.f.addProperty("historyid", Long.parseLong(h.id));
        h.f.addProperty("uuid", c.id);
        h.f.addProperty("createtime", h.ctime);
        JsonObject logs = obj("card_id", c.id);
        logs.add("oldvcard", before);
        logs.add("newvcard", after.deepCopy());
        h.f.add("logs", logs);
        recs.put("editlog:" + h.id, h);
    }

    private static final Pattern FILE_PATH = Pattern.compile("/files/\\d+/[A-Za-z0-9._-]+");

    /** Size in KB (rounded up) of the records and of the uploaded files they point at. */
    private long kb(List<Rec> xs) {
        long bytes = 0;
        for (Rec x : xs) {
            String s = x.f.toString();
            bytes += s.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
            Matcher m = FILE_PATH.matcher(s);
            while (m.find()) {
                byte[] d = file(m.group());
                if (d != null) bytes += d.length;
            }
        }
        return (bytes + 1023) / 1024;
    }

    private JsonObject search(StubServer.Req r) throws Err {
        Account a = me(r);
        String k = need(r, "keywords").toLowerCase();
        JsonArray cards = new JsonArray(), bag = new JsonArray();
        String digits = k.replaceAll("[\\s()-]", ""); // a number matches on its digits, with or without its dashes and spaces
        for (Rec c : list("card", a)) {
            String text = c.f.toString().toLowerCase();
            if (text.contains(k) || digits.matches("\\d+") && text.replaceAll("(?<=\\d)[\\s()-]+(?=\\d)", "").contains(digits)) cards.add(obj("vcardid", c.id));
        }
        for (Rec c : list("funccard", a)) {
            if ((str(c.f, "cardname") + " " + str(c.f, "cardno")).toLowerCase().contains(k)) bag.add(obj("cardid", c.id));
        }
        JsonObject b = listBody("vcards", cards);
        b.add("cardpackage", bag);
        return b;
    }

    /** The copy of src (copiedfrom) kept in to's card case, made or refreshed, filed under to's own card own (sourceuuid). */
    private Rec copyCard(Rec src, Account to, Rec own) {
        Rec copy = null;
        for (Rec c : list("card", to)) if (src.id.equals(str(c.f, "copiedfrom"))) copy = c;
        if (copy == null) copy = create("card", "vcardid", to, null);
        for (Map.Entry<String, JsonElement> e : src.f.entrySet()) {
            // the holder's own: its star, its privacy setting and where the two met
            if (!Arrays.asList("vcardid", "localuuid", "self", "isimportant", "private", "latitude", "longitude").contains(e.getKey())) copy.f.add(e.getKey(), e.getValue());
        }
        copy.f.addProperty("self", "false");
        if (!copy.f.has("private")) copy.f.addProperty("private", "1"); // the detail reads it as a number; 0 hides the card's page
        if (!copy.f.has("localuuid")) copy.f.addProperty("localuuid", UUID.randomUUID().toString()); // the copy's own, as every card has
        copy.f.addProperty("copiedfrom", src.id);
        copy.f.addProperty("sourceuuid", own == null ? "" : own.id);
        copy.f.addProperty("cardfrom", "exchange");
        copy.f.addProperty("clientid", src.owner);
        touch(copy);
        return copy;
    }

    private Rec pushTo(Account to, int type, JsonObject contact, String id) {
        Rec m = new Rec();
        m.kind = "msg";
        m.id = id == null ? nextId() : id;
        m.idField = "id";
        m.owner = to.clientid;
        m.ctime = now();
        m.f.addProperty("id", Integer.parseInt(m.id));
        m.f.addProperty("type", type);
        JsonObject wrapped = obj("messagetype", type); // GeTuiPushManager.receivePushMessage reads params from here
        wrapped.addProperty("id", Integer.parseInt(m.id));
        wrapped.add("params", contact);
        m.f.addProperty("contact", wrapped.toString());
        m.f.addProperty("datetime", String.valueOf(System.currentTimeMillis()));
        m.f.addProperty("isread", 0);
        recs.put("msg:" + m.id, m);
        touch(m);
        return m;
    }

    private JsonObject senderInfo(Account a) {
        Rec self = selfCard(a);
        JsonObject c = obj("clientid", a.clientid);
        c.addProperty("mobile", a.mobile);
        c.addProperty("realname", realname(a));
        c.addProperty("imid", String.valueOf(a.imid));
        c.addProperty("fromvcardid", self == null ? "" : self.id);
        c.addProperty("picture", self == null ? "" : str(self.f, "picture"));
        return c;
    }

    /** The account's name: the one set through /account, else the name on its own card (the app sends a new user's name as its card). */
    private String realname(Account a) {
        Rec self = selfCard(a);
        if (!str(a.info, "realname").isEmpty() || self == null) return str(a.info, "realname");
        try {
            JsonObject front = JsonParser.parseString(str(self.f, "vcard")).getAsJsonObject().getAsJsonObject("front");
            return str(front.getAsJsonArray("name").get(0).getAsJsonObject(), "value");
        } catch (RuntimeException e) { // no card fields or no name on them
            return "";
        }
    }

    private JsonObject friendRequest(Account a, StubServer.Req r) throws Err {
        Account b = r.has("clientid") ? accounts.get(r.get("clientid")) : r.has("mobile") ? byMobile.get(r.get("mobile")) : null;
        Rec card = rec("card", r.get("vcardid"));
        if (b == null && card != null) b = accounts.get("true".equals(str(card.f, "self")) ? card.owner : str(card.f, "clientid"));
        if (b == null) throw new Err(999020, "no account for this contact");
        if (b == a) throw new Err(999003, "cannot befriend oneself");
        apply(a, b, r);
        return obj("sendstatus", 1);
    }

    private void apply(Account a, Account b, StubServer.Req r) {
        for (Rec q : list("freq", b)) if (a.clientid.equals(str(q.f, "from")) && "0".equals(str(q.f, "status"))) return;
        String id = nextId();
        Rec q = new Rec();
        q.kind = "freq";
        q.id = id;
        q.owner = b.clientid;
        q.f.addProperty("from", a.clientid);
        q.f.addProperty("status", "0");
        recs.put("freq:" + id, q);
        touch(q);
        JsonObject c = senderInfo(a);
        c.addProperty("messageid", id);
        c.addProperty("fromuuid", c.get("fromvcardid").getAsString());
        c.addProperty("fromcard", c.get("picture").getAsString());
        c.addProperty("fromname", realname(a));
        c.addProperty("frienduid", a.clientid);
        c.addProperty("touid", b.clientid);
        c.addProperty("letter", r.get("letter"));
        pushTo(b, FRIEND_APPLY, c, id);
    }

    private JsonObject accept(Account b, StubServer.Req r) throws Err {
        Rec q = rec("freq", need(r, "messageid"));
        if (q == null || !q.owner.equals(b.clientid) || !"0".equals(str(q.f, "status"))) {
            throw new Err(999004, "no open friend request " + r.get("messageid"));
        }
        q.f.addProperty("status", r.has("status") ? r.get("status") : "1");
        touch(q);
        if (!"1".equals(str(q.f, "status"))) return new JsonObject();
        Account a = accounts.get(str(q.f, "from"));
        Rec aSelf = selfCard(a), bSelf = selfCard(b);
        Rec toB = aSelf == null ? null : copyCard(aSelf, b, bSelf);
        Rec toA = bSelf == null ? null : copyCard(bSelf, a, aSelf);
        JsonObject c = senderInfo(b);
        c.addProperty("messageid", q.id);
        c.addProperty("module", "friend");
        c.addProperty("vcardid", aSelf == null ? "" : aSelf.id);
        c.addProperty("cardid", toA == null ? "" : toA.id);
        c.addProperty("invita", "");
        pushTo(a, FRIEND_AGREE, c, null);
        return obj("vcardid", toB == null ? "" : toB.id);
    }

    private JsonObject exchange(StubServer.Req r) throws Err {
        Account a = me(r);
        String act = r.get("act");
        if (act.isEmpty() && r.has("cardgroupid")) {
            JsonArray out = new JsonArray();
            for (String id : str(mine("group", r.get("cardgroupid"), a).f, "vcardid").split(",")) {
                if (!id.trim().isEmpty()) out.add(obj("vcardid", id.trim()));
            }
            return listBody("vcards", out);
        }
        if (act.endsWith("map") || act.equals("getmapcardlist") || act.equals("mapfriend")) return radar(a, act, r);
        Rec t = rec("card", need(r, "vcardid"));
        if (t == null || t.deleted || !(t.owner.equals(a.clientid) || "true".equals(str(t.f, "self")))) {
            throw new Err(999004, "card not found");
        }
        if (act.equals("getqrcopycard")) return t.f.deepCopy();
        if (!act.equals("addfriend") && !act.equals("shareaddcard")) throw new Err(999003, "unsupported act " + act);
        Rec own = r.has("selfvcardid") ? mine("card", r.get("selfvcardid"), a) : selfCard(a);
        if (own == null) return obj("statusCode", -1);
        boolean had = false;
        for (Rec c : list("card", a)) had |= t.id.equals(str(c.f, "copiedfrom"));
        Rec copy = t.owner.equals(a.clientid) ? t : copyCard(t, a, own);
        if (copy != t && r.has("latitude")) { // where they met, which the relation map shows
            copy.f.addProperty("latitude", r.get("latitude"));
            copy.f.addProperty("longitude", r.get("longitude"));
        }
        Account b = accounts.get(t.owner);
        if (act.equals("addfriend") && b != a) apply(a, b, r);
        JsonObject o = obj("statusCode", had ? 1 : 0);
        o.addProperty("vcardid", copy.id);
        return o;
    }

    /** The radar: accounts that joined at a place (cardaddmap), the others near a place, exchange with them, leave. */
    private JsonObject radar(Account a, String act, StubServer.Req r) throws Err {
        if (act.equals("quitmap")) {
            radar.remove(a.clientid);
            return new JsonObject();
        }
        if (act.equals("cardaddmap")) {
            mine("card", need(r, "vcardid"), a);
            radar.put(a.clientid, new double[] {Double.parseDouble(need(r, "latitude")), Double.parseDouble(need(r, "longitude"))});
            return obj("freshtime", "2");
        }
        double[] here = radar.get(a.clientid);
        if (here == null) throw new Err(999004, "not on the radar");
        if (act.equals("mapfriend")) {
            Rec mine = selfCard(a);
            for (String id : need(r, "clientid").split(",")) {
                Account b = accounts.get(id.trim());
                if (b == null || b == a || !radar.containsKey(b.clientid)) continue;
                Rec theirs = selfCard(b);
                if (mine != null) copyCard(mine, b, theirs);
                if (theirs != null) copyCard(theirs, a, mine);
            }
            return new JsonObject();
        }
        if (!act.equals("getmapcardlist")) throw new Err(999003, "unsupported act " + act);
        double lat = r.has("latitude") ? Double.parseDouble(r.get("latitude")) : here[0];
        double lng = r.has("longitude") ? Double.parseDouble(r.get("longitude")) : here[1];
        double m = r.has("m") ? Double.parseDouble(r.get("m")) : 500;
        JsonArray out = new JsonArray();
        for (Map.Entry<String, double[]> e : radar.entrySet()) {
            if (e.getKey().equals(a.clientid) || metres(lat, lng, e.getValue()[0], e.getValue()[1]) > m) continue;
            Account b = accounts.get(e.getKey());
            Rec self = selfCard(b);
            JsonObject o = obj("clientid", b.clientid);
            o.addProperty("contact_name", realname(b));
            o.addProperty("avatar", self == null ? "" : str(self.f, "picture"));
            out.add(o);
        }
        return listBody("list", out);
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- groups, remarks, schedules, uploads ----

    private JsonObject group(StubServer.Req r) throws Err {
        Account a = me(r);
        if (r.method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (Rec g : list("group", a)) if (!r.has("groupid") || g.id.equals(r.get("groupid"))) out.add(g.f);
            return listBody("groups", out);
        }
        Rec g;
        if (r.method.equals("DELETE")) {
            g = mine("group", need(r, "groupid"), a);
            if (!r.has("vcardid")) {
                remove(g);
            } else {
                List<String> members = new ArrayList<>(Arrays.asList(str(g.f, "vcardid").split(",")));
                members.removeAll(Arrays.asList(r.get("vcardid").split(",")));
                g.f.addProperty("vcardid", String.join(",", members));
                touch(g);
            }
        } else if (r.has("groupid")) {
            g = mine("group", r.get("groupid"), a);
            // a PUT names the cards added (the removed ones come by DELETE): they join the group's members
            List<String> members = new ArrayList<>(Arrays.asList(str(g.f, "vcardid").split(",")));
            for (String id : r.get("vcardid").split(",")) if (!members.contains(id)) members.add(id);
            members.removeIf(String::isBlank);
            r.p.put("vcardid", String.join(",", members));
            update(g, r);
        } else {
            need(r, "group");
            g = create("group", "groupid", a, r);
        }
        long n = Arrays.stream(str(g.f, "vcardid").split(",")).filter(s -> !s.trim().isEmpty()).count();
        g.f.addProperty("numcards", n);
        JsonObject o = obj("groupid", g.id);
        o.addProperty("modifiedtime", String.valueOf(g.mtime));
        return o;
    }

    private JsonObject remark(StubServer.Req r) throws Err {
        Account a = me(r);
        if (r.method.equals("GET") || r.method.equals("DELETE")) {
            if (r.method.equals("DELETE") && !r.has("id")) need(r, "vcardid");
            JsonArray out = new JsonArray();
            for (Rec x : list("remark", a)) {
                if (r.has("id") ? !x.id.equals(r.get("id")) : r.has("vcardid") && !r.get("vcardid").equals(str(x.f, "vcardid"))) continue;
                if (r.method.equals("DELETE")) {
                    x.f.addProperty("status", "2");
                    remove(x);
                }
                out.add(x.f);
            }
            if (r.method.equals("DELETE") && out.size() == 0) throw new Err(999004, "remark not found");
            return listBody("list", out);
        }
        Rec x;
        if (r.has("id")) {
            x = update(mine("remark", r.get("id"), a), r);
        } else {
            x = create("remark", "id", a, null);
            for (String k : new String[] {"vcardid", "remark"}) x.f.addProperty(k, "");
            for (String k : new String[] {"tag", "cycle", "starttime", "remindtime", "status"}) x.f.addProperty(k, "0");
            x.f.addProperty("type", "2"); // a card's remark, as the app keeps the remarks it adds (it sends no type)
            x.f.addProperty("userid", a.clientid);
            update(x, r);
        }
        JsonObject o = obj("remarkid", Long.parseLong(x.id));
        o.addProperty("remarkdate", x.ctime);
        o.addProperty("modifytime", x.mtime);
        return o;
    }

    private JsonObject schedule(StubServer.Req r) throws Err {
        Account a = me(r);
        if (r.method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (Rec s : list("schedule", a)) {
                if (r.has("flightid") && !r.get("flightid").equals(str(s.f, "flightid"))) continue;
                if (r.has("scheduleid") && !r.get("scheduleid").equals(s.id)) continue;
                out.add(s.f);
            }
            return listBody("list", limit(out, r));
        }
        Rec s = rec("schedule", r.get("scheduleid"));
        boolean own = s != null && !s.deleted && s.owner.equals(a.clientid);
        if (r.method.equals("DELETE")) {
            remove(mine("schedule", need(r, "scheduleid"), a));
            s = rec("schedule", r.get("scheduleid"));
        } else if (own) {
            update(s, r);
        } else {
            if (r.method.equals("PUT")) throw new Err(999004, "schedule " + r.get("scheduleid") + " not found");
            s = create("schedule", "scheduleid", a, r);
        }
        JsonObject o = obj("scheduleid", s.id);
        o.addProperty("createtime", s.ctime);
        o.addProperty("modifytime", s.mtime);
        return o;
    }

    private JsonObject upload(StubServer.Req r) throws Err {
        me(r);
        if (r.files.isEmpty()) throw new Err(999003, "no file in the request");
        String url = r.files.values().iterator().next();
        JsonObject o = obj("path", url);
        JsonArray all = new JsonArray(); // every uploaded file (the card page's resource[] upload reads them all)
        r.files.values().forEach(all::add);
        o.add("filepath", all);
        return o;
    }

    private static JsonObject funcCardReply(Rec c) {
        JsonObject o = obj("cardid", c.id);
        o.addProperty("modifytime", c.mtime);
        return o;
    }

    // ---- messages, version, FAQ, orders, batch ----

    private JsonObject pushMessages(StubServer.Req r) throws Err {
        Account a = me(r);
        long since = num(r.get("datetime"));
        JsonArray out = new JsonArray();
        for (Rec m : list("msg", a)) {
            if (r.has("id") && !r.get("id").equals(m.id)) continue;
            if (r.has("type") && !r.get("type").equals(str(m.f, "type"))) continue;
            if (r.has("isread") && !r.get("isread").equals(str(m.f, "isread"))) continue;
            if (num(str(m.f, "datetime")) < since) continue;
            out.add(m.f.deepCopy());
            if (r.has("isread") || r.has("id")) m.f.addProperty("isread", 1); // delivered once as unread (by the poll or by its push)
        }
        return listBody("list", limit(out, r));
    }

    private JsonObject update(StubServer.Req r) throws Err {
        if (release == null || compareVersions(str(release, "app_id"), r.get("versionnumber")) <= 0) {
            throw new Err(999004, "no newer version");
        }
        return release.deepCopy();
    }

    private static int compareVersions(String x, String y) {
        String[] a = x.split("\\D+"), b = y.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long d = (i < a.length ? num(a[i]) : 0) - (i < b.length ? num(b[i]) : 0);
            if (d != 0) return d > 0 ? 1 : -1;
        }
        return 0;
    }

    private JsonObject faq(StubServer.Req r) throws Err {
        if ("zan".equals(r.get("type"))) {
            Rec q = rec("faq", need(r, "questionid"));
            if (q == null) throw new Err(999004, "question not found");
            q.f.addProperty("zan", num(str(q.f, "zan")) + 1);
            return new JsonObject();
        }
        JsonArray out = new JsonArray();
        for (Rec q : recs.values()) if (q.kind.equals("faq") && str(q.f, "typeid").equals(r.get("typeid"))) out.add(q.f);
        return listBody("list", limit(out, r));
    }

    /** A page of the site as plain HTML: a FAQ or manual entry's question and answer by its id, another page its title; null if there is none. */
    synchronized String page(StubServer.Req r) {
        String title = PAGES.get(r.path), text = "";
        if (r.path.equals("/h5/imora/faq.html") || r.path.equals("/h5/imora/manual.html")) {
            Rec q = rec("faq", r.get("id"));
            if (q == null) return null;
            title = str(q.f, "question");
            text = "<p>" + html(str(q.f, "answer")) + "</p>";
        }
        if (title == null) return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>" + html(title)
                + "</h1>" + text + "</body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JsonObject order(StubServer.Req r) throws Err {
        Account a = me(r);
        JsonObject goods = null;
        for (JsonObject p : products) if (str(p, "id").equals(r.get("goodsid"))) goods = p;
        if (goods == null) throw new Err(999004, "no such product " + r.get("goodsid"));
        Rec o = create("order", "orderid", a, r);
        o.f.addProperty("name", str(goods, "title")); // the record list shows each order under its goods' name
        o.f.addProperty("state", "unpaid");
        o.f.addProperty("paystatus", 1); // 1: not paid, as the record list reads it
        o.f.addProperty("status", 0);
        JsonObject b = obj("orderid", o.id);
        b.addProperty("state", "unpaid");
        return b;
    }

    private JsonObject batch(StubServer.Req r) throws Err {
        JsonObject all;
        try {
            all = JsonParser.parseString(r.has("object") ? r.get("object") : r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Err(999003, "batch needs a JSON object");
        }
        if (!r.has("object") && all.has("object") && all.get("object").isJsonObject()) all = all.getAsJsonObject("object");
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject sub = e.getValue().getAsJsonObject();
            StubServer.Req q = new StubServer.Req();
            q.method = sub.has("method") ? sub.get("method").getAsString().toUpperCase() : "POST";
            q.path = str(sub, "url").replaceFirst("^https?://[^/]+", "");
            int qm = q.path.indexOf('?');
            if (qm >= 0) {
                StubServer.parseForm(q.path.substring(qm + 1), q.p);
                q.path = q.path.substring(0, qm);
            }
            q.base = r.base;
            q.headers.putAll(r.headers);
            if (sub.has("object") && sub.get("object").isJsonObject()) {
                sub.getAsJsonObject("object").entrySet().forEach(f -> q.p.put(f.getKey(), str(sub.getAsJsonObject("object"), f.getKey())));
            }
            out.add(e.getKey(), JsonParser.parseString(handle(q).json));
        }
        return out;
    }

    // ---- test hooks (reached only through StubServer's static methods) ----

    synchronized void setVip(String who, long untilMillis, int capacity) {
        Account a = find(who);
        if (a == null) throw new IllegalArgumentException("no account " + who);
        a.vipUntil = untilMillis;
        if (capacity > 0) a.capacity = capacity;
    }

    synchronized String lastSmsCode(String mobile) {
        String code = null;
        for (Sms s : sms.values()) if (s.mobile.equals(mobile)) code = s.code;
        return code;
    }

    synchronized void setRelease(String version, String apkUrl, String message, int force) {
        release = obj("app_id", version);
        release.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        release.addProperty("load_path", apkUrl);
        release.addProperty("message", message);
        release.addProperty("update_log", message);
        release.addProperty("update_install", force);
        release.addProperty("leftbutton", "Later"); // the normal update's decline
        release.addProperty("rightbutton", "Update now"); // the update's go (the compelled update's only button)
    }

    synchronized void addFaq(int typeid, String question, String answer) {
        Rec q = new Rec();
        q.kind = "faq";
        q.id = nextId();
        q.owner = "";
        q.f.addProperty("questionid", q.id);
        q.f.addProperty("typeid", typeid);
        q.f.addProperty("question", question);
        q.f.addProperty("answer", answer);
        q.f.addProperty("zan", 0);
        recs.put("faq:" + q.id, q);
    }

    synchronized void addProduct(String title, String price, int type, int num) {
        JsonObject p = obj("id", nextId());
        p.addProperty("title", title);
        p.addProperty("price", price);
        p.addProperty("type", type);
        p.addProperty("num", num);
        products.add(p);
    }

    synchronized void addCloudMember(String companyId, String username, String password) {
        cloudMembers.put(companyId + "/" + username, password);
    }

    synchronized void addCardTemplate(String description, int cardtype, String rule, String front, String back) {
        JsonObject t = obj("id", Long.parseLong(nextId()));
        t.addProperty("description", description);
        t.addProperty("cardtype", cardtype);
        t.addProperty("rule", rule);
        t.addProperty("picture", front);
        t.addProperty("picpatha", front);
        t.addProperty("picpathb", back);
        t.addProperty("modifytime", String.valueOf(now()));
        cardTemplates.add(t);
    }

    synchronized void addBank(String name, String customer, String logo, String debitcard, String creditcard) {
        JsonObject b = obj("name", name);
        b.addProperty("customer", customer);
        b.addProperty("logo", logo);
        b.addProperty("debitcard", debitcard);
        b.addProperty("creditcard", creditcard);
        banks.add(b);
    }

    synchronized String pushMessage(String who, int type, String contactJson) {
        Account a = find(who);
        if (a == null) throw new IllegalArgumentException("no account " + who);
        return pushTo(a, type, JsonParser.parseString(contactJson).getAsJsonObject(), null).id;
    }

    synchronized List<String> feedback() {
        List<String> out = new ArrayList<>();
        for (Rec f : recs.values()) if (f.kind.equals("feedback")) out.add(str(f.f, "content"));
        return out;
    }
}

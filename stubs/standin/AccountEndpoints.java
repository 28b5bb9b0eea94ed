/*
 * Stand-in for the app's account and sync endpoints and the portal's account calls.
 * Real work in memory: users, sessions (each with the device that signed in), profiles, and per
 * user and table the synced rows with their ScopeIds, versions and deletions. Billing answers
 * unpaid, always (credit 0, no purchase is ever made).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the account, sync and portal routes that register binds, all against state held in one
 * instance. Sign-up, sign-in, Google sign-in and portal registration each open a session under a
 * random UUID tied to the user and the sending device; later calls look that id up and answer
 * error type 1 when it is unknown. Commit raises a table's version and stamps the rows it touches
 * with it, so update can return rows above the client's version, paged past lastScopeId. One
 * counter hands out ScopeIds for all users and tables, and handlers take this object's lock around
 * the shared maps.
 */
public class AccountEndpoints {
    /** Rows a single UpdateV2 page carries at most. */
    static final int PAGE = 50;

    static class User {
        String mail, password, name = "", phone = "", education = "", picUrl = "";
        int credit;
        final Map<Integer, Table> tables = new HashMap<>();
    }

    static class Session {
        User user;
        String device;
    }

    /** The rows of one user and table type; version counts the commits. */
    static class Table {
        int version;
        final List<Row> rows = new ArrayList<>();
    }

    static class Row {
        int scopeId, version;
        String device, content, globalId;
        boolean deleted;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Reviews and comments as sent: book id, author (mail or "anonymous"), text, rate. */
    final List<String[]> reviews = new ArrayList<>();
    private int nextScopeId = 1;

    public static void register(StandInServer server) {
        AccountEndpoints a = new AccountEndpoints();
        server.route("/api/Register/SignIn", a::signIn);
        server.route("/api/Register/SignUp", a::signUp);
        server.route("/api/Register/getSession", a::googleSession);
        server.route("/api/Register/ForgotPassword", a::forgotPassword);
        server.route("/api/Register/SetInfo", a::setInfo);
        server.route("/api/sync/UpdateV2", a::update);
        server.route("/api/sync/Commit", a::commit);
        server.route("/index.php", a::portal);
        server.route("/api/users.php", a::portalComment);
    }

    private synchronized String newSession(User user, String device) {
        Session s = new Session();
        s.user = user;
        s.device = device;
        String id = UUID.randomUUID().toString();
        sessions.put(id, s);
        return id;
    }

    private JSONObject loginAnswer(User user, String device) throws Exception {
        return new JSONObject().put("session", newSession(user, device)).put("info", new JSONObject()
                .put("name", user.name).put("picUrl", user.picUrl).put("phone", user.phone).put("education", user.education));
    }

    /** The session's record, or null after an error answer of type 1 (session no longer valid). */
    private synchronized Session session(StandInServer.Exchange ex, String id) throws Exception {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            ex.error(401, "Session is not valid", 1);
        }
        return s;
    }

    private void signIn(StandInServer.Exchange ex) throws Exception {
        JSONObject body = ex.bodyJson();
        User user;
        synchronized (this) {
            user = users.get(body.optString("mail").toLowerCase());
        }
        if (user == null || !user.password.equals(body.optString("password"))) {
            ex.error(400, "Wrong email or password", 2);
            return;
        }
        ex.json(200, loginAnswer(user, body.optString("device")));
    }

    private void signUp(StandInServer.Exchange ex) throws Exception {
        JSONObject body = ex.bodyJson();
        String mail = body.optString("mail").toLowerCase();
        User user = new User();
        synchronized (this) {
            if (mail.isEmpty() || users.containsKey(mail)) {
                ex.error(409, "This email is already registered", 3);
                return;
            }
            user.mail = mail;
            user.password = body.optString("password");
            users.put(mail, user);
        }
        ex.json(200, loginAnswer(user, body.optString("device")));
    }

    /**
     * Google sign-in: the app sends the ID token Google issued for this server. A real server checks
     * the token's signature with Google's keys; the stand-in, offline, only reads its email claim,
     * which must be the mail sent. The user is made on first use.
     */
    private void googleSession(StandInServer.Exchange ex) throws Exception {
        JSONObject body = ex.bodyJson();
        String mail = body.optString("mail").toLowerCase();
        String[] token = body.optString("idToken").split("\\.");
        String claimed = token.length < 2 ? "" : new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]),
                StandardCharsets.UTF_8)).optString("email").toLowerCase();
        User user = null;
        synchronized (this) {
            if (!mail.isEmpty() && mail.equals(claimed)) {
                user = users.get(mail);
                if (user == null) {
                    user = new User();
                    user.mail = mail;
                    user.password = UUID.randomUUID().toString();
                    users.put(mail, user);
                }
            }
        }
        if (user == null) {
            ex.error(400, "Google sign-in failed", 2);
            return;
        }
        ex.json(200, new JSONObject().put("session", newSession(user, body.optString("device"))));
    }

    private void forgotPassword(StandInServer.Exchange ex) throws Exception {
        synchronized (this) {
            if (!users.containsKey(String.valueOf(ex.query.get("mail")).toLowerCase())) {
                ex.error(404, "No user with this email", 2);
                return;
            }
        }
        ex.send(200, "text/plain; charset=utf-8", "\"sent\"".getBytes());
    }

    private void setInfo(StandInServer.Exchange ex) throws Exception {
        JSONObject body = ex.bodyJson();
        Session s = session(ex, body.optString("session", null));
        if (s == null) {
            return;
        }
        synchronized (this) {
            s.user.name = body.optString("name", s.user.name);
            s.user.phone = body.optString("phone", s.user.phone);
            s.user.education = body.optString("education", s.user.education);
            s.user.picUrl = body.optString("picUrl", s.user.picUrl);
        }
        ex.json(200, new JSONObject());
    }

    private Table table(User user, int tableType) {
        Table t = user.tables.get(tableType);
        if (t == null) {
            t = new Table();
            user.tables.put(tableType, t);
        }
        return t;
    }

    /** One page of the rows changed after clientVersion, and the rows deleted after it. */
    private void update(StandInServer.Exchange ex) throws Exception {
        JSONObject body = ex.bodyJson();
        Session s = session(ex, body.optString("session", null));
        if (s == null) {
            return;
        }
        int clientVersion = body.optInt("clientVersion");
        int lastScopeId = body.optInt("lastScopeId");
        JSONObject answer = new JSONObject();
        synchronized (this) {
            Table t = table(s.user, body.optInt("tableType"));
            JSONArray deleted = new JSONArray();
            JSONArray page = new JSONArray();
            int total = 0, left = 0, last = lastScopeId;
            for (Row r : t.rows) {
                if (r.version <= clientVersion) {
                    continue;
                }
                if (r.deleted) {
                    deleted.put(r.scopeId);
                    continue;
                }
                total++;
                if (r.scopeId <= lastScopeId) {
                    continue;
                }
                if (page.length() < PAGE) {
                    page.put(new JSONObject().put("ScopeId", r.scopeId).put("Device", r.device == null ? JSONObject.NULL : r.device)
                            .put("Content", r.content));
                    last = r.scopeId;
                } else {
                    left++;
                }
            }
            answer.put("deletedIds", deleted).put("updateRows", page).put("version", t.version)
                    .put("lastScopeId", last).put("remained", left > 0).put("total", total);
        }
        ex.json(200, answer);
    }

    /**
     * Takes the client's changed rows ([modified, "1", version, id, payload...]; id negative for a
     * row new on that device): new rows get a ScopeId (or the live row with the same global id),
     * changed rows replace their content, deleted rows are marked at the new version.
     */
    private void commit(StandInServer.Exchange ex) throws Exception {
        JSONObject body = ex.bodyJson();
        Session s = session(ex, body.optString("session", null));
        if (s == null) {
            return;
        }
        JSONArray rows = body.optJSONArray("rows");
        JSONArray globalIds = body.optJSONArray("globalIds");
        JSONArray newIds = new JSONArray();
        JSONArray updatedIds = new JSONArray();
        int version;
        synchronized (this) {
            Table t = table(s.user, body.optInt("tableType"));
            version = ++t.version;
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                boolean delete = "2".equals(row.optString(0));
                int id = Integer.parseInt(row.getString(3));
                String globalId = globalIds != null && globalIds.length() > i && !globalIds.isNull(i) ? globalIds.getString(i) : null;
                if (id < 0) {
                    if (delete) {
                        continue;
                    }
                    Row r = globalId == null ? null : find(t, globalId);
                    if (r == null) {
                        r = new Row();
                        r.scopeId = nextScopeId++;
                        r.device = s.device;
                        r.globalId = globalId;
                        t.rows.add(r);
                    }
                    r.content = row.toString();
                    r.version = version;
                    newIds.put(new JSONArray().put(id).put(r.scopeId));
                } else {
                    for (Row r : t.rows) {
                        if (r.scopeId == id && !r.deleted) {
                            r.deleted = delete;
                            if (!delete) {
                                r.content = row.toString();
                            }
                            r.version = version;
                        }
                    }
                    updatedIds.put(id);
                }
            }
        }
        ex.json(200, new JSONObject().put("newIds", newIds).put("updatedIds", updatedIds).put("version", version));
    }

    private static Row find(Table t, String globalId) {
        for (Row r : t.rows) {
            if (!r.deleted && globalId.equals(r.globalId)) {
                return r;
            }
        }
        return null;
    }

    /** The portal's account calls (index.php?r=soap/...); purchases are never paid. */
    private void portal(StandInServer.Exchange ex) throws Exception {
        Map<String, String> q = ex.query;
        String r = String.valueOf(q.get("r"));
        if (r.equalsIgnoreCase("soap/register")) {
            String mail = String.valueOf(q.get("email")).toLowerCase();
            User user = new User();
            synchronized (this) {
                if (users.containsKey(mail)) {
                    ex.error(409, "This email is already registered", 3);
                    return;
                }
                user.mail = mail;
                user.password = String.valueOf(q.get("password"));
                user.name = String.valueOf(q.get("name"));
                users.put(mail, user);
            }
            ex.json(200, new JSONObject().put("session", newSession(user, q.get("deviceId"))).put("name", user.name)
                    .put("credit", user.credit).put("email", user.mail).put("purchase", new JSONArray()));
            return;
        }
        Session s = session(ex, q.get("session"));
        if (s == null) {
            return;
        }
        synchronized (this) {
            if (r.equalsIgnoreCase("soap/checkcredit")) {
                ex.json(200, new JSONObject().put("credit", s.user.credit));
            } else if (r.equalsIgnoreCase("soap/buybook")) {
                ex.json(200, new JSONObject().put("result", 0).put("paid", false).put("credit", s.user.credit)
                        .put("message", "Not paid"));
            } else if (r.equalsIgnoreCase("soap/addreview")) {
                reviews.add(new String[]{q.get("bookId"), s.user.mail, q.get("review"), q.get("rate")});
                ex.json(200, new JSONObject().put("result", 1));
            } else if (r.equalsIgnoreCase("soap/changePass")) {
                boolean ok = s.user.password.equals(q.get("oldPass"));
                if (ok) {
                    s.user.password = q.get("newPass");
                }
                ex.json(200, new JSONObject().put("result", ok ? 1 : 0));
            } else if (r.equalsIgnoreCase("soap/setuserinfo")) {
                s.user.name = String.valueOf(q.get("name"));
                if (q.containsKey("tell")) {
                    s.user.phone = q.get("tell");
                }
                ex.json(200, new JSONObject().put("result", 1));
            } else {
                ex.error(404, "Unknown call: " + r, 0);
            }
        }
    }

    /** An anonymous comment on a book (api/users.php?option=Msg&view=AddMsgCommentUser). */
    private void portalComment(StandInServer.Exchange ex) throws Exception {
        if (!"AddMsgCommentUser".equalsIgnoreCase(ex.query.get("view")) || ex.query.get("review") == null) {
            ex.error(400, "Bad request", 0);
            return;
        }
        synchronized (this) {
            reviews.add(new String[]{ex.query.get("newsid"), "anonymous", ex.query.get("review"), null});
        }
        ex.json(200, new JSONObject().put("result", 1));
    }
}

/*
 * Stand-in for the app's published-notes service, part of StandInServer: the notes
 * it keeps come from files/published_notes.json (one JSON array of {id,title,preview,username,
 * org_user_id,date,tags,body}). Endpoints: GET /api/notes/getlist?page=N (10 a page),
 * GET /api/notes/get/{id}, POST /api/notes/search {from,query,user_ids} or {id,query}; search
 * hits carry their matches wrapped in <em> (highlight.body / highlight.title).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublishedNotes {
    static final int LIST_PAGE = 10;
    static final int SEARCH_PAGE = 15;

    private final List<JSONObject> notes = new ArrayList<>();

    /** Adds the notes endpoints to server, over the notes in files/published_notes.json. */
    public static void addTo(StandInServer server, File files) {
        PublishedNotes p = new PublishedNotes(new File(files, "published_notes.json"));
        server.route("/api/notes/getlist", p::list);
        server.route("/api/notes/get/", p::get);
        server.route("/api/notes/search", p::search);
    }

    PublishedNotes(File data) {
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                notes.add(all.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + data, e);
        }
    }

    private void list(StandInServer.Exchange ex) throws Exception {
        int page = Integer.parseInt(ex.query.getOrDefault("page", "0"));
        JSONArray list = new JSONArray();
        for (int i = page * LIST_PAGE; i < Math.min(notes.size(), (page + 1) * LIST_PAGE); i++) {
            JSONObject n = notes.get(i);
            list.put(new JSONObject().put("id", n.getLong("id")).put("title", n.getString("title"))
                    .put("preview", n.opt("preview")).put("username", n.getString("username"))
                    .put("org_user_id", n.getInt("org_user_id")).put("date", n.getString("date"))
                    .put("tags", n.getJSONArray("tags")));
        }
        ex.json(200, new JSONObject().put("pages", (notes.size() + LIST_PAGE - 1) / LIST_PAGE).put("list", list));
    }

    private void get(StandInServer.Exchange ex) throws Exception {
        JSONObject n = find(Long.parseLong(ex.path.substring(ex.path.lastIndexOf('/') + 1)));
        if (n == null) {
            ex.error(404, "No such note", 0);
        } else {
            ex.json(200, new JSONObject().put("body", n.getString("body")));
        }
    }

    private void search(StandInServer.Exchange ex) throws Exception {
        JSONObject q = ex.bodyJson();
        String query = q.optString("query", "").trim();
        List<JSONObject> found = new ArrayList<>();
        if (q.has("id")) {
            JSONObject n = find(q.getLong("id"));
            if (n != null) {
                found.add(n);
            }
        } else {
            Set<Integer> users = new HashSet<>();
            JSONArray ids = q.optJSONArray("user_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                users.add(ids.getInt(i));
            }
            for (JSONObject n : notes) {
                if ((users.isEmpty() || users.contains(n.getInt("org_user_id"))) && (query.isEmpty() || matches(n, query))) {
                    found.add(n);
                }
            }
        }
        int from = q.optInt("from", 0);
        JSONArray hits = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + SEARCH_PAGE); i++) {
            JSONObject n = found.get(i);
            JSONObject hit = new JSONObject().put("_source", n);
            if (!query.isEmpty()) {
                JSONObject highlight = new JSONObject();
                String body = mark(n.getString("body"), query);
                if (!body.equals(n.getString("body"))) {
                    highlight.put("body", new JSONArray().put(q.has("id") ? body : excerpt(body)));
                }
                String title = mark(n.getString("title"), query);
                if (!title.equals(n.getString("title"))) {
                    highlight.put("title", new JSONArray().put(title));
                }
                hit.put("highlight", highlight);
            }
            hits.put(hit);
        }
        ex.json(200, new JSONObject().put("size", SEARCH_PAGE).put("result", new JSONObject().put("hits",
                new JSONObject().put("total", new JSONObject().put("value", found.size())).put("hits", hits))));
    }

    private JSONObject find(long id) throws Exception {
        for (JSONObject n : notes) {
            if (n.getLong("id") == id) {
                return n;
            }
        }
        return null;
    }

    private static boolean matches(JSONObject n, String query) throws Exception {
        String q = query.toLowerCase(Locale.ROOT);
        JSONArray tags = n.getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getString(i).toLowerCase(Locale.ROOT).equals(q)) {
                return true;
            }
        }
        return n.getString("title").toLowerCase(Locale.ROOT).contains(q)
                || text(n.getString("body")).toLowerCase(Locale.ROOT).contains(q);
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", "");
    }

    /** html with each match of query outside its tags wrapped in <em>. */
    static String mark(String html, String query) {
        Pattern word = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        StringBuilder out = new StringBuilder();
        for (String part : html.split("(?=<)|(?<=>)")) {
            out.append(part.startsWith("<") ? part : word.matcher(part).replaceAll("<em>$0</em>"));
        }
        return out.toString();
    }

    /** Up to 60 characters of text either side of the first match. */
    private static String excerpt(String marked) {
        String t = marked.replaceAll("<(?!/?em>)[^>]*>", " ");
        Matcher m = Pattern.compile("<em>").matcher(t);
        int at = m.find() ? m.start() : 0;
        int start = Math.max(0, at - 60);
        int end = Math.min(t.length(), t.indexOf("</em>", at) + 65);
        return t.substring(start, Math.max(end, start)).trim();
    }
}

/*
 * Stand-in for the network library's endpoints, answered from the catalogue data
 * file stubs/standin/catalogue.json: the offline catalogue zip (booklist.json with the rows of the
 * app's offline_list_books and offline_list_books_subject tables), book meta (book_meta_info.php),
 * cover images (a plain generated PNG), page images of its books (a plain generated JPEG: the
 * book's picture and the page scans of its one volume) and getDigitalUrl (no paid digital copies:
 * state 0).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Catalogue {
    private static final String[] LANGS = {"fa", "ar", "en", "az", "id", "ur", "zh"};

    /** Adds the catalogue endpoints; call before the /files/ prefix route. */
    public static void register(StandInServer server) {
        server.route("/files/booklist.zip", Catalogue::zip);
        server.route("/files/png/", Catalogue::cover);
        server.route("/files/pages/", Catalogue::page);
        server.route("/files/pages_small/", Catalogue::page);
        server.route("/api/book_meta_info.php", Catalogue::meta);
        server.route("/api/getDigitalUrl", ex -> ex.json(200, new JSONObject().put("state", 0).put("url", "")));
    }

    static JSONObject data() throws Exception {
        File f = new File(System.getProperty("standin.catalogue", "stubs/standin/catalogue.json"));
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** Books in the subject or below it. */
    private static int bookCount(JSONObject data, int subject) throws Exception {
        int n = 0;
        JSONArray books = data.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            if (b.getInt("subject") == subject || b.getInt("subject_1") == subject || b.getInt("subject_2") == subject) {
                n++;
            }
        }
        JSONArray subjects = data.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            if (subjects.getJSONObject(i).getInt("parent_id") == subject) {
                n += bookCount(data, subjects.getJSONObject(i).getInt("_id"));
            }
        }
        return n;
    }

    private static void zip(StandInServer.Exchange ex) throws Exception {
        JSONObject data = data();
        JSONArray subjects = new JSONArray();
        for (int i = 0; i < data.getJSONArray("subjects").length(); i++) {
            JSONObject s = new JSONObject(data.getJSONArray("subjects").getJSONObject(i).toString());
            subjects.put(s.put("inner_book_count", bookCount(data, s.getInt("_id"))));
        }
        JSONArray books = new JSONArray();
        for (int i = 0; i < data.getJSONArray("books").length(); i++) {
            JSONObject b = data.getJSONArray("books").getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String k : new String[]{"_id", "title", "author", "publisher", "year", "lang", "subject", "subject_1", "subject_2",
                    "file_name", "file_size", "download_count", "version", "link_id", "order_"}) {
                row.put(k, b.get(k));
            }
            books.put(row.put("pic_name", b.getString("file_name").replaceAll("\\.ghm$", ".png")));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("booklist.json"));
            zip.write(new JSONObject().put("version", data.getInt("version")).put("subjects", subjects).put("books", books)
                    .toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ex.send(200, "application/zip", bytes.toByteArray());
    }

    private static JSONObject find(JSONArray rows, int id) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("_id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static void meta(StandInServer.Exchange ex) throws Exception {
        JSONObject data = data();
        JSONObject b = null;
        try {
            b = find(data.getJSONArray("books"), Integer.parseInt(ex.query.get("id")));
        } catch (NumberFormatException | NullPointerException e) {
            // not a book number
        }
        if (b == null) {
            ex.error(404, "No such book: " + ex.query.get("id"), 0);
            return;
        }
        int volumes = 0;
        for (int i = 0; i < data.getJSONArray("books").length(); i++) {
            if (b.getInt("link_id") != 0 && data.getJSONArray("books").getJSONObject(i).getInt("link_id") == b.getInt("link_id")) {
                volumes++;
            }
        }
        JSONObject meta = new JSONObject().put("id", b.getInt("_id")).put("year", b.get("year")).put("publisher_name", b.getString("publisher"))
                .put("lang", b.getString("lang")).put("totalpages", b.get("pages")).put("download_count", b.get("download_count"))
                .put("file_size", b.get("file_size")).put("type", b.getString("type"))
                .put("jeld_num", b.get("order_")).put("jeld_count", Math.max(volumes, 1)).put("jeld_koli", "0");
        if ("1".equals(ex.query.get("desc"))) {
            meta.put("book_desc", b.getString("desc"));
        }
        String[] keys = {"main_subject_name_", "first_subject_name_", "second_subject_name_"};
        String[] ids = {"subject", "subject_1", "subject_2"};
        for (int k = 0; k < 3; k++) {
            JSONObject s = find(data.getJSONArray("subjects"), b.getInt(ids[k]));
            meta.put(k == 0 ? "main_subject_id" : "subject_" + k, b.get(ids[k]) + "");
            for (String lang : LANGS) {
                meta.put(keys[k] + lang, s == null ? "" : s.optString("title_" + lang, s.getString("title")));
            }
        }
        ex.json(200, meta);
    }

    /** A plain cover: a solid PNG, one colour per name. */
    private static void cover(StandInServer.Exchange ex) throws Exception {
        ex.send(200, "image/png", image(ex.path, "png"));
    }

    /**
     * A book's page image, full size (pages/) or small (pages_small/): <folder of 200>/<book>.jpg,
     * or a page scan <folder of 200>/<book>/<volume>/<page>.jpg within the book's pages.
     */
    private static void page(StandInServer.Exchange ex) throws Exception {
        String[] p = ex.path.replaceFirst("^/files/pages(_small)?/", "").replaceFirst("\\.jpg$", "").split("/");
        boolean found = false;
        try {
            JSONObject b = find(data().getJSONArray("books"), Integer.parseInt(p[1]));
            found = b != null && Integer.parseInt(p[0]) == (b.getInt("_id") / 200 + 1) * 200 && (p.length == 2
                    || p.length == 4 && p[2].equals("1") && Integer.parseInt(p[3]) >= 1 && Integer.parseInt(p[3]) <= b.getInt("pages"));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // not a book number
        }
        if (!found) {
            ex.error(404, "No such page: " + ex.path, 0);
            return;
        }
        ex.send(200, "image/jpeg", image(ex.path, "jpg"));
    }

    /** A solid image, one colour per name. */
    private static byte[] image(String name, String format) throws Exception {
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x406080 ^ (name.hashCode() & 0x3f3f3f)));
        g.fillRect(0, 0, 60, 80);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format, bytes);
        return bytes.toByteArray();
    }
}

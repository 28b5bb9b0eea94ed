/*
 * Describes one audio file of a book. Descriptions come from the book's own SQLite file named db,
 * or from its resources folder when that file is absent. listForBook and findByFileName open the
 * database through openDatabase, map rows with the cursor constructor, and close the cursor and
 * database before returning. buildDownloadUrl derives a resource's server path.
 */
package app.audio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.ServerConfig;
import app.book.BookEntry;
import app.book.LibraryDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class AudioResource {
    public int id;
    public int size;
    public String fileName;
    public String caption;
    public String description;
    public String timeLength;
    public int bookId;

    public static ArrayList<AudioResource> listForBook(int bookId) {
        SQLiteDatabase db = openDatabase(bookId);

        // Without a db, every file in the resources folder whose whole name ends in mp3, wma or
        // wave is listed (none when the book has no such folder).
        if (db == null) {

            BookEntry book =
                    LibraryDatabase.getInstance().getBookByNumber(bookId + "");

            File[] resources = new File(book.getDirPath(), "resources").listFiles();
            ArrayList<AudioResource> resourceArrayList = new ArrayList<>();
            if (resources == null)
                return resourceArrayList;
            for (File f : resources) {
                // matches tests the whole name, so song.mp3 matches and song.MP3 does not. These
                // entries get a random id.
                if(f.getName().matches(".*(mp3|wma|wave)")) {
                    AudioResource r = new AudioResource();
                    r.fileName = f.getName();
                    r.bookId = bookId;
                    r.caption = f.getName();
                    r.id = new Random().nextInt();

                    resourceArrayList.add(r);
                }
            }

            return resourceArrayList;
        }

        // Ordered by id; AudioCompletionListener uses the id to find the next file.
        Cursor cursor = db.rawQuery("select * from resources order by id", null);
        ArrayList<AudioResource> resourceArrayList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                resourceArrayList.add(new AudioResource(cursor, bookId));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return resourceArrayList;
    }

    public AudioResource() {
    }

    public AudioResource(Cursor cursor, int bookId) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.fileName = cursor.getString(cursor.getColumnIndex("file_name"));

        cursor.getInt(cursor.getColumnIndex("page"));
        cursor.getInt(cursor.getColumnIndex("volume"));
        cursor.getInt(cursor.getColumnIndex("start"));
        cursor.getInt(cursor.getColumnIndex("end"));
        cursor.getInt(cursor.getColumnIndex("type"));
        this.size = cursor.getInt(cursor.getColumnIndex("size"));
        this.caption = cursor.getString(cursor.getColumnIndex("caption"));
        this.description = cursor.getString(cursor.getColumnIndex("desc"));
        this.timeLength = cursor.getString(cursor.getColumnIndex("time_length"));
        this.bookId = bookId;

        // A null or empty caption falls back to the file name, so rows show that instead.
        if (TextUtils.isEmpty(this.caption))
            this.caption = fileName;
    }

    public static AudioResource findByFileName(int bookId, String fileName) {
        SQLiteDatabase sqLiteDatabase = openDatabase(bookId);
        AudioResource resource = null;

        if (sqLiteDatabase == null)
            return null;

        // The file name is passed as a bound argument, and only the first matching row is mapped.
        // The method returns null when there is no db or no row.
        Cursor c = sqLiteDatabase.rawQuery(
                "select * from resources where file_name = ? limit 1",
                new String[]{fileName});
        if (c.moveToFirst()) {
            resource = new AudioResource(c, bookId);
        }

        c.close();
        sqLiteDatabase.close();
        return resource;
    }

    private static SQLiteDatabase openDatabase(int bookId) {
        BookEntry book =
                LibraryDatabase.getInstance().getBookByNumber(bookId + "");

        File file =
                new File(book.getDirPath(), "db");

        if (!file.exists())
            return null;

        // Opened read-write; every caller in this class closes it before returning.
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Example: book 450 gives 450/200 = 2 by integer division, plus 1, times 200, so folder 600
     * and the path .../BookContent/600/450/ followed by the lower-cased file name. Book 400 also
     * lands in folder 600, because 400/200 is 2.
     */
    public String buildDownloadUrl() {
        // book content is grouped in folders of 200 books
        return String.format("%s/downloads/BookContent/%s/%s/%s", ServerConfig.baseUrl(),
                (int) ((Math.floor(bookId / 200) + 1) * 200),
                bookId,
                fileName.toLowerCase());
    }
}

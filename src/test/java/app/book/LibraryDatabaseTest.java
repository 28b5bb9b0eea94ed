/*
 * Robolectric tests of the library database: the schema a fresh install gets, upgrades from older
 * versions to 93, the reader's import of a book's links.json, parsing of book info and page XML,
 * and sync marking of a new book's order. Each test first clears the app's singletons through
 * DbTestSupport, so LibraryDatabase.getInstance opens a database in that test's own data folder.
 * Upgrade tests write an old-version file with upgradeFrom before anything opens the database, and
 * the app's open then runs the upgrade steps. The links tests add a book with openWithLinks and
 * launch the reader on it.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.book2.BookInfo;
import app.book2.PageInfo;

@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {

    @Before
    public void setUp() throws Exception {
        // Must run before any getInstance call in the test: a LibraryDatabase left from a previous
        // test would still be returned, and the file upgradeFrom writes would never be opened.
        DbTestSupport.reset();
    }

    /**
     * Collects every name in sqlite_master, which lists indexes, triggers and views as well as
     * tables, so the schema check can match any kind of object.
     */
    private static Set<String> names(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("select name from sqlite_master", null);
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        return names;
    }

    /** Writes a database of the given old version with these statements; the app opens it, upgraded to 93. */
    /** Adds book number n with the given links.json in its folder and opens it in the reader, which imports the links. */
    private static LibraryDatabase openWithLinks(int n, String links) throws Exception {
        // Opening the database first means the book goes into a fresh version-93 schema, or into
        // the instance upgradeFrom has already opened and upgraded.
        LibraryDatabase db = LibraryDatabase.getInstance();
        // Each book number gets its own folder under the files dir, so calls with different n
        // never overwrite each other's links.json.
        File dir = new File(MyApplication.context.getFilesDir(), "book-" + n);
        dir.mkdirs();
        Files.write(new File(dir, "links.json").toPath(), links.getBytes(StandardCharsets.UTF_8));
        BookEntry book = new BookEntry("Book", "Author", "1400", dir.getPath(), null, n, -1, -1, -1, "", "1", "fa", 1);
        // The reader is started with book.id as read after this call, so it opens the row just
        // added.
        db.addBook(book, true);
        // setup() drives the activity through create, start and resume before returning; callers
        // query the links table right after, so the import has to be done within that lifecycle.
        org.robolectric.Robolectric.buildActivity(com.valrovo.reader.engine.engine.ReaderActivity.class,
                new android.content.Intent().putExtra("bookid", book.id)).setup();
        return db;
    }

    static SQLiteDatabase upgradeFrom(int version, String... sql) {
        // The old file has to sit at the path LibraryDatabase opens; otherwise the app would
        // create a new database and none of the upgrade steps would run.
        File file = MyApplication.context.getDatabasePath("zohoorlibrary");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : sql)
            old.execSQL(statement);
        // The user_version set here is the old version the app sees on open; reading 93 back
        // afterwards shows every step up to 93 ran.
        old.setVersion(version);
        old.close();

        // This first getInstance in the test opens the file just closed and upgrades it in place.
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        assertEquals(93, db.getVersion());
        return db;
    }

    @Test
    public void freshDatabaseHasEveryTableTheCodeUses() {
        // With no file present, getInstance builds the whole schema from scratch, with no upgrade
        // step involved.
        LibraryDatabase ld = LibraryDatabase.getInstance();
        Set<String> names = names(ld.getDatabase());
        for (String table : new String[] { "books", "highlight", "last_search", "messages", "offline_list_books",
                "offline_list_books_subject", "notes", "notes_fts", "labels", "notes_labels", "fav_books", "versions",
                "pages", "logs", "line_info", "settings", "dictionaries", "dic_tags", "dic_tags_of_dics", "links",
                "search_index", "t2_ai", "t2_au", "t2_bd", "t2_bu" })
            assertTrue(table, names.contains(table));
        assertEquals(93, ld.getDatabase().getVersion());
        // The queries of the shelf and the reader run on it.
        assertEquals(null, ld.getAllBooks());
        assertEquals(null, ld.getFavoriteBooks("title"));
        assertEquals(0, ld.countUnreadMessages());
        // Saving "word" and then searching with the partial "wo" must return that one row.
        ld.saveSearchQuery(0, "word");
        Cursor c = ld.searchRecentQueries("wo");
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void version87UpgradesThroughStep88To93() {
        // The version-87 notes table lacks note_color and detail and leaves body_normalized empty
        // for note 5; labels holds one row with id 3.
        SQLiteDatabase db = upgradeFrom(87,
                "CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, last_read_time INTEGER, user_order INTEGER)",
                "CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)",
                "CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY, title TEXT)",
                "CREATE TABLE labels(_id INTEGER PRIMARY KEY, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)",
                "CREATE TABLE notes(_id INTEGER PRIMARY KEY, date INTEGER, last_modified_date INTEGER, title TEXT, body TEXT, _order INTEGER, last_selected_date INTEGER, title_normalized TEXT, body_normalized TEXT)",
                "insert into notes (_id, title, body) values (5, 'Title', '<b>Some</b> body')",
                "insert into labels (_id, name) values (3, 'label')");
        // Selecting note_color and detail fails if the upgrade did not add them, so the query
        // itself checks the new columns.
        Cursor c = db.rawQuery("select _id, title, body_normalized, note_color, detail from notes", null);
        assertTrue(c.moveToFirst());
        assertEquals(5, c.getInt(0));
        assertEquals("Title", c.getString(1));
        // body_normalized is filled during the upgrade from body with the markup removed:
        // '<b>Some</b> body' becomes "Some body".
        assertEquals("Some body", c.getString(2));
        c.close();
        // The full-text table is filled for notes that already existed, so a match on 'body' finds
        // exactly one row.
        c = db.rawQuery("select docid from notes_fts where notes_fts match 'body'", null);
        assertEquals(1, c.getCount());
        c.close();
        // AUTOINCREMENT after the rebuild: a new label gets an id above the old ones.
        db.execSQL("insert into labels (name) values ('next')");
        c = db.rawQuery("select max(_id) from labels", null);
        c.moveToFirst();
        assertEquals(4, c.getInt(0));
        c.close();
    }

    @Test
    public void version59UpgradesAndTheReaderImportsABooksLinks() throws Exception {
        // Version 59 has no links table, so this path has to create it before the reader can store
        // links.
        upgradeFrom(59, "CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, dir_path TEXT, pic_path TEXT, "
                + "book_number INTEGER, author TEXT, description TEXT, year TEXT, subject INTEGER, subject_1 INTEGER, subject_2 INTEGER, "
                + "version INTEGER, build_version INTEGER, lang TEXT, is_favorite INTEGER, reader_info_isfirst INTEGER, "
                + "reader_info_islast INTEGER, reader_info_page INTEGER, reader_info_pos INTEGER, last_read_time INTEGER)",
                "CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, start_index INTEGER, block_number INTEGER, "
                + "end_index INTEGER, color INTEGER, description_title TEXT, description_text TEXT, note TEXT, page_in_book TEXT, related_id INTEGER, ref TEXT)",
                "CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY, author TEXT, file_name TEXT, subject INTEGER, subject_1 INTEGER, subject_2 INTEGER, title TEXT, lang TEXT, version INTEGER)",
                "CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT)",
                "CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT)",
                "CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER, title TEXT, body TEXT, _order INTEGER, last_selected_date INTEGER)",
                "CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
        // The links.json line gives link id 5 pointing to book number 8, volume 1, page 3; the
        // query below expects book_number 8 and page 3 under id 5.
        LibraryDatabase db = openWithLinks(7, "{\"id\":5,\"books\":[{\"type\":1,\"book_number\":8,\"volume\":1,\"page\":3}]}\n");
        Cursor c = db.getDatabase().rawQuery("select book_number, page from links where id = 5", null);
        assertTrue(c.moveToFirst());
        assertEquals(8, c.getInt(0));
        assertEquals(3, c.getInt(1));
        c.close();
    }

    @Test
    public void parsesBookinfoAndPages() throws Exception {
        // BookInfo.parse returns a list, and this input holds one bookinfo element; version stays
        // text ("2") while buildVersion and booknumber become ints.
        BookInfo info = BookInfo.parse(("<bookinfo><title>T</title><author>A</author><year>1390</year>"
                + "<version>2</version><buildVersion>7</buildVersion><language>en</language><booknumber>42</booknumber>"
                + "</bookinfo>").getBytes(StandardCharsets.UTF_8)).get(0);
        assertEquals("T", info.title);
        assertEquals("A", info.author);
        assertEquals("2", info.version);
        assertEquals(7, info.buildVersion);
        assertEquals("en", info.language);
        assertEquals(42, info.bookNumber);

        File pages = new File(MyApplication.context.getCacheDir(), "pages-dec.xml");
        // Two pageInfo elements with an unrelated other element between them; the second has no
        // volume.
        Files.write(pages.toPath(), ("<root><pageInfo><page>12</page><volume>1</volume><positionStart>100</positionStart>"
                + "<positionEnd>250</positionEnd></pageInfo><other><x/></other><pageInfo><page>13</page>"
                + "<positionStart>251</positionStart><positionEnd>400</positionEnd></pageInfo></root>").getBytes(StandardCharsets.UTF_8));
        final List<PageInfo> read = new ArrayList<>();
        // parse reads the file at the path and hands each pageInfo to the callback, skipping the
        // other element, so read ends with two entries.
        new PageInfo().parse(pages.getPath(), read::add);
        assertEquals(2, read.size());
        // The fields map as asserted: page to pageType, volume to title, positionStart to start
        // and positionEnd to end.
        assertEquals("12", read.get(0).pageType);
        assertEquals("1", read.get(0).title);
        assertEquals(100, read.get(0).start);
        assertEquals(400, read.get(1).end);
    }

    @Test
    public void aLinksFileWithABlankLineLeavesNoTransactionOpen() throws Exception {
        // The file ends in an empty line after its one record; reading that line must not stop the
        // import partway through.
        LibraryDatabase db = openWithLinks(9, "{\"id\":5,\"books\":[]}\n\n");
        // An open transaction here would mean the import left without ending the one it began.
        assertTrue(!db.getDatabase().inTransaction());
    }

    /** Step 60 made labels with _order, so an install at 60..72 already has it: step 73 keeps the user's order. */
    @Test
    public void version72UpgradeKeepsTheLabelsOrder() {
        SQLiteDatabase db = upgradeFrom(72, "CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, last_read_time INTEGER, user_order INTEGER)",
                "CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, start_index INTEGER, block_number INTEGER)",
                "CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY, title TEXT)",
                "CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY, title TEXT)",
                "CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT)",
                "CREATE TABLE links(_id INTEGER PRIMARY KEY, ref_book_title TEXT)",
                "CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)",
                "CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)",
                "CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER, title TEXT, body TEXT, _order INTEGER, last_selected_date INTEGER)",
                "insert into labels (_id, name, _order) values (3, 'label', 9)");
        // The 9 inserted with the old row must come through the upgrade unchanged.
        Cursor c = db.rawQuery("select _order from labels where _id = 3", null);
        assertTrue(c.moveToFirst());
        assertEquals(9, c.getInt(0));
        c.close();
    }

    /** A new book gets a user order, and that order is marked for sync; entries with one id are one key. */
    @Test
    public void aNewBooksUserOrderIsMarkedForSync() throws Exception {
        LibraryDatabase db = LibraryDatabase.getInstance();
        // An empty folder path is enough here, since nothing opens the book.
        BookEntry book = new BookEntry("Book", "Author", "1400", "", null, 7, -1, -1, -1, "", "1", "fa", 1);
        db.addBook(book, true);
        boolean marked = false;
        // The mark is written off the calling thread, so the test polls up to 100 times at 20 ms,
        // about two seconds, for a versions row with table_type 3 and modified 1 for this book id.
        for (int i = 0; i < 100 && !marked; i++) {
            Thread.sleep(20);
            Cursor c = db.getDatabase().rawQuery("select modified from versions where table_type = 3 and id = ?", new String[] { "" + book.id });
            marked = c.moveToFirst() && c.getInt(0) == 1;
            c.close();
        }
        assertTrue(marked);
        // The set gets the entry passed in and the only book read back from the database; size 1
        // means equals and hashCode agree for both.
        Set<BookEntry> set = new HashSet<>();
        set.add(book);
        set.add(db.getAllBooks()[0]);
        assertEquals(1, set.size());
    }
}

/*
 * Exercises audio end to end under Robolectric. It covers the audio list in NotesActivity, with
 * tracks listed from a book's database or its resources folder, downloaded through FileDownloader
 * from the server, played, paused and followed by the next track with a notification. It also
 * covers the reader's audio panel and printing a page to PDF. SpeedShadow keeps playback params so
 * the saved speed can be checked, and PdfShadow writes a small PDF naming its page count. Before
 * each test, setUp clears both AudioPlayer singletons and registers disk space; runUntil runs the
 * main looper and starts the download service by hand until a condition holds.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.pdf.PdfDocument;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.valrovo.books.BooksActivity;
import com.valrovo.net.download.DownloadListener;
import com.valrovo.net.download.DownloadRecords;
import com.valrovo.note.NotesActivity;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.engine.ReaderActivity;
import com.valrovo.reader.gui.logic.BookInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.book.BookEntry;
import app.download.DownloadObject;
import app.book.DbTestSupport;
import app.book.LibraryDatabase;
import ir.valrovo.reader.R;
import model.DownloadItem;
import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AudioTest.SpeedShadow.class, AudioTest.PdfShadow.class })
public class AudioTest extends StandInTest {
    /** Robolectric's player keeps no playback params; this one keeps the speed it is given. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        /**
         * Starts with default params, so getPlaybackParams does not return null before the first
         * set call.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /** Robolectric has no PDF engine: this one writes a bare PDF of the pages started. */
    @Implements(PdfDocument.class)
    public static class PdfShadow {
        /**
         * Counts finished pages, so the written file states how many pages the print produced.
         */
        private int pages;

        @Implementation
        protected long nativeCreateDocument() {
            // A fixed handle of 1 is returned; none of the other shadowed calls here look at the
            // handle.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return 1;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            pages++;
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // The whole text is written at once and chunk is ignored. printPage and
            // printOverLongerFile compare the file against exactly this text.
            out.write(("%PDF-1.4\n% pages " + pages + "\n%%EOF\n").getBytes());
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    @Before
    public void setUp() throws Exception {
        DbTestSupport.reset(server);
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("lang", "en").commit();
        // Both AudioPlayer classes keep a static instance. Clearing it by reflection stops a
        // player from one test from carrying into the next.
        for (Class<?> c : new Class<?>[] { AudioPlayer.class, app.reader.misc.AudioPlayer.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // StatFs queries under / then report 100000 blocks total, free and available.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    /** A book with no audio data in a folder of its own. */
    static BookEntry addBook(int number) {
        // Each book gets its own folder under files/books, named by its number, so tests can add
        // resources to it.
        File dir = new File(MyApplication.context.getFilesDir(), "books/" + number);
        dir.mkdirs();
        BookEntry book = new BookEntry("Book " + number, "Author", "1390", dir.getPath(), "", number, 0, 0, 0, "", "1", "FA", 1);
        LibraryDatabase.getInstance().addBook(book, true);
        return book;
    }

    /** The stand-in's audio book 101, installed, with its first track (2:05) on disk. */
    static BookEntry installWithTrack() throws Exception {
        BookEntry book = BookInstaller.installBook(new File("stubs/standin/files/101.ghm"), MyApplication.context);
        File track = new File(book.getDirPath(), "resources/Track1.mp3");
        track.getParentFile().mkdirs();
        // The empty file only needs to exist. addMediaInfo gives the shadow player a length of
        // 125000 ms, which is 125 s, shown as 02:05 by the panel.
        track.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        return book;
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15000 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Robolectric does not run started services by itself. When FileDownloader starts its
            // SharedMainProcessService, the test creates it and delivers the start command so
            // downloads can begin.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().endsWith("SharedMainProcessService"))
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
            // idleFor moves the looper clock forward 50 ms and runs delayed posts that fall due;
            // the sleep gives download threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static AudioListFragment open(int number) {
        Intent intent = new Intent(MyApplication.context, NotesActivity.class).putExtra("bookNumber", number);
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        // The cast fails if any other fragment fills R.id.notes_page.
        return (AudioListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_page);
    }

    // Asks the adapter for a fresh row each time, with no recycled view, so the row reflects the
    // item's current state and clicks on it reach the adapter's listeners.
    private static View row(AudioListFragment f, int position) {
        ListView list = f.getView().findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static AudioListFragment.AudioItem item(AudioListFragment f, int position) {
        ListView list = f.getView().findViewById(R.id.listView);
        return (AudioListFragment.AudioItem) list.getAdapter().getItem(position);
    }

    /** The stand-in's audio book: lists its audio from the db in its archive, downloads both files, plays one with a notification, pauses from its row, then the next. */
    @Test
    public void listDownloadPlayAndGoOn() throws Exception {
        File dir = new File(BookInstaller.installBook(new File("stubs/standin/files/101.ghm"), MyApplication.context).getDirPath());
        // The saved speed of 1.5 is checked later on the player's params, which SpeedShadow keeps.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putFloat("music_panel_speed", 1.5f).commit();
        AudioListFragment f = open(101);
        ListView list = f.getView().findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("Track2.mp3", item(f, 1).resource.caption);
        // The two tracks come from the archive's database. State 3 is what a track not yet on disk
        // shows here.
        assertEquals(3, item(f, 0).state);

        row(f, 0).findViewById(R.id.download).performClick();
        row(f, 1).findViewById(R.id.download).performClick();
        // Both downloads run at the same time. State 2 on both rows marks them as downloaded;
        // runUntil keeps the download service working meanwhile.
        runUntil(() -> item(f, 0).state == 2 && item(f, 1).state == 2);
        File track1 = new File(dir, "resources/Track1.mp3");
        // The file holds 32109 bytes, which rounds to 0.03 MB in the progress text.
        assertEquals(32109, track1.length());
        assertTrue(item(f, 0).progressText.endsWith("/0.03 MB"));
        assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.play).getVisibility());

        // Track1 is given 2000 ms and Track2 1000 ms, so the seek to 1500 below falls inside the
        // first track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track1.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "resources/Track2.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(f, 0).findViewById(R.id.play).performClick();
        // Idling lets posted player work run before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayer player = AudioPlayer.getInstance();
        assertTrue(player.isPlaying());
        assertEquals(1.5f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0.001);
        // While its track plays, a row's state is 4.
        assertEquals(4, item(f, 0).state);

        NotificationManager nm = (NotificationManager) MyApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playing track has a notification with id 1020, whose tap intent opens BooksActivity
        // with from_notification set.
        Notification n = shadowOf(nm).getNotification(1020);
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BooksActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("from_notification", false));

        // Play on the playing row pauses it: the row goes back to state 2, the player stops and
        // the notification is removed. A second click resumes playback.
        row(f, 0).findViewById(R.id.play).performClick();
        assertEquals(2, item(f, 0).state);
        assertFalse(player.isPlaying());
        assertNull(shadowOf(nm).getNotification(1020));
        row(f, 0).findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
        // 1500 ms formats as 00:01: whole seconds, with the remainder dropped.
        assertEquals("00:01", player.formatTime(player.getCurrentPosition()));

        // When the first track completes, the player moves to resource id 2, which starts playing
        // at once and whose row shows state 4.
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.currentResource.id);
        assertTrue(player.isPlaying());
        assertEquals(4, item(f, 1).state);
        player.pause();
    }

    /** A track whose file is missing does not show as playing; a player that is replaced is released; stop() tells listeners. */
    @Test
    public void missingTrackReleaseAndStop() throws Exception {
        BookEntry book = BookInstaller.installBook(new File("stubs/standin/files/101.ghm"), MyApplication.context);
        AudioListFragment f = open(101);
        AudioPlayer player = AudioPlayer.getInstance();
        AudioResource r1 = item(f, 0).resource, r2 = item(f, 1).resource;
        player.play(r1);
        // Calling play twice on the same resource while its file is missing still leaves the timer
        // off.
        player.play(r1);
        assertFalse(player.timer.isRunning());

        for (AudioResource r : new AudioResource[] { r1, r2 }) {
            File track = new File(book.getDirPath(), "resources/" + r.fileName);
            track.getParentFile().mkdirs();
            track.createNewFile();
            // Both tracks get an empty file and a 1000 ms length so that each can play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        player.play(r1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // The first MediaPlayer is kept so the test can check that switching to r2 releases it:
        // its shadow must reach END.
        MediaPlayer first = player.mediaPlayer;
        player.pause();
        player.play(r2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // stop() sets the last track's row back to state 2 and turns the timer off.
        player.stop();
        assertEquals(2, item(f, 1).state);
        assertFalse(player.timer.isRunning());
    }

    /** A stopped download shows its download button again; the list's download listener goes with its view. */
    @Test
    public void stoppedDownloadAndListenerRemoved() throws Exception {
        BookInstaller.installBook(new File("stubs/standin/files/101.ghm"), MyApplication.context);
        ActivityController<NotesActivity> c = Robolectric.buildActivity(NotesActivity.class,
                new Intent(MyApplication.context, NotesActivity.class).putExtra("bookNumber", 101)).setup();
        AudioListFragment f = (AudioListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.notes_page);
        ListAdapter adapter = ((ListView) f.getView().findViewById(R.id.listView)).getAdapter();
        // The adapter's downloadListener is private, so it is read by reflection and its callbacks
        // are called directly.
        Field field = adapter.getClass().getDeclaredField("downloadListener");
        field.setAccessible(true);
        DownloadListener<?> listener = (DownloadListener<?>) field.get(adapter);
        // The task is only created, never started; its id ties the record below to the callbacks.
        BaseDownloadTask task = FileDownloader.getImpl().create(server.baseUrl() + "/t.mp3").setPath(new File(MyApplication.context.getFilesDir(), "t.mp3").getPath());
        DownloadItem record = new DownloadItem(task.getId(), "101", DownloadObject.RUNNING);
        // The record is marked running and tagged with book 101 and the first item's resource id,
        // so the callbacks for this task match the list's first row.
        record.setResource("101", "" + item(f, 0).resource.id);
        DownloadRecords.getInstance().addDownload(record);
        // The progress call comes first and the observer is registered after it, so only the
        // change caused by the stop is counted.
        listener.onProgress(task, 10, 100);
        final int[] changed = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0]++;
            }
        });
        listener.onStopUnSuccessful(task);
        // An unsuccessful stop returns the row to state 3, with exactly one data-set change.
        assertEquals(3, item(f, 0).state);
        assertEquals(1, changed[0]);

        Field audioListeners = DownloadRecords.class.getDeclaredField("audioListeners");
        audioListeners.setAccessible(true);
        // While the list is open its listener is registered in DownloadRecords; destroying the
        // activity must remove it.
        assertTrue(((List<?>) audioListeners.get(DownloadRecords.getInstance())).contains(listener));
        c.pause().stop().destroy();
        assertFalse(((List<?>) audioListeners.get(DownloadRecords.getInstance())).contains(listener));
    }

    /** Without a db the files in the book's resources folder are listed; a book with no audio shows the empty message. */
    @Test
    public void resourcesFolderAndNoAudio() throws Exception {
        File dir = new File(addBook(102).getDirPath());
        new File(dir, "resources").mkdirs();
        new File(dir, "resources/Talk.mp3").createNewFile();
        new File(dir, "resources/cover.jpg").createNewFile();
        AudioListFragment f = open(102);
        // Only Talk.mp3 is listed; cover.jpg in the same folder is left out. Because the file is
        // already on disk, its row shows state 2.
        assertEquals(1, ((ListView) f.getView().findViewById(R.id.listView)).getCount());
        assertEquals(2, item(f, 0).state);

        addBook(103);
        f = open(103);
        // Book 103 has no resources folder at all, so the message shows and the progress view is
        // hidden.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.progress).getVisibility());
    }

    /** The reader shows the audio panel for a book with audio: play, pause, skip, time, and the way to its list. */
    @Test
    public void readerPanel() throws Exception {
        BookEntry book = installWithTrack();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("bookid", book.id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = reader.findViewById(R.id.audio_panel_time);
        // Before playing, the panel already shows the registered 125000 ms track as 02:05.
        assertEquals("02:05", ((TextView) reader.findViewById(R.id.audio_panel_duration)).getText().toString());

        reader.findViewById(R.id.audio_panel_play).performClick();
        app.reader.misc.AudioPlayer player = app.reader.misc.AudioPlayer.getInstance();
        assertTrue(player.isPlaying());
        reader.findViewById(R.id.audio_panel_play).performClick();
        assertFalse(player.isPlaying());
        // Each click is followed by idle so its posted work runs. Two forwards and one rewind from
        // 0 end at 10000 ms.
        for (int id : new int[] { R.id.audio_panel_forward, R.id.audio_panel_forward, R.id.audio_panel_rewind }) {
            reader.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(10000, player.getCurrentPosition());
        // The panel's time text is refreshed over time; sleeping just past one second and then
        // idling lets it show 00:10.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:10", time.getText().toString());

        reader.findViewById(R.id.audio_panel_list).performClick();
        Intent list = shadowOf(reader).getNextStartedActivity();
        // The list button starts an activity for book 101 rather than showing the list inside the
        // reader.
        assertEquals(101, list.getIntExtra("bookNumber", 0));
        reader.findViewById(R.id.audio_panel_close).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.audio_panel).getVisibility());

        // A book with no audio has no panel.
        BookEntry other = addBook(103);
        reader = Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("bookid", other.id)).setup().get();
        // For a book without audio the panel view is never added, so findViewById returns null.
        assertNull(reader.findViewById(R.id.audio_panel));
    }

    /** Closing the panel releases its player; a reader opened after that plays and shows progress; a bar at its end releases a paused player and plays again. */
    @Test
    public void readerPanelAfterClose() throws Exception {
        BookEntry book = installWithTrack();
        Intent intent = new Intent().putExtra("bookid", book.id);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        app.reader.misc.AudioPlayer player = app.reader.misc.AudioPlayer.getInstance();
        // mediaPlayer is a private field of this AudioPlayer class, so it is read by reflection.
        Field mp = player.getClass().getDeclaredField("mediaPlayer");
        mp.setAccessible(true);
        MediaPlayer first = (MediaPlayer) mp.get(player);
        reader.findViewById(R.id.audio_panel_close).performClick();
        // Closing the panel releases the player, so its shadow reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // The same AudioPlayer instance serves the new reader. Reading the field again later gets
        // the fresh MediaPlayer it builds.
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        reader.findViewById(R.id.audio_panel_play).performClick();
        assertTrue(player.isPlaying());
        reader.findViewById(R.id.audio_panel_play).performClick();
        // Pause, then one forward step, leaves the time text at 00:10 once it is refreshed.
        reader.findViewById(R.id.audio_panel_forward).performClick();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:10", ((TextView) reader.findViewById(R.id.audio_panel_time)).getText().toString());

        MediaPlayer second = (MediaPlayer) mp.get(player);
        SeekBar seek = reader.findViewById(R.id.audio_panel_seek);
        // Setting the bar to getMax() goes through the seek-bar listener, and the second player's
        // shadow then reaches END.
        seek.setProgress(seek.getMax());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // after the end, play starts the track again
        reader.findViewById(R.id.audio_panel_play).performClick();
        assertTrue(player.isPlaying());
        reader.findViewById(R.id.audio_panel_close).performClick();
    }

    /** The reader's menu prints the page to a PDF file and opens it in a viewer. */
    @Test
    public void printPage() throws Exception {
        BookEntry book = addBook(103);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("bookid", book.id)).setup().get();
        shadowOf(reader).clickMenuItem(R.id.reader_menu_print);
        // The PDF goes to files/print and is named after the book number.
        File pdf = new File(reader.getFilesDir(), "print/103.pdf");
        // With PdfShadow the file states one finished page.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF-1.4\n% pages 1"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed to the viewer as a content URI under the app's provider authority,
        // with its mime type set.
        assertEquals("ir.valrovo.reader.provider", view.getData().getAuthority());
    }

    /** Printing over a longer file of the same name leaves only the new PDF. */
    @Test
    public void printOverLongerFile() throws Exception {
        BookEntry book = addBook(103);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("bookid", book.id)).setup().get();
        File pdf = new File(reader.getFilesDir(), "print/103.pdf");
        pdf.getParentFile().mkdirs();
        // 200 zero bytes are written first, more than the new PDF's length.
        Files.write(pdf.toPath(), new byte[200]);
        shadowOf(reader).clickMenuItem(R.id.reader_menu_print);
        // The exact match shows the file is truncated before writing; otherwise old bytes would be
        // left after %%EOF.
        assertEquals("%PDF-1.4\n% pages 1\n%%EOF\n", new String(Files.readAllBytes(pdf.toPath())));
    }
}

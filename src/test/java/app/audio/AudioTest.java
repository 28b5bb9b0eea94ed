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
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.valrovo.books.BooksActivity;
import com.valrovo.net.download.DownloadManager2;
import com.valrovo.note.NotesActivity;
import com.valrovo.reader.MyApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.book.BookEntry;
import app.book.DbTestSupport;
import app.book.LibraryDatabase;
import ir.valrovo.reader.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.SpeedShadow.class)
public class AudioTest {
    /** Robolectric's player keeps no playback params; this one keeps the speed it is given. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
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

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOnFreePort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        DbTestSupport.reset();
        for (Class<?> c : new Class<?>[] { AudioPlayer.class, DownloadManager2.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", server.baseUrl()).commit();
    }

    /** Installs book 101 (on the stand-in: two audio files) in a folder of its own; with rows, a db lists them. */
    static File addBook(int number, boolean withDb) {
        File dir = new File(MyApplication.context.getFilesDir(), "books/" + number);
        dir.mkdirs();
        if (withDb) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "db"), null);
            db.execSQL("create table resources (id integer, file_name text, page integer, volume integer, start integer, end integer, type integer, size integer, caption text, desc text, time_length text)");
            db.execSQL("insert into resources values (1, 'Track1.mp3', 1, 1, 0, 0, 1, 32109, 'Track one', 'The first track', '00:02')");
            db.execSQL("insert into resources values (2, 'Track2.mp3', 2, 1, 0, 0, 1, 16263, '', 'The second track', '00:01')");
            db.close();
        }
        LibraryDatabase.getInstance().addBook(new BookEntry("Book " + number, "Author", "1390", dir.getPath(), "", number, 0, 0, 0, "", "1", "FA", 1), true);
        return dir;
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().endsWith("SharedMainProcessService"))
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static AudioListFragment open(int number) {
        Intent intent = new Intent(MyApplication.context, NotesActivity.class).putExtra("bookNumber", number);
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        return (AudioListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_page);
    }

    private static View row(AudioListFragment f, int position) {
        ListView list = f.getView().findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static AudioListFragment.AudioItem item(AudioListFragment f, int position) {
        ListView list = f.getView().findViewById(R.id.listView);
        return (AudioListFragment.AudioItem) list.getAdapter().getItem(position);
    }

    /** Lists the book's audio from its db, downloads both files from the stand-in, plays one with a notification, then the next. */
    @Test
    public void listDownloadPlayAndGoOn() throws Exception {
        File dir = addBook(101, true);
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putFloat("music_panel_speed", 1.5f).commit();
        AudioListFragment f = open(101);
        ListView list = f.getView().findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("Track2.mp3", item(f, 1).resource.caption);
        assertEquals(3, item(f, 0).state);

        row(f, 0).findViewById(R.id.download).performClick();
        row(f, 1).findViewById(R.id.download).performClick();
        runUntil(() -> item(f, 0).state == 2 && item(f, 1).state == 2);
        File track1 = new File(dir, "resources/Track1.mp3");
        assertEquals(32109, track1.length());
        assertTrue(item(f, 0).progressText.endsWith("/0.03 MB"));
        assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.play).getVisibility());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track1.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "resources/Track2.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(f, 0).findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayer player = AudioPlayer.getInstance();
        assertTrue(player.isPlaying());
        assertEquals(1.5f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0.001);
        assertEquals(4, item(f, 0).state);

        NotificationManager nm = (NotificationManager) MyApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1020);
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BooksActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("from_notification", false));

        player.pause();
        assertFalse(player.isPlaying());
        assertNull(shadowOf(nm).getNotification(1020));
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
        assertEquals("00:01", player.formatTime(player.getCurrentPosition()));
        row(f, 0).findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());

        shadowOf(player.mediaPlayer).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.currentResource.id);
        assertTrue(player.isPlaying());
        assertEquals(4, item(f, 1).state);
        player.pause();
    }

    /** Without a db the files in the book's resources folder are listed; a book with no audio shows the empty message. */
    @Test
    public void resourcesFolderAndNoAudio() throws Exception {
        File dir = addBook(102, false);
        new File(dir, "resources").mkdirs();
        new File(dir, "resources/Talk.mp3").createNewFile();
        new File(dir, "resources/cover.jpg").createNewFile();
        AudioListFragment f = open(102);
        assertEquals(1, ((ListView) f.getView().findViewById(R.id.listView)).getCount());
        assertEquals(2, item(f, 0).state);

        addBook(103, false);
        f = open(103);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.progress).getVisibility());
    }
}

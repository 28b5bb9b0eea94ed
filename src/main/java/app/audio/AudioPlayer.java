/*
 * Wraps one MediaPlayer in a process-wide singleton that plays audio files from a book's resources
 * folder and reports to registered PlaybackListeners. For each new file, play() builds a new
 * MediaPlayer and prepares it; the AudioPreparedListener it attaches then starts playback and the
 * PlaybackTimer. While running, the timer's thread posts notifyProgress once a second through the
 * handler given to setHandler. Starting or stopping the timer also updates an ongoing notification
 * and broadcasts CHECK_MUSIC_PLAYING. The completion and prepared listeners reach currentResource,
 * timer and mediaPlayer directly.
 */
package app.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.MediaController;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.book.BookEntry;
import app.book.LibraryDatabase;

import com.valrovo.books.BooksActivity;
import com.valrovo.reader.MyApplication;

import ir.valrovo.reader.R;

import java.io.File;
import java.util.ArrayList;

public class AudioPlayer
        implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    private static AudioPlayer instance;
    MediaPlayer mediaPlayer;
    public AudioResource currentResource;
    private SharedPreferences preferences;
    private Context context;
    public PlaybackTimer timer;
    /**
     * Set by the first init call. play() and applySpeed do nothing until it is true, and it stops
     * later init calls from replacing the MediaPlayer.
     */
    private boolean prepared;
    /**
     * Notified in registration order, and duplicates are not filtered, so a listener added twice
     * receives each event twice.
     */
    ArrayList<PlaybackListener> listeners = new ArrayList<>();
    private Handler handler;
    /**
     * The file loaded into mediaPlayer; play() compares absolute paths against it to tell a resume
     * from a switch. stop() clears it, and so does a failed load.
     */
    private File currentFile;

    public void play(AudioResource resource) {

        if (resource == null)
            return;

        if (!prepared)
            return;

        BookEntry book =
                LibraryDatabase.getInstance().getBookByNumber(resource.bookId + "");

        // The same path means this file is already loaded, so start() continues from the current
        // position instead of reloading.
        if (currentFile != null && currentFile.getAbsolutePath().equals(new File(book.getDirPath() + "/resources", resource.fileName).getAbsolutePath())) {
            start();
            return;
        }

        // Listeners hear onStop for the old resource before currentResource changes, so its row
        // goes back to the play icon.
        if (currentResource != null && (currentResource.bookId != resource.bookId || resource.id != currentResource.id)) {
            notifyListenersStopped();
        }

        currentResource = resource;

        currentFile = new File(book.getDirPath() + "/resources", resource.fileName);

        // currentResource and currentFile already point at the new file when this block runs; if
        // it fails, currentFile is cleared so that the next play() loads the file again.
        try {
            // The old player is released and a new one built for each file, so every listener must
            // be attached again. The prepared listener is attached before prepare() because it is
            // what starts playback.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(currentFile.getPath());
            mediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));
            mediaPlayer.prepare();

            // Attached after prepare(); when the file ends, AudioCompletionListener moves on to
            // the next file.
            mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            currentFile = null;
        }
    }

    private AudioPlayer() {
        // Uses the application context until a caller passes another one to init.
        init(MyApplication.context);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static AudioPlayer getInstance() {

        if (instance == null)
            instance = new AudioPlayer();

        return instance;
    }

    /**
     * Reports the current value of currentResource, so callers that change it must call this
     * first.
     */
    private void notifyListenersStopped() {

        if (currentResource == null)
            return;

        for (PlaybackListener l : listeners)
            l.onStop(currentResource);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    public void cancelNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Same id that showNotification posts under, so this removes that notification.
        notificationManager.cancel(1020);
    }

    /**
     * Milliseconds to mm:ss, truncating: 125,900 ms gives 125 s, shown as 02:05. Minutes are not
     * capped at 59, so 3,725,000 ms gives 62:05.
     */
    public String formatTime(int duration) {
        duration /= 1000;
        int minute = duration / 60;
        int sec = duration % 60;
        return String.format("%1$02d:%2$02d", minute, sec);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Does nothing without a current resource. On API 26+ the "valrovo" channel must exist before
     * notify; re-creating an existing channel is allowed.
     */
    public void showNotification() {

        if (currentResource == null)
            return;

        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "valrovo";
            String channelDescription = context.getString(R.string.app_name);
            
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, BooksActivity.class);
        // A tap opens BooksActivity in a fresh task with from_notification set. FLAG_IMMUTABLE is
        // required for PendingIntents when targeting API 31 and later.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_notification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        int smallIconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? R.drawable.ic_play_white_24dp : R.drawable.ic_play_black_24dp;

        BookEntry book =
                LibraryDatabase.getInstance().getBookByNumber(currentResource.bookId + "");

        // The title is the caption followed by the book title in small grey text. Ongoing keeps
        // the notification from being swiped away, and silent avoids a sound each time it is
        // reposted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "valrovo")
                .setSmallIcon(smallIconResId)
                .setContentTitle(Html.fromHtml(String.format("%s <font color='gray'><small>%s</small></font>", currentResource.caption, book.title)))
                .setContentText(currentResource.description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(currentResource.description))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setNotificationSilent()
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1020, notificationBuilder.build());
    }

    /**
     * thread and running are volatile because they are written on the caller's thread and read by
     * the ticking thread in run().
     */
    public class PlaybackTimer implements Runnable {
        private volatile Thread thread;
        private volatile boolean running;

        public void startTimer() {

            // Each start creates a new thread. Reassigning thread makes an older thread's loop
            // condition false, so that thread exits after its current sleep.
            thread = new Thread(this);
            thread.start();
            running = true;
            // Each call reposts the notification, broadcasts, and sends onStart for the current
            // resource, so every caller of startTimer, including applySpeed, repeats all three.
            showNotification();

            Intent intent = new Intent("CHECK_MUSIC_PLAYING");
            context.sendBroadcast(intent);

            if (currentResource != null)
                for (PlaybackListener l : listeners) {
                    l.onStart(currentResource);
                }

        }

        public boolean isRunning() {

            System.out.println("### isRunning = " + running);

            return running;
        }

        public void stopTimer() {
            // Nulling thread ends the loop in run() after its current sleep. Listeners get onStop
            // only if a resource is current.
            running = false;
            thread = null;

            Intent intent = new Intent("CHECK_MUSIC_PLAYING");
            context.sendBroadcast(intent);

            cancelNotification();
            notifyListenersStopped();
        }

        @Override
        public void run() {
            // The loop runs while this thread is still the one stored in thread. It sleeps one
            // second per pass and skips the tick while running is false.
            while (thread == Thread.currentThread()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                if (running) {
                    // Progress is posted to the handler so listeners touch views on that handler's
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyProgress();
                        }
                    });
                }
            }
        }
    }

    /**
     * Listeners receive the position in ms, its mm:ss text, and the duration in ms.
     */
    public void notifyProgress() {

        final int position = getCurrentPosition();
        final String positionText = formatTime(getCurrentPosition());

        if (currentResource == null)
            return;

        for (PlaybackListener l : listeners)
            l.onProgress(currentResource, position, positionText, mediaPlayer.getDuration());

    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    /**
     * Always stores the context. Only the first call, while prepared is false, creates the
     * MediaPlayer, preferences and timer. applySpeed returns at once inside it because prepared is
     * still false, so the saved speed is applied only after a file is prepared.
     */
    public void init(Context context) {

        this.context = context;

        if (!prepared) {

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

            applySpeed();

            if (timer == null)
                timer = new PlaybackTimer();

            prepared = true;
        }
    }

    public void stop() {
        // Clearing currentFile forces the next play() to reload. currentResource is cleared after
        // stopTimer so listeners still get onStop for it.
        currentFile = null;
        mediaPlayer.stop();
        timer.stopTimer();
        currentResource = null;
    }

    @Override
    public void pause() {
        // currentFile is kept, so a later play() of the same resource resumes from here.
        mediaPlayer.pause();
        timer.stopTimer();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
        // Reports the new position at once instead of waiting for the next tick.
        notifyProgress();
    }

    @Override
    public void start() {
        mediaPlayer.start();
        timer.startTimer();
    }

    public interface PlaybackListener {
        void onProgress(AudioResource resource, int position, String positionText, int duration);

        void onStart(AudioResource resource);

        void onStop(AudioResource resource);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void addListener(PlaybackListener l) {
        listeners.add(l);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /**
     * On API 23 and later, reads the saved speed (default 1), sets it on the current MediaPlayer,
     * then starts the timer again. On older APIs it does nothing.
     */
    public void applySpeed() {

        if (!prepared)
            return;

        if (Build.VERSION.SDK_INT >= 23) {

            float speed = preferences.getFloat("music_panel_speed", 1);

            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));

            timer.startTimer();
        }
    }
}

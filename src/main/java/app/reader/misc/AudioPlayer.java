/*
 * Plays one audio file through a shared MediaPlayer and drives a panel of play/pause, forward,
 * rewind and close buttons, a seek bar and two time labels. setup stores the views and, on first
 * use, creates the player and starts a background thread that posts a seek bar and time update to
 * the handler about once a second. load then prepares a file, and onPrepared wires the controls
 * through bindControls. When the seek bar reaches its end, the player is replaced with a fresh one
 * loaded from the same path. close stops the updates and releases the player, so setup must run
 * again before the next load.
 */
package app.reader.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.valrovo.reader.R;

/**
 * Single shared player. setup may be called again with new views; the MediaPlayer and the progress
 * thread are created only on the first call, and again on the first call after close.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    private boolean initialized;
    private ImageView playPauseButton;
    private ImageView forwardButton;
    private ImageView rewindButton;
    private TextView currentTimeText;
    private TextView durationText;
    /**
     * Static and replaced on each setup call. Handler() binds to the calling thread's Looper, so
     * progress updates run on the thread that last called setup.
     */
    private static Handler handler;
    private Context context;
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    private String path;
    private Drawable playDrawable, pauseDrawable;
    /**
     * Survives close and is reused by the next setup; only its worker thread is replaced on each
     * start.
     */
    private ProgressUpdater progressUpdater;
    private static AudioPlayer instance;
    private ImageView closeButton;
    private LinearLayout panelLayout;


    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }

        return instance;
    }

    /**
     * Example: 125500 ms gives 125 s, which is 2 minutes and 5 s, shown as "02:05". Minutes are
     * not wrapped into hours, so 3725000 ms shows "62:05".
     */
    private String formatTime(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return String.format("%1$02d:%2$02d", minutes, seconds);
    }

    /**
     * Needs an earlier setup, since progressUpdater and mediaPlayer are null until the first one.
     */
    public void close() {
        progressUpdater.stop();
        mediaPlayer.release();
        initialized = false;
    }

    public void setup(Context context, ImageView playPause, ImageView forward, ImageView rewind,
                      TextView currentTime, TextView duration, SeekBar seek,
                      ImageView closeButton, LinearLayout panelLayout) {

        this.closeButton = closeButton;
        this.panelLayout = panelLayout;
        AudioPlayer.handler = new Handler();
        this.context = context;
        this.playPauseButton = playPause;
        this.forwardButton = forward;
        this.rewindButton = rewind;
        this.currentTimeText = currentTime;
        this.durationText = duration;
        this.seekBar = seek;
        this.playDrawable = context.getResources().getDrawable(R.drawable.ic_action_play);
        this.pauseDrawable = context.getResources().getDrawable(R.drawable.ic_action_pause);

        // On a first call, controls are bound only from onPrepared, once a data source is
        // prepared. Later calls bind them at once.
        if (!initialized) {
            mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            if (progressUpdater == null) {
                progressUpdater = new ProgressUpdater();
            }
            progressUpdater.start();
            initialized = true;
        } else {
            bindControls();
        }
    }

    /**
     * Sets the file the panel plays; the controls are bound once it is prepared.
     */
    public void load(String path) {
        this.path = path;
        // path is stored first so that uninitializePlayer can reload the same file. reset lets a
        // player that already holds a source take a new one. Any failure is only printed, which
        // leaves the player without a prepared source.
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        bindControls();
    }

    /**
     * Can run more than once for the same views. Each set call replaces the earlier listener
     * rather than adding another, so repeated binding does not stack handlers.
     */
    private void bindControls() {
        playPauseButton.setImageDrawable((isPlaying()) ? pauseDrawable : playDrawable);
        // Max and progress are both in milliseconds, so the player's position can be put on the
        // bar directly.
        seekBar.setMax(getDuration());
        seekBar.setProgress(getCurrentPosition());
        durationText.setText(formatTime(getDuration()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentTimeText.setText(formatTime(getCurrentPosition()));
                // Progress equal to max counts as the end of playback, whether it came from a drag
                // or from the per-second update. The player is then swapped for a freshly loaded
                // one, and the button shows play.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    uninitializePlayer();
                    updateButtons();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                // A drag to the very end is not passed to seekTo, because onProgressChanged has
                // already reloaded the player for that case.
                if (pos != seekBar.getMax())
                    seekTo(pos);
                currentTimeText.setText(formatTime(getCurrentPosition()));
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying())
                    pause();
                else
                    start();

                updateButtons();
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close hides the panel, stops the progress updates and releases the player.
                if (v.getId() == closeButton.getId()) {
                    panelLayout.setVisibility(View.GONE);
                    close();
                } else {
                    int pos = getCurrentPosition();
                    if (v.getId() == forwardButton.getId()) {
                        // Forward jumps 10 s, capped at the end. With duration 60000 and position
                        // 55000, rem is 5000 and the target is 60000; from position 20000 the
                        // target is 30000.
                        int rem = getDuration() - getCurrentPosition();
                        seekTo((rem > 10000) ? pos + 10000 : pos + rem);
                    }
                    if (v.getId() == rewindButton.getId())
                        seekTo((pos > 10000) ? pos - 10000 : 0);
                }
            }
        };
        forwardButton.setOnClickListener(listener);
        rewindButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    private void updateButtons() {
        playPauseButton.setImageDrawable((isPlaying()) ? pauseDrawable : playDrawable);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Buffer percentage and audio session id are fixed at 0, and pausing and both seek directions
     * are always reported as allowed.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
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

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    class ProgressUpdater implements Runnable {

        /**
         * Volatile because stop writes it on the caller's thread while run reads it on the worker.
         * run compares it with its own thread, so a worker left over from an earlier start also
         * exits.
         */
        private volatile Thread thread;
        private boolean running;

        /**
         * Each call creates a fresh thread. running is recorded, but the loop is steered only by
         * thread.
         */
        public void start() {
            thread = new Thread(this);
            thread.start();
            running = true;
        }

        public void stop() {
            // Clearing thread makes run exit after its current sleep; an update it has already
            // posted then does nothing.
            running = false;
            thread = null;
        }

        @Override
        public void run() {
            Thread thisThread = Thread.currentThread();

            while (thread == thisThread) {
                try {
                    // The sleep paces updates to about one per second; an interrupt just ends the
                    // sleep early and the loop goes on.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (thread != thisThread)
                            return;
                        seekBar.setProgress(getCurrentPosition());
                        currentTimeText.setText(formatTime(getCurrentPosition()));
                    }
                });
            }
        }
    }

    /**
     * Runs at the end of playback. The fresh player gets this object as its prepared listener
     * before load, so bindControls runs again for the new player.
     */
    private void uninitializePlayer() {
        try {
            // A playing player is stopped; either way the old player is released before a new
            // one replaces it.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            // the new player gets the same file, so play starts it again from the beginning
            load(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Starts a newly prepared file: it starts the shared player's current MediaPlayer and timer, then
 * reapplies the saved speed, which on API 23 and later starts the timer once more.
 */
package app.audio;

import android.media.MediaPlayer;

class AudioPreparedListener implements MediaPlayer.OnPreparedListener {

    final AudioPlayer player;

    AudioPreparedListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        System.out.println("### [set speed] onPrepared start");

        player.mediaPlayer.start();
        player.timer.startTimer();

        player.applySpeed();
    }
}

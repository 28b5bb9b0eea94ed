/*
 * Moves playback on to the next downloaded audio file of the same book when a file finishes. It
 * stops the shared player's timer and walks the book's resource list, skipping entries whose file
 * is missing from the book's resources folder. It then plays the first entry with a higher id than
 * the current one, or else the first present entry.
 */
package app.audio;

import android.media.MediaPlayer;

import app.book.BookEntry;
import app.book.LibraryDatabase;

import java.io.File;
import java.util.List;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {

    final AudioPlayer player;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        player.timer.stopTimer();
        if (player.currentResource != null) {
            BookEntry book =
                    LibraryDatabase.getInstance().getBookByNumber(player.currentResource.bookId + "");

            AudioResource first = null;
            AudioResource next = null;

            // pick the next downloaded resource, wrapping around to the first one
            List<AudioResource> resourceList = AudioResource.listForBook(player.currentResource.bookId);
            for (AudioResource resource : resourceList) {
                File resourceFile = new File(book.getDirPath() + "/resources", resource.fileName);

                boolean exists = resourceFile.exists();

                if (first == null && exists)
                    first = resource;

                // Example: ids 3, 5 and 7 are all present and 5 just finished, so first is 3 and
                // next is 7. If 7's file is missing, playback wraps to 3.
                if (resource.id <= player.currentResource.id || !exists)
                    continue;

                next = resource;
                break;
            }

            if (next == null)
                next = first;

            if (next != null)
                player.play(next);
        }
    }

    AudioCompletionListener(AudioPlayer player) {

        this.player = player;
    }
}

package app.audio;

import app.async.AsyncJob;
import app.async.Emitter;

import java.util.ArrayList;

/**
 * Background source for AsyncJob: it reads the book's resource list and emits it, possibly empty,
 * as one result.
 */
class AudioListCallback implements AsyncJob.Source {

    final AudioListFragment audioFragment;

    @Override
    public void produce(Object emitter) {
        Emitter callback = (Emitter) emitter;
        ArrayList<AudioResource> ar = AudioResource.listForBook(audioFragment.bookNumber);
        callback.emit(ar);
    }

    AudioListCallback(AudioListFragment audioFragment) {

        this.audioFragment = audioFragment;
    }
}

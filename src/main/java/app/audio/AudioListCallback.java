package app.audio;

import rx.Observable;
import rx.Subscriber;

import java.util.ArrayList;

/**
 * Background source for Observable.create: it reads the book's resource list and emits it, possibly empty,
 * as one result.
 */
class AudioListCallback implements Observable.OnSubscribe<Object> {

    final AudioListFragment audioFragment;

    @Override
    public void call(Subscriber<? super Object> emitter) {
        Subscriber<? super Object> callback = emitter;
        ArrayList<AudioResource> ar = AudioResource.listForBook(audioFragment.bookNumber);
        callback.onNext(ar);
    }

    AudioListCallback(AudioListFragment audioFragment) {

        this.audioFragment = audioFragment;
    }
}

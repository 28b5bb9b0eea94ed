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
        ArrayList<AudioResource> resources = AudioResource.listForBook(audioFragment.bookNumber);
        emitter.onNext(resources);
    }

    AudioListCallback(AudioListFragment audioFragment) {

        this.audioFragment = audioFragment;
    }
}

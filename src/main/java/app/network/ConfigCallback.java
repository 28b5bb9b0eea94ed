/*
 * Wraps an Rx subscriber so DataManager.fetchBookList can hand configuration results to it.
 */
package app.network;

import rx.Subscriber;

class ConfigCallback implements DataManager.ConfigTarget {
    final Subscriber callback;

    ConfigCallback(Subscriber subscriber) {
        this.callback = subscriber;
    }
}

/*
 * Subscriber for the sync that LoginFragment starts after email sign-in. Completion and error both
 * hide the progress dialog. Completion also detaches the status listener, opens the book list when
 * the intent carries from_splash, finishes the activity and notifies library observers.
 */
package app.account;

import android.content.Intent;

import com.valrovo.books.BooksActivity;

import app.book.LibraryDatabase;
import app.sync.SyncManager;

import com.android.volley.VolleyError;
import app.network.DataManager;

import rx.Subscriber;

class SyncSuccessCallback extends Subscriber<String> {
    final LoginFragment outer;

    SyncSuccessCallback(LoginFragment loginFragment) {
        this.outer = loginFragment;
    }

    @Override
    public void onCompleted() {
        outer.toggleProgress(false, null);
        SyncManager.getInstance().setStatusListener(null);
        // When the fragment is detached, observers are still notified, through the instance that
        // needs no context.
        if (outer.getActivity() == null) {
            LibraryDatabase.getInstance().notifyAllObservers();
            return;
        }
        if (outer.getActivity().getIntent().getBooleanExtra("from_splash", false)) {
            Intent intent = new Intent(outer.getActivity(), BooksActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            outer.startActivity(intent);
        }
        outer.getActivity().finish();
        LibraryDatabase.getInstanceWithContext(outer.getActivity()).notifyAllObservers();
    }

    @Override
    public void onError(Throwable th) {
        outer.toggleProgress(false, null);
        DataManager.parseError((VolleyError) th.getCause(), true);
    }

    @Override
    public void onNext(String obj) {
    }
}

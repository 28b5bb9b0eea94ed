/*
 * Subscriber that ends the LoginCompleteFragment flow when a sync finishes. It closes the dialog,
 * detaches the status listener, opens the book list if the activity came from the splash screen,
 * finishes the activity and notifies library observers. Emitted items are ignored.
 */
package app.account;

import android.content.Intent;

import com.valrovo.books.BooksActivity;

import app.book.LibraryDatabase;
import app.network.DataManager;
import app.sync.SyncManager;

import com.android.volley.VolleyError;

import rx.Subscriber;

class SyncCompleteCallback extends Subscriber<String> {
    final LoginResponseHandler owner;

    SyncCompleteCallback(LoginResponseHandler responseHandler) {
        this.owner = responseHandler;
    }

    @Override
    public void onError(Throwable th) {
        DataManager.parseError((VolleyError) th.getCause(), true);
    }

    @Override
    public void onCompleted() {
        // When the fragment is detached or has no intent, nothing is done, and the dialog and
        // listener stay as they are.
        if (this.owner.host.getActivity() != null && this.owner.host.getActivity().getIntent() != null) {
            this.owner.progressDialog.cancel();
            // Cleared so that later syncs no longer write into this closed dialog.
            SyncManager.getInstance().setStatusListener(null);
            if (this.owner.host.getActivity().getIntent().getBooleanExtra("from_splash", false)) {
                Intent intent = new Intent(this.owner.host.getActivity(), BooksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                this.owner.host.startActivity(intent);
            }
            this.owner.host.getActivity().finish();
            // getActivity still returns the finishing activity here, and it serves as the context.
            LibraryDatabase.getInstanceWithContext(this.owner.host.getActivity()).notifyAllObservers();
        }
    }

    @Override
    public void onNext(String obj) {
    }
}

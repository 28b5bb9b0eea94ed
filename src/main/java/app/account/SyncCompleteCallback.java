package app.account;

import android.content.Intent;

import com.valrovo.books.BooksActivity;

import app.book.LibraryDatabase;
import app.network.DataManager;
import app.sync.SyncManager;

import o.s_2;

import q4.e_2;

class SyncCompleteCallback extends e_2 {
    final LoginResponseHandler owner;

    SyncCompleteCallback(LoginResponseHandler loginAccountErrorHandler) {
        this.owner = loginAccountErrorHandler;
    }

    @Override
    public void c(Throwable th) {
        DataManager.parseError((s_2) th.getCause(), true);
    }

    @Override
    public void d() {
        if (this.owner.host.getActivity() != null && this.owner.host.getActivity().getIntent() != null) {
            this.owner.progressDialog.cancel();
            SyncManager.getInstance().setStatusListener(null);
            if (this.owner.host.getActivity().getIntent().getBooleanExtra("from_splash", false)) {
                Intent intent = new Intent(this.owner.host.getActivity(), BooksActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                this.owner.host.startActivity(intent);
            }
            this.owner.host.getActivity().finish();
            LibraryDatabase.getInstanceWithContext(this.owner.host.getActivity()).notifyAllObservers();
        }
    }

    @Override
    public void e(Object obj) {
        String str = (String) obj;
    }
}

package app.account;

import android.content.Intent;

import com.valrovo.books.BooksActivity;

import app.book.LibraryDatabase;
import app.sync.SyncManager;

import o.s_2;
import app.network.DataManager;

import q4.e_2;

class SyncSuccessCallback extends e_2 {
    final LoginFragment outer;

    SyncSuccessCallback(LoginFragment loginFragment) {
        this.outer = loginFragment;
    }

    @Override
    public void d() {
        outer.toggleProgress(false, null);
        SyncManager.getInstance().setStatusListener(null);
        if (outer.getActivity().getIntent().getBooleanExtra("from_splash", false)) {
            Intent intent = new Intent(outer.getActivity(), BooksActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            outer.startActivity(intent);
        }
        outer.getActivity().finish();
        LibraryDatabase.getInstanceWithContext(outer.getActivity()).notifyAllObservers();
    }

    @Override
    public void c(Throwable th) {
        outer.toggleProgress(false, null);
        DataManager.parseError((s_2) th.getCause(), true);
    }

    @Override
    public void e(Object obj) {
        String str = (String) obj;
    }
}

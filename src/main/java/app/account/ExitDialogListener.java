/*
 * Dialog click handler that ignores which button was pressed: it signs the user out through
 * SessionIds, then finishes the activity hosting the LoginCompleteFragment.
 */
package app.account;

import android.content.DialogInterface;

import app.session.SessionIds;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final LoginCompleteFragment host;

    ExitDialogListener(LoginCompleteFragment loginCompleteFragment) {
        this.host = loginCompleteFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        new SessionIds(this.host.getActivity()).signOut();
        this.host.getActivity().finish();
    }
}

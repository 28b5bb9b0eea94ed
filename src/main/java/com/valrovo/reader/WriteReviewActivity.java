package com.valrovo.reader;

import android.app.Activity;

import org.json.JSONObject;

import reader.account.UserAccount;

/**
 * The review screen as far as UserAccount.addReview needs it: it is the Callback that hears the
 * account's answers.
 */
public class WriteReviewActivity extends Activity implements UserAccount.Callback {

    @Override
    public void onResult(int status, JSONObject response) {
    }
}

package ir.valrovo.reader;

import android.content.Intent;
import android.net.Uri;

import o.p_2;

class UrlStateCallback implements p_2.b_2 {

    final ScrollingActivity activity;
    final boolean embedded;

    @Override
    public void d(Object response) {
        n4.c_2 urlStateResp = (n4.c_2) response;
        try {
            int state = urlStateResp.c("state");
            // State 2 opens the URL in an external viewer, but never when embedded.
            if (state == 2 && !embedded) {
                String url = urlStateResp.g("url");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            }
            // State 1 stores the URL as the book link, then starts or opens the book.
            if (state == 1) {
                String httpUrl = urlStateResp.g("url");
                activity.bookLink = httpUrl;
                ScrollingActivity.startOrOpenBook(activity);
            }
        } catch (n4.b_2 e) {
            // A failed field lookup is only logged; nothing is opened.
            e.printStackTrace();
        }
    }

    UrlStateCallback(ScrollingActivity activity, boolean embedded) {
        this.activity = activity;
        this.embedded = embedded;
    }
}

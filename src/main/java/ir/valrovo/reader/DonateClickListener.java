/*
 * Dialog item listener that opens a web page through an ACTION_VIEW intent. Choice 0 opens the
 * donation page on the configured server, and any other choice opens the server's root.
 */
package ir.valrovo.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.account.ServerConfig;

class DonateClickListener implements DialogInterface.OnClickListener {

    final ScrollingActivity activity;

    DonateClickListener(ScrollingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url;
        // which is the index of the chosen dialog entry.
        if (which == 0) {
            url = ServerConfig.baseUrl() + "/index.php?option=com_jdonation&view=donation&campaign_id=1&Itemid=290&lang=fa";
        } else {
            url = ServerConfig.baseUrl() + "/";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(i);
    }
}

/*
 * Adds the book's audio strip to parent, or nothing at all when the book lists no audio resources.
 * The steps run in order: inflate and attach the panel, wire the list button to NotesActivity with
 * the book number, bind the panel's controls to the AudioPlayer instance, then load a file.
 */
package app.reader.misc;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrovo.note.NotesActivity;

import java.io.File;
import java.util.ArrayList;

import app.audio.AudioResource;
import app.book.BookEntry;
import ir.valrovo.reader.R;

/**
 * The reader's audio panel for a book that has audio: the shared panel player plays the book's
 * first downloaded audio file, and the list button opens the book's audio list.
 */
public class AudioPanel {

    public static void attach(final Activity activity, ViewGroup parent, final BookEntry book) {
        ArrayList<AudioResource> resources = AudioResource.listForBook(book.bookNumber);
        if (resources.isEmpty())
            return;
        // attachToRoot is false, so inflate returns the panel itself, which is then added to
        // parent explicitly.
        LinearLayout panel = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.reader_audio_panel, parent, false);
        parent.addView(panel);
        panel.findViewById(R.id.audio_panel_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, NotesActivity.class).putExtra("bookNumber", book.bookNumber));
            }
        });
        AudioPlayer player = AudioPlayer.getInstance();
        player.setup(activity, panel.findViewById(R.id.audio_panel_play), panel.findViewById(R.id.audio_panel_forward),
                panel.findViewById(R.id.audio_panel_rewind), panel.findViewById(R.id.audio_panel_time),
                panel.findViewById(R.id.audio_panel_duration), panel.findViewById(R.id.audio_panel_seek),
                panel.findViewById(R.id.audio_panel_close), panel);
        // Resources are tried in list order and the loop stops at the first file found on disk. If
        // none is downloaded, the panel still shows but nothing is loaded.
        for (AudioResource r : resources) {
            File file = new File(book.getDirPath() + "/resources", r.fileName);
            if (file.exists()) {
                player.load(file.getPath());
                break;
            }
        }
    }
}

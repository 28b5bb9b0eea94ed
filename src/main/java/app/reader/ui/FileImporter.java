/*
 * Finds files with the .ghm suffix under external storage and imports the ones the user picks.
 * startScan runs a ScanTask on a new thread behind a non-cancelable wait dialog; the result is
 * posted back, showFiles sorts it into a multi-choice list, and ChooserCallback maps picked rows
 * to files for startImport. startImport runs a BookImportTask on another thread behind a second
 * dialog that InstallProgressListener updates, and both Stop buttons cancel through ActionHandler.
 */
package app.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.valrovo.reader.engine.install.BookImportTask;

import app.notes.SwipeTouchListener;

import ir.valrovo.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class FileImporter {
    AppCompatActivity activity;

    public FileImporter(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void startScan() {
        final ScanTask scanner = new ScanTask();
        final MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.message(null, activity.getString(R.string.be_patient) + "...", null);
        dialog.cancelable(false);
        // Stop only flags the scanner; the scan ends its current entry and still reports what it
        // found, which dismisses this dialog.
        dialog.negativeButton(R.string.stop, null, new ActionHandler(scanner));
        dialog.show();
        // Set before the thread starts because ScanTask calls the listener without a null check.
        scanner.setListener(new ScanListener() {

            @Override
            public void onProgress(int count, int total) {
                // progress is not shown
            }

            @Override
            public void onScanFinished(ArrayList<File> files) {
                dialog.dismiss();
                showFiles(FileImporter.this, files);
            }
        });
        new Thread(scanner).start();
    }

    interface ScanListener {
        void onProgress(int count, int total);

        void onScanFinished(ArrayList<File> files);
    }

    public static class ScanTask implements Runnable {
        /**
         * Created with the task, so on the thread that calls startScan; every listener call is
         * posted through it and runs there, not on the scan thread.
         */
        private final Handler handler = new Handler();
        private ScanListener listener;
        private volatile boolean cancelled;

        public ScanTask() {
        }

        /**
         * Recursively scan a directory specified in path, adding each file found
         * to the files list
         */
        public void scanDirectory(File directory, ArrayList<File> files,
                                  final boolean report) {
            final File[] flist = directory.listFiles();
            // One-element array so the posted runnables can share the counter; they all run on the
            // handler thread, so count[0] reaches flist.length after the last post.
            final int[] count = {0};

            if (flist != null) {
                for (final File file : flist) {

                    // Only the top-level call reports; recursive calls pass false, so progress
                    // counts just the entries directly under the storage root.
                    if (report) {
                        // Post the progress in the listener
                        handler.post(new Runnable() {

                            public void run() {
                                count[0]++;
                                listener.onProgress(count[0], flist.length);
                            }
                        });
                    }

                    // Checked once per entry at every recursion level, so after cancel each level
                    // breaks out in turn and run still delivers the partial list.
                    if (cancelled)
                        break;

                    System.out.println("### check file = " + file.getAbsolutePath() + " size: " + files.size());
                    if (file.isDirectory()) {
                        // It's a folder
                        scanDirectory(file, files, false);
                    }
                    // Directories were handled by the recursion above and fail isFile, so only
                    // regular files with the case-sensitive .ghm suffix are kept; "a.GHM" is
                    // skipped.
                    if (!file.isFile()) continue;
                    if (!file.getPath().endsWith(".ghm")) continue;
                    files.add(file);

                }

            }

        }

        public void setListener(ScanListener listener) {
            this.listener = listener;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void run() {
            final ArrayList < File > files = new ArrayList < File >();

            File directory = Environment.getExternalStorageDirectory();
            scanDirectory(directory, files, true);

            handler.post(new Runnable() {
                public void run() {
                    listener.onScanFinished(files);
                }
            });
        }
    }
    static void showFiles(FileImporter importer, final ArrayList < File > files) {
        // A null or empty result only shows a toast and opens no chooser.
        if (files == null || files.size() == 0) {
            Toast.makeText(importer.activity, "No File was founded!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Sorts in place by path, so the name list and the files list that ChooserCallback indexes
        // stay in the same order.
        Collections.sort(files);
        final ArrayList < String > names = new ArrayList < String >();
        for (int i = 0; i < files.size(); i++) {
            names.add(files.get(i).getName());
        }
        FileImporter.showMultiChoice(importer.activity, names, new ChooserCallback(importer, files));
    }

    public interface ChooserListener
    {
        boolean onChoose(final MaterialDialog dialog, final Integer[] items, final CharSequence[] captions);
    }

    public static void showMultiChoice(final Activity activity, @NonNull Collection<? extends CharSequence> items, final ChooserListener listener)
    {
        final String[] list = new String[items.size()];
        // Shared selection state indexed by row; the row views, select-all and OK handlers all
        // read or write this one array.
        final boolean[] checked = new boolean[items.size()];

        if (items.size() > 0) {
            int i = 0;
            for (CharSequence item : items) {
                list[i] = item.toString();
                ++i;
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                R.layout.dialog_list_multichioce_item, R.id.md_title, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // A horizontal swipe on any row calls onBackPressed on the activity.
                SwipeTouchListener swipeTouchListener= new SwipeTouchListener(activity){
                    @Override
                    public void onSwipeRight() {
                        activity.onBackPressed();
                    }
                    @Override
                    public void onSwipeLeft() {
                        activity.onBackPressed();
                    }
                };
                v.setOnTouchListener(swipeTouchListener);
                TextView text = v.findViewById(R.id.md_title);
                final CheckBox cb = v.findViewById(R.id.md_control);
                final String item = getItem(position).toString();
                text.setText(item);
                // A row click flips the stored state, not just the checkbox, so the choice
                // survives view recycling; the setChecked below restores it when a view is
                // rebound.
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        checked[position] = !checked[position];
                        cb.setChecked(checked[position]);
                    }
                });
                cb.setChecked(checked[position]);
                return v;
            }
        };
        adapter.addAll(list);
        View view_dialog = LinearLayout.inflate(activity,
                R.layout.dialog_list_multi_choise, null);
        ListView listView = view_dialog.findViewById(R.id.listView1);
        View select_all = view_dialog.findViewById(R.id.select_all);
        final CheckBox selectAll = view_dialog.findViewById(R.id.md_control);
        TextView ok = view_dialog.findViewById(R.id.ok);
        listView.setAdapter(adapter);
        select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the header checkbox itself and copies its new value to every row, then
                // rebinds rows so their checkboxes follow.
                boolean checked1 = selectAll.isChecked();
                checked1 = !checked1;
                selectAll.setChecked(checked1);
                Arrays.fill(checked, checked1);
                adapter.notifyDataSetChanged();
            }
        });
        final AlertDialog d = new AlertDialog.Builder(activity).setView(view_dialog)
                .create();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects checked indices in ascending order, e.g. checked {false,true,true}
                // gives [1,2].
                ArrayList<Integer> selected_items = new ArrayList<>();
                int i = 0;
                for (boolean b : checked) {
                    if (b) {
                        selected_items.add(new Integer(i));
                    }
                    i++;
                }
                Integer[] items_list = selected_items.toArray(new Integer[0]);
                if (listener != null)
                    listener.onChoose(null, items_list, null);
                d.dismiss();
            }
        });
        d.show();
    }

    static void startImport(FileImporter importer, ArrayList < File > files) {
        // The task gets the same list that InstallProgressListener uses to name the file at each
        // progress index.
        final BookImportTask importTask = BookImportTask.fromFiles(files);
        final MaterialDialog dialog = new MaterialDialog(importer.activity, ModalDialog.INSTANCE);

        dialog.message(R.string.be_patient, null, null);
        dialog.cancelable(false);
        dialog.negativeButton(R.string.stop, null, new ActionHandler(importTask));

        dialog.show();

        importTask.setListener(new InstallProgressListener(importer, dialog, files));
        new Thread(importTask).start();
    }
}

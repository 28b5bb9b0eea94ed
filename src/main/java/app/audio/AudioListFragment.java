/*
 * Shows one book's audio resources as a list whose rows can be downloaded, played or paused.
 * onCreate hooks into the AudioPlayer singleton with a Handler and a playback listener.
 * onCreateView reads the book number argument, builds the adapter, fills it through
 * AudioListCallback and subscribes the adapter's download listener to DownloadRecords. Each
 * AudioItem carries a numeric state that the playback and download callbacks rewrite, and
 * notifyDataSetChanged then redraws rows from that state. The download listener is removed in
 * onDestroyView and the playback listener in onDestroy, mirroring where each was added.
 */
package app.audio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.book.BookEntry;
import app.book.LibraryDatabase;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.valrovo.net.download.DownloadListener;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.net.download.DownloadRecords;
import com.valrovo.note.NotesActivity;

import ir.valrovo.reader.R;

import model.DownloadItem;

import rx.Observable;
import rx.functions.Action1;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists one book's audio resources with download and play controls. Row states follow callbacks
 * from the shared AudioPlayer and from DownloadRecords.
 */
public class AudioListFragment extends Fragment implements NotesActivity.BackPressHandler {

    /**
     * Set in onCreateView from the arguments and read by AudioListCallback on subscribe, so it
     * must be assigned before loadAudioList runs.
     */
    int bookNumber;
    private BookEntry book;
    private View progressView;
    private View emptyMessageView;
    private ListView listView;
    private AudioAdapter adapter;
    private AudioPlayer player;

    /**
     * Mirrors the shared player's events onto rows, matching a row by both book id and resource
     * id. All three callbacks return early while the adapter does not exist yet.
     */
    private AudioPlayer.PlaybackListener playbackListener = new AudioPlayer.PlaybackListener() {
        @Override
        public void onProgress(AudioResource resource, int position, String positionText, int duration) {

            if (adapter == null)
                return;

            // On each tick the playing row is set to 4 and any other row still at 4 drops back to
            // 2. A row left showing pause after a track switch is therefore corrected on the next
            // tick.
            for (int i = 0; i < adapter.getCount(); i++) {
                AudioItem item = adapter.getItem(i);
                if (item.resource.bookId == resource.bookId && item.resource.id == resource.id)
                    item.state = 4;
                else {
                    if (item.state == 4)
                        item.state = 2;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onStart(AudioResource resource) {

            if (adapter == null)
                return;

            // Only the matching row changes here; other rows wait for the next onProgress tick or
            // for onStop.
            for (int i = 0; i < adapter.getCount(); i++) {
                AudioItem item = adapter.getItem(i);
                if (item.resource.bookId == resource.bookId && item.resource.id == resource.id) {
                    item.state = 4;
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onStop(AudioResource resource) {
            if (adapter == null)
                return;

            // Returning the row to 2 (downloaded) shows the play icon again.
            for (int i = 0; i < adapter.getCount(); i++) {
                AudioItem item = adapter.getItem(i);
                if (item.resource.bookId == resource.bookId && item.resource.id == resource.id) {
                    item.state = 2;
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInstance has already called init with the application context. This second call only
        // replaces the stored context, because the prepared flag stops init from building a new
        // MediaPlayer.
        player = AudioPlayer.getInstance();

        player.init(getActivity());
        // The timer thread posts progress ticks through this handler. It is created in a lifecycle
        // callback, so listener updates run on the main thread. It must be set before the first
        // tick.
        player.setHandler(new Handler());
        player.addListener(playbackListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The book number also serves as the string key for LibraryDatabase lookups.
        bookNumber = getArguments().getInt("bookNumber");

        book = LibraryDatabase.getInstance().getBookByNumber(bookNumber + "");

        final View view = inflater.inflate(R.layout.audio_list_fragment, container, false);

        // With no book, the bare layout is returned and adapter stays null. That turns
        // loadAudioList, the playback callbacks and the unregister in onDestroyView into no-ops.
        if (book == null)
            return view;

        listView = view.findViewById(R.id.listView);
        emptyMessageView = view.findViewById(R.id.message);
        progressView = view.findViewById(R.id.progress);

        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAudioList();
            }
        });

        adapter = new AudioAdapter(getActivity(), 0);
        listView.setAdapter(adapter);

        // Starts in the loading state; updateVisibility later shows either the list or the empty
        // message.
        listView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        emptyMessageView.setVisibility(View.GONE);

        loadAudioList();

        // Registered only once the adapter exists, since the listener is a field of it; removed
        // again in onDestroyView.
        DownloadRecords.getInstance().addListener(adapter.downloadListener);

        return view;
    }

    /**
     * Clears the rows and rebuilds them from AudioResource.listForBook. No subscribeOn or
     * observeOn is applied, so the callback runs on the calling thread and the adapter is filled
     * before subscribe returns.
     */
    private void loadAudioList() {

        if (adapter == null)
            return;

        adapter.clear();

        AudioListCallback callback = new AudioListCallback(this);
        Observable.create(callback)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object result) {
                        ArrayList<AudioResource> resources = (ArrayList<AudioResource>) result;

                        // A null or empty result still reaches updateVisibility, which then shows
                        // the empty message.
                        if (resources != null && resources.size() != 0) {
                            for (AudioResource r : resources) {
                                AudioItem item = new AudioItem(r);
                                // title holds the file name. A row starts at 2 only if that file
                                // already exists in the book's resources folder; otherwise it
                                // keeps 3 from the AudioItem constructor.
                                if (new File(book.getDirPath() + "/resources", item.title).exists())
                                    item.state = 2;

                                adapter.add(item);
                            }
                        }

                        updateVisibility(AudioListFragment.this);
                    }
                });
    }

    /**
     * The spinner is hidden in both branches: a non-empty adapter shows the list, an empty one
     * shows the message. Being static, it reaches the fragment's private views through the
     * argument.
     */
    static void updateVisibility(AudioListFragment audioFragment) {
        if (audioFragment.adapter.getCount() > 0) {
            audioFragment.listView.setVisibility(View.VISIBLE);
            audioFragment.progressView.setVisibility(View.GONE);
            audioFragment.emptyMessageView.setVisibility(View.GONE);
        } else {
            audioFragment.listView.setVisibility(View.GONE);
            audioFragment.progressView.setVisibility(View.GONE);
            audioFragment.emptyMessageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null)
            DownloadRecords.getInstance().removeListener(adapter.downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is a singleton that outlives this fragment. Removing the listener here stops
        // it from calling into this fragment's adapter after the fragment is destroyed.
        player.removeListener(playbackListener);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * One list row: the resource plus download progress and the state code that drives how the row
     * is drawn.
     */
    public static class AudioItem {
        public final AudioResource resource;
        public int progress;
        public String progressText;
        /**
         * Holds the file name, which is used for the existence check; the visible caption comes
         * from resource.caption instead.
         */
        public String title;
        // 0: downloading, 1: installing, 2: downloaded, 3: not downloaded, 4: playing
        public int state;

        public AudioItem(AudioResource resource) {
            this.resource = resource;
            this.title = resource.fileName;
            resource.buildDownloadUrl();
            // Every item starts as 3 (not downloaded); loadAudioList raises it to 2 when the file
            // is found.
            this.state = 3;
        }
    }

    /**
     * Rows are drawn only from each AudioItem's fields. Click handlers and download callbacks
     * change those fields and then call notifyDataSetChanged.
     */
    private class AudioAdapter extends ArrayAdapter<AudioItem> {

        public AudioAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            final AudioItem item = getItem(position);

            View view = convertView;
            if (view == null) {
                view = LinearLayout.inflate(getContext(), R.layout.book_audio_list_item, null);
            }

            TextView caption = view.findViewById(R.id.title);

            ImageView install = view.findViewById(R.id.download);
            View progress = view.findViewById(R.id.progress);
            ImageView play = view.findViewById(R.id.play);

            // A recycled view keeps the previous row's visibility, so each control is first reset
            // to the not-downloaded look and the state blocks below override it.
            progress.setVisibility(View.GONE);
            install.setVisibility(View.VISIBLE);
            play.setVisibility(View.GONE);

            // States 0 and 1 show the progress block. State 1 then replaces the size text with the
            // installing label.
            if (item.state == 0 || item.state == 1) {
                progress.setVisibility(View.VISIBLE);
                install.setVisibility(View.GONE);
                play.setVisibility(View.GONE);

                ProgressBar progressHorizental = view.findViewById(R.id.progressHorizental);
                progressHorizental.setProgress(item.progress);

                TextView txtProgress = view.findViewById(R.id.downloaded_bytes);
                txtProgress.setText(item.progressText);

                if (item.state == 1)
                    txtProgress.setText(getString(R.string.install_1) + "...");
            }

            if (item.state == 2) {
                progress.setVisibility(View.GONE);
                install.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                play.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_black_24dp));

            }

            if (item.state == 4) {
                progress.setVisibility(View.GONE);
                install.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                play.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_black_24dp));
            }

            // Starts a download with this adapter's listener, which later moves the row to 0 and
            // then to 2 or 3. The row's state is not changed here, so the redraw looks the same
            // until the first progress callback.
            install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseDownloadTask task =
                            DownloadManager.getInstance().startDownload(item.resource, downloadListener);

                    System.out.println("### Start Download Dic. task id = " + task.getId());

                    notifyDataSetChanged();
                }
            });

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Used for both icons: a playing row (4, pause icon) pauses. Otherwise
                    // AudioPlayer.play resumes when this file is already loaded and switches to it
                    // if not.
                    if (item.state == 4)
                        AudioPlayer.getInstance().pause();
                    else
                        AudioPlayer.getInstance().play(item.resource);
                }
            });

            // Captions may contain HTML. Database resources with an empty caption fall back to the
            // file name, as do folder-listed ones.
            caption.setText(Html.fromHtml(item.resource.caption));


            return view;
        }

        /**
         * Download callbacks find the row through the task's download record, parsing its book and
         * resource ids as integers. A non-numeric id throws NumberFormatException.
         */
        DownloadListener<AudioItem> downloadListener =
                new DownloadListener<AudioItem>() {
                    @Override
                    public void onProgress(BaseDownloadTask task, int downloadedSize,
                                           int totalSize) {
                        System.out.println("### Download Dic onProgress. task id = " + task.getId());

                        // The record is found by task id, and a row matches only if both ids
                        // parsed from it equal the resource's int fields.
                        DownloadItem item =
                                DownloadRecords.getInstance().getRecord(task.getId());

                        for (int i = 0; i < getCount(); i++) {
                            AudioItem item1 = getItem(i);
                            boolean isBookMatched = item1.resource.bookId == Integer.parseInt(item.getBookId());
                            boolean isResourceMatched = item1.resource.id == Integer.parseInt(item.getResourceId());

                            if (!isBookMatched || !isResourceMatched)
                                continue;

                            item1.state = 0;
                            // Example: 3,145,728 of 10,485,760 bytes gives progress 30 and the
                            // text 3.00/10.00 MB. Float math keeps the division from truncating
                            // before scaling, and a totalSize of 0 yields infinity or NaN instead
                            // of an exception.
                            item1.progress = (int) (100.0f * downloadedSize / totalSize);
                            item1.progressText = String.format(
                                    "%.2f/%.2f MB",
                                    (downloadedSize * 1.0f / 1024 / 1024),
                                    (totalSize * 1f / 1024 / 1024));
                            notifyDataSetChanged();
                            // Only the first matching row is updated.
                            break;
                        }
                    }

                    @Override
                    public void onStopSuccessful(BaseDownloadTask task) {
                        System.out.println(
                                "### Download Dic onStopSuccessful. task id = " + task.getId());

                        DownloadItem item =
                                DownloadRecords.getInstance().getRecord(task.getId());

                        for (int i = 0; i < getCount(); i++) {
                            AudioItem item1 = getItem(i);
                            boolean isBookMatched = item1.resource.bookId == Integer.parseInt(item.getBookId());
                            boolean isResourceMatched = item1.resource.id == Integer.parseInt(item.getResourceId());

                            if (!isBookMatched || !isResourceMatched)
                                continue;

                            // Success marks the row downloaded (2), so it shows the play button.
                            item1.state = 2;
                            notifyDataSetChanged();
                            break;
                        }
                    }

                    @Override
                    public void onStopUnSuccessful(BaseDownloadTask task) {
                        System.out.println(
                                "### Download Dic onStopUnSuccessful. task id = " + task.getId());

                        DownloadItem item =
                                DownloadRecords.getInstance().getRecord(task.getId());

                        for (int i = 0; i < getCount(); i++) {
                            AudioItem item1 = getItem(i);
                            boolean isBookMatched = item1.resource.bookId == Integer.parseInt(item.getBookId());
                            boolean isResourceMatched = item1.resource.id == Integer.parseInt(item.getResourceId());

                            if (!isBookMatched || !isResourceMatched)
                                continue;

                            // An unsuccessful stop returns the row to 3, which shows the download
                            // button again.
                            item1.state = 3;
                            notifyDataSetChanged();
                            break;
                        }
                    }
                };
    }
}

/*
 * Shows every download held by the DownloadStore singleton as a list and lets the user pause,
 * restart, cancel, install or open each one. The activity builds a RecyclerView whose adapter
 * reads items by position from the store, and registers the adapter's FileDownloader listener and
 * a weak reference to itself with the store so progress callbacks can reach the rows. Each
 * callback finds its row through the task's tag and redraws it with showProgress, showStatus or
 * showCompleted. onDestroy unregisters the listener and drops the adapter, which turns later
 * refreshList calls into no-ops. The options menu clears every download after a confirmation
 * dialog.
 */
package com.valrovo.net.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrovo.dics.DicsLoader;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookInstaller;

import app.notes.BookOpener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import model.DownloadItem;
import rx.Observable;
import app.ui.TypefaceUtils;

import ir.valrovo.reader.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the only adapter reference; it is null before onCreate and after onDestroy.
 */
public class DownloadManagerV2Activity extends AppCompatActivity {
  private DownloadAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_task_manager_deo);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The toolbar's own title is blanked so only the styled title TextView shows text.
    getSupportActionBar().setTitle("");
    TextView title = findViewById(R.id.title);
    TypefaceUtils.applyTypeface(title, 0);
    title.setText(R.string.download_management);
    RecyclerView recyclerView = findViewById(R.id.recycler_view);
    LinearLayoutManager listLayout = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(listLayout);
    adapter = new DownloadAdapter(this);
    recyclerView.setAdapter(adapter);
    // The store keeps only a weak reference, so it never keeps this activity alive.
    DownloadStore.Holder.INSTANCE.setActivity(new WeakReference<>(this));
    // Registration must follow adapter creation because the listener is a field of the adapter
    // instance.
    DownloadStore.Holder.INSTANCE.setListener(adapter.taskListener);
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void onDestroy() {
    // Unregisters first so no callback arrives for rows of a destroyed list.
    DownloadStore.Holder.INSTANCE.clearListener();
    adapter = null;
    super.onDestroy();
  }

  /**
   * Can be called off the UI thread; the change is posted with runOnUiThread.
   */
  public void refreshList() {
    if (adapter != null) {
      runOnUiThread(new Runnable() {

          @Override
          public void run() {
            // Checked again because onDestroy may null the adapter between posting and running.
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        });
    }
  }

  /**
   * Static nested class so it holds no implicit reference to the activity; the activity is passed
   * in explicitly.
   */
  private static class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppCompatActivity activity;
    /**
     * One listener serves every task started from this list; each callback updates the notifier
     * first and then the row only if a matching view holder is still bound.
     */
    private FileDownloadListener taskListener = new FileDownloadSampleListener() {
      @Override
      protected void completed(BaseDownloadTask item) {
        DownloadNotifier.getInstance().cancel(item.getId());
        releaseLock();
        DownloadViewHolder viewHolder = findViewHolderForTask(item);
        // With no matching row the method returns here, so removeTask runs only when the row is on
        // screen and bound to this id.
        if (viewHolder == null) return;
        viewHolder.showCompleted();
        // A finished download is installed at once, through the same path as the action button.
        viewHolder.installDownload(viewHolder);
        DownloadStore.Holder.INSTANCE.removeTask(item.getId());
      }

      @Override
      protected void error(BaseDownloadTask item, Throwable err) {
        DownloadNotifier.getInstance().cancel(item.getId());
        releaseLock();
        DownloadViewHolder viewHolder = findViewHolderForTask(item);
        if (viewHolder == null) return;
        // Status -1 makes showStatus replace the byte text with its error message.
        viewHolder.showStatus(-1, item.getSmallFileSoFarBytes(), item.getSmallFileTotalBytes());
        DownloadStore.Holder.INSTANCE.removeTask(item.getId());
      }

      @Override
      protected void paused(BaseDownloadTask item, int progress, int total) {
        DownloadNotifier.getInstance().cancel(item.getId());
        releaseLock();
        DownloadViewHolder viewHolder =findViewHolderForTask(item);
        if (viewHolder == null) return;
        viewHolder.showStatus(-2, progress, total);
        DownloadStore.Holder.INSTANCE.removeTask(item.getId());
      }

      @Override
      protected void pending(BaseDownloadTask item, int progress, int total) {
        DownloadViewHolder viewHolder = findViewHolderForTask(item);
        if (viewHolder == null) return;
        // Status 1 falls in the set onBindViewHolder also treats as running; the bar then goes
        // indeterminate until started clears it.
        viewHolder.showProgress(1, progress, total);
        DownloadNotifier.getInstance().release();
        viewHolder.showIndeterminate();
      }

      @Override
      protected void progress(BaseDownloadTask item, int progress, int total) {
        // Progress hands the task to the store (keepTask) before the row is touched, including
        // when no row is bound.
        DownloadStore.Holder.INSTANCE.keepTask(item);
        releaseLock();
        DownloadViewHolder viewHolder = findViewHolderForTask(item);
        if (viewHolder == null) return;
        viewHolder.showProgress(3, progress, total);
      }

      // The tag is the holder that was bound when the task began; holders are recycled, so if it
      // now shows another download id the callback is ignored rather than drawing on the wrong
      // row.
      private DownloadViewHolder findViewHolderForTask(BaseDownloadTask item) {
        DownloadViewHolder viewHolder = (DownloadViewHolder) item.getTag();
        if (viewHolder == null || viewHolder.downloadId != item.getId()) {
          return null;
        }
        return viewHolder;
      }

      private void releaseLock() {
        DownloadNotifier.getInstance().release();
      }

      @Override
      protected void connected(BaseDownloadTask item, String etag, boolean isContinue, int progress, int total) {
        releaseLock();
        DownloadViewHolder viewHolder = findViewHolderForTask(item);
        if (viewHolder == null) return;
        viewHolder.showProgress(2, progress, total);
      }

      @Override
      protected void started(BaseDownloadTask item) {
        DownloadViewHolder viewHolder = findViewHolderForTask(item);
        if (viewHolder == null) return;
        // Unlike the other callbacks, the lock is released here only when a matching row exists.
        releaseLock();
        viewHolder.hideIndeterminate();
      }
    };
    /**
     * Shared by the toggle, remove and action buttons of every row; the button id decides the
     * action and the tag carries the row's holder.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A button that has not been bound yet has no tag and is ignored.
        if (view.getTag() == null) return;
        boolean isReDownload = view.getId() == R.id.imageView2;
        boolean isCancelDownload = view.getId() == R.id.remove;
        boolean isActionClick = view.getId() == R.id.button1;
        DownloadViewHolder viewHolder = (DownloadViewHolder) view.getTag();
        // The item is looked up by the row's stored position, while the status uses the row's
        // download id.
        DownloadItem item = DownloadStore.Holder.INSTANCE.getItem(viewHolder.position);
        long status = FileDownloader.getImpl().getStatus(viewHolder.downloadId, item.getPath());
        // This branch takes every click except the toggle on a task whose status is not 3; a
        // toggle while at status 3, the value the progress callback uses, pauses the task.
        if (!isReDownload || status == 3) {
          if (isReDownload) {
            FileDownloader.getImpl().pause(viewHolder.downloadId);
            DownloadNotifier.getInstance().cancel(item.getId());
          } else {
            if (isActionClick) {
              if (item.type == 0) {
                if (item.isComplete()) {
                  // A completed book is opened; an incomplete one is sent to installDownload
                  // instead.
                  BookOpener.getInstance(activity).openBookNewTask(item.book.id, true);
                } else {
                  DownloadViewHolder.installDownload(viewHolder);
                }
              }
              if (item.type == 1) {
                DownloadViewHolder.installDownload(viewHolder);
              }
            }
            if (isCancelDownload) {
              // Cancel clears the task's data in FileDownloader, drops it from the store and its
              // notification, then redraws the list.
              FileDownloader.getImpl().clear(item.getId(), item.getPath());
              DownloadStore.Holder.INSTANCE.removeItem(item);
              DownloadNotifier.getInstance().cancel(item.getId());
              notifyDataSetChanged();
            }
            return;
          }
          notifyDataSetChanged();
          return;
        }

        // A toggle on a task not at status 3 restarts it with the shared listener, so its
        // callbacks update this list.
        if (item.type == 0) {
          DownloadManager.getInstance().startDownload(item.getTitle(), item.getSubtitle(), item.getUrl(), item.getBookNumber(), item.getVersion(), taskListener);
        }
        if (item.type == 1) {
          DownloadManager.getInstance().startDownload(item.getTitle(), item.getSubtitle(), item.getUrl(), item.getBookNumber(), item.getVersion(), taskListener);
        }
        notifyDataSetChanged();
      }
    };

    public DownloadAdapter(AppCompatActivity activity) {
      this.activity = activity;
    }

    @Override
    public int getItemCount() {
      // The row count comes straight from the store, so any store change needs
      // notifyDataSetChanged to show.
      return DownloadStore.Holder.INSTANCE.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
      DownloadItem item = DownloadStore.Holder.INSTANCE.getItem(position);
      holder.bind(item.getId(), position);
      // Each button is tagged with its holder so clickListener can find the row without a position
      // lookup on the view.
      holder.toggleButton.setTag(holder);
      holder.removeButton.setTag(holder);
      holder.actionButton.setTag(holder);
      holder.titleView.setText(Html.fromHtml(item.getTitle()));
      holder.subtitleView.setText(Html.fromHtml(item.getSubtitle()));

      // Registers the holder under its id in the store; this happens before the service check, so
      // every bound row is registered.
      DownloadStore.Holder.INSTANCE.attachViewHolder(holder.downloadId, holder);
      // Without a connected service no status can be read, so the row keeps only its title and
      // subtitle.
      if (!FileDownloader.getImpl().isServiceConnected()) {
        return;
      }
      int status = FileDownloader.getImpl().getStatus(item.getId(), item.getPath());
      // statuses 1, 6 and 2 are shown as running
      if (status == 1 || status == 6 || status == 2) {
        holder.showProgress(status, DownloadStore.Holder.INSTANCE.getDownloadedBytes(item.getId()), DownloadStore.Holder.INSTANCE.getTotalBytes(item.getId()));
        return;
      }

      // If neither the target file nor its temp file exists, byte counts are forced to zero, which
      // selects showStatus's zero-byte text.
      if (!new File(item.getPath()).exists() && !new File(FileDownloadUtils.getTempPath(item.getPath())).exists()) {
        holder.showStatus(status, 0, 0);
        return;
      }

      // Status -3 is drawn as completed, but only when one of the files exists, since the file
      // check comes first.
      if (status == -3) {
        holder.showCompleted();
        return;
      }
      // Any other status except 3 is drawn as stopped with the bytes recorded in the store; status
      // 3 falls through to the progress view.
      if (status != 3) {
        holder.showStatus(status, DownloadStore.Holder.INSTANCE.getDownloadedBytes(item.getId()), DownloadStore.Holder.INSTANCE.getTotalBytes(item.getId()));
        return;
      }

      holder.showProgress(status, DownloadStore.Holder.INSTANCE.getDownloadedBytes(item.getId()), DownloadStore.Holder.INSTANCE.getTotalBytes(item.getId()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_downloadmanager, parent, false);
      DownloadViewHolder holder = new DownloadViewHolder(view);
      holder.actionButton.setOnClickListener(clickListener);
      holder.toggleButton.setOnClickListener(clickListener);
      holder.removeButton.setOnClickListener(clickListener);
      return holder;
    }
  }

  /**
   * Holds one row's views plus the download id and adapter position it was last bound to; both are
   * set only by bind.
   */
  public static class DownloadViewHolder extends RecyclerView.ViewHolder {
    private ImageButton toggleButton;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private TextView progressText;
    Button actionButton;
    private int downloadId;
    private ImageButton removeButton;
    private int position;

    public DownloadViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.textView1);
      RelativeLayout linearLayout = itemView.findViewById(R.id.linearLayout1);
      subtitleView = itemView.findViewById(R.id.textView2);
      progressText = itemView.findViewById(R.id.textView3);
      progressBar = itemView.findViewById(R.id.progressBar1);
      actionButton = itemView.findViewById(R.id.button1);
      removeButton = itemView.findViewById(R.id.remove);
      toggleButton = itemView.findViewById(R.id.imageView2);
      TypefaceUtils.applyTypeface(titleView, 0);
      TypefaceUtils.applyTypeface(subtitleView, 0);
    }

    /**
     * Static and keyed by the holder's download id; the action button is disabled before the
     * install starts so it cannot be pressed again, and the callbacks receive the holder to update
     * it when done.
     */
    static void installDownload(DownloadViewHolder viewHolder) {
      DownloadItem item = DownloadStore.Holder.INSTANCE.getItemById(viewHolder.downloadId);
      if (item.type == 1) {
        viewHolder.actionButton.setEnabled(false);
        Observable source = DicsLoader.load(item.getPath());
        // doOnNext attaches the callback and subscribe starts the load; nothing happens without
        // the subscribe.
        source.doOnNext(new DictionaryLoadedCallback(viewHolder)).subscribe();
      } else {
        viewHolder.actionButton.setEnabled(false);
        BookInstaller.install(new File(item.getPath()), MyApplication.context, new InstallCallback(viewHolder, item), new InstallFailedCallback(viewHolder));
      }
    }

    /**
     * Completed rows show only the action button; running or stopped rows show toggle, bar and
     * text and hide the action button.
     */
    final void updateButtons(boolean completed) {
      toggleButton.setVisibility(completed?View.GONE:View.VISIBLE);
      progressBar.setVisibility(completed?View.GONE:View.VISIBLE);
      progressText.setVisibility(completed?View.GONE:View.VISIBLE);
      DownloadItem item = DownloadStore.Holder.INSTANCE.getItemById(downloadId);
      actionButton.setVisibility(completed ? View.VISIBLE : View.GONE);
      // Without a store item the visibilities are set but the button text is left as it was.
      if (item == null) return;
      boolean isComplete = item.isComplete();
      if (item.type == 0) {
        actionButton.setText(isComplete ? R.string.study : R.string.download_1);
      }
      if (item.type == 1) {
        if (!isComplete) {
          actionButton.setText(R.string.install_1);
        } else {
          // A dictionary that is already complete has no action, so its button is hidden even in
          // the completed state.
          actionButton.setVisibility(View.GONE);
        }
      }
    }

    public void showIndeterminate() {
      progressBar.setIndeterminate(true);
    }

    public void hideIndeterminate() {
      progressBar.setIndeterminate(false);
    }

    /**
     * Must run before any other call on the holder, since updateButtons and the listener match by
     * downloadId.
     */
    public void bind(int id, int position) {
      downloadId = id;
      this.position = position;
    }

    public void showCompleted() {
      // Max 1 with progress 1 fills the bar regardless of byte counts.
      progressBar.setMax(1);
      progressBar.setProgress(1);
      updateButtons(true);
    }

    public void showProgress(int status, long downloaded, long total) {
      updateButtons(false);
      toggleButton.setImageResource(R.drawable.ic_pause_black_24dp);

      progressBar.setMax(100);
      // Percentage from bytes: 512 of 2048 gives 0.25 times 100, so the bar shows 25 of 100.
      progressBar.setProgress((int)((float)downloaded / total * 100f));
      progressText.setText(String.format("%s / %s", app.db.ConflictChecker.formatSize((int) downloaded), app.db.ConflictChecker.formatSize((int) total)));
    }

    /**
     * Sets the play icon, then picks the text by bytes; status -1 overrides that text afterwards,
     * so the error message always wins.
     */
    public void showStatus(int status, long downloaded, long total) {
      toggleButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
      updateButtons(false);

      // Zero or unknown sizes show an empty bar and the fixed zero-byte text instead of dividing.
      if (downloaded <= 0 || total <= 0) {
        progressBar.setMax(1);
        progressBar.setProgress(0);
        progressText.setText("\u0647\u0646\u0648\u0632 \u0634\u0631\u0648\u0639 \u0646\u0634\u062f\u0647");
      } else {
        progressBar.setMax(100);
        progressBar.setProgress((int) ((float) downloaded / total * 100f));
        progressText.setText(String.format("%s / %s", app.db.ConflictChecker.formatSize((int) downloaded), app.db.ConflictChecker.formatSize((int) total)));
      }
      if (status == -1) {
        progressText.setText("\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a");
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id 100 is the one onOptionsItemSelected matches for the delete-all dialog.
    MenuItem item = menu.add(0, 100, 0, R.string.delete);
    item.setIcon(R.drawable.ic_delete_white_24dp)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 100:
        new AlertDialog.Builder(this)
		        .setTitle(R.string.download_manager_clear_all)
		        .setMessage(R.string.download_manager_delete_all_desc)
		        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        // Clears every download in two passes: first each task's data is cleared
				        // and the item collected, then the collected items are removed, so the
				        // list from getItems is not changed while it is being walked.
				        List<DownloadItem> downloadItems = DownloadStore.Holder.INSTANCE.getItems();
				        List<DownloadItem> deleteLit = new ArrayList<>();
				        for (DownloadItem item : downloadItems) {
					        FileDownloader.getImpl().clear(item.getId(), item.getPath());
					        deleteLit.add(item);
				        }
				        for (DownloadItem item : deleteLit) {
					        DownloadStore.Holder.INSTANCE.removeItem(item);
				        }
				        // The dialog can outlive the adapter, so a null adapter just skips the
				        // redraw.
				        if (adapter != null) {
					        adapter.notifyDataSetChanged();
				        }
			        }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
			        }
		        })
		        .show();
        break;
      case android.R.id.home:
        finish();
        break;
    }
    // Returns false for every item, including the handled ones.
    return false;
  }
}

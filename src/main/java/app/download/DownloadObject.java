/*
 * Holds one download's record: its identity, url, target file, progress counters, status code and
 * the listener told of changes. Rows read from the database go through the constructor that parses
 * text. New downloads use the shorter constructor, which starts them QUEUED with max 100 and
 * progress 0. Equality is by id and ordering by addDate, which DownloadManager uses to sort newest
 * first.
 */
package app.download;

import android.annotation.SuppressLint;

public class DownloadObject implements Comparable {

    public int id;
    public String title;
    public String description;
    public String link;    //The Url
    public int progress = 0;
    public int max = 100;
    public int status;
    public DownloadManager.DownloadListener listener;
    public String filePath;
    public String scopeId;  //A unique value distinguishing files in the scope of the whole App.
    public String errorMessage;
    public long addDate;

    @Override
    public int compareTo(Object o) {
        DownloadObject f = (DownloadObject) o;
        // A three-way comparison of the long values, with no subtraction narrowed to int.
        return addDate < f.addDate ? -1 : addDate > f.addDate ? 1 : 0;
    }

    /**
     * status, progress and max arrive as column text and go through Integer.parseInt, which throws
     * on null or non-numeric text.
     */
    public DownloadObject(int id, String title, String desc,
                          String link, String status, String progress,
                          String max, String filePath, String scopeId, String error, long date) {
        this.id = id;
        this.title = title;
        this.description = desc;
        this.link = link;
        this.scopeId = scopeId;
        this.addDate = date;
        this.status = Integer.parseInt(status);
        this.progress = Integer.parseInt(progress);
        this.max = Integer.parseInt(max);
        this.filePath = filePath;
        this.errorMessage = error;
    }

    public DownloadObject(String scopeId, String title, String desc,
                          String link, String filePath, long date) {
        this.scopeId = scopeId;
        this.title = title;
        this.description = desc;
        this.link = link;
        this.filePath = filePath;
        this.addDate = date;
        max = 100;
        progress = 0;
        status = QUEUED;
    }

    /**
     * Only RUNNING, PAUSED and QUEUED send the new listener an immediate onUpdate, on the caller's
     * thread.
     */
    public void setListener(DownloadManager.DownloadListener listener) {
        this.listener = listener;
        if ((status == RUNNING) || (status == PAUSED) || (status == QUEUED))
            if (listener != null)
                listener.onUpdate(this);
    }

    @Override
    public boolean equals(Object o) {
        try {
            // Another type throws ClassCastException, and null throws on b.id; both are caught and
            // Object.equals decides, which is true only for this same object.
            DownloadObject b = (DownloadObject) o;
            return b.id == id;
        } catch (Exception ex) {
        }
        return super.equals(o);
    }

    /**
     * PAUSED also marks a task that has been started but has not yet connected.
     */
    public static final int QUEUED = 6, RUNNING = 2, COMPLETED = 4, FAILED = 3, ERROR = 5, PAUSED = 1;

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Progress is zero-padded to 5 digits and max to 8.
        return String.format("[DownloadObject] %d %s %05d / %08d flie: %s status: %s, error: %s, add_date: %s", id, title, progress, max, filePath, status, errorMessage, addDate);
    }

}

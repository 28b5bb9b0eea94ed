/*
 * Coordinates downloads: it picks file paths, records each download in DownloadDatabase, and runs
 * one DownloadTask at a time while the others wait as QUEUED. Tasks sit in a map keyed by the
 * download id as a string. schedule starts a task only when no mapped task is PAUSED or RUNNING.
 * When a task ends and its download has a listener, the task posts startNext to start the first
 * queued one. On creation the manager reloads unfinished rows and schedules them, so the first
 * starts and the rest queue. Listeners passed by callers are attached to the DownloadObject and
 * get its updates and end state.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DownloadManager {

    /**
     * Folder for new files; created if missing here and in setDirectory.
     */
    private String directory;
    private static DownloadManager instance;
    private DownloadDatabase database;
    /**
     * Tasks by download id as a decimal string. Entries stay after a task ends until delete or
     * retry removes them, and getDownloads prefers these objects to database rows.
     */
    private HashMap<String, DownloadTask> tasks = new HashMap<>();
    private Context context;

    private DownloadManager(Context context, String directory) {
        this.context = context;
        this.directory = directory;
        File dir = new File(directory);
        if (!dir.exists())
            dir.mkdirs();
        database = DownloadDatabase.getInstance(context);

        // ERROR rows are restarted here as well, unlike in addDownload, which only reports them
        // through onError.
        for (DownloadObject i : database.queryByStatus(null, DownloadObject.RUNNING, DownloadObject.ERROR, DownloadObject.PAUSED, DownloadObject.QUEUED)) {
            DownloadTask task = new DownloadTask(i, database, this);
            schedule(task);
        }
    }

    /**
     * Only the first call's context and directory are used; later arguments are ignored, though
     * setDirectory can change the folder.
     */
    public static synchronized DownloadManager getInstance(Context context, String directory) {
        if (instance == null) {
            instance = new DownloadManager(context, directory);
        }
        return instance;
    }

    /**
     * PAUSED is the state start sets before its thread connects, so a task that is still starting
     * counts as active here.
     */
    private void schedule(DownloadTask task) {
        int i = 0;
        for (String id : tasks.keySet()) {
            int status = tasks.get(id).download.status;
            if (status == DownloadObject.PAUSED || status == DownloadObject.RUNNING)
                i++;
        }
        // With a limit of one active task, a task scheduled while another is PAUSED or RUNNING is
        // marked QUEUED, its listener is told, and the status is saved.
        if (i < 1)
            task.start();
        else {
            task.download.status = DownloadObject.QUEUED;
            if (task.download.listener != null) {
                task.download.listener.onUpdate(task.download);
            }
            database.updateDownload(task.download);
        }
        // Stored after the count, so the task being scheduled never counts against itself;
        // rescheduling a task replaces its entry under the same key.
        tasks.put(task.download.id + "", task);
    }

    public synchronized ArrayList<DownloadObject> getAllDownloads() {
        return getDownloads(null);
    }

    /**
     * Merges database rows with live task objects through a map keyed by id, so a mapped task's
     * in-memory object replaces its row and shows current progress. Tasks are merged only when
     * scopeId is null or empty; with a scope the list comes from the database alone.
     */
    public synchronized ArrayList<DownloadObject> getDownloads(String scopeId) {
        HashMap<String, DownloadObject> map = new HashMap<>();
        ArrayList<DownloadObject> list = database.queryByStatus(scopeId, DownloadObject.COMPLETED, DownloadObject.FAILED,
                DownloadObject.RUNNING, DownloadObject.QUEUED, DownloadObject.PAUSED, DownloadObject.ERROR);
        for (DownloadObject o : list)
            map.put(o.id + "", o);
        if (TextUtils.isEmpty(scopeId)) {
            for (String id : tasks.keySet()) {
                DownloadObject o = tasks.get(id).download;
                map.put(o.id + "", o);
            }
        }
        list.clear();
        list.addAll(map.values());
        // Reverse of DownloadObject.compareTo, so the newest addDate comes first.
        Collections.sort(list, Collections.<DownloadObject>reverseOrder());
        return list;
    }

    public synchronized void pause(int id) {
        // Downloads in ERROR, COMPLETED or FAILED are left alone. Otherwise cancel stops the
        // transfer and the task reports FAILED, which is how a paused download ends. A later retry
        // resumes it from the bytes on disk.
        DownloadTask task = tasks.get(id + "");
        if (task != null && task.download != null) {
            int status = task.download.status;
            if (status == DownloadObject.ERROR || status == DownloadObject.COMPLETED
                    || status == DownloadObject.FAILED)
                return;
            task.cancel();
        }
    }

    /**
     * Cancels and forgets any live task, removes the file named in the stored row, then removes
     * the row.
     */
    public synchronized void delete(int id) {
        DownloadTask task = tasks.get(id + "");
        if (task != null) {
            task.cancel();
            tasks.remove(id + "");
        }
        DownloadObject download = database.findById(id);
        if (download != null) {
            new File(download.filePath).delete();
        }
        database.deleteDownload(id);
    }

    /**
     * A task that is PAUSED or RUNNING is left alone. Otherwise the old task stops writing to the
     * database, so late writes from it no longer reach the row, and a new task for the same
     * DownloadObject is scheduled.
     */
    public synchronized void retry(int id, DownloadListener listener) {
        DownloadTask task = tasks.get(id + "");
        if (task != null) {
            int status = task.download.status;
            if (status == DownloadObject.PAUSED || status == DownloadObject.RUNNING)
                return;
            task.disableSave();
            tasks.remove(id + "");
        }
        // With no live task the object is read from the database, and an unknown id gives null
        // here.
        DownloadObject download = (task != null ? task.download : database.findById(id));
        download.setListener(listener);
        task = new DownloadTask(download, database, this);
        schedule(task);
    }

    /**
     * Not synchronized; tasks post it through their Handler. It starts the first QUEUED task in
     * HashMap iteration order, which is not insertion order.
     */
    public void startNext() {
        for (String id : tasks.keySet()) {
            if (tasks.get(id).download.status == DownloadObject.QUEUED) {
                schedule(tasks.get(id));
                break;
            }
        }
    }

    public void setDirectory(String directory) {
        this.directory = directory;
        File dir = new File(directory);
        if (!dir.exists())
            dir.mkdirs();
    }

    /**
     * A scope id identifies one download, so an existing row is reused instead of adding another.
     */
    public synchronized DownloadObject addDownload(String scopeId, String title, String desc, final String url, DownloadListener listener, String idleDownloadPing) {
        DownloadObject download = database.findByScopeId(scopeId);
        if (download != null) {

            // A completed download whose file is still on disk is reported as complete straight
            // away. One whose file is gone loses its row and is added again.
            if (download.status == DownloadObject.COMPLETED) {
                File file = new File(download.filePath);
                if (file.exists()) {
                    if (listener != null) {
                        listener.onComplete(download);
                    }
                    return download;
                } else {
                    delete(download.id);
                    return addDownload(scopeId, title, desc, url, listener, idleDownloadPing);
                }

            }

            // ERROR rows are not restarted here; the listener gets onError, and retry is the way
            // to start them again.
            if (download.status == DownloadObject.ERROR) {
                if (listener != null) {
                    listener.onError(download);
                }
                return download;
            }

            // In any other state the new listener goes onto the live task's object, and
            // setListener sends it an immediate onUpdate. The object returned is the database row,
            // not the task's object.
            DownloadTask task = tasks.get(download.id + "");
            if (task != null) {
                if (task.download != null)
                    task.download.setListener(listener);
            }
            return download;
        }

        // Fire-and-forget request on its own thread. Spaces become %20, the response is opened and
        // closed unread, and failures are only printed.
        if (idleDownloadPing != null) {
            new Thread() {
                public void run() {
                    try {
                        URL url1 = new URL(idleDownloadPing.replaceAll(" ", "%20"));
                        url1.openStream().close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }

        // The file name is the text after the url's last slash, then "-" and the scope id, with a
        // counter added if taken. Example: url ".../a.zip", scope "7", with a.zip-7 and a.zip-7-1
        // on disk, the loop ends at a.zip-7-2.
        int index = url.lastIndexOf("/");
        String fileName = url.substring(index + 1, url.length()) + "-" + scopeId;
        File file = new File(directory, fileName);
        int cnt = 1;
        while (file.exists()) {
            file = new File(directory, fileName + "-" + cnt);
            cnt++;
        }
        String filePath = file.getAbsolutePath();
        download = new DownloadObject(scopeId, title, desc, url, filePath, System.currentTimeMillis());
        // insert sets download.id, which schedule then uses as the task's map key.
        database.insert(download);
        download.setListener(listener);
        DownloadTask task = new DownloadTask(download, database, this);
        schedule(task);

        return download;
    }

    /**
     * DownloadTask posts these callbacks through its Handler. The onUpdate calls made by
     * DownloadTask.start and setListener run directly on the caller's thread.
     */
    public interface DownloadListener {
        void onError(DownloadObject download);

        void onComplete(DownloadObject download);

        void onUpdate(DownloadObject download);

        void onPause(DownloadObject download);
    }
}

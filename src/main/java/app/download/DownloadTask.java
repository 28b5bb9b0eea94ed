/*
 * Runs one HTTP download on its own thread into the download's file, resuming a partial file when
 * the server honours a range request. start marks the download PAUSED, reports it and runs run on
 * a new thread. run connects and copies 8192-byte chunks to the file, ending COMPLETED, or through
 * handleError as ERROR or, after cancel, FAILED. handleError and each chunk write hold the same
 * lock, so an error report never interleaves with a write. Callbacks are posted to the Handler
 * made with the task, and an ending download with a listener also posts manager.startNext.
 * Database writes happen only while persistent is true.
 */
package app.download;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {

    public DownloadObject download;
    private DownloadDatabase database;
    /**
     * Handler() binds to the Looper of the thread that builds the task, so that thread needs a
     * Looper.
     */
    private Handler handler;
    private HttpURLConnection connection;
    private BufferedInputStream input;
    private Object lock = new Object();
    /**
     * Time of the last posted progress update, in System.nanoTime units.
     */
    long lastUpdateNanos = 0;
    private boolean cancelled = false;
    /**
     * Cleared by disableSave when retry replaces this task.
     */
    private boolean persistent = true;
    private Thread thread;
    DownloadManager manager;

    public DownloadTask(DownloadObject download, DownloadDatabase database, DownloadManager manager) {
        this.download = download;
        this.database = database;
        this.manager = manager;
        this.handler = new Handler();
    }

    /**
     * Used for the FAILED result of a cancel. It posts onPause and then startNext when a listener
     * is set, and saves the row even when none is.
     */
    private void notifyPaused() {
        if (download.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    download.listener.onPause(download);
                    manager.startNext();
                }
            });
        }
        if (persistent)
            database.updateDownload(download);
    }

    private void handleError(Exception ex) {
        synchronized (lock) {
            // After a cancel any read failure becomes FAILED rather than ERROR, and no error
            // message is stored.
            if (cancelled) {
                download.status = DownloadObject.FAILED;
                notifyPaused();
            } else {
                ex.printStackTrace();
                String error = ex.getMessage();
                download.status = DownloadObject.ERROR;
                download.errorMessage = error;
                if (persistent)
                    database.updateDownload(download);
                if (download.listener != null) {
                    handler.post(new ErrorNotifier(this));

                }
            }
        }
    }

    /**
     * While RUNNING, listener posts are limited to one per 500,000,000 ns (half a second), unless
     * now is set. A skipped post also skips the database write, while with no listener every call
     * writes. Example: calls 0.2 s and 0.4 s after the last post return early, and one at 0.6 s
     * posts and saves.
     */
    private void notifyProgress(boolean now) {
        if (download.listener != null) {
            long ctime = System.nanoTime();
            if (now || ctime - lastUpdateNanos >= 500000000 || download.status != DownloadObject.RUNNING) {
                lastUpdateNanos = ctime;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        download.listener.onUpdate(download);
                    }
                });
            } else
                return;
        }
        if (persistent)
            database.updateDownload(download);
    }

    public void disableSave() {
        persistent = false;
    }

    /**
     * Closing the stream makes the blocking read in run throw, and handleError then reports
     * FAILED. A worker that is still connecting reports it the same way; with no stream and no
     * worker, FAILED is reported here instead.
     */
    public void cancel() {
        cancelled = true;
        try {
            if (input != null)
                input.close();
            else if (thread == null || !thread.isAlive()) {
                download.status = DownloadObject.FAILED;
                notifyPaused();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch (Exception ex) {

        }
    }

    public void start() {
        download.status = DownloadObject.PAUSED;
        if (download.listener != null)
            download.listener.onUpdate(download);
        // Also posts an onUpdate and saves the PAUSED status to the database.
        notifyProgress(true);
        cancelled = false;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        try {
            URL url = new URL(download.link);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);

            // Resumes a partial file. The Range header asks only for the bytes after those on
            // disk, and the file is opened for appending when the server sends that part (206);
            // a server that sends the whole file instead has it written from the start.
            int currentFileSize = 0;
            File file = new File(download.filePath);
            if (file.exists()) {
                // The int cast limits resume offsets to files under 2 GiB, while the Range header
                // uses the full long length.
                currentFileSize = (int) file.length();
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }
            // getResponseCode sends the request. Example: with 1,000 bytes on disk, a 206 reply
            // keeps the offset at 1,000 and appends, and a 200 reply resets it to 0 and
            // overwrites.
            if (currentFileSize != 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                currentFileSize = 0;

            download.progress = currentFileSize;
            // getContentLength is the size of the part sent, so adding the bytes on disk gives the
            // full size; an unknown length counts as -1.
            download.max = connection.getContentLength() + currentFileSize;

            input = new BufferedInputStream(connection.getInputStream());
            download.status = DownloadObject.RUNNING;
            notifyProgress(true);

            // Appends only when resuming, and truncates otherwise.
            FileOutputStream foutput = new FileOutputStream(download.filePath, currentFileSize != 0);
            BufferedOutputStream output = new BufferedOutputStream(foutput, 8192);
            byte data[] = new byte[8192];
            int count, total = currentFileSize;
            boolean failed = false;
            try {
                // Catches a cancel that came while connecting, before anything is written.
                if (cancelled)
                    throw new IOException();

                while ((count = input.read(data, 0, 8192)) >= 0) {
                    synchronized (lock) {
                        if (cancelled)
                            throw new IOException();
                        output.write(data, 0, count);
                        total += count;
                        download.progress = total;
                        notifyProgress(false);
                    }
                }

            } catch (IOException e) {
                handleError(e);
                failed = true;
            } finally {
                output.flush();
                output.close();
                foutput.flush();
                foutput.close();
                input.close();
                // Progress keeps the bytes written so far, which are the bytes a later Range
                // request skips.
                download.progress = total;
            }

            // a cancelled or failed transfer has already been reported
            if (failed) {
                return;
            }

            download.status = DownloadObject.COMPLETED;
            // COMPLETED rows store progress and max as 0.
            download.progress = 0;
            download.max = 0;
            if (persistent)
                database.updateDownload(download);

            if (download.listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        download.listener.onComplete(download);
                        manager.startNext();
                    }
                });
            }
        } catch (Exception ex) {
            // Failures before the copy loop land here, such as a malformed url, a timeout, or an
            // HTTP error status, which makes getInputStream throw.
            handleError(ex);
        }
    }
}

/*
 * Shows a progress notification for each download, keyed by the task id, and holds a partial wake
 * lock while progress events arrive. show creates the notification channel when it is first needed
 * and takes the wake lock if it is not held; cancel removes one notification; release drops the
 * lock. All of it runs on the application context.
 */
package com.valrovo.net.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.valrovo.reader.MyApplication;

/**
 * One progress notification per running download, and a wake lock held while any of them
 * transfers.
 */
public class DownloadNotifier {
    private static final String CHANNEL = "downloads";
    private static DownloadNotifier instance;
    private PowerManager.WakeLock wakeLock;

    /**
     * Synchronized so that callers on two threads cannot create two instances.
     */
    public static synchronized DownloadNotifier getInstance() {
        if (instance == null)
            instance = new DownloadNotifier();
        return instance;
    }

    private NotificationManager manager() {
        NotificationManager nm = (NotificationManager) MyApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel is created the first time it is missing,
        // with low importance.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
        return nm;
    }

    void show(BaseDownloadTask task, int soFar, int total) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) MyApplication.context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reader:download");
        }
        if (!wakeLock.isHeld())
            wakeLock.acquire(10 * 60 * 1000L);
        NotificationCompat.Builder b = new NotificationCompat.Builder(MyApplication.context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(task.getFilename())
                .setOngoing(true)
                .setProgress(total, soFar, total <= 0);
        // Because the task id is the notification id, each update replaces that download's
        // notification, and cancel with the same id removes it.
        manager().notify(task.getId(), b.build());
    }

    public void cancel(int id) {
        manager().cancel(id);
    }

    /** Drops the wake lock; the next progress event takes it again. */
    public void release() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }
}

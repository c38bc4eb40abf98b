/*
 * A started, unbound Android service. For the ACTION_ADD_TO_DOWNLOAD action it takes an Apk from
 * the Intent, wraps it in a DownloadTask saved under the external download directory, and hands it
 * to the shared DownloadQueue. If the queue accepts the task, the task gets a DownloadNotifier
 * listener and starts, and a step-1 report is sent. The last start id is kept so that
 * stopWithLastId stops the service only if no newer start has arrived.
 */
package com.fennelin.ecom.mads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.fennelin.ecom.mads.download.Apk;
import com.fennelin.ecom.mads.download.DownloadNotifier;
import com.fennelin.ecom.mads.download.DownloadQueue;
import com.fennelin.ecom.mads.download.DownloadReport;
import com.fennelin.ecom.mads.download.DownloadTask;
import com.fennelin.ecom.mads.util.ExternalDirUtil;
import com.fennelin.ecom.mads.util.LogUtils;

import java.io.File;

public class DownloadService extends Service {

    public final static String EXTRA_APK = "apk";

    public final static String EXTRA_CLICK_URL = "click_url";

    public final static String EXTRA_NOTIFY_AD = "notify_ad";

    /**
     * Overwritten on every onStartCommand. stopSelf(int) stops the service only when this is the
     * most recent start id.
     */
    private int lastStartId;

    public final static String ACTION_ADD_TO_DOWNLOAD = "add_to_download";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.i("DownloadService", "DownloadService.onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        lastStartId = startId;
        // A null intent carries no work, so this start is stopped right away.
        if (null == intent) {
            stopSelfResult(startId);
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();

        LogUtils.i("DownloadService", "DownloadService.onStart - " + action);

        // Other actions are ignored and the service keeps running until stopped.
        if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
            Apk apk = (Apk) intent.getSerializableExtra(EXTRA_APK);

            if (startDownload(apk)) {
                // The report is sent only when the queue accepted the task, so a rejected add
                // sends nothing.
                DownloadReport.report(1, apk.getAdId(), apk.getPkgName(), null);
            }

        }

        // START_NOT_STICKY means the system does not recreate the service for these commands after
        // its process is killed.
        return START_NOT_STICKY;
    }

    public boolean startDownload(Apk apk) {

        File downloadDir = ExternalDirUtil.getDownloadDir(getPackageName());
        String savePath = downloadDir.getPath();
        DownloadTask job = new DownloadTask(apk, savePath);
        Context context = this;
        DownloadQueue queue = DownloadQueue.getInstance(context);
        if (queue.addTask(job)) {
            // 通知栏显示下载进度
            job.setListener(new DownloadNotifier(this));
            job.start();

            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.i("DownloadService", "DownloadService.onDestroy");
    }

    public void stopWithLastId() {
        stopSelf(lastStartId);
    }
}

/*
 * Turns download task events into status bar notifications and asks the download service to stop
 * once the queue empties after a finish or failure. Each notification is posted under the id
 * DownloadQueue assigned to the task, so one task's updates replace each other. A single
 * Notification.Builder is shared by every task. Start, complete and error set the title and icon,
 * while progress changes only the text and the bar. Completion also launches the package installer
 * and records the package for later install tracking.
 */
package com.fennelin.ecom.mads.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fennelin.ecom.mads.AdGlobals;
import com.fennelin.ecom.mads.service.DownloadService;

import java.io.File;

/**
 * 下载监听器，监听下载的完成、下载的过程中，以及下载的错误
 * 
 */
public class DownloadNotifier implements DownloadListener {

	private NotificationManager notificationManager = null;
	/**
	 * Reused across notifications, so any field set for one task carries into the next build
	 * unless it is overwritten.
	 */
	private Notification.Builder notificationBuilder;
	private DownloadQueue queue = null;
	private DownloadService service;
	private Context appContext;

	public DownloadNotifier(DownloadService service) {
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		queue = DownloadQueue.getInstance(service);
		this.service = service;
		appContext = service.getApplicationContext();
		notificationBuilder = new Notification.Builder(appContext);
	}

	@Override
	public void onComplete(DownloadTask task) {
		// The notification must be posted before removeTask, because getTaskId looks the id up in
		// the queue and the entry is gone after removal.
		showCompleteNotification(task);
		queue.removeTask(task);
		// The size check follows removal so the finished task no longer counts; the service is
		// asked to stop when this was the last task.
		if (queue.getSize() == 0) {
			service.stopWithLastId();
		}
	}

	@Override
	public void onStart(DownloadTask task) {
		showStartNotification(task);
	}

	@Override
	public void onError(DownloadTask task) {
		showErrorNotification(task);

		queue.removeTask(task);

		if (queue.getSize() == 0) {
			service.stopWithLastId();
		}
	}

	@Override
	public void onProgress(DownloadTask task) {
		// Progress runs from 0 to 100, matching the bar maximum passed to setProgress.
		notificationBuilder.setContentText("正在下载 " + task.getProgress() + " %");
		notificationBuilder.setProgress(100, task.getProgress(), false);
		Notification notification = notificationBuilder.build();
		notificationManager.notify(queue.getTaskId(task), notification);
	}

	/**
	 * 下载开始时显示通知
	 */
	private void showStartNotification(DownloadTask task) {
		notificationBuilder.setContentTitle(task.getApk().getName());
		notificationBuilder.setContentText("正在下载 0%");
		notificationBuilder.setProgress(100, 0, false);
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		Notification notification = notificationBuilder.build();
		notificationManager.notify(queue.getTaskId(task), notification);
	}

	/**
	 * 下载结束时显示通知，通知操作为安装
	 */
	private void showCompleteNotification(DownloadTask task) {
		//开始安装
		Uri uri = Uri.fromFile(new File(task.getSavePath(), task.getApk().getName()));
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		// The installer opens immediately, and the same intent backs the notification tap so the
		// user can reopen it.
		service.startActivity(install);
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, install, 0);
		if (!TextUtils.isEmpty(task.getApk().getPkgName())) {
			AdGlobals.ensureInitialized();
			// The entry is the package name, then "&", then the ad id, with an empty ad id when
			// none is set, giving for example "a.b&". DownloadQueue accepts only strings that
			// contain "&".
			queue.addPendingUrl(task.getApk().getPkgName()+"&"+((task.getApk().getAdId()==null)?"":task.getApk().getAdId()));
		}
		
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		notificationBuilder.setContentTitle(task.getApk().getName());
		notificationBuilder.setContentText("下载完成 点击安装");
		notificationBuilder.setProgress(100, 100, false);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(contentIntent);
		Notification notification = notificationBuilder.build();
		notificationManager.notify(queue.getTaskId(task), notification);
	}

	/**
	 * 下载失败时显示通知
	 */
	private void showErrorNotification(DownloadTask task) {
		// Tapping the failure notification sends an ACTION_APP_ERROR intent.
		Intent errorIntent = new Intent(Intent.ACTION_APP_ERROR);
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, errorIntent, 0);
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		notificationBuilder.setContentTitle(task.getApk().getName());
		notificationBuilder.setContentText("下载失败 " + task.getProgress() + " %");
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(contentIntent);
		Notification notification = notificationBuilder.build();
		notificationManager.notify(queue.getTaskId(task), notification);
	}
}

/*
 * Process-wide singleton that tracks active download tasks, their notification ids, and the
 * packages waiting to be installed. startDownload hands an Apk to DownloadService through an
 * Intent extra. addTask, getTaskId and removeTask manage the active tasks and the ids that
 * DownloadNotifier posts under. The task list and id map are guarded by one ReentrantLock, while
 * pending entries sit in a separate list outside the lock.
 */
package com.fennelin.ecom.mads.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fennelin.ecom.mads.service.DownloadService;
import com.fennelin.ecom.mads.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 下载队列，管理下载任务及等待安装的应用
 * 
 */
public class DownloadQueue {
	private static DownloadQueue instance;
	private Context context;
	private ArrayList<DownloadTask> tasks;
	private ArrayList<String> pendingUrls;
	private Map<String,Integer> taskIds = new HashMap<String,Integer>();
	/**
	 * Ids count up from just above this value, and each new task gets the next one.
	 */
	private int lastTaskId = 668668;
	private Lock lock = new ReentrantLock();


	private DownloadQueue(Context context) {
		this.context = context;
		tasks = new ArrayList<DownloadTask>();
		pendingUrls = new ArrayList<String>();
	}

	/**
	 * The first caller's Context is kept for the life of the process; later calls ignore their
	 * argument.
	 */
	public synchronized static DownloadQueue getInstance(Context context) {
		if (null == instance)
			instance = new DownloadQueue(context);
		return instance;
	}

	public void startDownload(Apk apk) {
		Intent downloadService = new Intent(context, DownloadService.class);
		downloadService.setAction(DownloadService.ACTION_ADD_TO_DOWNLOAD);
		downloadService.putExtra(DownloadService.EXTRA_APK, apk);
		context.startService(downloadService);
	}

	public boolean addTask(DownloadTask task) {
		lock.lock();
		try {
			// Duplicates are detected by real URI, so a second request for the same URI returns
			// false and gets no new id.
			for (DownloadTask t : tasks) {
				if (t.getApk().getRealUri().equals(task.getApk().getRealUri()))
					return false;
			}
			tasks.add(task);
			// ids are never reused, so a running task keeps its own notification
			taskIds.put(task.getApk().getRealUri(), ++lastTaskId);
			return true;
		} finally {
			lock.unlock();
		}
	}

	public void removeTask(DownloadTask task) {
		lock.lock();
		try {
			tasks.remove(task);
			taskIds.remove(task.getApk().getRealUri());
		} finally {
			lock.unlock();
		}
	}

	public int getTaskId(DownloadTask task) {
		lock.lock();
		try {
			// The task must still be in the queue; after removeTask the map has no entry, and
			// unboxing the null result throws.
			return taskIds.get(task.getApk().getRealUri());
		} finally {
			lock.unlock();
		}
	}

	public int getSize() {
		return tasks.size();
	}

	public void addPendingUrl(String pkg) {
		if (LogUtils.isDebug()) {
			LogUtils.d("AdBroadcastReceiver", "add " +pkg);
		}
		// Requiring "&" guarantees that the prefix lookups below always find a separator.
		if (!TextUtils.isEmpty(pkg) && pkg.contains("&"))
			pendingUrls.add(pkg);
	}

	public void removePendingUrl(String pkg) {
		if (!TextUtils.isEmpty(pkg)) {
			for (Iterator<String> iterator = pendingUrls.iterator(); iterator.hasNext();) {
				String url = iterator.next();
				// Only the part before the first "&" is compared, so "a.b&7" matches a query of
				// "a.b", and only the first match is removed.
				if (url.substring(0,url.indexOf("&")).equals(pkg)) {
					iterator.remove();
					if (LogUtils.isDebug()) {
						LogUtils.d("AdBroadcastReceiver", "remove " +pkg);
					}
					break;
				}
			}
		}
	}
	
	public String findPendingUrl(String pkg) {
		if (!TextUtils.isEmpty(pkg)) {
			for (Iterator<String> iterator = pendingUrls.iterator(); iterator.hasNext();) {
				String url = iterator.next();
				if (LogUtils.isDebug())
					LogUtils.d("AdBroadcastReceiver", "find "+" "+url+" /// "+url.substring(0,url.indexOf("&")));
				
				// Returns the whole stored entry, ad id included; the method returns null when
				// nothing matches or pkg is empty.
				if (url.substring(0,url.indexOf("&")).equals(pkg)) {
					return url;
				}
			}
		}
		return null;
	}

}

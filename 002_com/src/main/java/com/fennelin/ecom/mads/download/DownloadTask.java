/*
 * Holds the state of one APK download: the target Apk, the save directory, the sizes and the
 * percentage. start creates a DownloadWorker for this task and executes it. setDownloadedSize
 * recomputes the percentage, and the notify methods forward events to the listener. notifyComplete
 * and notifyProgress read the worker, so start must run before either is called.
 */
package com.fennelin.ecom.mads.download;

/**
 * 下载任务。
 * 
 */
public class DownloadTask {
	private Apk apk;
	private DownloadWorker worker;
	private int progress;
	private DownloadListener listener;
	private String savePath;
	private long totalSize;
	private long downloadedSize;

	public DownloadTask(Apk apk,String savePath) {
		this.apk = apk;
		this.savePath = savePath;
		progress = 0;
	}
	
	public Apk getApk() {
		return apk;
	}
	
	public String getSavePath() {
		return savePath;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
		int beforeProgress = progress;
		// an unknown (-1) or zero total size leaves the progress at 0
		progress = totalSize > 0 ? (int)((downloadedSize * 100) / totalSize) : 0;
		// The listener fires only when the whole percentage changes, not on every chunk.
		if (progress != beforeProgress) {
			notifyProgress();
		}
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	public void start() {
		worker = new DownloadWorker(this);
		worker.execute();
	}

	public void notifyStart() {
		if (null != listener)
			listener.onStart(this);
		progress = 0;
	}

	public void notifyError() {
		if (null != listener)
			listener.onError(this);
		progress = 0;
	}

	public void notifyComplete() {
		// After cancellation, the listener is not told of completion and progress stays unchanged.
		if (!worker.isCancelled()) {
			if (null != listener)
				listener.onComplete(this);
			progress = 100;
		}
	}

	public void notifyProgress() {
		if (!worker.isCancelled()) {
			if (null != listener)
				listener.onProgress(this);
		}
	}
	
	/**
	 * Equality follows the Apk and so its realUri, which lets DownloadQueue.removeTask remove a
	 * task through any equal instance.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((apk == null) ? 0 : apk.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadTask other = (DownloadTask) obj;
		if (apk == null) {
			if (other.apk != null)
				return false;
		} else if (!apk.equals(other.apk))
			return false;
		return true;
	}
}

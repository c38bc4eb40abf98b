package com.fennelin.ecom.mads.download;

/**
 * Events of one DownloadTask, from start through progress to completion or error.
 */
public interface DownloadListener {

	void onStart(DownloadTask task);

	void onProgress(DownloadTask task);

	void onComplete(DownloadTask task);

	void onError(DownloadTask task);
}

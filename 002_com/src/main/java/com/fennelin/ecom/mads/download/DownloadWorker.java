/*
 * Downloads an APK for a DownloadTask over HTTP GET into the task's save directory. As an
 * AsyncTaskEx, its background step calls the static download. Afterwards it reports step 3 and
 * calls notifyComplete, or on any exception it reports step 2 with the error text and calls
 * notifyError. The static download records the content length as the total size, may rename the
 * APK from the connection's URL path, and rejects names that resolve outside the save directory.
 * It then streams the body while adding each chunk to the task's downloaded size.
 */
package com.fennelin.ecom.mads.download;

import android.text.TextUtils;

import com.fennelin.ecom.mads.AsyncTaskEx;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络接口下载
 */
public class DownloadWorker extends AsyncTaskEx<Void, Object, Void> {

    private static String TAG = "DownloadTask";


    private DownloadTask job;


    public DownloadWorker(DownloadTask job) {
        this.job = job;
    }

    public static Boolean download(DownloadTask job) throws IOException {

        Apk apk = job.getApk();
        String downloadDirectory = job.getSavePath();

        // 打开网络连接
        URL url = new URL(apk.getRealUri());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(120 * 1000);
        conn.setReadTimeout(120 * 1000);
        conn.setRequestMethod("GET");
        conn.connect();
        // getContentLength returns -1 when the server sends no length, so the recorded total can
        // be -1.
        job.setTotalSize(conn.getContentLength());
        LogUtils.i(TAG, "Download Directory: " + downloadDirectory);

        String apkName = apk.getName();
        // 文件名不可用时，利用服务器重定向url的最后部分来命名
        if (TextUtils.isEmpty(apkName) || apkName.indexOf("?") > 0 || apkName.indexOf(".") == -1 || apkName.length() > 100) {
            String path = conn.getURL().getFile();
            if (!TextUtils.isEmpty(path)) {
                int lastIdx = path.lastIndexOf("/");
                if (lastIdx != -1 && lastIdx < path.length() - 1) {
                    String temp = path.substring(lastIdx + 1);
                    if (!temp.equals(apk.getName())) {
                        apk.setName(temp);
                    }

                }
            }
        }

        File localFile = new File(downloadDirectory, apk.getName());
        // A null save path makes both localFile and baseDir relative to the process working
        // directory.
        File baseDir = new File(downloadDirectory == null ? "" : downloadDirectory);
        // Canonical paths resolve ".." and symbolic links, so a name like "../x.apk" fails the
        // prefix check. The download then stops with an IOException before anything is written.
        if (!isInsideDirectory(baseDir, localFile)) {
            conn.disconnect();
            throw new IOException("Invalid download file name: " + apk.getName());
        }
        if (localFile.exists()) {
            localFile.delete();
        }
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(localFile);
            InputStream is = conn.getInputStream();
            if (null == is) {
                throw new NullPointerException("HttpURLConnection get inputStream is null");
            }
            // notifyStart fires only after the output file and input stream are open, so a request
            // that failed earlier never signals a start.
            job.notifyStart();
            byte[] buffer = new byte[1024];
            int temp = 0;
            // The loop ends when read returns -1 at end of stream. Progress grows by each chunk of
            // up to 1024 bytes.
            while ((temp = is.read(buffer)) > 0) {// 循环从输入流读取
                // buffer字节
                fos.write(buffer, 0, temp);// 将buffer中的字节写入本地文件
                job.setDownloadedSize(job.getDownloadedSize() + temp);
            }
        } finally {
            if (null != fos) {
                fos.close();
            }
            if (null != conn)
                conn.disconnect();
        }
        return true;
    }

    /**
     * Appending the separator keeps a base of "/sdcard/dl" from matching a file in "/sdcard/dl2".
     * The directory itself does not count as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            DownloadWorker.download(job);
            DownloadReport.report(3, job.getApk().getAdId(), job.getApk().getPkgName(), null);
            job.notifyComplete();

        } catch (Exception e) {
            DownloadReport.report(2, job.getApk().getAdId(), job.getApk().getPkgName(), e.toString());
            job.notifyError();
            ExceptionReporter.getInstance().report(e);
            LogUtils.e(TAG, "Download file faild!", e);
        }
        return null;
    }
}

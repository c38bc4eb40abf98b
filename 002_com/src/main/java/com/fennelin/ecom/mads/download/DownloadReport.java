/*
 * Sends download-progress statistics to a stat endpoint from a background task, adding in earlier
 * events that failed to send. Each report builds one JSON object of ad, package, step and device
 * fields. The background task reads the cache file in the app's files directory as a JSON array,
 * appends the new object, and posts the whole array as the form field "data". A successful post
 * deletes the cache file. A failed post or an IOException appends only the new object as one line,
 * so earlier lines stay for the next attempt. AdGlobals.appContext must be set before any report
 * runs.
 */
package com.fennelin.ecom.mads.download;

import android.text.TextUtils;

import com.fennelin.ecom.mads.AdGlobals;
import com.fennelin.ecom.mads.AsyncTaskEx;
import com.fennelin.ecom.mads.SDKInitial;
import com.fennelin.ecom.mads.util.HttpUtil;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载统计
 */
public class DownloadReport {

    /**
     * Stored by setIds and sent as "muid"; a null value is sent as an empty string.
     */
    private static String muId;

    private static String mmId;

    /**
     * The argument order is reversed from the field order: the first argument goes to mmId and the
     * second to muId. The values are used by every later report until the next call.
     */
    public static void setIds(String mmId, String muId) {
        DownloadReport.muId = muId;
        DownloadReport.mmId = mmId;
    }

    /**
     * step is a stage code. In the shown callers, 1 is sent when DownloadService queues a
     * download, 3 when DownloadWorker finishes, and 2 when it fails, with desc holding the
     * exception text. The method returns at once and the network work runs on the task.
     */
    public static void report(final int step, String adId, String pkgName, String desc) {

        // A JSONException while filling fields is only printed, so a partly filled object is still
        // queued and sent.
        JSONObject params = new JSONObject();
        try {
            params.put("adid", adId);
            params.put("pkn", pkgName);
            params.put("step", step);
            // "des" is left out entirely when desc is null or empty.
            if (!TextUtils.isEmpty(desc))
                params.put("des", desc);
            params.put("an", SDKUtils.getAppName());
            params.put("os", 1);
            params.put("av", SDKUtils.getAppVersion());
            params.put("pn", SDKUtils.getPackageName());
            params.put("mid", SDKUtils.getDeviceId());
            params.put("ver", "2.3.3");
            params.put("cid", SDKInitial.getChannelID());
            params.put("ver", "2.3.3");
            params.put("nett", String.valueOf(SDKUtils.getNetworkType()));
            params.put("mob", SDKUtils.getMobileNumber());
            params.put("mmid", mmId == null ? "" : mmId);
            params.put("muid", muId == null ? "" : muId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The task captures step for logging and to decide whether to attach error text;
        // onPostExecute does nothing with the result.
        new AsyncTaskEx<JSONObject, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(JSONObject... params) {

                Map<String, String> parameters = new HashMap<String, String>();

                // readCache returns null when the file is missing or any line fails to parse.
                // jsonArray then stays null and a fresh array is used, so this send carries only
                // the new event.
                String json = readCache();
                JSONArray jsonArray = null;

                try {
                    if (!TextUtils.isEmpty(json)) {
                        if (LogUtils.isDebug())
                            LogUtils.d("DownloadReport", "read cache jason = " + json);
                        jsonArray = new JSONArray(json);
                    }
                } catch (JSONException e) {
                    LogUtils.d("DownloadReport", "read cache data foramt jason array error");
                }

                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                }

                try {
                    // Example: with two cached events the posted array holds three objects, the
                    // new one last.
                    jsonArray.put(params[0]);

                    if (LogUtils.isDebug())
                        LogUtils.d("DownloadReport", "send data " + jsonArray.toString());

                    parameters.put("data", jsonArray.toString());

                    // Success deletes the whole file, because every cached line went out in this
                    // post.
                    if (HttpUtil.postForm("http://adm.example/dadstat", parameters)) {
                        cleanCache();
                        if (LogUtils.isDebug())
                            LogUtils.d("DownloadReport", "send download statistics success step = " + step);
                    } else {
                        if (LogUtils.isDebug())
                            LogUtils.d("DownloadReport", "send download statistics fail");
                        // Only the new event is appended. Earlier lines were never removed, so the
                        // file again holds every unsent event.
                        cacheData(params[0].toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // Only for step 1 is the exception text written into "des" before caching,
                    // replacing any desc the caller gave.
                    if (step == 1) {
                        try {
                            params[0].put("des", e.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    cacheData(params[0].toString());
                }

                // The result is always true and is ignored by onPostExecute.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {

            }
        }.execute(params);

    }


    /**
     * Deletes the single cache file. A failed delete is only logged, so the same events would be
     * posted again next time.
     */
    private static void cleanCache() {
        File dir = AdGlobals.appContext.getFilesDir();
        File cacheFile = new File(dir, "es_download_st_cache");
        if (cacheFile.exists()) {
            if (cacheFile.delete()) {
                LogUtils.d("DownloadReport", "clean cache success");
            } else {
                LogUtils.d("DownloadReport", "clean cache fail");
            }
        }
    }

    /**
     * Appends one JSON object per line in the platform default charset and creates the file if
     * needed. readCache depends on this one-object-per-line layout. An IOException is printed and
     * the event is not stored.
     */
    private static void cacheData(String data) {

        if (TextUtils.isEmpty(data))
            return;

        if (LogUtils.isDebug())
            LogUtils.d("DownloadReport", "cache data " + data);

        BufferedWriter bufferedWriter = null;
        try {
            File dir = AdGlobals.appContext.getFilesDir();
            File file = new File(dir, "es_download_st_cache");
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            bufferedWriter.write(data);
            bufferedWriter.newLine();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds a JSON array string from the line-per-object file. An empty file gives "[]". The
     * method returns null if the file is absent or unreadable, or if any line is not a JSON
     * object.
     */
    private static String readCache() {

        BufferedReader bufferedReader = null;
        try {
            File dir = AdGlobals.appContext.getFilesDir();
            File file = new File(dir, "es_download_st_cache");
            if (!file.exists())
                return null;
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String read;
            JSONArray jsonArray = new JSONArray();
            while ((read = bufferedReader.readLine()) != null) {

                jsonArray.put(new JSONObject(read));

            }

            return jsonArray.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return null;
    }
}

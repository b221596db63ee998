/*
 * Downloads one URL over HttpURLConnection into a local file on an AsyncTask and reports prepare,
 * progress, success, failure and cancel to a DownLoadListener. start() builds a new task and
 * executes it with the current downloadUrl; path, name and timeout are read when the task runs.
 * Bytes go to path + ".temp" on the background thread. On success the temp file is renamed to path
 * + suffix; on failure or cancel it is deleted. errorCode is shared between the background work
 * and the callbacks and is reset at the start of each task.
 */
package com.rennevan.xfvpn.common;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.rennevan.xfvpn.data.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 下载文件任务
 */
public class DownLoadFileTask {

    /**
     * Codes passed to onError; errorCode holds -1 while no error has been recorded.
     */
    public static final int ERROR_TIMEOUT = 0;
    public static final int ERROR_FILENOTFOUND = 1;
    public static final int ERROR_IO = 2;
    /**
     * 15000, the default value handed to Common.setHttpURLConnection.
     */
    public static final int TIMEOUT_DOWNLOAD = 15 * 1000;
    private static final String TAG = "DownLoadFileTask";

    private AsyncTask<String, Integer, Boolean> mTask;
    private DownLoadListener mDownLoadListener;
    private String downloadUrl;
    private String filepath;
    private String filename;
    private String filesuffix = ".data";
    private int errorCode;
    private int timeout = TIMEOUT_DOWNLOAD;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isRunning() {
        // Stays true after a task has finished, because start() only replaces mTask and nothing
        // clears it; only cancel() makes this false.
        return (mTask != null && !mTask.isCancelled());
    }

    public void setFileSuffix(String filesuffix) {
        this.filesuffix = filesuffix;
    }

    public void setFileName(String filename) {
        this.filename = filename;
    }

    public void setFilePath(String filepath) {
        this.filepath = filepath;
    }

    public String getDownloadFilePath() {
        // This is only the final path after start() has run, because doInBackground fills in a
        // missing path and file name.
        return filepath + filename + filesuffix;
    }

    public void setDownLoadListener(DownLoadListener listener) {
        this.mDownLoadListener = listener;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String mDownloadUrl) {
        this.downloadUrl = mDownloadUrl;
    }

    public void cancel() {
        if (mTask != null) {
            // cancel(true) also interrupts the background thread, and onCancelled then runs
            // instead of onPostExecute.
            mTask.cancel(true);
        }
    }

    public void start() {
        // A running task is cancelled, but start() does not wait for it. The old task's callbacks
        // still fire, each with its own path.
        if (isRunning()) {
            cancel();
        }
        mTask = new AsyncTask<String, Integer, Boolean>() {
            private String path;

            @Override
            protected Boolean doInBackground(String... params) {
                HttpURLConnection connection = null;
                InputStream in = null;
                FileOutputStream out = null;
                // Stays true unless an exception is caught during the transfer; a failure while
                // closing only sets errorCode.
                Boolean bool = true;
                if (TextUtils.isEmpty(filename)) {
                    filename = "" + System.currentTimeMillis();
                }
                if (TextUtils.isEmpty(filepath)) {
                    filepath = getDefaultRootDir();
                }
                FileUtil.createDir(filepath);
                // Kept by this task alone, so a second start() neither appends the name again nor
                // changes the path that this task's callbacks use.
                path = filepath + filename;
                File file = new File(path + ".temp");
                // A temp file left by an earlier run is removed, so the new download starts from
                // an empty file.
                if (file.exists()) {
                    file.delete();
                }
                // SocketTimeoutException and FileNotFoundException are subclasses of IOException,
                // so they are caught before it to keep their own error codes.
                try {
                    file.createNewFile();
                    out = new FileOutputStream(file);
                    URL url = new URL(params[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection = Common.setHttpURLConnection(connection, timeout);
                    in = connection.getInputStream();

                    // getContentLength returns -1 when the server sends no length, and that value
                    // goes to Common.getPercent unchanged.
                    int sum_length = connection.getContentLength();
                    int t_length = 0;
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = in.read(buffer)) != -1) {
                        t_length += length;
                        // After cancel, the loop keeps reading to end of stream but discards the
                        // bytes. The task asks about itself, as a later start() replaces mTask.
                        if (!isCancelled()) {
                            out.write(buffer, 0, length);
                            publishProgress(Common.getPercent(t_length, sum_length));
                        }
                    }
                    if (!isCancelled()) {
                        out.flush();
                    }
                } catch (SocketTimeoutException e) {
                    LogUtil.e("DownLoadFileTask-doInBackground-SocketTimeoutException-e>", e);
                    errorCode = ERROR_TIMEOUT;
                    bool = false;
                } catch (FileNotFoundException e) {
                    LogUtil.e("DownLoadFileTask-doInBackground-FileNotFoundException-e>", e);
                    errorCode = ERROR_FILENOTFOUND;
                    bool = false;
                } catch (IOException e) {
                    LogUtil.e("DownLoadFileTask-doInBackground-IOException-e>", e);
                    errorCode = ERROR_IO;
                    bool = false;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        LogUtil.e("DownLoadFileTask-doInBackground-IOException-e>", e);
                        errorCode = ERROR_IO;
                    }
                }
                return bool;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground and clears any code left by an
                // earlier task.
                errorCode = -1;
                if (mDownLoadListener != null) {
                    mDownLoadListener.onPrepare();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // With filepath "/d/", filename "a" and suffix ".data", "/d/a.temp" is passed to
                // renameFileName together with "/d/a.data". filesuffix is read here, so a
                // setFileSuffix call during the download changes the final name.
                if (result) {
                    FileUtil.renameFileName(path + filesuffix, path + ".temp");
                    if (mDownLoadListener != null) {
                        mDownLoadListener.onFinished();
                    }
                } else {
                    FileUtil.deleteFile(path + ".temp");
                    if (mDownLoadListener != null) {
                        mDownLoadListener.onError(errorCode);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (mDownLoadListener != null) {
                    // values[0] is the percent that doInBackground published for the bytes written
                    // so far.
                    mDownLoadListener.onUpdate(values[0]);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Removes the partial temp file; after the cancel, the loop in doInBackground
                // stopped writing to it.
                FileUtil.deleteFile(path + ".temp");
                if (mDownLoadListener != null) {
                    mDownLoadListener.onCancel();
                }
            }
        };
        mTask.execute(downloadUrl);
    }

    public static void deleteFile() {
        // Applies FileUtil.deleteDir to the whole default download directory when it exists, so
        // completed downloads stored there go too.
        String filePath = FileUtil.getDataRootDir(false) + File.separator + Config.FILE_DOWNLOAD_DIR;
        if (FileUtil.isFileExit(filePath)) {
            FileUtil.deleteDir(new File(filePath));
        }
    }

    /**
     * 下载文件夹目录
     */
    public static String getDefaultRootDir() {
        return FileUtil.getDataRootDir(false) + File.separator + Config.FILE_DOWNLOAD_DIR;
    }

    /**
     * Called from the task's main-thread hooks: onPrepare before the transfer, onUpdate for each
     * written buffer, then one of onFinished, onError or onCancel.
     */
    public interface DownLoadListener {
        void onPrepare();

        void onFinished();

        void onError(int code);

        void onUpdate(int percent);

        void onCancel();
    }
}

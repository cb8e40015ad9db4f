/*
 * Downloads a URL to a file path on a background thread, called as execute(url, path), and reports
 * to a FileCallBack on the UI thread. Progress reaches onProgressUpdate in two shapes: one start
 * call carrying (0, total length), then one call per chunk carrying the running byte count. The
 * length of the values array tells the two apart. The final status string goes to onTaskComplete.
 */
package com.renrovia.amtbtn.Get_web_data.Download.DownloadFile;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//下載檔案:execute(網址, 存放路徑)
public class DownloadFile extends AsyncTask<String, Integer, String> {

    private FileCallBack fileCallBack;

    public DownloadFile(FileCallBack fileCallBack) {
        this.fileCallBack = fileCallBack;
    }

    @Override
    protected String doInBackground(String... params) {
        File file = new File(params[1]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // A non-200 reply returns before the output file is opened, so nothing is written, and
            // the message carries the status code, e.g. 404.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "下載失敗:" + connection.getResponseCode();
            }
            // getContentLength gives -1 when the server sends no length, so onStart can receive a
            // negative maximum.
            int max = connection.getContentLength();
            //onStart
            publishProgress(0, max);
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int count = 0;
            int read;
            try {
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The running total goes out as a single value, which onProgressUpdate routes
                    // to onDownloading; e.g. after three full 4096-byte reads the count is 12288.
                    count += read;
                    //onDownloading
                    publishProgress(count);
                }
            } finally {
                output.close();
                input.close();
                connection.disconnect();
            }
            return "下載完成";
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O failure the partly written file is removed, so no truncated file is left
            // at the target path.
            file.delete();
            return "下載失敗";
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length == 2) {
            fileCallBack.onStart(values[0], values[1]);
        } else {
            fileCallBack.onDownloading(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        fileCallBack.onTaskComplete(result);
    }
}

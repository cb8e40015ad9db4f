/*
 * Receives a task's start and maximum, running count and result string.
 */
package com.renrovia.amtbtn.Get_web_data.Download.DownloadFile;

public interface FileCallBack {

    void onStart(int start, int max);

    void onDownloading(int count);

    void onTaskComplete(String result);

}

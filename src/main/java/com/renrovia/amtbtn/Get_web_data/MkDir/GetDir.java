/*
 * Creates a folder under the sdcard path when it is missing and tests whether a named file exists
 * in a fixed pdf folder.
 */
package com.renrovia.amtbtn.Get_web_data.MkDir;

import android.util.Log;

import java.io.File;

public class GetDir implements Dir_connect {
    /**
     * 路徑
     */
    private String PathName;
    /**
     * 資料夾
     */
    private File myfile;
    private String FileName;

    public GetDir(String pathName, String fileName) {
        this.PathName = pathName;
        this.FileName = fileName;

    }

    @Override
    public void checkPath() {

        // A relative path with no leading slash, resolved against the working directory, unlike
        // the absolute path in checkFile.
        myfile = new File("sdcard/" + PathName);
        if (!myfile.exists()) {
            // mkdir creates only the last path segment, and its result is ignored.
            myfile.mkdir();
        } else {
            Log.d("Path", "Path is exists");
        }

    }

    @Override
    public boolean checkFile() {

        // Uses a fixed folder and FileName only; PathName and checkPath play no part here.
        myfile = new File("/sdcard/amtbtn_t2/pdf/"+FileName);
        if (myfile.exists()) {
            Log.d("File status", "File is exists");

        } else {
            Log.d("File status", "File isn't exists");

        }
        return myfile.exists();
    }

}

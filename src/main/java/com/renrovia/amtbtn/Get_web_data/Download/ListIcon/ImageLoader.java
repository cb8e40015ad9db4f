/*
 * Loads list icons by URL in three tiers. It checks a static in-memory cache shared by all loaders
 * first, then a file under sdcard/amtbtn/cache named by the URL's hash code, and last downloads
 * into that file. A memory hit is shown at once on the caller's thread. Otherwise a new thread
 * fetches and decodes the bitmap, stores it in memory, and posts the display back to the main
 * looper through the handler. show hides the progress bar whether or not a bitmap was obtained.
 */
package com.renrovia.amtbtn.Get_web_data.Download.ListIcon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//列表圖示:先找記憶體,再找sdcard/amtbtn/cache,最後下載
public class ImageLoader {
    /**
     * Static, so a bitmap fetched by one loader instance is found by every other instance.
     */
    private static MemoryCache memoryCache = new MemoryCache();
    private File cacheDir = new File("sdcard/amtbtn/cache");
    private Handler handler;

    public ImageLoader(Context context) {
        // The handler is bound to the main looper so that show, which touches views, runs on the
        // UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public void displayImage(final String url, final ImageView imageView, final ProgressBar progressBar) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            show(bitmap, imageView, progressBar);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                // Failed loads are not put in memory, so a later call for the same URL tries
                // again.
                if (bitmap != null) memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(bitmap, imageView, progressBar);
                    }
                });
            }
        }).start();
    }

    private void show(Bitmap bitmap, ImageView imageView, ProgressBar progressBar) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
        progressBar.setVisibility(View.GONE);
    }

    private Bitmap getBitmap(String url) {
        // The file name is the decimal String.hashCode of the URL, which can be negative, e.g.
        // "-1234".
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            // An existing cache file skips the download and is decoded directly.
            if (!file.exists()) {
                InputStream input = new URL(url).openStream();
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                try {
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    output.close();
                    input.close();
                }
            }
            // decodeFile returns null for bytes it cannot decode, and that null is returned
            // without the file being deleted.
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            Log.e("ImageLoader", url, e);
            // Any exception during download or decode deletes the cache file, so the next call
            // downloads it again.
            file.delete();
            return null;
        }
    }
}

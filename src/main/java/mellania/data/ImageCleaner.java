/*
 * Deletes files in the app storage directory whose name holds an id that has no matching article
 * row, then starts a text-only news refresh. Storage is scanned once on a background thread, and
 * each file's id is checked with a single query. Directories are skipped.
 */
package mellania.data;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileFilter;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.net.NewsTextRefresher;

public class ImageCleaner extends AsyncTask<Void, Void, Void> {
    public static final String TAG = "ImageCleaner";

    public synchronized void kickOff() {
        // From Honeycomb on, the task runs on the parallel thread pool rather than the default
        // serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute(null, null, null);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        File storage = Util.instance().getStorage();
        File[] files = storage.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });
        if (files != null) {
            for (File file : files) {
                String filename = file.getName();
                try {
                    int dot = filename.indexOf('.');
                    // The id sits between the first character and the first dot, so "a17.jpg"
                    // gives 17. A name with no dot, or with a non-numeric middle, throws; the
                    // exception is only logged and the file is kept.
                    int id = Integer.parseInt(filename.substring(1, dot));
                    Cursor c = DB.instance().getReadableDatabase()
                            .query(DB._article._T, new String[]{"_id"},
                                    "_id=" + id, null, null, null, null);
                    // Zero rows means no article has this id, so the file is removed.
                    if (c.getCount() == 0) {
                        LogDog.i(TAG, "Delete " + filename);
                        file.delete();
                    }
                    c.close();
                } catch (Exception e) {
                    LogDog.e(TAG, "Failed to check file " + filename);
                }
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread after the scan and chains into NewsTextRefresher with no toast and no
     * single category.
     */
    @Override
    protected void onPostExecute(Void result) {
        // 默认：无提示的自动下载新闻（只包括文字）
        new NewsTextRefresher(false, -1).kickOff();
    }
}

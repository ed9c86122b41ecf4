/*
 * Downloads blog text in the background. It first cleans up blog data, then refreshes each
 * subscribed blog category with a refresher chosen by its _ename, then fetches the content of
 * every waiting blog header, and finally vacuums the database at most once a day. It uses the same
 * newest-instance rule as BBSTextRefresher through its own static _instance. When it finishes, it
 * either ends the update chain or hands over to ImageDownloader.
 */
package mellania.net;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.net_local.BlogCategoryRefresher;
import mellania.net_local.BlogFocusRefresher;
import mellania.net_local.BlogHeaderRefresher;
import mellania.net_local.MyBlogVerifier;

/**
 * 下载博客帖子文本
 *
 * 一启动则一直进行，直到主动停止或无更多
 */
public class BlogRefresher extends AsyncTask<Void, Void, Void> {
    static final String TAG = "WXC.BlogRefresher";
    /**
     * The latest constructed instance. Older instances refuse to start, and their loops stop once
     * this field changes.
     */
    static BlogRefresher _instance = null;
    private boolean _showToast;
    private int _arg_category_id = -1;

    public BlogRefresher(boolean showToast, int category_id) {
        _instance = this;
        _showToast = showToast;
        _arg_category_id = category_id;
    }

    public synchronized void kickOff() {
        if (_instance != this) { // 若已有更新的实例，则不启动旧的
            LogDog.i(TAG, "stop because newer instance is created");
            return;
        }

        LogDog.i(TAG, "Start BlogRefresher");
        if (_showToast) Util.instance().showToast(R.string.refresh_blog_start);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (_instance == this) {
            _instance = null;
        }
        if (_showToast) {
            Util.instance().showToast(R.string.refresh_blog_end);
        }

        // 若网络状况不好，以后再尝试下载图片
        if (!Util.instance().networkOk(Util.CHECK_NET_IMAGE)) {
            Util.instance().releaseWakeLock();
            Util.instance().setPref(Util.PREF_LAST_UPDATE, Util.instance().getTimeString()); // 标记更新结束时间
        } else {
            new ImageDownloader(_showToast).kickOff(); // 下载新内容帖子的图片
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 自动清理，在下载之前进行
        DB.instance().autoCleanup(CategoryTable.CTYPE_BLOG);

        // 先下载所有分区的首页
        // 例如focus, diary列表
        String where = "_type=" + CategoryTable.CTYPE_BLOG;
        if (_arg_category_id > 0) where += " AND _id=" + _arg_category_id;
        Cursor c = DB.instance().query(DB._category, where, "_id");
        BlogCategoryRefresher cr = new BlogCategoryRefresher();
        while (c.moveToNext() && _instance == this) {
            if (!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
                c.close();
                Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
                return null;
            }

            int cid = c.getInt(c.getColumnIndex("_id"));

            if (c.getInt(c.getColumnIndex("_subscribed")) == 0) continue;

            LogDog.i(TAG, "Updating " + c.getString(c.getColumnIndex("_name")));

            String ename = c.getString(c.getColumnIndex("_ename"));
            // The focus diaries are listed on the blog's front page.
            String url = PApp.instance().getCategoryUrl(CategoryTable.CTYPE_BLOG, "focus".equals(ename) ? "/" : ename);
            // Dispatch by _ename: "focus", or a name starting with "/blog_diary_list.php", goes to
            // BlogFocusRefresher; "0" goes to MyBlogVerifier; any other name goes to
            // BlogCategoryRefresher together with the name.
            if ("focus".equals(ename) || ename.startsWith("/blog_diary_list.php")) {
                BlogFocusRefresher fr = new BlogFocusRefresher();
                fr.run(cid, url);
            } else if ("0".equals(ename)) {
                LogDog.i(TAG, "Verify my blog:" + url);
                MyBlogVerifier mbv = new MyBlogVerifier();
                mbv.run(cid, url);
            } else {
                cr.run(cid, url, ename);
            }
        }
        c.close();

        // 下载博客核心内容
        BlogHeaderRefresher hr = new BlogHeaderRefresher();
        // Only status 1 (waiting) is taken, from any blog category, ignoring both subscription and
        // _arg_category_id.
        String where_title = "_status=" + HeaderTable.STATUS_WAITING
                + " AND " + "category_id IN "
                + "( SELECT _id FROM " + DB._category._T + " WHERE _type=" + CategoryTable.CTYPE_BLOG + ")";
        // Headers are fetched in ascending _id order, oldest first.
        c = DB.instance().query(DB._header, where_title, HeaderTable._ID);
        while (c.moveToNext() && _instance == this) {
            if (!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
                c.close();
                Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
                return null;
            }

            int hid = c.getInt(c.getColumnIndex("_id"));
            String hurl = c.getString(c.getColumnIndex("_url"));
            hr.runSync(hid, hurl);
        }
        c.close();
        LogDog.i(TAG, "No more blogs, exiting");

        // 每隔一天vacuum一下
        long now = System.currentTimeMillis();
        long last_vacuum_time = Util.instance().getPref(Util.PREF_LAST_VACUUM_TIME, 0L);
        long span = now - last_vacuum_time;
        // The time is stored only after the vacuum has run.
        if (span > Util.MILLISECONDS_PER_DAY) {
            DB.instance().vacuum();
            Util.instance().setPref(Util.PREF_LAST_VACUUM_TIME, now);
        }

        return null;
    }
}

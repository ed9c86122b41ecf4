/*
 * Downloads BBS text in the background in two passes. It first refreshes the front pages of the
 * subscribed BBS categories (and the hot list once, if "hot" is subscribed), then fetches every
 * pending header body along with that header's pending replies. The static _instance field marks
 * the newest refresher: the constructor claims it, while kickOff and both loops check it, so
 * creating a new refresher stops an older one between items. When text connectivity is lost, the
 * task records PREF_TERMINATED_ON_NET and returns early, and onPostExecute still runs. When the
 * task ends, it either downloads images (single category) or chains into BlogRefresher.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import androidx.fragment.app.Fragment;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.data.ReplyTable;
import mellania.net_local.BBSCategoryRefresher;
import mellania.net_local.BBSHeaderRefresher;
import mellania.net_local.BBSHotRefresher;
import mellania.net_local.BBSReplyRefresher;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

/**
 * 下载BBS帖子文本
 *
 * 一启动则一直进行，直到主动停止或无新帖
 */
public class BBSTextRefresher extends AsyncTask<Void, Void, Void> {
    static final String TAG = "WXC.BBSRefresher";
    /**
     * The most recently constructed refresher. It is cleared in onPostExecute only by the instance
     * that still owns it.
     */
    static BBSTextRefresher _instance = null;
    private boolean _showToast;
    private ContentValues _cv = new ContentValues();
    private int _arg_category_id = -1;

    public BBSTextRefresher(boolean showToast, int category_id) {
        _instance = this;
        _showToast = showToast;
        _arg_category_id = category_id;
    }

    public synchronized void kickOff() {
        // 若已有更新的实例，则不启动旧的（避免了重复）
        if (_instance != this) {
            // An instance superseded by a later constructor never starts.
            LogDog.i(TAG, "stop because newer instance is created");
            return;
        }

        LogDog.i(TAG, "Start BBSRefresher");
        if (_showToast) Util.instance().showToast(R.string.refresh_bbs_start_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // The slot is cleared only if it still holds this instance, so a newer refresher's claim
        // is not erased.
        if (_instance == this) {
            _instance = null;
        }
        if (_showToast) Util.instance().showToast(R.string.refresh_bbs_end_text);

        // 指定了分区时，网络良好则下载图片；否则启动博客刷新
        if (_arg_category_id > 0) {
            // With a category given, the chain ends here; images are fetched only if the
            // image-network check passes, and no blog refresh follows.
            if (Util.instance().networkOk(Util.CHECK_NET_IMAGE)) {
                new ImageDownloader(_showToast).kickOff(); // 下载新内容帖子的图片
            }
        } else {
            // 启动下一个任务
            new BlogRefresher(_showToast, -1).kickOff();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 先处理所有bbs分区首页
        String where = "_type=" + CategoryTable.CTYPE_BBS;
        // A category id of -1 or 0 means all BBS categories; a positive id restricts both passes
        // to that one category.
        if (_arg_category_id > 0) where += " AND _id=" + _arg_category_id; // 仅某分区
        Cursor c = DB.instance().query(DB._category, where, "_id");
        BBSCategoryRefresher cr = new BBSCategoryRefresher();
        boolean update_hot = false;
        // The loop also ends as soon as another refresher has been constructed.
        while (c.moveToNext() && _instance == this) {
            if (!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
                c.close();
                Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
                return null;
            }

            int cid = c.getInt(c.getColumnIndex("_id"));

            // Unsubscribed categories are skipped, but they still cost a connectivity check first.
            if (c.getInt(c.getColumnIndex("_subscribed")) == 0) continue;

            String ename = c.getString(c.getColumnIndex("_ename"));
            // The "hot" category is not fetched as a page; instead it triggers one BBSHotRefresher
            // run after the loop.
            if (ename.equals("hot")) {
                update_hot = true;
            } else {
                LogDog.i(TAG, "Updating " + c.getString(c.getColumnIndex("_name")));
                String url = PApp.instance().getCategoryUrl(
                        c.getInt(c.getColumnIndex("_type")), ename);
                cr.run(cid, url);
            }
        }
        c.close();

        if (update_hot) {
            BBSHotRefresher hotRefresh = new BBSHotRefresher();
            hotRefresh.run(PApp.URL_PREFIX_BBS);
        }

        // 下载帖子的正文
        DB.instance().autoCleanup(CategoryTable.CTYPE_BBS);
        // Selects headers that are waiting, errored or marked for deletion (status 1, 4 or 6).
        String where_title = "_status IN (" + HeaderTable.STATUS_WAITING + ","
                + HeaderTable.STATUS_ERROR + "," + HeaderTable.STATUS_TO_DELETE + ")";
        String where_content = "category_id IN ( SELECT _id FROM " + DB._category._T
                + " WHERE " + where + " AND _subscribed!=0 " + ")";
        String where_complete;
        if (update_hot) {
            // With hot enabled, headers with _hot=1 are also taken regardless of their category's
            // subscription, e.g. "_status IN (1,4,6) AND (category_id IN (SELECT ...) OR _hot=1)".
            where_complete = where_title + " AND (" + where_content + " OR _hot=1" + ")";
        } else {
            where_complete = where_title + " AND (" + where_content + ")";
        }
        // Newest headers (highest _id) are fetched first.
        c = DB.instance().query(DB._header, where_complete, HeaderTable._ID + " DESC ");
        BBSHeaderRefresher hr = new BBSHeaderRefresher();
        while (c.moveToNext() && _instance == this) {
            if (!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
                c.close();
                Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
                return null;
            }

            int hid = c.getInt(c.getColumnIndex("_id"));
            String hurl = c.getString(c.getColumnIndex("_url"));

            // The body is fetched synchronously before the header's replies are processed.
            hr.runSync(hid, hurl);

            doAllReply(hid);

            // 非收藏的帖子更新后，通知当前的帖子列表
            int status = c.getInt(c.getColumnIndex("_status"));
            if (status != HeaderTable.STATUS_BOOKMARKED) {
                if (MainActivity._instance != null) {
                    Fragment f = MainActivity._instance.getCurrentFragment();
                    if (f != null && f instanceof HeaderFragment) {
                        ((HeaderFragment) f).onHeaderUpdated(hid);
                    }
                }
            }
        }
        c.close();

        LogDog.i(TAG, "No more replies, exiting");
        return null;
    }

    /**
     * Handles this header's replies whose _status is 1, lowest _floor first, re-querying after
     * each one instead of walking a single cursor. The loop ends only when no such reply remains,
     * so a reply that run leaves at status 1 is fetched again. The loop does not check _instance.
     */
    private void doAllReply(int hid) {
        Cursor c;
        // 更新帖子的跟贴
        String where = "_header_id=" + hid + " AND " + "_status=1";
        c = DB.instance().query(DB._reply, where, ReplyTable._floor);
        BBSReplyRefresher rr = new BBSReplyRefresher();
        while (c.moveToFirst()) {
            // Connectivity loss just returns, without setting the preference; the caller's next
            // check catches it.
            if (!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
                c.close();
                return;
            }
            int rid = c.getInt(c.getColumnIndex("_id"));
            String query = c.getString(c.getColumnIndex("_url"));
            c.close();
            rr.run(hid, rid, query);
            c = DB.instance().query(DB._reply, where, ReplyTable._floor);
        }
        c.close();
    }
}

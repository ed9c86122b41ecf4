/*
 * Refreshes news text in the background, then passes the refresh on: to ImageDownloader after a
 * single-category run, or to BBSTextRefresher after a full run. kickOff checks that it is still
 * the newest instance and that text networking is available, takes the wake lock and starts the
 * task. doInBackground cleans up old news data, refreshes each subscribed category, then refreshes
 * every header with _status 1 in those categories. The static _instance lets a newer refresher
 * stop an older one between rows, and a lost network sets PREF_TERMINATED_ON_NET and ends the
 * loops early.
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
import mellania.net_local.NewsCategoryRefresher;
import mellania.net_local.NewsHeaderRefresher;

public class NewsTextRefresher extends AsyncTask<Void, Void, Void>
{
	static final String TAG = "WXC.NewsRefresher";
	private static NewsTextRefresher _instance = null;
	private boolean _showToast = false;
	/**
	 * A value above zero limits the run to that one category; zero or below, such as the default
	 * -1, means all news categories.
	 */
	private int _arg_category_id = -1;

	public NewsTextRefresher(boolean show_toast, int category_id){
		_instance = this;
		_showToast = show_toast;
		_arg_category_id = category_id;
	}

	/**
	 * Returns before the wake lock is taken when superseded or offline, so nothing needs to be
	 * released in those cases.
	 */
	public synchronized void kickOff()
	{
		if(_instance != this){
			LogDog.i(TAG, "Stop because newer instance is created");
			return;
		}

		if(!Util.instance().networkOk(Util.CHECK_NET_TEXT))
		{
			if(_showToast)
				Util.instance().showToast(R.string.e_no_network);
			LogDog.i(TAG, "Stop because network not available");
			return;
		}

		// Acquired here, released when the refresh ends: by ImageDownloader, or below when no
		// pictures follow.
		Util.instance().acquireWakeLock();
		LogDog.i(TAG, "Start NewsRefresher");

		if(_showToast)
			Util.instance().showToast(R.string.refresh_news_start_text);

		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool is requested
		// explicitly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			execute(null, null, null);
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		// Cleared only if no newer refresher has replaced it.
		if(_instance == this) _instance = null;

		LogDog.i(TAG, "Finished texts, will start downloading images");
		if(_showToast)
			Util.instance().showToast(R.string.refresh_news_end_text);

		// A single-category refresh ends with images only on networks ok for level 2, else it
		// releases the wake lock here; a full refresh continues with BBS text.
		if(_arg_category_id > 0){
			//this is full refresh for a single category, do download image
			if(Util.instance().networkOk(Util.CHECK_NET_IMAGE))
				new ImageDownloader(_showToast).kickOff();
			else
				Util.instance().releaseWakeLock();
		}
		else // auto update for all category
		{
			//now handle BBS
			new BBSTextRefresher(_showToast, -1).kickOff();
		}
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		DB.instance().autoCleanup(CategoryTable.CTYPE_NEWS);

		// For example, category_id 7 gives "_type=1 AND _id=7". The same filter is reused inside
		// the header query's subselect.
		String where = "_type=1";
		if(_arg_category_id > 0)
			where = "_type=1 AND _id=" + _arg_category_id;

		//process all subscribed catalogs
		Cursor c = DB.instance().query(DB._category, where, "_id");
		// Checking _instance on each row lets a newer refresher stop this one after its current
		// category. The network is checked again before every row.
		while(c.moveToNext() && _instance == this){
			if(!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
				c.close();
				Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
				return null;
			}
			if(c.getInt(c.getColumnIndex("_subscribed")) == 0) continue;
			doCategory(c.getInt(c.getColumnIndex("_id")),
					    PApp.instance().getCategoryUrl(c.getInt(c.getColumnIndex("_type")),
													   c.getString(c.getColumnIndex("_ename"))));
		}
		c.close();

		//update header
		c = DB.instance().query(
				DB._header,
				"_status=1 AND category_id IN (" +
						" SELECT _id FROM " + DB._category._T +
						" WHERE " + where + " ) ",
				"_id DESC ");
		// One refresher object serves every header in the loop.
		NewsHeaderRefresher refresher = new NewsHeaderRefresher();
		while(c.moveToNext() && _instance == this){
			if(!Util.instance().networkOk(Util.CHECK_NET_TEXT)) {
				c.close();
				Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
				return null;
			}

			int headerId = c.getInt(c.getColumnIndex("_id"));
			String headerUrl = c.getString(c.getColumnIndex("_url"));
			refresher.run(headerId, headerUrl);
		}
		c.close();
		return null;
	}

	/**
	 * Errors for one category, including an empty URL, are logged and swallowed so the loop goes
	 * on to the next category.
	 */
	private void doCategory(int category_id, String url)
	{
		LogDog.i(TAG, "doCategory " + category_id + " " + url);
		try {
			if(url.isEmpty()) throw new Exception("Category url is empty");
			new NewsCategoryRefresher().run(category_id, url);
		}
		catch (Exception ex){
			LogDog.e(TAG, ex.getMessage());
		}
	}
}

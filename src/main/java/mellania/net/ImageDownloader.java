/*
 * Downloads article images queued in the database, a few at a time, and keeps each article's
 * status and the good, bad and pending image counters of its reply and header in step. kickOff can
 * first requeue failed images, then schedule reads candidate rows with the newest header first and
 * starts DownloadTasks on the thread pool. Each task ends in onPostExecute, which calls finishTask
 * to refill the freed slot. The static _instance marks the active run: a newer ImageDownloader
 * replaces it, and the older one's kickOff and schedule then start nothing. When no task is left
 * running, endIfIdle releases the wake lock and records the finish time.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import okhttp3.Request;
import okhttp3.Response;

import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MyOkHttpClient;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class ImageDownloader
{
	private static final String TAG = "ImageDownloader";

	/**
	 * Upper bound on concurrent DownloadTask downloads started by schedule().
	 */
	private static final int LIMIT = 2;

	/**
	 * Set by each constructor. kickOff and schedule act only while it still points at their own
	 * object, so a new downloader stops an older one from starting tasks, though the older one's
	 * running tasks still finish.
	 */
	private static ImageDownloader _instance = null;

	/**
	 * Tasks started but not yet finished. schedule raises it and finishTask lowers it, both
	 * holding this object's lock, and endIfIdle treats zero as the end of the run.
	 */
	private int    _runningTasks = 0;

	private boolean _showToast;

	/**
	 * Returns true for URLs that begin with either of two fixed prefixes, which differ only in
	 * http versus https. schedule marks such images as failed without sending a request. A null
	 * url throws NullPointerException.
	 */
	public static boolean isQQImage(String url)
	{
		if(url.startsWith("http://mmbiz.qpic.cn/mmbiz")) return true;
		if(url.startsWith("https://mmbiz.qpic.cn/mmbiz")) return true;
		return false;
	}

	/**
	 * Registers itself as the current run but starts nothing until kickOff is called.
	 */
	ImageDownloader(boolean showToast){
		_instance = this;
		_showToast = showToast;
	}

	/**
	 * Entry point of a run. It must be called on the newest downloader, because an older instance
	 * returns without doing any work.
	 */
	synchronized void kickOff()
	{
		if(_instance != this) return;

		if(Util.instance().getPref(Util.PREF_RETRY_PICTURE, true))
		{
			// failed images (3) become retryable (2)
			ContentValues cv = new ContentValues();
			cv.put("_imagestatus", ArticleTable.IMAGESTATUS_PENDING);
			DB.instance().getWritableDatabase().update(
					DB._article._T,
					cv,
					"_imagestatus=3",
					null);
		}

		// If schedule finds no suitable network it clears _instance and starts no task, so
		// endIfIdle below still sees zero and releases the wake lock.
		schedule();

		// Nothing pending, or no network: no task will call finishTask, so the run ends here.
		endIfIdle();
	}

	/**
	 * Called on the UI thread from each task's onPostExecute. schedule refills the slot before
	 * endIfIdle checks the count, so the run ends only once schedule starts nothing new and every
	 * started task has finished.
	 */
	private synchronized void finishTask(){
		_runningTasks--;
		schedule();
		endIfIdle();
	}

	/**
	 * Ends the run when no task is running: releases the wake lock and stamps LAST_UPDATE.
	 */
	private void endIfIdle(){
		// Not synchronized itself, but both of its callers hold this object's lock while the count
		// is checked and _instance is reset.
		if(_runningTasks == 0){
			Util.instance().releaseWakeLock();
			Util.instance().setPref(Util.PREF_LAST_UPDATE, Util.instance().getTimeString());
			LogDog.i(TAG, "No more pending downloads, terminate");
			// A newer downloader keeps its place.
			if(_instance == this) _instance = null;
		}
	}

	/**
	 * Fills the free slots up to LIMIT from the candidate rows. Without a network fit for images
	 * it sets PREF_TERMINATED_ON_NET, clears _instance and returns, so later finishTask calls only
	 * count down.
	 */
	private synchronized void schedule()
	{
		if(_instance != this) return;

		if (!Util.instance().networkOk(Util.CHECK_NET_IMAGE)) {
			if (_showToast)
				Util.instance().showToast(R.string.e_terminate_on_network);
			Util.instance().setPref(Util.PREF_TERMINATED_ON_NET, true);
			LogDog.i(TAG, "Network not available to download images");
			_instance = null;
			return;
		}

		String where = DB._article._T + "._mime IN (1,3,2,5) "
				+
				" AND " + DB._article._T + "._imagestatus IN (2,4)";

		// The inner joins order rows by header id and then article id, both descending, so images
		// under the newest headers are fetched first. An article whose reply or header row is
		// missing drops out of the result.
		final String SQL = "SELECT "
				+ DB._article._T + "._id, "
				+ DB._article._T + ".reply_id, "
				+ DB._article._T + "._sequence, "
				+ DB._article._T + "._mime, "
				+ DB._article._T + "._text, "
				+ DB._article._T + "._imagestatus"
				+ " FROM " + DB._article._T
				+ " JOIN " + DB._reply._T + " ON "
				+              DB._article._T + ".reply_id=" + DB._reply._T + "._id"
				+ " JOIN " + DB._header._T + " ON "
				+              DB._reply._T + "._header_id=" + DB._header._T + "._id"
				+ " WHERE " + where
				+ " ORDER BY " + DB._header._T + "._id DESC, " + DB._article._T + "._id DESC "
				;
		LogDog.i(
				TAG,
				SQL);

		SQLiteDatabase db = DB.instance().getReadableDatabase();
		Cursor c = db.rawQuery(SQL, null);

		LogDog.i(TAG, "Images left:" + c.getCount());

		int ci_text = c.getColumnIndex("_text");
		int ci_id = c.getColumnIndex("_id");
		int ci_reply_id = c.getColumnIndex("reply_id");

		// Stops when the cursor runs out or LIMIT tasks are running. For example, with LIMIT 2 and
		// one task already running, at most one more row is started; rows left over are reached by
		// a later schedule call from finishTask.
		while(c.moveToNext() && _runningTasks < LIMIT){
			String url = c.getString(ci_text);
			int article_id = c.getInt(ci_id);
			File file = new File(ArticleTable.getLocalFileName(c));
			LogDog.i(TAG, "Download image " + file.getName() + " from " + url);
			try {
				// A malformed URL throws IllegalArgumentException here, which sends the row to the
				// catch block and markFailure instead of starting a task.
				URI.create(url);
				if(isQQImage(url))
				{
					markFailure(article_id);
					continue;
				}

				int reply_id = c.getInt(ci_reply_id);

				// The header id lets the task send the header's page URL as Referer and tell the
				// header view to refresh.
				int header_id = DB.instance().getInt(DB._reply, "_header_id", reply_id);
				new DownloadTask(url, file, article_id,
						header_id)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Counted only after the task has started, so an exception earlier in the loop
				// body leaves the count unchanged.
				_runningTasks++;
			}
			catch (Exception ex){
				LogDog.e(TAG, "Exception in URL " + url + " :"+ex.getMessage());
				markFailure(article_id);
			}
		}

		c.close();
	}

	/**
	 * Moves one image from pending to bad at three levels: the article's status becomes BAD, and
	 * its reply and that reply's header each gain one _imagebad and lose one _imagepending. For
	 * example, a reply with pending 3 and bad 0 ends with pending 2 and bad 1.
	 */
	private void markFailure(int article_id)
	{
		//first, mark the article
		ContentValues cv = new ContentValues();
		cv.put("_imagestatus", ArticleTable.IMAGESTATUS_BAD);
		DB.instance().getWritableDatabase().update(DB._article._T, cv, "_id=" + article_id, null);

		//second, update the reply
		int reply_id = DB.instance().getInt(DB._article, "reply_id", article_id);
		DB.instance().getWritableDatabase().execSQL(
				"UPDATE " + DB._reply._T +
				" SET _imagebad=_imagebad+1, _imagepending=_imagepending-1" +
				" WHERE _id=" + reply_id);

		//third, update the header
		int header_id = DB.instance().getInt(DB._reply, "_header_id", reply_id);
		DB.instance().getWritableDatabase().execSQL(
				"UPDATE " + DB._header._T +
				" SET _imagebad=_imagebad+1, _imagepending=_imagepending-1" +
				" WHERE _id=" + header_id);
	}

	/**
	 * Fetches one image on the thread pool and reports back on the UI thread. onPostExecute must
	 * run once for each started task, or _runningTasks never returns to zero.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void>
	{
		private String _url;
		private File _file;
		private int _articleId;
		private int _headerId;

		/**
		 * Runs on the thread that calls schedule, so the RUNNING status is written before the loop
		 * moves to the next row.
		 */
		DownloadTask(String url, File file, int articleId, int headerId){
			_url = url;
			_file = file;
			_articleId = articleId;
			_headerId = headerId;

			// mark the article as being downloaded
			ContentValues cv = new ContentValues();
			cv.put("_imagestatus", ArticleTable.IMAGESTATUS_RUNNING);
			DB.instance().getWritableDatabase().update(DB._article._T,
					cv,
					"_id=" + _articleId,
					null);
		}

		@Override
		protected Void doInBackground(Void... params) {

			String refer = DB.instance().getString(DB._header, "_url", _headerId);

			try{
				URI.create(_url);
				Request request = new Request.Builder()
						.url(_url)
						.addHeader("User-Agent", Util.HTTP_USER_AGENT)
						.addHeader("Referer", refer)
						.build();

				// try-with-resources closes the response on every path. A non-success status is
				// marked as failed here, while exceptions from building, sending or saving fall to
				// the outer catch and are marked as failed there.
				try (Response response = MyOkHttpClient.instance().getHttpClient().newCall(request).execute()) {
					if (response.isSuccessful()) {
						handleResponse(response, _file, _articleId);
					}
					else
					{
						LogDog.e(TAG, "Failed for articleId " + _articleId);
						markFailure(_articleId);
					}
				}
			}
			catch (Exception ex){
				LogDog.e(TAG, "Error:" + ex.getMessage());
				markFailure(_articleId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			// Refreshes the header list only when the main activity exists and is showing a
			// HeaderFragment. finishTask runs in either case.
			if(MainActivity._instance != null) {
				Fragment f = MainActivity._instance.getCurrentFragment();
				if(f instanceof HeaderFragment)
					((HeaderFragment)f).onHeaderUpdated(_headerId);
			}
			finishTask();
		}
	}

	/**
	 * Writes the whole body to the file, replacing any earlier content, then updates the counters
	 * the same way markFailure does but on the good side. The article becomes GOOD, and its reply
	 * and header each gain one _imagegood and lose one _imagepending. If the write throws, no
	 * counter changes here and the caller marks the image as failed.
	 */
	private void handleResponse(Response response, File file, int article_id) throws IOException
	{
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(response.body().bytes());
		}

		LogDog.i(TAG, "Downloaded image for " + article_id);

		//first, mark the article
		ContentValues cv = new ContentValues();
		cv.put("_imagestatus", ArticleTable.IMAGESTATUS_GOOD);
		DB.instance()
				.getWritableDatabase()
				.update(DB._article._T, cv, "_id=" + article_id, null);

		//second, update the reply
		int reply_id = DB.instance().getInt(DB._article, "reply_id", article_id);
		DB.instance().getWritableDatabase().execSQL(
				"UPDATE " + DB._reply._T +
				" SET _imagegood=_imagegood+1, _imagepending=_imagepending-1" +
				" WHERE _id=" + reply_id);

		//third, update the header
		int header_id = DB.instance().getInt(DB._reply, "_header_id", reply_id);
		DB.instance().getWritableDatabase().execSQL(
				"UPDATE " + DB._header._T +
				" SET _imagegood=_imagegood+1, _imagepending=_imagepending-1" +
				" WHERE _id=" + header_id);
	}
}

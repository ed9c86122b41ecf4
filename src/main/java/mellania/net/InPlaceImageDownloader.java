/*
 * Starts downloads at once for the images of one header's articles, with no limit on how many run
 * and no network check. downloadAll sets the header's image articles to RUNNING unless their
 * status is 1. It then queries the rows with status 5 and starts one ImageDownloadTask for each on
 * the thread pool, handing every task the same listener.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import mellania.common.LogDog;
import mellania.data.ArticleTable;
import mellania.data.DB;

public class InPlaceImageDownloader
{
	public final static String TAG = "InPlace";

	private int _header_id;

	public interface DownloadListener
	{
		public void downloaded();
	}

	private DownloadListener _listener;

	public InPlaceImageDownloader(int header_id, DownloadListener listener)
	{
		_header_id = header_id;
		_listener = listener;
	}

	/**
	 * Returns as soon as the tasks have been started, not when they finish.
	 */
	public void downloadAll()
	{
		LogDog.i(TAG, "downloadAll");

		// Picks the article rows of every reply under this header that carry one of four _mime
		// codes. The same filter is used for both the update and the query.
		String where = "reply_id IN " +
				"( SELECT _id FROM " + DB._reply._T +
					" WHERE _header_id = " + _header_id + ")" +
				" AND _mime IN (1,3,2,5) "
				;

		ContentValues cv = new ContentValues();
		cv.put("_imagestatus", ArticleTable.IMAGESTATUS_RUNNING);
		DB.instance()
		  .getWritableDatabase()
		  .update(DB._article._T, cv,
				  where + " AND _imagestatus!=1",
				  null);

		Cursor c = DB.instance()
					.query(DB._article,
						   where + " AND _imagestatus = 5");

		int ci = c.getColumnIndex("_id");
		int ci_imagestatus = c.getColumnIndex("_imagestatus");
		int ci_text = c.getColumnIndex("_text");

		while(c.moveToNext()){
			int id = c.getInt(ci);
			int status = c.getInt(ci_imagestatus);
			if(status == ArticleTable.IMAGESTATUS_GOOD || status == ArticleTable.IMAGESTATUS_NA) continue; // skip downloaded or non-downloadable entries

			String url = c.getString(ci_text);
			String file = ArticleTable.getLocalFileName(c);
			LogDog.i(TAG, "Download image " + file + " from " + url);

			new ImageDownloadTask(_header_id, id, url, file, _listener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
		c.close();
	}
}

/*
 * Turns parser callbacks for one reply into numbered article rows and keeps the image counts of
 * the reply and its header. startReply must be called before each reply's callbacks, because it
 * sets the target ids and resets the sequence and the image count. Each onText, onImage and onURL
 * inserts one row with the next _sequence, and onFinish stores the reply's pending image total and
 * adds it to the header's.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import mellania.common.HtmlElementParser;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;

public class MyHtmlListener implements HtmlElementParser.Listener
{
	public static final String TAG="WXC.MyHtmlListener";

	private int _header_id;
	private int _reply_id;
	private int _sequence;
	private int _images;
	/**
	 * One ContentValues is reused by every callback, and each callback clears it first so no
	 * column carries over from the previous row.
	 */
	private ContentValues _cv = new ContentValues();

	public void startReply(int header_id, int reply_id)
	{
		_header_id = header_id;
		_reply_id = reply_id;
		_sequence = 0;
		_images = 0;
	}

	@Override
	public void onFinish() {
		_cv.clear();
		// The reply's _imagepending is overwritten, while the header's is increased. For example,
		// three images inserted give the reply pending 3 and raise the header's pending by 3.
		_cv.put("_imagepending", _images);
		DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + _reply_id, null);

		if(_images > 0){
			DB.instance().getWritableDatabase().execSQL(
					"UPDATE " + DB._header._T +
					" SET _imagepending=_imagepending+" + _images +
					" WHERE _id=" + _header_id
			);
		}
	}

	@Override
	public void onText(String text) {
		_cv.clear();
		_cv.put("reply_id", _reply_id);
		// Pre-increment, so the first row of a reply gets sequence 1. A row rejected by a
		// constraint still uses up its number.
		_cv.put("_sequence", ++_sequence);
		_cv.put("_mime", HtmlElementParser.MIME_TYPE_TEXT);
		_cv.put("_text", text);
		_cv.put("_imagestatus", ArticleTable.IMAGESTATUS_NA);
		try {
			DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, _cv);
		}catch (SQLiteConstraintException ex){
			//ignore
		}
	}

	@Override
	public void onImage(int mime, String url) {
		_cv.clear();
		_cv.put("reply_id", _reply_id);
		_cv.put("_sequence", ++_sequence);
		_cv.put("_mime", mime);
		_cv.put("_text", url);
		// With PREF_WIFI_IMAGE on, the image is queued as PENDING for ImageDownloader; otherwise
		// it is stored as SKIP.
		_cv.put("_imagestatus", Util.instance().getPref(Util.PREF_WIFI_IMAGE, false) ? ArticleTable.IMAGESTATUS_PENDING : ArticleTable.IMAGESTATUS_SKIP);
		try {
			DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, _cv);
			// Counted only after the insert succeeds, so a row rejected by a constraint adds
			// nothing to the pending totals.
			_images++;
		}catch (SQLiteConstraintException ex){
			//ignore
		}
	}

	@Override
	public void onURL(String text, String url)
	{
		_cv.clear();
		_cv.put("reply_id", _reply_id);
		_cv.put("_sequence", ++_sequence);
		_cv.put("_mime", HtmlElementParser.MIME_TYPE_URL);
		// The link target and its text share _text, joined by URL_MAGIC_WORD.
		_cv.put("_text", url + ArticleTable.URL_MAGIC_WORD +  text);
		_cv.put("_imagestatus", ArticleTable.IMAGESTATUS_NA);
		try {
			DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, _cv);
		}catch (SQLiteConstraintException ex){
			//ignore
		}
	}
}

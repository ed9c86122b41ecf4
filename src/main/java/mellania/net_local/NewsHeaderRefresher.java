/*
 * Downloads a news article page and stores it. The article body becomes a floor-0 reply row whose
 * content HtmlElementParser emits through MyHtmlListener. The header row is then marked ready,
 * with the source and nid when found, and the comments are fetched synchronously through
 * NewsReplyRefresher. Finally the current HeaderFragment, if shown, is notified. run() sets
 * _header_id and _url, which the callbacks read. One ContentValues is reused for the reply insert
 * and the header update, which is why it is cleared before each. Errors are only logged.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.data.ReplyTable;
import mellania.net.MyHtmlListener;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class NewsHeaderRefresher extends AsyncHttpResponseHandler {
	public static final String TAG = "NewsHeaderRefresher";
	private int _header_id;
	private String _url;
	private ContentValues _cv = new ContentValues();
	private MyHtmlListener _listener = new MyHtmlListener();
	private HtmlElementParser _parser = new HtmlElementParser(_listener, null);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			String raw = new String(responseBody, "GBK");
			// Passing _url as base URI lets Jsoup resolve relative links in the page to absolute
			// ones.
			Document doc = Jsoup.parse(raw, _url);

			// get top comment first
			Element cont = doc.select("div#zuo.zuo > table > tbody > tr > td > div#cont > div#newsContent").first();
			// Without the article body nothing is written, and the header keeps its previous
			// status.
			if (cont == null) {
				LogDog.e(TAG, "No newsContent at " + _url);
				return;
			}

			// get source and time otherwise
			Element stime = doc.select("div.mian > div#zuo.zuo > table > tbody > tr:eq(1) > td > span.STYLE4").first();
			String time = null;
			String source = null;
			if (stime != null) {
				String strTmp = stime.text();
				int p1 = strTmp.indexOf("|");
				int p2 = strTmp.indexOf("|", p1 + 1);
				// time and source follow the first '|' at fixed offsets
				time = strTmp.substring(p1 + 2, p1 + 21);
				source = strTmp.substring(p1 + 23, p2 - 1);
			}

			_cv.clear();
			_cv.put("_header_id", _header_id);
			_cv.put("_floor", ReplyTable.FLOOR_NEWS_0);
			if (time != null) _cv.put("_time", Util.instance().getTimestamp(time));
			if (source != null) _cv.put("_user", source);
			_cv.put("_imagepending", 0);
			_cv.put("_imagebad", 0);
			_cv.put("_imagegood", 0);

			int id = -1;
			try {
				// -1 for fail
				id = (int)DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
			} catch(SQLiteConstraintException ce) {
				// top reply already exists
			}
			
			// A constraint failure leaves id at -1, so an already stored body is not parsed again;
			// the header update and reply fetch still run.
			if (id >= 0) {
				_listener.startReply(_header_id, id);
				_parser.parse(cont);
			}

			// update source
			_cv.clear();
			_cv.put("_status", HeaderTable.STATUS_READY);
			if (source != null) _cv.put("_source", source);

			// get the nid
			String html = doc.html();
			int i1 = html.indexOf("var nid=");
			int i2 = html.indexOf(";", i1);
			// The index moves 9 past the start of "var nid=" and ends one char before ';'. So var
			// nid="123"; yields 123. A non-numeric value throws and skips the header update.
			if (i1 > 0 && i2 > 0) {
				i1 += 9; i2--;
				int nid = Integer.parseInt(html.substring(i1, i2));
				LogDog.i(TAG, "Nid: " + nid + " for " + _url);
				_cv.put("_nid", nid);
			}
			DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + _header_id, null);
			
			// This runs inside the synchronous callback, so comments are stored before the
			// fragment is told to refresh.
			new NewsReplyRefresher().runSync(_header_id, null);
			
			// The static activity reference is null while no activity is running, and then no UI
			// is notified.
			if (MainActivity._instance != null) {
				Fragment fragment = MainActivity._instance.getCurrentFragment();
				if (fragment != null && fragment instanceof HeaderFragment) {
					((HeaderFragment)fragment).onHeaderUpdated(_header_id);
				}
			}
		} catch(Exception e) {
			LogDog.e(TAG, "Error doHeader " + _header_id + ":" + e.getMessage());
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// On failure the header row is left untouched.
		LogDog.e(TAG, "Error doHeader " + _header_id + ":" + error.getMessage());
	}

	public void run(int pid, String url) {
		_header_id = pid;
		_url = url;

		// runs on the synchronous client
		Util.instance().getSyncHttpClient().get(url, this);
	}
}

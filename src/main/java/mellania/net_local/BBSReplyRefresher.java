/*
 * Downloads one forum post page for a given reply row, parses it with jsoup and writes the results
 * into the reply and header tables. run stores the header id, reply id and URL in fields, then
 * issues a GET through the app's sync client with this object as the handler. onSuccess decodes
 * the bytes as GBK and hands the document to parseHtml, which probes selectors to choose between
 * two page layouts. Both layout parsers stream the title and body through HtmlElementParser into
 * the shared MyHtmlListener, save the time and author, mark the reply ready, and promote a waiting
 * header to ready once none of its replies is left at status 1. A parse exception, a stack
 * overflow or an HTTP failure marks the reply as error instead.
 */
package mellania.net_local;

import android.content.ContentValues;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import mellania.app.PApp;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.net.MyHtmlListener;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

/**
 * This class downloads a post page and parses a single reply from it
 */

public class BBSReplyRefresher extends AsyncHttpResponseHandler {

	public static final String TAG = "BBSReplyRefresher";

	/**
	 * Request context written by run and read back by onSuccess and onFailure; each call of run
	 * replaces all three values.
	 */
	private int _header_id;
	private int _reply_id;
	private String _url;
    /**
     * Scratch row reused for every update; each write clears it first so columns from an earlier
     * update are not carried into the next one.
     */
    private ContentValues _cv = new ContentValues();
	/**
	 * Each parser calls startReply on this listener before sending it title text or parsing
	 * content, so all output is tied to the current headerID and replyID.
	 */
	private MyHtmlListener _listener = new MyHtmlListener();
	private HtmlElementParser _parser = new HtmlElementParser(_listener, null);

	/**
	 * Four digits, two digits and two digits separated by any single character, then hh:mm:ss;
	 * text such as yyyy/MM/dd hh:mm:ss yields groups that are rebuilt as yyyy-MM-dd hh:mm:ss
	 * before conversion.
	 */
	private Pattern _timePattern = Pattern.compile("([0-9][0-9][0-9][0-9]).([0-9][0-9]).([0-9][0-9]).([0-9][0-9]:[0-9][0-9]:[0-9][0-9])");

	/**
	 * The response arrives later in onSuccess or onFailure on this same object.
	 */
	public void run(int headerID, int replyID, String url) {
		_header_id = headerID;
		_reply_id = replyID;
		_url = url;
		LogDog.i(TAG, "run " + url);
		PApp.instance().getSyncHttpClient().get(url, this);
	}

	/**
	 * Layout with a div.zuo table: row 0 holds a title link, row 1 the author and time, and row 3
	 * or row 5 the body in div#cont. A missing div.zuo, tbody or body throws, and parseHtml turns
	 * that into an error status.
	 */
	private void parseStyle1(int headerID, int replyID, Element divMain) throws Exception {
		Element tbody = divMain.select("div.zuo").first();
		if (tbody == null) throw new Exception("div.zuo not found");
		tbody = tbody.select("table > tbody").first();
		if (tbody == null) throw new Exception("tbody not found");
		
		// An empty _floor marks the thread's first post: its title row is skipped, and its time
		// and author are also copied onto the header.
		boolean firstPost = DB.instance().getString(DB._reply, "_floor", replyID).isEmpty();

		_listener.startReply(headerID, replyID);
		
		// For later replies the title span is sent as text ahead of the body, so it is stored
		// before the content.
		if (!firstPost) {
			// first line is title
			Element h1 = tbody.select("tr:eq(0) > td > a > span.STYLE3").first();
			if (h1 != null) {
				LogDog.i(TAG, "STYLE3:" + h1.text());
				_listener.onText(h1.text());
			}
		}
		// second line is meta for all roles
		Element meta = tbody.select("tr:eq(1) > td").first();
		if (meta != null) {
			String sMeta = meta.text();
			Matcher match = _timePattern.matcher(sMeta);
			// find searches anywhere in the meta text and only the first match is used; with no
			// match the time columns are left as they were.
			if (match.find()) {
				String sTime = match.group(1) + "-" + match.group(2) + "-" + match.group(3) + " " + match.group(4);
				long time = Util.instance().getTimestamp(sTime);
				//save timestamp for reply
				_cv.clear(); _cv.put("_time", time);
				DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
				if (firstPost) {
					//save timestamp for header
					_cv.clear(); _cv.put("_time", time);
					LogDog.i(TAG, "Header " + headerID + " timestamp=" + time);
					DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
				}
			} else {
				LogDog.e(TAG, " timestamp pattern not found");
			}
			// Only the first post's author is written, both as the reply's _user and as the
			// header's _source; later replies get no _user here.
			if (firstPost) {
				//save user for the header
				Element a = meta.select("a").first();
				if (a != null) {
					String user = a.text();
					//save user for reply
					_cv.clear(); _cv.put("_user", user);
					DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
					//save source for header
					_cv.clear(); _cv.put("_source", user);
					DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
				}
			}
		} else {
			LogDog.e(TAG, "tr:eq(1) > td not found");
		}
				
		// Row 3 is tried first, then row 5; parsing fails only when neither holds div#cont.
		Element content = tbody.select("tr:eq(3) > td > div#cont").first();
		if (content == null) content = tbody.select("tr:eq(5) > td > div#cont").first();
		if (content == null) throw new Exception("div#cont not found in post " + _url);
		_parser.parse(content);

		// The reply becomes ready only after parse returns without throwing.
		_cv.clear(); _cv.put("_status", HeaderTable.STATUS_READY);
		DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
		//update header's status if needed
		int content_replies = DB.instance().getInt(DB._reply, "COUNT(*)", "_header_id=" + headerID + " AND _status=1");
		int header_status = DB.instance().getInt(DB._header, "_status", headerID);
		if (content_replies == 0 && header_status == HeaderTable.STATUS_WAITING) {
			_cv.clear(); _cv.put("_status", HeaderTable.STATUS_READY);
			DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
			// The null checks let this run with no activity or fragment shown; the UI is told only
			// when the current fragment is a HeaderFragment.
			if (MainActivity._instance != null) {
				Fragment fragment = MainActivity._instance.getCurrentFragment();
				if (fragment != null) {
					if (fragment instanceof HeaderFragment) {
						((HeaderFragment)fragment).onHeaderUpdated(headerID);
					}
				}
			}
		}
	}

	/**
	 * Layout found by parseHtml's second selector: row 2 holds the title and row 4 the time and
	 * author. The saving and status steps are the same as in parseStyle1.
	 */
	private void parseStyle2(int headerID, int replyID, Element center) throws Exception {
        boolean firstPost = DB.instance().getString(DB._reply, "_floor", replyID).isEmpty();

        _listener.startReply(headerID, replyID);

        if (!firstPost) {
            // first line is title
            Element title = center.select("tbody > tr:eq(2) > td").first();
            if (title != null) {
                LogDog.i(TAG, "TITLE:" + title.text());
                _listener.onText(title.text());
            }
        }
        // find time and author
        Element meta = center.select("tbody > tr:eq(4) > td").first();
        if (meta != null) {
            String sMeta = meta.text();
            Matcher match = _timePattern.matcher(sMeta);
            if (match.find()) {
                String sTime = match.group(1) + "-" + match.group(2) + "-" + match.group(3) + " " + match.group(4);
                long time = Util.instance().getTimestamp(sTime);
                //save timestamp for reply
                _cv.clear(); _cv.put("_time", time);
                DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
                if (firstPost) {
                    //save timestamp for header
                    _cv.clear(); _cv.put("_time", time);
					LogDog.i(TAG, "Header " + headerID + " timestamp=" + time);
                    DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
                }
            } else {
                LogDog.e(TAG, " timestamp pattern not found");
            }
            if (firstPost) {
                //save user for the header
                Element a = meta.select("a").first();
                if (a != null) {
                    String user = a.text();
                    //save user for reply
                    _cv.clear(); _cv.put("_user", user);
                    DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
                    //save source for header
                    _cv.clear(); _cv.put("_source", user);
                    DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
                }
            }
        } else {
            LogDog.e(TAG, "tr:eq(1) > td not found");
        }

        // The body row depends on firstPost: an empty _floor selects tr:eq(6), any other value
        // tr:eq(8).
        Element content = center.select("tbody > tr:eq(" + (firstPost? 6 : 8) + ") > td").first();
        if (content == null) throw new Exception("content not found in post " + _url);
        _parser.parse(content);
        _cv.clear(); _cv.put("_status", HeaderTable.STATUS_READY);
        DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
        //update header's status if needed
        int content_replies = DB.instance().getInt(DB._reply, "COUNT(*)", "_header_id=" + headerID + " AND _status=1");
        int header_status = DB.instance().getInt(DB._header, "_status", headerID);
        if (content_replies == 0 && header_status == HeaderTable.STATUS_WAITING) {
            _cv.clear(); _cv.put("_status", HeaderTable.STATUS_READY);
            DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
            if (MainActivity._instance != null) {
                Fragment fragment = MainActivity._instance.getCurrentFragment();
                if (fragment != null) {
                    if (fragment instanceof HeaderFragment) {
                        ((HeaderFragment)fragment).onHeaderUpdated(headerID);
                    }
                }
            }
        }
    }

    /**
     * div.main selects style 1, otherwise the nested center table path selects style 2; when
     * neither matches, nothing is written and the reply keeps its current status.
     */
    public void parseHtml(int headerID, int replyID, Document doc) {
        try {
            //find main div
            Element divMain = doc.select("div.main").first();
            if (divMain != null) {
                parseStyle1(headerID, replyID, divMain);
                return;
			}
			
			//try style2
			Element center = doc.select("center > " +
										"table:eq(4) > tbody > tr > " +
										"td:eq(2) > table:eq(1) > tbody > tr > " +
										"td:eq(1)").first();
			if (center != null) {
				parseStyle2(headerID, replyID, center);
				return;
			}
        } catch (Exception e) {
            // A first post, one with an empty _floor, also marks the header as error, since the
            // header's time and source come from it.
            LogDog.e(TAG, "Error doReply " + replyID + ":" + e.getMessage());
            _cv.clear(); _cv.put("_status", HeaderTable.STATUS_ERROR);
            DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
            //update header
            String sFloor = DB.instance().getString(DB._reply, "_floor", replyID);
            if (sFloor.isEmpty()) {
                _cv.clear(); _cv.put("_status", HeaderTable.STATUS_ERROR);
                DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + headerID, null);
            }
        } catch (StackOverflowError e) {
            // StackOverflowError is not an Exception, so it needs its own catch; here only the
            // reply is marked and the header is left unchanged.
            LogDog.e(TAG, "StackOverflow doReply " + replyID);
            _cv.clear(); _cv.put("_status", HeaderTable.STATUS_ERROR);
            DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + replyID, null);
        }
    }

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // use GBK as the url is of GBK charset
		try {
			// parseHtml catches its own parse errors, so this catch only sees decoding or Jsoup
			// failures, which are logged and leave the reply status untouched.
			String content = new String(responseBody, "GBK");
			Document doc = Jsoup.parse(content, _url);  //use url to keep base url to resolve absolute path
			parseHtml(_header_id, _reply_id, doc);
		} catch (Exception e) {
			LogDog.e(TAG, "Error:" + e.getMessage());
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
			Throwable error) {
		// An HTTP failure marks only the reply as error, even for a first post, unlike a parse
		// failure.
		LogDog.e(TAG, "Error doReply " + _reply_id + ":" + error.getMessage());
		_cv.clear(); _cv.put("_status", HeaderTable.STATUS_ERROR);
		DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + _reply_id, null);
	}
}

/*
 * Reads stored headers aloud through the Android TextToSpeech engine, one header at a time from a
 * FIFO queue of header ids. queue() appends an id and starts reading at once if the engine is
 * idle. readNextHeader() pops an id, walks that header's replies and hands each reply's spoken
 * title and text articles to the engine with QUEUE_ADD. The engine's onDone callback starts the
 * next header only when the utterance that finished carries the id of the last article handed
 * over. The queue is guarded by this object's monitor, and _lastArticleId is shared between the
 * caller's thread and the callback thread.
 */
package mellania.common;

import android.content.Context;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import mellania.app.R;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.ReplyTable;

public class MyTTS {
	private static final String TAG = "TTS";
	/**
	 * Becomes true only in onInit, after a successful init whose language was accepted; until then
	 * queue() drops requests with a toast.
	 */
	private boolean _ready = false;

	private TextToSpeech _tts;

	private TextToSpeech.OnInitListener _ttsListener = 
            new TextToSpeech.OnInitListener() {
		public void onInit(int status) {
			// Called once the asynchronous engine start begun in the constructor finishes.
			if (status == TextToSpeech.SUCCESS) {
				// Set preferred language to Chinese.
				int result = _tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Language data is missing or the language is not
					// supported.
					LogDog.e(TAG, "This Language is not supported");
				} else {
					// Ready to go.
					_ready = true;
					// The progress listener is attached only on this success path, so a failed
					// init never advances the queue.
					_tts.setOnUtteranceProgressListener(_utteranceListener);
					LogDog.i(TAG, "TTS is ready");
				}
			} else {
				LogDog.e(TAG, "Initilization Failed!");
			}
		}
	};

	/**
	 * Reused for every article; cleared each time so it carries only the utterance id.
	 */
	private HashMap<String, String> _params = new HashMap<String, String>();

	private UtteranceProgressListener _utteranceListener = new UtteranceProgressListener() {

		@Override
		public void onStart(String utteranceId) {
			LogDog.i(TAG, "TTS onStart");
		}

		@Override
		public void onDone(String utteranceId) {
			LogDog.i(TAG, "TTS onDone for " + utteranceId);
			// Only move on to the next header once the last article of the current one is done
			if (!utteranceId.equals(_lastArticleId)) {
				return;
			}
			LogDog.i(TAG, "Queue size:" + _queue.size());
			// Locks on the outer instance because queue() and stop() change _queue from other
			// threads.
			synchronized (MyTTS.this) {
				if (!_queue.isEmpty()) {
					readNextHeader();
				}
			}
		}

		@Override
		public void onError(String utteranceId) {
			LogDog.i(TAG, "TTS onError");
		}

	};

	/**
	 * Header ids waiting to be read; addLast in queue() and pop() in readNextHeader() make it
	 * first in, first out.
	 */
	private LinkedList<Integer> _queue = new LinkedList<Integer>();
	/**
	 * Volatile because readReply writes it on the caller's thread while onDone reads it on the
	 * engine's callback thread.
	 */
	private volatile String _lastArticleId;

    private String _reply;

    private String _source;

	/**
	 * Engine start is asynchronous, so the object stays not ready until onInit reports success.
	 */
	public MyTTS(Context context) {
		_tts = new TextToSpeech(context, _ttsListener);
		_source = context.getString(R.string.article_source);
		_reply = context.getString(R.string.article_reply);
	}

	/**
	 * If the engine is already speaking, the header waits for onDone of the current header's last
	 * article.
	 */
	public synchronized void queue(int headerId) {
		if (!_ready) {
			Util.instance().showToast(R.string.e_tts_not_ready);
			return;
		}

		_queue.addLast(Integer.valueOf(headerId));
		LogDog.i(TAG, "Add header to queue:" + headerId + ", now size:"
				+ _queue.size());
		if (!_tts.isSpeaking()) {
			readNextHeader();
		}
	}

	/**
	 * Callers hold the monitor and ensure the queue is not empty; pop() throws
	 * NoSuchElementException on an empty list.
	 */
	private void readNextHeader() {
		int headerId = _queue.pop().intValue();
		LogDog.i(TAG, "Reading header " + headerId);

		int categoryId = DB.instance().getInt(DB._header, "category_id",
				headerId);
		boolean bbs = (DB.instance().getInt(DB._category, "_type", categoryId) == CategoryTable.CTYPE_BBS);
		// BBS replies are read in ascending floor order, all other categories in descending order.
		String order = (bbs ? "_floor" : "_floor" + " DESC ");
		String sel = "_header_id" + "=" + headerId;
		Cursor cc = DB.instance().query(DB._reply, sel, order);
		int index_id = cc.getColumnIndex("_id");
		int index_floor = cc.getColumnIndex("_floor");
		// With PREF_READ_COMMENT false the loop stops after the first row in that order.
		boolean read_all = Util.instance().getPref(Util.PREF_READ_COMMENT,
				true);
		while (cc.moveToNext()) {
			String floor = cc.getString(index_floor);
			int replyId = cc.getInt(index_id);
			readReply(headerId, floor, replyId, bbs);
			if (!read_all) {
				break;
			}
		}
		cc.close();
	}

	/**
	 * Removes runs of '-', '=', '~' and the fullwidth tilde, e.g. "ab---c==~" becomes "abc".
	 */
	private String strip(String text) {
		return text.replaceAll("-+", "").replaceAll("=+", "")
				.replaceAll("~+", "").replaceAll("～+", "");

	}

	private void readReply(int headerId, String floor, int replyId, boolean bbs) {
		LogDog.i(TAG, "Reading reaply " + replyId + " floor " + floor);
		// The main text is a BBS reply with an empty floor or a non-BBS reply on FLOOR_NEWS_0; it
		// gets the header title and source, anything else gets the reply label and user name.
		boolean textReply = ((bbs && floor.equals("")) || (!bbs && floor
				.equals(ReplyTable.FLOOR_NEWS_0)));
		if (textReply) {
			readTextTitle(headerId);
		} else {
			readCommentTitle(replyId);
		}

		String sel = "reply_id" + "=" + replyId;
		String order = "_sequence";
		Cursor c_article = DB.instance().query(DB._article, sel, order);
		int index_id = c_article.getColumnIndex("_id");
		int index_mime = c_article.getColumnIndex("_mime");
		int index_text = c_article.getColumnIndex("_text");
		while (c_article.moveToNext()) {
			// Only text articles are spoken
			if (c_article.getInt(index_mime) != HtmlElementParser.MIME_TYPE_TEXT) {
				continue;
			}
			// Overwritten for each text article, so after the loop it holds the id of the last one
			// handed to the engine, which onDone waits for.
			_lastArticleId = String.valueOf(c_article.getInt(index_id));
			LogDog.i(TAG, "Reading article " + _lastArticleId);
			_params.clear();
			_params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					_lastArticleId);
			String text = c_article.getString(index_text);
			if (!textReply) {
				text = strip(text);
			}
			// QUEUE_ADD appends after the titles and earlier articles instead of cutting them off.
			_tts.speak(text, TextToSpeech.QUEUE_ADD, _params);
		}
		c_article.close();
	}

	private void readTextTitle(int headerId) {
		_tts.speak(DB.instance().getString(DB._header, "_title", headerId),
				TextToSpeech.QUEUE_ADD, null);
		_tts.speak(_source, TextToSpeech.QUEUE_ADD, null);
		_tts.speak(DB.instance().getString(DB._header, "_source", headerId),
				TextToSpeech.QUEUE_ADD, null);
	}

	private void readCommentTitle(int replyId) {
		_tts.speak(_reply, TextToSpeech.QUEUE_ADD, null);
		_tts.speak(DB.instance().getString(DB._reply, "_user", replyId),
				TextToSpeech.QUEUE_ADD, null);
	}

	/**
	 * Synchronized with queue() and onDone so a header cannot be popped while the queue is being
	 * cleared.
	 */
	public synchronized void stop() {
		_tts.stop();
		_queue.clear();
	}

	/**
	 * Leaves _tts null, so this object must not be used after shutdown.
	 */
	public void shutdown() {
		stop();
		_tts.shutdown();
		_tts = null;
	}
}

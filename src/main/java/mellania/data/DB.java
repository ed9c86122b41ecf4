/*
 * A process-wide singleton over BaseDB that registers six tables and seeds category data from
 * string-array resources on create and on upgrade. Cleanup works in a fixed order: mark matching
 * header rows with HeaderTable.STATUS_DELETED, delete replies of headers whose _status is 3, then
 * delete article rows whose reply is gone together with their local files. vacuum later purges old
 * marked headers and compacts the file. The extract methods turn a header and its replies into
 * plain text built only from text article rows.
 */
package mellania.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;

public class DB extends BaseDB {

	private static final String DB_NAME ="OFF.DB";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, and the migration
	 * blocks there run by comparing against it.
	 */
	final static private int _dbVersion = 14;
	private static final String TAG = "WXC.DB1";


	public final static CategoryTable _category = new CategoryTable();
	public final static HeaderTable _header = new HeaderTable();
	public final static ReplyTable _reply = new ReplyTable();
	public final static ArticleTable _article = new ArticleTable();
	public  final static BlogCatTable _blogcat = new BlogCatTable();
	public  final static BlogCatSubTable _blogcatsub = new BlogCatSubTable();

	private static DB _instance = null;

	private Resources _resources;

	/**
	 * Throws until instance(Context) has run once; callers that have no Context depend on that
	 * order.
	 */
	public static DB instance() {
		if(_instance == null)
			throw new RuntimeException("DB1 instance not created");
		return _instance;
	}

	public static DB instance(Context context) {
		if(_instance == null) {
			// Array order is the order in which tables are created and their indexes rebuilt.
			_tables = new TableDef[] {
				_category, _header, _article, _reply,
					_blogcat, _blogcatsub
			};
			_instance = new DB(context);
			// Opening once here makes onCreate or onUpgrade, and so the seeding, run before any
			// caller uses the instance.
			_instance.getReadableDatabase(); //this is to force onCreate to be called so that populateCategory gets called
		}
		return _instance;
	}

	protected DB(Context context) {
		super(context, DB_NAME, _dbVersion);
		_resources = context.getResources();
	}

	@Override
	public void onUpgrade(SQLiteDatabase wdb, int oldVersion, int newVersion) {
		// The base call creates any tables added since the old version and rebuilds every index
		// before the migrations below run.
		super.onUpgrade(wdb, oldVersion, newVersion);

		// add Header._hot, Header._nid and the Category unique index
		if(oldVersion < 8) {
			wdb.execSQL("ALTER TABLE Header ADD _hot INTEGER");
			wdb.execSQL("ALTER TABLE Header ADD _nid INTEGER ");

			// super.onUpgrade has just recreated Category_ux from _UNIQUE_INDEX, so this one is
			// made only where it is missing.
			wdb.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + _category._T + "_ux ON " + _category._T + " (" + CategoryTable._ename+")" );
		}
		
		// Example: upgrading from 7 runs all three blocks, from 12 only the last one.
		if(oldVersion < 12) {
			wdb.execSQL("UPDATE "+_header._T+" SET _read=1  WHERE _read>1");
		}

		if(oldVersion < 14) {
			// Removes categories with _type 1 (CTYPE_NEWS); populate below then inserts the news
			// categories again from the current resource array.
			wdb.execSQL("DELETE FROM "+_category._T+" WHERE "+CategoryTable._type+"=1");
		}
		
		// Seeding runs on every upgrade; rows that already exist clash with the unique indexes and
		// are skipped.
		populate(wdb);
	}

	@Override
	public void onCreate(SQLiteDatabase wdb) {
		super.onCreate(wdb);
		populate(wdb);
	}

	private void populate(SQLiteDatabase wdb) {
		populateCategory(wdb,CategoryTable.CTYPE_NEWS,_resources.getStringArray(R.array.news_category));
		populateCategory(wdb,CategoryTable.CTYPE_BBS,_resources.getStringArray(R.array.bbs_category));
		populateCategory(wdb,CategoryTable.CTYPE_BLOG,_resources.getStringArray(R.array.blog_category));

		populateBlogCat(wdb, _resources.getStringArray(R.array.blogcat));
		populateBlogCatSub(wdb, _resources.getStringArray(R.array.blogcatsub));
	}

	/**
	 * Each entry is "id/name", e.g. "5/Travel" gives id 5 and name "Travel". An entry without "/"
	 * or with a non-numeric id throws.
	 */
	private void populateBlogCat(SQLiteDatabase wdb, String[] categories) {
		ContentValues cv = new ContentValues();
		for(String c : categories) {
			int ix = c.indexOf("/");
			cv.clear();
			cv.put(BlogCatTable._blogcat_id, Integer.parseInt(c.substring(0,ix)));
			cv.put(BlogCatTable._name, c.substring(ix+1));
			try {
				// An id already present breaks BlogCat_ux; that row is logged and skipped.
				wdb.insertOrThrow(_blogcat._T, null, cv);
			} catch(SQLiteConstraintException e) {
				LogDog.e(TAG, "Error BlogCat:"+e.getMessage());
			}
		}
	}

	/**
	 * Each entry is "parent/sub/name", e.g. "5/12/Food" gives 5, 12 and "Food". The name is
	 * everything after the second slash, so it may contain more slashes.
	 */
	private void populateBlogCatSub(SQLiteDatabase wdb, String[] catsubs) {
		ContentValues cv = new ContentValues();
		for(String cs : catsubs) {
			int ix = cs.indexOf("/");
			int ix2 = cs.indexOf("/", ix+1);
			cv.clear();
			cv.put(BlogCatSubTable._blogcat_id, Integer.parseInt(cs.substring(0,ix)));
			cv.put(BlogCatSubTable._blogcatsub_id, Integer.parseInt(cs.substring(ix+1,ix2)));
			cv.put(BlogCatSubTable._name, cs.substring(ix2+1));
			try {
				wdb.insertOrThrow(_blogcatsub._T, null, cv);
			} catch(SQLiteConstraintException e) {
				LogDog.e(TAG, "Error BlogCatSub "+e.getMessage());
			}
			
		}
	}
	// format: name:ename
	private void populateCategory(SQLiteDatabase wdb, int ctype, String[] categories) {
		ContentValues cv = new ContentValues();
		for(String c : categories) {
			// Clearing is needed because _subscribed and _id are put only for some entries and
			// would otherwise carry over to the next one.
			cv.clear();
			cv.put(CategoryTable._type, ctype);
			int ix = c.indexOf(":");
			String nm = c.substring(0,ix);
			String en = c.substring(ix+1);
			cv.put(CategoryTable._name, nm);
			cv.put(CategoryTable._ename, en);
			if(en.equals("hot") || en.equals("news") || en.equals("/breaking/") || en.equals("/bolun/"))
				cv.put(CategoryTable._subscribed, 1);
			if(en.equals("/breaking/"))
				cv.put("_id",1);

			try {
				// Inserts failing on the unique _ename are ignored, so a category that already
				// exists keeps its stored _subscribed value when seeding runs again.
				wdb.insertOrThrow(_category._T, null, cv);
			} catch(SQLiteConstraintException e) {
				//skip
			}
		}
	}

	/**
	 * Deletes article rows whose reply_id no longer matches any reply, so replies must be deleted
	 * before this runs. Files are deleted first because their names come from the rows' _id and
	 * _mime. Only rows with _mime other than 0 and 4 are checked for a file, but every orphaned
	 * row is deleted.
	 */
	private void clearArticles(SQLiteDatabase wdb) {
		String l1query = "SELECT _id FROM "+_reply._T;
		Cursor ocurs = query(wdb, _article, ArticleTable._reply_id+" NOT IN ( "+l1query+" ) AND "+ArticleTable._mime+"<>0 AND "+ArticleTable._mime+"<>4");

		while(ocurs.moveToNext()) {
			String filename = ArticleTable.getLocalFileName(ocurs);
			File f = new File(filename);
			if(f.exists()) {
				if(f.delete())
					LogDog.i(TAG,"Delete file "+f.getName());
				else
					LogDog.e(TAG,"Failed to delete "+f.getName());
			}
		}
		ocurs.close();

		wdb.delete(_article._T, ArticleTable._reply_id+" NOT IN ("+l1query+")", null);

	}

	/**
	 * The header row is kept with _status set to HeaderTable.STATUS_DELETED, while its replies,
	 * and through clearArticles its articles and files, are removed at once.
	 */
	public void deleteHeader(int _headerid) {
		LogDog.i(TAG,"Delete header "+_headerid);
		getWritableDatabase().delete(_reply._T, "_header_id="+_headerid, null);

		// mark the header as deleted
		ContentValues cv = new ContentValues();
		cv.put("_status", HeaderTable.STATUS_DELETED);
		getWritableDatabase().update(_header._T, cv, "_id="+_headerid, null);

		clearArticles(getWritableDatabase());

	}

	/**
	 * The category id must exist, since a null _ename would fail on equals. The "hot" category
	 * matches headers flagged _hot=1 in any category; others match by category_id. Only headers
	 * with _status 1, 2, 6 or 4 are marked, but replies are then deleted for every header whose
	 * _status is 3, whatever its category.
	 */
	public void deleteCategory(int _categoryid) {
		LogDog.i(TAG,"Clear cateogry "+_categoryid);
		String ename = getString(_category, CategoryTable._ename, _categoryid);
		String fcat = (ename.equals("hot") ? "_hot=1" : "category_id="+_categoryid);
		String cond = "_status IN (1,2,6,4) AND "+fcat;

		ContentValues cv = new ContentValues();
		cv.put("_status", HeaderTable.STATUS_DELETED);
		getWritableDatabase().update(_header._T, cv, cond, null);

		String header_cond = "_header_id IN (SELECT _id FROM "+_header._T+" WHERE _status=3) ";
		getWritableDatabase().delete(_reply._T, header_cond, null);

		clearArticles(getWritableDatabase());

	}

	/**
	 * Deletes the header rows themselves, only those with _status 3 or 4 in the category; replies
	 * and articles are not touched here.
	 */
	public void resetCategory(int _categoryid) {
		LogDog.i(TAG,"Reset cateogry "+_categoryid);
		String ename = getString(_category, CategoryTable._ename, _categoryid);
		String fcat = (ename.equals("hot") ? "_hot=1" : "category_id="+_categoryid);
		String cond = "_status IN (3,4) AND "+fcat;
		getWritableDatabase().delete(_header._T, cond, null);
	}

	/**
	 * Covers every category with no age limit and only _status 1, 2 and 4.
	 */
	public void manualCleanupAll() {
		String cond = "_status IN ( 1,2,4) ";
		doCleanup(getWritableDatabase(), cond);
	}

	public void autoCleanup(int ntype) {
		autoCleanup(getWritableDatabase(), ntype);
	}

	private void autoCleanup(SQLiteDatabase wdb, int ntype) {
		// the header being read and sticky headers are kept
		String cond = "_status IN ( 2,6,4)"
				+" AND _id<>"+Util.instance().getPref(Util.PREF_READING_HEADER,0)
				+" AND ifnull(_sticky,0)=0 ";
		// The age cutoff depends on the category type: news, BBS, or blog for any other value.
		long limit = ntype == CategoryTable.CTYPE_NEWS ? Util.instance().timeStampLimit() :
						ntype == CategoryTable.CTYPE_BBS ? Util.instance().timeStampLimitBBS() :
							Util.instance().timeStampLimitBlog();
		String ftype = CategoryTable._type+"="+ntype;
		// For blogs only the category whose _ename is 'focus' is cleaned, e.g. "_type=3 AND
		// _ename='focus'".
		if(ntype == CategoryTable.CTYPE_BLOG)
			ftype += " AND "+CategoryTable._ename+"='focus'";
		String ftime = " AND _time<"+limit
				+ " AND category_id IN (SELECT _id FROM "+_category._T+" WHERE "+ftype+") ";
		cond += ftime;
		LogDog.i(TAG,"cleanup: "+cond);
		doCleanup(wdb,cond);
	}

	/**
	 * Each step's where clause depends on the step before: marking sets the status that the reply
	 * delete matches, and the reply delete creates the orphans that clearArticles removes.
	 */
	private void doCleanup(SQLiteDatabase wdb, String cond) {
		ContentValues cv = new ContentValues();
		cv.put("_status", HeaderTable.STATUS_DELETED);
		wdb.update(_header._T, cv, cond, null);

		String header_cond = "_header_id IN (SELECT _id FROM "+_header._T+" WHERE _status=3) ";
		wdb.delete(_reply._T, header_cond, null);

		clearArticles(wdb);
	}

	public void vacuum() {
		LogDog.i(TAG,"VACUUM database");

		// Deleted news headers are purged only after staying one day past the retention limit, BBS
		// headers after 30 days and blog headers after one day.
		long limit = Util.instance().timeStampLimit()-Util.MILLISECONDS_PER_DAY;

		getWritableDatabase().execSQL("DELETE FROM "+_header._T + " WHERE _status=3"
				+" AND _time<"+limit
				+" AND category_id IN (SELECT _id FROM "+_category._T+" WHERE "+CategoryTable._type+"="+CategoryTable.CTYPE_NEWS+")");

		limit = Util.instance().timeStampLimitBBS()-30*Util.MILLISECONDS_PER_DAY;

		getWritableDatabase().execSQL("DELETE FROM "+_header._T + " WHERE _status=3"
				+" AND _time<"+limit
				+" AND category_id IN (SELECT _id FROM "+_category._T+" WHERE "+CategoryTable._type+"="+CategoryTable.CTYPE_BBS+")");

		limit = Util.instance().timeStampLimitBlog()-Util.MILLISECONDS_PER_DAY;

		// getInt returns 0 when no focus blog category exists, so this delete then matches only
		// category_id=0.
		int bcid = DB.instance().getInt(_category, "_id", CategoryTable._ename+"='focus' AND "+CategoryTable._type+"="+CategoryTable.CTYPE_BLOG);
		getWritableDatabase().execSQL("DELETE FROM "+_header._T + " WHERE _status=3"
				+" AND _time<"+limit
				+" AND category_id="+bcid);

		// Runs last so that the space freed by the deletes above is given back to the file system.
		getWritableDatabase().execSQL("VACUUM");
	}

	/**
	 * withReply false yields only the first row in the chosen order: the lowest _floor for BBS,
	 * the highest for other types.
	 */
	public String extractText(int hid, boolean withReply) {
		int catid = getInt(_header, "category_id", hid);
		int ctype = getInt(_category, CategoryTable._type, catid);
		boolean isbbs = (ctype ==CategoryTable.CTYPE_BBS);
		StringBuilder sb = new StringBuilder();
		String order = (isbbs ? "_floor" : "_floor"+" DESC ");
		Cursor lcurs = DB.instance().query(_reply, "_header_id="+hid, order);

		int idx_id = lcurs.getColumnIndex("_id");
		int idx_floor = lcurs.getColumnIndex("_floor");

		while(lcurs.moveToNext()) {
			String floor = lcurs.getString(idx_floor);
			int _id = lcurs.getInt(idx_id);
			extractReply(hid, floor, _id, sb, isbbs);
			if(!withReply) //only the first reply
				break;
		}
		lcurs.close();

		return sb.toString();

	}

	public void extractReply(int hid, String floor, int id, StringBuilder sb, boolean isbbs) {
		// && binds tighter than ||: an empty floor in a BBS thread, or FLOOR_NEWS_0 elsewhere,
		// marks the main post, which gets the header's title; every other row gets its author and
		// time.
		if(isbbs && floor.equals("") || !isbbs && floor.equals(ReplyTable.FLOOR_NEWS_0)) {

			extractTextTitle(hid, sb);
		} else {
			extractCommentTitle(id, sb);
		}

		// Only MIME_TYPE_TEXT rows are kept, in _sequence order with one line each; other mime
		// rows add nothing to the text.
		Cursor cur = DB.instance().query(_article, ArticleTable._reply_id+"="+id, ArticleTable._sequence);
		int idx_mime = cur.getColumnIndex(ArticleTable._mime);
		int idx_text = cur.getColumnIndex(ArticleTable._text);
		while(cur.moveToNext()) {
			if(cur.getInt(idx_mime) == HtmlElementParser.MIME_TYPE_TEXT) {
				sb.append(cur.getString(idx_text));
				sb.append("\n");
			}
		}
		cur.close();

		// Adds a blank line after each reply so replies stay apart in the joined text.
		sb.append("\n");

	}

	/**
	 * Writes two lines: the header title, then the source label, source and formatted _time.
	 */
	public void extractTextTitle(int hid, StringBuilder sb) {
			sb.append(DB.instance().getString(_header, "_title", hid));
			sb.append("\n");
			sb.append(_resources.getString(R.string.article_source));
			sb.append(DB.instance().getString(_header, "_source", hid));
			sb.append(" ");
			sb.append(Util.instance().getTimeString(DB.instance().getLong(_header, "_time", hid)));
			sb.append("\n");
	}

	/**
	 * Writes one line: the reply label, the reply's _user and its formatted _time.
	 */
	public void extractCommentTitle(int id, StringBuilder sb) {
		sb.append(_resources.getString(R.string.article_reply));
		sb.append(DB.instance().getString(_reply, "_user", id));
		sb.append(" ");
		sb.append(Util.instance().getTimeString(DB.instance().getLong(_reply, "_time", id)));
		sb.append("\n");
	}
}

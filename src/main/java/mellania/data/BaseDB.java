/*
 * A SQLiteOpenHelper that builds its schema from the static _tables list of TableDef objects. Each
 * table gets an "_id INTEGER PRIMARY KEY" plus its declared columns, an optional unique index
 * named <table>_ux and an optional plain index named <table>_x. Query helpers select _id plus
 * every declared column and take raw where strings. The scalar getters read only the first
 * matching row and fall back to 0 or null. copyOut copies the database file to a "log" folder on
 * external storage.
 */
package mellania.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mellania.common.LogDog;

public class BaseDB extends SQLiteOpenHelper {
	static final String TAG = "mellania.DB";

	/**
	 * Shared by every instance; a subclass must fill it before the database is first opened,
	 * because onCreate and onUpgrade loop over it.
	 */
	protected static TableDef[] _tables;

	protected BaseDB(Context context, String dbName, int version) {
		super(context, dbName, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogDog.i(TAG,"DB.onCreate");
		createTables(db);

	}

	/**
	 * Rebuilds both indexes of every table from the current TableDef arrays, so changing
	 * _UNIQUE_INDEX or _OTHER_INDEX takes effect on the next create or upgrade.
	 */
	public void recreateIndexes(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		for(TableDef t : _tables) {
			// Dropping first is required because the CREATE INDEX statements below have no IF NOT
			// EXISTS and would fail on an existing index.
			db.execSQL("DROP INDEX IF EXISTS " + t._T + "_ux");
			db.execSQL("DROP INDEX IF EXISTS " + t._T + "_x");
			if(t._UNIQUE_INDEX != null && t._UNIQUE_INDEX.length>0) {
				sql.delete(0, sql.length());
				// Example: BlogCatSub gives "CREATE UNIQUE INDEX BlogCatSub_ux ON
				// BlogCatSub(_blogcat_id, _blogcatsub_id)". Building it fails if existing rows
				// already hold duplicates.
				sql.append("CREATE UNIQUE INDEX ").append(t._T).append("_ux ON ").append(t._T).append("(");
				for(int i=0;i<t._UNIQUE_INDEX.length;i++) {
					if(i>0)
						sql.append(", ");
					sql.append(t._UNIQUE_INDEX[i]);
				}
				sql.append(")");
				LogDog.i(TAG, sql.toString());
				db.execSQL(sql.toString());
			}

			if(t._OTHER_INDEX != null && t._OTHER_INDEX.length > 0) {
				sql.delete(0,sql.length());
				sql.append("CREATE INDEX ").append(t._T).append("_x ON ").append(t._T).append("(");
				for(int i=0;i<t._OTHER_INDEX.length;i++) {
					if(i>0)
						sql.append(", ");
					sql.append(t._OTHER_INDEX[i]);
				}
				sql.append(")");
				LogDog.i(TAG, sql.toString());
				db.execSQL(sql.toString());
			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}

	/**
	 * Example for BlogCat: "CREATE TABLE BlogCat ( _id INTEGER PRIMARY KEY , _blogcat_id INTEGER ,
	 * _name TEXT  ) ". _TYPES needs at least as many entries as _COLUMNS.
	 */
	protected void createTables(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		for(TableDef t : _tables) {
			sql.delete(0, sql.length());
			sql.append("CREATE TABLE ").append(t._T).append(" ( ");
			sql.append("_id").append(" INTEGER PRIMARY KEY ");
			for(int i=0;i<t._COLUMNS.length; i++) {
				sql.append(", ");
				sql.append(t._COLUMNS[i]);
				// TYPE_TEXT is stored as TEXT, TYPE_INT and TYPE_DATETIME as INTEGER
				sql.append(t._TYPES[i] == TableDef.TYPE_INT || t._TYPES[i] == TableDef.TYPE_DATETIME ? " INTEGER " : " TEXT ");
			}
			sql.append(" ) ");
			LogDog.i(TAG, sql.toString());
			// A failing CREATE TABLE, such as one for an existing table, is ignored, so the loop
			// goes on and indexes are still rebuilt.
			try {
				db.execSQL(sql.toString());
			} catch(Exception e) {
			}
		}

		recreateIndexes(db);

	}

	/**
	 * The cursor is already moved to its first row; if no row has that _id it is empty, and the
	 * caller must close it.
	 */
	public Cursor querySingleRow(TableDef t, int idvalue) {
		SQLiteDatabase db = getReadableDatabase();
		String[] cols = new String[t._COLUMNS.length + 1];
		cols[0] = "_id";
		System.arraycopy(t._COLUMNS, 0, cols, 1, t._COLUMNS.length);
		Cursor cur = db.query(t._T, cols, "_id="+idvalue, null, null, null, null);
		cur.moveToFirst();
		return cur;
	}

	public Cursor query(SQLiteDatabase db, TableDef t, String whereClause) {
		return query(db, t, whereClause, null);
	}

	public Cursor query(TableDef t, String whereClause) {
		return query(t, whereClause, null);
	}

	public Cursor query(SQLiteDatabase db, TableDef t, String whereClause, String orderby) {
		String[] cols = new String[t._COLUMNS.length + 1];
		cols[0] = "_id";
		System.arraycopy(t._COLUMNS, 0, cols, 1, t._COLUMNS.length);
		return db.query(t._T, cols, whereClause, null, null, null, orderby);
	}

	public Cursor query(TableDef t, String whereClause, String orderby) {
		return query(getReadableDatabase(), t, whereClause, orderby);
	}

	/**
	 * Returns 0 when no row matches; when several match, only the first in query order counts.
	 */
	public int getInt(TableDef t, String col, String whereClause) {
		SQLiteDatabase db = getReadableDatabase();
		String[] cols = new String[1];
		cols[0] = col;
		Cursor cur = db.query(t._T, cols, whereClause, null, null, null, null);
		int v = 0;
		if(cur.moveToNext()) {
			v = cur.getInt(0);
		}
		cur.close();
		return v;
	}

	public long getLong(TableDef t, String col, int idvalue) {
		return getLong(t, col, "_id="+idvalue);
	}

	public long getLong(TableDef t, String col, String whereClause) {
		SQLiteDatabase db = getReadableDatabase();
		String[] cols = new String[1];
		cols[0] = col;
		Cursor cur = db.query(t._T, cols, whereClause, null, null, null, null);
		long v = 0;
		if(cur.moveToNext()) {
			v = cur.getLong(0);
		}
		cur.close();
		return v;
	}

	public int getInt(TableDef t, String col, int idvalue) {
		return getInt(t, col, "_id="+idvalue);
	}

	public String getString(TableDef t, String col, String whereClause) {
		SQLiteDatabase db = getReadableDatabase();
		String[] cols = new String[1];
		cols[0] = col;
		Cursor cur = db.query(t._T, cols, whereClause, null, null, null, null);
		String v = null;
		if(cur.moveToNext()) {
			v = cur.getString(0);
		}
		cur.close();
		return v;
	}

	public String getString(TableDef t, String col, int idvalue) {
		return getString(t, col, "_id="+idvalue);
	}

	/**
	 * Closes the helper's open database before reading its file; later helper calls open it again.
	 * An unmounted external storage returns silently, and any earlier copy in /log is overwritten.
	 */
	public void copyOut(Context context, String dbname) {
		try {

			getReadableDatabase().close();

			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				return;

			String sourcedb = context.getDatabasePath(dbname).getAbsolutePath();
			InputStream input = new FileInputStream(sourcedb);
			String logdir = Environment.getExternalStorageDirectory().getPath()+"/log";
	        File folder = new File(logdir);
	        if (!folder.exists()) {
	            folder.mkdirs();
	        }
			String destdb = logdir + "/"+dbname;

			File destFile = new File(destdb);
			try (input; OutputStream output = new FileOutputStream(destFile)) {
				int len;
				byte[] buf = new byte[1024];
				// Copies in 1 KB chunks until read reports end of stream.
				while((len = input.read(buf)) > 0) {
					output.write(buf,0,len);
				}
				output.flush();
			}
		} catch (IOException e) {
			LogDog.i(TAG, "failed to copy out " + dbname);
		}
	}
}
